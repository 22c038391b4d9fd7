package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The version 1 reading context of a data selection: besides the items read, it holds the
 * references to the models the data selection is built on, and the models the caller offers
 * for them (so an information map already open is not read again).
 */
public class DataSelectionReadingContext extends ReadingContext {

    private final Map _modelsToReuse;
    private List _modelReferences = new ArrayList();

    /**
     * @param dataSelection the data selection being read.
     * @param modelsToReuse the models to use for the references read, keyed by model reference;
     *            may be null.
     */
    public DataSelectionReadingContext(DataSelectionImpl dataSelection, Map modelsToReuse) {
        super(dataSelection, null);
        _modelsToReuse = modelsToReuse == null ? Collections.EMPTY_MAP : modelsToReuse;
    }

    /** Sets the model references read (the list itself is kept). */
    public void trustedSetModelReferences(List modelRefs) {
        _modelReferences = modelRefs;
    }

    /** @return the model references read (the list itself). */
    public List trustedGetModelReferences() {
        return _modelReferences;
    }

    /** @return the model offered for the reference, or null. */
    public AbstractModel getModelToReuse(AbstractModelReference modelRef) {
        return (AbstractModel) _modelsToReuse.get(modelRef);
    }

    /** @return the IDs of the models offered, comma separated (for messages). */
    public String getModelReferencesOfModelsToReuse() {
        return AbstractModelReference.commaSeparatedListOfIDs(
            (AbstractModelReference[]) _modelsToReuse.keySet().toArray(new AbstractModelReference[_modelsToReuse.size()]));
    }
}
