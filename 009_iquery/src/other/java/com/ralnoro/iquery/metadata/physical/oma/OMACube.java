/*
 * Wraps an OLAP cube in two states: resolved, with calls going to the remote cube, or unresolved,
 * with dimensions, measures and OLAP schema held locally. readContainedObjectsAsUnresolved builds
 * unresolved dimensions and measures from the cube's child XML elements and indexes them by prid.
 * readAndResolveContainedObjects resolves each child element and looks the result up by prid,
 * linking unresolved children back to this cube. getMeasures adds calculated measure members
 * stored as notes to the ordinary measures. getAccessPaths pairs each OLAP server able to reach
 * the owning schema with that schema.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ListFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class OMACube extends OMAResourceImpl implements Cube {
    /**
     * Null after the no-argument constructor, which is used for unresolved cubes.
     */
    private com.ralnoro.metadata.remote.Cube omrCube = null;
    /**
     * Read by getOwningOlapSchema only while unresolved; set through setOwningOlapSchema.
     */
    private OMAOlapSchema owningOlapSchemaWhenUnresolved = null;
    private List unresolvedDimensionsWhenUnresolved = new ArrayList();
    /**
     * Holds both ordinary and calculated measures read while unresolved.
     */
    private List unresolvedMeasuresWhenUnresolved = new ArrayList();

    public OMACube() {}
    public OMACube(com.ralnoro.metadata.remote.Cube omrCube, SessionContextInterface sci) throws MetadataException {
        super(omrCube, sci);
        this.omrCube = omrCube;
    }

    protected String getWriteElementName() {
        return ELEMENT_WRITE;
    }
    public static final String ELEMENT_WRITE = "ReposCube";

    public String getCubeName() throws MetadataException {
        // same as Resource.getLabel()
        return getLabel();
    }
    /**
     * Requires a resolved cube; null is returned if error() returns after a RemoteException.
     */
    public String getCubeType() throws MetadataException {
        unresolvedCheck();
        String cubeType = null;

        try {
            cubeType = omrCube.getCubeType();
        }
        catch(RemoteException exc) {
            error(exc);
        }

        return cubeType;
    }
    /**
     * Resolved: remote dimensions are mapped to wrappers. Unresolved: the list comes from
     * ListFactory.newList over the dimensions read from XML.
     */
    public List getDimensions() throws MetadataException {
        List list = null;

        if (!isUnresolved()) {
            try {
                list = getReposObjects(omrCube.getDimensions());
            }
            catch(MdException exc) {error(exc);}
            catch(RemoteException exc) {error(exc);}
        }
        else
            list = ListFactory.newList(unresolvedDimensionsWhenUnresolved);

        return list;
    }
    public OlapSchema getOwningOlapSchema() throws MetadataException {
        // Unresolved cubes return the stored schema; resolved ones map the remote associated OLAP
        // schema, which stays null if error() returns.
        OlapSchema owningOlapSchema = owningOlapSchemaWhenUnresolved;

        if (!isUnresolved()) {
            try {
                com.ralnoro.metadata.remote.OLAPSchema omrOlapSchema = omrCube.getAssociatedOLAPSchema();
                owningOlapSchema = (OMAOlapSchema) getReposObject(omrOlapSchema);
            }
            catch(MdException exc) {error(exc);}
            catch(RemoteException exc) {error(exc);}
        }

        return owningOlapSchema;
    }
    public OMAResourceImpl getContainer() throws MetadataException {
        return (OMAResourceImpl) getOwningOlapSchema();
    }
    /**
     * Resolved: the mapped remote measures, followed by the calculated members found among the
     * cube's notes. Unresolved: a list built from the measures read from XML.
     */
    public List getMeasures() throws MetadataException {
        List result = null;

        if (!isUnresolved()) {
            try {
                result = getReposObjects(omrCube.getMeasures());
                
                // calculated members of the measures dimension are stored as notes
                List tmp = new ArrayList(omrCube.getNotes());
                List l = new ArrayList();
                String tmpTextRole;
                String dataItemContent;
                boolean isCalculatedMember;
                boolean isMeasureDimension;
                TextStore textStore;

                for(Iterator i = tmp.iterator(); i.hasNext();){
                    Object object = i.next();
                    if (object instanceof TextStore) {
                        textStore = (TextStore)object;
                        tmpTextRole = textStore.getTextRole();
                        dataItemContent = textStore.getDesc();
                        // Compares the first 10 characters ignoring case, so a description shorter
                        // than 10 characters never matches. For example "[Measures].[Profit]"
                        // matches.
                        isMeasureDimension = dataItemContent != null && dataItemContent.regionMatches(true, 0, "[measures]", 0, 10);
                        tmpTextRole = textStore.getTextRole();
                        // The role must equal "Calculated Member" exactly, case included; a null
                        // role never matches.
                        isCalculatedMember = (tmpTextRole!=null ? tmpTextRole.equals("Calculated Member"):false);
                        if(isCalculatedMember && isMeasureDimension){
                            l.add(textStore);
                        }
                    }
                }
                // Matching notes are mapped to wrappers and appended after the ordinary measures,
                // so ordinary measures come first.
                result.addAll(getReposObjects(l));
            }
            catch(MdException exc) {error(exc);}
            catch(RemoteException exc) {error(exc);}
        }
        else
            result = ListFactory.newList(unresolvedMeasuresWhenUnresolved);

        return result;
    }
    protected void readContainedObjectsAsUnresolved(Element parentElement, Map prid2UnresolvedObjectMap) throws MetadataException {
        // Precondition: only an unresolved cube may read children this way.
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

            // Each child is built empty, reads its own element, and gets this cube as owner before
            // recursing, so its own children can already see the owning cube. Elements with other
            // tags are skipped.
            if (tag.equals(OMADimension.ELEMENT_WRITE)) {
                obj = new OMADimension();
                ((OMADimension) obj).readUnresolvedInfo(childElement);
                ((OMADimension) obj).setOwningCube(this);
                // recurse into OMADimension.readContainedObjectsAsUnresolved
                ((OMADimension) obj).readContainedObjectsAsUnresolved(childElement, prid2UnresolvedObjectMap);
                unresolvedDimensionsWhenUnresolved.add(obj);
                // A child without a prid is still kept in the list but cannot be found later
                // through the map.
                prid = IQObjectConvenience.getAttr(childElement, "prid");
                if (prid != null)
                    prid2UnresolvedObjectMap.put(prid, obj);
                continue;
            }
            if (tag.equals("ReposMeasure")) {
                obj = new OMAMeasure();
                ((OMAMeasure) obj).readUnresolvedInfo(childElement);
                ((OMAMeasure) obj).setOwningCube(this);
                // recurse into OMAMeasure.readContainedObjectsAsUnresolved
                ((OMAMeasure) obj).readContainedObjectsAsUnresolved(childElement, prid2UnresolvedObjectMap);                
                unresolvedMeasuresWhenUnresolved.add(obj);
                prid = IQObjectConvenience.getAttr(childElement, "prid");
                if (prid != null)
                    prid2UnresolvedObjectMap.put(prid, obj);
                continue;
            }
            // Calculated measures go into the same list as ordinary measures, so getMeasures
            // returns both while unresolved.
            if (tag.equals("ReposCalculatedMeasure")) {
                obj = new OMACalculatedMeasure();
                ((OMACalculatedMeasure) obj).readUnresolvedInfo(childElement);
                ((OMACalculatedMeasure) obj).setOwningCube(this);
                // recurse into OMACalculatedMeasure.readContainedObjectsAsUnresolved
                ((OMACalculatedMeasure) obj).readContainedObjectsAsUnresolved(childElement, prid2UnresolvedObjectMap);
                unresolvedMeasuresWhenUnresolved.add(obj);
                prid = IQObjectConvenience.getAttr(childElement, "prid");
                if (prid != null)
                    prid2UnresolvedObjectMap.put(prid, obj);
                continue;
            }
        }
    }
    // parentElement is the element of this container, e.g. <ReposCube ...>
    protected void readAndResolveContainedObjects(Element parentElement, Map parentXref, Map prid2ObjectMap) throws MetadataException {
        OMAObject obj;
        Element childElement;
        String tag;
        
        // name of key in prid2ObjectMap
        String prid;

        for (Iterator i=IQObjectConvenience.getSubelements(parentElement).iterator(); i.hasNext();) {
            childElement = (Element) i.next();
            tag = childElement.getTagName();

            obj = null;

            if (tag.equals(OMADimension.ELEMENT_WRITE)) {
                // The lookup that follows expects this call to have stored the child's object
                // under the element's prid.
                OMAResourceImpl.readAndResolveExternalReference2(childElement, parentXref, prid2ObjectMap);
                prid = IQObjectConvenience.getAttr(childElement, "prid");
                obj = (OMADimension) prid2ObjectMap.get(prid);
                // Only unresolved children get this cube as owner; resolved ones learn their cube
                // from the repository.
                if (obj.isUnresolved())
                    ((OMADimension) obj).setOwningCube(this);
                continue;
            }
            if (tag.equals("ReposMeasure")) {
                OMAResourceImpl.readAndResolveExternalReference2(childElement, parentXref, prid2ObjectMap);
                prid = IQObjectConvenience.getAttr(childElement, "prid");
                obj = (OMAMeasure) prid2ObjectMap.get(prid);
                if (obj.isUnresolved())
                    ((OMAMeasure) obj).setOwningCube(this);
                // Measures follow the same resolve, look up and link steps as dimensions.
                continue;
            }
            if (tag.equals("ReposCalculatedMeasure")) {
                OMAResourceImpl.readAndResolveExternalReference2(childElement, parentXref, prid2ObjectMap);
                prid = IQObjectConvenience.getAttr(childElement, "prid");
                obj = (OMACalculatedMeasure) prid2ObjectMap.get(prid);
                if (obj.isUnresolved())
                    ((OMACalculatedMeasure) obj).setOwningCube(this);
                continue;
            }
        }
    }
    public List getAccessPaths() throws MetadataException {
        // Requires a resolved cube; an empty list is returned when there is no owning OLAP schema.
        unresolvedCheck();
        List result = new ArrayList();

        try {
            OMAOlapSchema owningOlapSchema = (OMAOlapSchema) getOwningOlapSchema();
            if (owningOlapSchema != null) {
                List serversCapable = owningOlapSchema.getLogicalServersCapableOfAccessingThisSchema();
                // Keeps only objects that map to OMASASOlapServer, and each becomes one access
                // path paired with the same schema.
                List accessibleServers = getReposObjects(serversCapable, OMASASOlapServer.class);
                for (Iterator i=accessibleServers.iterator(); i.hasNext();)
                    result.add(new AccessPathToOlapData((OMASASOlapServer) i.next(), owningOlapSchema));
            }
        }
        catch (MdException exc) {throw new MetadataException(exc, null);}
        catch (RemoteException exc) {throw new MetadataException(exc, null);}

        return result;
    }


    public void setOwningOlapSchema(OMAOlapSchema value) {
        // Used while unresolved; a resolved cube ignores it and asks the repository.
        owningOlapSchemaWhenUnresolved = value;
    }
}
