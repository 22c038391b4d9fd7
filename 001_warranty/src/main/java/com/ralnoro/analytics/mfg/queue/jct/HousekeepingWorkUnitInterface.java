package com.ralnoro.analytics.mfg.queue.jct;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

/**
 * A piece of housekeeping the queue runs on its timer whenever the unit's run interval has
 * passed since its last run.
 */
public interface HousekeepingWorkUnitInterface {

	/** @return milliseconds between two runs; 0 or less never runs the unit */
	long getRunInterval();

	/** @return time of the last successful run in milliseconds; 0 before the first */
	long getLastRun();

	/** Does the work; the unit records its run time itself. */
	void doWork() throws QueuingException;
}
