/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PropertyImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Property;

public class PropertyImpl extends RootImpl implements Property {
}
