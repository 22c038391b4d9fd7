package com.ralnoro.analytics.mfg.queueapi.client;

import java.io.Serializable;

/**
 * Snapshot of one execution queue of the queue manager: its worker threads and the jobs that
 * are running in it or waiting for it.
 */
public class ExecutionQueueInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _queueName;
	private final int _workerCount;
	private final int _activeJobCount;
	private final int _waitingJobCount;
	private final long _completedJobCount;

	public ExecutionQueueInfo(String queueName, int workerCount, int activeJobCount, int waitingJobCount, long completedJobCount) {
		_queueName = queueName;
		_workerCount = workerCount;
		_activeJobCount = activeJobCount;
		_waitingJobCount = waitingJobCount;
		_completedJobCount = completedJobCount;
	}

	public String getQueueName() {
		return _queueName;
	}

	public int getWorkerCount() {
		return _workerCount;
	}

	public int getActiveJobCount() {
		return _activeJobCount;
	}

	public int getWaitingJobCount() {
		return _waitingJobCount;
	}

	public long getCompletedJobCount() {
		return _completedJobCount;
	}
}
