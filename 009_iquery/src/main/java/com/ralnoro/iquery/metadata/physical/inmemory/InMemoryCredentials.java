/*
 * Holds one fixed set of sign-in details for an in-memory connection: the user id and password
 * come from the package-private constructor, and nothing in the class changes any field
 * afterwards.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Credentials;

public class InMemoryCredentials implements Credentials {

	private String _userid;
	private String _password;
	private String _domain;
	private String _name;
	private String _description;

	
	/*package*/ InMemoryCredentials(String userid, String password) {
		super();
		_userid = userid;
		_password = password;
		// Domain and label are constants, and the description repeats the label.
		_domain = "InMemoryDomain";
		_name = "InMemoryConnection";
		_description = _name;
	}


	public String getDomain() throws MetadataException {
		return _domain;
	}

	public String getUserid() throws MetadataException {
		return _userid;
	}

	public String getPassword() throws MetadataException {
		return _password;
	}


	public String getLabel() {
		return _name;
	}

	public String getDescription() {
		return _description;
	}

}
