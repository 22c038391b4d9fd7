package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The basic resource made for each physical resource, and back; both kept by identity.
 */
public class PhysicalResourceToBasicResourceMapping {

	private final Map<BasicResource, PhysicalResource> _basicToPhysical = new IdentityHashMap<BasicResource, PhysicalResource>();

	private final Map<PhysicalResource, BasicResource> _physicalToBasic = new IdentityHashMap<PhysicalResource, BasicResource>();

	public void addMapping(BasicResource basicResource, PhysicalResource physicalResource) {
		_basicToPhysical.put(basicResource, physicalResource);
		_physicalToBasic.put(physicalResource, basicResource);
	}

	/**
	 * @return the basic resource made for physicalResource, or null
	 */
	public BasicResource getSourceObject(PhysicalResource physicalResource) {
		return _physicalToBasic.get(physicalResource);
	}

	/**
	 * @return the physical resource basicResource was made for, or null
	 */
	public PhysicalResource getTargetObject(BasicResource basicResource) {
		return _basicToPhysical.get(basicResource);
	}
}
