/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ColumnImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Column;

public class ColumnImpl extends RootImpl implements Column {
}
