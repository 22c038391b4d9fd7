/*
 * Handles a manual cache clear. It resets the metadata cache with the reason "ManualRefresh" and,
 * through the redirect override in the model, sends the user on to cacheSummaryView.dc instead of
 * rendering a page of its own.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CacheClearController extends BaseNavigationController {

	protected String getViewTitleKey() {
		// not used
		return null;
	}

	protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {	
		MetadataCache.instance().resetCache("ManualRefresh");
		model.put("modattrRedirectOverride", "cacheSummaryView.dc");
	}
	

}
