package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This command retrieves the components for a data_filter from the database.
 */
public class FetchDataFilterComponentsCommand extends BaseCommand {
    
    /** Task associated with this command.*/
    private FetchDataFilterComponentsTask _task;

    /**
     * Constructs a new command per the specified arguments.
     * @param si Session info
     * @param filterId ID of the filter whose components are to be
     *        fetched.
     */
    public FetchDataFilterComponentsCommand( SessionInfo si,  
                                             ID filterId){
        super(si);
        // Here the checks are made in the command, not in the task, because the task accepts any
        // Object.
        if( filterId == null || IDHelper.getDataFilterTypeFromFilterId( filterId) == null){
            throw new IllegalArgumentException("invalid filter ID: "+filterId);
        }
        _task = new FetchDataFilterComponentsTask(si, filterId);
    }

    /**
     * Constructs a new command per the specified arguments.
     * @param si Session info
     * @param filterIds List of IDs of the filters whose components are to be
     *        fetched.
     */
    public FetchDataFilterComponentsCommand( SessionInfo si,  
                                             List filterIds){
        super(si);
        // A null or empty list is rejected. Each element must be an ID whose filter type IDHelper
        // can read; a non-ID element fails the cast with ClassCastException.
        if( filterIds == null || filterIds.isEmpty()){
            throw new IllegalArgumentException("null or emtpy data filter ID list: "+filterIds);
        }
        int len = filterIds.size();
        for( int i=0; i<len; i++){
            ID fid = (ID)filterIds.get(i);
            if( IDHelper.getDataFilterTypeFromFilterId(fid) == null){
                throw new IllegalArgumentException("data filter ID list contains an invalid filter ID: "+fid);                   
            }
        }
        _task = new FetchDataFilterComponentsTask(si, filterIds);
    }

    /**
     * Constructs a new command per the specified arguments.
     * @param si Session info
     * @param f DataFilter whose components are to be
     *        fetched.
     */
    public FetchDataFilterComponentsCommand( SessionInfo si,  
                                             DataFilter f){
        super(si);
        // Only presence of the filter and its ID is checked; its filter type is not.
        if( f == null || f.getId() == null){
            throw new IllegalArgumentException("null data filter or ID: "+f);
        }
        // The task dispatches on the runtime type of this object: DataFilter, then ID, and
        // anything else is cast to List.
        _task = new FetchDataFilterComponentsTask(si, f);
    }
    
    @Override
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        _task = null;
        return tasks;
    }

    @Override
    protected Object postprocess( JobInterface job) throws WarrantyException {
        Collection result = null;
        try{
            result = (java.util.Collection)job.getInterTaskResult("itcSqlResult");
            // Callers always receive a List. A null task result would make the ArrayList
            // constructor throw NullPointerException, which escapes uncaught rather than as a
            // WarrantyException.
            if( !(result instanceof java.util.List)){
                List tmpList = new ArrayList(result);
                result = tmpList;
            }
        } catch (QueuingException qe){
            throw new WarrantyException("Failed to retrieve results in postprocess",qe);
        } 
                    
        return result;
    }
    
    /**
     * Task that fetches components for a data filter. 
     */
    static class FetchDataFilterComponentsTask extends BaseSqlTask {
        
        /** DataFilter, filter ID or list of filter IDs whose components are fetched */
        private Object _filteringObject; 

        /**
         * Constructs a new action with the specified session state and 
         * filtering object.
         * @param si Session state
         * @param filteringObject Filtering object param
         */
        FetchDataFilterComponentsTask( SessionInfo si,
                                       Object filteringObject){
            super(si);
            _filteringObject = filteringObject;
        }

        public boolean assignInfoMapForSecurity() {
            return true;
        }
        
        @Override
        protected Object doExecute( Connection dbx) throws WarrantyException {
            java.util.Collection components;
            DataFilterReader reader = new DataFilterReader( getSQLUtil(), dbx);
            if( _filteringObject instanceof DataFilter){
                components = reader.readDataFilterComponents((DataFilter)_filteringObject);
            } else if( _filteringObject instanceof ID){
                components = reader.readDataFilterComponents((ID)_filteringObject);
            } else {
                // Only the List constructor reaches this branch, and it has already checked every
                // element.
                components = reader.readDataFilterComponents((List)_filteringObject);
            }
            
            // Retrieve security status per requester...
            if( components != null && !components.isEmpty()){
                
                if( AppCon.getQueueConfig().isInfoMapSecurityEnabled()){
                    // Accessibility is set on all components before the references are read.
                    reader.setAccessibilityOnFilterComponents( components);
                }

                // Get references to each data filter in the filter workspace
                DataFilterDescriptorReader dfdReader 
                    = new DataFilterDescriptorReader(getSQLUtil(),dbx);
                
                Iterator itr = components.iterator();
                DataFilter f;
                while( itr.hasNext()){
                    // Every component must be a DataFilter, or the cast fails.
                    f = (DataFilter)itr.next();
                    if( f.isInFilterWorkspace()){
                        Collection referencedBy = dfdReader.referencedBy( f);
                        f.setReferencedBy( referencedBy);                        
                    }
                }
            }
            return components;
        }
    }
    
}
