package com.ralnoro.iquery.util;

import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.discovery.ServiceNotAvailableException;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.logging.LoggingServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ChainedException;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This logger class provides logging functionality through the SAS logging
 * service.
 */
public class Logger {

	/**
	 * The 'FATAL' log level.
	 */
	public static final int FATAL = 50000;

	/**
	 * The 'ERROR' log level.
	 */
	public static final int ERROR = 40000;

	/**
	 * The 'WARN' log level.
	 */
	public static final int WARN = 30000;

	/**
	 * The 'INFO' log level.
	 */
	public static final int INFO = 20000;

	/**
	 * The 'DEBUG' log level.
	 */
	public static final int DEBUG = 10000;

	/**
	 * The list of severity levels in ascending order.
	 */
	private static final int[] SEVERITIES = { DEBUG, INFO, WARN, ERROR, FATAL };

	/**
	 * Who is the logging service? Do NOT access this instance methods directly,
	 * it may be null. Call getLoggingService() instead
	 */
	private static LoggingServiceInterface loggingService;

	/**
	 * Cache of shared loggers.
	 */
	private static Map _sharedLoggers = Collections.synchronizedMap(new HashMap(51));

	/**
	 * Cache of context names by LoggerInterface.
	 */
	private static Map _reverseSharedLoggers = Collections.synchronizedMap(new HashMap(
			51));

	/**
	 * Cache of shared loggers severities by context name.
	 */
	private static Map _loggerSeverities = Collections.synchronizedMap(new HashMap(
			51));

	/**
	 * Completely turn all logging off.
	 */
	private static boolean _silent = false;

	/**
	 * Private constructor, does nothing.
	 */
	private Logger() {

	}

	/**
	 * Logs an informational message.
	 * @param message The message.
	 * @param context The logging context.
	 */
	public static void info(String message, Object context) {
		logMessage(INFO, message, context);
	}

	/**
	 * Logs an informational message and a stack trace.
	 * @param message The message.
	 * @param context The logging context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void info(String message, Object context, Throwable throwable) {
		logMessage(INFO, message, context, throwable);
	}

	/**
	 * Logs a debug message.
	 * @param message The message.
	 * @param context The logging context.
	 */
	public static void debug(String message, Object context) {
		logMessage(DEBUG, message, context);
	}

	/**
	 * Logs a debug message.
	 * @param message The message.
	 * @param aClass The logging context.
	 */
	public static void debug(String message, Class aClass) {
		debug(message, (Object) aClass);
	}

	/**
	 * Logs an informational message.
	 * @param message The message.
	 * @param aClass The logging context.
	 */
	public static void info(String message, Class aClass) {
		info(message, (Object) aClass);
	}

	/**
	 * Logs a warning message.
	 * @param message The message.
	 * @param aClass The logging context.
	 */
	public static void warn(String message, Class aClass) {
		warn(message, (Object) aClass);
	}

	/**
	 * Logs an error message.
	 * @param message The message.
	 * @param aClass The logging context.
	 */
	public static void error(String message, Class aClass) {
		error(message, (Object) aClass);
	}

	/**
	 * Logs a debug message and a stack trace of the given exception.
	 * @param message The message.
	 * @param aClass The logging context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void debug(String message, Class aClass, Throwable throwable) {
		debug(message, (Object) aClass, throwable);
	}

	/**
	 * Logs an informational message and a stack trace of the given exception.
	 * @param message The message.
	 * @param aClass The logging context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void info(String message, Class aClass, Throwable throwable) {
		info(message, (Object) aClass, throwable);
	}

	/**
	 * Logs a warning message and a stack trace of the given exception.
	 * @param message The message.
	 * @param aClass The logging context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void warn(String message, Class aClass, Throwable throwable) {
		warn(message, (Object) aClass, throwable);
	}

	/**
	 * Logs an error message and a stack trace of the given exception.
	 * @param message The message.
	 * @param aClass The logging context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void error(String message, Class aClass, Throwable throwable) {
		error(message, (Object) aClass, throwable);
	}

	/**
	 * Logs a debug message and a stack trace of the given exception.
	 * @param message The message.
	 * @param context The logging context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void debug(String message, Object context, Throwable throwable) {
		logMessage(DEBUG, message, context, throwable);
	}

	/**
	 * Logs a warning message.
	 * @param message The message.
	 * @param context The logging context.
	 */
	public static void warn(String message, Object context) {
		logMessage(WARN, message, context);
	}

