/*
 * Represents an OLAP dimension in two states. When resolved, its hierarchies, levels, default
 * hierarchy, type and cube are fetched from the remote repository object over RMI. When
 * isUnresolved() is true, those answers come instead from local lists and fields. Those lists and
 * fields are filled while saved XML is read (readExternalReferenceV1,
 * consumeExternalReferenceRelatedItems) and by addUnresolvedChildResource,
 * setUnresolvedParentResource and setOwningCube. loadData builds the unique names once and caches
 * them behind isDataLoaded. Remote MdException and RemoteException failures are handed to the
 * inherited error().
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ListFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OMADimension extends OMAResourceImpl implements Dimension {
    private static final long serialVersionUID = 1L;

    /**
     * Remote dimension; null when built with the no-argument constructor, which OMACube uses when
     * it reads dimensions from saved XML.
     */
    com.ralnoro.metadata.remote.Dimension omrDimension = null;
    /**
     * Read by getOwningCube only while the dimension is unresolved; once resolved, the cube comes
     * from the repository.
     */
    private OMACube owningCubeWhenUnresolved = null;
    /**
     * Hierarchies recorded for the unresolved state; each entry is cast to OMAHierarchy by
     * setDimensionLinks.
     */
    private List unresolvedHierarchiesWhenUnresolved = new ArrayList();
    /**
     * Levels recorded for the unresolved state; getLevels returns this list object itself rather
     * than a new list.
     */
    private List unresolvedLevelsWhenUnresolved = new ArrayList();
    private boolean isInMeasureDimension = false;

    // unique names computed lazily by loadData()
    private String uniqueName = null;
    /**
     * Raw all member of the default hierarchy; stays null when there is no default hierarchy or it
     * has no all member.
     */
    private String hierAllMember = null;
    private String uniqueNameOfHierAllMember = null;
    /**
     * Set to true only at the end of a successful loadData, so the cached names are never read
     * half-built.
     */
    private boolean isDataLoaded = false;

    public OMADimension() {}
    public OMADimension(com.ralnoro.metadata.remote.Dimension omrDimension, SessionContextInterface sci,
            MetadataServerInterface metadataServer) throws MetadataException {
        super(omrDimension, sci, metadataServer);
        this.omrDimension = omrDimension;
    }

    protected String getDefinitionElementName() {
        return ELEMENT_WRITE;
    }
    public static final String ELEMENT_WRITE = "ReposDimension";

    public String getDimensionName() throws MetadataException {
        // same as Resource.getLabel()
        return getLabel();
    }
    /**
     * Comes straight from the repository, unlike getUniqueName, which is built locally by loadData
     * from the dimension name and the default hierarchy.
     */
    public String getDimensionUniqueName() throws MetadataException {
        unresolvedCheck();
        String uniqueName = null;
        
        try {
            uniqueName = omrDimension.getUniqueName();
        }
        catch(RemoteException exc) {
            error(exc);
        }

        return uniqueName;
    }
    public String getDimensionCaption() throws MetadataException {
        // same as Resource.getDescription()
        return getDescription();
    }
    /**
     * Resolved: remote hierarchies are mapped to repository wrappers by getReposObjects.
     * Unresolved: the list comes from ListFactory.newList over the recorded hierarchies. It stays
     * null if error() returns after a failure.
     */
    public List getHierarchies() throws MetadataException {
        List list = null;

        if (!isUnresolved()) {
            try {
                list = getReposObjects(omrDimension.getHierarchies());
            }
            catch(MdException exc) {error(exc);}
            catch(RemoteException exc) {error(exc);}
        }
        else
            list = ListFactory.newList(unresolvedHierarchiesWhenUnresolved);

        return list;
    }
    /**
     * Starts from the unresolved list, so an unresolved dimension returns that field directly. A
     * resolved one replaces it with the mapped remote levels.
     */
    public List getLevels() throws MetadataException {
        List result = unresolvedLevelsWhenUnresolved;

        if (!isUnresolved()) {
            try {
                result = getReposObjects(omrDimension.getLevels());
            }
            catch(MdException exc) {error(exc);}
            catch(RemoteException exc) {error(exc);}
        }

        return result;
    }
    /**
     * Returns the unique name of the remote default hierarchy, or null when the repository reports
     * none.
     */
    public String getDefaultHierarchy() throws MetadataException {
        unresolvedCheck();
        String defaultHierUniqueName = null;
        Hierarchy defaultHier;
        
        try {
            defaultHier = omrDimension.getDefaultHierarchy();
            if (defaultHier != null)
                defaultHierUniqueName = defaultHier.getUniqueName();
        }
        catch(MdException exc)      {error(exc);}
        catch(RemoteException exc)  {error(exc);}

        return defaultHierUniqueName;
    }
    // 0 = time, 1 = measures, 2 = any other dimension
    public int getDimensionType() throws MetadataException {
        // Stays 2 when the remote type is neither TIME nor MEASURES (compared ignoring case), and
        // also when a RemoteException is passed to error() and error() returns. For example
        // "Measures" gives 1.
        int result = 2;

        try {
            // Inside the try, but only RemoteException is caught, so a MetadataException from the
            // unresolved check still propagates.
            unresolvedCheck();
            String tmpResult = omrDimension.getDimensionType();
            if (tmpResult.equalsIgnoreCase("TIME"))
                result = 0;
            else if (tmpResult.equalsIgnoreCase("MEASURES"))
                result = 1;
        }
        catch(RemoteException exc)  {error(exc);}

        return result;
    }
    public Cube getOwningCube() throws MetadataException {
        // An unresolved dimension returns whatever setOwningCube stored, possibly null.
        OMACube owningCube = owningCubeWhenUnresolved;
        
        if (!isUnresolved()) {
            try {
                // Copied into a list so the first cube can be taken by index. A dimension shared
                // by several cubes reports only that first one, and none gives null.
                List list = new ArrayList(omrDimension.getCubes());
                if (list.size()>0)
                    owningCube = (OMACube) getReposObject((com.ralnoro.metadata.remote.Cube)list.get(0));
                else
                    owningCube = null;
            }
            catch(MdException exc)      {error(exc);}
            catch(RemoteException exc)  {error(exc);}
        }
        return owningCube;
    }
    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // Null when the dimension has no owning cube.
        return (OMAResourceImpl) getOwningCube();
    }
    public int getExpressionType() {
        return ExpressionUtil.getExprType(1);
    }
    /**
     * Builds the names once. isDataLoaded is set only after both names are built, so a failed load
     * is tried again on the next call. For example, dimension "Time" with default hierarchy
     * "Calendar" gives "[Time].[Calendar]", and that hierarchy's all member "[Time].[All Time]" is
     * the all-member name. With no default hierarchy, the unique name is "[Time]".
     */
    private void loadData() throws MetadataException {
        // Repeat calls after a successful load do no remote work.
        if (isDataLoaded) return;
        
        unresolvedCheck();
        try {
            Hierarchy defaultHier = omrDimension.getDefaultHierarchy();
            String defaultHierUniqueName = null;
            if (defaultHier != null) {
                hierAllMember = defaultHier.getAllMember();
                defaultHierUniqueName = defaultHier.getUniqueName();
            }
            if (defaultHierUniqueName == null) {
                uniqueName = new StringBuffer().append('[').append(omrDimension.getName()).append(']').toString();
            } else {
                uniqueName = new StringBuffer().append('[').append(omrDimension.getName()).append("].[").
                        append(defaultHierUniqueName).append(']').toString();
            }
            // The repository all member is already a unique name; without one the dimension's
            // unique name stands in.
            uniqueNameOfHierAllMember = hierAllMember != null ? hierAllMember : omrDimension.getUniqueName();
            // Reached only when every remote call above succeeded.
            isDataLoaded = true;
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
    }
    public boolean isInMeasureDimension() throws MetadataException {
        // Asks the repository on every call through getDimensionType, which runs the unresolved
        // check, so an unresolved dimension does not answer from local state here.
        return getDimensionType() == 1;
    }

    public Dimension getOwningDimension() throws MetadataException {
        return this;
    }

    public String getCubeName() throws MetadataException {
        Cube owningCube = getOwningCube();
        // Uses the cube's label, so a dimension with no cube gives null rather than failing.
        return owningCube == null ? null : owningCube.getLabel();
    }

    public String getUniqueName() throws MetadataException {
        // The same guard also sits inside loadData.
        if (!isDataLoaded)
            loadData();
        return uniqueName;
    }

    /**
     * The unique name of the default hierarchy's all member, or getDimensionUniqueName() when
     * there is none.
     */
    public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
        if (!isDataLoaded)
            loadData();
        return uniqueNameOfHierAllMember;
    }

    /**
     * Reads the ReposHierarchy references under the dimension's element (version 1 maps). They
     * become unresolved hierarchies owned by this dimension; levels are reached through them.
     */
    protected void readExternalReferenceV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        // The superclass reads its part of the element first; the hierarchy list is then replaced
        // outright, not merged.
        super.readExternalReferenceV1(thisElement, readingContext);
        unresolvedHierarchiesWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(thisElement,
                readingContext, "ReposHierarchy", new Class[] { OMAHierarchy.class });
        // Run after the list is replaced, so every hierarchy just read points back to this
        // dimension.
        setDimensionLinks();
    }

    /**
     * Reads back the unresolved hierarchies noted by addRelationshipsToUnresolvedResources, each
     * owned by this dimension.
     */
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
        super.consumeExternalReferenceRelatedItems(rilsHolder);
        // The key "Hierarchies" must match the one written by
        // addRelationshipsToUnresolvedResources, or nothing is read back.
        unresolvedHierarchiesWhenUnresolved = rilsHolder.consumeObjects("Hierarchies", OMAHierarchy.class);
        setDimensionLinks();
    }

    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
        // Only hierarchies are noted here; unresolved levels are not passed on by this method.
        noteRelationshipsWithOtherUnresolvedResources(mapping, "Hierarchies", unresolvedHierarchiesWhenUnresolved);
    }

    private void setDimensionLinks() {
        // Each element is cast to OMAHierarchy, so the list must hold only hierarchies.
        for (Object hierarchy : unresolvedHierarchiesWhenUnresolved)
            ((OMAHierarchy) hierarchy).setOwningDimension(this);
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        List returnValue;
        // Each branch copies into a new ArrayList, so a caller can change the result without
        // touching this dimension's lists. For example, Level returns a copy of getLevels(), and
        // any other type returns an empty list.
        if (type == ExternalResourceType.Hierarchy)
            returnValue = new ArrayList(getHierarchies());
        else if (type == ExternalResourceType.Level)
            returnValue = new ArrayList(getLevels());
        else
            returnValue = new ArrayList();
        return returnValue;
    }

    /**
     * Records an unresolved hierarchy or level of this unresolved dimension; a hierarchy is
     * owned by it.
     */
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        if (childResource instanceof OMAHierarchy) {
            // contains() keeps a child from being listed twice, but its owning dimension is set
            // again on every call. Children that are neither hierarchies nor levels are ignored.
            if (!unresolvedHierarchiesWhenUnresolved.contains(childResource))
                unresolvedHierarchiesWhenUnresolved.add(childResource);
            ((OMAHierarchy) childResource).setOwningDimension(this);
        } else if (childResource instanceof OMALevel) {
            if (!unresolvedLevelsWhenUnresolved.contains(childResource))
                unresolvedLevelsWhenUnresolved.add(childResource);
            ((OMALevel) childResource).setOwningDimension(this);
        }
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // A parent of any other type is silently ignored.
        if (parentResource instanceof OMACube)
            setOwningCube((OMACube) parentResource);
    }

    public void setOwningCube(OMACube value) {
        // Has effect only while unresolved, since a resolved dimension asks the repository for its
        // cubes.
        owningCubeWhenUnresolved = value;
    }
}
