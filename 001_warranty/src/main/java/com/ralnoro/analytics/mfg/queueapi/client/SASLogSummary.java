package com.ralnoro.analytics.mfg.queueapi.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a compute server log holds for the queue: the whole log, the messages applications
 * wrote into it and the ERROR lines of the server itself.
 */
public class SASLogSummary implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<String> _logLines;
	private final List<SASLogLineItem> _applicationUserMessages = new ArrayList<SASLogLineItem>();
	private final List<SASLogLineItem> _applicationErrorMessages = new ArrayList<SASLogLineItem>();
	private final List<String> _errorLines = new ArrayList<String>();

	public SASLogSummary(List<String> logLines) {
		_logLines = logLines == null ? new ArrayList<String>() : logLines;
	}

	public List<String> getLogLines() {
		return _logLines;
	}

	/**
	 * @return the messages applications wrote to the log, in log order
	 */
	public List<SASLogLineItem> getApplicationUserMessages() {
		return _applicationUserMessages;
	}

	/**
	 * @return the errors applications wrote to the log, in log order
	 */
	public List<SASLogLineItem> getApplicationErrorMessages() {
		return _applicationErrorMessages;
	}

	/**
	 * @return the ERROR lines of the log
	 */
	public List<String> getErrorLines() {
		return _errorLines;
	}

	public boolean hasErrors() {
		return !_errorLines.isEmpty() || !_applicationErrorMessages.isEmpty();
	}

	/**
	 * @return the log as one text, lines separated by {@link QueueClientUtil#EL}
	 */
	public String getLogText() {
		StringBuilder sb = new StringBuilder();
		for (String line : _logLines) {
			sb.append(line).append(QueueClientUtil.EL);
		}
		return sb.toString();
	}
}
