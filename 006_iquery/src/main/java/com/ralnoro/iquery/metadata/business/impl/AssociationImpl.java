package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Association;
import com.ralnoro.iquery.metadata.business.AssociationItem;
import com.ralnoro.iquery.metadata.business.AssociationLevel;
import com.ralnoro.iquery.metadata.business.AssociationType;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * One entry of an association matrix: its source item is associated with its target item in the
 * given way, at the level where the association was set. Held and persisted by its matrix.
 */
public class AssociationImpl extends AbstractModelItem implements Association {

    private AssociationItem _sourceItem;

    private AssociationItem _targetItem;

    private AssociationType _associationType = AssociationType.DEPENDENT;

    private AssociationLevel _associationLevel = AssociationLevel.USER_SET;

    /**
     * For the reader, which fills the association from its element.
     */
    AssociationImpl() {
    }

    /** @return the item the association starts from */
    AssociationItem getSourceItem() {
        return _sourceItem;
    }

    @Override
    public AssociationItem getTargetItem() {
        return _targetItem;
    }

    @Override
    public AssociationType getAssociationType() {
        return _associationType;
    }

    /** @return the level at which the association was set */
    AssociationLevel getAssociationLevel() {
        return _associationLevel;
    }

    /**
     * @return whether the given item is the source or the target of this association
     */
    boolean isBasedOn(AssociationItem item) {
        return item != null && (item == _sourceItem || item == _targetItem);
    }

    @Override
    protected String getDefinitionElementName() {
        return "Association"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        IQModelImplUtilities.setAttr(thisElement, "type", _associationType.name()); //$NON-NLS-1$
        IQModelImplUtilities.setAttr(thisElement, "level", _associationLevel.name()); //$NON-NLS-1$
        writeRelatedObject((Base) _sourceItem, thisElement, writingContext, "SourceItem"); //$NON-NLS-1$
        writeRelatedObject((Base) _targetItem, thisElement, writingContext, "TargetItem"); //$NON-NLS-1$
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        String type = attrsProvider.consumeAttr("type"); //$NON-NLS-1$
        if (type != null) {
            _associationType = AssociationType.valueOf(type);
        }
        String level = attrsProvider.consumeAttr("level"); //$NON-NLS-1$
        if (level != null) {
            _associationLevel = AssociationLevel.valueOf(level);
        }
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _sourceItem = (AssociationItem) riHolder.consumeObject("SourceItem", null); //$NON-NLS-1$
        _targetItem = (AssociationItem) riHolder.consumeObject("TargetItem", null); //$NON-NLS-1$
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
        if (_sourceItem instanceof ModelItem) {
            intoList.add((ModelItem) _sourceItem);
        }
        if (_targetItem instanceof ModelItem) {
            intoList.add((ModelItem) _targetItem);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        if (_sourceItem == oldObject && newObject instanceof AssociationItem) {
            _sourceItem = (AssociationItem) newObject;
        }
        if (_targetItem == oldObject && newObject instanceof AssociationItem) {
            _targetItem = (AssociationItem) newObject;
        }
    }
}
