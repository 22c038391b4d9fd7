package com.ralnoro.analytics.mfg.queueapi.client;

import java.io.Serializable;

/**
 * A user id and password pair that is valid for one use only (handed to code that runs on
 * behalf of the user on another server).
 */
public class OneTimeUseCredentialInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _id;
	private final String _pw;

	public OneTimeUseCredentialInfo(String id, String pw) {
		_id = id;
		_pw = pw;
	}

	public String getId() {
		return _id;
	}

	public String getPw() {
		return _pw;
	}
}
