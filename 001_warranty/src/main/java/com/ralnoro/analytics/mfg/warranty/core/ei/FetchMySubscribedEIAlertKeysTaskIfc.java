package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;

/**
 * A task that fetches the keys of the alerts the user subscribed to: the stored process task, or
 * its stub-out replacement.
 */
public interface FetchMySubscribedEIAlertKeysTaskIfc extends TaskInterface
{
	/**
	 * @return the alert keys, comma separated, once the task has run
	 */
	public String getMyAlertIDs();
}
