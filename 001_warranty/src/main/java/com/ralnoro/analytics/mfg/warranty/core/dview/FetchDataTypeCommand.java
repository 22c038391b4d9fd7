/*
 * Fetches the data types of one data source, filtered either by a data selection type or by a
 * single data type identifier. One of the two constructors builds a single FetchDataTypeTask that
 * holds the filter. preprocess hands that task over. When the task runs, it looks the types up
 * through the MetadataCache singleton if caching is active, or else through a fresh
 * MetadataReader. postprocess then reads the list back from the job under the "itcSqlResult" key.
 * The caching flag lives on the command and is read by the inner task when it executes.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a command to read data type metadata from the queue manager.
 */
public class FetchDataTypeCommand extends BaseCommand {

    private FetchDataTypeTask _task;
    /**
     * Read by the inner task's doExecute at run time; FetchDataTypeTask is a non-static inner
     * class and sees this field.
     */
    private boolean _isCachingActive;

    /**
     * Instantiates an instance of <code>FetchDataTypeCommand</code>.
     * 
     * @param session
     *            the session info.
     * @param dataSource
     *            the data source for which to find data types. Cannot be
     *            <code>null</code>.
     */
    public FetchDataTypeCommand(SessionInfo session, DataSource dataSource,
                                DataSelectionType dsType, boolean isCachingActive) {
        super(session);
        _isCachingActive = isCachingActive;
        // The task constructor rejects a null data source or selection type with
        // IllegalArgumentException, so bad input fails when the command is built, before any job
        // runs.
        _task = new FetchDataTypeTask(session, dataSource, dsType);
    }

    /**
     * Instantiates an instance of <code>FetchDataTypeCommand</code>.
     * 
     * @param session
     *            the session info.
     * @param dataSource
     *            the data source for which to find data types. Cannot be
     *            <code>null</code>.
     */
    public FetchDataTypeCommand(SessionInfo session, DataSource dataSource, ID dtId, boolean isCachingActive) {
        super(session);
        _isCachingActive = isCachingActive;
        _task = new FetchDataTypeTask(session, dataSource, dtId);
    }

    /**
     * {@inheritDoc}
     */
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        // The command drops its reference once the task is handed over; a second preprocess call
        // would return a list holding only null.
        _task = null;
        return tasks;
    }

    /**
     * {@inheritDoc}
     */
    protected Object postprocess(JobInterface job) throws WarrantyException {
        Object result = null;
        try {
            // A QueuingException is wrapped with its cause; unchecked exceptions pass through
            // unchanged.
            result = job.getInterTaskResult("itcSqlResult");
        }
        catch (QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return result;
    }

    /**
     * Creates a task to fetch the data types belonging to a data source.
     */
    class FetchDataTypeTask extends BaseSqlTask {

        private DataSource _dataSource;
        /**
         * Holds either a DataSelectionType or an ID, set by the two constructors; its runtime type
         * picks the lookup in doExecute.
         */
        private Object _filteringObject;

        FetchDataTypeTask(SessionInfo si, DataSource dataSource, DataSelectionType dsType ) {
            super(si);
            if (dataSource == null) {
                throw new IllegalArgumentException("null data source");
            }
            if (dsType == null) {
                throw new IllegalArgumentException("null data selection type");
            }            
            _dataSource = dataSource;
            // Both checks run before any field is set, so a task never exists with a null data
            // source or filter.
            _filteringObject = dsType;
        }

        FetchDataTypeTask(SessionInfo si, DataSource dataSource, ID dtId ) {
            super(si);
            if (dataSource == null) {
                throw new IllegalArgumentException("null data source");
            }
            if (dtId == null) {
                throw new IllegalArgumentException("null data type identifier");
            }            
            _dataSource = dataSource;
            _filteringObject = dtId;
        }
        
        /**
         * {@inheritDoc}
         */
        protected Object doExecute(Connection dbx) throws WarrantyException {
            
            List dataTypes = null;
            
            if (_isCachingActive) {
                // Any filter that is not a DataSelectionType is treated as a data type ID, which
                // holds because the constructors accept only those two types.
                if (_filteringObject instanceof DataSelectionType) {
                    dataTypes = MetadataCache.instance().getDataTypes(getSQLUtil(), dbx, _dataSource, 
                                                        (DataSelectionType)_filteringObject);                    
                }
                else {
                    // The single ID is wrapped in a one-element list to fit the list-based lookup;
                    // for example, an ID X becomes the list [X].
                    ArrayList dataTypeIdList = new ArrayList(1);
                    dataTypeIdList.add(_filteringObject);
                    dataTypes = MetadataCache.instance().getDataTypes(getSQLUtil(), dbx, _dataSource, 
                                                        dataTypeIdList);
                }
            }       
            else {
                
                // Without caching, a new MetadataReader is built on the connection passed to this
                // run.
                MetadataReader reader = new MetadataReader(getSQLUtil(), dbx);
                if (_filteringObject instanceof DataSelectionType) {
                    dataTypes = reader.getDataTypes(_dataSource, (DataSelectionType)_filteringObject);
                }
                else {                
                    ArrayList dataTypeIdList = new ArrayList(1);
                    dataTypeIdList.add(_filteringObject);
                    dataTypes = reader.getDataTypes(_dataSource, dataTypeIdList);
                }                    
            }        
            return dataTypes;
        }
    }
}
