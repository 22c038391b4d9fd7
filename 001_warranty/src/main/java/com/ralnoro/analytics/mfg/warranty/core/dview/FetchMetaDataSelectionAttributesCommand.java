package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.DataSelectionAttributeMetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a command to read filter attributes metadata from the queue manager.
 */
public class FetchMetaDataSelectionAttributesCommand extends BaseCommand {

    /**
     * Built by the constructor and cleared by preprocess, so the command supplies its task only
     * once.
     */
    private BaseSqlTask _task;

    /**
     * Constructs an instance of <Code>FetchMetaDataSelectionAttributesCommand</Code>.
     * 
     * @param si
     *            the session info.
     * @param dtype
     *            the data type for which to read data selection attributes.
     * @param onlyThoseWithLookupTable
     *            only fetch attributes that have values loaded into a lookup
     *            table.
     * @param includeDefaults
     *            indicates if default selection attributes should be
     *            included on the result set.
     * @param forAdminWorkspace
     *            indicates if the attributes are read for the admin workspace.
     */
    public FetchMetaDataSelectionAttributesCommand(SessionInfo si,
                                                   DataType dtype,
                                                   boolean onlyThoseWithLookupTable,
                                                   boolean includeDefaults,
                                                   boolean forAdminWorkspace) {
        super(si);
        // Checked here as well as in the task constructor, so the command fails before its task is
        // built. The message is the same either way.
        if (dtype == null) {
            throw new IllegalArgumentException("null data type");
        }
        _task = new FetchMetaDataSelectionAttributesTask(si, dtype,
                                                         onlyThoseWithLookupTable,
                                                         includeDefaults,
                                                         forAdminWorkspace);
    }

    /**
     * {@inheritDoc}
     */
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        // Drops the reference after hand-off. A second preprocess call would return a list holding
        // only null.
        _task = null;
        return tasks;
    }

    /**
     * {@inheritDoc}
     */
    protected Object postprocess(JobInterface job) throws WarrantyException {
        Object result = null;
        try {
            // Read under the same "itcSqlResult" name as the other fetch commands. The task
            // returns its holder from doExecute rather than inserting a named result.
            result = job.getInterTaskResult("itcSqlResult");
        }
        catch (QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
        return result;
    }

    /**
     * Provides the task to read filter attributes metadata.
     */
    static class FetchMetaDataSelectionAttributesTask extends BaseSqlTask {

        private DataType _dataType;
        private boolean _onlyThoseWithLookupTable;
        private boolean _includeDefaults;
        private boolean _forAdminWorkspace;

        /**
         * Constructs an instance of <Code>FetchMetaDataSelectionAttributesTask</Code>
         * with the input parameters.
         */
        FetchMetaDataSelectionAttributesTask(SessionInfo si,
                                         DataType dtype,
                                         boolean onlyThoseWithLookupTable,
                                         boolean includeDefaults,
                                         boolean forAdminWorkspace) {
            super(si);
            // Repeated so the task also rejects null when it is constructed on its own.
            if (dtype == null) {
                throw new IllegalArgumentException("null data type");
            }
            _dataType = dtype;
            _onlyThoseWithLookupTable = onlyThoseWithLookupTable;
            _includeDefaults = includeDefaults;
            _forAdminWorkspace = forAdminWorkspace;
        }

        /**
         * {@inheritDoc}
         */
        public boolean assignInfoMapForSecurity() {
            return true;
        }

        

        /**
         * {@inheritDoc}
         */
        protected Object doExecute(Connection dbx) throws WarrantyException {
            DataSelectionAttributeMetadataReader reader =
                new DataSelectionAttributeMetadataReader(getSQLUtil(), dbx);
            // The three flags go to the reader unchanged, and its holder is returned as-is.
            InputFieldHolder holder = 
                reader.fetchMetaDataSelectionAttributes(_dataType, 
                                               _onlyThoseWithLookupTable,
                                               _includeDefaults, _forAdminWorkspace);
            return holder;
        }
    }
}
