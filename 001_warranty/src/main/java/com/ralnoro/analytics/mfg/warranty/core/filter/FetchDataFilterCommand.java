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
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This command retrieves a data_filter from the database
 */
public class FetchDataFilterCommand extends BaseCommand {

    /** 
     * Task that accomplishes this command.
     */
    private FetchDataFilterTask _taskFetchDataFilter;
    
    /**
     * Constructs a new command per the specified arguments.
     * @param si Session info
     * @param fid ID of the filter to be fetched
     */
    public FetchDataFilterCommand( SessionInfo si,
                                   ID fid){
        super(si);
        _taskFetchDataFilter = new FetchDataFilterTask( getSessionInfo(), fid);
    }

    /**
     * Constructs a new command per the specified arguments.
     * @param si Session info
     * @param fname Name of the filter to be fetched
     * @param ftype DataFilterType corresponding to the filter to be fetched
     */
    public FetchDataFilterCommand( SessionInfo si,
                                   String fname, 
                                   DataFilterType ftype){
        super(si);
        _taskFetchDataFilter = new FetchDataFilterTask( getSessionInfo(), fname, ftype);
    }

    @Override
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);        
        tasks.add(_taskFetchDataFilter);
        // The task is handed over once. A second preprocess call would return a list holding null.
        _taskFetchDataFilter=null;
        return tasks;
    }

    @Override
    protected Object postprocess( JobInterface job) throws WarrantyException {

        Object result = null;
        try{
            // The key must match the name under which the task stores its result. This task does
            // not override getResultName.
            result = job.getInterTaskResult("itcSqlResult");
        } catch (QueuingException qe){
            throw new WarrantyException("Failed to retrieve results in postprocess",qe);
        } 

        return result;
    }
    
    /**
     * Task that fetches a data filter. 
     */
    static class FetchDataFilterTask extends BaseSqlTask {

        /** ID of the filter to be fetched. This is mutually exclusive with the pair
         *  _fname and _ftype */
        private ID _filterId; 

        /** Name of the filter to be fetched, in the context of the enum 
         * _ftype. This is mutually exclusive with _filterId.*/
        private String _fname;
        
        /** DataFilterType corresponding to the filter to be fetched. This
         * in the context of _fname.*/
        private DataFilterType _ftype;
        
        /**
         * Constructs a new task per the specified arguments.
         * @param si Session info
         * @param fid ID of the filter to be fetched
         */
        public FetchDataFilterTask( SessionInfo si,
                                    ID fid){
            super(si);
            
            // Unlike the drill-value task, any filter type is accepted, as long as IDHelper can
            // read a type from the ID.
            if( fid == null || IDHelper.getDataFilterTypeFromFilterId( fid) == null){
                throw new IllegalArgumentException("invalid data filter ID: "+fid);
            }
            // Exactly one lookup key is set, either _filterId or the pair _fname and _ftype.
            // doExecute chooses the key by testing _filterId for null.
            _filterId = fid;
        }

        /**
         * Constructs a new task per the specified arguments.
         * @param si Session info
         * @param fname Name of the filter to be fetched
         * @param ftype DataFilterType corresponding to the filter to be fetched
         */
        public FetchDataFilterTask( SessionInfo si,
                                    String fname, 
                                    DataFilterType ftype){
            super(si);
            
            if( fname==null){
                throw new IllegalArgumentException("null data filter name");
            }
            if( ftype==null){
                throw new IllegalArgumentException("null data filter type");
            }
            _fname = fname;
            _ftype = ftype;
        }

        public boolean assignInfoMapForSecurity() {
            return true;
        }

        @Override
        protected Object doExecute( Connection dbx) throws WarrantyException {
            
            DataFilterReader fReader = new DataFilterReader(getSQLUtil(), dbx); 
            DataFilter f;
            // The ID lookup takes precedence whenever an ID is present.
            if( _filterId != null){
                f = fReader.readDataFilter(_filterId);
            } else {
                f = fReader.readDataFilter( _ftype, _fname);
            }
            
            // The null check below shows that f may be null. In that case this list holds a single
            // null.
            if( AppCon.getQueueConfig().isInfoMapSecurityEnabled()){
                List filters = new ArrayList( 1);
                filters.add( f);
                fReader.setAccessibilityOnFilterComponents( filters);
            }
            
            // Get references to this filter so we can display them.
            if( f != null && f.isInFilterWorkspace()){
               DataFilterDescriptorReader dfdReader 
                   = new DataFilterDescriptorReader( getSQLUtil(), dbx); 
               Collection referencedBy = dfdReader.referencedBy( f);
               f.setReferencedBy( referencedBy);
            }
            // May be null when no filter matches; postprocess passes that on as is.
            return f;
        }
        
    }
    
}
