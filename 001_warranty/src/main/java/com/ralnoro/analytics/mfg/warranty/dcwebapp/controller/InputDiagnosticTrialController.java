/*
 * Runs a diagnostic trial from the code and SQL query entered on the page, then redirects the user
 * to the log it produced. When QueueClientUtil.isEmpty holds for both parameters, nothing runs and
 * the model stays unchanged.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.QueueManagerProxy;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class InputDiagnosticTrialController extends BaseNavigationController {

	protected String getViewTitleKey() {
		return "jobStat.inputDiagnosticTrial.txt";
	}

	protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {
		try {
			QueueManagerProxy queueMgr = (QueueManagerProxy) getQM(request);
			
			String sasCode = request.getParameter("sascode");
			String sqlQuery = request.getParameter("sqlquery");
	
			// Either input alone is enough; the other one is still passed as it is to
			// runDiagnosticTrial.
			if ( !QueueClientUtil.isEmpty(sasCode) || !QueueClientUtil.isEmpty(sqlQuery) ) {
				String logFilePath = queueMgr.runDiagnosticTrial(sasCode, sqlQuery);
				// For example, a returned path of /logs/trial1.log gives the redirect
				// retrieveLog.dc?LogFile=/logs/trial1.log.
				String retrieveLogPage = "retrieveLog.dc?LogFile=" + logFilePath;
				model.put("modattrRedirectOverride", retrieveLogPage);
			}
		} catch (Exception e) {
			throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e); 
		}
	}

}
