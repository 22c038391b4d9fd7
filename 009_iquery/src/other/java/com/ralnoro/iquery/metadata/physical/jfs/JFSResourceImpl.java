package com.ralnoro.iquery.metadata.physical.jfs;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.JFSResourceFactory;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Wraps a MetadataInterface, or, when the schema's location cannot be found, holds the label,
 * description and location read from the schema element instead; isUnresolved selects which source
 * the getters use.
 */
public abstract class JFSResourceImpl extends IQObjectConvenience 
											implements JFSResource {

    public static final String ELEMENT_METADATA_RESOURCE_PREFIX = "MetadataResource";
    /* Prefix for the element associated with every resource */
    
    public static final String ELEMENT_METADATA_RESOURCE_USE = "MetadataResourceUse";
    /* Element for referencing JFSResources */

    
    /******************* instance variables ********************/

    protected MetadataInterface underlyingMetadataInterface; 
    /* The wrapped metadata object */             
    
    //==========================================================
    // these are used only when un resolved.
    
    protected boolean isUnresolved = false;
    /* Flag indicating whether or not this object is unresolved */

    private String nameWhenUnresolved;
    /* Name of object when unresolved */
    
    private String descriptionWhenUnresolved;
    /* Description when unresolved */

    private String pathUrlLocationWhenUnresolved;

    /* use a locally declared list for listeners rather than the inherited property change support
     * since the support adds and removes listeners from 'this's master list, rather than adding 
     * the listeners to one of the nested objects.
     */
    private List listeners = new ArrayList();
    /* listeners */

    /****************** constants ********************/
    
    public static final String ATTR_LOCATION = "location";
    
    public static final String ATTR_LOCATION_TYPE = "locationType";

    /**
     * Maps a schema element tag to the class built for an unresolved reference. Only the stored
     * process tag is registered, so an unresolved reference with any other tag makes
     * readExternalReference throw.
     */
    private static HashMap elementMap;
    
    static {
        elementMap = new HashMap();
        elementMap.put("MetadataResourceStoredProcess", JFSStoredProcess.class);
    }


    //**************************************************************
    
    /** Default constructor */
    public JFSResourceImpl() {
    }
    
    public JFSResourceImpl (MetadataInterface metadataInterface) {
        this.underlyingMetadataInterface = metadataInterface;
    }
    
    /** returns a description of the type of this object */
    public abstract String getType ();
    
    /** returns true if this object could not be resolved */
    public boolean isUnresolved () {
        return isUnresolved;
    }
    
    /** returns A list of reasons why this object is not usable */
    public List getReasonsUnusable () {
        List result = new ArrayList();
        
        // Unresolved objects always get this reason, so isUsableInQuery is false for them. The
        // location is the schema attribute and may be null.
        if ( isUnresolved() ) {
            Reason reason = new Reason ( this, 2, 22,
							"BusinessModelObjectImplObjectNotResolved.fmt.txt",
							new String [] {getLocation()});
            
			result.add ( reason );
        }
        
        return result;
    }
    
    /** return true if this object can be used in a query */
    public boolean isUsableInQuery () {
        return getReasonsUnusable().size() == 0;
    }
    
    /**
     * A RemoteException yields a null label rather than an exception, so toString and
     * getIdentityString can carry null too.
     */
    public String getLabel() {
        String result = null;
        
        try {
            if ( isUnresolved ) {
                result = nameWhenUnresolved;
            } else {
                result = underlyingMetadataInterface.getName();
            }
        } catch (RemoteException ex) {
            result = null;
        }
        return result;
    }
    
    public final String toString() {
        return getLabel();
    }
    
    public String getIdentityString() {
        return IQMetadataResourceBundle.getMessageString(
                "IdentityStringThreeArgs.fmt.txt",
                new String [] {getWriteElementName(),getLabel(),
                "-"});
    }
    
    public String getDescription() {
        String result = null;
        try {
            if ( isUnresolved ) {
                result = descriptionWhenUnresolved;
            } else {
                result = underlyingMetadataInterface.getDescription();
            }
        } catch (RemoteException ex) {
            result = null;
        }
        
        return result;
    }
    
    /**
     * Null when unresolved without a location attribute, when there is no PathUrl, or when the
     * lookup fails remotely.
     */
    public String getLocation() {
        String result = null;
        
        try {
            if ( isUnresolved ) {
                result = pathUrlLocationWhenUnresolved;
            } else {
                PathUrl pathUrl = underlyingMetadataInterface.getPathUrl();
                if ( pathUrl != null ) {
                    result = pathUrl.toString();
                }
            }
        } catch (RemoteException ex) {
            result = null;
        } catch (ServiceException e) {
            result = null;
        }
        
        return result;
    }

	/**
	 * Encloses an external reference to this object inside the supplied DOM
	 * element. This is used when writing metadata schemas queries to XML.
	 * <p>
	 * The resources are written as EXTERNAL REFERENCES in that they don't
	 * contain all the actual data to make up the object; the objects are looked
	 * up in the metadata by location.
	 * <p>
	 * 
	 * @param parent
	 *            The supplied DOM element that will contain the reference
	 * @param aResourceList
	 *            The resource list
	 * @return The element returned is the one that now contains the reference
	 */
	public Element writeExternalReference(Element parent,
			BusinessModelResourceList aResourceList) throws MetadataException {

		// The label, desc and location attribute names must match those read back in
		// readUnresolvedInfo, so that an unresolved copy keeps them.
		Element result = newSubelement(parent, getWriteElementName());

		setAttr(result, "label", getLabel());
		setAttr(result, "desc", getDescription());
		setAttr(result, ATTR_LOCATION, getLocation());
		setAttr(result, ATTR_LOCATION_TYPE, "InformationService PathUrl");

		// The reference id is the resource list index with an "XR" prefix, so index 3 is written
		// as "XR3"; writeUse writes the same form.
		int xrid = aResourceList.add(this);
		setAttr(result, "prid", "XR" + xrid);

		return result;
	}

	/**
	 * Encloses a <jfs:MetadataResourceUse> element inside the supplied DOM element.
	 * This is used when writing metadata schemas queries to XML
	 * <p>
	 * 
	 * @param parent
	 *            The supplied DOM element that will contain the reference
	 * @param aResourceList
	 *            The resource list
	 * @return The newly created element
	 */
	public Element writeUse(Element parent, BusinessModelResourceList aResourceList) 
																throws MetadataException {
		Element result = newSubelement(parent, ELEMENT_METADATA_RESOURCE_USE);
		int xrid = aResourceList.add(this);
		setAttr(result, "prid", "XR" + xrid);
		return result;
	}


	/**
	 * Instantiate one of the objects listed in elementMap from an external
	 * reference element from a schema.
	 * <p>
	 * Tries to resolve the object through the metadata interface first, and if
	 * that doesn't work it creates an unresolved object with the right data from
	 * the schema.
	 * <p>
	 * @param metadataService
	 *            The metadata service, needed to convert the location to a
	 *            MetadataInterface
	 * @param sessionContext
	 *            The input session context, also needed to convert the location to a
	 *            MetadataInterface
	 * @param el
	 *            The external reference in the schema
	 * @return The java object generated by the parsing of this element
	 */
	public static JFSResource readExternalReference(
			IntelligentQueryMetadataServiceInterface metadataService,
			SessionContextInterface sessionContext, Element el,
			Map aResourceList) throws MetadataException {
		
		JFSResource result = null;

		// The location attribute becomes a PathUrl. A null lookup result takes the unresolved
		// branch instead of failing.
		String locationString = DOMUtilities.getAttr(el, ATTR_LOCATION);
		MetadataInterface resource = metadataService.getMetadataInterface(
				sessionContext, new PathUrl(locationString));

		if (resource != null) {
			// resolve
			result = JFSResourceFactory.newJFSResource(resource);
		} else {
			// unresolved
			String tag = el.getTagName();
			// The element's own tag selects the class, so the written element name must be a key
			// of elementMap.
			Class clazz = (Class) elementMap.get(tag);
			if (clazz == null) {
				String args[] = new String[] { tag };
				throw new MetadataException(
						IQMetadataResourceBundle.getMessageString(
								"MetadataResourceImpl.CantFindUnresolvedObj.txt",
								args));
			}
			try {
				// newInstance needs an accessible no-argument constructor in the mapped class;
				// otherwise the catch blocks turn the failure into a MetadataException.
				JFSResourceImpl unres = (JFSResourceImpl) clazz.newInstance();
				unres.readUnresolvedInfo(el);
				result = unres;
			} catch (IllegalAccessException e) {
				String args[] = new String[] { tag };
				throw new MetadataException(e, IQMetadataResourceBundle
						.getMessageString(
								"MetadataResourceImpl.CantAccessUnresolvedObj.txt",
								args));
			} catch (InstantiationException e) {
				String args[] = new String[] { tag };
				throw new MetadataException(e, IQMetadataResourceBundle
						.getMessageString(
								"MetadataResourceImpl.CantCreateUnresolvedObj.txt",
								args));
			}
		}
		return result;
	}

	/**
	 * Setting the flag makes the getters return these attribute values instead of calling the
	 * wrapped interface, which stays null here.
	 */
	protected void readUnresolvedInfo(Element el) {
		isUnresolved = true;
		nameWhenUnresolved = getAttr(el, "label");
		descriptionWhenUnresolved = getAttr (el, "desc");
		pathUrlLocationWhenUnresolved = getAttr(el, ATTR_LOCATION);
	}
	
    /**
     * Clones share all state with the original, including listeners and the wrapped interface.
     */
    public Object clone() throws CloneNotSupportedException {
        // returns this instance rather than a copy
        return this;
    }
    
    /** 
     * returns the underlying MetadataInterface that this object is wrapping
     */
    public MetadataInterface getMetadataInterface() {
        return underlyingMetadataInterface;
    }

    public void propertyChange(PropertyChangeEvent evt) {
    }

    /**
     * Register a listener for the PropertyChange event. The class will fire a
     * PropertyChange value whenever the value of a property changes.
     * @param listener a PropertyChangeListener for a PropertyChange event.
     */
    public void addListener(PropertyChangeListener listener) {
        // A separate list is kept so listeners attach to this object rather than to the inherited
        // support's master list.
        Utils.addListener(listeners, listener);
    }

    /**
     * Remove a listener for the PropertyChange event. The class will fire a
     * PropertyChange value whenever the value of a property changes.
     * @param listener a PropertyChangeListener for a PropertyChange event.
     */
    public void removeListener(PropertyChangeListener listener) {
        Utils.removeListener(listeners, listener);
    }

    /**
     * Return a copy of the current list of listeners
     * @return an java.util.List .
     */
    public List getListeners() {
        // A copy is returned, so callers can iterate or change it without affecting registration.
        return new ArrayList(listeners);
    }

	/**
	 * Returns the element name that should be used for writing this object out
	 * <p>
	 * 
	 * @return The element name
	 */
	protected abstract String getWriteElementName();

}
