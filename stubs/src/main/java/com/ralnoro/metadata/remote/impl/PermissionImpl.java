/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PermissionImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Permission;

public class PermissionImpl extends RootImpl implements Permission {
}
