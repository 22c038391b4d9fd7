/*
 * Holds a session context, a user credential and a preference profile together. The user's locale
 * and theme are worked out from that profile on each call rather than stored. UserFactory builds
 * instances from a portal session context. UserManager reads the credential to log in, and reads
 * the locale and theme to choose display settings.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.user;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.preferences.ConfigurationPropertiesException;
import com.ralnoro.preferences.SASProfileInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.Locale;

/**
 * <code>User" Class to capture user specific attributes.
 * 
 * 
 */

final class User  implements UserInfoInterface {
	
	private static final long serialVersionUID = 1L;

    private SessionContextInterface _sessionContext;

    private UserCredentialInterface _userCredential;
    
    private SASProfileInterface _profile;

    public User(SessionContextInterface sessionContext, UserCredentialInterface userCredential, SASProfileInterface profile) {
        _sessionContext = sessionContext;
        _userCredential = userCredential;
        _profile = profile;
    }

	public SessionContextInterface getSessionContext() {
		return _sessionContext;
	}

    public UserCredentialInterface getUserCredential(){
        return _userCredential;
    }
    
    public SASProfileInterface getProfile() {
        return _profile;
    }
    
    @Override
    public Locale getApplicationLocale() throws RemoteException, ConfigurationPropertiesException {
        // The locale is looked up through Configuration each time, so a change to the profile
        // shows up on the next call.
        return Configuration.getApplicationLocale(_profile);
    }

    @Override
    public String getThemeName() throws RemoteException, ConfigurationPropertiesException {
        // Theme is read straight from the stored profile; a null profile throws
        // NullPointerException here.
        return getProfile().getTheme();
    }
    
}
