/*
 * Builds, once at construction, a lookup from each replacement mediator to the physical resource
 * that should stand in for its source. The constructor walks the manager's mediated resource
 * lists. For each list, addMappings registers the chosen mediator after recursively registering
 * its parent chain, so a parent's target is already in _brrmToTargetMapping when a child needs it
 * for an unresolved target. A target comes from the mediator's replacement object or from a shared
 * unresolved placeholder, and otherwise falls back to the source resource. Global mediators are
 * also copied into a second map, and the public queries only read these maps.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.MediatedResourceManager2;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Map all the known physical resources for a deployment into a mapping between
 * source physical resource and the target physical resource.
 */
public class PhysicalResourceTargetInformation2
{
	/**
	 * Global mediators only, each with the same target as in _brrmToTargetMapping; filled after
	 * the mediator has been mapped.
	 */
	private Map _globalMappings = new LinkedHashMap();
	/**
	 * Unresolved placeholder resources keyed by their BasicResourceUnresolvedTarget2 descriptor,
	 * so mediators whose descriptors are equal share one placeholder.
	 */
	private Map _unresolvedResourceMapping = new LinkedHashMap();
	/**
	 * Every mediator reached, including parents that are not themselves in the manager's lists,
	 * mapped to its target; insertion order puts parents before their children.
	 */
	private Map _brrmToTargetMapping = new LinkedHashMap();

	private MediatedResourceManager2 _mediatedResourceManager	= null;
	private Logger	_logger = null;

	private static final Logger _prLogger = LogManager.getLogger(PhysicalResourceTargetInformation2.class);

	PhysicalResourceTargetInformation2(MediatedResourceManager2 mrm, Logger logger) throws MetadataException
	{
		_mediatedResourceManager = mrm;
		_logger = logger;

		List mediatedResources = _mediatedResourceManager.getMediatedResourceList();
		Iterator iter = mediatedResources.iterator();
		while(iter.hasNext())
		{
			List mediatedResourceList = (List)iter.next();
			// only the last element of each mediated resource list is mapped
			BasicResourceReplacementMediator2 brrm = (BasicResourceReplacementMediator2)mediatedResourceList.get(mediatedResourceList.size() - 1);

			addMappings(brrm);

			// Must follow addMappings, because addGlobalMapping reads the target that call stored.
			if (brrm.isGlobalReplacementMediator())  // Add global mapping as well
			{
				addGlobalMapping(brrm);
			}
		}
	}

	private void addGlobalMapping(BasicResourceReplacementMediator2 brrm) throws MetadataException
	{
		PhysicalResource target = (PhysicalResource)_brrmToTargetMapping.get(brrm);
		_globalMappings.put(brrm, target);
	}


	/**
	 * Recursing into the parent climbs the whole ancestor chain, so the root is stored first; a
	 * null parent ends the climb.
	 */
	private void addParentMappings(BasicResourceReplacementMediator2 brrm) throws MetadataException
	{
		if (brrm != null)
		{
            addMappings(brrm.getParent());
		}
	}

	private void addMappings(BasicResourceReplacementMediator2 brrm) throws MetadataException
	{
		if (brrm != null)
		{
            addParentMappings(brrm);
			// A mediator shared by several chains is resolved only once, keeping a single target
			// per mediator.
			if (_brrmToTargetMapping.get(brrm) == null)  // don't put twice
			{
				PhysicalResource target = getTargetPhysicalResource(brrm);
				_brrmToTargetMapping.put(brrm, target);
			}
		}
	}

	/**
	 * Picks the target by case. A matched mediator yields its replacement's physical resource. An
	 * unmatched one yields an unresolved placeholder only when it is global, not logical and asks
	 * for one. In every other case, or when the replacement has no physical resource, the source
	 * resource itself is returned.
	 */
	private PhysicalResource getTargetPhysicalResource(BasicResourceReplacementMediator2 brrm) throws MetadataException
	{
		PhysicalResource target = null;
		PhysicalResource source = brrm.getSourceObject().getPhysicalResource();
		if (brrm.isUnmatched())
		{
			// Only create an unresolved object if this is a resource replacement mediator that has a global mapping
			// and is not a logical resource that was replaced by another logical resource
			// and the mediator wants the object created
			if (brrm.isGlobalReplacementMediator()
			&& !(brrm instanceof LogicalResourceReplacementMediator2)
			&& brrm.isUnresolvedTargetNeeded())
			{
				if(_prLogger.isDebugEnabled())
				{
					_prLogger.debug("Created unresolved resource for: " + source);
				}

				// use unresolved target as replacement
				PhysicalResource targetParent = getTargetParent(brrm);
				BasicResourceUnresolvedTarget2 targetDesc = new BasicResourceUnresolvedTarget2(brrm, targetParent);

				PhysicalResource unresolvedResource = (PhysicalResource)_unresolvedResourceMapping.get(targetDesc);  // don't put twice

				// First time this descriptor is seen: take its resource and link it to the parent
				// target before caching it.
				if (unresolvedResource == null)
				{
					unresolvedResource = targetDesc.getResource();
					populateUnresolvedObject(source, unresolvedResource, targetParent);
					_unresolvedResourceMapping.put(targetDesc, unresolvedResource);
				}

				target = unresolvedResource;
			}
		}
		else
		{
			target = brrm.getReplacementObject().getPhysicalResource();
		}

		if (target == null)	 		// not handled
		{
			if(_prLogger.isDebugEnabled())
			{
				_prLogger.debug("No target for BRRM (" + brrm.toString() + ")");
			}

			target = source;
		}

		return target;
	}

