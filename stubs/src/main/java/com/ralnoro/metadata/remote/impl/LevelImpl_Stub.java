/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): LevelImpl_Stub (the client-side class of a Level). */
package com.ralnoro.metadata.remote.impl;

public class LevelImpl_Stub extends LevelImpl {
}
