/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MdObjectStore. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.MdStore;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** A working set of objects of one client. */
public class MdObjectStoreImpl implements MdObjectStore {
	private static final AtomicInteger COUNT = new AtomicInteger();

	private final MdFactoryImpl factory;
	private final String identifier = "MdObjectStore" + COUNT.incrementAndGet();
	private final Set<CMetadata> objects = new LinkedHashSet<>();

	public MdObjectStoreImpl(MdFactoryImpl factory) {
		this.factory = factory;
	}

	public String getIdentifier() {
		return identifier;
	}

	public MdFactory getFactory() {
		return factory;
	}

	public MdStore getOwningStore() {
		return factory.getConnection();
	}

	synchronized void add(CMetadata object) {
		objects.add(object);
	}

	public synchronized void removeElementFromStore(CMetadata object) {
		objects.remove(object);
	}

	public synchronized void dispose() {
		objects.clear();
	}

	@Override
	public String toString() {
		return identifier;
	}
}
