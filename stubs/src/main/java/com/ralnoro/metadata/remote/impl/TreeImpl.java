/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): TreeImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Tree;

public class TreeImpl extends RootImpl implements Tree {
}
