/*
 * Keeps one optional reference to an association matrix and keeps the listener wiring in step with
 * it. Setting a new matrix first stops listening to the old one, then listens to the new one if
 * there is one, then fires a property-change event. Replacing a resource swaps the reference only
 * when the old object is the held matrix itself and the new object is a matrix. The matrix is
 * written and read back as the related object "AssociationMatrix".
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A business rule that puts an association matrix of the model in force.
 */
public class AssociationRuleImpl extends AbstractBusinessModelObject implements AssociationRule {

    /**
     * Null means no matrix is in force; every use below checks for null.
     */
    private AssociationMatrix _associationMatrix;

    /**
     * For the reader, which fills the rule from its element.
     */
    AssociationRuleImpl() {
    }

    AssociationRuleImpl(AbstractBusinessModel model) {
        super(model);
    }

    @Override
    protected String getDefaultIDPrefix() {
        return "AR_"; //$NON-NLS-1$
    }

    @Override
    public void setAssociationMatrix(AssociationMatrix matrix) throws MetadataException {
        changeableCheck();
        // The old matrix is unhooked before the field is overwritten, because afterwards nothing
        // else still refers to it.
        removeListeningTo((ModelItem) _associationMatrix);
        _associationMatrix = matrix;
        if (matrix != null) {
            listenTo(matrix);
        }
        // Fires even when the same matrix is set again.
        fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        changeableCheck();
        // Only the matrix reference can be replaced here, so for any other kind of resource this
        // call changes nothing.
        replaceDirectReferences(oldResource, newResource);
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
        if (_associationMatrix != null) {
            intoList.add(_associationMatrix);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Replacing the held matrix with an object that is not a matrix, such as a table, leaves
        // the reference as it was.
        if (_associationMatrix == oldObject && newObject instanceof AssociationMatrix) {
            _associationMatrix = (AssociationMatrix) newObject;
        }
    }

    @Override
    protected String getDefinitionElementName() {
        return "AssociationRule"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_associationMatrix, thisElement, writingContext, "AssociationMatrix"); //$NON-NLS-1$
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _associationMatrix = (AssociationMatrix) riHolder.consumeObject("AssociationMatrix", null); //$NON-NLS-1$
    }
}
