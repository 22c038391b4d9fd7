package com.ralnoro.analytics.mfg.queue.misc;

import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the errors that left the server unable to work (for example a failed start), so that
 * clients can be told why requests fail.
 */
public class FatalServerErrorRegistration {

	private static Logger _logger = Logger.getLogger(FatalServerErrorRegistration.class.getName());

	private final List<Throwable> _errors = new ArrayList<Throwable>();

	/**
	 * @param t the error
	 * @param logIt whether the error is also written to the server log
	 */
	public synchronized void registerServerFatalError(Throwable t, boolean logIt) {
		_errors.add(t);
		if (logIt) {
			_logger.fatal("Fatal server error", t);
		}
	}

	/**
	 * @param errorInfo receives the messages of the errors, one a line; may be null
	 * @return whether any fatal error was registered
	 */
	public synchronized boolean hasServerFatalErrors(StringBuffer errorInfo) {
		if (errorInfo != null) {
			for (Throwable t : _errors) {
				Throwable root = QueueClientUtil.getRootCause(t);
				errorInfo.append(t.getLocalizedMessage());
				if (root != t) {
					errorInfo.append(": ").append(root.getLocalizedMessage());
				}
				errorInfo.append(QueueClientUtil.EL);
			}
		}
		return !_errors.isEmpty();
	}
}