	/**
	 * Logs a warning message and a stack trace of the given exception.
	 * @param message The message.
	 * @param context The logging context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void warn(String message, Object context, Throwable throwable) {
		logMessage(WARN, message, context, throwable);
	}

	/**
	 * Logs an error message.
	 * @param message The message.
	 * @param context The logging context.
	 */
	public static void error(String message, Object context) {
		logMessage(ERROR, message, context);
	}

	/**
	 * Logs an error message and a stack trace of the given exception.
	 * @param message The message.
	 * @param context The logging context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void error(String message, Object context, Throwable throwable) {
		logMessage(ERROR, message, context, throwable);
	}

	/**
	 * Logs an informational message.
	 * @param message The message.
	 * @param context The logging context.
	 * @param sessionContext The originating session context.
	 */
	public static void info(String message,
			Object context,
			SessionContextInterface sessionContext) {
		logMessageWithSession(INFO, message, context, sessionContext);
	}

	/**
	 * Logs an informational message and a stack trace.
	 * @param message The message.
	 * @param context The logging context.
	 * @param sessionContext The originating session context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void info(String message,
			Object context,
			SessionContextInterface sessionContext,
			Throwable throwable) {
		logMessageWithSession(INFO,
				message,
				context,
				sessionContext,
				throwable);
	}

	/**
	 * Logs a debug message.
	 * @param message The message.
	 * @param context The logging context.
	 * @param sessionContext The originating session context.
	 */
	public static void debug(String message,
			Object context,
			SessionContextInterface sessionContext) {
		logMessageWithSession(DEBUG, message, context, sessionContext);
	}

	/**
	 * Logs a debug message and a stack trace.
	 * @param message The message.
	 * @param context The logging context.
	 * @param sessionContext The originating session context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void debug(String message,
			Object context,
			SessionContextInterface sessionContext,
			Throwable throwable) {
		logMessageWithSession(DEBUG,
				message,
				context,
				sessionContext,
				throwable);
	}

	/**
	 * Logs a warning message.
	 * @param message The message.
	 * @param context The logging context.
	 * @param sessionContext The originating session context.
	 */
	public static void warn(String message,
			Object context,
			SessionContextInterface sessionContext) {
		logMessageWithSession(WARN, message, context, sessionContext);
	}

	/**
	 * Logs a warning message and a stack trace.
	 * @param message The message.
	 * @param context The logging context.
	 * @param sessionContext The originating session context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void warn(String message,
			Object context,
			SessionContextInterface sessionContext,
			Throwable throwable) {
		logMessageWithSession(WARN,
				message,
				context,
				sessionContext,
				throwable);
	}

	/**
	 * Logs an error message.
	 * @param message The message.
	 * @param context The logging context.
	 * @param sessionContext The originating session context.
	 */
	public static void error(String message,
			Object context,
			SessionContextInterface sessionContext) {
		logMessageWithSession(ERROR, message, context, sessionContext);
	}

	/**
	 * Logs an error message and a stack trace.
	 * @param message The message.
	 * @param context The logging context.
	 * @param sessionContext The originating session context.
	 * @param throwable The exception to get the stack trace of.
	 */
	public static void error(String message,
			Object context,
			SessionContextInterface sessionContext,
			Throwable throwable) {
		logMessageWithSession(ERROR,
				message,
				context,
				sessionContext,
				throwable);
	}

