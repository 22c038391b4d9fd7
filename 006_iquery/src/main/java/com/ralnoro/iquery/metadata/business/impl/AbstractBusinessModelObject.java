package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotChangeableException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.UsabilityInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.NamedObjectInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base of the objects a business model (information map, data selection) contains: data items,
 * data sources, joins, filters, groups, ... Each has a label, a description, an ID unique within
 * its model, a hidden flag, creation and update dates and optional extended attributes. An object
 * read as an external reference of another model is unresolved until it is bound to the object of
 * the model it names (see {@link #resolve(ReadingContext)}).
 * <p>
 * Ported from 009's BusinessModelObjectImpl onto 006's model item hierarchy.
 */
public abstract class AbstractBusinessModelObject extends AbstractModelItemWithIdentity implements BusinessModelObject {

	public static final String ATTR_LABEL = "label";
	public static final String ATTR_DESCRIPTION = "desc";
	public static final String ATTR_IS_HIDDEN = "hidden";
	public static final String ATTR_INTRA_MODEL_ID = "imid";
	public static final String ATTR_INTER_MODEL_ID = "xmid";
	public static final String ATTR_CREATION_DATE = "creationTimestamp";
	public static final String ATTR_LAST_UPDATED_DATE = "lastUpdatedTimestamp";

	private boolean isReadOnly = false;
	private boolean isHidden = false;
	protected EntityInterface extendedAttributes = null;
	private String label = "";
	private String description = "";
	private Date creationDate;
	private Date lastUpdatedDate;

	/**
	 * For objects filled by reading (consumeAttributes / readDefinitionV1).
	 */
	protected AbstractBusinessModelObject() {
	}

	/**
	 * @param model the model that contains the new object; it gives the object its default ID.
	 */
	protected AbstractBusinessModelObject(AbstractBusinessModel model) {
		super(model);
		if (model == null) {
			String msg = IQMetadataResourceBundle.getStringResource("BusinessModelObjectImpl.OwningBusinessModelIsNull.txt");
			throw new IllegalArgumentException(msg);
		}
		this.creationDate = new Date();
		this.lastUpdatedDate = this.creationDate;
		trustedSetIntraModelID(getDefaultID());
	}

	/**
	 * Create a default intra-model ID for an object: the prefix of its class and the next number
	 * of the model that is not in use.
	 */
	private String getDefaultID() {
		AbstractModel model = getModel();
		String prefix = getDefaultIDPrefix();
		if (prefix == null) {
			prefix = "";
		}
		String id;
		synchronized (model) {
			do {
				id = prefix + model.newDefaultIDNumber();
			} while (model.containsObjectWithID(id));
		}
		return id;
	}

	public BusinessModel getBusinessModel() {
		AbstractModel model = getModel();
		return model instanceof BusinessModel ? (BusinessModel) model : null;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) throws MetadataException {
		readOnlyCheck();
		unresolvedCheck();
		changeableCheck();
		this.label = label;
		updated();
		this.fireChangeEvent(EVENT_LABEL_CHANGED);
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) throws MetadataException {
		readOnlyCheck();
		unresolvedCheck();
		changeableCheck();
		this.description = description;
		updated();
		this.fireChangeEvent(EVENT_DESCRIPTION_CHANGED);
	}

	protected void readOnlyCheck() throws MetadataNotChangeableException {
		if (this.isReadOnly) {
			throw new MetadataNotChangeableException(IQMetadataResourceBundle
					.getStringResource("BusinessModelObjectImplModelReadOnly.txt"), 1);
		}
	}

	public boolean isReadOnly() {
		return this.isReadOnly;
	}

	public void setIsReadOnly(boolean readOnly) {
		this.isReadOnly = readOnly;
	}

	public boolean isHidden() {
		unresolvedCheck();
		return this.isHidden;
	}

	public void setIsHidden(boolean isHidden) {
		unresolvedCheck();
		this.isHidden = isHidden;
		updated();
		this.fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
	}

	public Date getCreated() {
		unresolvedCheck();
		return this.creationDate;
	}

	public Date getUpdated() {
		unresolvedCheck();
		return this.lastUpdatedDate;
	}

	protected void updated() {
		this.lastUpdatedDate = new Date();
	}

	public List getReasonsNotPersistable() {
		List<Reason> reasons = new ArrayList<Reason>();
		if (!this.isContainedInBusinessModel()) {
			reasons.add(new Reason(this, Reason.REASON_NOT_PERSISTABLE, Reason.SUBREASON_OBJECT_IS_NOT_CONTAINED_IN_BUSINESS_MODEL, "BusinessModelObjectImplObjectNotFoundInModel.fmt.txt", this.getIdentityString()));
		}
		if (getIntraModelID() == null) {
			reasons.add(new Reason(this, Reason.REASON_NOT_PERSISTABLE, Reason.SUBREASON_OBJECT_HAS_INVALID_ID, "BusinessModelObjectImplObjectNoId.fmt.txt", this.getIdentityString()));
		}
		return reasons;
	}

	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		if (!this.isContainedInBusinessModel()) {
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_NOT_CONTAINED_IN_BUSINESS_MODEL, "BusinessModelObjectImplObjectNotContainedInModel.fmt.txt", this.getIdentityString()));
		}
		if (this.isUnresolved()) {
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_UNRESOLVED, "BusinessModelObjectImplObjectNotResolved.fmt.txt", this.getIdentityString()));
		}
	}

	/**
	 * Adds to reasonList the reasons the referenced object is unusable, after one reason saying
	 * that this object references it.
	 */
	protected void addReasonsForReferencedObject(List reasonList, UsabilityInterface referenced) {
		List reasonsUnusable = referenced.getReasonsUnusable();
		if (reasonsUnusable.size() > 0) {
			reasonList.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_BUSINESS_MODEL_OBJECT_REFERENCES_UNUSABLE_OBJECTS, "BusinessModelObjectImpl.ReferencesObjectsThatAreNotUsable.fmt.txt",
					this.getIdentityString(), "" + reasonsUnusable.size()));
			reasonList.addAll(reasonsUnusable);
		}
	}

	public boolean isContainedInBusinessModel() {
		AbstractModel model = getModel();
		return model != null && (isUnresolved() || model.contains(this));
	}

	/** @return "modelID.itemID". */
	public String getID() throws InvalidIDException {
		if (isUnresolved()) {
			return getInterModelIdentity();
		}
		AbstractModel model = getModel();
		String modelID = model == null ? null : model.getIdentity();
		if (modelID == null) {
			throw new InvalidIDException(IQMetadataResourceBundle.getStringResource("BusinessModelObjectImplModelNoId.txt"));
		} else if (getIntraModelID() == null) {
			throw new InvalidIDException(IQMetadataResourceBundle.getStringResource("BusinessModelObjectImplObjectNoId.txt"));
		}
		return modelID + "." + getIntraModelID();
	}

	public void setIntraModelID(String newid) throws InvalidIDException {
		if (newid == null || newid.length() == 0 || !isLegalID(newid)) {
			Object[] args = { new String(BusinessModel.INVALID_ID_CHARS) };
			throw new InvalidIDException(IQMetadataResourceBundle.getMessageString("BusinessModelObjectImplBadID.txt", args));
		}
		trustedSetIntraModelID(newid);
		this.fireChangeEvent(EVENT_ID_CHANGED);
	}

	private static boolean isLegalID(String id) {
		for (int i = 0; i < BusinessModel.INVALID_ID_CHARS.length; i++) {
			if (id.indexOf(BusinessModel.INVALID_ID_CHARS[i]) >= 0) {
				return false;
			}
		}
		return true;
	}

	/** @return true if the object has an ID that no other object of its model holds. */
	public boolean isIDOK() {
		String id = getIntraModelID();
		if (id == null) {
			return false;
		}
		AbstractModelItemWithIdentity other = getModel() == null ? null : getModel().getContainedItemWithID(id);
		return other == null || other == this;
	}

	public void setExtendedAttributes(EntityInterface attributes) throws MetadataException {
		readOnlyCheck();
		changeableCheck();
		this.extendedAttributes = attributes;
		this.fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
	}

	public EntityInterface getExtendedAttributes() {
		return extendedAttributes;
	}

	/**
	 * Checks that the object's definition can be copied from obj: obj is an object of the same
	 * class, and this one can be changed. Subclasses add their own conditions.
	 */
	protected void checksForCopyingFromObject(Object obj) throws MetadataException {
		changeableCheck();
		unresolvedCheck();
		if (obj == null || obj.getClass() != getClass()) {
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
					"AbstractBusinessModelObject.CannotCopyFromObjectOfOtherType.fmt.txt", getIdentityString(),
					obj == null ? null : obj.getClass().getName()));
		}
	}

	/**
	 * Copies the definition of obj (an object of the same class) into this object: ID, label,
	 * description, hidden flag, extended attributes and the fields its classes declare that obj
	 * lets copy (see shouldCopyFieldValue). The model of this object and its listeners stay; it
	 * stops listening to the items it referenced and listens to the ones obj references.
	 */
	protected void _copyFrom(Object obj) throws MetadataException {
		checksForCopyingFromObject(obj);
		AbstractBusinessModelObject from = (AbstractBusinessModelObject) obj;
		if (from.getIntraModelID() != null && !from.getIntraModelID().equals(getIntraModelID())) {
			setIntraModelID(from.getIntraModelID());
		}
		removeListeningTo((List) getDirectlyReferencedItemsInDownwardDefinition());
		this.label = from.label;
		this.description = from.description;
		this.isHidden = from.isHidden;
		this.extendedAttributes = from.extendedAttributes;
		for (Class<?> c = getClass(); c != AbstractBusinessModelObject.class; c = c.getSuperclass()) {
			for (java.lang.reflect.Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (java.lang.reflect.Modifier.isStatic(mod) || java.lang.reflect.Modifier.isFinal(mod)) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(from);
					if (!from.shouldCopyFieldValue(value)) {
						continue;
					}
					if (value instanceof List) {
						value = new ArrayList<Object>((List<?>) value);
					}
					field.set(this, value);
				} catch (IllegalAccessException | RuntimeException e) {
					throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
							"AbstractBusinessModelObject.CannotCopyFromObjectOfOtherType.fmt.txt", getIdentityString(),
							c.getName() + "." + field.getName()), e);
				}
			}
		}
		listenTo((List) getDirectlyReferencedItemsInDownwardDefinition());
		updated();
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
	}

	/**
	 * Asked of the object copied from.
	 * @return true if _copyFrom copies a field of this object holding fromObjectFieldValue;
	 *         subclasses exclude the fields that stay with the object copied into.
	 */
	protected boolean shouldCopyFieldValue(Object fromObjectFieldValue) {
		return true;
	}

	/**
	 * Moves this business item into parentFolder.
	 */
	public void moveTo(MapFolder parentFolder) throws MetadataException {
		if (!(this instanceof BusinessItem)) {
			String[] args = { getIdentityString(), this.getClass().getName() };
			throw new UnsupportedOperationException(IQMetadataResourceBundle
					.getMessageString("BusinessModelObjectImpl.CannotMoveNonBusinessItem.fmt.txt", (Object[]) args));
		}
		if (parentFolder == null) {
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("MapFolderCantMoveNullParentFolder.txt"));
		}
		parentFolder.addBusinessItem((BusinessItem) this);
	}

	/**
	 * Adds a copy of this business item (with a new ID made from its label) to the model and to
	 * parentFolder.
	 *
	 * @return the replacements made in the copy (original resource to copied resource).
	 */
	@SuppressWarnings("unchecked")
	public Map copyTo(MapFolder parentFolder, boolean useParentIntraModelID) throws MetadataException {
		// copyTo has the same preconditions that canCopy reports: a BusinessItem with a non-null
		// model.
		if (!(this instanceof BusinessItem)) {
			String[] args = { getIdentityString() };
			throw new UnsupportedOperationException(IQMetadataResourceBundle
					.getMessageString("BusinessModelObjectImpl.CannotMoveNonBusinessItem.fmt.txt", (Object[]) args));
		}
		BusinessModel model = getBusinessModel();
		if (model == null) {
			String[] args = { getIdentityString() };
			throw new MetadataException(IQMetadataResourceBundle
					.getMessageFormatter("BusinessModelObjectImplObjectNotFoundInModel.fmt.txt", (Object[]) args));
		}
		BusinessItem clone = null;
		try {
			clone = (BusinessItem) clone();
		} catch (CloneNotSupportedException e) {
			throw new MetadataException(e);
		}
		// The clone gets an ID generated from its label before it is added to the model, so it
		// does not enter the model under the original's ID.
		clone.setIntraModelID(model.generateIntraModelID(clone.getLabel()));
		model.addBusinessItem(clone);
		parentFolder.addBusinessItem(clone);
		Map replacements = new HashMap();
		IQModelImplUtilities.ruleBasedResourceReplacement(model, (NamedObjectInterface) this, (NamedObjectInterface) clone, replacements, false);
		return replacements;
	}

	/** @return true if copyTo can copy this object (a business item of a model). */
	public boolean canCopy() {
		return this instanceof BusinessItem && getBusinessModel() != null;
	}

	/** @return true if moveTo can move this object (a business item of a model). */
	public boolean canMove() {
		return this instanceof BusinessItem && getBusinessModel() != null;
	}

	/** @return true if the object is built on the query (only query based data sources are). */
	boolean isBasedOn(BusinessQuery query) {
		return false;
	}

	/**
	 * Finds, for this unresolved object, the object of the model it names: the model being read
	 * or one it is built on.
	 *
	 * @return the object found, or null.
	 */
	public AbstractBusinessModelObject resolve(ReadingContext readingContext) throws MetadataException {
		String interModelID = getInterModelIdentity();
		if (interModelID == null) {
			return null;
		}
		AbstractModel model = readingContext.getModelBeingRead().findContainerByID(IQModelImplUtilities.leftOfDot(interModelID));
		if (model == null) {
			return null;
		}
		AbstractModelItemWithIdentity found = model.getContainedItemWithID(IQModelImplUtilities.rightOfDot(interModelID));
		return found instanceof AbstractBusinessModelObject && found.getClass() == getClass()
				? (AbstractBusinessModelObject) found : null;
	}

	@Override
	public String getIdentityString() {
		String id;
		try {
			id = getID();
		} catch (MetadataException e) {
			// Objects with no model ID still get an identity string.
			id = "." + getIntraModelID();
		}
		return IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt",
				new Object[] { getDefinitionElementName(), getLabel(), id });
	}

	@Override
	public String toString() {
		return getLabel();
	}

	// ------------------------------------------------------------------
	// persistence (006's V2 attributes, V1 elements)

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		IQModelImplUtilities.setAttr(thisElement, ATTR_INTRA_MODEL_ID, getIntraModelID());
		IQModelImplUtilities.setAttr(thisElement, ATTR_LABEL, label);
		IQModelImplUtilities.setAttr(thisElement, ATTR_DESCRIPTION, description);
		if (isHidden) {
			IQModelImplUtilities.setAttr(thisElement, ATTR_IS_HIDDEN, "true");
		}
		if (creationDate != null) {
			IQModelImplUtilities.setAttr(thisElement, ATTR_CREATION_DATE, writingContext.getXMLTimestampToMillisecond(creationDate));
		}
		if (lastUpdatedDate != null) {
			IQModelImplUtilities.setAttr(thisElement, ATTR_LAST_UPDATED_DATE, writingContext.getXMLTimestampToMillisecond(lastUpdatedDate));
		}
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		trustedSetIntraModelID(attrsProvider.consumeAttr(ATTR_INTRA_MODEL_ID));
		label = nonNull(attrsProvider.consumeAttr(ATTR_LABEL));
		description = nonNull(attrsProvider.consumeAttr(ATTR_DESCRIPTION));
		isHidden = "true".equals(attrsProvider.consumeAttr(ATTR_IS_HIDDEN));
		creationDate = attrsProvider.consumeTimestampAttr(ATTR_CREATION_DATE, null);
		lastUpdatedDate = attrsProvider.consumeTimestampAttr(ATTR_LAST_UPDATED_DATE, null);
	}

	@Override
	protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
		IQModelImplUtilities.setAttr(thisElement, ATTR_INTER_MODEL_ID, getInterModelIdentity());
		IQModelImplUtilities.setAttr(thisElement, ATTR_LABEL, label);
	}

	@Override
	public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeExternalReferenceAttributes(attrsProvider);
		setUnresolved();
		trustedSetInterModelIDWhenUnresolved(attrsProvider.consumeAttr(ATTR_INTER_MODEL_ID));
		label = nonNull(attrsProvider.consumeAttr(ATTR_LABEL));
	}

	@Override
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		trustedSetIntraModelID(IQModelImplUtilities.getAttr(thisElement, ATTR_INTRA_MODEL_ID));
		label = nonNull(IQModelImplUtilities.getAttr(thisElement, ATTR_LABEL));
		String desc = IQModelImplUtilities.getAttr(thisElement, "description");
		description = nonNull(desc != null ? desc : IQModelImplUtilities.getAttr(thisElement, ATTR_DESCRIPTION));
		isHidden = IQModelImplUtilities.getBooleanAttr(thisElement, ATTR_IS_HIDDEN, false);
		creationDate = IQModelImplUtilities.getTimestampAttr(thisElement, ATTR_CREATION_DATE);
		lastUpdatedDate = IQModelImplUtilities.getTimestampAttr(thisElement, ATTR_LAST_UPDATED_DATE);
		extendedAttributes = v1_readExtendedAttributes(thisElement);
		if (readingContext.getModelBeingRead() != null && getModel() == null) {
			setModel(readingContext.getModelBeingRead());
		}
	}

	@Override
	protected void readExternalReferenceV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		trustedSetInterModelIDWhenUnresolved(IQModelImplUtilities.getAttr(thisElement, ATTR_INTER_MODEL_ID));
		label = nonNull(IQModelImplUtilities.getAttr(thisElement, ATTR_LABEL));
		description = nonNull(IQModelImplUtilities.getAttr(thisElement, "description"));
		setModel(readingContext.getModelBeingRead());
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
