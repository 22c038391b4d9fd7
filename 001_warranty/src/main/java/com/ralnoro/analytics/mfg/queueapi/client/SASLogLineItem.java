package com.ralnoro.analytics.mfg.queueapi.client;

import java.io.Serializable;

/**
 * A message an application wrote into a compute server log (see
 * {@link com.ralnoro.analytics.mfg.queue.misc.SASLogRetriever#formatSolutionMessage(String, String)}).
 */
public class SASLogLineItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _appName;
	private final String _message;

	public SASLogLineItem(String appName, String message) {
		_appName = appName;
		_message = message;
	}

	public String getAppName() {
		return _appName;
	}

	public String getMessage() {
		return _message;
	}

	public String toString() {
		return _appName + ": " + _message;
	}
}
