/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): VariableImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Variable;

public class VariableImpl extends RootImpl implements Variable {
}
