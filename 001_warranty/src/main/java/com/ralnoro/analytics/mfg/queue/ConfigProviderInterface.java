package com.ralnoro.analytics.mfg.queue;

import java.util.Properties;

/**
 * Configuration of the queue and of the application that runs on it.
 */
public interface ConfigProviderInterface {

	/** @return all configuration properties as read */
	Properties getRawProperties();

	/** @return true when access to content is controlled by the information maps' security */
	boolean isInfoMapSecurityEnabled();

	/** @return metadata folder path that holds the information maps used for security */
	String getInfoMapSecurityMetadataPath();

	/** @return host of the metadata server */
	String getMetadataHost();

	/** @return port of the metadata server */
	int getMetadataPort();

	/** @return login id of the system user that runs privileged jobs */
	String getSystemUserLoginId();

	/** @return password of the system user */
	String getSystemUserLoginPassword();

	/** @return default locale of queued jobs, e.g. "en_US"; null when none is configured */
	String getQueueDefaultLocale();

	/** @return folder that holds the job logs */
	String getQueueLogLocation();

	/** @return whether HTML is stripped from compute server logs before they are kept */
	boolean getQueueStripSASLogHtml();

	/** @return minutes between two purges of old job logs */
	String getQueueLogFilePurgeRunIntervalMinutes();

	/** @return age in days after which the log of a normal job is deleted */
	String getQueueDaysOldBeforeNormalJobLogExpires();

	/** @return age in hours after which the log of a system job is deleted */
	String getQueueHoursOldBeforeSystemJobLogExpires();

	/** @return minutes between two snapshots of the queue statistics */
	int getQueueStatisticsSnapshotIntervalMinutes();

	/** @return minutes between two job control table synchronization cycles; 0 or less turns them off */
	int getQueueJobControlTableSynchIntervalMinutes();

	/** @return minutes after which a synchronization lock left behind is released */
	int getJobControlTableSynchLockReleaseAfterMinutes();

	/** @return schema (library) that holds the job control tables */
	String getQueueJobControlTableSchemaName();

	/** @return how many times a JDBC statement is tried when the table is locked */
	int getJDBCSpinlockMaxTries();

	/** @return milliseconds to wait between two JDBC tries */
	int getJDBCSpinlockSleepMilliseconds();
}
