/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): DirectoryImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Directory;

public class DirectoryImpl extends RootImpl implements Directory {
}
