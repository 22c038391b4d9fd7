/*
 * Holds the working state of one filter item. The constructor resolves the item's label, its
 * target category data item and its qualified column from the metadata. Every other field starts
 * empty, null or false, and callers fill it through the setters or by changing the collections
 * that the getters return.
 */
package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ElasticItem {
	FilterItem _thisFilter;
	Map<String,String> _originalIncludedItems;
	Map<String,String> _selectedItems;
	Map<String,String> _includedItems;
	Map<String,String> _excludedItems;
	List<DataSelection> _queryList;
	QualifiedColumn _filterColumn;
	DataItem _filterDataItem;
	String _filterLabel;
	/**
	 * The level, hierarchy name and dimension name stay null until the matching setter is called.
	 */
	String _level;
	Filter _filter;
	String _hierarchyName;
	String _dimensionName;
	boolean _filterActive;
	
	public ElasticItem(FilterItem filterItem) throws MetadataException {
		_originalIncludedItems=new HashMap();
		_selectedItems=new HashMap();
		_includedItems=new HashMap();
	    _excludedItems=new HashMap();
	    _queryList=new ArrayList();
	    _filterColumn=null;
	    _filterDataItem=null;
	    _filterLabel=null;
	    _level=null;
	    // Created once and never replaced, so getFilter always returns this same instance for
	    // callers to fill.
	    _filter=new Filter();
	    _hierarchyName=null;
	    _dimensionName=null;
	    _filterActive=false;
		_thisFilter = filterItem;
		_filterLabel=filterItem.getLabel();
		boolean filterHasDataItems=false;
		// Get DataItems which are the Filter targets.
		// Get depth of zero which would not include the description data items
		// but the corresponding filter data items.
		List<DataItem> dataItemsForThisFilter = filterItem.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
		for (DataItem filterDataItem:dataItemsForThisFilter) {
			filterHasDataItems=true;
			// Every target data item must have category usage. Any other usage aborts construction
			// with a MetadataException.
			if (filterDataItem.getUsage() != DataItemActionType.USAGE_CATEGORY)
					throw new MetadataException(// should not happen.
							(MessageFormatter) null);
			// The last target wins. With data items A then B, _filterDataItem ends as B.
			_filterDataItem=filterDataItem;
			List<QualifiedColumn> qualifiedColumnList = filterDataItem.getResources( QualifiedColumn.class, BusinessModel.SEARCH_NONRECURSIVELY );
			// Each column overwrites the one before. _filterColumn therefore ends as the last
			// column of the last data item that has any columns, and a data item without columns
			// keeps the earlier value.
			for (QualifiedColumn filterColumn:qualifiedColumnList) {
				_filterColumn=filterColumn;
			}
		}		
		// This is the fallback when the filter has no target data items. The filter item's own
		// last qualified column is used, or null if it has none.
		if (!filterHasDataItems) {
			List<QualifiedColumn> filterColumnList = filterItem.getResources( QualifiedColumn.class, BusinessModel.SEARCH_NONRECURSIVELY );
			for (QualifiedColumn filterColumn:filterColumnList) {
				_filterColumn=filterColumn;
			}
		}
	}
	public String getLevel() {
		return _level;
	}
	public void setLevel(String level) {
		_level=level;
	}
	public Filter getFilter() {
		return _filter;
	}
	public void setHierarchyName(String hierarchyName) {
		_hierarchyName=hierarchyName;
	}
	public void setDimensionName(String dimensionName) {
		_dimensionName=dimensionName;
	}
	public String getHierarchyName() {
		return _hierarchyName;
	}
	public String getDimensionName() {
		return _dimensionName;
	}
	public FilterItem getThisFilter() {
		return _thisFilter;
	}
	public DataItem getFilterDataItem() {
		return _filterDataItem;
	}
	public String getFilterLabel() {
		return _filterLabel;
	}
	public QualifiedColumn getFilterColumn() {
		return _filterColumn;
	}
	/**
	 * Each of these getters returns the held map itself, so changes made by callers are kept here.
	 */
	public Map<String,String> getOriginalIncludedItems() {
		return _originalIncludedItems;
	}
	public Map<String,String> getSelectedItems() {
		return _selectedItems;
	}
	public Map<String,String> getIncludedItems() {
		return _includedItems;
	}
	public Map<String,String> getExcludedItems() {
		return _excludedItems;
	}
	public List<DataSelection> getQueryList() {
		return _queryList;
	}
	public boolean isFilterActive() {
		return _filterActive;
	}
	/**
	 * This is the only way _filterActive leaves its constructor default of false.
	 */
	public void setFilterActive(boolean filterActive) {
		_filterActive=filterActive;
	}
}
