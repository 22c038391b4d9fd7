/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): TransformationImpl_Stub (the client-side class of a Transformation). */
package com.ralnoro.metadata.remote.impl;

public class TransformationImpl_Stub extends TransformationImpl {
}
