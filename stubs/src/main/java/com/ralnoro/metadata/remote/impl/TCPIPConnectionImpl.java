/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): TCPIPConnectionImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.TCPIPConnection;

public class TCPIPConnectionImpl extends RootImpl implements TCPIPConnection {
}
