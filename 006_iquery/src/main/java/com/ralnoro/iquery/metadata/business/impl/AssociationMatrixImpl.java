/*
 * Holds an ordered list of associations and a default measure-to-measure type, and answers every
 * lookup by scanning that list in order. The source-and-level lookup compares by identity, while
 * the based-on lookup leaves the match to each association. Removing an association stops
 * listening to it and fires a change event, but only when the list actually held it. Writing
 * stores the default type as an attribute and the list under "Associations". Reading restores the
 * attribute, then replaces the whole list with the consumed objects and listens to each one.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Association;
import com.ralnoro.iquery.metadata.business.AssociationItem;
import com.ralnoro.iquery.metadata.business.AssociationLevel;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationType;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A business rule holding the associations between the items of a model (which measures depend on
 * which), with the type that applies between two measures that no association names.
 */
public class AssociationMatrixImpl extends AbstractBusinessModelObject implements AssociationMatrix {

    /**
     * Stays DEPENDENT when the element read has no defaultMeasureToMeasureType attribute, because
     * consumeAttributes only overwrites it for a non-null value.
     */
    private AssociationType _defaultMeasureToMeasureType = AssociationType.DEPENDENT;

    /**
     * Replaced as a whole by consumeRelatedObjects and by clone, so code must not keep a reference
     * to this list across those calls.
     */
    private List<AssociationImpl> _associations = new ArrayList<AssociationImpl>();

    /**
     * For the reader, which fills the matrix from its element.
     */
    AssociationMatrixImpl() {
    }

    AssociationMatrixImpl(AbstractBusinessModel model) {
        super(model);
    }

    @Override
    protected String getDefaultIDPrefix() {
        return "AM_"; //$NON-NLS-1$
    }

    @Override
    public AssociationType getDefaultMeasureToMeasureType() {
        return _defaultMeasureToMeasureType;
    }

    /**
     * @return the associations whose source is the given item and which were set at the given
     *         level, in their order
     */
    @Override
    public List<Association> getAssociations(DataItem item, AssociationLevel level) {
        List<Association> out = new ArrayList<Association>();
        for (AssociationImpl association : _associations) {
            // Both tests use ==, so an item or level that is equal but a distinct object finds
            // nothing; a result keeps the matrix's order.
            if (association.getSourceItem() == (Object) item && association.getAssociationLevel() == level) {
                out.add(association);
            }
        }
        return out;
    }

    /**
     * @return the associations that have the given item as their source or target
     */
    @Override
    public List<Association> getAssociationsBasedOn(AssociationItem item) {
        List<Association> out = new ArrayList<Association>();
        for (AssociationImpl association : _associations) {
            if (association.isBasedOn(item)) {
                out.add(association);
            }
        }
        return out;
    }

    @Override
    public void removeAssociation(Association association) {
        // remove matches by equals and drops only the first match; the listener removal and the
        // event happen only when something was removed.
        if (_associations.remove(association)) {
            removeListeningTo((ModelItem) association);
            fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
        }
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        changeableCheck();
        // Each association replaces its own direct references to oldResource; the list keeps the
        // same association objects in the same order.
        for (AssociationImpl association : _associations) {
            association.replaceDirectReferences(oldResource, newResource);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The list copy still holds the same association objects, so changing an association
        // through one matrix shows in the other.
        AssociationMatrixImpl clone = (AssociationMatrixImpl) super.clone();
        // The clone gets its own list, so removing from one matrix leaves the other as it is.
        clone._associations = new ArrayList<AssociationImpl>(_associations);
        return clone;
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
        // Only the associations count as referenced items; the default type is a value, not a
        // model item.
        intoList.addAll(_associations);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_associations, oldObject, newObject);
    }

    @Override
    protected String getDefinitionElementName() {
        return "AssociationMatrix"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // name() stores the enum constant's name, which valueOf reads back on load, so renaming a
        // constant leaves earlier saved models unreadable.
        IQModelImplUtilities.setAttr(thisElement, "defaultMeasureToMeasureType", _defaultMeasureToMeasureType.name()); //$NON-NLS-1$
        writeRelatedObjects(_associations, thisElement, writingContext, "Associations"); //$NON-NLS-1$
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        String type = attrsProvider.consumeAttr("defaultMeasureToMeasureType"); //$NON-NLS-1$
        if (type != null) {
            // An unknown name makes valueOf throw IllegalArgumentException, which leaves this
            // method as is and is not a SAXException.
            _defaultMeasureToMeasureType = AssociationType.valueOf(type);
        }
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _associations = riHolder.consumeObjects("Associations", AssociationImpl.class); //$NON-NLS-1$
        // Listening starts only after the list is replaced, which pairs with the removeListeningTo
        // call in removeAssociation.
        listenTo((List) _associations);
    }
}
