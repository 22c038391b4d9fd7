/*
 * Holds one business model's reference to another as three strings: the referenced model's id, its
 * persistent location and the location type. Equality compares only those strings, with two nulls
 * counting as equal, and never looks at the held model. Writing puts the id and type on the
 * reference element and then either embeds the held model, when the type is "local", or writes the
 * location attribute. Reading fills the same three strings, either from consumed attributes or
 * from a DOM element, but never sets the held model.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Implementation class that adds methods 
 * to read the model from the persistent location where it is stored
 * (an information service path or a local sub element).
 * The model itself is read from that location by AbstractBusinessModel.readFromLocationV1.
 */
 
public class BusinessModelReferenceInfoImpl extends AbstractModelReference 
        implements BusinessModelReferenceInfo {

    private BusinessModel businessModel;
    private String id;
    private String location;
    /**
     * Keeps "unknown" for instances made by the no-argument constructor until reading replaces it.
     */
    private String locationType = "unknown";
    
    private static final String ATTR_BMID          = "bmid";
    private static final String ATTR_LOCATION      = "location";
    private static final String ATTR_LOCATION_TYPE = "locationType";
    public static final String ELEMENT_BUSINESS_MODEL_REFERENCE_INFO  = "BusinessModelReferenceInformation";
       
    /**
     * Used by the reader, which fills the fields afterwards through consumeAttributes or
     * readDefinitionV1.
     */
    BusinessModelReferenceInfoImpl() {
    }

    public BusinessModelReferenceInfoImpl(BusinessModel bm, 
                                          String bmID, 
                                          String loc,  
                                          String locationType) {
        businessModel = bm;
        id = bmID;
        location = loc;
        this.locationType = locationType;
    }

    /** A reference whose location is not known (a data selection's own reference). */
    public BusinessModelReferenceInfoImpl(BusinessModel bm, String bmID) {
        this(bm, bmID, null, "unknown");
    }

    public boolean equals(Object obj) {
        boolean ans = false;

        if (obj instanceof BusinessModelReferenceInfoImpl) {
            BusinessModelReferenceInfoImpl bmri = (BusinessModelReferenceInfoImpl)obj;
            // Two references to different model objects are equal if id, location and type match,
            // e.g. ("BM1", null, "unknown") on both sides.
            ans = _same(id, bmri.id) &&
                  _same(location, bmri.location) &&
                  _same(locationType, bmri.locationType); 
        }
        
        return ans;
    }

    /** classes that implement Object.equals() should implement hashCode() */
    public int hashCode() {
        // A constant keeps hashCode consistent with equals whatever the fields hold, though every
        // instance falls into the same hash bucket.
        return 1;
    }

    public BusinessModel getBusinessModel() {
        return businessModel;
    }

    public String getID() {
        return id;
    }

    public String getPersistentLocation() {
        return location;
    }

    public String getPersistentLocationType() {
        return locationType;
    }

    /** @return the path of the referenced map in the information service, or null. */
    public String getAbsolutePathPersistentLocation() {
        return location;
    }

    @Override
    public String getReferencedContainerIdentity() {
        return id;
    }

    @Override
    public String getIdentityString() {
        return id;
    }

    @Override
    protected String getDefinitionElementName() {
        return ELEMENT_BUSINESS_MODEL_REFERENCE_INFO;
    }

    /**
     * The referenced model is not an item of this reference's model, so no item is referenced.
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
    }
    
    @Override
    protected void writeDefinition(Element bmRefElem, WritingContext writingContext) throws MetadataException {
        // The superclass writes its part of the element first; the attributes below are added to
        // the same element.
        super.writeDefinition(bmRefElem, writingContext);
        IQModelImplUtilities.setAttr(bmRefElem, ATTR_BMID, id);
        IQModelImplUtilities.setAttr(bmRefElem, ATTR_LOCATION_TYPE, locationType);
        // A "local" reference embeds the held model under this element and writes no location
        // attribute, so reading it back yields a null location; this branch requires the held
        // model to be an AbstractBase.
        if ("local".equals(this.locationType)) {
            ((AbstractBase) getBusinessModel()).write(bmRefElem, writingContext);
        }
        else {
                IQModelImplUtilities.setAttr(bmRefElem, ATTR_LOCATION, location);
        }
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // The held business model is not touched here; only the three identifying strings are
        // restored.
        id = attrsProvider.consumeAttr(ATTR_BMID);
        location = attrsProvider.consumeAttr(ATTR_LOCATION);
        locationType = attrsProvider.consumeAttr(ATTR_LOCATION_TYPE);
    }
    
    @Override
    protected void readDefinitionV1(Element element, ReadingContext readingContext) throws MetadataException {
        final String tagName = element.getTagName();
        // The element must be the reference element itself; any other tag fails with a message
        // naming the tag found.
        if (!tagName.equals(ELEMENT_BUSINESS_MODEL_REFERENCE_INFO)) {
            String errorMsg = IQMetadataResourceBundle.getMessageString("BusinessModelReferenceInfoImplBadElement.fmt.txt", new String[] {tagName});
            throw new MetadataException(errorMsg);
        }
        else {
            id = IQModelImplUtilities.getAttr(element, ATTR_BMID);
            location = IQModelImplUtilities.getAttr(element, ATTR_LOCATION);
            locationType = IQModelImplUtilities.getAttr(element, ATTR_LOCATION_TYPE);
        }
    }

    
    /**
     * Null-safe string match: (null, null) gives true, ("a", null) gives false, ("a", "a") gives
     * true.
     */
    private boolean _same(String string1, String string2) {
        boolean ans = false;

        if ((string1 == null && string2 == null) ||  // two nulls count as the same
             (string1 != null && string2 != null &&
              string1.equals(string2)))
        {
                ans = true;
        }

        return ans;
    }
  
   
}
