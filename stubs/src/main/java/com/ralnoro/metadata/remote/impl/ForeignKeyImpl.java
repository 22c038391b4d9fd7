/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ForeignKeyImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.ForeignKey;

public class ForeignKeyImpl extends RootImpl implements ForeignKey {
}
