/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PropertyTypeImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.PropertyType;

public class PropertyTypeImpl extends RootImpl implements PropertyType {
}
