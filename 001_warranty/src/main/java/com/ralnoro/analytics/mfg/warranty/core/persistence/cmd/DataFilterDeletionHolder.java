/*
 * Serializable DTO that collects two sets of IDs, one for data filters and one for filter subsets
 * being deleted. The two dataFilterDeleted methods record the filter's own ID and also any subset
 * ID the filter or descriptor carries. The other two methods check the ID's type, derived by
 * IDHelper, and throw UnsupportedOperationException when it is the wrong kind. Both sets are
 * HashSets, so recording the same ID twice keeps one entry. The getters return the live sets
 * rather than copies, so changes made through them alter this holder.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.BaseDTO;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubsetProducer;

import java.util.HashSet;
import java.util.Set;

/**
 * Data structure to hold the IDs of deleted data filters and filter subsets
 *
 */
public class DataFilterDeletionHolder extends BaseDTO
    {
    private static final long serialVersionUID = 16448L;
    
    private HashSet _idsOfDataFiltersDeleted = new HashSet();
    private HashSet _idsOfFilterSubsetsDeleted = new HashSet();
    
    public DataFilterDeletionHolder()
	{
	}
    
    public void dataFilterDeleted(DataFilter f)
	{
	_idsOfDataFiltersDeleted.add(f.getId());
	// Only a FilterSubsetProducer can name a subset; when its subset ID is null, only the filter
	// ID is kept.
	if (f instanceof FilterSubsetProducer)
	    {
	    // Could be a combination product filter with an associated filter subset, or could be
	    // a simple or combination events filter wtih an associated filter subset
	    ID filterSubsetId = ((FilterSubsetProducer) f).getFilterSubsetId();
	    if (filterSubsetId != null)
		{
		_idsOfFilterSubsetsDeleted.add(filterSubsetId);
		}
	    }
	}
    
    public void dataFilterDeleted(DataFilterDescriptor dfd)
	{
	_idsOfDataFiltersDeleted.add(dfd.getId());
	// Descriptors of a data selection type are never checked for a subset; for other types, a
	// non-null subset ID is recorded too.
	if (! DataFilterType.isDataSelectionType(dfd.getType()))
	    {
	    // then the descriptor may reference an associated filter subset
	    ID filterSubsetId = dfd.getFilterSubsetId();
	    if (filterSubsetId != null)
		{
		_idsOfFilterSubsetsDeleted.add(filterSubsetId);
		}
	    }
	}
    
    /**
     * Accepts only IDs whose derived type counts as a data selection, and it leaves the subset set
     * unchanged.
     */
    public void dataSelectionDeleted(ID dataSelectionId)
    	{
	DataFilterType dataFilterType = IDHelper.getDataFilterTypeFromFilterId(dataSelectionId);
	if (! DataFilterType.isDataSelectionType(dataFilterType))
	    {
	    throw new UnsupportedOperationException("this method only supports product or events selections, received dataSelectionId=" + dataSelectionId);
	    }
	_idsOfDataFiltersDeleted.add(dataSelectionId);
    	}

    /**
     * Records a subset without its owning filter, and only when the ID's derived type is a
     * composite data selection type.
     */
    public void deleteFilterSubsetOnly(ID filterSubsetId)
	{
	DataFilterType dataFilterType = IDHelper.getDataFilterTypeFromFilterId(filterSubsetId);
	if (! DataFilterType.isCompositeDataSelectionType(dataFilterType))
	    {
	    throw new UnsupportedOperationException("this method only supports filter subset (simple or combined filter) IDs, received filterSubsetId=" + filterSubsetId);
	    }
	_idsOfFilterSubsetsDeleted.add(filterSubsetId);
	}

    public Set getIdsOfDataFiltersDeleted()
	{
	return _idsOfDataFiltersDeleted;
	}

    public Set getIdsOfFilterSubsetsDeleted()
	{
	return _idsOfFilterSubsetsDeleted;
	}

    }
