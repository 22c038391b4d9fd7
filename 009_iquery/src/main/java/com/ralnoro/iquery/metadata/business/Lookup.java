package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**

  * Lookup object represents result list options for BusinessModel objects. These options
  * along with representing allowable lookup result items list can be used up by various
  * client programs persisting allowable lookup results, choosing from available list of
  * result items.
  *
  */

public abstract class Lookup
extends IQObjectConvenience
implements Cloneable {

    /**
     * Wrapper element. The concrete kind is written as its only child.
     */
    public static final String ELEMENT_LOOKUP = "Lookup";

    /**
     * Get String representation of lookup option (subclasses only).
     */
    abstract protected String getWriteElementName();

    /**
     * Initialize lookup element from XML element tree (subclasses only).
     */
    abstract protected void readFromElement(Element pelement, Map map)
    throws MetadataException;

    /**
     * Get the contents of this object as a DOM fragment.
     */
    public Element write(Element parentNode, BusinessModelResourceList brl)
    throws MetadataException {
        // The outer Lookup element is created first. The subclass element is returned so that
        // subclasses can add content to it.
        Element lookupNode = newSubelement(parentNode , Lookup.ELEMENT_LOOKUP );
        return newSubelement(lookupNode, getWriteElementName());
    }

    /**
     * Returns a Lookup object read from the first subelement of the given element.
     *
     * @param parentElement the parent element.
     * @param map a java.util.Map of objects.
     * @return A Lookup object.
     * @throws MetadataException if there was a problem accessing the metadata object.
     */
    public static Lookup read(Element parentElement, Map map)
    throws MetadataException {
        // Here parentElement is the Lookup wrapper itself, and only its first child is examined.
        Lookup lookupObj = null;
        List subElements =
            DOMUtilities.getSubelements(parentElement);

        // No child at all falls back to LookupByDataItem, without calling readFromElement.
        if (subElements == null || subElements.size() < 1) {
            // Default
            lookupObj = new LookupByDataItem();
        } else {
            Element lookupElement = (Element)subElements.get(0) ;
            String subElemName = lookupElement.getTagName();

            // no query flavor supported so do not even check
            if (subElemName.equalsIgnoreCase(LookupByDataItem.ELEMENT_LOOKUP_BY_DATAITEM)) {
                lookupObj = new LookupByDataItem();
            } else if (subElemName.equalsIgnoreCase("LookupList")) {
                lookupObj = new LookupList();
            } else {
                lookupObj = new LookupNotAllowed();
            }
            lookupObj.readFromElement(lookupElement, map);
        }
        return lookupObj;
    }

    /**
     * Copy the lookup object.
     */
    public Object clone()
    throws CloneNotSupportedException {
        Object copy = null;
        try {
            // Deep copy by round trip: the object is written under a scratch root and then read
            // back. Any failure, including from a subclass whose write throws, becomes
            // CloneNotSupportedException carrying the cause.
            Element parentNode = DOMUtilities.newDocumentWithElementName("bogus");
            write(parentNode,
                  new BusinessModelResourceList(null));
            Map resourceMap = new HashMap();
            Element node = getFirstSubelementNamed(parentNode, Lookup.ELEMENT_LOOKUP);
            copy = read(node, resourceMap);
        } catch (Exception ex) {
            CloneNotSupportedException cnse = new CloneNotSupportedException("Could not copy object of class=" + getClass().getName() + ", value=" + this);
            cnse.initCause(ex);
            throw cnse;
        } // try
        return copy;
    }
}
