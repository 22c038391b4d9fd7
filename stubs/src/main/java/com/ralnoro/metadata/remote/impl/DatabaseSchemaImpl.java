/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): DatabaseSchemaImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.DatabaseSchema;

public class DatabaseSchemaImpl extends RootImpl implements DatabaseSchema {
}
