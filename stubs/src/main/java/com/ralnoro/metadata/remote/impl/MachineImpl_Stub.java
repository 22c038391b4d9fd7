/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MachineImpl_Stub (the client-side class of a Machine). */
package com.ralnoro.metadata.remote.impl;

public class MachineImpl_Stub extends MachineImpl {
}
