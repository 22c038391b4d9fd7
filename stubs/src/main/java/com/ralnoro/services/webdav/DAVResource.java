/* Stand-in for the vendor platform's WebDAV resource: the WebDAV store is a local folder, named by a system property (see README, "Stand-ins"). */
package com.ralnoro.services.webdav;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.security.AuthenticationService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A file of the WebDAV store. The store is the local folder named by the system property
 * {@value #ROOT_PROPERTY} (default: the folder "webdav" under java.io.tmpdir). A URL's path
 * (e.g. http://host/SASContentServer/repository/default/x.xls) or a plain path is taken relative
 * to that folder; the user must sign in with the user id and password given.
 */
public class DAVResource {
	public static final String ROOT_PROPERTY = "com.ralnoro.services.webdav.root";

	private final Path file;
	private final String userId;
	private final String password;

	public DAVResource(String url, String userId, String password) {
		this.file = resolve(url);
		this.userId = userId;
		this.password = password;
	}

	/** The local folder of the store. */
	public static Path getRoot() {
		return Paths.get(System.getProperty(ROOT_PROPERTY, Paths.get(System.getProperty("java.io.tmpdir"), "webdav").toString()));
	}

	private static Path resolve(String url) {
		String path = url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/]*", "");
		Path root = getRoot().toAbsolutePath().normalize();
		Path resolved = root.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!resolved.startsWith(root)) {
			throw new IllegalArgumentException("The path is outside the WebDAV store: " + url);
		}
		return resolved;
	}

	/** The contents of the file, read after the user has signed in. */
	public byte[] getContents() throws ServiceException, IOException {
		AuthenticationService.getDefault().authenticate(userId, password);
		if (!Files.isRegularFile(file)) {
			throw new ServiceException(WebDAVStatus.getStatusText(404) + ": " + file);
		}
		return Files.readAllBytes(file);
	}
}
