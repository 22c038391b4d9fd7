/*
 * Runs the driver program with the name-value pairs entered on the page, then redirects to the log
 * it produced. When QueueClientUtil.isEmpty holds for the nameValuePairs parameter, nothing runs
 * and the model stays unchanged.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.QueueManagerProxy;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class InputDriverPropertiesController extends BaseNavigationController {

	protected String getViewTitleKey() {
		return "jobStat.inputDriverProperties.txt";
	}

	protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {
		try {
			QueueManagerProxy queueMgr = (QueueManagerProxy) getQM(request);
			
			String nameValuePairs = request.getParameter("nameValuePairs");
			
			if ( !QueueClientUtil.isEmpty(nameValuePairs) ) {
				// The pairs string is passed on unparsed. runDriverProgram returns the path of its
				// log, which becomes the LogFile parameter of the retrieveLog.dc redirect; any
				// failure in the run is wrapped in a QueuingException that names this controller.
				String logFilePath = queueMgr.runDriverProgram(nameValuePairs);
				String retrieveLogPage = "retrieveLog.dc?LogFile=" + logFilePath;
				model.put("modattrRedirectOverride", retrieveLogPage);
			}
		} catch (Exception e) {
			throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e); 
		}
	}

}
