package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/**
 * The mid-tier's configuration values as offered to clients.
 */
public interface RemoteConfigurationInterface {

	public String getValue(Object key) throws WarrantyException;
}
