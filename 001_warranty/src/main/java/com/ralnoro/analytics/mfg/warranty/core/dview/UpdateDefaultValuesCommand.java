/*
 * Updates stored default values for one kind of attribute and then queues a cache-deletion task.
 * One constructor targets the data selection attributes of a data type. The other targets analysis
 * option attributes for a warranty type and analysis type. Each builds its matching SQL task up
 * front, so a null required argument fails at construction. preprocess queues that task followed
 * by a DeleteFilterRelatedCacheInformationTask built from the analysis type, and releases the
 * command's reference to the update task.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.warranty.core.filter.DeleteFilterRelatedCacheInformationTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.AnalysisOptionMetadataWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.DataSelectionAttributeMetadataWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * UpdateDefaultValuesCommand 
 * 
 */
public class UpdateDefaultValuesCommand extends BaseCommand
{
    // Note that this design only allows work on one data type.
    // Keep that in mind if we later need to work on multiple data types
    // (e.g. update macro vars for the pboSrcVar's and remove from the S,W,K,M's at the same time.)
    // One approach would be to allow the constructor to take lists or arrays instead of singular args.

    private BaseSqlTask _task;
    /**
     * Set only by the analysis option constructor; with the data type constructor it stays null,
     * and that null is what the cache-deletion task receives.
     */
    private AnalysisType _analType;

    public UpdateDefaultValuesCommand(SessionInfo si, DataType dataType, List inputFields)
    {
        super(si);
        // The task rejects a null data type; the input field list is passed on unchecked.
        _task = new UpdateDataSelectionAttributeDefaultValuesTask(si, dataType, inputFields);
    }

    public UpdateDefaultValuesCommand(SessionInfo si, WarrantyType wrtyType, AnalysisType analType, List inputFields)
    {
        super(si);
        _analType = analType;
        // The stored analysis type and the task's own copy come from the same argument, so the
        // update and the cache deletion address the same analysis type.
        _task = new UpdateAnalysisOptionAttributeDefaultValuesTask(si, wrtyType, analType, inputFields);
    }

    /**
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
     */
    protected List preprocess() throws WarrantyException
    {
        ArrayList tasks = new ArrayList(1);
        // The update task is added before the cache-deletion task, so the list holds them in that
        // order; the capacity of one is only a sizing hint and grows for the second entry.
        tasks.add(_task);
        tasks.add(new DeleteFilterRelatedCacheInformationTask(_analType));
        // Clearing the field leaves the returned list as the only holder of the update task within
        // this command.
        _task = null;
        return tasks;
    }

    /**
     * Updates the default values of the data selection attributes of a data type.
     */
    static class UpdateDataSelectionAttributeDefaultValuesTask extends BaseSqlTask
    {
        private DataType _dataType;
        private List _inputFields;
        
        UpdateDataSelectionAttributeDefaultValuesTask(SessionInfo si, DataType dataType, List inputFields)
        {
            super(si);
            if (dataType == null)
            {
                throw new IllegalArgumentException("null dataType");
            }
            _dataType = dataType;
            _inputFields = inputFields;
        }

        protected Object doExecute(Connection dbx) throws WarrantyException
        {
            DataSelectionAttributeMetadataWriter writer = new DataSelectionAttributeMetadataWriter(getSQLUtil(), dbx);
            // The writer uses the supplied connection; the null return means the task yields no
            // value of its own.
            writer.updateDefaultValues(_dataType, _inputFields);
            return null;
        }
    }

    static class UpdateAnalysisOptionAttributeDefaultValuesTask extends BaseSqlTask
    {
        private WarrantyType _wrtyType;
        private AnalysisType _analType;
        private List _inputFields;
        
        UpdateAnalysisOptionAttributeDefaultValuesTask(SessionInfo si, WarrantyType wrtyType, AnalysisType analType, List inputFields)
        {
            super(si);
            if (wrtyType == null)
            {
                throw new IllegalArgumentException("null wrtyType");
            }
            if (analType == null)
            {
                throw new IllegalArgumentException("null analType");
            }
            _wrtyType = wrtyType;
            _analType = analType;
            _inputFields = inputFields;
        }

        protected Object doExecute(Connection dbx) throws WarrantyException
        {
            AnalysisOptionMetadataWriter writer = new AnalysisOptionMetadataWriter(getSQLUtil(), dbx);
            // Passes the warranty type and analysis type checked in the constructor together with
            // the unchecked field list.
            writer.updateDefaultValues(_wrtyType, _analType, _inputFields);
            return null;
        }
    }

}
