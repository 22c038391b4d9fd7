/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): OLAPSchemaImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.OLAPSchema;

public class OLAPSchemaImpl extends RootImpl implements OLAPSchema {
}
