/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MdFactory. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.Util;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.MdServerStore;

/**
 * A client of the in-memory metadata server ({@link MdServer}). Hosts make one with
 * {@link #getDefault()} (or the constructor) and a working store with {@link #createObjectStore()}.
 */
public class MdFactoryImpl implements MdFactory {
	private static MdFactoryImpl defaultFactory;

	private final MdServerStoreImpl connection = new MdServerStoreImpl(this);
	private final MdOMIUtilImpl omiUtil = new MdOMIUtilImpl(this);
	private final Util util = new Util();
	private MdObjectStoreImpl defaultStore;

	/** The factory of the process, used for the objects read from the seed. */
	public static synchronized MdFactoryImpl getDefault() {
		if (defaultFactory == null) {
			defaultFactory = new MdFactoryImpl();
		}
		return defaultFactory;
	}

	public MdObjectStore createObjectStore() {
		return new MdObjectStoreImpl(this);
	}

	/** The store that objects read without a store of their own belong to. */
	synchronized MdObjectStoreImpl defaultStore() {
		if (defaultStore == null) {
			defaultStore = new MdObjectStoreImpl(this);
		}
		return defaultStore;
	}

	public MdOMIUtil getOMIUtil() {
		return omiUtil;
	}

	public Util getUtil() {
		return util;
	}

	public MdServerStore getConnection() {
		return connection;
	}

	public CMetadata createComplexMetadataObject(MdObjectStore store, String name, String type, String id) throws MdException {
		if (id == null || type == null) {
			throw new MdException("a type and an id or repository id are needed");
		}
		RootImpl object;
		if (id.indexOf('.') >= 0) {
			object = MdServer.get().find(id);
			if (object == null || !object.getCMetadataType().equals(type)) {
				throw new MdException("no object " + id + " of type " + type);
			}
		} else {
			object = RootImpl.newObject(type, MdServer.get().newId(id), name);
		}
		return hold(store, object);
	}

	public CMetadata createComplexMetadataObject(MdObjectStore store, CMetadata owner, String name, String type, String id,
		String association) throws MdException {
		CMetadata object = createComplexMetadataObject(store, name, type, id);
		if (owner != null && association != null) {
			((RootImpl) owner).association(association).add(object);
		}
		return object;
	}

	/** Puts the object in the store (the default store if null) and in the connection's object map. */
	RootImpl hold(MdObjectStore store, RootImpl object) {
		MdObjectStoreImpl target = store instanceof MdObjectStoreImpl ? (MdObjectStoreImpl) store : defaultStore();
		if (!object.hasObjectStore()) {
			object.setObjectStore(target);
		}
		target.add(object);
		connection.getDetailObjectMap().put(object.getFQID(), object);
		return object;
	}
}
