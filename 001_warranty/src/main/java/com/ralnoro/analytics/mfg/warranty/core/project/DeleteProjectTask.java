/*
 * Deletes a project by running the stored process at the configured driver path with two
 * parameters: the module name "UTIL_DELETEPROJECT" and the project's internal ID. The parameter
 * values are inserted as inter-task results under the names listed in STP_PARAM_NAMES just before
 * execution and removed again afterwards.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;

/**
 * This task deletes a project given a project id by executing the
 * UTIL_DELETEPROJECT module of the driver stored process.
 *
 */
public class DeleteProjectTask extends BaseSynchronousStoredProcessTask
{
    private static final String MODULE_PARAM_NAME = "s_module";
    private static final String MODULE_PARAM_VALUE = "UTIL_DELETEPROJECT";
    private static final String PROJECT_ID_PARAM_NAME = "s_project_id";

    /**
     * Each name here is also the inter-task key that defineJustInTimeInterTaskResults fills, so
     * the two must stay in step.
     */
    private static final String[] STP_PARAM_NAMES =
    {
        MODULE_PARAM_NAME,
        PROJECT_ID_PARAM_NAME
    };

    private ID _projectId;

    public DeleteProjectTask(SessionInfo si, ID projectId)
    {
        super(si, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES);
        _projectId = projectId;
    }

    /**
     * The project ID must be non-null here; its internal representation becomes the "s_project_id"
     * value.
     */
    public void defineJustInTimeInterTaskResults() throws QueuingException
    {
        insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
        insertInterTaskResult(PROJECT_ID_PARAM_NAME, _projectId.getInternalRep());
    }

    /**
     * Removal errors are only logged, so the delete result is not affected. If the first removal
     * throws, the project ID entry stays in place.
     */
    public void removeJustAfterTimeInterTaskResults()
    {
        try
        {
            removeInterTaskResult(MODULE_PARAM_NAME);
            removeInterTaskResult(PROJECT_ID_PARAM_NAME);
        }
        catch (Exception e)
        {
            _logger.error("Failed to remove after-execution inter-task results: " + e.getLocalizedMessage());
        }
    }

}
