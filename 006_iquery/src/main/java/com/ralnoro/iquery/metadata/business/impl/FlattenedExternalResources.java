package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.IdentityHashMap;
import java.util.List;

/**
 * The external resources a model refers to while it is written, in the order they were met:
 * repository resources (servers, libraries, tables, columns, cubes, ...), other models, and items
 * of other models. {@link #getStructuredForm(IdentityHashMap)} arranges them by containment for
 * the ExternalResources element of the document.
 */
class FlattenedExternalResources {

    private final AbstractModel _modelBeingWritten;
    private final AbstractModel _outermostModel;

    private final IdentityList _reposResources = new IdentityList();
    private final IdentityList _modelResources = new IdentityList();
    private final IdentityList _modelItemResources = new IdentityList();

    FlattenedExternalResources(AbstractModel modelBeingWritten, AbstractModel outermostModel) {
        _modelBeingWritten = modelBeingWritten;
        _outermostModel = outermostModel;
    }

    /**
     * Notes base if it is external to the model being written.
     *
     * @return true if base is external (and so is written as a reference to an external resource).
     */
    boolean add(AbstractBase base) throws MetadataException {
        IdentityList list;
        if (base instanceof MetadataRepositoryResource) {
            list = _reposResources;
        } else if (base instanceof AbstractModel) {
            if (!base.isLocatedExternalToGivenModel(_modelBeingWritten)) {
                return false;
            }
            list = _modelResources;
        } else if (base.isLocatedExternalToGivenModel(_modelBeingWritten)) {
            list = _modelItemResources;
        } else {
            return false;
        }
        list.addIfNotPresent(base);
        return true;
    }

    /** @return the repository resources (a new list). */
    List getMetadataRepositoryResourcesList() {
        return _reposResources.toList();
    }

    IdentityList getMetadataRepositoryResources() {
        return _reposResources;
    }

    IdentityList getModelResources() {
        return _modelResources;
    }

    IdentityList getModelItemResources() {
        return _modelItemResources;
    }

    AbstractModel getOutermostModel() {
        return _outermostModel;
    }

    /**
     * @param resourceConstraints the known containers of resources, keyed by resource.
     * @return the resources arranged by containment.
     */
    StructuredExternalResources getStructuredForm(IdentityHashMap resourceConstraints) throws MetadataException {
        StructuredExternalResources out = new StructuredExternalResources(_modelBeingWritten);
        out.initializeWithUsedResources(this, resourceConstraints);
        return out;
    }
}
