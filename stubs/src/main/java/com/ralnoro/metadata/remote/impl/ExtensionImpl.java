/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ExtensionImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Extension;

public class ExtensionImpl extends RootImpl implements Extension {
}
