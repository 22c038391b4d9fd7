/* Stand-in for the vendor platform's batch export tool: writes the named metadata objects of the in-memory metadata server, with the objects they own, to a package file (see README, "Stand-ins"). */
package com.ralnoro.metadata.promotion;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.metadata.remote.impl.RootImpl;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Exports objects named by path ("/Foundation/Shared Data/Maps/Sales(InformationMap)"), or the
 * objects of a folder path that pass the search filters (subfolders included), to a package file:
 * <pre>
 * root &lt;id&gt; &lt;folder path below the exported folder, "" for none&gt;
 * object &lt;id&gt; &lt;type&gt;
 *   @&lt;attribute&gt;=&lt;value, with \\, \n and \r escaped&gt;
 *   +&lt;association&gt; &lt;id&gt; ...
 * </pre>
 * Each exported object takes along its parts (text stores, notes, properties, extensions, access
 * controls); with dependencies included, the public objects it refers to too. Links to other
 * objects are written by id. {@link #exportPackage()} returns the
 * number of paths that named nothing exportable (0 when all went out).
 */
public class BatchExporter {
	private final SessionContextInterface session;
	private String packageFileName;
	private final List<String> objectPaths = new ArrayList<>();
	private final List<Filter> filters = new ArrayList<>();
	private boolean includeDependencies;
	private boolean generateLocalizableProperties;
	private boolean generateExternalSubstitutionProperties;

	public BatchExporter(SessionContextInterface session) {
		this.session = session;
	}

	/** Starts a new export: no paths, no filters. */
	public void initialize() {
		objectPaths.clear();
		filters.clear();
	}

	public void setPackageFileName(String packageFileName) {
		this.packageFileName = packageFileName;
	}

	public void setGenerateLocalizableProperties(boolean generate) {
		this.generateLocalizableProperties = generate;
	}

	public void setIncludeDependencies(boolean includeDependencies) {
		this.includeDependencies = includeDependencies;
	}

	public void setGenerateExternalSubstitutionProperties(boolean generate) {
		this.generateExternalSubstitutionProperties = generate;
	}

	public void addSearchFilter(Filter filter) {
		filters.add(filter);
	}

	public void setObjectPath(String path) {
		objectPaths.clear();
		objectPaths.add(path);
	}

	public void setObjectPaths(String[] paths) {
		objectPaths.clear();
		for (String path : paths) {
			objectPaths.add(path);
		}
	}

	public int exportPackage() throws IOException, RemoteException, MdException {
		if (packageFileName == null || packageFileName.trim().isEmpty()) {
			throw new IOException("No package file name");
		}
		int missing = 0;
		Map<RootImpl, String> roots = new LinkedHashMap<>();
		for (String path : objectPaths) {
			RootImpl object = PackageFolders.findObject(path);
			Tree folder = object == null ? PackageFolders.findFolder(path) : null;
			if (object != null && passes(object)) {
				roots.put(object, "");
			} else if (folder != null) {
				collect(folder, "", roots);
			} else {
				missing++;
			}
		}
		Map<String, RootImpl> written = new LinkedHashMap<>();
		for (RootImpl root : roots.keySet()) {
			addWithParts(root, written);
		}
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(packageFileName), StandardCharsets.UTF_8))) {
			out.println("# metadata package: " + roots.size() + " object(s)");
			for (Map.Entry<RootImpl, String> root : roots.entrySet()) {
				out.println("root " + root.getKey().getId() + " " + root.getValue());
			}
			for (RootImpl object : written.values()) {
				out.println("object " + object.getId() + " " + object.getCMetadataType());
				for (Map.Entry<String, String> a : PackageFolders.attributes(object).entrySet()) {
					out.println("  @" + a.getKey() + "=" + escape(a.getValue()));
				}
				for (Map.Entry<String, List<Object>> a : PackageFolders.associations(object).entrySet()) {
					StringBuilder line = new StringBuilder("  +" + a.getKey());
					for (Object o : a.getValue().toArray()) {
						if (!(o instanceof Tree)) {
							line.append(' ').append(((RootImpl) o).getId());
						}
					}
					out.println(line);
				}
			}
		}
		return missing;
	}

	/** The members of the folder that pass the filters, then those of its subfolders. */
	private void collect(Tree folder, String relativePath, Map<RootImpl, String> roots) throws RemoteException, MdException {
		for (Object o : folder.getMembers().toArray()) {
			if (passes((RootImpl) o)) {
				roots.put((RootImpl) o, relativePath);
			}
		}
		for (Object sub : folder.getSubTrees().toArray()) {
			collect((Tree) sub, relativePath + "/" + ((Tree) sub).getName(), roots);
		}
	}

	private boolean passes(RootImpl object) throws RemoteException {
		for (Filter filter : filters) {
			if (!filter.matches(object)) {
				return false;
			}
		}
		return true;
	}

	/** Associations through which an object holds parts of its own. */
	private static final List<String> PARTS = List.of("SourceCode", "Notes", "Properties", "PropertySets", "SetProperties",
		"Extensions", "AccessControls");

	/**
	 * The object and the objects that go with it: its parts (text stores, notes, properties,
	 * extensions, access controls) and, with dependencies included, the public objects it refers to.
	 */
	private void addWithParts(RootImpl object, Map<String, RootImpl> written) throws RemoteException {
		if (written.containsKey(object.getId())) {
			return;
		}
		written.put(object.getId(), object);
		for (Map.Entry<String, List<Object>> list : PackageFolders.associations(object).entrySet()) {
			for (Object o : list.getValue().toArray()) {
				RootImpl other = (RootImpl) o;
				boolean isPublic = other.attribute("PublicType") != null;
				if (!(other instanceof Tree) && (isPublic ? includeDependencies : PARTS.contains(list.getKey()))) {
					addWithParts(other, written);
				}
			}
		}
	}

	static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
	}
}
