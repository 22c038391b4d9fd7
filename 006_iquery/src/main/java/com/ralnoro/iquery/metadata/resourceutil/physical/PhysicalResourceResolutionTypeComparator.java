package com.ralnoro.iquery.metadata.resourceutil.physical;

/**
 * Orders physical resources by their type and then by label: the comparator that
 * {@link PhysicalResourceObjectRelationshipUtility2} holds, under the name the model's resource
 * replacement uses.
 */
public class PhysicalResourceResolutionTypeComparator
		extends PhysicalResourceObjectRelationshipUtility2.PhysicalResourceResolutionTypeComparator {
}
