/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): LogicalServerImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.LogicalServer;

public class LogicalServerImpl extends RootImpl implements LogicalServer {
}
