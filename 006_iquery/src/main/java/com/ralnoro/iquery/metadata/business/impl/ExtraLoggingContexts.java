package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.impl.IQSystemProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logger context names and helpers that log debug messages to them.
 */
public class ExtraLoggingContexts {

	// Performance logging contexts
	public static final String LOGGING_CONTEXT_PERF_METADATA_SERVER = "com.ralnoro.iquery.perf.MetadataServer";
	/**
	 * All performance contexts sit under com.ralnoro.iquery.perf, so that one parent logger level
	 * controls them together unless a child is configured separately.
	 */
	public static final String LOGGING_CONTEXT_PERF_CONNECTIONS = "com.ralnoro.iquery.perf.Connections";
	public static final String LOGGING_CONTEXT_PERF_DATA_SERVER = "com.ralnoro.iquery.perf.DataServer";
	public static final String LOGGING_CONTEXT_PERF_MAP_READING = "com.ralnoro.iquery.perf.MapReading";
	public static final String LOGGING_CONTEXT_PERF_GENERATION_EXECUTION = "com.ralnoro.iquery.perf.GenExecution";
	public static final String LOGGING_CONTEXT_PERF_STORED_PROCESS = "com.ralnoro.iquery.perf.StoredProcess";

	/*
	 * Context for general persistence logging.
	 */
	public static final String LOGGING_CONTEXT_MODEL_PERSISTENCE = "com.ralnoro.iquery.metadata.persist";

	/*
	 * Context for XML persistence logging.
	 */
	public static final String LOGGING_CONTEXT_MODEL_PERSISTENCE_XML = "com.ralnoro.iquery.metadata.persist.xml";
	
	/*
	 * Contexts for the read/write persistence flows, in detail and summary form.
	 */
	public static final String LOGGING_CONTEXT_MODEL_PERSISTENCE_READ_FLOW_DETAILS = "com.ralnoro.iquery.metadata.persist.readflow.details";
	/**
	 * The persist.* flow contexts inherit the level of com.ralnoro.iquery.metadata.persist unless a
	 * child is configured on its own.
	 */
	public static final String LOGGING_CONTEXT_MODEL_PERSISTENCE_READ_FLOW_SUMMARY = "com.ralnoro.iquery.metadata.persist.readflow.summary";
	public static final String LOGGING_CONTEXT_MODEL_PERSISTENCE_WRITE_FLOW_DETAILS = "com.ralnoro.iquery.metadata.persist.writeflow.details";
	public static final String LOGGING_CONTEXT_MODEL_PERSISTENCE_WRITE_FLOW_SUMMARY = "com.ralnoro.iquery.metadata.persist.writeflow.summary";

	public static void debugLogMetadataServerPerformance(String message)
	{
		// The logger is looked up on every call; log4j returns the same instance for the same
		// name.
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_PERF_METADATA_SERVER);
		logger.debug(message);
	}

	public static void debugLogConnectionPerformance(String message)
	{
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_PERF_CONNECTIONS);
		// Prefix widths differ by context: none for metadata server, 1 for stored process, 2 for
		// generation/execution, 3 for connections, and 4 for data server and map reading. Lines
		// from different contexts therefore start at different indents. The concatenation runs
		// even when debug is disabled.
		logger.debug("   " + message);
	}

	public static void debugLogDataServerPerformance(String message)
	{
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_PERF_DATA_SERVER);
		logger.debug("    " + message);
	}

	public static void debugLogMapReadingPerformance(String message)
	{
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_PERF_MAP_READING);
		logger.debug("    " + message);
	}

	public static void debugLogGenerationExecutionPerformance(String message)
	{
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_PERF_GENERATION_EXECUTION);
		logger.debug("  " + message);
	}

	public static void debugLogStoredProcessPerformance(String message)
	{
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_PERF_STORED_PROCESS);
		logger.debug(" " + message); 
	}

	public static void debugLogPersistence(String message)
	{
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_MODEL_PERSISTENCE);
		logger.debug(message);
	}

	/**
	 * Logs to the context `com.ralnoro.iquery.metadata.persist.xml`.
	 * @param message the logging message
	 */
	public static void debugLogPersistenceXML(String message)
	{
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_MODEL_PERSISTENCE_XML);
		logger.debug(message);
	}

	/**
	 * Logs the read flow details, only when verbose logging is enabled.
	 * @param message the logging message
	 */
	public static void debugLogReadFlowDetails(String message)
	{
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_MODEL_PERSISTENCE_READ_FLOW_DETAILS);
		// Needs both the verbose system property and debug level on this logger; with either one
		// off the message is dropped.
		if (IQSystemProperties.isVerboseLoggingEnabled()) {
			logger.debug(message);
		}
	}

	/**
	 * Logs the write flow details.
	 * @param message the logging message
	 */
	public static void debugLogWriteFlowDetails(String message)
	{
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_MODEL_PERSISTENCE_WRITE_FLOW_DETAILS);
		// Unlike the read-flow details, this is not gated by the verbose logging property.
		logger.debug(message);
	}
	
	public static void debugLogReadFlowSummary(String message)
	{
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_MODEL_PERSISTENCE_READ_FLOW_SUMMARY);
		logger.debug(message);
	}

	public static void debugLogWriteFlowSummary(String message)
	{
		Logger logger = LogManager.getLogger(ExtraLoggingContexts.LOGGING_CONTEXT_MODEL_PERSISTENCE_WRITE_FLOW_SUMMARY);
		logger.debug(message);
	}
}
