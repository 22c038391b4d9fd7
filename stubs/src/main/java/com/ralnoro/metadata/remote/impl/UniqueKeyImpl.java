/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): UniqueKeyImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.UniqueKey;

public class UniqueKeyImpl extends RootImpl implements UniqueKey {
}