	/**
	 * Determine whether or not this context/severity is enabled for this logger.
	 * @param context The object from which to obtain a context name.
	 * @param level The severity to check.
	 * @return true if messages at the given <CODE>level</CODE> are logged to the
	 *         given <CODE>context</CODE>, otherwise false.
	 */
	public static boolean isEnabled(Object context, int level) {
		// Checked first so that silenced logging never reaches the logging service.
		if (isSilent())
			return false; // all logging is turned off
		// A null context throws NullPointerException in toContext, so every public entry point
		// needs a non-null context.
		String ctx = toContext(context);
		// The cache is consulted without a logger first, so a known threshold costs no logger
		// lookup. If no logger can be obtained, the second call also returns -1, which enables
		// every level. The callers then print only ERROR and FATAL messages to standard output.
		int severity = getSeverity(ctx, null);
		if (severity == -1) {
			severity = getSeverity(ctx, getLogger(ctx));
		}
		// Example: with a threshold of INFO (20000), WARN (30000) passes and DEBUG (10000) does
		// not.
		return level >= severity;
	}

	/**
	 * Determine whether or not debug is enabled for the given context, which is
	 * derived from the <CODE>context</CODE> parameter.
	 * @param context The object from which to obtain a context name.
	 * @return true if messages at the DEBUG level are logged to the given
	 *         <CODE>context</CODE>, otherwise false.
	 */
	public static boolean isDebugEnabled(Object context) {
		return isEnabled(context, DEBUG);
	}

	/**
	 * Determine whether or not info is enabled for the given context, which is
	 * derived from the <CODE>context</CODE> parameter.
	 * @param context The object from which to obtain a context name.
	 * @return true if messages at the INFO level are logged to the given
	 *         <CODE>context</CODE>, otherwise false.
	 */
	public static boolean isInfoEnabled(Object context) {
		return isEnabled(context, INFO);
	}

	/**
	 * Logs of the given message with the given severity.
	 * @param severity The severity of the message.
	 * @param message The message.
	 * @param context The object from which to obtain a context name.
	 */
	public static void logMessage(int severity, String message, Object context) {
		if (isSilent()) {
			return;
		}
		String contextName = toContext(context);
		// The context name is passed as a String, which toContext returns unchanged.
		if (isEnabled(contextName, severity)) {
			LoggerInterface logger = getLogger(contextName);
			if (logger != null) {
				logger.log(severity, message);
			} else {
				// Without a logger, only messages at ERROR or FATAL are printed. Lower levels are
				// dropped.
				if (severity >= ERROR) {
					System.out.println(message);
				}
			}
		}
	}

	/**
	 * Logs of the given message with the given severity and exception stack trace.
	 * @param severity The severity of the message.
	 * @param message The message.
	 * @param context The object from which to obtain a context name.
	 * @param throwable The exception with a stack trace to log.
	 */
	public static void logMessage(int severity,
			String message,
			Object context,
			Throwable throwable) {
		if (isSilent()) {
			return;
		}
		String contextName = toContext(context);
		if (isEnabled(contextName, severity)) {
			LoggerInterface logger = getLogger(contextName);
			if (logger != null) {
				logger.log(severity, message, throwable);
			} else {
				if (severity >= ERROR) {
					System.out.println(message);
					// On this path the throwable must be non-null, or printStackTrace throws
					// NullPointerException.
					throwable.printStackTrace(System.out);
				}
			}
		}
	}

	/**
	 * Logs of the given message with the given severity.
	 * @param severity The severity of the message.
	 * @param message The message.
	 * @param context The object from which to obtain a context name.
	 * @param sessionContext The originating session context.
	 */
	private static void logMessageWithSession(int severity,
			String message,
			Object context,
			SessionContextInterface sessionContext) {
		if (isSilent()) {
			return;
		}
		String contextName = toContext(context);
		// The threshold comes from the shared logger for the context name, not from the session's
		// logger.
		if (isEnabled(contextName, severity)) {
			// The session's logger is preferred. A null session context, or any exception, falls
			// back to the shared logger for the context name.
			LoggerInterface logger = getSessionLogger(contextName,
					sessionContext);
			if (logger != null) {
				// The shared loggers are fetched per context name, but the session logger gets the
				// context name passed with each message.
				logger.log(severity, message, contextName);
			} else {
				if (severity == ERROR) {
					System.out.println(message);
				}
			}
		}
	}

