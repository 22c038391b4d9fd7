/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): TextStoreImpl_Stub (the client-side class of a TextStore). */
package com.ralnoro.metadata.remote.impl;

public class TextStoreImpl_Stub extends TextStoreImpl {
}
