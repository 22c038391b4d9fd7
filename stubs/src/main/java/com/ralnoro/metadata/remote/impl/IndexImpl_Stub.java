/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): IndexImpl_Stub (the client-side class of a Index). */
package com.ralnoro.metadata.remote.impl;

public class IndexImpl_Stub extends IndexImpl {
}