	/**
	 * Logs of the given message with the given severity and exception stack trace.
	 * @param severity The severity of the message.
	 * @param message The message.
	 * @param context The object from which to obtain a context name.
	 * @param sessionContext The originating session context.
	 * @param throwable The exception with a stack trace to log.
	 */
	private static void logMessageWithSession(int severity,
			String message,
			Object context,
			SessionContextInterface sessionContext,
			Throwable throwable) {
		if (isSilent()) {
			return;
		}
		String contextName = toContext(context);
		if (isEnabled(contextName, severity)) {
			LoggerInterface logger = getSessionLogger(contextName,
					sessionContext);
			if (logger != null) {
				logger.log(severity, message, contextName, throwable);
			} else {
				if (severity == ERROR) {
					System.out.println(message);
					throwable.printStackTrace(System.out);
				}
			}
		}
	}

	/**
	 * Get a string representation of the given exception.
	 * @param message The top-level description of the exception, which is
	 *            displayed first.
	 * @param t The exception to generate a stack trace for. If the exception has
	 *            any sub-exceptions(ChainedExceptions), it generates a stack trace
	 *            for all of them.
	 * @return The newly created stack trace buffer.
	 */
	private static StringBuffer getChainedStackTrace(String message,
			Throwable t) {
		// The optional message comes first on its own line, followed by the whole exception chain.
		StringBuffer sb = new StringBuffer(300);
		if (message != null) {
			String line_sep = System.getProperty("line.separator");
			sb.append(message).append(line_sep);
		}
		ChainedException.printStackTrace(t, sb, true);
		return sb;
	}

	/**
	 * Given a context name, infer a LoggerInterface from it.
	 * @param context The context name from which we can infer a LoggerInterface.
	 * @return A LoggerInterface.
	 */
	private static LoggerInterface getLogger(Object context) {
		LoggerInterface logger = null;
		String contextName = toContext(context);
		try {
			// Loggers are cached by context name and also in reverse, so toContext can map a
			// logger object back to its name.
			logger = (LoggerInterface) _sharedLoggers.get(contextName);
			if (logger == null) {
				LoggingServiceInterface logService = getLoggingService();
				// With no logging service nothing is cached, so each call retries the discovery
				// lookup.
				if (logService != null) {
					logger = logService.getLogger(contextName);
					_sharedLoggers.put(contextName, logger);
					_reverseSharedLoggers.put(logger, contextName);
				}
			}
		} catch (RemoteException e) {
			// A remote failure leaves logger null, which callers handle as no logger available.
			e.printStackTrace();
		}
		return logger;
	}

	/**
	 * Get the logger of the given session context, falling back to the shared
	 * logger for the given context name.
	 * @param ctx The context name of the fallback logger.
	 * @param sessionContext the originating session context.
	 */
	private static LoggerInterface getSessionLogger(String ctx,
			SessionContextInterface sessionContext) {
		try {
			// A null session context throws here and takes the fallback. A null logger returned
			// without an exception is passed back as is.
			return sessionContext.getLogger();
		} catch (Exception e) {
			// assume fallback option if there is an error of any kind...
			return getLogger(ctx);
		}
	}

	/**
	 * This method clears all cached loggers.
	 */
	public static void clearLoggers() {
		// Cached severity thresholds are kept, so levels computed before clearing still apply to
		// new loggers with the same context names.
		_sharedLoggers.clear();
		_reverseSharedLoggers.clear();
	}

