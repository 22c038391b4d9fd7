/*
 * Keeps lookups between BasicResource objects and physical resources. addMapping stores a
 * reference mapping tree under its main basic resource and groups that resource by physical type,
 * with QualifiedLevel filed under Level. getMappedBasicResource looks in the pair cache first,
 * then in the type group, and otherwise creates a new BasicResource; whichever it finds is then
 * cached. getPhysicalResourceMapping goes the other way: it uses the stored tree when one exists
 * and the cache when none does.
 */
package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.metadata.resourceutil.physical.PhysicalResourceObjectRelationshipUtility2;
import com.ralnoro.iquery.metadata.resourceutil.physical.PhysicalResourceToBasicResourceMapping;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ModelResourceToBasicResourcelMappingManager2 {

	/**
	 * Keyed by object identity, not equals, from each main BasicResource to the tree that supplied
	 * it.
	 */
	Map _internalMapping = new IdentityHashMap();

	/**
	 * Insertion-ordered sets of main basic resources keyed by physical type, with QualifiedLevel
	 * entries stored under Level.
	 */
	private Map	 _internalMappingByType = new IdentityHashMap();

	SessionContextInterface _session = null;

	/**
	 * Pairs resolved by getMappedBasicResource, used both as its first lookup and as the fallback
	 * for getPhysicalResourceMapping.
	 */
	PhysicalResourceToBasicResourceMapping	_resourceToBasicResourceMapping =
		new PhysicalResourceToBasicResourceMapping();

	PhysicalResourceObjectRelationshipUtility2 _relationshipUtility = null;

	public ModelResourceToBasicResourcelMappingManager2(SessionContextInterface session,
	                                                    PhysicalResourceObjectRelationshipUtility2 relationships) {
		_session = session;

		_relationshipUtility = relationships;
	}

	/**
	 * A resource registered through addMapping is resolved only through its tree, giving null if
	 * the tree's reference object is not a PhysicalResource; the cache is consulted only when no
	 * tree is stored.
	 */
	public PhysicalResource getPhysicalResourceMapping(BasicResource basicResource) {
		PhysicalResource returnObj = null;
		ReferenceToBasicResourceMapping2 mapping =
			(ReferenceToBasicResourceMapping2)_internalMapping.get(basicResource);
		if (mapping != null) {
			Object referenceObject = mapping.getReferenceObject(basicResource);
			if (referenceObject instanceof PhysicalResource)
				returnObj = (PhysicalResource)referenceObject;
		} else
			returnObj = _resourceToBasicResourceMapping.getTargetObject(basicResource);
		return returnObj;
	}

	/**
	 * Scans the group for the input's type in insertion order and stops at the first match;
	 * returns null when no group exists for that type.
	 */
	private BasicResource getBasicResourceMapping(PhysicalResource in) throws MetadataException {
		BasicResource returnValue = null;
		ExternalResourceType inType = ExternalResourceType.getType(in);
		if (inType == ExternalResourceType.QualifiedLevel)
			inType = ExternalResourceType.Level;
		Collection resources = (Collection)_internalMappingByType.get(inType);
		if (resources != null) {
			for (Iterator itRes = resources.iterator(); itRes.hasNext() && returnValue == null; ) {
				BasicResource key = (BasicResource)itRes.next();
				PhysicalResource res = getPhysicalResourceMapping(key);
				// A match needs both the relationship utility's equality test and an identical
				// runtime class.
				if (res != null
					&& _relationshipUtility.isEqual(in,res,true) && res.getClass() == in.getClass())
					returnValue = key;
			}
		}
		return returnValue;
	}

	public Collection getBasicResourceForType(ExternalResourceType type) {
		ExternalResourceType inType = type;
		if (inType == ExternalResourceType.QualifiedLevel)
			inType = ExternalResourceType.Level;

		// Returns null for a type that was never added, otherwise the stored set itself.
		return (Collection)_internalMappingByType.get(inType);
	}

	public BasicResource addMapping(ReferenceToBasicResourceMapping2 tree) {
		BasicResource returnObject = null;

		returnObject = tree.getMainBasicResource();
		// An IdentityHashMap accepts a null key, so a tree with no main resource is still stored,
		// under null, but is never grouped by type.
		_internalMapping.put(returnObject, tree);
		if (returnObject != null) {
			ExternalResourceType type = returnObject.getPhysicalResourceType();
			if (type == ExternalResourceType.QualifiedLevel)
				type = ExternalResourceType.Level;
			Object value = _internalMappingByType.get(type);
			if (value == null) {
				value = new LinkedHashSet();
				_internalMappingByType.put(type, value);
			}
			((LinkedHashSet)value).add(returnObject);
		}
		return returnObject;
	}

	public ReferenceToBasicResourceMapping2  getReferenceToBasicResourceMapping(BasicResource br) {
		ReferenceToBasicResourceMapping2 mapping = null;
		if (br != null)
			mapping = (ReferenceToBasicResourceMapping2)_internalMapping.get(br);
		return mapping;
	}

	public BasicResource getMappedBasicResource(PhysicalResource omaResource) throws MetadataException {
		// Order of lookup: cache, then a scan of registered resources, then a new BasicResource.
		BasicResource returnObj = _resourceToBasicResourceMapping.getSourceObject(omaResource);
		if (returnObj == null) {
			returnObj = getBasicResourceMapping(omaResource);
			if (returnObj == null)
				returnObj = getNewBasicResource(omaResource);
			// Records the pair so a later call for this resource can be answered by
			// getSourceObject.
			_resourceToBasicResourceMapping.addMapping(returnObj,omaResource);
		}
		return returnObj;
	}

	public BasicResource getNewBasicResource(PhysicalResource resourceObject) throws MetadataException {
		return new  BasicResource(resourceObject);
	}

	public PhysicalResourceObjectRelationshipUtility2 getRelationshipUtility() {
		return _relationshipUtility;
	}

	/**
	 * Null results are skipped, so the list can be shorter than the input and positions may not
	 * line up.
	 */
	public List<BasicResource> getMappedBasicResources(List<? extends PhysicalResource>  physicalList) throws MetadataException {
		ArrayList<BasicResource> returnList = new ArrayList<BasicResource>(physicalList.size());
		for (PhysicalResource pr : physicalList) {
			BasicResource li = getMappedBasicResource(pr);
			if (li != null)
				returnList.add(li);
		}
		return returnList;
	}

}
