/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): SASLibraryImpl_Stub (the client-side class of a SASLibrary). */
package com.ralnoro.metadata.remote.impl;

public class SASLibraryImpl_Stub extends SASLibraryImpl {
}
