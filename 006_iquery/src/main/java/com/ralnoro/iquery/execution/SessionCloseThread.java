/*
 * Runnable that closes and then releases one MDX ISession, logging each step at debug level. The
 * two steps are guarded separately, so a failed Close still tries the release, and no exception
 * leaves run. A null session only produces the start and completion messages.
 */
package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASMDX.ISession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Closes a given ISession and releases it in a separate thread.
 */
public class SessionCloseThread implements Runnable {

	/**
	 * Logs under the OLAPConnectionResource logger, so its output follows that class's log
	 * settings.
	 */
	private static final Logger _logger = LogManager.getLogger(OLAPConnectionResource.class);
	private ISession _session;
	
	public SessionCloseThread(ISession session) {
		_session = session;
	}
	
	@Override
	public void run() {
		_logger.debug("SessionCloseThread started.");
		
		if (_session != null) {
			String name = "";
			
			// Building the session's text may throw; the name then stays empty and closing goes
			// ahead.
			try {
				name = " "+_session;
			} catch (Throwable t) {
				/* Nothing to do here*/
			}
			
			_logger.debug("Closing ISession"+name+" is a seperate thread.");
			try {
				_session.Close();
			} catch (Throwable t) {
				_logger.warn("Could not close ISession" + name +". "+t, t);
			}
			
			_logger.debug("Releasing ISession"+name+" is a seperate thread.");
			try {
				_session._release();
			} catch (Throwable t) {
				_logger.warn("Could not release ISession" + name +". "+t, t);
			}
			
		}
		_logger.debug("SessionCloseThread completed.");
	}
}
