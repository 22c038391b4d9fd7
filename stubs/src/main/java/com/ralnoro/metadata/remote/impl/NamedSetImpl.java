/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): NamedSetImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.NamedSet;

public class NamedSetImpl extends RootImpl implements NamedSet {
}
