/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): TCPIPConnection, a TCP/IP connection. */
package com.ralnoro.metadata.remote;

public interface TCPIPConnection extends SASClientConnection {
}
