/* Stand-in for the vendor platform's metadata source value (a metadata object given by URL) (see README, "Stand-ins"). */
package com.ralnoro.models.metadataSource;

import java.io.Serializable;

/** A value that refers to a metadata object by URL. */
public class MetadataSource implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String _url;

	public MetadataSource(String url) {
		_url = url;
	}

	public String getMetadataSourceURL() {
		return _url;
	}

	public String toString() {
		return _url;
	}
}
