/* Stand-in for the vendor platform's logging service: loggers that write through Log4j 2 (see README, "Stand-ins"). */
package com.ralnoro.services.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingService implements LoggingServiceInterface {
	private static final LoggingService DEFAULT = new LoggingService();

	public static LoggingService getDefault() {
		return DEFAULT;
	}

	public LoggerInterface getLogger(String context) {
		return new Log4jLogger(context);
	}

	static Level toLevel(int priority) {
		return priority >= 50000 ? Level.FATAL : priority >= 40000 ? Level.ERROR : priority >= 30000 ? Level.WARN
			: priority >= 20000 ? Level.INFO : priority >= 10000 ? Level.DEBUG : Level.TRACE;
	}

	private static final class Log4jLogger implements LoggerInterface {
		private final String context;

		Log4jLogger(String context) {
			this.context = context;
		}

		public void log(int priority, String message) {
			log(priority, message, context, null);
		}

		public void log(int priority, String message, Throwable throwable) {
			log(priority, message, context, throwable);
		}

		public void log(int priority, String message, String otherContext) {
			log(priority, message, otherContext, null);
		}

		public void log(int priority, String message, String otherContext, Throwable throwable) {
			LogManager.getLogger(otherContext == null ? context : otherContext).log(toLevel(priority), message, throwable);
		}

		public int getPriority() {
			Logger logger = LogManager.getLogger(context);
			for (int priority : new int[] { 10000, 20000, 30000, 40000, 50000 }) {
				if (logger.isEnabled(toLevel(priority))) {
					return priority;
				}
			}
			return 60000;
		}

		public boolean isLevelEnabled(int priority, String otherContext) {
			return LogManager.getLogger(otherContext == null ? context : otherContext).isEnabled(toLevel(priority));
		}
	}
}
