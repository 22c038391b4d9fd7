/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MeasureImpl_Stub (the client-side class of a Measure). */
package com.ralnoro.metadata.remote.impl;

public class MeasureImpl_Stub extends MeasureImpl {
}
