package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ListFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Dimension backed by a repository dimension. When unresolved, it uses the hierarchies, levels and
 * owning cube filled while reading the dimension's XML.
 */
public class OMADimension extends OMAResourceImpl implements Dimension {
    com.ralnoro.metadata.remote.Dimension omrDimension = null;
    private OMACube owningCubeWhenUnresolved = null;
    private List unresolvedHierarchiesWhenUnresolved = new ArrayList();
    private List unresolvedLevelsWhenUnresolved = new ArrayList();
    private boolean isInMeasureDimension = false;

    // unique names computed lazily by loadData()
    private String uniqueName = null;
    private String hierAllMember = null;
    private String uniqueNameOfHierAllMember = null;
    private boolean isDataLoaded = false;

    public OMADimension() {}
    public OMADimension(com.ralnoro.metadata.remote.Dimension omrDimension, SessionContextInterface sci) throws MetadataException {
        super(omrDimension, sci);
        this.omrDimension = omrDimension;
    }

    protected String getWriteElementName() {
        return ELEMENT_WRITE;
    }
    public static final String ELEMENT_WRITE = "ReposDimension";

    public String getDimensionName() throws MetadataException {
        // same as Resource.getLabel()
        return getLabel();
    }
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
     * Unlike getHierarchies, the unresolved case returns the field itself, so callers share that
     * list.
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
        int result = 2;

        try {
            unresolvedCheck();
            String tmpResult = omrDimension.getDimensionType();
            // Matching ignores case. Any value other than TIME or MEASURES leaves the result at 2.
            if (tmpResult.equalsIgnoreCase("TIME"))
                result = 0;
            else if (tmpResult.equalsIgnoreCase("MEASURES"))
                result = 1;
        }
        catch(RemoteException exc)  {error(exc);}

