/*
 * Drives the self-diagnostic test page. It reads the current test state and results, and starts
 * the test when it has not run yet or when a finished run is to be redone. Until the state reaches
 * complete, the view keeps polling itself.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.QueueManagerProxy;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ConfigTestController extends BaseNavigationController {

	protected String getViewTitleKey() {
		return "jobStat.configTestResults.txt";
	}

	protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {

		try {
			QueueManagerProxy queueMgr = (QueueManagerProxy) getQM(request);
			
			int diagnosticState = queueMgr.getSelfDiagnosticTestStatus();
			List testResultItems = queueMgr.getSelfDiagnosticTestResults();
	
			String forceRefreshStr = request.getParameter("ForceRefresh");
			// Only "Y", in any letter case, asks for a rerun; a missing parameter or any other
			// value does not.
			boolean forceRefresh = ( forceRefreshStr != null && forceRefreshStr.equalsIgnoreCase("Y") );
			
			// state 1: test not yet started, state 3: test complete
			if ( diagnosticState == 1 ||
				(diagnosticState == 3 && forceRefresh) ) {
				diagnosticState = queueMgr.invokeSelfDiagnosticTestResults(forceRefresh);
				// Results read before the start or restart belong to the previous run, so they are
				// dropped and the view gets null.
				testResultItems = null;
			}
			
			// Any state other than 3, including one returned by the invoke call above, makes the
			// page reload configTest.dc every 5 seconds. For example, state 1 triggers an invoke;
			// if that returns 2, the page refreshes and shows no results yet.
			if ( diagnosticState != 3 ) {
				model.put("modattrViewRefreshSeconds", 5);
				model.put("modattrViewRefreshURL", "configTest.dc");
			}
			
			model.put("modattrTestResultItems", testResultItems);
			model.put("modattrDiagnosticState", diagnosticState);
			
		} catch (Exception e) {
			throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e); 
		}
		
	}

}
