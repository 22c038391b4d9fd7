/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ServiceType, a service type. */
package com.ralnoro.metadata.remote;

public interface ServiceType extends PrimaryType {}