	/**
	 * Find a LoggingServiceInterface instance through the SAS DiscoveryService.
	 */
	private static synchronized LoggingServiceInterface getLoggingService() {
		// Synchronized, so concurrent first calls are serialized and later callers see the service
		// once it has been found. A missing service is not remembered.
		// ServiceNotAvailableException is ignored and the lookup is retried on the next call;
		// other exceptions are printed and also retried.
		if (loggingService == null) {
			LoggingServiceInterface tmpLoggingService;
			try {
				// The Class object for the interface is loaded by name once and kept in
				// loggingServiceInterfaceClass.
				tmpLoggingService = (LoggingServiceInterface) ((DiscoveryServiceInterface) DiscoveryService.defaultInstance()).findService(new ServiceTemplate(new Class[] { (loggingServiceInterfaceClass == null ? (loggingServiceInterfaceClass = classForName("com.ralnoro.services.logging.LoggingServiceInterface"))
						: loggingServiceInterfaceClass) }));
				loggingService = tmpLoggingService;
			} catch (ServiceNotAvailableException snafu) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return loggingService;
	}

	/**
	 * Get the context name that could be used for the given object.
	 * @param obj An object from which we can derive a context name.
	 * @return The context name for the given <code>obj</code> object.
	 */
	private static String toContext(Object obj) {
		Class objClass = obj.getClass();
		// Classes are compared exactly. A String context is used as the name, a Class context
		// gives its class name, and any other object is named by its runtime class, so an instance
		// of a.b.C logs under "a.b.C".
		if (objClass == (stringClass == null ? (stringClass = classForName("java.lang.String"))
				: stringClass)) {
			return (String) obj;
		}
		if (objClass == (classClass == null ? (classClass = classForName("java.lang.Class"))
				: classClass)) {
			return ((Class) obj).getName();
		}
		if (obj instanceof LoggerInterface) {
			LoggerInterface logger = (LoggerInterface) obj;
			String ctx = (String) _reverseSharedLoggers.get(logger);
			// a logger not created by this class has no known context name
			return (ctx == null ? "com.ralnoro.iquery.UNKNOWN" : ctx);
		}
		return objClass.getName();
	}

	/**
	 * Gets the severity the LoggerInterface instance has for the given context
	 * name. Note however that this will use a possible cached value or generate
	 * via a loop.
	 * @param ctx The context name to get the severity for
	 * @param logger The LoggerInterface to list the levels for.
	 * @return the lowest severity that is enabled, or -1 if it is not cached and
	 *         no logger is given.
	 */
	private static int getSeverity(String ctx, LoggerInterface logger) {
		// Once computed, a threshold stays cached and is never recomputed, so later level changes
		// in the logging service are not seen for that context.
		Integer severity = (Integer) _loggerSeverities.get(ctx);
		if (severity == null) {
			if (logger != null) {
				severity = new Integer(calcSeverity(ctx, logger));
				_loggerSeverities.put(ctx, severity);
			} else {
				severity = new Integer(-1); // no logger available
			}
		}
		return severity;
	}

	/**
	 * Gets the severity the LoggerInterface instance has for the given logger.
	 * The value is cached by the logger's context name when it is known.
	 * @param logger The LoggerInterface instance to get the severity for
	 * @return the priority of the logger.
	 */
	private final static int getSeverity(LoggerInterface logger) {
		Integer severity = null;
		String ctx = (String) _reverseSharedLoggers.get(logger);
		if (ctx != null) {
			severity = (Integer) _loggerSeverities.get(ctx);
		}
		if (severity == null) {
			// This variant takes the logger's priority directly instead of probing each level as
			// calcSeverity does.
			severity = new Integer(logger.getPriority());
			// without a context name there is nothing to cache the severity by
			if (ctx != null) {
				_loggerSeverities.put(ctx, severity);
			}
		}
		return severity;
	}

	/** calculate the lowest severity enabled for the given logger
	 * and context */
	private static int calcSeverity(String ctx, LoggerInterface logger) {
		int severity = ERROR; // if none enabled, ERROR and FATAL stay allowed
		for (int i = 0; i < SEVERITIES.length; i++) {
			// Levels are probed from least severe upward and the first enabled one wins. If DEBUG
			// is off and INFO is on, the threshold is 20000.
			if (logger.isLevelEnabled(SEVERITIES[i], ctx)) {
				severity = SEVERITIES[i];
				break;
			}
		}
		return severity;
	}

	/**
	 * Indicates whether or not <I>all</I> logging is off.
	 * @return If true, <I>all</I> logging is disabled.
	 */
	public static boolean isSilent() {
		return _silent;
	}

	/**
	 * Turn 'silence' on or off for this logger. When this attribute is true, no
	 * logging whatsoever will occur for any context or level (after this point
	 * anyway).
	 */
	public static void setSilent(boolean silent) {
		// Takes effect for every context at once, including the threshold checks in isEnabled.
		_silent = silent;
	}

	/** Loads a class by name, turning ClassNotFoundException into
	 * NoClassDefFoundError */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * These Class objects are loaded on first use and then reused.
	 */
	static Class loggingServiceInterfaceClass;

	static Class stringClass;

	static Class classClass;
}
