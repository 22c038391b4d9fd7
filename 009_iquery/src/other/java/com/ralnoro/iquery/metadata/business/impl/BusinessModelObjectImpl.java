package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotChangeableException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.UsabilityInterface;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public abstract class BusinessModelObjectImpl extends AbstractBusinessModelItem implements BusinessModelObject {

	public static final String USE_ELEMENT_SUFFIX = "Use";

	// ----------------------------------------------------------------------
	// PRIVATE: INSTANCE VARIABLES
	//

	private BusinessModelImpl businessModel;
	private boolean isReadOnly = false;
	private boolean isHidden = false;

	/*
	 * if this BusinessModelObjectImpl is not part of the business model
	 * (e.g., a reference is being marked as unresolved)
	 */
	private boolean isUnresolved = false;

	/*
	 * filled in if this BusinessModelObjectImpl is not part of the business
	 * model (e.g., a reference is being marked as unresolved)
	 */
	private String interModelIDWhenUnresolved;

	/*
	 * accessed via getExtendedAttributes and setExtendedAttributes methods
	 */
	protected EntityInterface extendedAttributes = null;

	/*
	 * List of PropertyChangeListener
	 */
	protected List listeners = new ArrayList();

	/*
	 * for detecting disconnection from model
	 */
	private int bmInitCountWhenCreated;

	/*
	 * ----------------------------------------------------------------------
	 * Attribute variables
	 * ----------------------------------------------------------------------
	 * 
	 */
	private String id;

	private String label = "";

	private String description = "";

	private Date creationDate;

	private Date lastUpdatedDate;

	private Calendar calendar;

	/*
	 * All the known attributes --------------------------------------------------------------------
	 */

	/**
	 * The attribute name for getLabel and setLabel operations. A string value.
	 */
	public static final String ATTR_LABEL = "label";

	/**
	 * The attribute name for getDescription and setDescription operations. A
	 * string value.
	 */
	public static final String ATTR_DESCRIPTION = "description";

	/**
	 * The attribute name for isHidden flag. true or false value.
	 */
	public static final String ATTR_IS_HIDDEN = "hidden";

	/**
	 * The attribute name for getIntraModelID and setIntraModelID operations. A
	 * string value.
	 */
	public static final String ATTR_INTRA_MODEL_ID = "imid";

	/**
	 * The attribute name for getInterModelID operation. A string value.
	 */
	public static final String ATTR_INTER_MODEL_ID = "xmid";

	public static final String ATTR_CREATION_DATE = "creationTimestamp";

	public static final String ATTR_LAST_UPDATED_DATE = "lastUpdatedTimestamp";

	/**
	 * The attribute name for an Entity value.
	 */
	public static final String ATTR_ENTITY = "entity";

	public static final String ELEMENT_EXTENDED_ATTR = "ExtendedAttribute";

	// ----------------------------------------------------------------------
	// PROTECTED: CONSTRUCTORS
	//

	protected BusinessModelObjectImpl(BusinessModelImpl model) {
		// Every resolved object must belong to a model. The init count and default ID below both
		// read from it.
		if (model == null) {
			String msg = IQMetadataResourceBundle.getStringResource("BusinessModelObjectImpl.OwningBusinessModelIsNull.txt");
			throw new IllegalArgumentException(msg);
		}
		businessModel = model;
		bmInitCountWhenCreated = model.getInitCount();
		/*
		 * set the dates
		 */
		this.calendar = Calendar.getInstance();
		this.creationDate = this.calendar.getTime();
		this.lastUpdatedDate = this.creationDate;
		// This runs last because getDefaultID calls the subclass prefix and the model, which must
		// already be set.
		this.id = getDefaultID();
	}

	/*
	 * used only for unresolved business model objects
	 */
	protected BusinessModelObjectImpl(BusinessModelImpl model, String label, String description, String unresolvedID) {
		businessModel = model;
		bmInitCountWhenCreated = model.getInitCount();
		this.calendar = Calendar.getInstance();
		this.label = label;
		this.description = description;
		this.interModelIDWhenUnresolved = unresolvedID;
		// Once set, unresolvedCheck makes every guarded setter and getter throw
		// MetadataUnresolvedException.
		this.isUnresolved = true;
	}

	/**
	 * This clears the ID and both dates. Until they are set again, write omits the timestamps and
	 * getReasonsNotPersistable reports the missing ID.
	 */
	protected void reinit() {
		this.label = "";
		this.description = "";
		this.id = null;
		this.creationDate = null;
		this.lastUpdatedDate = null;
	}

	// ----------------------------------------------------------------------
	// PRIVATE: UTILITY METHODS
	//

	/**
	 * Create a default intra-model ID for an object.
	 */
	private synchronized String getDefaultID() {

		String id = null;

		boolean intraModelIDUsed = true;

		String prefix = getDefaultIDPrefix();

		// Each pass draws a fresh number from the model and stops at the first ID the model does
		// not already report in use. Only this object's monitor is held.
		while (intraModelIDUsed) {
			id = prefix + businessModel.getNewDefaultIDNumber();
			intraModelIDUsed = businessModel.isIntraModelIDInUse(id);
		}

		return id;

	}

	/*
	 * return the default prefix especially for the intra-modal id.
	 */

	protected abstract String getDefaultIDPrefix();

	public BusinessModel getBusinessModel() {
		return businessModel;
	}
	
	protected BusinessModelImpl getModel() {
	    return businessModel;
	}

	// ----------------------------------------------------------------------
	// PUBLIC METHODS: NORMAL ATTRIBUTE ACCESSORS
	//

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModelObject#getLabel()
	 */
	public String getLabel() {
		return this.label;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModelObject#setLabel(java.lang.String)
	 */
	public void setLabel(String label) throws MetadataException {
		readOnlyCheck();
		unresolvedCheck();
		this.label = label;
		this.fireChangeEvent("label changed");
	}

	protected void readOnlyCheck() throws MetadataNotChangeableException {
		if (this.isReadOnly) {
			throw new MetadataNotChangeableException(IQMetadataResourceBundle
					.getStringResource("BusinessModelObjectImplModelReadOnly.txt"),
	                1);
		}
	}

	protected void unresolvedCheck() {
		if (isUnresolved) {
			throw new MetadataUnresolvedException(this, IQMetadataResourceBundle
					.getStringResource("BusinessModelUnresolvedCheck.txt"));
		}
	}

	void setReadOnly(boolean b) {
		this.isReadOnly = b;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModelObject#isHidden()
	 */
	public boolean isHidden() {
		unresolvedCheck();
		return this.isHidden;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModelObject#setIsHidden(boolean)
	 */
	public void setIsHidden(boolean isHidden) {
		readOnlyCheck();
		unresolvedCheck();
		this.isHidden = isHidden;
		this.fireChangeEvent("A property associated with the object has changed");
	}

	/**
	 * Retrieves the information about the object.
	 * 
	 * @return the description string.
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Sets the information for the object.
	 * 
	 * @param description
	 *            string to set the description to.
	 */
	public void setDescription(String description) throws MetadataException {
		readOnlyCheck();
		unresolvedCheck();
		this.description = description;
		this.fireChangeEvent("description changed");
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModelObject#getCreated()
	 */
	public Date getCreated() {
		unresolvedCheck();
		return this.creationDate;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModelObject#getUpdated()
	 */
	public Date getUpdated() {
		unresolvedCheck();
		return this.lastUpdatedDate;
	}

	protected void updated() {
		this.calendar.setTimeInMillis(System.currentTimeMillis());
		this.lastUpdatedDate = this.calendar.getTime();
	}

	// ----------------------------------------------------------------------
	// PUBLIC METHODS: STATING COHERENCY FEATURES
	//

	public boolean isPersistable() {
		return getReasonsNotPersistable().size() == 0;
	}

	/**
	 * An empty list means persistable, and isPersistable relies on exactly that.
	 */
	public List getReasonsNotPersistable() {
		List reasons = new ArrayList();

		if (!this.isContainedInBusinessModel()) {
			String[] args = { this.getIdentityString() };
			// Reasons built here use category 1 (persistence); getReasonsUnusable uses category 2.
			reasons.add(new Reason(this, 1, 6,
					"BusinessModelObjectImplObjectNotFoundInModel.fmt.txt", args));
		}

		if (id == null) {
			String[] args = { this.getIdentityString() };
			reasons.add(new Reason(this, 1, 1,
					"BusinessModelObjectImplObjectNoId.fmt.txt", args));
		}

		if (this.isOrphaned()) {
			String[] args = { this.getIdentityString() };
			reasons.add(new Reason(this, 1, 21,
					"BusinessModelObjectImplObjectOrphan.fmt.txt", args));
		}

		/*
		 * check this and the referenced objects for resolution
		 */
		Iterator it = getResources(BusinessModelResource.class, 65535).iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof BusinessModelObject) {
				BusinessModelObject bmo = (BusinessModelObject) o;
				if (!businessModel.contains(true, bmo)) {
					String[] args = { this.getIdentityString(),
							bmo.getIdentityString() };
					reasons.add(new Reason(this, 1, 2,
							"BusinessModelObjectImpl.InvalidBusinessModelObjectReference.fmt.txt",
							args));
				}

			}
		}

		return reasons;

	}

	public boolean isUsableInQuery() {
		return getReasonsUnusable().size() == 0;
	}

	/**
	 * An empty list means usable in a query. Subclasses can add reasons for referenced objects
	 * through addReasonsForReferencedObject.
	 */
	public List getReasonsUnusable() {
		List reasons = new ArrayList();
		if (!this.isContainedInBusinessModel()) {
			String[] args = { this.getIdentityString() };
			reasons.add(new Reason(this, 2, 6,
					"BusinessModelObjectImplObjectNotContainedInModel.fmt.txt", args));
		}

		if (this.isUnresolved()) {
			String[] args = { this.getIdentityString() };
			reasons.add(new Reason(this, 2, 22,
					"BusinessModelObjectImplObjectNotResolved.fmt.txt", args));
		}

		if (this.isOrphaned()) {
			String[] args = { this.getIdentityString() };
			reasons.add(new Reason(this, 2, 21,
					"BusinessModelObjectImplObjectOrphanNoUsable.fmt.txt", args));
		}
		return reasons;
	}

	protected void addReasonsForReferencedObject(List reasonList, UsabilityInterface referenced) {
		List reasonsUnusable = referenced.getReasonsUnusable();
		if (reasonsUnusable.size() > 0) {
			// The summary reason carries the count, and the referenced object's own reasons follow
			// it. n unusable reasons add n + 1 entries.
			String[] args = { this.getIdentityString(), "" + reasonsUnusable.size() };
			reasonList.add(new Reason(this, 2, 67,
					"BusinessModelObjectImpl.ReferencesObjectsThatAreNotUsable.fmt.txt",
					args));
            reasonList.addAll(reasonsUnusable);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModelObject#isContainedInBusinessModel()
	 */
	public boolean isContainedInBusinessModel() {
		boolean contained = true;
		if (businessModel == null) {
			contained = false;
		} else if (!businessModel.contains(this)) {
			contained = false;
		}
		return contained;
	}

	// ----------------------------------------------------------------------
	// PUBLIC METHODS: SERIALIZATION ACCESSORS
	//

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModelObject#getID()
	 */
	public String getID() throws InvalidIDException {
		// For resolved objects this throws if either the model ID or this object's ID is null,
		// rather than returning a partial ID.
		String id = this.id;
		if (isUnresolved) {
			id = interModelIDWhenUnresolved;
		} 
		else {
			String modelID = businessModel.getID();
			if (modelID == null) {
				// Resolved objects combine both IDs, so model "M" and intra-model ID "X" give
				// "M.X". Unresolved stubs return the stored inter-model ID unchanged instead.
				throw new InvalidIDException(
					IQMetadataResourceBundle.getStringResource("BusinessModelObjectImplModelNoId.txt"));
			} 
			else if (this.id == null) {
				throw new InvalidIDException(IQMetadataResourceBundle.getStringResource("BusinessModelObjectImplObjectNoId.txt"));
			}
			id = modelID + "." + this.id;
		}

		return id;
	}

	/**
	 * Return the intra-model ID of the object.
	 */
	public String getIntraModelID() {

		String imid = this.id;

		if (isUnresolved) {
			// This takes the text after the first dot: "M.X" gives "X". With no dot, indexOf
			// returns -1 and substring(0) keeps the whole string.
			int idx = interModelIDWhenUnresolved.indexOf(".");
			imid = interModelIDWhenUnresolved.substring(idx + 1);
		}

		return imid;
	}

	/**
	 * Set the new intra-model ID of the object. (Path remains the same)
	 * 
	 * @param newid
	 *            The new intra-model ID.
	 */
	public void setIntraModelID(String newid) throws InvalidIDException {
		readOnlyCheck();
		// Only character legality is checked here. Uniqueness is reported separately by isIDOK.
		// Unresolved objects are not refused.
		if (getModel().isLegalID(newid)) {
		    this.id = newid;
		    this.fireChangeEvent("id changed");
		}
		else {
	        // The message lists the characters that are not allowed in an ID.
	        Object[] args = { new String(BusinessModel.INVALID_ID_CHARS) };
            String msg = IQMetadataResourceBundle.getMessageString("BusinessModelObjectImplBadID.txt", args);
            throw new InvalidIDException(msg);
		}
	}

	/**
	 * Checks to see if this object has a valid ID. That is, all valid ids must
	 * be filled in and unique across all Business Items.
	 * 
	 * @return true if the id is valid, otherwise false.
	 */
	public boolean isIDOK() {
		boolean valid = true;
		if (id == null) {
			valid = false;
		} else {
			List intraModelIDs = getModel().getAllContainedIntraModelIDs();
			/*
			 * account for this object already be in the model
			 */
			intraModelIDs.remove(id);
			if (intraModelIDs.contains(id)) {
				valid = false;
			}
		}
		return valid;
	}

	// --------------------------------------------------------------------------------------------
	// PUBLIC METHOD: EXTENDED ATTRIBUTES

	public void setExtendedAttributes(EntityInterface attributes) throws MetadataException {
		readOnlyCheck();
		this.extendedAttributes = attributes;
		this.fireChangeEvent("A property associated with the object has changed");
	}

	public EntityInterface getExtendedAttributes() {
		return extendedAttributes;
	}

	// ----------------------------------------------------------------------
	// PUBLIC METHODS: FILE ACCESS
	//

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.BusinessModelObject#isReadOnly()
	 */
	public boolean isReadOnly() {
		return this.isReadOnly;
	}

	/**
	 * The object is usable but it is also determine if its owning model has
	 * been disconnected from a the query model (because of kept reference)
	 * 
	 * @return true if the object has been orphaned
	 */
	public boolean isOrphaned() {
		// The model's init count is captured at construction, so any later re-initialisation of
		// the model marks this object as orphaned.
		return businessModel.getInitCount() != bmInitCountWhenCreated;
	}

	// ----------------------------------------------------------------------
	// OBJECT METHODS: clone, listeners, change notification support
	//

	public Object clone() throws CloneNotSupportedException {
		BusinessModelObjectImpl clone = (BusinessModelObjectImpl) super.clone();

		// The copy starts writable and with no listeners, so changes to it never notify the
		// original's listeners.
		clone.isReadOnly = false;
		clone.listeners = new ArrayList();
		// The calendar and dates are copied so that timestamp updates on one object do not show
		// through the other.
		clone.calendar = (Calendar) this.calendar.clone();
		clone.creationDate = this.creationDate == null ? null : (Date) this.creationDate.clone();
		clone.lastUpdatedDate = this.lastUpdatedDate == null ? null : (Date) this.lastUpdatedDate.clone();

		EntityInterface extendedAttributes = getExtendedAttributes();
		if (extendedAttributes != null) {
			try {
				clone.extendedAttributes = Utils.copy(extendedAttributes);
			} catch (MetadataException e) {
				String[] args = { getIdentityString() };
				CloneNotSupportedException ce = new CloneNotSupportedException(IQMetadataResourceBundle
						.getMessageString("BusinessModelObjectImpl.CannotCloneAttributes.fmt.txt", args));
				ce.initCause(e);
				throw ce;
			}
		}

		return clone;
	}

	public void addListener(PropertyChangeListener listener) {
		Utils.addListener(listeners, listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		Utils.removeListener(listeners, listener);
	}

	public List getListeners() {
		// The caller gets a copy, so changing it does not affect registration.
		return new ArrayList(listeners);
	}

	protected void fireChangeEvent(String reason) {
		// The timestamp is updated before listeners run, so they already see the new update time.
		updated();
		Utils.fireChangeEvent(listeners, this, reason, null, null);
	}

	public boolean isUnresolved() {
		return isUnresolved;
	}

	// ----------------------------------------------------------------------
	// ABSTRACT METHODS
	//

	/**
	 * Used to convert the verb the element name associated with the object.
	 * 
	 * @return The verb string that should be used in a tag for this Javabean in
	 * admin XML format.
	 */
	protected abstract String getWriteElementName();

	/**
	 * Used to convert the verb the "use" element name associated with the object.
	 * 
	 * @return The verb string that should be used in a tag for this Javabean in
	 * admin XML format.
	 */
	protected abstract String getWriteUseElementName();

	// ----------------------------------------------------------------------
	// PROTECTED: XML READ/WRITE ACCESSORS
	//

	/**
	 * Serialize this element as a subelement of the parent.
	 * 
	 * @param parent
	 *            the parent Element for the subelement added
	 * @return the added subelement
	 */
	public Element writeUse(Element parent, BusinessModelResourceList used) throws MetadataException {
		Element e = IQObjectConvenience.newSubelement(parent, getWriteUseElementName());
		IQObjectConvenience.setAttr(e, BusinessModelObjectImpl.ATTR_INTER_MODEL_ID, this.getID());

		// record usage
		used.add(this);
		return e;
	}

	/**
	 * Serialize this element as a subelement of the parent.
	 * 
	 * @param parent
	 *            the parent Element for the subelement added
	 * @return the added subelement
	 */
	public Element write(Element parent, BusinessModelResourceList used) throws MetadataException {
		Element e = IQObjectConvenience.newSubelement(parent, getWriteElementName());
		IQObjectConvenience.setAttr(e, BusinessModelObjectImpl.ATTR_LABEL, this.label);
		IQObjectConvenience.setAttr(e, BusinessModelObjectImpl.ATTR_DESCRIPTION, this.description);
		IQObjectConvenience.setBooleanAttr(e, BusinessModelObjectImpl.ATTR_IS_HIDDEN, this.isHidden);
		IQObjectConvenience.setAttr(e, BusinessModelObjectImpl.ATTR_INTRA_MODEL_ID, this.id);

		if (creationDate != null) {
			// Dates are stored as milliseconds since the epoch in decimal, the form read parses
			// back, e.g. new Date(0) is written as "0".
			IQObjectConvenience.setAttr(e, BusinessModelObjectImpl.ATTR_CREATION_DATE, creationDate.getTime() + "");
		}
		if (lastUpdatedDate != null) {
			IQObjectConvenience.setAttr(e, BusinessModelObjectImpl.ATTR_LAST_UPDATED_DATE, lastUpdatedDate.getTime()
					+ "");
		}

		/*
		 * get the extended attributes if has one
		 */
		writeExtendedAttributes(e);
		return e;
	}	

	/**
	 * Deserialize this element as a subelement of the parent. Since this method is
	 * supposed to be used by the underlying manager, the "functional" setter
	 * should not be used.
	 * 
	 * @throws MetadataException
	 */
	public void read(Element e, Map insteadObjects) throws MetadataException {
		// Fields are assigned directly, not through the setters. This fires no change events and
		// leaves unresolved objects unchecked, but a read-only object is still refused before
		// anything is overwritten.
		readOnlyCheck();
		this.label = IQObjectConvenience.getAttr(e, BusinessModelObjectImpl.ATTR_LABEL);
		this.description = IQObjectConvenience.getAttr(e, BusinessModelObjectImpl.ATTR_DESCRIPTION);
		this.isHidden = IQObjectConvenience.getBooleanAttr(e, BusinessModelObjectImpl.ATTR_IS_HIDDEN, false);

		/*
		 * [unique ID] id - imid
		 */
		this.id = IQObjectConvenience.getAttr(e, BusinessModelObjectImpl.ATTR_INTRA_MODEL_ID);

		/*
		 * [timestamp]
		 */
		String timestampCreated = IQObjectConvenience.getAttr(e, BusinessModelObjectImpl.ATTR_CREATION_DATE);
		String timestampLastUpdated = IQObjectConvenience.getAttr(e, BusinessModelObjectImpl.ATTR_LAST_UPDATED_DATE);

		/*
		 * extended attributes
		 */
		readExtendedAttributes(e);

		// A missing timestamp falls back to the calendar's time. A non-numeric value makes
		// Long.parseLong throw NumberFormatException, after label, ID and extended attributes are
		// already replaced.
		if (timestampCreated != null) {
			long lastUpdated = Long.parseLong(timestampCreated);
			creationDate = new Date(lastUpdated);
		} else {
			creationDate = this.calendar.getTime();
		}

		if (timestampLastUpdated != null) {
			long lastUpdated = Long.parseLong(timestampLastUpdated);
			lastUpdatedDate = new Date(lastUpdated);
		} else {
			lastUpdatedDate = this.calendar.getTime();
		}

	}

	public Element writeExternalReference(Element parent, BusinessModelResourceList used) throws MetadataException {
		Element resourceUsage = IQObjectConvenience.newSubelement(parent, getWriteUseElementName());
		IQObjectConvenience.setAttr(resourceUsage, BusinessModelObjectImpl.ATTR_LABEL, this.label);
		IQObjectConvenience.setAttr(resourceUsage, BusinessModelObjectImpl.ATTR_DESCRIPTION, this.description);
		String id = getID();
		IQObjectConvenience.setAttr(resourceUsage, BusinessModelObjectImpl.ATTR_INTER_MODEL_ID, id);

		return resourceUsage;
	}

	// --------------------------------------------------------------------------------------------
	// PRIVATE: UTILITY METHODS FOR READ/WRITE

	private void writeExtendedAttributes(Element appendTo) {
		try {
			/*
			 * only write the entity if it has an attribute other than entityKey
			 */
			if (this.extendedAttributes != null) {
				AttributeDescriptorInterface[] descs = this.extendedAttributes.getAttributeDescriptors();

				boolean entityHasAttr = false;
				// An entity whose only descriptor is "entityKey" (any case) counts as empty and is
				// not written. Two or more descriptors are always written.
				if (descs.length > 1) {
					entityHasAttr = true;
				} else if (descs.length == 1 && !((AttributeDescriptor) descs[0]).getName().equalsIgnoreCase("entityKey")) {
					entityHasAttr = true;
				}

				if (entityHasAttr) {
					Element e = IQObjectConvenience.newSubelement(appendTo, ELEMENT_EXTENDED_ATTR);
					IQObjectConvenience.setEntityAttr(e, ATTR_ENTITY, this.extendedAttributes);
				}
			}
		} catch (Exception e) {
			Logger.error(IQMetadataResourceBundle.getStringResource("ExtendedAttributes.ErrorWritingEntity.txt"),	this, e);
		}
	}

	private void readExtendedAttributes(Element appendFrom) {
		Element e = IQObjectConvenience.getFirstSubelementNamed(appendFrom, ELEMENT_EXTENDED_ATTR);
		if (e != null) {
			extendedAttributes = IQObjectConvenience.getEntityAttr(e, ATTR_ENTITY);
		} else {
			extendedAttributes = null;
		}
	}

	/**
	 * Returns the referenced object if the model contains it, otherwise an
	 * unresolved stub built from the element type.
	 */
	public static BusinessModelObjectImpl readExternalReference(BusinessModelImpl model, Element element)
			throws MetadataException {

		/*
		 * first extract basic information we'll need for an unresolved stub
		 */
		BusinessModelObjectImpl bomi = null;
		String extLabel = DOMUtilities.getAttr(element, ATTR_LABEL);
		String extDescription = DOMUtilities.getAttr(element, ATTR_DESCRIPTION);
		String externalID = DOMUtilities.getAttr(element, ATTR_INTER_MODEL_ID);

		BusinessModelObject bm = model.getBusinessModelObjectByID(externalID, BusinessModelObject.class);
		if (bm != null) {
			/*
			 * hm. we can return the actual referenced object if it exists in the model
			 */
			bomi = (BusinessModelObjectImpl) bm;
		} else {
			/*
			 * construct the correct unresolved reference based on the element type
			 */
			String elementName = element.getTagName();
			if (elementName.equals("DataSourceTableUse")) {
				bomi = (BusinessModelObjectImpl) model.newUnresolvedDataSourceTable(extLabel, extDescription, externalID);
			} 
			else if (elementName.equals("DataSourceCubeUse")) {
				bomi = (BusinessModelObjectImpl) model.newUnresolvedDataSourceCube(extLabel, extDescription, externalID);
			} 
			else if (elementName.equals("JoinUse")) {
				bomi = (BusinessModelObjectImpl) model.newUnresolvedJoin(extLabel, extDescription, externalID);
			} 
			else if (elementName.equals("GoverningUse")) {
				bomi = (BusinessModelObjectImpl) model.newUnresolvedGoverning(extLabel, extDescription, externalID);
			} 
			else if (elementName.equals("DataItemUse")) {
				bomi = (BusinessModelObjectImpl) model.newUnresolvedDataItem(extLabel, extDescription, externalID);
			} 
			else if (elementName.equals("DataItemReferenceUse")) {
				bomi = (BusinessModelObjectImpl) model.newUnresolvedDataItemReference(extLabel, extDescription, externalID);
			} 
			else if (elementName.equals("FilterUse")) {
				bomi = (BusinessModelObjectImpl) model.newUnresolvedFilterItem(extLabel, extDescription, externalID);
			} 
			else if (elementName.equals("CompoundFilterUse")) {
				bomi = (BusinessModelObjectImpl) model.newUnresolvedCompoundFilter(extLabel, extDescription, externalID);
			} 
			else if (elementName.equals("PromptUse")) {
				bomi = (BusinessModelObjectImpl) model.newUnresolvedPrompt(extLabel, extDescription, externalID);
			} 
			else if (elementName.equals("RunStoredProcessUse")) {
				bomi = (BusinessModelObjectImpl) model.newUnresolvedRunStoredProcess(extLabel, extDescription, externalID);
			} 
			else {
				String message = IQMetadataResourceBundle.getMessageString("BusinessModelObjectImplObjectElementUnrecognized.fmt.txt",
								new String[] { elementName });
				throw new MetadataException(message);
			}

		}
		return bomi;

	}

	// ----------------------------------------------------------------------
	// OBJECT METHODS: Objects are compared using object identity
	//

	public String getIdentityString() {
		String id = null;
		try {
			id = getID();
		} catch (MetadataException e) {
			// When getID throws, the identity falls back to "." plus the intra-model ID, e.g.
			// ".X", so identity strings still work for objects with no model ID.
			id = "." + getIntraModelID();
		}

		String[] args = { getWriteElementName(), getLabel(), id };
		return IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt", args);
	}

	String getIdentityStringWithHashCode() {
		String id = null;
		try {
			id = getID();
		} catch (MetadataException e) {
			id = "." + getIntraModelID();
		}

		String[] args = { getWriteElementName(), getLabel(), id, hashCode() + "" };
		return IQMetadataResourceBundle.getMessageString("IdentityStringFourArgs.fmt.txt", args);
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// This is final, so every subclass displays as its label, including unresolved stubs.
		return getLabel();
	}

	public String toDebugString() {
		// The element is written under a throwaway document, and errors are logged, so the prefix
		// alone is returned on failure.
		String s = getWriteElementName() + " Contents (debug use only, do not store) = ";
		try {
			BusinessModelImpl model = getModel();
			BusinessModelResourceList bmrl = new BusinessModelResourceList(model);
			Element doc = DOMUtilities.newDocumentWithElementName("bogus");
			Element elem = this.write(doc, bmrl);
			s += DOMUtilities.toString(elem);
		} catch (Exception re) {
			Logger.error(IQMetadataResourceBundle.getStringResource("UnknownError.txt"), this, re);
		}
		return s;
	}

	/**
	 * Validate the specified arguments and check that they contain at least one
	 * value of the list of classes.
	 * 
	 * @param args
	 *            the list of arguments to check
	 * @param supported
	 *            the list of valid classes for an argument in the list.
	 */
	protected void ensureProperObjectTypes(List args, Class[] supported) {
		Utils.ensureProperArgumentTypes(args, supported);
	}

	/**
	 * Log the invoked method and its arguments when debug logging is enabled.
	 * 
	 * @param context
	 *            for the invoked method
	 * @param args
	 *            the list of arguments to log
	 */
	protected void logArgs(String context, Object[] args) {
		if (Logger.isDebugEnabled(this)) {
			StringBuffer sb = new StringBuffer();
			sb.append(">> " + context);
			// Builds ">> context with arguments: a,b". With no arguments, only the context is
			// logged.
			if (args.length > 0) {
				sb.append(" with arguments: ");
			}

			for (int i = 0; i < args.length; i++) {
				Object obj = args[i];
				if (i != 0) {
					sb.append(",");
				}
				sb.append(Utils.toString(obj));
			}
			Logger.debug(sb.toString(), this);
		}
	}

	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// Nested changes are passed on to this object's listeners without calling updated, so the
		// update time is left as it was.
		Utils.fireChangeEvent(listeners, this, "A property associated with the object has changed", null, null);
	}

	/**
	 * Only BusinessItems can be moved, and a null folder is refused before the folder is touched.
	 */
	public void moveTo(MapFolder parentFolder) throws MetadataException {
		if (!(this instanceof BusinessItem)) {
			String[] args = { getIdentityString(), this.getClass().getName() };
			throw new UnsupportedOperationException(IQMetadataResourceBundle
					.getMessageString("BusinessModelObjectImpl.CannotMoveNonBusinessItem.fmt.txt", args));
		}
		if (parentFolder == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("MapFolderCantMoveNullParentFolder.txt"));
		}
		parentFolder.addBusinessItem((BusinessItem) this);
	}

	@SuppressWarnings("unchecked")
	public Map copyTo(MapFolder parentFolder, boolean useParentIntraModelID) throws MetadataException {
		// copyTo has the same preconditions that canCopy reports: a BusinessItem with a non-null
		// model.
		if (!(this instanceof BusinessItem)) {
			String[] args = { getIdentityString() };
			throw new UnsupportedOperationException(IQMetadataResourceBundle
					.getMessageString("BusinessModelObjectImpl.CannotMoveNonBusinessItem.fmt.txt", args));
		}

		BusinessModel model = getBusinessModel();
		if (model == null) {
			String[] args = { getIdentityString() };
			throw new MetadataException(IQMetadataResourceBundle
					.getMessageString("BusinessModelObjectImplObjectNotFoundInModel.fmt.txt", args));
		}

		/*
		 * clone the business item, generate the id then add to the model
		 */
		BusinessItem clone = null;
		try {
			clone = (BusinessItem) clone();
		} catch (CloneNotSupportedException e) {
			throw new MetadataException(e, null);
		}
		// The clone gets an ID generated from its label before it is added to the model, so it
		// does not enter the model under the original's ID.
		clone.setIntraModelID(model.generateIntraModelID(clone.getLabel()));
		
		// this adds the clone to the model
		model.addBusinessItem(clone);	
		// adds clone to parentfolder - this would be the folder in tree
		parentFolder.addBusinessItem(clone);			

		// The map is filled by the replacement step below and handed back to the caller.
		Map replacements = new HashMap();
		
		Utils.ruleBasedResourceReplacement(model, this, clone, replacements, false);
		return replacements;
	}
	
	/**
	 * This mirrors the checks in copyTo, so true means copyTo will not fail on these two
	 * preconditions.
	 */
	public boolean canCopy() {
		BusinessModel model = getBusinessModel();
		
		if (!(this instanceof BusinessItem)) {
			return false;
		}
		if (model == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * This mirrors the BusinessItem check in moveTo. A null folder can still make moveTo throw.
	 */
	public boolean canMove() {
		BusinessModel model = getBusinessModel();
		
		if (!(this instanceof BusinessItem)) {
			return false;
		}
		if (model == null) {
			return false;
		}
		return true;
	}
}
