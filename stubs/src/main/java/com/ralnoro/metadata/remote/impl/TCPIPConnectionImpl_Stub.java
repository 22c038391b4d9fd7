/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): TCPIPConnectionImpl_Stub (the client-side class of a TCPIPConnection). */
package com.ralnoro.metadata.remote.impl;

public class TCPIPConnectionImpl_Stub extends TCPIPConnectionImpl {
}