	/**
	 * Copies properties from the source and links the placeholder both ways with the parent
	 * target; with no parent target nothing is set. Both resources must implement
	 * ResourceRelationshipInterface, or the casts throw.
	 */
	private void populateUnresolvedObject(PhysicalResource sourceResource, PhysicalResource targetResource, PhysicalResource targetResourceParent) throws MetadataException
	{
		if (targetResourceParent != null) // unresolved target has a parent
		{
			((ResourceRelationshipInterface) targetResource).setUnresolvedProperties(sourceResource);
            ((ResourceRelationshipInterface) targetResource).setUnresolvedParentResource(targetResourceParent);
            ((ResourceRelationshipInterface) targetResourceParent).addUnresolvedChildResource(targetResource);
		}

		if (targetResource instanceof JFSStoredProcess)
		{
		}
	}

	/**
	 * Returns null when the mediator has no parent, or when the parent is unmatched and has no
	 * stored target. A replacement found here is cached in _brrmToTargetMapping, so a later
	 * addMappings call for that parent skips it.
	 */
	private PhysicalResource getTargetParent(BasicResourceReplacementMediator2 brrm)  throws MetadataException
	{
		PhysicalResource targetParent = null;
		BasicResourceReplacementMediator2 brrmParent = brrm.getParent();
		if (brrmParent != null)
		{
			targetParent= (PhysicalResource)_brrmToTargetMapping.get(brrmParent);
			if (targetParent == null)
			{
				if (!brrm.getParent().isUnmatched())
				{
					BasicResource br = brrmParent.getReplacementObject();
					if (br != null)
					{
						targetParent = br.getPhysicalResource();
					}
				}
				if (targetParent != null)
				{
					_brrmToTargetMapping.put(brrmParent, targetParent);// remember for next time
				}
			}
		}
		return targetParent;
	}

	/**
	 * Returns a copy, so changing the list does not alter the mapping; the order follows the map's
	 * insertion order, as in getTargets.
	 */
	public List getSources()
	{
		List sources = new ArrayList(_brrmToTargetMapping.keySet());
		return sources;
	}

	public List getTargets()
	{
		List targets = new ArrayList(_brrmToTargetMapping.values());
		return targets;
	}

	/**
	 * Null means no target is stored for this mediator.
	 */
	public PhysicalResource getTarget(ReplacementMediator2 source)
	{
		return (PhysicalResource)_brrmToTargetMapping.get(source);
	}

	public boolean isReplaced(ReplacementMediator2 source)
	{
		return getTarget(source) != null;
	}

	/**
	 * Scans the mapped mediators for one whose source resource equals the argument, and stops at
	 * the first such mediator that has a target.
	 */
	public boolean isReplaced(PhysicalResource source)
	{
		boolean replaced = false;

		List sources = getSources();
		Iterator iter = sources.iterator();
		while(iter.hasNext() && !replaced)
		{
			BasicResourceReplacementMediator2 mediator = (BasicResourceReplacementMediator2)iter.next();
			if (mediator.getSourceObject().getPhysicalResource().equals(source))
			{
				replaced = isReplaced(mediator);
			}
		}
		return replaced;
	}


	/**
	 * Returns the internal map itself, so changes made by a caller affect later global lookups.
	 */
	public Map getGlobalMediators()
	{
		return _globalMappings;
	}

	public PhysicalResource getGlobalMapping(ReplacementMediator2 source)
	{
		PhysicalResource target = (PhysicalResource)_globalMappings.get(source);
		return target;
	}

	public boolean isGloballyReplaced(ReplacementMediator2 source)
	{
		return _globalMappings.get(source) != null;
	}


	/**
	 * Returns a source/target mapping for every unique physical resource
	 * (not in the global mapping) defined in the deployment
	 */
	public Map getUniqueNonGlobalMappings()
	{
		// Keyed by object identity, so two distinct mediators that are equal still get separate
		// entries.
		Map returnValue = new IdentityHashMap();

		List sources = getSources();
		Iterator iter = sources.iterator();
		while(iter.hasNext())
		{
			ReplacementMediator2 source = (ReplacementMediator2) iter.next();
			if(!isGloballyReplaced(source))
			{
				PhysicalResource target = getTarget(source);
				if(target != null)
					returnValue.put(source, target);
			}
		}
		return returnValue;
	}

	/**
	 * Values added through this method are lists. A missing key gets a new one-element list, and
	 * an existing list gains the value only if absent. A non-list value already present is
	 * replaced by the plain value when different: key k mapped to "a", after adding "b", maps to
	 * "b" and not to a list.
	 */
	public static void addToMappingIfNotExist(Object key, Object value, Map mapping)
	{
		Object mappedValue = mapping.get(key);
		if(mappedValue == null)
		{
			ArrayList values = new ArrayList();
			values.add(value);
			mapping.put(key, values);
		}
		else
		{
			if(mappedValue instanceof List)
			{
				List mappedList = (List) mappedValue;
				if(!mappedList.contains(value))
					mappedList.add(value);
			}
			else
			{
				if(!mappedValue.equals(value))
					mapping.put(key, value);
			}
		}
	}
}
