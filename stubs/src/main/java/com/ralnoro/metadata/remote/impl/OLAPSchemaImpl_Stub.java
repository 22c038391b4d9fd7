/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): OLAPSchemaImpl_Stub (the client-side class of a OLAPSchema). */
package com.ralnoro.metadata.remote.impl;

public class OLAPSchemaImpl_Stub extends OLAPSchemaImpl {
}
