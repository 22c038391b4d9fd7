/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MdOMIUtil. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Queries on the in-memory server. */
public class MdOMIUtilImpl implements MdOMIUtil {
	private static final Pattern SEARCH = Pattern.compile("Search=\"([^\"]*)\"");
	private static final Pattern CONDITION = Pattern.compile("@(\\w+)\\s*=\\s*'([^']*)'");

	private final MdFactoryImpl factory;

	MdOMIUtilImpl(MdFactoryImpl factory) {
		this.factory = factory;
	}

	public List<CMetadata> getRepositories() {
		List<CMetadata> repositories = new ArrayList<>();
		for (RootImpl object : MdServer.get().objects()) {
			if ("RepositoryBase".equals(object.getCMetadataType())) {
				repositories.add(factory.hold(null, object));
			}
		}
		return repositories;
	}

	public void getMetadataAllDepths(CMetadata object, List types, List associations, String template, int flags)
		throws MdException {
		if (object == null || MdServer.get().find(((RootImpl) object).getId()) == null) {
			throw new MdException("the object is not in the repository: " + object);
		}
	}

	public List<CMetadata> getMetadataObjectsSubset(MdObjectStore store, String repository, String type, int flags,
		String options) throws MdException {
		if (repository == null || type == null) {
			throw new MdException("a repository and a type are needed");
		}
		String prefix = (repository.indexOf('.') >= 0 ? repository.substring(repository.indexOf('.') + 1) : repository) + ".";
		Class<?> typeClass;
		try {
			typeClass = Class.forName(CMetadata.class.getPackageName() + "." + type);
		} catch (ClassNotFoundException e) {
			typeClass = null;
		}
		Map<String, String> conditions = new LinkedHashMap<>();
		Matcher search = SEARCH.matcher(options == null ? "" : options);
		if (search.find()) {
			for (Matcher m = CONDITION.matcher(search.group(1)); m.find();) {
				conditions.put(m.group(1), m.group(2));
			}
		}
		List<CMetadata> found = new ArrayList<>();
		for (RootImpl object : MdServer.get().objects()) {
			if (object.getId().startsWith(prefix)
				&& (type.equals(object.getCMetadataType()) || typeClass != null && typeClass.isInstance(object))
				&& matches(object, conditions)) {
				found.add(factory.hold(store, object));
			}
		}
		return found;
	}

	/** Attribute names compare without regard to case, values exactly. */
	private static boolean matches(RootImpl object, Map<String, String> conditions) {
		Map<String, String> attributes = object.attributes();
		for (Map.Entry<String, String> condition : conditions.entrySet()) {
			String value = null;
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				if (attribute.getKey().equalsIgnoreCase(condition.getKey())) {
					value = attribute.getValue();
				}
			}
			if (!condition.getValue().equals(value)) {
				return false;
			}
		}
		return true;
	}

	public String getObjectPath(MdObjectStore store, Tree tree, boolean absolute) throws MdException {
		StringBuilder path = new StringBuilder();
		try {
			for (Tree t = tree; t != null; t = t.getParentTree()) {
				path.insert(0, "/" + t.getName());
				if (path.length() > 100000) {
					throw new MdException("the folders of " + tree.getName() + " form a loop");
				}
			}
		} catch (java.rmi.RemoteException e) {
			throw new MdException(e.getMessage());
		}
		return absolute ? path.toString() : path.substring(Math.min(1, path.length()));
	}
}
