/* Stand-in for the vendor platform's deployment source read from a URL (see README, "Stand-ins"). */
package com.ralnoro.services.deployment;

import com.ralnoro.services.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * A deployment description at a URL: an XML properties file (java.util.Properties XML) or, when
 * the content is not of that form, a plain properties file.
 */
public class URLMetadataSource implements MetadataSourceInterface {
	private final URL url;

	public URLMetadataSource(URL url) {
		this.url = url;
	}

	public Properties getDeployment() throws ServiceException {
		Properties deployment = new Properties();
		try (InputStream in = url.openStream()) {
			byte[] content = in.readAllBytes();
			String text = new String(content, java.nio.charset.StandardCharsets.UTF_8);
			if (text.contains("<!DOCTYPE properties") || text.contains("<properties")) {
				deployment.loadFromXML(new java.io.ByteArrayInputStream(content));
			} else if (!text.trim().startsWith("<")) {
				deployment.load(new java.io.StringReader(text));
			}
		} catch (IOException e) {
			throw new ServiceException("Cannot read the deployment at " + url + ": " + e.getMessage(), e);
		}
		return deployment;
	}

	@Override
	public String toString() {
		return "URLMetadataSource[" + url + "]";
	}
}
