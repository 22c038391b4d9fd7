/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): DatabaseSchemaImpl_Stub (the client-side class of a DatabaseSchema). */
package com.ralnoro.metadata.remote.impl;

public class DatabaseSchemaImpl_Stub extends DatabaseSchemaImpl {
}
