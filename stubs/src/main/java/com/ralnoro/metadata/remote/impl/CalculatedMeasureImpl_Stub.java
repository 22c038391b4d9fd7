/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): CalculatedMeasureImpl_Stub (the client-side class of a CalculatedMeasure). */
package com.ralnoro.metadata.remote.impl;

public class CalculatedMeasureImpl_Stub extends CalculatedMeasureImpl {
}
