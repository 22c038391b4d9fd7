package com.ralnoro.analytics.mfg.queue.infoserv;

import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.services.user.UserContextInterface;

/**
 * What an information service task works with: the credentials of its job and the user's
 * context on the platform.
 */
public class UserServerResources {

	private final ExecContext _userCredential;

	public UserServerResources(ExecContext userCredential) {
		_userCredential = userCredential;
	}

	public ExecContext getUserCredential() {
		return _userCredential;
	}

	/**
	 * @return the user context of the job's user, or null when the job has no platform session
	 */
	public UserContextInterface getUserContext() {
		return _userCredential == null ? null : _userCredential.getContext();
	}
}
