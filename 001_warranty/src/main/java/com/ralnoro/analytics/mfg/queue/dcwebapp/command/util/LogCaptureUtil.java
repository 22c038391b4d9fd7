package com.ralnoro.analytics.mfg.queue.dcwebapp.command.util;

import org.apache.log4j.Logger;

/**
 * The capture switches of the mid-tier that the administration console turns on and off at run
 * time: job stream timings (written to the job summary index), the analysis option XML, the SQL
 * queries and the intermediate tables of PDF generation (written to the job logs). The XML and
 * SQL switches start from the configuration, the others start off.
 */
public final class LogCaptureUtil {

	private static Logger _logger = Logger.getLogger(LogCaptureUtil.class.getName());

	private static volatile boolean _jobTimingsEnabled = false;
	private static volatile boolean _captureXMLEnabled = false;
	private static volatile boolean _captureSQLQueriesEnabled = false;
	private static volatile boolean _pdfGenerationCaptureEnabled = false;

	private LogCaptureUtil() {
	}

	/**
	 * Sets the switches that the configuration holds; called once at application start.
	 */
	public static void initializeConfigProperties(boolean captureXML, boolean captureSQL) {
		_captureXMLEnabled = captureXML;
		_captureSQLQueriesEnabled = captureSQL;
		_logger.info("Log capture: analysis option XML " + captureXML + ", SQL queries " + captureSQL);
	}

	public static boolean isJobTimingsEnabled() {
		return _jobTimingsEnabled;
	}

	public static void setJobTimingsEnabled(boolean enabled) {
		_jobTimingsEnabled = enabled;
	}

	public static boolean isCaptureXMLEnabled() {
		return _captureXMLEnabled;
	}

	public static void setCaptureXMLEnabled(boolean enabled) {
		_captureXMLEnabled = enabled;
	}

	public static boolean isCaptureSQLQueriesEnabled() {
		return _captureSQLQueriesEnabled;
	}

	public static void setCaptureSQLQueriesEnabled(boolean enabled) {
		_captureSQLQueriesEnabled = enabled;
	}

	public static boolean isPDFGenerationCaptureEnabled() {
		return _pdfGenerationCaptureEnabled;
	}

	public static void setPDFGenerationCaptureEnabled(boolean enabled) {
		_pdfGenerationCaptureEnabled = enabled;
	}
}
