package com.ralnoro.analytics.mfg.warranty.webapp.lpage.user;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.preferences.SASProfileInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.ProfileInterface;
import com.ralnoro.services.user.SimpleUserIdentity;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.util.SasPasswordString;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Factory class to construct the User instance. A User instance encapsulates the following user specific resources 
 * which can then be used by the different components within a Warranty Analytics Portal application without it having to 
 * obtain these resources explicitly
 * 
 * 1. The Session Context of the portal session
 * 2. The User Profile and the user's specific application theme and locale, for 
 *    use by the different applications and components which need to create, for e.g, themes and resource 
 *    bundles specific to a user
 *    
 * Constructing this instance here alleviates the need for each component/requester which needs any of these resources
 * to go through the necessary steps to retrieve it all over again. So it simplifies user resource retrieval 
 * and also avoids repeating the same code over and over again in different applications and components.  
 * 
 * 
 */
public final class UserFactory {
	
	private static final String SAS_APPLICATION = "SAS";

	/**
	 * Created eagerly in the static block, so getInstance never returns null.
	 */
	private static UserFactory _instance = null;

	static {
		_instance = new UserFactory();	
	}
	
	private UserFactory() {
		
	}
	
	public static UserFactory getInstance() {
		return _instance;
	}

    /**
     * Synchronized on the single factory, so concurrent user creations run one at a time. The
     * profile is fetched first because the portal locale is derived from it. Any failure is
     * rethrown with the User class name in the message.
     */
    public synchronized UserInfoInterface createWarrantyAnalysisUser(SessionContextInterface sessionContext) throws Exception {
        UserInfoInterface user = null;

        try {
            SASProfileInterface profile = getProfile(sessionContext);
            Locale portalLocale = Configuration.getApplicationLocale(profile);
            UserCredentialInterface userCredential = getUserCredential(sessionContext, portalLocale);
            user = new User(sessionContext, userCredential, profile);
        } catch (Exception e) {
            throw new Exception("Failed to create " + User.class.getName(), e);
        }

        return user;
    }

    /**
     * Returns null if the identity list is empty or no identity is primary. The User is then built
     * with a null credential.
     */
    private UserCredentialInterface getUserCredential(SessionContextInterface sessionContext, Locale portalLocale) throws Exception {
        UserCredentialInterface userCredential = null;
         
        try {
            UserContextInterface userContext = sessionContext.getUserContext();
            List<?> userIdentities = userContext.getIdentities();
            //retrieve the user id and password of the primary identity
            Iterator<?> iter = userIdentities.iterator();
            while (iter.hasNext()) {
                UserIdentityInterface userIdentity = (UserIdentityInterface) iter.next();
                // Any identity that is not a SimpleUserIdentity throws ClassCastException, which
                // is wrapped below.
                if (((SimpleUserIdentity) userIdentity).isPrimary()) {
                    String userid = userIdentity.getPrincipal().toString();
                    String password = userIdentity.getCredential().toString();
                    if (password != null){
                    	// The credential keeps the password base64-encoded through
                    	// SasPasswordString, not as plain text.
                    	password = SasPasswordString.encode("base64", password);
                    }
                    String domain = userIdentity.getDomain();
                    userCredential = new UserCredential(userid, password, domain);
                    // Only the first primary identity is used.
                    break;
                }
            }
        } catch (Exception e) {
            throw new Exception("Failed to extract user credential from remote session context", e);
        }
        
        return userCredential;
    }
    
    private SASProfileInterface getProfile(SessionContextInterface sessionContext) throws Exception {
        SASProfileInterface sasProfile = null;
        
        try {
            UserContextInterface userContext = sessionContext.getUserContext();
            ProfileInterface globalProfile = userContext.getProfile();
            // Looked up under the application name "SAS". A profile of another type fails the cast
            // and is reported as "Unable to get profile".
            sasProfile = (SASProfileInterface) globalProfile.getProfile(SAS_APPLICATION);
        } catch (ServiceException e) {
            throw new Exception("Unable to get SAS profile", e);
        } catch (Exception e) {
            throw new Exception("Unable to get profile", e);
        }

        return sasProfile;
    }
}
