package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;

/**
 * This task removes any filter-related cache information within an application server general to
 * a filter, or attributes for a given type.
 */
public class DeleteFilterRelatedCacheInformationTask extends TaskJava {

    /** Filter to clear cached trend information */
    private DataFilter _filter;

    /** WarrantyType to clear cached trend information */
    private WarrantyType _wrtyType;

    /** Identifier whose information has been updated */
    private ID _dataSelectionID = null;

    /** Analysis type to clear cached default information */
    private AnalysisType _analType = null;

    /**
     * Constructs a new task that resets all cached analysis option defaults, since
     * _filter, _wrtyType and _analType are all null.
     */
    public DeleteFilterRelatedCacheInformationTask(){
        // No task reference is passed to the base class, unlike the SQL tasks, which take a
        // SessionInfo.
        super(null);
    }
    
    /**
     * Constructs a new task that removes filter-related cached generalized information.
     * @param wrtyType WarrantyType to clear cached trend information
     */
    public DeleteFilterRelatedCacheInformationTask(WarrantyType wrtyType){
        super(null);
        _wrtyType = wrtyType;
    }

    /**
     * Constructs a new task that removes filter-related cached generalized information
     * for a filter.
     * @param filter Filter to clear cached trend information
     */
    public DeleteFilterRelatedCacheInformationTask( DataFilter filter){
        super(null);
        _filter = filter;
        // The filter must not be null, because its warranty type is read here. The filter's own ID
        // is never used by execute; only its warranty type and the data selection ID are.
        _wrtyType = _filter.getWarrantyType();
    }

    /**
     * Constructs a new task that removes filter-related cached generalized information
     * for a filter and a data selection.
     * @param filter Filter to clear cached trend information
     * @param dataSelectionID selection whose information has been updated 
     */
    public DeleteFilterRelatedCacheInformationTask( DataFilter filter, ID dataSelectionID){
        super(null);
        _dataSelectionID = dataSelectionID;
        _filter = filter;
        _wrtyType = _filter.getWarrantyType();
    }

    /**
     * Constructs a new task that removes cached default analysis options for an analysis type.
     * @param analType Analysis type to clear cached default options
     */
    public DeleteFilterRelatedCacheInformationTask( AnalysisType analType){
        super(null);
        _analType = analType;
    }

    /**
     * Removes filter-related cached generalized information. Failures are logged, not thrown.
     */
    public void execute() {
        // Every failure is caught and logged, so a caller never learns whether the cache entries
        // were removed.
        try {
            if( _wrtyType != null){
                // The key passed is _dataSelectionID, not the filter or the warranty type. It is
                // null unless the two-argument filter constructor was used.
                MetadataCache.instance().deleteAnalysisOptionsXMLForDataFilter(_dataSelectionID);
            }
            
            // Only the AnalysisType constructor sets _analType. When it has, the other fields are
            // null, so this is the only branch that runs.
            if( _analType != null){
                MetadataCache.instance().deleteCache("AnalysisOptionDefaultsUpdated",
                                                     _analType);
            }
            
            // All three fields are null after the no-argument constructor, or when the
            // WarrantyType or AnalysisType constructor is given null. In that case every cached
            // analysis option default is reset.
            if( _filter == null && _wrtyType == null && _analType == null){
                MetadataCache.instance().resetCache("AnalysisOptionDefaultsUpdated");  
            }
        } catch (Exception e) {
            Throwable t = QueueClientUtil.getRootCause(e);
            String message = t.getMessage();
            // Falls back to the exception class name so that the log line never ends with an empty
            // message.
            if ( QueueClientUtil.isEmpty(message)) message = t.getClass().getName();
            _logger.error("Failed to delete filter-related file cache files: "+message);
        }
    }

}
