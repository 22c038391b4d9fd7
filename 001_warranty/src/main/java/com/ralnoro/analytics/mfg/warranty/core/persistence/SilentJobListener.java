package com.ralnoro.analytics.mfg.warranty.core.persistence;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobLifecycleListenerInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;

/**
 * A silent job and task lifecycle listener that does no processing.
 */
public class SilentJobListener implements JobLifecycleListenerInterface {

    /*
     *  Empty methods so subclasses implement methods.
     */
    @Override
    public void notifyJobFinished(JobInterface job) {
    }

    /**
     * Like notifyJobFinished above, this and both task callbacks do nothing. Subclasses override
     * only the notifications they need.
     */
    @Override
    public void notifyJobStarted(JobInterface job) {
    }

    @Override
    public void notifyTaskFinished(TaskInterface task) {
    }

    @Override
    public void notifyTaskStarted(TaskInterface task) {
    }
}
