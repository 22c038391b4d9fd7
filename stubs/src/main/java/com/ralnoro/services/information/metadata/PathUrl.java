/* Stand-in for the vendor platform's path URL of an object in the metadata folders (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * "SBIP://&lt;server&gt;/&lt;repository&gt;/&lt;folder&gt;/.../&lt;name&gt;(&lt;type&gt;)", e.g.
 * "SBIP://localhost/Foundation/Shared Data/Maps/Sales(InformationMap)". The absolute path is the
 * part from the repository on: "/Foundation/Shared Data/Maps/Sales(InformationMap)".
 */
public class PathUrl implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String SCHEME = "SBIP://";

	private final String server;
	private final String repository;
	private final List<String> folders;
	private final String name;
	private final String type;

	public PathUrl(String url) {
		if (url == null || !url.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
			throw new IllegalArgumentException("Not a path URL: " + url);
		}
		String rest = url.substring(SCHEME.length());
		int slash = rest.indexOf('/');
		server = slash < 0 ? rest : rest.substring(0, slash);
		List<String> parts = new ArrayList<String>();
		if (slash >= 0) {
			for (String part : rest.substring(slash + 1).split("/")) {
				if (!part.isEmpty()) {
					parts.add(part);
				}
			}
		}
		if (parts.isEmpty()) {
			throw new IllegalArgumentException("The path URL names no repository: " + url);
		}
		repository = parts.remove(0);
		String last = parts.isEmpty() ? null : parts.remove(parts.size() - 1);
		if (last != null && last.endsWith(")") && last.lastIndexOf('(') > 0) {
			name = last.substring(0, last.lastIndexOf('('));
			type = last.substring(last.lastIndexOf('(') + 1, last.length() - 1);
		} else {
			name = last;
			type = null;
		}
		folders = parts;
	}

	/** The path URL of an absolute path ("/repository/folders/name(type)") on the server. */
	public static PathUrl newPathUrlFromAbsolutePath(ServerInterface server, String absolutePath)
		throws ServiceException, java.rmi.RemoteException {
		String path = absolutePath.startsWith("/") ? absolutePath : "/" + absolutePath;
		return new PathUrl(SCHEME + server.getHost() + path);
	}

	/** The repository name. */
	public String getRepository() {
		return repository;
	}

	/** The root of the path: the repository. */
	public String getRootTree() {
		return repository;
	}

	/** The folders between the repository and the object. */
	public String[] getFolderNames() {
		return folders.toArray(new String[0]);
	}

	/** The folder path below the repository ("Shared Data/Maps"), or null when there is none. */
	public String getPath() {
		return folders.isEmpty() ? null : String.join("/", folders);
	}

	/** The object's name (without its type), or null when the path ends at the repository. */
	public String getName() {
		return name;
	}

	/** The object's smart object type, or null. */
	public String getType() {
		return type;
	}

	public String getAbsolutePath() {
		StringBuilder path = new StringBuilder("/").append(repository);
		for (String folder : folders) {
			path.append('/').append(folder);
		}
		if (name != null) {
			path.append('/').append(name);
			if (type != null) {
				path.append('(').append(type).append(')');
			}
		}
		return path.toString();
	}

	/** The absolute path without the type. */
	public String getDisplayPath() {
		StringBuilder path = new StringBuilder("/").append(repository);
		for (String folder : folders) {
			path.append('/').append(folder);
		}
		return name == null ? path.toString() : path.append('/').append(name).toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PathUrl && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return SCHEME + server + getAbsolutePath();
	}

	List<String> folders() {
		return Arrays.asList(getFolderNames());
	}
}
