package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.InMemoryResource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Base for in-memory resources. It holds label and description, reads and writes prids, and passes
 * property changes on to its listeners.
 */
public abstract class InMemoryResourceImpl extends AbstractBusinessModelItem implements InMemoryResource,
		PropertyChangeListener {

	public static final String ELEMENT_INMEMORY_RESOURCE_PREFIX = "InMemory";
	public static final String ELEMENT_INMEMORY_RESOURCE_USE = ELEMENT_INMEMORY_RESOURCE_PREFIX + "ResourceUse";

	private String _name; // ATTR_LABEL
	private String _description; // ATTR_DESCRIPTION

	private List listeners = IQObjectConvenience.newList();

	public static final String ATTR_LOCATION_TYPE = "locationType";
	public static final String ATTR_PRID = "prid";
	public static final String ATTR_LABEL = "label";
	public static final String ATTR_DESCRIPTION = "desc";

	public static final String INMEMORY_RESOURCE_ID_PREFIX = "IR";

	// Deserialization map
	private static HashMap elementMap;
	static {
		elementMap = new HashMap();
		elementMap.put(InMemoryColumn.ELEMENT_WRITE, InMemoryColumn.class);
		elementMap.put(InMemoryConnection.ELEMENT_WRITE, InMemoryConnection.class);
		elementMap.put("InMemorySASLibrary", InMemorySASLibrary.class);
		elementMap.put("InMemorySoftwareServer", InMemorySoftwareServer.class);
		elementMap.put("InMemoryTable", InMemoryTable.class);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Instance and interface methods
	//
	// /////////////////////////////////////////////////////////////////////////

	// // InMemoryResource

	public boolean isUnresolved() {
		return false;
	}

	protected abstract String getWriteElementName();

	// // BusinessModelItem

	public List getDirectlyReferencedItems() {
		return IQObjectConvenience.newList();
	}

	public List getReasonsUnusable() {
		return IQObjectConvenience.newList();
	}

	/**
	 * True unless a subclass reports reasons, since the base list is always empty.
	 */
	public boolean isUsableInQuery() {
		return getReasonsUnusable().size() == 0;
	}

	// // BusinessModelResource

	public String getIdentityString() {
		// The format takes three arguments, and the label fills both the second and the third.
		String identityString = IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt",
				new String[] { getWriteElementName(), getLabel(), getLabel() });
		return identityString;
	}

	public String getLabel() {
		return _name;
	}

	public void setLabel(String label) {
		_name = label;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String value) {
		_description = value;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Menagerie of methods
	//
	// /////////////////////////////////////////////////////////////////////////

	public Element writeExternalReference(Element parentElement, BusinessModelResourceList resources)
			throws MetadataException {
		Element resourceUse = IQObjectConvenience.newSubelement(parentElement, getWriteElementName());
		IQObjectConvenience.setAttr(resourceUse, ATTR_LABEL, getLabel());
		IQObjectConvenience.setAttr(resourceUse, ATTR_DESCRIPTION, getDescription());
		IQObjectConvenience.setAttr(resourceUse, ATTR_LOCATION_TYPE, "InformationService PathUrl");
		// Prids come from the position in the resource list plus the "IR" prefix.
		int ix = resources.add(this);
		IQObjectConvenience.setAttr(resourceUse, ATTR_PRID, INMEMORY_RESOURCE_ID_PREFIX + ix);
		return resourceUse;
	}

	public Element writeUse(Element parentElement, BusinessModelResourceList resources) throws MetadataException {
		Element resourceUse = IQObjectConvenience.newSubelement(parentElement, ELEMENT_INMEMORY_RESOURCE_USE);
		int ix = resources.add(this);
		IQObjectConvenience.setAttr(resourceUse, ATTR_PRID, INMEMORY_RESOURCE_ID_PREFIX + ix);
		return resourceUse;
	}

	// writeDefinition is left to the subclasses (column, table, software server, etc.)

	// /////////////////////////////////////////////////////////////////////////
	//
	// Static methods
	//
	// /////////////////////////////////////////////////////////////////////////

	// ====================================================================

	public static InMemoryResource readExternalReference(Element resourceElement, Map resourceMap)
			throws MetadataException {
		// Resources are keyed by prid in resourceMap, so every element carrying the same prid
		// resolves to the same instance and is read only once.
		InMemoryResourceImpl resourceImpl = null;
		String resourceID = DOMUtilities.getAttr(resourceElement, ATTR_PRID);
		Object dependent = resourceMap.get(resourceID);
		if (dependent == null) {
			// If we have never read this resource, instantiate one and read it
			// in.
			String elementName = resourceElement.getTagName();
			Class implementationClass = (Class) elementMap.get(elementName);
			if (implementationClass != null) {
				try {
					// Needs a no-argument constructor that this class can reach. Reflection
					// failures and unknown tags come out as unchecked RuntimeExceptions, not
					// MetadataException.
					resourceImpl = (InMemoryResourceImpl) implementationClass.newInstance();
					resourceImpl.read(resourceElement, resourceMap);
				} catch (IllegalAccessException e) {
					String problem = IQMetadataResourceBundle.getMessageString("InMemoryResourceImpl.CannotReadObject.fmt.txt", new String[] {elementName});
					throw new RuntimeException(problem, e);
				} catch (InstantiationException e) {
					String problem = IQMetadataResourceBundle.getMessageString("InMemoryResourceImpl.CannotCreateObject.fmt.txt", new String[] {elementName});
					throw new RuntimeException(problem, e);
				}
			} else {
				String problem = IQMetadataResourceBundle.getMessageString("InMemoryResourceImpl.FailedToFindClassForUnresolvedRepositoryObj.fmt.txt", new String[] {elementName});
				throw new RuntimeException(problem);
			}
		} else if (!(dependent instanceof InMemoryResource)) {
			// This should never be the case
			String problem = IQMetadataResourceBundle.getMessageString("InMemoryResourceImpl.NonInMemoryObj.txt", new String[] {resourceID});
			throw new RuntimeException(problem);
		} else {
			resourceImpl = (InMemoryResourceImpl) dependent;
		}

		return resourceImpl;
	}

	/**
	 * Registers this object under its prid last. Subclasses call this first, so the object is in
	 * the map before their own attributes are read.
	 */
	public void read(Element resourceElement, Map resources) throws MetadataException {
		_name = IQObjectConvenience.getAttr(resourceElement, ATTR_LABEL);
		_description = IQObjectConvenience.getAttr(resourceElement, ATTR_DESCRIPTION);
		String ix = IQObjectConvenience.getAttr(resourceElement, ATTR_PRID);
		resources.put(ix, this);
	}

	public Object clone() throws CloneNotSupportedException {
		return this;
	}

	public void addListener(PropertyChangeListener listener) {
		Utils.addListener(listeners, listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		Utils.removeListener(listeners, listener);
	}

	public List getListeners() {
		return IQObjectConvenience.newList(listeners);
	}

	/**
	 * Any incoming event is passed on as a definition-changed event with null old and new values,
	 * so the details of the incoming event are dropped.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		Utils.fireChangeEvent(listeners, this, BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED, null, null);
	}

	/**
	 * Returns the label, which may be null if none was set or read.
	 */
	public String toString() {
		return getLabel();
	}

}
