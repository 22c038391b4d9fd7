/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PhysicalTableImpl_Stub (the client-side class of a PhysicalTable). */
package com.ralnoro.metadata.remote.impl;

public class PhysicalTableImpl_Stub extends PhysicalTableImpl {
}
