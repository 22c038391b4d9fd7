/* Stand-in for the vendor platform's metadata server address (host, port, repository, authentication domain) (see README, "Stand-ins"). */
package com.ralnoro.report.config;

import java.io.Serializable;

/** Where the metadata server is: host, port, repository and authentication domain. */
public class MetadataSourceDef implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String _host;
	private final String _port;
	private final String _repository;
	private final String _authDomain;

	public MetadataSourceDef(String host, String port, String repository, String authDomain) {
		_host = host;
		_port = port;
		_repository = repository;
		_authDomain = authDomain;
	}

	public String getHost() {
		return _host;
	}

	public String getPort() {
		return _port;
	}

	public String getRepository() {
		return _repository;
	}

	public String getAuthDomain() {
		return _authDomain;
	}

	public String toString() {
		return _host + ":" + _port + (_repository != null ? "/" + _repository : "") + " (" + _authDomain + ")";
	}
}
