/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ClassifierMapImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.ClassifierMap;

public class ClassifierMapImpl extends RootImpl implements ClassifierMap {
}
