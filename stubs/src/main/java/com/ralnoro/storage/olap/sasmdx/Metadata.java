/* Stand-in for the vendor's storage client library: Metadata, the metadata of an OLAP server connection: the cubes registered in the metadata server stand-in (dimensions, hierarchies, levels, measures, all members), and the cubes, dimensions, hierarchies, levels and members that the MDX queries run on the connection name. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.sasmdx;

import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.storage.olap.SchemaInterface;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.impl.MdServer;
import com.ralnoro.metadata.remote.impl.RootImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Metadata implements MetadataInterface {
	/** What the queries of each connection named: unique name to object, per kind. */
	private static final Map<Object, Map<String, Map<String, Node>>> KNOWN = new WeakHashMap<Object, Map<String, Map<String, Node>>>();

	/** The connections that know the cubes of the metadata server. */
	private static final Set<Object> SEEDED = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

	private Object _connection;
	private Locale _locale = Locale.getDefault();

	public Metadata(Object connection) {
		_connection = connection;
	}

	/** Metadata of the OLAP server at host:port (the connection is named by host and port). */
	public Metadata(String host, int port, String user, String password) {
		_connection = host + ":" + port;
	}

	/** Forgets what the queries of the connection named. */
	public static void clearCache(Object connection, int level) throws OLAPException {
		synchronized (KNOWN) {
			KNOWN.remove(connection);
		}
	}

	public static void clearCache(Object metadata, Object connection, int level) throws OLAPException {
		clearCache(connection, level);
	}

	private static Map<String, Node> kind(Object connection, String kind) {
		synchronized (KNOWN) {
			Map<String, Map<String, Node>> all = KNOWN.get(connection);
			if (all == null) KNOWN.put(connection, all = new LinkedHashMap<String, Map<String, Node>>());
			Map<String, Node> m = all.get(kind);
			if (m == null) all.put(kind, m = new LinkedHashMap<String, Node>());
			return m;
		}
	}

	private static Node node(Object connection, String kind, String name, String uniqueName, Node parent) {
		Map<String, Node> m = kind(connection, kind);
		synchronized (m) {
			Node n = m.get(uniqueName);
			if (n == null) m.put(uniqueName, n = new Node(name, uniqueName, parent));
			return n;
		}
	}

	/** Records the cube and a member unique name ([Dim].[Hier].[...].[Member]) a query named. */
	static void learn(Object connection, String cube, String uniqueName) {
		if (connection == null) return;
		Node c = cube == null ? null : node(connection, "cube", cube, cube, null);
		List<String> parts = MdxQuery.parts(uniqueName);
		if (parts.size() < 2) return;
		String dimU = "[" + parts.get(0) + "]";
		if (parts.get(0).equalsIgnoreCase("Measures")) {
			node(connection, "measure", parts.get(parts.size() - 1), uniqueName, null);
			return;
		}
		Node dim = node(connection, "dimension", parts.get(0), dimU, c);
		String hierU = parts.size() > 2 ? dimU + ".[" + parts.get(1) + "]" : dimU;
		Node hier = node(connection, "hierarchy", parts.size() > 2 ? parts.get(1) : parts.get(0), hierU, dim);
		int depth = Math.max(1, parts.size() - (parts.size() > 2 ? 2 : 1));
		Node level = node(connection, "level", "Level" + depth, hierU + ".[Level" + depth + "]", hier);
		level._depth = depth;
		Node m = node(connection, "member", parts.get(parts.size() - 1), uniqueName, level);
		m._depth = depth;
	}

	/**
	 * The OLAP server serves the cubes registered in the metadata server: their dimensions,
	 * hierarchies (with the all member on an "(All)" level above the hierarchy's levels) and
	 * measures become known to the connection the first time its metadata is read.
	 */
	private static void seed(Object connection) {
		synchronized (KNOWN) {
			if (!SEEDED.add(connection)) return;
		}
		try {
			for (RootImpl cube : MdServer.get().objects()) {
				if (!cube.getCMetadataType().equals("Cube")) continue;
				String cubeName = cube.attribute("CubeName") != null ? cube.attribute("CubeName") : cube.getName();
				Node c = node(connection, "cube", cubeName, cubeName, null);
				for (Object d : cube.association("Dimensions")) {
					CMetadata dim = (CMetadata) d;
					if ("MEASURES".equalsIgnoreCase(dim.attribute("DimensionType"))) continue;
					Node dn = node(connection, "dimension", dim.getName(), dim.attribute("UniqueName"), c);
					for (Object h : dim.association("Hierarchies")) {
						CMetadata hier = (CMetadata) h;
						String hierU = hier.attribute("UniqueName");
						Node hn = node(connection, "hierarchy", hier.getName(), hierU, dn);
						String all = hier.attribute("AllMember");
						if (all != null) {
							List<String> parts = MdxQuery.parts(all);
							Node allLevel = node(connection, "level", "(All)", hierU + ".[(All)]", hn);
							node(connection, "member", parts.get(parts.size() - 1), all, allLevel);
						}
						int depth = 1;
						for (Object l : hier.association("Levels")) {
							CMetadata level = (CMetadata) l;
							node(connection, "level", level.getName(), level.attribute("UniqueName"), hn)._depth = depth++;
						}
					}
				}
				for (Object m : cube.association("Measures")) {
					CMetadata measure = (CMetadata) m;
					node(connection, "measure", measure.getName(), measure.attribute("UniqueName"), null);
				}
			}
		} catch (java.rmi.RemoteException e) {
			// the store is in memory: not reached
		}
	}

	private static boolean eq(String want, String have) { return want == null || want.isEmpty() || want.equalsIgnoreCase(have); }

	private List<Node> find(String kind, Filter f) {
		seed(_connection);
		List<Node> out = new ArrayList<Node>();
		Map<String, Node> m = kind(_connection, kind);
		synchronized (m) {
			for (Node n : m.values()) {
				if (f != null) {
					String u = n.getUniqueName();
					if (kind.equals("cube") && !eq(f.getCubeName(), n.getName())) continue;
					if (kind.equals("dimension") && (!eq(f.getDimensionName(), n.getName()) || !eq(f.getUniqueDimensionName(), u))) continue;
					if (kind.equals("hierarchy") && (!eq(f.getHierarchyName(), n.getName()) || !eq(f.getUniqueHierarchyName(), u)
							|| !eq(f.getUniqueDimensionName(), n._parent.getUniqueName()))) continue;
					if (kind.equals("level") && (!eq(f.getLevelName(), n.getName()) || !eq(f.getUniqueLevelName(), u)
							|| !eq(f.getUniqueHierarchyName(), n._parent.getUniqueName()))) continue;
					if (kind.equals("member") && (!eq(f.getUniqueMemberName(), u) || !eq(f.getUniqueLevelName(), n._parent.getUniqueName())
							|| !eq(f.getUniqueHierarchyName(), n._parent._parent.getUniqueName()))) continue;
				}
				out.add(n);
			}
		}
		return out;
	}

	private static <T> T first(List<Node> l) {
		@SuppressWarnings("unchecked") T t = l.isEmpty() ? null : (T) l.get(0);
		return t;
	}

	public Object getConnection() { return _connection; }
	public void setConnection(Object connection) { _connection = connection; }
	public Locale getLocale() { return _locale; }
	public void setLocale(Locale locale) { _locale = locale; }
	public SchemaInterface getSchema(Filter filter) { return first(find("schema", filter)); }
	public CubeInterface[] getCubes(Filter filter) { return find("cube", filter).toArray(new CubeInterface[0]); }
	public CubeInterface getCube(Filter filter) { return first(find("cube", filter)); }
	public DimensionInterface[] getDimensions(Filter filter) { return find("dimension", filter).toArray(new DimensionInterface[0]); }
	public DimensionInterface getDimension(Filter filter) { return first(find("dimension", filter)); }
	public HierarchyInterface[] getHierarchies(Filter filter) { return find("hierarchy", filter).toArray(new HierarchyInterface[0]); }
	public HierarchyInterface getHierarchy(Filter filter) { return first(find("hierarchy", filter)); }
	public LevelInterface[] getLevels(Filter filter) { return find("level", filter).toArray(new LevelInterface[0]); }
	public LevelInterface getLevel(Filter filter) { return first(find("level", filter)); }
	public MeasureInterface[] getMeasures(Filter filter) { return find("measure", null).toArray(new MeasureInterface[0]); }
	public MeasureInterface getMeasure(Filter filter) { return first(find("measure", filter)); }

	/** The members the filter names, from start on, count of them (all when count is negative). */
	public MemberInterface[] getMembers(Filter filter, int start, int count) throws OLAPException {
		List<Node> l = find("member", filter);
		int from = Math.min(Math.max(0, start), l.size());
		int to = count < 0 ? l.size() : Math.min(l.size(), from + count);
		return l.subList(from, to).toArray(new MemberInterface[0]);
	}

	/** Member properties are not named by queries: there are none. */
	public PropertyInterface[] getProperties(Filter filter) { return new PropertyInterface[0]; }
	public PropertyInterface getProperty(Filter filter) { return null; }
}
