/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MachineImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Machine;

public class MachineImpl extends RootImpl implements Machine {
}
