/* Stand-in for the vendor platform's service attribute: a property a service is registered with, that a discovery template can ask for (see README, "Stand-ins"). */
package com.ralnoro.services;

public interface ServiceAttributeInterface {
	/** Whether this attribute, used in a template, is met by the given attribute of a service. */
	boolean matches(ServiceAttributeInterface serviceAttribute);
}
