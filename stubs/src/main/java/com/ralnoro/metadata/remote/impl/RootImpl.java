/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): the implementation class of every stored object; the typed XxxImpl classes only add their interface. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdStore;
import com.ralnoro.metadata.remote.Root;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A metadata object: id, type, name, text attributes and named associations. Objects of a type
 * without a typed class (e.g. RepositoryBase) are plain RootImpl objects.
 */
public class RootImpl implements Root {
	private String id;
	private String type;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final Map<String, AssociationList> associations = new LinkedHashMap<>();
	private MdStore store;

	/** Creates an object of the given type: an instance of XxxImpl where that class exists. */
	static RootImpl newObject(String type, String id, String name) {
		RootImpl object;
		try {
			object = (RootImpl) Class.forName(RootImpl.class.getPackageName() + "." + type + "Impl")
				.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			object = new RootImpl();
		}
		object.type = type;
		object.id = id;
		if (name != null) {
			object.attributes.put("Name", name);
		}
		return object;
	}

	void setObjectStore(MdStore store) {
		this.store = store;
	}

	boolean hasObjectStore() {
		return store != null;
	}

	public String getId() {
		return id;
	}

	public String getFQID() {
		return id;
	}

	public String getRepositoryID() {
		return id.substring(0, id.indexOf('.'));
	}

	public String getName() {
		return attribute("Name");
	}

	public void setName(String name) {
		attribute("Name", name);
	}

	public String getCMetadataType() {
		return type;
	}

	/** The store holding the object; an object read from the seed joins the default store on first use. */
	public MdStore getObjectStore() {
		if (store == null) {
			MdFactoryImpl.getDefault().hold(null, this);
		}
		return store;
	}

	public synchronized String attribute(String name) {
		return attributes.get(name);
	}

	public synchronized void attribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, String.valueOf(value));
		}
	}

	public synchronized AssociationList association(String name) {
		return associations.computeIfAbsent(name, n -> new AssociationList(null, n, true, 0, this));
	}

	synchronized Map<String, String> attributes() {
		return new LinkedHashMap<>(attributes);
	}

	synchronized Map<String, AssociationList> associations() {
		return new LinkedHashMap<>(associations);
	}

	/**
	 * Writes this object into the repository, with every object it refers to that the repository
	 * does not hold yet, and marks the associations unchanged.
	 */
	public void updateMetadataAll() throws MdException {
		MdServer server = MdServer.get();
		List<RootImpl> pending = new ArrayList<>();
		pending.add(this);
		String now = Instant.now().toString();
		while (!pending.isEmpty()) {
			RootImpl object = pending.remove(pending.size() - 1);
			if (object != this && server.find(object.id) == object) {
				continue;
			}
			if (object.attribute("MetadataCreated") == null) {
				object.attribute("MetadataCreated", now);
			}
			object.attribute("MetadataUpdated", now);
			server.put(object);
			for (AssociationList list : object.associations().values()) {
				list.setState(0);
				for (Object o : list.toArray()) {
					if (o instanceof RootImpl && server.find(((RootImpl) o).id) != o) {
						pending.add((RootImpl) o);
					}
				}
			}
		}
	}

	/** Removes the object from the repository and from the associations of the objects that hold it. */
	public void delete() throws MdException {
		for (AssociationList list : associations().values()) {
			list.clear();
		}
		MdServer.get().remove(this);
	}

	@Override
	public String toString() {
		return type + "[" + id + ", " + getName() + "]";
	}
}
