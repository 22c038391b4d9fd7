/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PermissionConditionImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.PermissionCondition;

public class PermissionConditionImpl extends RootImpl implements PermissionCondition {
}
