package com.ralnoro.analytics.mfg.queue;

import com.ralnoro.analytics.mfg.queueapi.client.QueueManagerProxy;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the queue's administration console needs from the application it runs in.
 */
public interface EnvironmentAdapterInterface {

	/** @return whether the user of the request may use the administration console */
	boolean isAllowedDCAccess(HttpServletRequest req) throws QueuingException;

	/** @return the queue manager of the user of the request */
	QueueManagerProxy getQM(HttpServletRequest req) throws QueuingException;

	/** @return the unique name of the user of the request */
	String getUserUniqueName(HttpServletRequest req) throws QueuingException;

	/** @return the version of the administration console */
	String getDCVersionNumber(HttpServletRequest req) throws QueuingException;

	/** Ends the application session of the user of the request. */
	void closeSession(HttpServletRequest req, HttpServletResponse resp) throws QueuingException;
}
