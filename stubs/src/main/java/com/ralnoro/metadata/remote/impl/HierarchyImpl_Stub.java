/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): HierarchyImpl_Stub (the client-side class of a Hierarchy). */
package com.ralnoro.metadata.remote.impl;

public class HierarchyImpl_Stub extends HierarchyImpl {
}
