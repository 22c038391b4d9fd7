package com.ralnoro.analytics.mfg.queue.dcwebapp.command.util;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

/**
 * Thrown when the request has no signed-on application user: the console sends the browser to
 * the logon page instead of answering.
 */
public class InvokeSASLogonException extends QueuingException {
	private static final long serialVersionUID = 1L;

	public InvokeSASLogonException() {
		super("No signed-on user in the session; logon required");
	}
}
