/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PropertySetImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.PropertySet;

public class PropertySetImpl extends RootImpl implements PropertySet {
}
