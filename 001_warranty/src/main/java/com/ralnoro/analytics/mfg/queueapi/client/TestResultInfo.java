package com.ralnoro.analytics.mfg.queueapi.client;

import java.io.Serializable;

/**
 * Outcome of one environment or configuration test.
 */
public class TestResultInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _testName;
	private final String _testResult;
	private final boolean _testStatus;
	private final long _finishedTime;

	/**
	 * @param testId identifier of the test (usually its class name)
	 * @param testName display name of the test
	 * @param testResult message describing the outcome
	 * @param testStatus true when the test passed
	 */
	public TestResultInfo(String testId, String testName, String testResult, boolean testStatus) {
		_testName = testName;
		_testResult = testResult;
		_testStatus = testStatus;
		_finishedTime = System.currentTimeMillis();
	}

	public String getTestName() {
		return _testName;
	}

	public String getTestResult() {
		return _testResult;
	}

	public boolean getTestStatus() {
		return _testStatus;
	}

	/**
	 * @return the time the result was created, in milliseconds
	 */
	public long getFinishedTime() {
		return _finishedTime;
	}
}
