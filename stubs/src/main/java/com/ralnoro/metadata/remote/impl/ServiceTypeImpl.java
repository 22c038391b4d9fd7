/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ServiceTypeImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.ServiceType;

public class ServiceTypeImpl extends RootImpl implements ServiceType {
}