        return result;
    }
    /**
     * When resolved, the first cube in the repository list is taken, and the result is null if the
     * dimension has no cube. When unresolved, it is the cube set through setOwningCube.
     */
    public Cube getOwningCube() throws MetadataException {
        OMACube owningCube = owningCubeWhenUnresolved;
        
        if (!isUnresolved()) {
            try {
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
    public OMAResourceImpl getContainer() throws MetadataException {
        return (OMAResourceImpl) getOwningCube();
    }
    public int getExpressionType() {
        return ExpressionUtil.getExprType(1);
    }
    /**
     * Builds the names once. isDataLoaded is set only after both names are built, so a failed load
     * is tried again on the next call. For example, dimension "Time" with default hierarchy
     * "Calendar" and all member "All Time" gives "[Time].[Calendar]" and "[Time].[Calendar].[All
     * Time]". With no default hierarchy, the unique name is "[Time]".
     */
    private void loadData() throws MetadataException {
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
                uniqueNameOfHierAllMember = new StringBuffer().append('[').append(omrDimension.getName()).
                        append("].[").append(hierAllMember).append(']').toString();
            } else {
                uniqueName = new StringBuffer().append('[').append(omrDimension.getName()).append("].[").
                        append(defaultHierUniqueName).append(']').toString();
                uniqueNameOfHierAllMember = new StringBuffer().append('[').append(omrDimension.getName()).
                        append("].[").append(defaultHierUniqueName).append("].[").append(hierAllMember).append(']').toString();
            }
            isDataLoaded = true;
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
    }
    /**
     * Recomputed from the repository dimension type on each call, so the dimension must be
     * resolved.
     */
    public boolean isInMeasureDimension() throws MetadataException {
        return getDimensionType() == 1;
    }

    public Dimension getOwningDimension() throws MetadataException {
        return this;
    }

    public String getCubeName() throws MetadataException {
        return getOwningCube().getLabel();
    }

    public String getUniqueName() throws MetadataException {
        if (!isDataLoaded)
            loadData();
        return uniqueName;
    }

    /**
     * Same value as getDimensionUniqueName().
     */
    public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
        return getDimensionUniqueName();
    }

    /**
     * First pass over the dimension's XML. ReposHierarchy and ReposLevel children become
     * unresolved objects owned by this dimension, are read recursively and are registered under
     * their prid. Other tags are ignored.
     */
    protected void readContainedObjectsAsUnresolved(Element parentElement, Map prid2UnresolvedObjectMap) throws MetadataException {
        // Only meaningful while this dimension is itself unresolved.
        if (!isUnresolved())
            unexpectedConditionFound();

        OMAObject obj;
        Element childElement;
        String tag;
        String prid;

        for (Iterator i=IQObjectConvenience.getSubelements(parentElement).iterator(); i.hasNext();) {
            childElement = (Element) i.next();
            tag = childElement.getTagName();

            obj = null;

            if (tag.equals("ReposHierarchy")) {
                obj = new OMAHierarchy();
                ((OMAHierarchy) obj).readUnresolvedInfo(childElement);
                ((OMAHierarchy) obj).setOwningDimension(this);
                // recurse into OMAHierarchy.readContainedObjectsAsUnresolved
                ((OMAHierarchy) obj).readContainedObjectsAsUnresolved(childElement, prid2UnresolvedObjectMap);
                unresolvedHierarchiesWhenUnresolved.add(obj);
                prid = IQObjectConvenience.getAttr(childElement, "prid");
                // Children without a prid are listed but cannot be looked up later.
                if (prid != null)
                    prid2UnresolvedObjectMap.put(prid, obj);
                continue;
            }
            if (tag.equals("ReposLevel")) {
                obj = new OMALevel();
                ((OMALevel) obj).readUnresolvedInfo(childElement);
                ((OMALevel) obj).setOwningDimension(this);
                // recurse into OMALevel.readContainedObjectsAsUnresolved
                ((OMALevel) obj).readContainedObjectsAsUnresolved(childElement, prid2UnresolvedObjectMap);
                unresolvedLevelsWhenUnresolved.add(obj);
                prid = IQObjectConvenience.getAttr(childElement, "prid");
                if (prid != null)
                    prid2UnresolvedObjectMap.put(prid, obj);
                continue;
            }
        }
    }
    // parentElement is the element of this container, e.g. <ReposDimension ...>
    protected void readAndResolveContainedObjects(Element parentElement, Map parentXref, Map prid2ObjectMap) throws MetadataException {
        OMAObject obj;
        Element childElement;
        String tag;
        String prid;

        for (Iterator i=IQObjectConvenience.getSubelements(parentElement).iterator(); i.hasNext();) {
            childElement = (Element) i.next();
            tag = childElement.getTagName();

            obj = null;

            if (tag.equals("ReposHierarchy")) {
                // Reading the reference first means the prid lookup below must yield an object of
                // the type matching the tag.
                OMAResourceImpl.readAndResolveExternalReference2(childElement, parentXref, prid2ObjectMap);
                prid = IQObjectConvenience.getAttr(childElement, "prid");
                obj = (OMAHierarchy) prid2ObjectMap.get(prid);
                // A resolved child finds its dimension through the repository, so only unresolved
                // ones get this owner.
                if (obj.isUnresolved())
                    ((OMAHierarchy) obj).setOwningDimension(this);
                continue;
            }
            if (tag.equals("ReposLevel")) {
                OMAResourceImpl.readAndResolveExternalReference2(childElement, parentXref, prid2ObjectMap);
                prid = IQObjectConvenience.getAttr(childElement, "prid");
                obj = (OMALevel) prid2ObjectMap.get(prid);
                if (obj.isUnresolved())
                    ((OMALevel) obj).setOwningDimension(this);
                continue;
            }
        }
    }

    /**
     * Only read while unresolved.
     */
    public void setOwningCube(OMACube value) {
        owningCubeWhenUnresolved = value;
    }
}
