/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): AccessControlEntryImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.AccessControlEntry;

public class AccessControlEntryImpl extends RootImpl implements AccessControlEntry {
}
