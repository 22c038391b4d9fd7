/* Stand-in for the vendor platform's batch import tool: reads a package file written by BatchExporter into a folder of the in-memory metadata server (see README, "Stand-ins"). */
package com.ralnoro.metadata.promotion;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.metadata.remote.impl.MdServer;
import com.ralnoro.metadata.remote.impl.RootImpl;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports the objects of a package file into the target folder (an existing folder path; the
 * folders below it that the package names are made). Every object gets a new id; links to objects
 * outside the package go to the server's object of that id where there is one. Once types are
 * filtered, a packaged object whose public type is not one of them is left out. Where the folder already holds an
 * object of the same name and public type, import type 0 leaves the folder's object and counts the
 * packaged one as not imported; import type 1 replaces it. {@link #importPackage()} returns the
 * number of objects not imported.
 */
public class BatchImporter {
	private final SessionContextInterface session;
	private String targetFolder;
	private String packageFileName;
	private List<String> filteredTypes;
	private int importType;
	private boolean applySubstitutions;
	private String substitutionFile;
	private boolean includeSecurity;
	private boolean localize;
	private String localizationDirectory;
	private boolean localizeForAllLocales;

	public BatchImporter(SessionContextInterface session) {
		this.session = session;
	}

	/** Starts a new import with the default settings. */
	public void initialize() {
		filteredTypes = null;
		importType = 0;
	}

	public void setTargetFolder(String targetFolder) {
		this.targetFolder = targetFolder;
	}

	public void setPackageFileName(String packageFileName) {
		this.packageFileName = packageFileName;
	}

	public void setApplySubstitutions(boolean apply, String substitutionFile) {
		this.applySubstitutions = apply;
		this.substitutionFile = substitutionFile;
	}

	public void setIncludeSecurity(boolean includeSecurity) {
		this.includeSecurity = includeSecurity;
	}

	public void setFilteredTypes(List<String> types) {
		this.filteredTypes = new ArrayList<>(types);
	}

	public void setImportType(int importType) {
		this.importType = importType;
	}

	public void setLocalize(boolean localize) {
		this.localize = localize;
	}

	public void setLocalize(boolean localize, String directory) {
		this.localize = localize;
		this.localizationDirectory = directory;
	}

	public void setLocalizeForAllLocales(boolean all) {
		this.localizeForAllLocales = all;
	}

	public int importPackage() throws IOException, RemoteException, MdException {
		Tree target = PackageFolders.findFolder(targetFolder);
		if (target == null) {
			throw new MdException("The target folder does not exist: " + targetFolder);
		}
		Map<String, String> roots = new LinkedHashMap<>();
		Map<String, String> types = new LinkedHashMap<>();
		Map<String, Map<String, String>> attributes = new LinkedHashMap<>();
		Map<String, Map<String, String[]>> links = new LinkedHashMap<>();
		String current = null;
		for (String line : Files.readAllLines(Paths.get(packageFileName), StandardCharsets.UTF_8)) {
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#")) {
				continue;
			}
			if (text.startsWith("root ")) {
				String[] part = text.split(" ", 3);
				roots.put(part[1], part.length > 2 ? part[2] : "");
			} else if (text.startsWith("object ")) {
				String[] part = text.split(" ");
				current = part[1];
				types.put(current, part[2]);
				attributes.put(current, new LinkedHashMap<>());
				links.put(current, new LinkedHashMap<>());
			} else if (current != null && text.startsWith("@") && text.indexOf('=') > 0) {
				attributes.get(current).put(text.substring(1, text.indexOf('=')), unescape(text.substring(text.indexOf('=') + 1)));
			} else if (current != null && text.startsWith("+")) {
				String[] part = text.substring(1).split(" ");
				String[] ids = new String[part.length - 1];
				System.arraycopy(part, 1, ids, 0, ids.length);
				links.get(current).put(part[0], ids);
			} else {
				throw new IOException("Not a metadata package line: " + text);
			}
		}
		int notImported = 0;
		List<String> skipped = new ArrayList<>();
		for (String rootId : roots.keySet()) {
			String publicType = attributes.containsKey(rootId) ? attributes.get(rootId).get("PublicType") : null;
			if (filteredTypes != null && (publicType == null || !typeWanted(publicType))) {
				skipped.add(rootId);
				notImported++;
			}
		}
		String repositoryId = ((RootImpl) target).getRepositoryID();
		Map<String, RootImpl> created = new LinkedHashMap<>();
		for (Map.Entry<String, String> object : types.entrySet()) {
			if (!skipped.contains(object.getKey())) {
				created.put(object.getKey(), (RootImpl) MdFactoryImpl.getDefault().createComplexMetadataObject(null,
					attributes.get(object.getKey()).get("Name"), object.getValue(), repositoryId));
			}
		}
		for (Map.Entry<String, RootImpl> object : created.entrySet()) {
			RootImpl copy = object.getValue();
			for (Map.Entry<String, String> a : attributes.get(object.getKey()).entrySet()) {
				copy.attribute(a.getKey(), a.getValue());
			}
			copy.attribute("MetadataCreated", null);
			for (Map.Entry<String, String[]> link : links.get(object.getKey()).entrySet()) {
				AssociationList list = copy.association(link.getKey());
				for (String id : link.getValue()) {
					RootImpl partner = created.containsKey(id) ? created.get(id) : MdServer.get().find(id);
					if (partner != null) {
						list.add(partner);
					}
				}
			}
		}
		for (Map.Entry<String, String> root : roots.entrySet()) {
			RootImpl copy = created.get(root.getKey());
			if (copy == null) {
				continue;
			}
			Tree folder = subfolder(target, root.getValue());
			RootImpl existing = null;
			for (Object o : folder.getMembers().toArray()) {
				RootImpl member = (RootImpl) o;
				if (member.getName() != null && member.getName().equals(copy.getName())
					&& String.valueOf(member.attribute("PublicType")).equals(copy.attribute("PublicType"))) {
					existing = member;
				}
			}
			if (existing != null && importType != 1) {
				notImported++;
				continue;
			}
			if (existing != null) {
				existing.delete();
			}
			copy.updateMetadataAll();
			folder.getMembers().add(copy);
			folder.updateMetadataAll();
		}
		return notImported;
	}

	private boolean typeWanted(String publicType) {
		for (String type : filteredTypes) {
			if (publicType.equals(type) || publicType.startsWith(type + ".")) {
				return true;
			}
		}
		return false;
	}

	/** The folder below the target that the relative path ("/a/b") names, made where missing. */
	private static Tree subfolder(Tree target, String relativePath) throws RemoteException, MdException {
		Tree folder = target;
		for (String name : relativePath.split("/")) {
			if (name.isEmpty()) {
				continue;
			}
			Tree next = null;
			for (Object sub : folder.getSubTrees().toArray()) {
				if (name.equals(((Tree) sub).getName())) {
					next = (Tree) sub;
				}
			}
			if (next == null) {
				next = (Tree) MdFactoryImpl.getDefault().createComplexMetadataObject(null, name, "Tree",
					((RootImpl) target).getRepositoryID());
				next.attribute("TreeType", folder.attribute("TreeType"));
				folder.getSubTrees().add(next);
				folder.updateMetadataAll();
			}
			folder = next;
		}
		return folder;
	}

	private static String unescape(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char n = value.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
