/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): CubeImpl_Stub (the client-side class of a Cube). */
package com.ralnoro.metadata.remote.impl;

public class CubeImpl_Stub extends CubeImpl {
}
