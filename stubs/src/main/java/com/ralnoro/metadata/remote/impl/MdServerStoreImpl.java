/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MdServerStore. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.SecurityAdmin;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdServerStore;
import com.ralnoro.metadata.remote.MdStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The client's connection to the in-memory server. */
public class MdServerStoreImpl implements MdServerStore {
	private final MdFactoryImpl factory;
	private final Map<String, CMetadata> detailObjects = new ConcurrentHashMap<>();

	MdServerStoreImpl(MdFactoryImpl factory) {
		this.factory = factory;
	}

	public MdFactory getFactory() {
		return factory;
	}

	public MdStore getOwningStore() {
		return null;
	}

	public Map<String, CMetadata> getDetailObjectMap() {
		return detailObjects;
	}

	public IOMI getCMRHandle() {
		return new SecurityAdmin();
	}
}
