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
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSourceGroup;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a command to read data source metadata from the queue manager.
 */
public class FetchDataSourceCommand extends BaseCommand {

    /**
     * The one task built by the constructor. preprocess hands it to the job and then clears this
     * field.
     */
    private FetchDataSourceTask _task;
    private boolean _isCachingActive;

    /**
     * Instantiates an instance of <code>FetchDataSourceCommand</code> that
     * fetches the data sources without a filtering object.
     *
     * @param session the session info.
     */
    public FetchDataSourceCommand(SessionInfo session, boolean isCachingActive)
                                  throws WarrantyException {
        super(session);
        _isCachingActive = isCachingActive;
        _task = new FetchDataSourceTask(session);
    }

    /**
     * Instantiates an instance of <code>FetchDataSourceCommand</code> and
     * uses the input data source identifier to fetch the data source.
     *
     * @param session the session info.
     * @param dataSourceId the identifier of the data source. Cannot be <code>null</code>.
     */
    public FetchDataSourceCommand(SessionInfo session,
                                  ID dataSourceId,
                                  boolean isCachingActive) {
        super(session);
        _isCachingActive = isCachingActive;
        _task = new FetchDataSourceTask(session, dataSourceId);
    }

    /**
     * Instantiates an instance of <code>FetchDataSourceCommand</code> and
     * uses the input data source group to fetch the data sources.
     *
     * @param session the session info.
     * @param dataSourceGroup the data source group. Cannot be <code>null</code>.
     */
    public FetchDataSourceCommand(SessionInfo session,
                                  DataSourceGroup dataSourceGroup,
                                  boolean isCachingActive) {
        super(session);
        _isCachingActive = isCachingActive;
        _task = new FetchDataSourceTask(session, dataSourceGroup);
    }


    /**
     * {@inheritDoc}
     */
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        // Drops the command's reference once the task is handed off. A second preprocess call
        // would return a list holding only null.
        _task = null;
        return tasks;
    }

    /**
     * {@inheritDoc}
     */
    protected Object postprocess(JobInterface job) throws WarrantyException {
        try {
            // Read under the same "itcSqlResult" name as the other fetch commands in this package.
            // The task returns its list from doExecute rather than inserting a named result.
            return job.getInterTaskResult("itcSqlResult");
        }
        catch (QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
    }

    /**
     * Creates a task to fetch the data sources matching the filtering
     * object set.
     */
    class FetchDataSourceTask extends BaseSqlTask {

        /**
         * Null means no filter. Otherwise this is an ID or a DataSourceGroup, depending on which
         * constructor ran, and doExecute branches on its type.
         */
        private Object _filteringObject;

        /**
         * Instantiates an instance of <code>FetchDataSourceTask</code> with no
         * filtering object set.
         * 
         * @param si the session info object.
         */
        public FetchDataSourceTask(SessionInfo si) {
            super(si);
        }

        /**
         * Instantiates an instance of <code>FetchDataSourceTask</code> with the
         * filtering object set.
         * 
         * @param si the session info object.
         * @param dataSourceId the data source identifier used as filtering object.
         */
        public FetchDataSourceTask(SessionInfo si, ID dataSourceId) {
            super(si);
            // Rejecting null here keeps a missing id from falling through to the unfiltered branch
            // in doExecute, which would fetch every data source.
            if (dataSourceId == null) {
                throw new IllegalArgumentException("null data source id");
            }
            _filteringObject = dataSourceId;
        }

        /**
         * Instantiates an instance of <code>FetchDataSourceTask</code> with the
         * filtering object set.
         * 
         * @param si the session info object.
         * @param group the data source group used as filtering object.
         */
        public FetchDataSourceTask(SessionInfo si, DataSourceGroup group) {
            super(si);
            // Same reason as the id check: a null group would otherwise be treated as "no filter".
            if (group == null) {
                throw new IllegalArgumentException("null data source group");
            }
            _filteringObject = group;
        }

        /**
         * {@inheritDoc}
         */
        protected Object doExecute(Connection dbx) throws WarrantyException {

            List dataSources = null;
            
            // The caching flag is read from the enclosing command when the task executes, not
            // captured when the task is built.
            if (_isCachingActive) {
                if (_filteringObject instanceof ID) {
                    // Both lookups take a list of ids, so the single id is wrapped in a
                    // one-element list.
                    ArrayList dataSourceIdList = new ArrayList(1);
                    dataSourceIdList.add(_filteringObject);
                    dataSources = MetadataCache.instance().getDataSources(getSQLUtil(), dbx, dataSourceIdList);
                }
                else if (_filteringObject instanceof DataSourceGroup) {
                    ArrayList dataSourceGroupsIds = new ArrayList(1);
                    // The group filter passes the group's id, not the group object.
                    dataSourceGroupsIds.add(((DataSourceGroup)_filteringObject).getId());
                    dataSources = MetadataCache.instance().getDataSourcesForGroups(getSQLUtil(), dbx, dataSourceGroupsIds);
                }
                else {
                    // Unfiltered case: null is passed in place of an id list.
                    dataSources = MetadataCache.instance().getDataSources(getSQLUtil(), dbx, null);
                }            
            }       
            else {
                
                // Non-cached path: a fresh reader on this task's connection for every execution.
                MetadataReader reader = new MetadataReader(getSQLUtil(), dbx);
                if (_filteringObject instanceof ID) {
                    ArrayList dataSourceIdList = new ArrayList(1);
                    dataSourceIdList.add(_filteringObject);
                    dataSources = reader.getDataSources(dataSourceIdList);
                }
                else if (_filteringObject instanceof DataSourceGroup) {
                    ArrayList dataSourceGroupsIds = new ArrayList(1);
                    dataSourceGroupsIds.add(((DataSourceGroup)_filteringObject).getId());
                    dataSources = reader.getDataSourcesForGroups(dataSourceGroupsIds);
                }
                else {
                    dataSources = reader.getDataSources(null);
                }              
            }            

            return dataSources;
        }
    }
}
