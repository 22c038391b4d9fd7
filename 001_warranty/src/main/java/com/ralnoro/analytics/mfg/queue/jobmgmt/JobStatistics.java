package com.ralnoro.analytics.mfg.queue.jobmgmt;

import java.io.Serializable;

/**
 * Timings of one job.
 */
public class JobStatistics implements Serializable {
	private static final long serialVersionUID = 1L;

	private long _startTime;
	private long _finishTime;
	private long _cumTaskTimeToExecute;

	void jobStarted() {
		_startTime = System.currentTimeMillis();
	}

	void jobFinished() {
		_finishTime = System.currentTimeMillis();
	}

	void taskFinished(long millis) {
		_cumTaskTimeToExecute += millis;
	}

	public long getStartTime() {
		return _startTime;
	}

	public long getFinishTime() {
		return _finishTime;
	}

	/** @return milliseconds spent in the tasks of the job so far */
	public long getCumTaskTimeToExecute() {
		return _cumTaskTimeToExecute;
	}
}
