/*
 * Fills the cache summary view with two lists from the warranty queue manager proxy: the cache
 * descriptors and the cache reset events. A failure in either call is wrapped in a
 * QueuingException that names this controller, so the view never gets one list without the other.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.QueueManagerProxy;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CacheSummaryController extends BaseNavigationController {

	protected String getViewTitleKey() {
		return "jobStat.cacheView.title.txt";
	}

	protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {
		try {
			QueueManagerProxy queueMgr = (QueueManagerProxy) getQM(request);

			List descriptors = queueMgr.getCacheDescriptors();
			model.put("modattrCacheDescriptors", descriptors);
			
			List cacheResetEvents = queueMgr.getCacheResetEvents();
			model.put("modattrCacheResetEvents", cacheResetEvents );
			
		} catch (Exception e) {
			throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e); 
		}
		
	}
	
}
