/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): CubeImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Cube;

public class CubeImpl extends RootImpl implements Cube {
}
