/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): SASClientConnectionImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.SASClientConnection;

public class SASClientConnectionImpl extends RootImpl implements SASClientConnection {
}
