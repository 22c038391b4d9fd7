package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility2;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager2;
import com.ralnoro.iquery.metadata.resourceutil.ObjectReplacementInterface;
import com.ralnoro.metadata.remote.CMetadata;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performing the replacement object determination.
 * 
 * Description:
 * Each mediator wraps a source BasicResource and keeps a list of potential
 * replacement objects for it.
 *  - to get the currently selected replacement object, we use a getter method with an internal
 *    index which is an index into the potential replacement object list.
 *  - the returned object could be null or could be one of the entries in the list;
 *    this null versus a valid object is used to determine if a mapping failed to map.
 *  
 * Essentially BasicResourceReplacementMediator objects provide a tree structure for navigating
 * the replacement objects.
 * 
 */
public class BasicResourceReplacementMediator2 extends ReplacementMediator2 
				implements ObjectReplacementInterface, MappingChangedListener, GlobalMappingChangedListener{
    private static final Logger _clsLogger = 
        LogManager.getLogger(BasicResourceReplacementMediator2.class);

    final static int REPLACEMENT_NOT_SET = -1;
    /*
     * Points to the current object.  The getReplacementObject() returns this object
     */
    int _replacementObjectIndex = REPLACEMENT_NOT_SET;
    private final BasicResource _sourceObject;
    BasicResourceReplacementMediator2 _parent;
    final List _children = new ArrayList();
    
    /*
     * Logic to retrieve this set.
     * _parent == null:
     *    retrieve from relationships - getDirectReplacementObjects(source)
     * otherwise:
     *    get the target parent, and then navigate to the child nodes -
     *    getChildren(targetParent, type, source).
     */
    List _replacementList = null;
    
    ExternalResourceType _type = null;
    
    BasicResourceReplacementMapping _replacements = null;
    ModelResourceToBasicResourcelMappingManager2 _origMapping = null;
    
    Logger _logger = null;
    
    private boolean _globalReplacmentMediator;
	Comparator<BasicResource> _basicResourceComparator = new BasicResourceComparator();
    
	public static BasicResourceReplacementMediator2 getInstance(
            ExternalResourceType originatingType,
            BasicResource source, //contains the child/parent relationship
            BasicResourceRelationshipUtility2 relationships,  //retrieves the replacements from the above
            BasicResourceReplacementMapping replacements,  //where the replacements _are_ stored
            ExternalResourceType type,  //this is the child resource type
            ModelResourceToBasicResourcelMappingManager2 mgr,  //maps basic resources to physical resources
            Logger logger) {
        
        BasicResourceReplacementMediator2 mediator = null;
        
        // Mediators created for a column originate are specialised by the child type. Otherwise
        // only dimensions and in-memory SAS libraries get their own mediator class.
        if (originatingType == ExternalResourceType.Column) {
            if (type == ExternalResourceType.Library) {
                mediator = new LogicalLibraryReplacementMediator2(source,
                    relationships, replacements, type, mgr, logger);
            } else if (type == ExternalResourceType.Table) {
                mediator = new LogicalTableReplacementMediator2(source,
                            relationships, replacements, type, mgr, logger);
            } else if (type == ExternalResourceType.Column) {
                mediator = new LogicalColumnReplacementMediator2(source,
                        relationships, replacements, type, mgr, logger);
            } else {
                mediator = new BasicResourceReplacementMediator2(source, 
                            relationships, replacements, type, mgr, logger);
            }
        } else if (type == ExternalResourceType.Dimension) {
            mediator =
                    new DimensionReplacementMediator2(source,
                                                     relationships,
                                                     replacements, type,
                                                     mgr, logger);
        } else if (type == ExternalResourceType.Library &&
                   source.getPhysicalResource() instanceof InMemorySASLibrary) {
            mediator =
                    new InMemoryLibraryReplacementMediator2(source,
                                                           relationships,
                                                           replacements,
                                                           type, mgr, logger);
        } else {
            mediator = new BasicResourceReplacementMediator2(source, relationships, replacements, type, mgr, logger);            
        }
        
        return mediator;        
    }
    
    BasicResourceReplacementMediator2(
            BasicResource source,
            BasicResourceRelationshipUtility2 relationships,
            BasicResourceReplacementMapping replacements,
            ExternalResourceType type,
            ModelResourceToBasicResourcelMappingManager2 mgr,
            Logger logger) {
    	super(relationships);
        _sourceObject = source;
        
        _replacements = replacements;
        _type = type;
        _origMapping = mgr;
        _logger = logger;
    }
    
    /**
     * Used to set the map from a source to a target object.
     * An index outside the replacement list unsets the mapping.
     * -1 is the uninitialized state for a ResourceReplacementMapping.
     */
    public void setReplacementObjectIndex(int replacementObjectIndex) throws MetadataException {
        // Setting the current index again is a no-op and fires nothing. Any index outside
        // 0..size-1, including -1, and any index while the list is empty or not yet populated,
        // unsets the selection. Only a global mediator writes the change to the shared replacement
        // mapping.
        boolean changed = _replacementObjectIndex != replacementObjectIndex;
        if (changed) {
            if (_replacementList != null && _replacementList.size() > 0) {
                if (replacementObjectIndex > -1 && replacementObjectIndex < _replacementList.size()) {
                    _replacementObjectIndex = replacementObjectIndex;
                    if (_globalReplacmentMediator) {
                        /*
                         * This is where you set the mapping of a source object to a target object in your global scope.
                         */
                        _replacements.addMapping(_sourceObject, getReplacementObject());
                    }
                    if (_clsLogger.isDebugEnabled()) _clsLogger.debug("Setting Replacement based on index=" + replacementObjectIndex + ", object=" + toString());
                } else {                
                    _replacementObjectIndex = REPLACEMENT_NOT_SET;
                    if (_globalReplacmentMediator) {
                        /*
                         * Removing the setting:
                         */
                        _replacements.removeMapping(_sourceObject);
                    }
                    if (_clsLogger.isDebugEnabled()) _clsLogger.debug("Unsetting Replacement based on index=" + replacementObjectIndex +", object=" + toString());
                }
            } else {
                _replacementObjectIndex = REPLACEMENT_NOT_SET;
                if (_globalReplacmentMediator) {
                    /*
                     * Removing the setting:
                     */
                    _replacements.removeMapping(_sourceObject);
                }
                if (_clsLogger.isDebugEnabled()) _clsLogger.debug("Unsetting Replacement based on index=" + replacementObjectIndex +", object=" + toString());

            }
            
            // Children are notified on every real change, set or unset, so they can recompute
            // their lists from the new parent target.
            fireUpdateChildMappingFromParent();
            if (_globalReplacmentMediator) {
                fireUpdateGlobalMappingChange();
            }
        }
    } 
    
    @Override
    public BasicResource getSourceObject() {
    	return _sourceObject;
    }

    @Override
    public BasicResource getReplacementObject() throws MetadataException {
        BasicResource returnObj = null;
        // The list is repopulated through getReplacementObjects if it is empty. A stale index
        // larger than a repopulated list would throw IndexOutOfBoundsException from get.
        if (_replacementObjectIndex != REPLACEMENT_NOT_SET) {
            returnObj = (BasicResource)getReplacementObjects().get(
                _replacementObjectIndex);
        }
    	return returnObj;
    }
    
    @Override
    public List getReplacementObjects() throws MetadataException {
    	// Callers receive a copy, so changing the returned list never changes the stored list or
    	// the meaning of the index. An empty stored list triggers another population attempt on
    	// each call.
    	List returnValues = new ArrayList();
    	if (_replacementList == null || _replacementList.size() == 0) {
            populateReplacements();
    	}
        if (_replacementList != null) {
            returnValues.addAll(_replacementList);
        }
    	return returnValues;
    }
    
    /**
     * Select our set of replacements by retrieving them from the relationships.
     */
    protected void populateReplacements() throws MetadataException {
        BasicResource targetParent = null;
        List replacementRetrieved = null;
    	// A root mediator asks the relationships directly. A child looks up its candidates under
    	// whatever the parent currently maps to, so the parent's selection must be set before this
    	// runs. A parent with no selection passes null as the target parent.
    	if (_parent == null) {
            replacementRetrieved = _relationships.getDirectReplacementObjects(_sourceObject);
        } else {
            // get the replacement object of the parent.
            // then replace this object from that.            
            targetParent =
                    _parent.getReplacementObject();
            //Retrieve the children of our parent.  The returned List
            //_should_ contain one match of our source.
            replacementRetrieved =
                    _relationships.getChildren(targetParent, _type, getSourceObject());
        }
    	// A null result leaves any earlier list in place. A non-null list is sorted in place, so
    	// every index handed out afterwards refers to this sorted order.
    	if (replacementRetrieved != null) {
    		_replacementList = replacementRetrieved;
            Collections.sort(_replacementList, _basicResourceComparator);
            if (_logger != null && _logger.isTraceEnabled()) {
                _logger.trace("\tReplacement list populated for " + getSourceObject().getLabel());

            }
        }
    }  
    
    @Override
    public int getReplacementObjectIndex() {
        return _replacementObjectIndex;
    }

    @Override
    public ExternalResourceType getObjectType() {
        return _type;
    }
    
    /**
     * Selects the replacement that is equal to the source object, if
     * exactly one such replacement is available.
     **/
    public void setReplacementEqualToSource() throws MetadataException {
        setReplacementObject(getSourceObject());
    }
    public void setReplacementObject(BasicResource in) throws MetadataException {
        //need to set the list
        List replacements = getReplacementObjects();

        int index;
        boolean found = false;
        BasicResource replacement = null;
        for (Iterator iter = replacements.iterator(); iter.hasNext();) {
            BasicResource lo = (BasicResource)iter.next();
            // Every entry equal to the input is counted. Two or more equal entries leave
            // replacement null, so the selection is unset instead of guessing.
            if (_relationships.isEqual(in, lo, false)) {
                if (!found) {
                    found = true;
                    replacement = lo;
                }
                else {
                    /*
                     * More than one equal entry in the list makes the match ambiguous.
                     */
                    replacement = null;
                }
            }
        }
        if (found && replacement != null) {
            // indexOf works on the stored list. It matches the copy scanned above because
            // getReplacementObjects copied it in the same order.
            index = _replacementList.indexOf(replacement);
            setReplacementObjectIndex(index);        
        }
        else {
            setReplacementObjectIndex(REPLACEMENT_NOT_SET);
        }
    }
    
    @Override
    public void updateChildMappingFromParent(MappingChangedEvent event) throws MetadataException {        
        setReplacementObjectIndex(REPLACEMENT_NOT_SET);
        // Recompute the replacement list from the parent's current target.
        populateReplacements();
        if (_replacementList != null && _replacementList.size() > 0) {
            //if a replacement is found, set it to itself.
            setReplacementObject(getSourceObject());
        }
    }
    public void addChildMediator(BasicResourceReplacementMediator2 childMediator) {
    	// The child is added before the parent link is set. setParentMediator calls back into
    	// addChild, whose contains check then skips the child, so it is listed and registered as a
    	// listener only once.
    	if (!_children.contains(childMediator)) {
    		// Argument order is (childType, parentType). A child whose type is unsuitable is
    		// silently ignored, and no parent link is set.
    		if (ExternalResourceType.isSuitableParentType(childMediator.getObjectType(), getObjectType())) {
                _children.add(childMediator);
                childMediator.setParentMediator(this);
                
                // Register as change listener to respond to updateMapping
                // from parent.
                addMappingChangedListener(childMediator);
    		}
    	}
    }
    
    private void addChild(BasicResourceReplacementMediator2 childMediator) {        
        if (!_children.contains(childMediator)) {
            if (ExternalResourceType.isSuitableParentType(childMediator.getObjectType(), getObjectType())) {
                _children.add(childMediator);
                // Register as change listener to respond to updateMapping
                // from parent.
                addMappingChangedListener(childMediator);
            }
        }
    }
    
    private void setParentMediator(BasicResourceReplacementMediator2 parentMediator) {
    	if (parentMediator != null) {
            // An unsuitable or null parent leaves _parent unchanged.
            if (ExternalResourceType.isSuitableParentType(getObjectType(), parentMediator.getObjectType())) {
                _parent = parentMediator;
                _parent.addChild(this);
            }
        }
    }
    
    public BasicResourceReplacementMediator2 getParent() {
        return _parent;
    }
    
    public void setParent(BasicResourceReplacementMediator2 parent) {
        setParentMediator(parent);
    }
    
    public List getChildren() {
        return _children;
    }
    
    @Override
    public String toString() {
        // The output has the form "BRRM" or "BRRM_GLOBAL", then the source label, id and type when
        // a source is present.
        String returnValue = _toString();
        if (_sourceObject != null) {
            returnValue = returnValue + "={" + _sourceObject.getLabel() + ", Id="+_sourceObject.getId()+ ", Type=" + _type +"}";
        }
        return returnValue;
    }

    String _toString() {
        String returnValue = "BRRM";
        if (_globalReplacmentMediator) {
            returnValue = returnValue + "_GLOBAL";
        }
        return returnValue;
    }
    
    public BasicResource getSourceObjectParent() throws MetadataException {
    	return _relationships.getParent(getSourceObject());    	
    }
    
    /**
     * Slot 0 holds the physical resource for the source and slot 1 the one for the selected
     * target. Either slot stays null when there is no mapping or no selection.
     */
    public PhysicalResource[] getMappingValue() throws MetadataException {
        PhysicalResource[] returnValue = new PhysicalResource[2];
        
        /* 
         * Set first element of array to the BasicObject (source)
         */
        PhysicalResource source = _origMapping.getPhysicalResourceMapping(getSourceObject());
        if (source != null) {
        	returnValue[0] = source;
        }
        /*
         * Set second element of array to the BasicObject (target)
         */
        BasicResource target = getReplacementObject();
        if (target != null) {
            PhysicalResource phyTarget = _origMapping.getPhysicalResourceMapping(target);
            if (phyTarget != null) {            
                returnValue[1] = phyTarget;
            }
        }
        
        return returnValue;
    }
    
    /**
     * Only an unresolved source makes the mediator unresolved. A null source, or a missing
     * replacement, still counts as resolved.
     */
    public boolean isResolved() throws MetadataException {
        boolean returnValue = true;
        
        /*
         * An unresolved source object makes this mediator unresolved.
         */
        if (_sourceObject != null && _sourceObject.isUnresolved()) {
            returnValue = false;
        }
        return returnValue;
    }
    
    /**
     * Is there _no_ replacement at all, we don't even _have_ one?
     * @return true if no replacement object is selected
     * @throws MetadataException
     */
    public boolean isUnmatched() throws MetadataException {
    	boolean returnValue = true;
    	
    	BasicResource replacement = getReplacementObject();
    	if (replacement != null) {
    		returnValue = false;
    	}
    	return returnValue;
    }
    
    public PhysicalResource getPhysicalSourceObject() throws MetadataException {
        return _origMapping.getPhysicalResourceMapping(getSourceObject());
    }
    
    public void setReplacmentByName(String newResourceName, Object underlyingOMAObject) throws MetadataException {

        String sourceOMAObjID = null;
        String sourceType = null;
        if (underlyingOMAObject instanceof CMetadata) {
            CMetadata uCMeta = (CMetadata)underlyingOMAObject;
            try {
                sourceOMAObjID = uCMeta.getId();
                sourceType = uCMeta.getCMetadataType();
            } catch (RemoteException e) {
                throw new MetadataException(e);
            }                   
        } else if (underlyingOMAObject instanceof com.ralnoro.metadata.CMetadata) {
            com.ralnoro.metadata.CMetadata uCMeta = (com.ralnoro.metadata.CMetadata)underlyingOMAObject;
            sourceOMAObjID = uCMeta.getId();
            sourceType = uCMeta.getCMetadataType();
        }

        /*
         * Iterate the replacement list: OMA objects are compared by id,
         * other resources by label, which must match uniquely.
         */
        int foundIndex = REPLACEMENT_NOT_SET;
        BasicResource targetObj = null;
    	List replacements = getReplacementObjects();
        int index = 0;
        int numOfReplacements = replacements.size();
    	// OMA targets are compared by metadata id, and the first id match wins. Other targets are
    	// compared by label. A label must match exactly once; a second label match clears
    	// targetObj but keeps foundIndex, which lets the warning below tell "not found" from
    	// "duplicated".
    	for (index = 0; index < numOfReplacements; index++ ){
            BasicResource obj = (BasicResource)replacements.get(index);
            PhysicalResource target = _origMapping.getPhysicalResourceMapping(obj);

            /*
             * A software server target is compared through its server context;
             * the first id match is taken.
             */
            if (underlyingOMAObject != null && target instanceof OMAResource) {
                OMAResource oTarget = (OMAResource)target;
                CMetadata targetOMA = null;
                // For a software server, the id compared is that of its server context, not that
                // of the server object.
                if (oTarget instanceof OMASoftwareServer) {
                    targetOMA =
                            ((OMASoftwareServer)oTarget).getServerContext();
                } else {
                    targetOMA = oTarget.getOMAObject();                    
                }
                try {
                    if (sourceOMAObjID.equals(targetOMA.getId())) {
                        foundIndex = index;
                        targetObj = obj;
                        break;
                    } 
                } catch (RemoteException e) {
                    throw new MetadataException(e);
                }
            } else {
                if (target != null && target.getLabel().equals(newResourceName)) {
                    if (foundIndex != REPLACEMENT_NOT_SET) {
                        //a second (or >) instance of the same item was found in the list.  abort.
                        targetObj = null;
                    } else {
                        //the first instance will "pass" and set the index!
                        foundIndex = index;
                        targetObj = obj;
                    }
                }                
            }
        }
    	
    	// When nothing matches, the current selection is left unchanged.
    	if (targetObj != null) {
            setReplacementObjectIndex(foundIndex);
        }
        
        if (targetObj == null && _logger.isEnabled(Level.WARN)) {
            String tType = _type.getOMRType();
            if (tType == null)
                tType = _type.getPublicType();
            String sMsg =
                getSourceObject().getPhysicalResource().getLabel() + " (" +
                tType + ")";
            String tMsg = newResourceName;
            if (sourceType != null)
                tMsg = newResourceName + " (" + sourceType + ")";
            if (foundIndex == REPLACEMENT_NOT_SET) {
                String message = IQModelImplUtilities.getMessage("BasicResourceReplacementMediator.replacementNotFound.fmt.txt",
                                                                 sMsg, tMsg);
                _logger.warn(message);
            } else { 
                //duplicated
                String message = "Duplicated target objects found (Source: " + sMsg + " Target: " + tMsg + ")";
                _logger.warn(message);
            }
        }
    }
    
    public void setReplacmentFromSource(PhysicalResource sourceObject) throws MetadataException {
        BasicResource targetObj = null;
        // A source that does not implement ResourceRelationshipInterface never matches; it only
        // produces the trace message. Two or more physically equivalent candidates also leave the
        // selection unchanged.
        if (sourceObject instanceof ResourceRelationshipInterface) {
            ResourceRelationshipInterface source = (ResourceRelationshipInterface)sourceObject;
            
            List replacements = getReplacementObjects();
            boolean found = false;
            for (Iterator iter = replacements.iterator(); iter.hasNext();) {
                BasicResource obj = (BasicResource)iter.next();
                PhysicalResource target = _origMapping.getPhysicalResourceMapping(obj);
                if (source.isPhysicallyEquivalent(target)) {
                    if (!found) {
                        found = true;
                        targetObj = obj;
                    }
                    else {
                        targetObj = null;
                    }
                }
            }
        }
        if (targetObj != null) {
            setReplacementObject(targetObj);
        }
        else {
            if (_logger.isTraceEnabled()) {
                String message =IQModelImplUtilities.getMessage("BasicResourceReplacementMediator.replacementNotFound.fmt.txt", this, sourceObject);
                _logger.trace(message);
            }
        }
    }
    
    /**
     * Only replacements mapped to a JFSResource whose location equals the path exactly are
     * candidates. A second match clears the selection, but found stays true, so a duplicate path
     * logs nothing; only a path with no match reaches the debug message.
     */
    public void setReplacementByPath(String path) throws MetadataException {
        List replacements = getReplacementObjects();
        boolean found = false;
        BasicResource targetObj = null;
        for (Iterator iter = replacements.iterator(); iter.hasNext();) {
            BasicResource obj = (BasicResource)iter.next();
            PhysicalResource target = _origMapping.getPhysicalResourceMapping(obj);
            if (target instanceof JFSResource) {
                JFSResource tRes = (JFSResource) target;
                String tResLocation = tRes.getLocation();
                if (tResLocation != null && tResLocation.equals(path)){
                    if (!found) {
                        found = true;
                        targetObj = obj;
                    } else {
                        targetObj = null;
                    }
                }
            }
        }
    	if (targetObj != null) {
    		setReplacementObject(targetObj);
    	}
        if (!found) {
            if (_clsLogger.isDebugEnabled())
            {
                String message = IQModelImplUtilities.getMessage("BasicResourceReplacementMediator.replacementNotFound.fmt.txt", this, path);
                _clsLogger.debug(message);
            }
        }
    }
    
    public boolean isGlobalReplacementMediator() {
        return _globalReplacmentMediator;
    }

    public void setGlobalReplacmentMediator(boolean globalReplacmentMediator) {
        _globalReplacmentMediator = globalReplacmentMediator;
    }

    /**
     * In response to a global change event, the global source's index is
     * applied locally only if it is set and the global target differs from
     * our current target.
     *   
     * @param event
     * @throws MetadataException
     */
    @Override
    public void updateFromGlobalChange(MappingChangedEvent event) throws MetadataException {
        BasicResourceReplacementMediator2 globalSource =
            (BasicResourceReplacementMediator2)event.getSource();
        int index = globalSource.getReplacementObjectIndex();
        // Determine if the global target is equal to the local target.
        // Propagating the globalTarget set as the local target will force
        // all descendant mediators to recompute their matching target and the
        // global set.
        boolean sameTargetSet = isGlobalTargetSameAsLocal(globalSource);
        // A global source with no selection never changes this mediator. The index is copied only
        // when the global target differs from ours; both targets being null counts as different.
        if (index != REPLACEMENT_NOT_SET && sameTargetSet == false) {
            // Listeners are disabled while the copied index is applied and enabled again
            // afterwards.
            disableListeners();

            // Replicate the replacement list.
            if (_replacementList == null ||
                _replacementList.size() <= index) {
                _replacementList = globalSource.getReplacementObjects();
                Collections.sort(_replacementList, _basicResourceComparator);
            }
            setReplacementObjectIndex(index);
            enableListeners();
            
        }
    }
    
    
    /**
     * Performance mitigation to determine if the set to which we target items has changed.
     * @param globalSource
     * @return true if the global target equals the local target
     * @throws MetadataException
     */
    private boolean isGlobalTargetSameAsLocal(BasicResourceReplacementMediator2 globalSource) throws MetadataException {
        boolean sameSource = false;

        BasicResource globalTarget = globalSource.getReplacementObject();
        BasicResource localTarget = this.getReplacementObject();
        // Only a non-null global target can match. Two unset mediators are reported as different,
        // which lets the caller go on to copy the index.
        if (globalTarget != null && globalTarget.equals(localTarget)) {
            sameSource = true;
        }
        return sameSource;
    }


    @Override
    public void updateLocalChildren(MappingChangedEvent event) throws MetadataException {
        /*
         * If the global source has a replacement set, fires
         * updateChildMappingFromParent to all children and
         * fireUpdateGlobalMappingChange if and only if
         * this._globalReplacmentMediator == true
         */
        BasicResourceReplacementMediator2 globalSource =
            (BasicResourceReplacementMediator2)event.getSource();
        int index = globalSource.getReplacementObjectIndex();
        // Children are re-derived only when the global source actually has a selection. The global
        // event is passed on further only by another global mediator.
        if (index != REPLACEMENT_NOT_SET) {
            fireUpdateChildMappingFromParent();

            if (isGlobalReplacementMediator()) {
                fireUpdateGlobalMappingChange();
            }
        }
    }
    
    /**
     * Sets the comparator used to sort the list of replacement objects.
     * 
     * @param basicResourceComparator
     */
    public void setBasicResourceComparator(Comparator basicResourceComparator) {
        this._basicResourceComparator = basicResourceComparator;
    }

    public boolean isUnresolvedTargetNeeded() throws MetadataException {
        boolean needed = false;
        // An unresolved target is only wanted for an unmatched child whose source is not an
        // in-memory query table, and only when some ancestor no longer maps to its own source.
        if (isUnmatched() && _parent != null) {
            // If the hierarchy has not changed, then ignore this.
            PhysicalResource source = getSourceObject().getPhysicalResource();
            if (!(source instanceof InMemoryQueryTable)) {
                needed = _parent.hasHierarchyChanged();
            }
        }
        return needed;
    }
    
    private boolean hasHierarchyChanged() throws MetadataException {
        boolean changed = false;
        BasicResource replacement = getReplacementObject();
        // This is an identity comparison. An ancestor whose selected replacement is a different
        // object counts as changed even if it is equal to its source, and so does an ancestor with
        // no selection.
        if (replacement != _sourceObject) {
            changed = true;
        } else if (_parent != null) {
            changed = _parent.hasHierarchyChanged();
        }
        return changed;
    }

    private static class BasicResourceComparator implements Comparator<BasicResource> {

        @Override
        public int compare(BasicResource arg0, BasicResource arg1) {
            // merely sort them in order so that similar objects are grouped
            // together.
            int returnValue = -1;
            
            // Resources that IQModelImplUtilities.same considers the same compare as 0. All others
            // follow BasicResource.compareTo, which keeps similar objects next to each other in
            // the list.
            if (IQModelImplUtilities.same(arg0, arg1)) {
                returnValue = 0;
            } else {
                BasicResource br1 = arg0;
                BasicResource br2 = arg1;
                returnValue = br1.compareTo(br2);
            }

            return returnValue;
        }
    }
    
    /**
     * Orders mediators by object type, then by the label of the source object.
     * Null mediators and null labels sort first.
     *
     */
    static class BasicRRMediatorComparator implements
            Comparator<BasicResourceReplacementMediator2> {

        @Override
        public int compare(BasicResourceReplacementMediator2 o1,
                           BasicResourceReplacementMediator2 o2) {
            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            } else {
                // Object type is compared first, then source labels with the case-sensitive
                // String.compareTo, so "B" sorts before "a". Null mediators and null labels sort
                // first.
                int objectTypeComparison =
                    o1.getObjectType().compareTo(o2.getObjectType());
                if (objectTypeComparison == 0) {
                    String label1 = o1.getSourceObject().getLabel();
    
                    String label2 = o2.getSourceObject().getLabel();
                    
                    if (label1 == label2) {
                        return 0;
                    } else if (label1 == null) {
                        return -1;
                    } else if (label2 == null) {
                        return 1;
                    } else {
                        int labelComparison = label1.compareTo(label2);
                        return labelComparison;
                    }
                } else {
                    return objectTypeComparison;
                }
            }

        }
    }
    
    /**
     * Orders mediators by object type in descending order, then by the label
     * of the source object.  Null mediators and null labels sort first.
     *
     */
    static class BasicRRMediatorComparatorDescByType implements
            Comparator<BasicResourceReplacementMediator2> {


        @Override
        public int compare(BasicResourceReplacementMediator2 o1,
                           BasicResourceReplacementMediator2 o2) {
            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            } else {
                int objectTypeComparison =
                    o1.getObjectType().compareTo(o2.getObjectType());
                // Negating the type comparison reverses the type order only. Labels still sort
                // ascending, and nulls still sort first.
                objectTypeComparison = -objectTypeComparison;
                if (objectTypeComparison == 0) {
                    String label1 = o1.getSourceObject().getLabel();
    
                    String label2 = o2.getSourceObject().getLabel();
                    
                    if (label1 == label2) {
                        return 0;
                    } else if (label1 == null) {
                        return -1;
                    } else if (label2 == null) {
                        return 1;
                    } else {
                        int labelComparison = label1.compareTo(label2);
                        return labelComparison;
                    }
                } else {
                    return objectTypeComparison;
                }
            }
        }
    }
}
