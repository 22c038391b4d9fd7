package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.ModelItemWithIdentity;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

/**
 * A model item with an identity: the model that contains it and its ID within that model (the
 * intra-model ID). An unresolved item read as an external reference of another model knows only
 * its inter-model ID ("modelID.itemID") until it is bound to the item of the model it names.
 */
public abstract class AbstractModelItemWithIdentity extends AbstractModelItem implements ModelItemWithIdentity {

    private AbstractModel _model;
    private String _intraModelID;
    private String _interModelIDWhenUnresolved;

    protected AbstractModelItemWithIdentity() {
    }

    protected AbstractModelItemWithIdentity(AbstractModel model) {
        _model = model;
    }

    @Override
    AbstractModel getModel() {
        return _model;
    }

    void setModel(AbstractModel model) {
        _model = model;
    }

    /** @return the ID within the model; for an unresolved item, the part of its inter-model ID after the dot. */
    public String getIntraModelID() {
        if (isUnresolved() && _interModelIDWhenUnresolved != null) {
            return IQModelImplUtilities.rightOfDot(_interModelIDWhenUnresolved);
        }
        return _intraModelID;
    }

    @Override
    String getIntraModelIdentity() {
        return getIntraModelID();
    }

    /** @return "modelID.itemID", or null if the item or its model has no ID. */
    @Override
    String getInterModelIdentity() {
        if (isUnresolved()) {
            return _interModelIDWhenUnresolved;
        }
        String modelID = _model == null ? null : _model.getIdentity();
        return modelID == null || _intraModelID == null ? null : modelID + "." + _intraModelID;
    }

    /**
     * An unresolved item, or an item of a model that is itself external to the given model (the
     * information map a data selection is built on), is external to it.
     */
    @Override
    boolean isLocatedExternalToGivenModel(AbstractModel model) {
        if (isUnresolved()) {
            return true;
        }
        return _model != null && _model != model && _model.isLocatedExternalToGivenModel(model);
    }

    /** Sets the ID within the model, without checks or events. */
    protected void trustedSetIntraModelID(String id) {
        _intraModelID = id;
    }

    /** Sets the inter-model ID of an unresolved item. */
    protected void trustedSetInterModelIDWhenUnresolved(String id) {
        _interModelIDWhenUnresolved = id;
    }
}
