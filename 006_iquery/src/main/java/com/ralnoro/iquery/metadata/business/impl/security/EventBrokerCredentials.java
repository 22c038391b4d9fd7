/*
 * Collects, when constructed, everything needed to log in and invoke an event for one session: the
 * user context, the auth server's host, port and domain, and the user's id and password for that
 * domain. The steps run in a fixed order, because the identity lookup needs the domain read from
 * the server. Each failure is logged as an error and thrown as a MetadataException, so a finished
 * object always has a non-blank host and domain, a non-null user id and a non-null password. The
 * getters only return what the constructor stored.
 */
package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.rmi.RemoteException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Small set of functions that help solutions gather the relevant user credentials
 * to invoke an Event.
 * 
 *
 */
public class EventBrokerCredentials 
{
	/** Logger for this class */
    private static final Logger _logger = LogManager.getLogger(EventBrokerCredentials.class);

	/**
	 * These fields are set only by the constructor and never changed afterward; the getters at the
	 * end simply return them.
	 */
	private SessionContextInterface _sessionContext;
	private UserContextInterface _userContext;
	private String _userid;
	private String _password;
	private String _domain;
	private String _host;
	private String _port;
	
    /**
     * The session must not be null, since its user context is read right away; every later step
     * depends on that context.
     */
    public EventBrokerCredentials(SessionContextInterface session)
    	throws MetadataException
    {
    	_sessionContext = session;
    	
        try {
        	// A RemoteException here is reported with a message that names no user, because no
        	// user context is available yet.
        	_userContext = session.getUserContext();
            if (_logger.isDebugEnabled()) _logger.debug("found user context=" + _userContext);
        } catch (RemoteException e1) {
            // Report which user we were trying to access
            MessageFormatter msg5 = IQMetadataResourceBundle.getMessageFormatter(
                                      "SolutionsSecurityImpl.ErrorGettingUserContext.txt");
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(msg5.toString(), e1);
            }
            throw new MetadataException(msg5, e1);
        }

        
        
        ServerInterface server = null;

