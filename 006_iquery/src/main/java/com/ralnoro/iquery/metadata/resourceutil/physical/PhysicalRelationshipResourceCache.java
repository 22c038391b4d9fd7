package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.physical.PhysicalResource;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The child resources of each resource, per kind of child, once they have been looked up.
 * Parents and kinds are kept by identity, so Level and QualifiedLevel, or Measure and
 * CalculatedMeasure, are separate kinds; a null parent or kind is a key like any other.
 */
class PhysicalRelationshipResourceCache {

	private final Map<PhysicalResource, Map<ExternalResourceType, List>> _children = new IdentityHashMap<PhysicalResource, Map<ExternalResourceType, List>>();

	/**
	 * @return the children of parent of the given kind, or null if they were not looked up yet
	 */
	List get(PhysicalResource parent, ExternalResourceType type) {
		Map<ExternalResourceType, List> byType = _children.get(parent);
		return byType == null ? null : byType.get(type);
	}

	void put(PhysicalResource parent, ExternalResourceType type, List children) {
		Map<ExternalResourceType, List> byType = _children.get(parent);
		if (byType == null) {
			byType = new IdentityHashMap<ExternalResourceType, List>();
			_children.put(parent, byType);
		}
		byType.put(type, children);
	}
}
