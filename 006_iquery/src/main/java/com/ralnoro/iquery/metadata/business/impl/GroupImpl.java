package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Represents a grouping of information-map items, so that items can be
 * viewed together.
 * @see Type
 */
@SASScope("ALL")
@SubjectToChange
public class GroupImpl extends AbstractLocalizableBusinessModelObject implements
    BusinessGroup {

    /** The type of group. */
    private Type _type;

    /** A list of items in this group. */
    private List<BusinessModelObject> _items;

    /** A description of this group. */
    private String _note;

    /** Unique ID for localization purposes */
    private String _localizationId;

    /**
     * Creates a new group object. This default constructor is only for use by
     * the consume code.
     */
    public GroupImpl() {
        // The consume code fills the rest later: type, lid and note come from consumeAttributes,
        // and items from consumeRelatedObjects.
        _items = new ArrayList<BusinessModelObject>();
    } // GroupImpl

    /**
     * Creates a new group object.
     * @param businessModel The business model that contains this object.
     * @param type The group type that will be represented by this object.
     */
    @SASScope
    public GroupImpl(AbstractBusinessModel businessModel, Type type) {
        // super must run first because getDefaultLocalizationID below needs the model it sets.
        super(businessModel);

        _items = new ArrayList<BusinessModelObject>();

        _type = type;
        // A fresh localization ID is generated only here. Consumed groups take theirs from the
        // "lid" attribute.
        _localizationId = getDefaultLocalizationID();

    } // GroupImpl

    /**
     * Gets the type of this group.
     * @return The type of group.
     */
    @SASScope
    public Type getType() {
        return _type;
    } // getType

    /**
     * Gets a copy of the list of items in this group.
     * @return The List of items contained by this group object.
     * @see #setItems
     */
    @SASScope
    @Nonnull
    public List<BusinessModelObject> getItems() {
        // A copy is returned, so callers that change the list change neither the group nor trigger
        // any event.
        List<BusinessModelObject> copy = new ArrayList<BusinessModelObject>(
            _items);
        return copy;
    } // getItems

    /**
     * Associates a collection of business items with this group.
     * @param items A <code>List</code> of business items to associate with this
     *            group.
     * @see #getItems
     */

	@SASScope
	public void setItems(@Nonnull List<? extends BusinessModelObject> items) {
		// The old items are dropped first, so this replaces the contents instead of appending to
		// them.
		_items.clear();
		for (BusinessModelObject item : items) {
			if (item instanceof FilterItem) {
				FilterItem filter = (FilterItem) item;
				ExpressionInterface filterExpression = filter.getExpression();

				MemberFilterExpression expression = null;
				if (filterExpression instanceof MemberFilterExpression) {
					expression = (MemberFilterExpression) filterExpression;
				}

			}
		}

		if (items != null) {
			// Items keep the given order, duplicates included, and one event covers the whole
			// replacement.
			_items.addAll(items);
			fireChangeEvent("The group's items have changed.");
		}

	}

	/**
	 * Gets the value stored as the label to describe the notes element.
	 * @return The note associated with this group.
	 */
	@SASScope
    public String getNote() {
        return _note;
    } // getNote

    /**
     * Sets the text that is to be used as the label to describe the notes
     * element.
     * @param note The note to associate with this group.
     */

    @SASScope
    public void setNote(String note) {

        // Going from null to null, or setting an equal value, fires nothing. A first note is
        // reported with null as the old value.
        if (_note == null) {
            if (note != null) {
                _note = note;

                fireChangeEvent(
                    "The business group's notes value has changed.",
                    null,
                    _note);
            }
        } else if (!_note.equals(note)) {
            String oldValue = _note;

            _note = note;

            fireChangeEvent(
                "The business group's notes value has changed.",
                oldValue,
                _note);
        }

    } // setNote

    /**
     * Checks whether the input business model object is in this group object.
     * @param businessModelObject The business model object to check.
     * @return true if the business model object is in this group, false if it
     *         isn't.
     */
    public boolean contains(BusinessModelObject businessModelObject) {
        return contains(businessModelObject, false);
    }

    /**
     * Checks whether the input business model object is in this group object.
     * @param businessModelObject The business model object to check.
     * @param recursive if true, this method recursively processes BusinessGroup
     *            children in this group.
     * @return true if the business model object is in this group, false if it
     *         isn't.
     */
    public boolean contains(
        BusinessModelObject businessModelObject,
        boolean recursive) {

        // Direct membership uses equals through List.contains. Nested groups are searched only
        // when this misses and recursive is true.
        boolean found = _items.contains(businessModelObject);

        if (!found && recursive) {
            // The search goes depth first and stops at the first nested group that reports a hit.
            for (BusinessModelObject bmo : _items) {
                if (bmo instanceof BusinessGroup) {
                    found = ((BusinessGroup) bmo).contains(
                        businessModelObject,
                        recursive);
                    if (found) {
                        return found;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Returns all the business groups associated with this business group.
     * @return All the business groups associated with this business group.
     */
    public List<BusinessGroup> getContainedGroups() {
        // Only direct children are returned; groups nested inside them are not expanded.
        List<BusinessGroup> groups = new ArrayList<BusinessGroup>();
        for (BusinessModelObject bmo : _items) {
            if (bmo instanceof BusinessGroup) {
                groups.add((BusinessGroup) bmo);
            }
        }
        return groups;
    }

    /**
     * Gets the number of items in this business group.
     * @return The number of items in this business group.
     */
    @SASScope
    public int size() {
        return _items.size();
    }

    /**
     * Removes (clears out) all the items from the business group.
     * @see #size
     */

    @SASScope
    public void clear() {
    	for (BusinessModelObject item : _items) {
            if (item instanceof FilterItem) {
                FilterItem filter = (FilterItem) item;
                ExpressionInterface filterExpression = filter.getExpression();

                MemberFilterExpression expression = null;
                if (filterExpression instanceof MemberFilterExpression) {
                    expression = (MemberFilterExpression) filterExpression;
                }

            }
        }

        _items.clear();

        // The event fires even when the group was already empty.
        fireChangeEvent("The group's items have changed.");
    }

    @SASScope
    protected String getDefinitionElementName() {
        return "Group";
    }

    /**
     * Get the prefix of the default ID of an object created via a constructor
     * that omit the ID of the object.
     * @return The prefix of the default ID.
     */
    protected String getDefaultIDPrefix() {
        return "BGP_";
    }

    /**
     * Write the information for this object to the writing context.
     * @param thisElement The current output element.
     * @param writingContext The current writing context.
     * @throws MetadataException if the definition could not be written
     */
    @SASScope
    protected void writeDefinition(
        Element thisElement,
        WritingContext writingContext) throws MetadataException {

        super.writeDefinition(thisElement, writingContext);

        // Items are written as related objects under "Items", tagged with VERSION_93.
        writeRelatedObjects(
            _items,
            thisElement,
            writingContext,
            "Items",
            ModelVersion.VERSION_93);

        // _type must not be null here. Its name() is the string that Type.valueOf reads back in
        // consumeAttributes.
        IQModelImplUtilities.setAttr(
            thisElement,
            "type",
            _type.name());

        IQModelImplUtilities.setAttr(
            thisElement,
            "lid",
            _localizationId);

        IQModelImplUtilities.setAttr(
            thisElement,
            "note",
            _note);
    }

    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider)
            throws SAXException {

        super.consumeAttributes(attrsProvider);

        String typeStr = attrsProvider
            .consumeAttr("type");
        // A type string that matches no constant makes valueOf throw IllegalArgumentException.
        _type = Type.valueOf(typeStr);

        _localizationId = attrsProvider
            .consumeAttrEmptyDefault("lid");

        _note = attrsProvider.consumeAttr("note");
    }

    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
            throws SAXException {

        super.consumeRelatedObjects(riHolder);

        // Consumed items are appended to whatever the list already holds.
        _items.addAll(riHolder.consumeObjects(
            "Items",
            BusinessModelObject.class));

    }

    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
        List<? super ModelItem> intoList) {

        // Every item counts as directly referenced, nested groups included.
        intoList.addAll(_items);

    }

    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject) {

        replaceInList(_items, oldObject, newObject);

    }

    /**
     * Replace any direct or indirect reference to a Business Model Resource
     * @param oldResource The Business Model Resource object to replace
     * @param newResource The new Business Model Resource
     * @param model The Business Model containing the resource to replace
     * @throws MetadataException if something goes wrong
     */
    public void replaceResource(
        BusinessModelResource oldResource,
        BusinessModelResource newResource,
        BusinessModel model) throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    /**
     * Replace any direct or indirect reference to a Business Model Resource in
     * the items of this group.
     * @param oldResource The Business Model Resource object to replace
     * @param newResource The new Business Model Resource
     * @param model The Business Model containing the resource to replace
     * @param cascade true to replace references throughout the sub-graph.
     * @throws MetadataException if something goes wrong
     */
    public void replaceResource(
        BusinessModelResource oldResource,
        BusinessModelResource newResource,
        BusinessModel model,
        boolean cascade) throws MetadataException {

        // The check runs before any item is touched, so a refused call changes nothing.
        changeableCheck();

        // Iterator through items
        for (int i = 0; i < _items.size(); i++) {
            // Each item is swapped in place for what Utils returns, so order and size stay the
            // same.
            BusinessModelObject bmo = _items.get(i);
            BusinessModelObject newRes = (BusinessModelObject) Utils
                .replaceResource(bmo, oldResource, newResource, model, cascade);
            _items.set(i, newRes);
        } // for i

    } // replaceResource

    /**
     * Get the prefix that qualifies keys in the properties for the localization
     * ID.
     * @return The prefix that qualifies the keys used to address a group's
     *         localizable properties.
     */
    public String getLocalizationPrependKey() {
        return "BusinessGroup";
    }

    /**
     * Get the localization ID associated with the business group. A localization
     * ID identifies a unique set of key-value pairs describing the business
     * group in a specific locale.
     * @return The localization ID.
     * @throws MetadataException If the localization ID cannot be retrieved.
     */
    public String getLocalizationID() throws MetadataException {
        return _localizationId;
    }

    /**
     * Get the values of the localizable properties of this object for the
     * requested locale.
     * @param locale The locale requested for the localizable properties.
     * @return The set of key-value pairs for the requested locale.
     */
    public PropertyList getLocalizableProperties(Locale locale)
            throws MetadataException {
        return super.newLocalizableProperties(locale, this);
    }

    /**
     * Set the values of the localizable properties of a business model object.
     * @param locale The locale requested for the localizable properties.
     * @param map The properties for the localizable object in the requested
     *            locale.
     */
    public void setLocalizableProperties(Locale locale, PropertyMap map)
            throws MetadataException {
        super.setLocalizableProperties(locale, this, map);
    }

    /**
     * Get a default localization ID that is not yet used in the model.
     * @return The default localization ID.
     */
    private synchronized String getDefaultLocalizationID() {
        // Generate unique default ID
        String defaultID = null;

        // With the prefix "BGP_", IDs look like "BGP_LID_12". Numbers are drawn until one gives an
        // ID not yet in the model.
        String prefix = getDefaultIDPrefix() + "LID_";

        AbstractModel model = getModel();
        do {
            defaultID = prefix + model.newDefaultIDNumber();
        } while (model.containsObjectWithID(defaultID));

        return defaultID;
    }

    /**
     * Remove the given object from the group.
     * @param item the item to remove from the group
     */
    void remove(@Nonnull BusinessModelObject item) {
        // Only the first equal occurrence is removed, and no change event fires.
        _items.remove(item);
    }

}
