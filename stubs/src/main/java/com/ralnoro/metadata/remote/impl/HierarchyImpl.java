/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): HierarchyImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Hierarchy;

public class HierarchyImpl extends RootImpl implements Hierarchy {
}
