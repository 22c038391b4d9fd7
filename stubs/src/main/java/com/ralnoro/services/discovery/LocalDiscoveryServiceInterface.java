/* Stand-in for the vendor platform's in-process discovery service interface (see README, "Stand-ins"). */
package com.ralnoro.services.discovery;

import com.ralnoro.services.ServiceAttributeInterface;

public interface LocalDiscoveryServiceInterface extends DiscoveryServiceInterface {
	/** Registers a service under its attributes, so findService can return it. */
	void addService(Object service, ServiceAttributeInterface[] attributes);

	/** Removes a registered service. */
	void removeService(Object service);
}
