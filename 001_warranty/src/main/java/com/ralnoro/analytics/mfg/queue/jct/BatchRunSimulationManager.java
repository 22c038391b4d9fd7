package com.ralnoro.analytics.mfg.queue.jct;

import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

/**
 * Lets an application run a batch job of the job control table before its trigger comes (for
 * example a mart refresh job a user wants to see now): the job's row is made READY, and the
 * next synchronization cycle submits it.
 */
public class BatchRunSimulationManager {

	private final QueueManager _queueManager;

	public BatchRunSimulationManager(QueueManager queueManager) {
		_queueManager = queueManager;
	}

	/**
	 * @param subjectId subject of the job's row
	 * @param jobName full job name of the row
	 * @param jobType job type of the row
	 * @param runNow whether a synchronization cycle is started now rather than on the timer
	 */
	public void requestJobControlTableRecordRunCodeChange(String subjectId, String jobName, String jobType, boolean runNow)
			throws QueuingException {
		int changed = _queueManager.getJobControlTableSynchManager().updateRunCode(subjectId, jobName, jobType, "READY");
		if (changed == 0) {
			throw new QueuingException("No job control table row for subject [" + subjectId + "], job [" + jobName + "], type [" + jobType + "]");
		}
		if (runNow) {
			_queueManager.requestJobControlTableSynchCycle();
		}
	}

	/**
	 * Hears of the end of a synchronization cycle; nothing here waits for one, so it is not kept.
	 */
	public void notifySynchCycleFinished(long completionTimeMillis) {
	}
}
