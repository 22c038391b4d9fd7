package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.BusinessModelImpl;
import com.ralnoro.iquery.metadata.business.impl.BusinessModelObjectImpl;
import com.ralnoro.iquery.metadata.business.impl.QualifiedColumnImpl;
import com.ralnoro.iquery.metadata.business.impl.QualifiedLevelImpl;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryResourceImpl;
import com.ralnoro.iquery.metadata.physical.jfs.JFSResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Maintains a list of resource objects, typically used to define ordered
 * list of resources referenced in a business model.
 * <p>An ordinary dictionary of IDs available when writing the container
 * is useful for forming connections between the resources when they are
 * subsequently read, as long as the containers are standardized.  Instances of
 * this type serve that purpose, encapsulating the reference mechanism.
 * <code>BusinessModelResourceList</code> is a simple convenience for writing
 * definitions of business objects.
 * </p>
 *
 * <p>
 * There is no such thing as an output ordered list (another, happier restriction
 * than being unordered) -- notable, excpet XML, which is a text format, and in
 * which the order of input is fixed.  In that case, an ordered list is a convenience
 * rather than a semantic necessity.
 * </p>
 */

public class BusinessModelResourceList
extends IQObjectConvenience
{
    /**
     * Element name written by write() and holding only QualifiedColumn and QualifiedLevel
     * children. readQualifiedResources throws on any other child tag, so saved XML depends on this
     * exact text.
     */
    public final static String ELEMENT_QUALIFIED_RESOURCE_LIST = "QualifiedResourceList";

    /**
     * Element name for the external references. write() always creates it after the qualified
     * list, even when it stays empty.
     */
    public final static String ELEMENT_EXTERNAL_RESOURCE_LIST = "ExternalResourceList";

    /**
     * May be null. add(BusinessModelResource) compares an object's model to this field by
     * identity, so with a null owner the objects whose getBusinessModel() returns null are left
     * out.
     */
    private BusinessModelImpl businessModel = null;

    /**
     * Starts at VERSION_912 and only ever moves later through adjustModelVersion. It is never
     * moved back.
     */
    private ModelVersion modelVersionWhileWriting = ModelVersion.VERSION_912;

    private boolean writingIsBeingDoneToGetModelVersionOnly = false;
    
    /**
     * Only add() and write() change this list. write() appends missing container resources, so the
     * list can grow after each write.
     */
    private List /*<BusinessModelResource>*/ resources = new ArrayList();

    private static final String ATTR_VERSION = "version";

    /**
     * Creates a tag list whose current model owner is as supplied
     * (possibly null).
     */

    public BusinessModelResourceList(BusinessModel businessModel)
    {
        // The cast accepts null but throws ClassCastException for any BusinessModel that is not a
        // BusinessModelImpl.
        this.businessModel = (BusinessModelImpl)businessModel;
    }

    /*
     * Returns the index of the object in the list.
     */
    public int indexOf(Object o)
    {
        // Uses List.indexOf, which compares with equals and returns -1 when the object is absent.
        return resources.indexOf(o);
    }

    /**
     * Adds a resource unless it is null or owned by this list's own model. Entries already present
     * are passed to Utils.addButNoDuplicates as well.
     */
    public int add(BusinessModelResource r)
    {
        if (r == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelResourceListNullResource.txt"));
        }

        // Objects owned by this list's own model are not added
        if (r instanceof BusinessModelObject) {
            BusinessModelObject ri = (BusinessModelObject)r;
            BusinessModel rModel = ri.getBusinessModel();
            // Identity comparison. An object of this same model reports 0 and the list is left
            // unchanged.
            if (rModel == businessModel) {
                return 0;
            }
        }

        return Utils.addButNoDuplicates(resources, r);
    }

    public BusinessModel getBusinessModel()
    {
        return businessModel;
    }

    /**
     * @exception IllegalArgumentException if the object is null. 
     */
    public int add(MetadataInterface rv)
    {
        // This overload has no own-model check. Overloads are chosen by static type, so an
        // argument typed as MetadataInterface bypasses the check even if it is also a
        // BusinessModelObject. An argument whose static type implements both interfaces needs a
        // cast to compile.
        if (rv == null) {
            throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("BusinessModelResourceListNullResource.txt"));
        }
        return Utils.addButNoDuplicates(resources, rv);
    }

    public List getResources()
    {
        // Return a copy, since write() requires insertion
        List result = new ArrayList(resources);
        return result;
    }

    /**
     * @return the model version which is needed in order to successfully save all the
     * resources that have been added to the "while writing" attribute.  Returns
     * ModelVersion.VERSION_912 if no subsequent adjustments are made.
     *  @see #adjustModelVersion(ModelVersion)
     */
    public ModelVersion getModelVersion ()
    {
        return modelVersionWhileWriting;
    }

    /**
     * Compare and set the effective model version.  The goal is simply
     * to remember the newest model version seen so far.
     */
    public void adjustModelVersion (ModelVersion candidate)
    {
        // The value is replaced only when the current version is earlierThan the candidate. An
        // equal or earlier candidate leaves it as it is.
        if (modelVersionWhileWriting.earlierThan (candidate)) {
            modelVersionWhileWriting = candidate;
        }
    }

    
    /**
     * Set a special flag which is provided for code that is cooperating under an ISuperior write(..) IQObject
     * to acknowledge that this stream is only being written to help with branding across several streams.
     * <p>
     * When a tag list with the flag set is passed to a datatype method that does XML
     * persistence, that code is allowed to run asymetrically to its read code in that it is able to return success
     * to a "virtual" persister without doing a full write in the usual sense.
     * </p>
     */
    public void setWriteForVersionOnly (boolean b)
    {
        // Only stored here. The datatype write code reads it through isWriteForVersionOnly.
        writingIsBeingDoneToGetModelVersionOnly = b;
    }

    /**
     * See the description of {@link #setWriteForVersionOnly(boolean)}.
     */
    public boolean isWriteForVersionOnly ()
    {
        return writingIsBeingDoneToGetModelVersionOnly;
    }

    /**
     * Writes in three passes. Qualified columns and levels go into the qualified list first. Then
     * each remaining resource is lifted to its topmost OMA container. Last, every top element is
     * written with its contained resources nested beneath it.
     */
    public void write(Element e) throws MetadataException
    {
        List /*<BusinessModelResourceReferencer>*/ referencersWritten = new ArrayList();

        /* The XSD allows an arbitrary number of ReposObjReferencedColumns and ReposObjReferenced Levels
           before the ExternalResourceList
        */
        Element resourceQualifiedListElement = IQObjectConvenience.newSubelement(e, ELEMENT_QUALIFIED_RESOURCE_LIST);
        // Both list elements are created before anything is written, so they exist even when
        // empty, and the qualified list always comes first in document order.
        Element externalListElement = IQObjectConvenience.newSubelement(e, ELEMENT_EXTERNAL_RESOURCE_LIST);
        // The literal version "2" is written on every external list. The readers shown here do not
        // check it.
        IQObjectConvenience.setAttr(externalListElement, ATTR_VERSION, "2");

        // The size is taken once, so entries added to resources during this pass are not visited
        // by it.
        int numQJI = resources.size();

        /* A first pass through the resources, looking for qualified resources.
         *       
         */
        for (int i=0; i<numQJI; i++) {
            Object next = resources.get(i);
            if (next instanceof QualifiedColumnImpl) {
                QualifiedColumnImpl t = (QualifiedColumnImpl)next;
                t.write(resourceQualifiedListElement, this);
                // Recorded so the later passes and writeContainerAndContents skip these, and no
                // qualified resource is also written as an external reference.
                referencersWritten.add(t);
            }
            else if (next instanceof QualifiedLevelImpl) {
                QualifiedLevelImpl tmp = (QualifiedLevelImpl)next;
                tmp.write(resourceQualifiedListElement, this);
                referencersWritten.add(tmp);
            }
        }

        /* We merge the resources added to the list empirically, with those
            needed to write the externals, in that the list may have some objects
            in it either by explicit inclusion or because it forced the external inclusion.

            The second pass runs through the external resources, and writes them at the
            top level and forces (re-)writing of sub-objects in their own lists.  The principal
            criteria for inclusion is that if they belong to a container (as evidenced by
            having a natural to-one parent reference), the parents and the parents
            containers must be included as well (and thus, recursively, the siblings of the original
            resources that caused the inclusion).
        */

        List resourcesWrittenAsTopElements = new ArrayList();
        List parentsToWrite = new ArrayList();

        for (int i=0; i<resources.size(); i++) {
            // Every entry must be a BusinessModelResource by this point. An entry added through
            // add(MetadataInterface) that is not one throws ClassCastException here.
            BusinessModelResource r = (BusinessModelResource)resources.get(i);
            if (referencersWritten.contains(r)) {
                continue;
            }

            if (r instanceof OMAResourceImpl) {
                OMAResourceImpl tmp = (OMAResourceImpl)r;
                OMAResourceImpl nextContainer = tmp;
                // Walk up to the topmost container, collecting containers not yet in the list
                while (nextContainer.getContainer() != null) {
                    nextContainer = nextContainer.getContainer();
                    if (!resources.contains(nextContainer)) {
                        Utils.addButNoDuplicates(parentsToWrite, nextContainer);
                    }
                }
                // The topmost container, not r, is written at top level. r is written beneath its
                // container through the sibling map.
                Utils.addButNoDuplicates(resourcesWrittenAsTopElements, nextContainer);
            }
            else {
                resourcesWrittenAsTopElements.add(r);
            }
        }

        if (parentsToWrite.size() > 0){
            // Appended before the sibling map is built so that queued containers are themselves
            // mapped under their own containers. This changes the list permanently.
            resources.addAll(parentsToWrite);
        }

        /** Table used to record which resources have a non null container; those that do would
         * generally be dynamically written so as to write themselves underneath their parents,
         * which are not the "top" elements.
         */
        Map /*<BusinessModelResource.BusinessModelResource[]>*/ containerSiblingMap = new HashMap();
        // Maps each container to the OMA resources it directly contains. For the chain A -> B -> C
        // this gives B -> [A] and C -> [B].
        for (int i=0; i<resources.size(); i++) {
            BusinessModelResource r = (BusinessModelResource)resources.get(i);
            if (referencersWritten.contains(r)) {
                continue;
            }
            if (r instanceof OMAResourceImpl) {
                OMAResourceImpl tmp = (OMAResourceImpl)r;
                OMAResourceImpl container = tmp.getContainer();
                if (container != null) {
                    // We have no assurance that the container got its external refernent written yet
                    List siblings = (List)containerSiblingMap.get(container);
                    if (siblings == null) {
                        siblings = new ArrayList();
                        containerSiblingMap.put(container, siblings);
                    }
                    siblings.add(tmp);
                }
            }
        }

        for (Iterator rFromStreamIter = resourcesWrittenAsTopElements.iterator();
            rFromStreamIter.hasNext();){
            BusinessModelResource r = (BusinessModelResource)rFromStreamIter.next();
            // Each top element writes its whole contained tree by recursion.
            writeContainerAndContents(externalListElement, r, containerSiblingMap, referencersWritten);
        }
    }


    private void writeContainerAndContents (Element externalListElement, BusinessModelResource r,
                                            Map containerSiblingMap, List referencersWritten)
    throws MetadataException
    {
        // Stops a resource reached both as a top element and as a sibling from being written
        // twice. It also skips resources written in the qualified list.
        if (referencersWritten.contains(r)){
            return;
        }

        // Siblings are nested under the element returned here, not under the external list, so for
        // them this return must be a usable element.
        Element ownElement = r.writeExternalReference(externalListElement, this);
        // Marked before the children are written, so a later visit to the same resource returns at
        // once.
        referencersWritten.add(r);
        
        List sibList = (List) containerSiblingMap.get(r);
        if (sibList == null){
            return;
        }

        for (int i=0; i<sibList.size(); i++) {
            BusinessModelResource sib = (BusinessModelResource)sibList.get(i);
            writeContainerAndContents(ownElement, sib, containerSiblingMap, referencersWritten);
        }
    }


    /**
     * Reads all the QualifiedColumnsImpls from a container element, returning them as a map
     * of prids and objects -- a subject of the containing element's resolved tag list and unresolved tag list.
     * <p>
     * The returned element map is built on the basis of the supplied one.
     */
    public static Map /*<Key=prstring,Value=BusinessModelResource>*/ readQualifiedResources (
        BusinessModelImpl owner, Element qualifiedResourceListElement, Map resourcesByPrid )
    throws MetadataException
    {
        // Works on a copy, so the caller's map is not changed. Each element is read against the
        // growing copy, so it can refer to entries read before it. A repeated prid overwrites the
        // earlier entry.
        Map returnTail = new HashMap (resourcesByPrid);
        // With no qualified list element, the copy of the input map is returned unchanged.
        if (qualifiedResourceListElement != null){
            List kids = Utils.getKidElements(qualifiedResourceListElement);
            for (Iterator kidIter=kids.iterator(); kidIter.hasNext(); ) {
                Element nextKid = (Element)kidIter.next();
                String elementTag = nextKid.getTagName();
                if (elementTag.equals("QualifiedColumn")){
                    QualifiedColumnImpl nextQualifiedColumn = QualifiedColumnImpl.read (nextKid, returnTail, owner);
                    String prid = DOMUtilities.getAttr(nextKid, "prid");
                    // we assume here that the prid is unique within this model
                    returnTail.put (prid, nextQualifiedColumn);
                }
                else if (elementTag.equals("QualifiedLevel")){
                    QualifiedLevelImpl nextQualifiedLevel = QualifiedLevelImpl.read (nextKid, returnTail, owner);
                    String prid = DOMUtilities.getAttr(nextKid, "prid");
                    // we assume here that the prid is unique within this model
                    returnTail.put (prid, nextQualifiedLevel);
                }
                else {
                    // Unexpected child element...
                    String msg = IQMetadataResourceBundle.getMessageString("BusinessModelResourceListInvalidXML.fmt.txt", new String[] {elementTag});
                    // Any tag other than QualifiedColumn or QualifiedLevel aborts the whole read.
                    // readExternalResources instead logs unknown tags and skips them.
                    throw new MetadataException(msg);
                }
            }
        }
        return returnTail;
    }


    public String toString()
    {
        return resources.toString();
    }

    /**
     * Read the external list of references a starting table from a container element.
     * The table is returned as a map of prids and objects -- in the model case,
     * defined as &quot;externals&quot; in contrast with the &quot;qualifiedColumns&quot;.
     *
     * @param owner The business model from which the context of the
     * reading is taken
     * @param externalResList The document element, some predecessor of which is the expected parent of the external that will be read.
     * The container's &quot;prid&quot; is the reference key.
     * @param resourcesByIdentifier the tag table from the head of the parent's partially
     * resolved tag list (which is what one gets from a XML read).
     * @return a tag table like the tail enclosure element
     */
    public static Map readExternalResources (
        BusinessModelImpl owner, Element externalResList, Map resourcesByIdentifier )
    throws MetadataException
    {
        // Works on a copy like readQualifiedResources. Each reader here is handed the original
        // resourcesByIdentifier, not returnTail, so entries read earlier in this loop are not
        // visible to later elements.
        Map returnTail = new HashMap (resourcesByIdentifier);
        List kids = Utils.getKidElements(externalResList);
        for (Iterator kidIter=kids.iterator(); kidIter.hasNext(); ) {
            Element nextKid = (Element)kidIter.next();
            BusinessModelResource r = null;
            String key = DOMUtilities.getAttr(nextKid, "prid");
            // A "prid" attribute takes precedence, so an element carrying both "prid" and "xmid"
            // is read as a persistent resource.
            if (key != null) {
                /* Handle references to persistent resources in the
                   MD repository
                */
                String childName = nextKid.getTagName();

                // Dispatch is by tag prefix, so any tag that begins with "MetadataResource",
                // "InMemory" or "Repos" goes to the matching reader.
                if (childName.startsWith("MetadataResource")) {
                    r = JFSResourceImpl.readExternalReference(owner.getMetadataService(), owner.getSession(), nextKid, resourcesByIdentifier);
                }
                else if (childName.startsWith("InMemory")) {
                    r = InMemoryResourceImpl.readExternalReference(nextKid, resourcesByIdentifier);
                }
                else if (childName.startsWith("Repos")) {
                    r = OMAResourceImpl.readAndResolveExternalReference(nextKid, resourcesByIdentifier);
                }
                else {

                    // An unknown prefix is logged and the element skipped, so the rest of the list
                    // is still read.
                    Logger.error(IQMetadataResourceBundle.getMessageString("BusinessModelResourceListBadTag.fmt.txt", new String[] {childName}), 
                        BusinessModelResourceList.class);
                    continue;
                }
            }
            else {
                /* Handle references to objects further down in this or some
                   superior business model.
                */
                key = DOMUtilities.getAttr(nextKid, "xmid");
                // An element with neither "prid" nor "xmid" has no key and fails the whole read.
                if (key == null) {
                    throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessModelResourceListInvalidXML.txt"));
                }
                r = BusinessModelObjectImpl.readExternalReference(owner, nextKid);
            }

            /* A reader may return no resource; such entries are skipped. */

            if (r != null) {
                // The "prid" and "xmid" keys share one map, so a prid equal to an xmid would
                // replace the earlier entry.
                returnTail.put(key, r);
                // Unresolved resources are kept in the returned map and also registered with the
                // owning model.
                if (r.isUnresolved()){
                    owner.addUnresolvedResource(r);
                }
            }
        }
        return returnTail;
    }
}
