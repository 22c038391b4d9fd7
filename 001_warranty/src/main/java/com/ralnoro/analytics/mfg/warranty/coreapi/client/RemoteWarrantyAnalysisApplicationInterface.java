package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;

/**
 * Application-level mid-tier service.
 */
public interface RemoteWarrantyAnalysisApplicationInterface {

	public LocaleList getSASApprovedLocales() throws WarrantyException;

	public void close(SessionInfo sessionInfo) throws WarrantyException;
}
