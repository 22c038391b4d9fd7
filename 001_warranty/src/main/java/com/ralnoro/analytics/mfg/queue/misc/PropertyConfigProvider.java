package com.ralnoro.analytics.mfg.queue.misc;

import com.ralnoro.analytics.mfg.queue.ConfigProviderInterface;

import java.util.Properties;

/**
 * Queue configuration read from properties. The properties are given to the constructor, or a
 * subclass provides them by overriding {@link #getPropUtil()}.
 * <p>
 * Keys (default in brackets): queue.infoMapSecurity.enabled [false],
 * queue.infoMapSecurity.metadataPath [/], queue.metadata.host [localhost],
 * queue.metadata.port [8561], queue.system.loginId [sasadm], queue.system.password,
 * queue.defaultLocale, queue.log.location [java.io.tmpdir/queuelogs], queue.log.stripHtml [true],
 * queue.log.purgeIntervalMinutes [60], queue.log.normalJobExpireDays [7],
 * queue.log.systemJobExpireHours [24], queue.statistics.snapshotIntervalMinutes [0],
 * queue.jct.synchIntervalMinutes [0], queue.jct.lockReleaseAfterMinutes [60],
 * queue.jct.schema [PARMSL], queue.jdbc.spinlockMaxTries [3], queue.jdbc.spinlockSleepMillis [1000].
 */
public class PropertyConfigProvider implements ConfigProviderInterface {

	/** Set by the constructor, or lazily by a subclass's {@link #getPropUtil()}. */
	protected PropertyUtil propUtil;

	/**
	 * For subclasses that provide the properties through {@link #getPropUtil()}.
	 */
	public PropertyConfigProvider() {
	}

	public PropertyConfigProvider(Properties props) {
		propUtil = new PropertyUtil(props);
	}

	protected PropertyUtil getPropUtil() {
		if (propUtil == null) {
			propUtil = new PropertyUtil(new Properties());
		}
		return propUtil;
	}

	public Properties getRawProperties() {
		return getPropUtil().getProperties();
	}

	public boolean isInfoMapSecurityEnabled() {
		return getPropUtil().getBoolean("queue.infoMapSecurity.enabled", false);
	}

	public String getInfoMapSecurityMetadataPath() {
		return getPropUtil().getString("queue.infoMapSecurity.metadataPath", "/");
	}

	public String getMetadataHost() {
		return getPropUtil().getString("queue.metadata.host", "localhost");
	}

	public int getMetadataPort() {
		return getPropUtil().getInt("queue.metadata.port", 8561);
	}

	public String getSystemUserLoginId() {
		return getPropUtil().getString("queue.system.loginId", "sasadm");
	}

	public String getSystemUserLoginPassword() {
		return getPropUtil().getString("queue.system.password", null);
	}

	public String getQueueDefaultLocale() {
		return getPropUtil().getString("queue.defaultLocale", null);
	}

	public String getQueueLogLocation() {
		return getPropUtil().getString("queue.log.location", System.getProperty("java.io.tmpdir") + "/queuelogs");
	}

	public boolean getQueueStripSASLogHtml() {
		return getPropUtil().getBoolean("queue.log.stripHtml", true);
	}

	public String getQueueLogFilePurgeRunIntervalMinutes() {
		return getPropUtil().getString("queue.log.purgeIntervalMinutes", "60");
	}

	public String getQueueDaysOldBeforeNormalJobLogExpires() {
		return getPropUtil().getString("queue.log.normalJobExpireDays", "7");
	}

	public String getQueueHoursOldBeforeSystemJobLogExpires() {
		return getPropUtil().getString("queue.log.systemJobExpireHours", "24");
	}

	public int getQueueStatisticsSnapshotIntervalMinutes() {
		return getPropUtil().getInt("queue.statistics.snapshotIntervalMinutes", 0);
	}

	public int getQueueJobControlTableSynchIntervalMinutes() {
		return getPropUtil().getInt("queue.jct.synchIntervalMinutes", 0);
	}

	public int getJobControlTableSynchLockReleaseAfterMinutes() {
		return getPropUtil().getInt("queue.jct.lockReleaseAfterMinutes", 60);
	}

	public String getQueueJobControlTableSchemaName() {
		return getPropUtil().getString("queue.jct.schema", "PARMSL");
	}

	public int getJDBCSpinlockMaxTries() {
		return getPropUtil().getInt("queue.jdbc.spinlockMaxTries", 3);
	}

	public int getJDBCSpinlockSleepMilliseconds() {
		return getPropUtil().getInt("queue.jdbc.spinlockSleepMillis", 1000);
	}
}
