/*
 * Keeps connection settings for in-memory data and saves host, port, user name and password to a
 * DOM element. write and read are the only persisted path: write encrypts the password with
 * Util.safeEncrypt, read decrypts it with Util.safeDecrypt, and protocol, authentication type and
 * description stay in memory only. getCredentialsList hands the current user name and password to
 * a new InMemoryCredentials object.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.metadata.Util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class InMemoryConnection implements Connection {

	private String _host;
	private String _port;
	private String _username;
	private String _password;
	/**
	 * One field serves both the communication and the application protocol, so setting either one
	 * changes what both getters return.
	 */
	private String _protocol = "Bridge";
	private String _authenticationType = "user/password";	
	private String _name = "InMemory";
	/**
	 * Initialized from _name, which must be declared above it so that it already holds "InMemory".
	 */
	private String _description = _name;
	
	public static final String ELEMENT_WRITE = "InMemoryConnection";	
	
	
	/*package*/ InMemoryConnection() throws MetadataException {
		super();
	}
	
	
	/*package*/ InMemoryConnection(String username, String password) throws MetadataException {
		this();
		_username = username;
		_password = password;
	}
	
	
	//////////////////////////////////////////////////////////////////////////

	public static final String ATTR_HOST = "host";
	public static final String ATTR_PORT = "port";
	public static final String ATTR_USERNAME = "username";
	/**
	 * The attribute written under this name holds the encrypted form, never the plain password.
	 */
	public static final String ATTR_PASSWORD = "xpassword";
	
	public Element write(Element parentElement, BusinessModelResourceList resources) throws MetadataException {
		Element connectionElement = DOMUtilities.newSubelement(parentElement, ELEMENT_WRITE);
		DOMUtilities.setAttr(connectionElement, ATTR_HOST, _host);
		DOMUtilities.setAttr(connectionElement, ATTR_PORT, _port);
		DOMUtilities.setAttr(connectionElement, ATTR_USERNAME, _username);
		// A null password writes no attribute at all rather than an encrypted null.
		if (_password != null)
			DOMUtilities.setAttr(connectionElement, ATTR_PASSWORD, Util.safeEncrypt(_password));
		return connectionElement;
	}
	
	public void read(Element connectionElement) throws MetadataException {
		_host = DOMUtilities.getAttr(connectionElement, ATTR_HOST);
		_port = DOMUtilities.getAttr(connectionElement, ATTR_PORT);
		_username = DOMUtilities.getAttr(connectionElement, ATTR_USERNAME);
		// When the encrypted attribute comes back null, the current password is kept instead of
		// being cleared.
		String encryptedPassword = DOMUtilities.getAttr(connectionElement, ATTR_PASSWORD);
		if (encryptedPassword != null)
			_password = Util.safeDecrypt(encryptedPassword);
	}


	public String getHostname() throws MetadataException { return _host; }
	public String getPort() throws MetadataException { return _port; }

	public String getCommunicationProtocol() throws MetadataException {
		return _protocol;
	}

	public String getApplicationProtocol() throws MetadataException {
		return _protocol;
	}

	public String getAuthenticationType() throws MetadataException { return _authenticationType; }
	
	/**
	 * Builds a new one-element list on each call, so changes to the returned list do not reach the
	 * connection.
	 */
	public List getCredentialsList() throws MetadataException {
		List credentialsList = new ArrayList();
		credentialsList.add(new InMemoryCredentials(_username, _password));
		return credentialsList;
	}
	

	/**
	 * Fixed as "InMemory"; there is no setter for the label.
	 */
	public String getLabel() {
		return _name;
	}

	public String getDescription() {
		return _description;
	}

	
	public void setHostname(String host) throws MetadataException {
        _host = host;
	}

	public void setPort(String port) throws MetadataException {
        _port = port;
	}

	public void setCommunicationProtocol(String protocol) throws MetadataException {
        _protocol = protocol;
	}

	public void setApplicationProtocol(String protocol) throws MetadataException {
        _protocol = protocol;
	}
	
	public void setAuthenticationType(String authenticationType) throws MetadataException {
        _authenticationType = authenticationType;
	}
	
	public void setDescription(String description) throws MetadataException {
        _description = description;
	}

}
