/*
 * Links one physical resource and its chain of ancestors to the basic resources a shared manager
 * has mapped to them, and builds a chain of replacement mediators over those basic resources. The
 * constructor collects the main resource and, unless global replacement is on, each ancestor below
 * the first top-level object. Each collected resource that has a mapped basic resource is recorded
 * in a local two-way mapping, and this object registers itself with the manager. Lookups are
 * limited to the collected resources. The mediator list is built on first request and then reused.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility2;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager2;
import com.ralnoro.iquery.metadata.resourceutil.ReferenceToBasicResourceMapping2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * This class maps an originating model resource with a
 *  BasicResource that is mapped to it as well as the hierarchy of
 *  replacment BasicResource objects that were created to resolve the
 *  basic resource mapping to a replacmnet external resource.
 */
public class OriginatingPhysicalResourceToBasicMapping2 implements ReferenceToBasicResourceMapping2 {
		
	private PhysicalResource _mainResourceObject = null;
	
	/**
	 * Ordered from the highest collected ancestor down to the main resource, which is last.
	 */
	private LinkedList _objects = null;
	
	private PhysicalResourceObjectRelationshipUtility2 _modelRelationships = null;
	
	/**
	 * Stored with the basic resource as source and the physical resource as target, so
	 * getSourceObject finds a basic resource and getTargetObject finds a physical one.
	 */
	private PhysicalResourceToBasicResourceMapping _omaToBasicResourceMapping = null;
	
	private ModelResourceToBasicResourcelMappingManager2 _mappingMgr = null;
	
	boolean _useGlobalReplacement = false;
	
	BasicResourceRelationshipUtility2 _basicResourceRelationships = null;
	
	BasicResourceReplacementMapping 	_replacementResourceToResourceMappings = null;
	
	/**
	 * Stays null until a mediator getter first builds it; after that it is never rebuilt, so later
	 * mapping changes do not reach it.
	 */
	List _mediatorList = null;
	
	private Logger _logger = null;
		
	/**
	 * This class maps an originating model resource with a
	 * BasicResource that is mapped to it as well as the hierarchy of
	 * replacment BasicResource objects that were created to resolve the
	 * basic resource mapping to a replacment external resource.
	 *
	 * @param mainResourceObject
	 * @param modelRelationships
	 * @param mappingMgr
	 * @param loRelationUtility
	 * @param loToLoMapping
	 * @param useGlobalReplacement
	 * @param logger
	 * @throws MetadataException
	 */
	public OriginatingPhysicalResourceToBasicMapping2(PhysicalResource mainResourceObject,
			PhysicalResourceObjectRelationshipUtility2 modelRelationships,
			ModelResourceToBasicResourcelMappingManager2 mappingMgr,
			BasicResourceRelationshipUtility2 loRelationUtility,
			BasicResourceReplacementMapping loToLoMapping, 
			boolean useGlobalReplacement, Logger logger) throws MetadataException {
		_mainResourceObject = mainResourceObject;
		_modelRelationships = modelRelationships;
		_mappingMgr = mappingMgr;
		_useGlobalReplacement = useGlobalReplacement;
		
		_omaToBasicResourceMapping = new PhysicalResourceToBasicResourceMapping();
		_basicResourceRelationships = loRelationUtility;
		_replacementResourceToResourceMappings = loToLoMapping;
		
		_objects = new LinkedList();
		_logger = logger;
		
		// With global replacement on, only the main resource is collected.
		if(_mainResourceObject != null) {
			_objects.add(_mainResourceObject);
		}
		
		// The main resource must be mapped here, before the ancestor walk, so it is mapped even
		// when the walk is skipped.
		geBasicResourceMapping(_mainResourceObject);
		
		addRelationshipObjects(_mainResourceObject);
		
	}

	/**
	 * @param resourceObject
	 * @throws MetadataException 
	 */
	private void addRelationshipObjects(PhysicalResource resourceObject) throws MetadataException {
		// Example: main M has parent P, and P's parent is a cube, which counts as top-level. P
		// goes to the front, giving [P, M]. The recursion from P stops at the cube.
		if(!_useGlobalReplacement) {
			if(_modelRelationships.hasParent(resourceObject)) {
				PhysicalResource parent = _modelRelationships.getParent(resourceObject);
				if(parent != null && !_modelRelationships.isTopLevelObject(parent)) {
					_objects.addFirst(parent);
					geBasicResourceMapping(parent);
					addRelationshipObjects(parent);
				}	
			}
			// Guards against a second copy of a resource that is already in the list, such as the
			// main resource added by the constructor.
			if(!_objects.contains(resourceObject)) {
				_objects.addFirst(resourceObject);
			}
		}		
	}

	/**
	 * @param resourceObject
	 * @throws MetadataException 
	 */
	private void geBasicResourceMapping(PhysicalResource resourceObject) throws MetadataException {
		BasicResource basicResource = _mappingMgr.getMappedBasicResource(resourceObject);
		if(basicResource != null) {
			// Only resources the manager already maps are recorded. Unmapped ones stay in _objects
			// without an entry.
			_omaToBasicResourceMapping.addMapping(basicResource, resourceObject);
			// The whole mapping object is registered again for each resource that is found, not
			// once per mapping.
			_mappingMgr.addMapping(this);			
		}		
	}

