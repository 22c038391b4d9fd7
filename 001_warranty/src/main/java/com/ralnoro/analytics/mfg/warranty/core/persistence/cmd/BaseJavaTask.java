package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/**
 * Base class for warranty-specific java tasks
 */
@SuppressWarnings({"serial", "rawtypes"})
public abstract class BaseJavaTask extends TaskJava {
    public BaseJavaTask(JobInterface owningJob) {
        super(owningJob);
    }

    @Override
    public void execute() throws QueuingException {
        // Exceptions from doExecute, including QueuingException, are recorded with
        // setExecutionError and not thrown, so the owning job decides how to fail.
        try {
            Object result = doExecute();
            // A null result leaves the inter-task results unchanged.
            if (result != null) {
                // got a result, save it for others
                insertInterTaskResult(result);
            }
        } catch (Exception e) {
            // set the execution error, job will see and deal
            super.setExecutionError(e);
        }
    }

    /**
     * Perform the execution.
     * @return if successful and this is non-null, the object is added to the inter-task result table
     * @throws WarrantyException on error
     * @throws QueuingException on queue error
     */
    protected abstract Object doExecute() throws WarrantyException, QueuingException;
}
