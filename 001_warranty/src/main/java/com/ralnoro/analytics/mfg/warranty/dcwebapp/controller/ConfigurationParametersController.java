/*
 * Lets the diagnostics page switch four log-capture flags, then shows the execution queue. Each of
 * the request parameters JobStreamTimings, AOXMLCapture, SQLCapture and PDFGENCapture is optional.
 * "on" or "off", in any letter case, sets the matching flag through a static LogCaptureUtil
 * setter, a missing parameter leaves its flag as it is, and any other value aborts the request.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.LogCaptureUtil;
import com.ralnoro.analytics.mfg.queue.dcwebapp.controller.BaseNavigationController;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueueManagerProxy;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ConfigurationParametersController extends BaseNavigationController {

	protected String getViewTitleKey() {
		return "jobStat.configListing.txt";
	}

	protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {	
		try {

			String jobStreamTimingsValue = request.getParameter("JobStreamTimings");
			String captureAOXMLValue = request.getParameter("AOXMLCapture");
			String captureSQLValue = request.getParameter("SQLCapture");
			String capturePDFGenValue = request.getParameter("PDFGENCapture");
			
		    // The parameters are applied in this fixed order, and each takes effect at once. With
		    // JobStreamTimings=on and SQLCapture=bad, the timings flag is already on when the
		    // SQLCapture exception is thrown.
		    if ( jobStreamTimingsValue != null ) {
		    	if ( jobStreamTimingsValue.equalsIgnoreCase("off") ) {
		    		LogCaptureUtil.setJobTimingsEnabled(false);
		    	} else if ( jobStreamTimingsValue.equalsIgnoreCase("on") ) {
		    		LogCaptureUtil.setJobTimingsEnabled(true);	    		
		    	} else {
		    		// This IllegalArgumentException is caught below and rethrown as a
		    		// QueuingException, so no queue listing is produced for that request.
		    		throw new IllegalArgumentException("Found illegal value for JobStreamTimings = [" + jobStreamTimingsValue + "]");
		    	}
		    }
		    if ( captureAOXMLValue != null ) {
		    	if ( captureAOXMLValue.equalsIgnoreCase("off") ) {
		    		LogCaptureUtil.setCaptureXMLEnabled(false);
		    	} else if ( captureAOXMLValue.equalsIgnoreCase("on") ) {
		    		LogCaptureUtil.setCaptureXMLEnabled(true);	    		
		    	} else {
		    		throw new IllegalArgumentException("Found illegal value for AOXMLCapture = [" + captureAOXMLValue + "]");
		    	}
		    }
		    if ( captureSQLValue != null ) {
		    	if ( captureSQLValue.equalsIgnoreCase("off") ) {
		    		LogCaptureUtil.setCaptureSQLQueriesEnabled(false);
		    	} else if ( captureSQLValue.equalsIgnoreCase("on") ) {
		    		LogCaptureUtil.setCaptureSQLQueriesEnabled(true);	    		
		    	} else {
		    		throw new IllegalArgumentException("Found illegal value for SQLCapture = [" + captureSQLValue + "]");
		    	}
		    }
		    if ( capturePDFGenValue != null ) {
		    	if ( capturePDFGenValue.equalsIgnoreCase("off") ) {
		    		LogCaptureUtil.setPDFGenerationCaptureEnabled(false);
		    	} else if ( capturePDFGenValue.equalsIgnoreCase("on") ) {
		    		LogCaptureUtil.setPDFGenerationCaptureEnabled(true);	    		
		    	} else {
		    		throw new IllegalArgumentException("Found illegal value for PDFGENCapture = [" + capturePDFGenValue + "]");
		    	}
		    }
	
			// The queue listing is fetched only after every supplied flag value was accepted. This
			// proxy is the queueapi type that getQM returns, so unlike the warranty controllers it
			// needs no cast.
			QueueManagerProxy queueMgr = getQM(request);
			List executionQueueItems = queueMgr.getExecutionQueueInformation();
			model.put("modattrExecQueueItems", executionQueueItems);
		} catch (Exception e) {
			throw new QueuingException("Failed to initialize the model for " + this.getClass().getName(), e); 
		}
	}
		
	
	private void deleteJobStreamTimingsFile() {
		try {
			String jobSummaryFilePath = QueueUtil.getJobSummaryLogPath();
			File jobSummaryFile = new File(jobSummaryFilePath);
			jobSummaryFile.delete();
		} catch ( Exception e ) {
			// ignore
		}
	}
	
	
}
