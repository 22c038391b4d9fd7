/* Stand-in for the vendor platform's promotion tools (package export and import of metadata objects): the folder paths and object snapshots that BatchExporter and BatchImporter share (see README, "Stand-ins"). */
package com.ralnoro.metadata.promotion;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.metadata.remote.impl.MdServer;
import com.ralnoro.metadata.remote.impl.RootImpl;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds folders (Tree objects) and the objects in them by their path in the in-memory metadata
 * server: "/Foundation/Shared Data/Maps/Sales(InformationMap)" or "/Shared Data/Maps" (the
 * repository name in front is optional), and reads an object's attributes and associations.
 */
final class PackageFolders {
	static final String BIP_TREE = "BIP Tree";

	private PackageFolders() {
	}

	/** The folder of the path (all segments are folders), or null. */
	static Tree findFolder(String path) throws RemoteException, MdException {
		List<String> parts = split(path);
		Tree folder = walk(parts);
		if (folder == null && parts.size() > 1) {
			folder = walk(parts.subList(1, parts.size()));
		}
		return folder;
	}

	/** The object that the last segment "name(type)" names in the folder of the other segments, or null. */
	static RootImpl findObject(String path) throws RemoteException, MdException {
		List<String> parts = split(path);
		if (parts.isEmpty()) {
			return null;
		}
		String last = parts.get(parts.size() - 1);
		int open = last.lastIndexOf('(');
		if (!last.endsWith(")") || open <= 0) {
			return null;
		}
		String name = last.substring(0, open);
		String type = last.substring(open + 1, last.length() - 1);
		Tree folder = findFolder(String.join("/", parts.subList(0, parts.size() - 1)));
		if (folder == null) {
			return null;
		}
		for (Object o : folder.getMembers()) {
			RootImpl member = (RootImpl) o;
			String publicType = member.attribute("PublicType");
			if (name.equals(member.getName()) && publicType != null
				&& (publicType.equals(type) || publicType.startsWith(type + "."))) {
				return member;
			}
		}
		return null;
	}

	private static List<String> split(String path) {
		List<String> parts = new ArrayList<>();
		for (String part : (path == null ? "" : path).split("/")) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
		return parts;
	}

	private static Tree walk(List<String> names) throws RemoteException, MdException {
		if (names.isEmpty()) {
			return null;
		}
		Tree current = null;
		for (RootImpl object : MdServer.get().objects()) {
			if (object instanceof Tree && names.get(0).equals(object.getName())) {
				Tree parent = ((Tree) object).getParentTree();
				if (parent == null || BIP_TREE.equals(parent.getName())) {
					current = (Tree) object;
					break;
				}
			}
		}
		for (int i = 1; current != null && i < names.size(); i++) {
			Tree next = null;
			for (Object sub : current.getSubTrees()) {
				if (names.get(i).equals(((Tree) sub).getName())) {
					next = (Tree) sub;
					break;
				}
			}
			current = next;
		}
		return current;
	}

	/** The object's attributes (a copy). The store has no public list of them, so its own snapshot method is used. */
	@SuppressWarnings("unchecked")
	static Map<String, String> attributes(RootImpl object) {
		return (Map<String, String>) snapshot(object, "attributes");
	}

	/** The object's associations by name (a copy of the map; the lists are the object's own). */
	@SuppressWarnings("unchecked")
	static Map<String, List<Object>> associations(RootImpl object) {
		return (Map<String, List<Object>>) snapshot(object, "associations");
	}

	private static Object snapshot(RootImpl object, String method) {
		try {
			Method m = RootImpl.class.getDeclaredMethod(method);
			m.setAccessible(true);
			return new LinkedHashMap<>((Map<?, ?>) m.invoke(object));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot read the " + method + " of " + object, e);
		}
	}
}
