package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.metadata.resourceutil.physical.MappingChangedListener;
import com.ralnoro.services.information.MetadataServerInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is a wrapper around a more foundation RelationshipUtility class. It allows the user to interrogate the
 * dependency chains of LogicalResources
 */
public class BasicResourceRelationshipUtility2 {

    /**
     * This method allows a user to add a listener to internal changes of the basic object
     * representing the object in question.
     * 
     * @param lsnr - Basic Resource Mapping Changed Listener - The listener being added to the notification chain
     */
    public void addLogicalMappingChangedListener(MappingChangedListener lsnr) {
        // The set is created on the first add only, so no storage exists until a listener is
        // registered. LinkedHashSet keeps notification order and ignores a listener added twice.
        if (_logicalObjlisteners == null) {
            _logicalObjlisteners = new LinkedHashSet();
        }
        _logicalObjlisteners.add(lsnr);
    }

    /**
     * This method allows a user to remove a listener to internal changes of the basic object
     * representing the object in question.
     * 
     * @param lsnr - Basic Resource Mapping Changed Listener - The listener being removed from the notification chain
     */
    public void removeLogicalMappingChangedListener(MappingChangedListener lsnr) {
        // Removing before any add does nothing.
        if (_logicalObjlisteners != null) {
            _logicalObjlisteners.remove(lsnr);
        }
    }

    /**
     * Returns a list of logical listeners
     * 
     * @return - The list of <code>MappingChangedListener</code>
     */
    public Collection getLogicalMappingListeners() {
        Collection listeners = null;
        if (_logicalObjlisteners != null) {
            // This returns the live set itself, so callers see later adds and removes through it.
            listeners = _logicalObjlisteners;
        } else {
            // When no listener was ever added, callers get the shared immutable empty list.
            listeners = Collections.EMPTY_LIST;
        }
        return listeners;
    }

    /**
     * The constructor for the <code>BasicResourceRelationshipUtility2</code> class
     * 
     * @param mgr - ModelResourceToBasicResourcelMappingManager2 The mapping manager for which this basic utility operates on.
     * @param server - MetadataServerInterface - The medata server from which the lookups are based
     */
    public BasicResourceRelationshipUtility2(ModelResourceToBasicResourcelMappingManager2 mgr,
            MetadataServerInterface server) {
        _mappingManager = mgr;
        _server = server;
        // One comparator is built per utility and handed out by getTypeComparator.
        _comparator = new BasicResourceResourceResolutionTypeComparator();
    }

    /*
     * Compares two basic resources, using their physical resources when both are mapped.
     */
    public boolean isEqual(BasicResource sourceObject, BasicResource lo, boolean validateParents)
            throws MetadataException {

        boolean same = false;

        // A null paired with a non-null resource is never equal, so that case leaves same as
        // false.
        if ((sourceObject == null && lo == null) || (sourceObject != null && lo != null)) {
            PhysicalResource physicalSource = _mappingManager.getPhysicalResourceMapping(sourceObject);

            PhysicalResource physicalTarget = _mappingManager.getPhysicalResourceMapping(lo);

            // If either side has no physical mapping, the basic resources' own equals decides.
            if (physicalSource == null || physicalTarget == null) {
                same = IQModelImplUtilities.same(sourceObject, lo);
            } else {
                // When both are mapped, the physical relationship utility decides, and
                // validateParents is passed through unchanged.
                same = _mappingManager.getRelationshipUtility().isEqual(physicalSource, physicalTarget,
                        validateParents);
            }

        }

        return same;
    }

    /**
     * Returns the parent of the BasicResource - The containing OMA Resource augmented with additional functionality
     * 
     * @param lo - BasicResource - The OMA Resource of the underlying resource
     * @return - BasicResource - The base parent of the child Basic Resource
     * @throws MetadataException - If anything fails in collection the relationship
     */
    public BasicResource getParent(BasicResource lo) throws MetadataException {
        BasicResource parent = null;
        PhysicalResource se = _mappingManager.getPhysicalResourceMapping(lo);

        // An unmapped resource has no parent, so the result stays null.
        if (se != null) {
            PhysicalResource ccSE = _mappingManager.getRelationshipUtility().getParent(se);

            if (ccSE != null) {
                parent = _mappingManager.getMappedBasicResource(ccSE);
            }
        }
        return parent;
    }

