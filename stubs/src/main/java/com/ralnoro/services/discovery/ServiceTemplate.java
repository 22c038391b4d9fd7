/* Stand-in for the vendor platform's discovery template: the interfaces and attributes a wanted service must have (see README, "Stand-ins"). */
package com.ralnoro.services.discovery;

import com.ralnoro.services.ServiceAttributeInterface;

import java.util.Arrays;

public class ServiceTemplate {
	private final Class[] serviceTypes;
	private final ServiceAttributeInterface[] attributes;

	public ServiceTemplate(Class[] serviceTypes) {
		this(serviceTypes, null);
	}

	public ServiceTemplate(Class[] serviceTypes, ServiceAttributeInterface[] attributes) {
		this.serviceTypes = serviceTypes == null ? new Class[0] : serviceTypes.clone();
		this.attributes = attributes == null ? new ServiceAttributeInterface[0] : attributes.clone();
	}

	/** Whether the service implements every type and has an attribute meeting each attribute of the template. */
	boolean matches(Object service, ServiceAttributeInterface[] serviceAttributes) {
		for (Class type : serviceTypes) {
			if (type != null && !type.isInstance(service)) {
				return false;
			}
		}
		for (ServiceAttributeInterface wanted : attributes) {
			boolean found = false;
			for (ServiceAttributeInterface has : serviceAttributes) {
				found |= wanted == null || wanted.matches(has);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "ServiceTemplate" + Arrays.toString(serviceTypes) + Arrays.toString(attributes);
	}
}