	/*
	 * @see com.ralnoro.iquery.metadata.resourceutil.ReferenceToBasicResourceMapping2#getMainReferenceObject()
	 */
	@Override
	public Object getMainReferenceObject() {
		return _mainResourceObject;
	}

	/*
	 * @see com.ralnoro.iquery.metadata.resourceutil.ReferenceToBasicResourceMapping2#getReferenceObjects()
	 */
	@Override
	public List getReferenceObjects() {
		return Collections.unmodifiableList(_objects);
	}
	
	public BasicResource getBasicResource(PhysicalResource omaResource) {
		BasicResource returnObject = null;
		
		// Resources outside the collected chain give null even if the local mapping could resolve
		// them.
		if(_objects.contains(omaResource)) {
			returnObject = _omaToBasicResourceMapping.getSourceObject(omaResource);
		}
		
		return returnObject;
	}

	/*
	 * @see com.ralnoro.iquery.metadata.resourceutil.ReferenceToBasicResourceMapping2#getBasicResources()
	 */
	@Override
	public List getBasicResources() {
		List returnList = new ArrayList();
		
		Iterator iter = _objects.iterator();
		while(iter.hasNext()) {
			PhysicalResource omaObject = (PhysicalResource)iter.next();
			// Gives one entry per collected resource in list order, including whatever the mapping
			// returns for a resource with no basic resource.
			BasicResource basicResource = _omaToBasicResourceMapping.getSourceObject(omaObject);
			returnList.add(basicResource);
		}
		
		return returnList;
	}

	/*
	 * @see com.ralnoro.iquery.metadata.resourceutil.ReferenceToBasicResourceMapping2#getReferenceObject(com.ralnoro.iquery.metadata.resourceutil.BasicResource)
	 */
	@Override
	public Object getReferenceObject(BasicResource basicResource) {
		return _omaToBasicResourceMapping.getTargetObject(basicResource);
	}

	/*
	 * @see com.ralnoro.iquery.metadata.resourceutil.ReferenceToBasicResourceMapping2#getMainBasicResource()
	 */
	@Override
	public BasicResource getMainBasicResource() {
		// getMainReferenceObject returns Object, so this calls the Object overload, which checks
		// the type and gives null for a null main resource.
		return getBasicResource(getMainReferenceObject());
	}

	/*
	 * @see com.ralnoro.iquery.metadata.resourceutil.ReferenceToBasicResourceMapping2#getBasicResource(java.lang.Object)
	 */
	@Override
	public BasicResource getBasicResource(Object referenceObject) {
		BasicResource returnValue = null;
		if(referenceObject instanceof PhysicalResource) {
			returnValue = getBasicResource((PhysicalResource)referenceObject);
		}
		return returnValue;
	}
	
	/**
	 * This is a helper method for quick access to the ReplacementMediator
	 * for this mapping.
	 * 
	 * @return ReplacementMediator for the tail (top most) logical object
	 */
	@Override
	public ReplacementMediator2 getMediator() {
		if(_mediatorList == null) {
			populateMediatorList();
		}
		
		int numOfMediators = _mediatorList.size();
		// The last entry is the mediator built from the last basic resource after the type sort.
		return (numOfMediators == 0) 
				? null 
				: (ReplacementMediator2)_mediatorList.get(numOfMediators - 1);
	}
	
	public List getMediatorList() {
		if(_mediatorList == null) {
			populateMediatorList();
		}
		
		// This is the internal list itself, so changes made by callers affect getMediator.
		return _mediatorList;
	}
	
	/**
	 * This method populates the internal mediator list
	 */
	private void populateMediatorList() {
		// The list is assigned before the empty check, so an empty result is also reused and never
		// rebuilt.
		_mediatorList = new ArrayList();
		
		List basicResources = getBasicResources();
		
		//sort by type
		Collections.sort(basicResources, _basicResourceRelationships.getTypeComparator());
		
		int numOfbrs = basicResources.size();
		if(numOfbrs == 0) {
			return;
		}
		
		BasicResource last = (BasicResource)basicResources.get(numOfbrs - 1);
		PhysicalResource lastReplacementObj = (PhysicalResource)getReferenceObject(last);
		// Every mediator gets the type of the last sorted resource's physical object as its
		// originating type, plus its own resource's type.
		ExternalResourceType originatingType = ExternalResourceType.getType(lastReplacementObj);
		
		BasicResourceReplacementMediator2 lastMediator = null;
		for(int index = 0; index < numOfbrs; index++) {
			BasicResource lo = (BasicResource)basicResources.get(index);
			PhysicalResource pResource = (PhysicalResource)getReferenceObject(lo);
			ExternalResourceType type = ExternalResourceType.getType(pResource);
			
			BasicResourceReplacementMediator2 mediator = 
				BasicResourceReplacementMediator2.getInstance(originatingType, 
					lo, _basicResourceRelationships, 
					_replacementResourceToResourceMappings, 
					type, 
					_mappingMgr, _logger);
			
			_mediatorList.add(mediator);
			
			// Each mediator becomes the child of the one before it. For sorted [A, B, C], A holds
			// B, B holds C, and getMediator returns C's mediator.
			if(lastMediator != null) {
				lastMediator.addChildMediator(mediator);				
			}
				
			lastMediator = mediator;
		}
	}

}
