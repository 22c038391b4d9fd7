/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): LevelImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Level;

public class LevelImpl extends RootImpl implements Level {
}
