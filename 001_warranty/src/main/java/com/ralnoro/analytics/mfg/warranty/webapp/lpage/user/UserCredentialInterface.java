package com.ralnoro.analytics.mfg.warranty.webapp.lpage.user;

import java.io.Serializable;

/**
 * The login a portal user signed in with.
 */
public interface UserCredentialInterface extends Serializable {

	String getUserId();

	/**
	 * @return the password, encoded as the platform's password strings are ({BASE64}...)
	 */
	String getUserPassword();
}
