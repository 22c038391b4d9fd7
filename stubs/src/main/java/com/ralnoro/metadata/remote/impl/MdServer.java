/* Stand-in for the vendor platform's metadata server (in-memory object store, see README, "Stand-ins"): the repositories and their objects, seeded from a plain data file. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.AssociationList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one metadata server of the process. It holds every written object by id. It is filled on
 * first use from the seed file named by the system property {@value #SEED_PROPERTY} (a file
 * path), else from the resource {@value #SEED_RESOURCE}. When the property names another file
 * later (an application started after the store was first used), that file is merged in on the
 * next use: its new objects are added; an object already held keeps its identity and gets the
 * file's attributes and associations.
 * <p>
 * Seed format, one item a line ({@code #} starts a comment):
 * <pre>
 * object A5000001.B1000001 PhysicalTable Customers   -- id, type, name (the rest of the line)
 *   SASTableName=CUSTOMERS                          -- an attribute of the object above
 *   +Columns A5000001.B2000001 A5000001.B2000002    -- objects added to one of its associations
 * </pre>
 * Repositories are objects of type RepositoryBase with ids "A0000001.&lt;repository id&gt;".
 */
public final class MdServer {
	public static final String SEED_PROPERTY = "com.ralnoro.metadata.seed";
	public static final String SEED_RESOURCE = "/com/ralnoro/metadata/remote/metadata-seed.txt";

	private static MdServer server;
	/** The seed files loaded ("" for the resource). */
	private static final List<String> seeds = new ArrayList<>();

	private final Map<String, RootImpl> objects = new LinkedHashMap<>();
	private long lastId;

	public static synchronized MdServer get() {
		String seed = System.getProperty(SEED_PROPERTY, "");
		if (server == null || !seeds.contains(seed)) {
			if (server == null) {
				server = new MdServer();
			}
			try {
				server.load();
			} catch (IOException e) {
				throw new IllegalStateException("cannot read the metadata seed: " + e.getMessage(), e);
			}
			seeds.add(seed);
		}
		return server;
	}

	public synchronized RootImpl find(String id) {
		return objects.get(id);
	}

	/** The written objects, in the order they were written. */
	public synchronized List<RootImpl> objects() {
		return new ArrayList<>(objects.values());
	}

	synchronized void put(RootImpl object) {
		objects.put(object.getId(), object);
	}

	/** Removes the object, and every reference to it from the other objects. */
	synchronized void remove(RootImpl object) {
		objects.remove(object.getId());
		for (RootImpl other : objects.values()) {
			for (AssociationList list : other.associations().values()) {
				list.remove(object);
			}
		}
	}

	/** A new object id in the repository: "&lt;repository id&gt;.&lt;8 hex digits&gt;". */
	synchronized String newId(String repositoryId) {
		String id;
		do {
			id = repositoryId + "." + String.format("%08X", ++lastId);
		} while (objects.containsKey(id));
		return id;
	}

	private synchronized void load() throws IOException {
		String file = System.getProperty(SEED_PROPERTY);
		InputStream in = file != null ? Files.newInputStream(Paths.get(file)) : MdServer.class.getResourceAsStream(SEED_RESOURCE);
		if (in == null) {
			throw new IOException("resource " + SEED_RESOURCE + " not found");
		}
		List<String[]> links = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			RootImpl current = null;
			int lineNo = 0;
			for (String line; (line = reader.readLine()) != null;) {
				lineNo++;
				String text = line.trim();
				if (text.isEmpty() || text.startsWith("#")) {
					continue;
				}
				if (text.startsWith("object ")) {
					String[] part = text.split("\\s+", 4);
					current = objects.get(part[1]);
					if (current == null) {
						current = RootImpl.newObject(part[2], part[1], part.length > 3 ? part[3] : null);
						objects.put(current.getId(), current);
					}
				} else if (current == null) {
					throw new IOException("line " + lineNo + ": no object before \"" + text + "\"");
				} else if (text.startsWith("+")) {
					String[] part = text.substring(1).split("\\s+");
					for (int i = 1; i < part.length; i++) {
						links.add(new String[] { current.getId(), part[0], part[i], String.valueOf(lineNo) });
					}
				} else if (text.indexOf('=') > 0) {
					current.attribute(text.substring(0, text.indexOf('=')).trim(), text.substring(text.indexOf('=') + 1).trim());
				} else {
					throw new IOException("line " + lineNo + ": cannot read \"" + text + "\"");
				}
			}
		}
		for (String[] link : links) {
			RootImpl target = objects.get(link[2]);
			if (target == null) {
				throw new IOException("line " + link[3] + ": no object " + link[2]);
			}
			AssociationList list = objects.get(link[0]).association(link[1]);
			if (!list.contains(target)) {
				list.add(target);
			}
		}
		for (RootImpl object : objects.values()) {
			for (AssociationList list : object.associations().values()) {
				list.setState(0);
			}
		}
	}
}
