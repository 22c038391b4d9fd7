/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ServerContextImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.ServerContext;

public class ServerContextImpl extends RootImpl implements ServerContext {
}