        // find the server credentials
        try {

        	// A ServiceException and a RemoteException from this block produce the same message,
        	// naming the user context.
        	server = _userContext.getAuthServer();
        	
            if (_logger.isDebugEnabled()) _logger.debug("using server [" + server + "]");

            _host = server.getHost();
            int portInt = server.getPort();
            // The port is kept as a decimal string, so a server port of 8080 is stored as "8080".
            _port = Integer.toString(portInt);
            _domain = server.getDomain();

            if (_logger.isDebugEnabled()) _logger.debug("host [" + _host + "]");
            if (_logger.isDebugEnabled()) _logger.debug("port [" + _port + "]");
            if (_logger.isDebugEnabled()) _logger.debug("domain [" + _domain + "]");

        } catch (ServiceException e) {
            // Report which user we were trying to access
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "AbstractSecurityImpl.ErrorGettingAuthServerInfo.fmt.txt",
                    _userContext);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(msg, e);
            }
            throw new MetadataException(msg, e);
        } catch (RemoteException e) {
            // Report which user we were trying to access
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "AbstractSecurityImpl.ErrorGettingAuthServerInfo.fmt.txt",
                    _userContext);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(msg, e);
            }
            throw new MetadataException(msg, e);
        }

        // A host of only spaces counts as missing, because it trims to length zero.
        if (_host == null || _host.trim().length() == 0) {
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "AbstractSecurityImpl.MissingAuthServerHostValue.fmt.txt", server);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }

        // Only null is tested for the port, so any numeric port passes this check.
        if (_port == null) {
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "AbstractSecurityImpl.MissingAuthServerPortValue.fmt.txt", server);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }

        if (_domain == null || _domain.trim().length() == 0) {
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "AbstractSecurityImpl.MissingAuthServerDomainValue.fmt.txt", server);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }

        // Get Identity by Domain
        UserIdentityInterface identityByDomain = null;
        try {
            // getDomain() returns the _domain set above, so this lookup must stay after the domain
            // check; moving it earlier would pass null.
            identityByDomain = _userContext.getIdentityByDomain(getDomain());
        } catch (RemoteException e) {
            // Report which user we were trying to access
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "AbstractSecurityImpl.ErrorGettingIdentityByDomain.fmt.txt", _domain, _userContext);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(msg, e);
            }
            throw new MetadataException(msg, e);
        }

        if (identityByDomain == null) {
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "AbstractSecurityImpl.IdentityByDomainNotFound.fmt.txt", _domain, _userContext);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }

        if (_logger.isDebugEnabled()) _logger.debug("Identity by Domain: [" + identityByDomain + "]");

        // Both values are cast to String, so a principal or credential of another type fails with
        // a ClassCastException rather than a MetadataException.
        _userid = (String)identityByDomain.getPrincipal();
        _password = (String)identityByDomain.getCredential();

        if (_logger.isDebugEnabled()) _logger.debug("userid [" + _userid + "]");

        // Only a null user id is rejected; an empty string passes.
        if (_userid == null) {
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "AbstractSecurityImpl.MissingIdentityByDomainUseridValue.fmt.txt", identityByDomain, _domain);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }

        // A missing password is treated as an empty one.
        if (_password == null)
            _password = "";

        // Encode the password with the sas001 encoding
        String encPassword = "";
        
        // An empty password skips encoding, so _password and encPassword both stay "".
        if (_password.length() > 0) {
            try {
                String value = _password;
                String valToEncrypt = null;
                try {
                    // Decoding first means a value that is already encoded is encoded from its
                    // plain form, not encoded twice; any exception from decode means the value is
                    // used as given.
                    valToEncrypt = SasPasswordString.decode(value);
                } catch (Exception ex) {
                    // The value is not encoded
                    valToEncrypt = value;
                }
                // Only a SasPasswordEncodingException from this encode call reaches the catch
                // below; decode failures were handled above.
                String encValue = SasPasswordString.encode("sas001", valToEncrypt);
                encPassword = encValue;

            } catch (SasPasswordEncodingException e) {
                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "AbstractSecurityImpl.ErrorEncryptingPassword.fmt.txt", "sas001");
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(msg, e);
                }
                throw new MetadataException(msg, e);
            }
            
            // From here on the object holds only the encoded form, so getPassword never returns
            // the plain text of a non-empty password.
            _password = encPassword;
        }
        
        
        // The password is logged as "****" when present and as nothing when empty, never in clear
        // text.
        if (_logger.isDebugEnabled()) _logger.debug("encrypted password [" + (encPassword.length() > 0 ? "****" : "") + "]");

        if (_logger.isDebugEnabled()) _logger.debug("after scanning principles> host=" + _host 
            + ", port=" + _port 
            + ", user=" + _userid 
            + ", pwd=" + (encPassword.length() > 0 ? "****" : "") 
            + ", domain" + _domain);
    
        // This final guard covers all five values at once and reports a general login message
        // rather than one per field.
        if (_host == null || _port == null || _userid == null || _password == null || _domain == null) {
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("SolutionsSecurityImpl.ErrorGettingSessionContextLogin.txt");
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(msg.toString());
            }
            throw new MetadataException(msg);
        }
    }
    
    public String getUserid() {
    	return _userid;
    }

    /**
     * Returns the encoded password, or "" when the identity had none; it is never null.
     */
    public String getPassword() {
    	return _password;
    }

    public String getDomain() {
    	return _domain;
    }

    public String getHost() {
    	return _host;
    }

    /**
     * Returns the port as a decimal string, not a number.
     */
    public String getPort() {
    	return _port;
    }

    /**
     * Returns the context whose auth server and identity supplied these credentials.
     */
    public UserContextInterface getUserContext() {
    	return _userContext;
    }

    /**
     * Returns the session passed to the constructor.
     */
    public SessionContextInterface getSessionContext() {
    	return _sessionContext;
    }
}
