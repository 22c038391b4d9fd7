package com.ralnoro.analytics.mfg.warranty.dcwebapp.util;

import com.ralnoro.analytics.mfg.queue.EnvironmentAdapterInterface;
import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.InvokeSASLogonException;
import com.ralnoro.analytics.mfg.queueapi.client.QueueManagerProxy;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.ImplementationVersion;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is the Data Controller's implementation of the EnvironmentAdapterInterface.
 * It has a focus on accessing Warranty application services and related helper objects
 */
public class EnvironmentAdapterImpl implements EnvironmentAdapterInterface {

	/**
	 * Determine if the current user is authorized to perform Data Controller operations.
	 * Returns true if the current user has the Batch Administrator privilege.
	 */
	@Override
	public boolean isAllowedDCAccess(HttpServletRequest req) throws QueuingException {
		WarrantyAnalysisApplication app = getApp( req );
		SessionInfo si = app.getSessionInfo();
		// Only the Batch Administrator privilege is consulted here.
		return si.getUserPrivs().isBatchAdministrator();
	}

	/**
	 * Return a reference to a QueueManagerProxy that provides access to core queuing
	 * operations.
	 */
	@Override
	public QueueManagerProxy getQM(HttpServletRequest req) throws QueuingException {
		QueueManagerProxy qm = null;
		try {
			// Because this catches Exception, the logon exception from getApp is wrapped as well
			// rather than reaching the caller as itself, and a null application surfaces as a
			// wrapped NullPointerException.
			qm = getApp( req ).getQueueManager();
		} catch (Exception e) {
			throw new QueuingException("Failed to get Warranty application object from environment",e);
		}
		return qm;
	}

	@Override
	public String getUserUniqueName(HttpServletRequest req) throws QueuingException {
		// Unlike getQM, the logon exception from getApp passes through unwrapped here, and a null
		// application fails with NullPointerException.
		SessionInfo si = getApp( req ).getSessionInfo();
		return si.getUserUniqueName();
	}

	@Override
	public String getDCVersionNumber(HttpServletRequest req)
			throws QueuingException {
		// The request is not read, so every request gets the same value.
		return ImplementationVersion.getImplementationVersion();
	}
	
	protected WarrantyAnalysisApplication getApp(HttpServletRequest req) throws QueuingException {
		// getSession(true) creates a session when none exists, so a first request reaches the
		// logon check below instead of failing on a null session.
		HttpSession session = req.getSession(true);
		UserManager userMgr = (UserManager) session.getAttribute(
				"com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
		if ( userMgr == null ) {
			throw new InvokeSASLogonException();	//no user manager in the session, so the user has to log on
		}
		// The result is not checked here; of the shown callers only closeSession guards against
		// null.
		WarrantyAnalysisApplication app = userMgr.getWarrantyAnalysisAplication();
		return app;
	}

	/**
	 * Provides a way to force a close of the user's Warranty session: closes the
	 * Warranty application held by the session's user manager, if any, and
	 * invalidates the HTTP session.
	 */
	@Override
	public void closeSession(HttpServletRequest req, HttpServletResponse resp) throws QueuingException {
		HttpSession session = req.getSession(true);
		UserManager userMgr = (UserManager) session.getAttribute(
				"com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
		if ( userMgr != null ) {
			WarrantyAnalysisApplication app = userMgr.getWarrantyAnalysisAplication();
			if ( app != null ) {
				// The exit method is recorded before close so the session info carries it while
				// the application shuts down.
				app.getSessionInfo().setExitMethod("Exitmethod.logout.txt");
				app.close();
			}
		}
		// getSession() returns the session obtained above, which was created if needed, so there
		// is always a session to invalidate.
		req.getSession().invalidate();		
	}


}
