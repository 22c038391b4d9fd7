/*
 * Reads product build option name/value data for a set of product build option variable table
 * rows, using one queued SQL task, and hands the resulting list back from the job. The constructor
 * builds that task at once, so bad arguments fail early. preprocess hands the task to the job and
 * drops the command's own reference to it. postprocess then collects what the job holds under the
 * name itcSqlResult, so it has nothing to read until the job has run the task that preprocess
 * supplied.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.DataSelectionAttributeMetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ProductBuildOptionVariableTableMetadata;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * FetchMetaProductBuildOptions (atomized version)
 *
 */
public class FetchMetaProductBuildOptionsCommand extends BaseCommand
{
    /**
     * Built in the constructor and cleared by preprocess, so it is non-null only between
     * construction and the first preprocess call.
     */
    private FetchMetaProductBuildOptionsTask _task;

    public FetchMetaProductBuildOptionsCommand(SessionInfo si
                                        , ProductBuildOptionVariableTableMetadata pboVarTableMeta
                                        , List pboVarTableRows)
    {
        super(si);
        // Creating the task here means a null metadata object or a null or empty row list fails
        // with IllegalArgumentException when the command is constructed, not later when the job
        // runs.
        _task = new FetchMetaProductBuildOptionsTask(si, pboVarTableMeta, pboVarTableRows);
    }

    /**
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
     */
    protected List preprocess() throws WarrantyException
    {
        ArrayList tasks = new ArrayList(1);        
        tasks.add(_task);
        // Dropping the reference leaves the returned list as the only holder of the task within
        // this command.
        _task = null;
        return tasks;
    }

    /**
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(JobInterface)
     */
    protected Object postprocess(JobInterface job) throws WarrantyException
    {
        Object result = null;
        try
        {
            // doExecute returns its list instead of inserting a named inter-task result, and this
            // command fetches the outcome under the name itcSqlResult.
            result = job.getInterTaskResult("itcSqlResult"); //$NON-NLS-1$
        }
        catch (QueuingException e)
        {
            // QueuingException is the only failure caught here; it becomes a WarrantyException
            // with the original as its cause.
            throw new WarrantyException("Failed to retrieve results in postprocess", e); //$NON-NLS-1$
        }
        return result;
    }


    // ==== STATIC INNER CLASSES ====

    /**
     * Finds name / values for columns in a product build option variable table row.
     */
    static class FetchMetaProductBuildOptionsTask extends BaseSqlTask
    {
        private ProductBuildOptionVariableTableMetadata _pboVarTableMeta;
        private List _pboVarTableRows;

        /**
         * Constructor.
         * @param si Session information. This should never be null.
         * @param pboVarTableMeta Product build option metadata to use.
         * @param pboVarTableRows Array of product build option variable curve path rows, from one 
         * of the project filters.
         */
        FetchMetaProductBuildOptionsTask(SessionInfo si
                                        , ProductBuildOptionVariableTableMetadata pboVarTableMeta
                                        , List pboVarTableRows)
        {
            super(si);
            if (pboVarTableMeta == null)
            {
                throw new IllegalArgumentException("null pboVarTableMeta"); //$NON-NLS-1$
            }
            // An empty row list is rejected as well as null, so the reader is always given at
            // least one row to resolve.
            if (pboVarTableRows == null || pboVarTableRows.isEmpty())
            {
                throw new IllegalArgumentException("null or empty pboVarTableRows"); //$NON-NLS-1$
            }
            _pboVarTableMeta = pboVarTableMeta;
            _pboVarTableRows = pboVarTableRows;
        }

        /**
         * Returns true for every instance of this task, whatever its metadata or rows.
         */
        public boolean assignInfoMapForSecurity()
        {
            return true;
        }

        /**
         * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask#doExecute(Connection)
         */
        protected Object doExecute(Connection dbx) throws WarrantyException
        {
            // A new reader is bound to the connection passed in for this execution, so each run
            // reads through that connection alone.
            DataSelectionAttributeMetadataReader reader =
                new DataSelectionAttributeMetadataReader(getSQLUtil(), dbx);

            // The reader's list is returned as the task result as is, with no copying or
            // filtering.
            List pboList = reader.readProductBuildOptions(_pboVarTableMeta, _pboVarTableRows);

            return pboList;
        }
    }
}
