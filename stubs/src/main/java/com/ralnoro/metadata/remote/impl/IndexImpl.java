/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): IndexImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Index;

public class IndexImpl extends RootImpl implements Index {
}
