/* Stand-in for the vendor platform's discovery service: the registry of the services running in the process (see README, "Stand-ins"). */
package com.ralnoro.services.discovery;

import com.ralnoro.services.ServiceAttributeInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds services by the interfaces they implement and the attributes they were registered with.
 * The platform services register here when they start (see CorePlatformServices).
 */
public class DiscoveryService implements LocalDiscoveryServiceInterface {
	private static final DiscoveryService DEFAULT = new DiscoveryService();

	private final List<Object[]> services = new ArrayList<Object[]>();

	public static DiscoveryService defaultInstance() {
		return DEFAULT;
	}

	/** Registers the service; a service registered before keeps its attributes and gets the new ones too. */
	public synchronized void addService(Object service, ServiceAttributeInterface[] attributes) {
		List<ServiceAttributeInterface> all = new ArrayList<ServiceAttributeInterface>();
		for (Object[] entry : services) {
			if (entry[0] == service) {
				all.addAll(java.util.Arrays.asList((ServiceAttributeInterface[]) entry[1]));
			}
		}
		if (attributes != null) {
			all.addAll(java.util.Arrays.asList(attributes));
		}
		removeService(service);
		services.add(new Object[] { service, all.toArray(new ServiceAttributeInterface[0]) });
	}

	public synchronized void removeService(Object service) {
		services.removeIf(entry -> entry[0] == service);
	}

	public synchronized Object findService(ServiceTemplate template) throws ServiceNotAvailableException {
		for (Object[] entry : services) {
			if (template.matches(entry[0], (ServiceAttributeInterface[]) entry[1])) {
				return entry[0];
			}
		}
		throw new ServiceNotAvailableException("No service is available for " + template);
	}

	@Override
	public synchronized String toString() {
		StringBuilder text = new StringBuilder("DiscoveryService[");
		for (Object[] entry : services) {
			text.append(text.charAt(text.length() - 1) == '[' ? "" : ", ").append(entry[0].getClass().getName());
		}
		return text.append(']').toString();
	}
}
