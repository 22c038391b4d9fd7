/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PhysicalTableImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.PhysicalTable;

public class PhysicalTableImpl extends RootImpl implements PhysicalTable {
}
