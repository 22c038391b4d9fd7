/*
 * Gathers the counters and lists for the diagnostics home page from the warranty queue manager
 * proxy. These are the failed analysis jobs, the job synchronization failures, the server
 * connection errors, the other failed jobs, the log file size and the cache descriptors. The calls
 * run one after another, and any failure aborts the whole model, wrapped in a QueuingException.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheFileCategoryInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.QueueManagerProxy;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HomeController extends BaseNavigationController {

	protected String getViewTitleKey() {
		return "jobStat.menuScreen.txt";
	}

	protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {	
		
		try {
			QueueManagerProxy queueMgr = (QueueManagerProxy) getQM(request);
			
			// The same "AnalysisLog_" prefix drives both this count and the count below of
			// failures that match neither this prefix nor job synchronization.
			int analysisErrorCount = queueMgr.getCountOfNameMatchFailedJobs("AnalysisLog_");
			model.put("modattrAnalysisErrorCount", analysisErrorCount);
			
			int jobSynchErrorCount = queueMgr.getCountOfJobSynchFailedJobs();
			model.put("modattrJobSynchErrorCount", jobSynchErrorCount);

			// Only the size of the returned error list is kept, not its entries.
			int serverConnectErrorCount = queueMgr.getServerConnectionErrors().size();
			model.put("modattrServerConnectErrorCount", serverConnectErrorCount);

			int nonAnalysisOrJobSynchErrorCount = queueMgr.getCountOfNonNameMatchOrJobSynchFailedJobs("AnalysisLog_");
			model.put("modattrNonAnalysisOrJobSynchErrorCount", nonAnalysisOrJobSynchErrorCount);

			long logFileSize = queueMgr.getLogFileSize();
			model.put("modattrLogFileSize", logFileSize);

			List<CacheFileCategoryInfo> cacheItems = queueMgr.getCacheDescriptors();
			model.put("modattrCacheItems", cacheItems);
			
		} catch (Exception e) {
			throw new QueuingException("Failed to retrieve values for model in " + this.getClass().getName(), e);
		}
	}
	
}
