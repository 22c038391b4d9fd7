package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.Map;

import org.w3c.dom.Element;

/** Implementation class that adds methods 
 * to read the model from the persistent location where it is stored
 * (an information service path or a local sub element).
 */
 
public class BusinessModelReferenceInfoImpl extends IQObjectConvenience 
        implements BusinessModelReferenceInfo {

    private BusinessModel businessModel;
    private String id;
    private String location;
    private String locationType = "unknown";
    
    private static final String ATTR_BMID          = "bmid";
    private static final String ATTR_LOCATION      = "location";
    private static final String ATTR_LOCATION_TYPE = "locationType";
    public static final String ELEMENT_BUSINESS_MODEL_REFERENCE_INFO  = "BusinessModelReferenceInformation";
       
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

    /**
     * Equality covers id, location and location type only; the referenced business model itself is
     * not compared.
     */
    public boolean equals(Object obj) {
        boolean ans = false;

        if (obj instanceof BusinessModelReferenceInfoImpl) {
            BusinessModelReferenceInfoImpl bmri = (BusinessModelReferenceInfoImpl)obj;
            ans = _same(id, bmri.id) &&
                  _same(location, bmri.location) &&
                  _same(locationType, bmri.locationType); 
        }
        
        return ans;
    }

    /** classes that implement Object.equals() should implement hashCode() */
    public int hashCode() {
        // A constant hash stays consistent with equals, which compares three nullable strings;
        // every instance falls into the same hash bucket.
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
    
    /** Given the persistent location of the business model and the locationType
     *  (where to look for it), read the model.
     */
    BusinessModelImpl readFromLocation(SessionContextInterface sci, 
                                       IntelligentQueryMetadataServiceInterface iqmsi, 
                                       Element objectElement,
                                       Map inMap,
                                       Map outMap) throws MetadataException {
        BusinessModelImpl bm = null;
        // Only the two location types tested here are read; any other type, including null,
        // returns null.
        if (locationType != null && locationType.equals("InformationService PathUrl")) {// get the map from the information service
            // A null location returns null, and a map that is not found is logged and also returns
            // null.
            if (location!= null) {
                PathUrl pathUrl = new PathUrl(location);
                bm = (BusinessModelImpl)iqmsi.getInformationMap(sci, pathUrl);
                if (bm == null) {
                    String msg = IQMetadataResourceBundle.getMessageString("BusinessModelReferenceInfoImplMapNotFound.fmt.txt", new String[] {pathUrl.toString()});
                    Logger.error(msg, this);
                }
            }
        }
        else  if (locationType != null && locationType.equals("local")) {  // find and read the model's sub element of the given element
                // A local model is read from a sub element, so a location is not expected here;
                // one that is present is logged but reading still goes on.
                if (location!= null) {
                    String msg = IQMetadataResourceBundle.getMessageString("BusinessModelReferenceInfoImplBadLocation.fmt.txt", new String[] {location.toString()});
                    Logger.error(msg, this);
                }
                final IntelligentQueryMetadataServiceInterface iqms = IntelligentQueryMetadataServiceFactory.newService();
                InMemoryInformationMapImpl bm2 = InMemoryInformationMapImpl.newFileBasedInformationMap(iqms, sci);
                Element bmElement = Utils.getSpecificKidElement(objectElement, bm2.getWriteElementName());
                // If the sub element is missing, the error is logged and the new, unread map is
                // still returned instead of null.
                if (bmElement == null) {
                    String msg = IQMetadataResourceBundle.getMessageString("BusinessModelReferenceInfoImplModelNotFound.fmt.txt", new String[] {id.toString()});
                    Logger.error(msg, this);
                }
                else {                
                    bm2.read(bmElement, inMap);
                }
                bm = bm2;
            }
        return bm;
    }


    Element write(Element parent) throws MetadataException {
        Element bmRefElem = newSubelement(parent, ELEMENT_BUSINESS_MODEL_REFERENCE_INFO);
        setAttr(bmRefElem, ATTR_BMID, id);
        setAttr(bmRefElem, ATTR_LOCATION_TYPE, locationType);
        // A local model is written inline as a child element with no location attribute; any other
        // type stores only the location.
        if ("local".equals(this.locationType)) {
            getBusinessModel().write(bmRefElem);
        }
        else {
                setAttr(bmRefElem, ATTR_LOCATION, location);
        }
        return bmRefElem;
    }
    
    void read(Element element) throws MetadataException {
        final String tagName = element.getTagName();
        if (!tagName.equals(ELEMENT_BUSINESS_MODEL_REFERENCE_INFO)) {
            String errorMsg = IQMetadataResourceBundle.getMessageString("BusinessModelReferenceInfoImplBadElement.fmt.txt", new String[] {tagName});
            throw new MetadataException(errorMsg);
        }
        else {
            // Only the three attributes are restored; the business model reference is left as it
            // was before the read.
            id = getAttr(element, ATTR_BMID);
            location = getAttr(element, ATTR_LOCATION);
            locationType = getAttr(element, ATTR_LOCATION_TYPE);
        }
    }

    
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
