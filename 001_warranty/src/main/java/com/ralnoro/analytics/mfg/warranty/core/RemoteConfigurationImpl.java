/*
 * Serves a fixed set of client-facing settings. initializeConfigProperties copies them once from
 * Configuration and the queue config into a static, unmodifiable map. Every getter reads through
 * getPropsSafely, so calling any getter before initialization throws IllegalStateException. The
 * getters treat entries as strings, except isSecurityEnabled, which is stored as a Boolean, and
 * they convert on read.
 */
package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RemoteConfigurationInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RemoteConfigurationImpl implements RemoteConfigurationInterface {

	private static final long serialVersionUID = 16448L;
	/**
	 * This stays null until initializeConfigProperties runs; a later call replaces the whole map
	 * at once.
	 */
	private static Map<Object, Object> CONFIG_MAP = null;

	public static void initializeConfigProperties() {
		Map<Object, Object> configs = new HashMap<Object, Object>();
		configs.put("maxRowsForPdfExport",
				Configuration.MAX_ROWS_FOR_PDF_EXPORT.getValue());
		configs.put("lookupTablePageSize",
				Configuration.LOOKUP_TABLE_PAGE_SIZE.getValue());
		configs.put(
				"maxIndividualPointsToAnalyzeAsSubset",
				Configuration.MAX_INDIVIDUAL_POINTS_TO_ANALYZE_AS_SUBSET
						.getValue());
		configs.put(
				"periodBeforeInactiveFilterSubsetIsDeleted",
				Configuration.PERIOD_BEFORE_INACTIVE_FILTER_SUBSET_IS_DELETED
						.getValue());
		configs.put("allowFilterSubsetDeleteFromUI",
				Configuration.ALLOW_FILTER_SUBSET_DELETE_FROM_UI.getValue());
		configs.put("eiAlertKeyColumnName",
				Configuration.EI_ALERT_KEY_COMLUMN_NAME.getValue());
		boolean isEnabled = AppCon.getQueueConfig().isInfoMapSecurityEnabled();
		configs.put("isSecurityEnabled", new Boolean(isEnabled));
		// Make immutable map
		CONFIG_MAP = Collections.unmodifiableMap(configs);
	}

	private static Map<Object, Object> getPropsSafely() {
		if (CONFIG_MAP == null) {
			throw new IllegalStateException(
					"Cannot access Configuration properties before they are initialized!");
		}
		return CONFIG_MAP;
	}

	/**
	 * A Boolean entry is returned as is; any other entry is parsed as a string. A missing key
	 * gives false, "TRUE" gives true, and "yes" gives false.
	 */
	public boolean getBooleanValue(Object key) throws WarrantyException {
		Object v = getPropsSafely().get(key);
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		String s = (String) v;
		return s == null ? false : Boolean.valueOf(s).booleanValue();
	}

	/**
	 * A missing key gives 0 and "25" gives 25; a value that is not numeric throws
	 * NumberFormatException.
	 */
	public int getNumericValue(Object key) throws WarrantyException {
		String s = (String) getPropsSafely().get(key);
		return s == null ? 0 : Integer.parseInt(s);
	}

	public String getValue(Object key) throws WarrantyException {
		return (String) getPropsSafely().get(key);
	}

	/**
	 * A requested key that is absent maps to null in the result, and a null list gives an empty
	 * map.
	 */
	public Map<Object, Object> getConfigurations(List keys)
			throws WarrantyException {
		Map<Object, Object> rv = new HashMap<Object, Object>();
		if (keys != null) {
			Iterator<Object> itr = keys.iterator();
			while (itr.hasNext()) {
				Object key = itr.next();
				rv.put(key, getPropsSafely().get(key));
			}
		}
		return rv;
	}

	/**
	 * Nothing is held per session, so there is nothing to release.
	 */
	public void close(SessionInfo si) {
	}
}