    /**
     * Returns a list of children of a input, filtered by a desired database type and for a behavioral source.  So 
     * for example if a view is defined as having a lookup table, foriegn key and primary key in a join, getChildren
     * for this object would return the foriegn key <code>PhysicalColumn</code> and the primary key <code>PhysicalColumn</code>.
     * 
     * @param lo - BasicResource - The resource whose children are returned
     * @param typeFilter - ExternalResourceType - The type used to filter the children
     * @param behavioralSource - BasicResource - The resource that filters these results 
     * @return - List - The List Containing 0 or more BasicResources, that are deemed appropriate.
     * @throws MetadataException - If anything fails in collection the relationship
     */
    public List getChildren(BasicResource lo, ExternalResourceType typeFilter, BasicResource behavioralSource)
            throws MetadataException {

        // An unmapped resource yields an empty list, not null.
        List returnChildren = new ArrayList();
        PhysicalResource se = _mappingManager.getPhysicalResourceMapping(lo);

        if (se != null) {
            // behavioralSource is dereferenced here, so it must be non-null whenever lo is mapped.
            List list = _mappingManager.getRelationshipUtility().getChildren(se, typeFilter,
                    behavioralSource.getPhysicalResource());
            returnChildren = _mappingManager.getMappedBasicResources(list);
        }
        return returnChildren;
    }

    /**
     * Returns the resource type of the underlying external resource
     *
     * @param sourceObject - BasicResource - The resource whose type is returned
     * @return - ExternalResourceType - The type, or <code>null</code> if the resource is not mapped
     */
    public ExternalResourceType getResourceType(BasicResource sourceObject) {
        ExternalResourceType returnValue = null;

        PhysicalResource res = _mappingManager.getPhysicalResourceMapping(sourceObject);

        // An unmapped resource has no type and returns null, and the comparator sorts that first.
        if (res != null) {
            returnValue = ExternalResourceType.getType(res);
        }

        return returnValue;
    }

    /**
     * This method returns a list of potential objects that may be considered a direct replacement of this object.
     * 
     * @param sourceObject - BasicResource - The logical resource of who we are seeking to find typcial replacements.
     * @return - List - The list of <code>BasicResource</code> that have been loaded from the server for us.
     * @throws MetadataException - If anything fails in the retrieval process.
     */
    public List getDirectReplacementObjects(BasicResource sourceObject) throws MetadataException {

        PhysicalResource physicalObject = _mappingManager.getPhysicalResourceMapping(sourceObject);
        // Replacements are looked up on the server given to the constructor.
        List omaReplacements = _mappingManager.getRelationshipUtility().getDirectReplacments(physicalObject, _server);

        return _mappingManager.getMappedBasicResources(omaReplacements);

    }

    private Set _logicalObjlisteners;

    private ModelResourceToBasicResourcelMappingManager2 _mappingManager = null;

    private MetadataServerInterface _server = null;

    private BasicResourceResourceResolutionTypeComparator _comparator = null;

    /**
     * Orders resources by their external resource type. Null resources and unmapped resources sort
     * before typed ones.
     */
    private class BasicResourceResourceResolutionTypeComparator implements Comparator<BasicResource> {

        @Override
        public int compare(BasicResource o1, BasicResource o2) {
            // The same reference, including two nulls, compares equal.
            if (o1 == o2)
                return 0;
            if (o1 == null)
                return -1;
            if (o2 == null)
                return 1;
            return doCompare(o1, o2);
        }

        private int doCompare(BasicResource lo1, BasicResource lo2) {
            // Types are looked up through the mapping on every comparison.
            ExternalResourceType type1 = BasicResourceRelationshipUtility2.this.getResourceType(lo1);
            ExternalResourceType type2 = BasicResourceRelationshipUtility2.this.getResourceType(lo2);
            // Resources of the same type compare as 0, so sorting keeps no further order among
            // them.
            if (type1 == type2)
                return 0;
            if (type1 == null)
                return -1;
            if (type2 == null)
                return 1;
            // Otherwise the type's own ordering decides.
            return type1.compareTo(type2);
        }

    };

    /**
     * THe returned Type comparator
     * 
     * @return The fetched comparator
     */
    public BasicResourceResourceResolutionTypeComparator getTypeComparator() {
        // The same instance is returned on every call.
        return _comparator;
    }

}
