package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the data items of a business model: the items defined by an expression and the items
 * that refer to a data item of another model. It holds what both do with their steps and their
 * result set IDs.
 */
public abstract class AbstractDataItem extends AbstractLocalizableBusinessModelObject implements DataItem {

    protected AbstractDataItem() {
    }

    protected AbstractDataItem(AbstractBusinessModel model) {
        super(model);
    }

    /** The stored keys are read back under "DataItems", e.g. "DataItems.NAME.Label". */
    public String getLocalizationPrependKey() {
        return AbstractBusinessModel.LOCALIZATION_KEY_NESTED_DATA_ITEMS;
    }

    /** @return the business model of the item, as its implementation class. */
    protected AbstractBusinessModel getBusModel() {
        return (AbstractBusinessModel) getModel();
    }

    /** Sets the list of steps, without checks or events. */
    protected abstract void setStepsTrusted(List steps);

    /** @return the list of steps itself. */
    protected abstract List getStepsTrusted();

    /**
     * Replaces the steps of the item.
     */
    public void setSteps(List<? extends StepInterface> steps) {
        changeableCheck();
        List old = getStepsTrusted();
        if (old != null) {
            removeListeningTo(old);
        }
        List<StepInterface> newSteps = new ArrayList<StepInterface>();
        if (steps != null) {
            newSteps.addAll(steps);
        }
        setStepsTrusted(newSteps);
        listenTo((List) newSteps);
        fireChangeEvent("The data item's steps have changed."); //$NON-NLS-1$
    }

    /** Appends a step. */
    public void addStep(StepInterface step) {
        changeableCheck();
        List steps = getStepsTrusted();
        if (steps == null) {
            steps = new ArrayList<StepInterface>();
            setStepsTrusted(steps);
        }
        steps.add(step);
        if (step != null) {
            listenTo((List) java.util.Collections.singletonList(step));
        }
        fireChangeEvent("The data item's steps have changed."); //$NON-NLS-1$
    }

    /** @return the step at stepNumber. */
    public StepInterface getStep(int stepNumber) {
        return (StepInterface) getStepsTrusted().get(stepNumber);
    }

    /** @return a copy of the steps of this item. */
    public List<StepInterface> getSteps() {
        List steps = getStepsTrusted();
        return steps == null ? new ArrayList<StepInterface>() : new ArrayList<StepInterface>(steps);
    }

    /** @return the steps of this item (items based on another one add that one's steps). */
    public List<StepInterface> getSteps(boolean includeBaseDataItems) {
        return getSteps();
    }

    /**
     * Removes the step at index.
     */
    public void removeStep(int index) {
        changeableCheck();
        List steps = getStepsTrusted();
        Object removed = steps.remove(index);
        if (removed instanceof StepInterface) {
            removeListeningTo((List) java.util.Collections.singletonList(removed));
        }
        fireChangeEvent("The data item's steps have changed."); //$NON-NLS-1$
    }

    /**
     * A result set ID names the item's column in result sets and generated code: it must not be
     * empty, must hold none of {@link BusinessModel#INVALID_ID_CHARS}, and no other data item of
     * the model may use it.
     *
     * @return true if item may use id as its result set ID.
     */
    protected boolean isValidResultSetID(String id, DataItem item) throws MetadataException {
        if (id == null || id.trim().length() == 0) {
            return false;
        }
        for (int i = 0; i < BusinessModel.INVALID_ID_CHARS.length; i++) {
            if (id.indexOf(BusinessModel.INVALID_ID_CHARS[i]) >= 0) {
                return false;
            }
        }
        AbstractBusinessModel model = getBusModel();
        if (model != null) {
            List<DataItem> items = model.getObjects(false, DataItem.class);
            for (DataItem other : items) {
                if (other != item && id.equalsIgnoreCase(other.getResultSetID())) {
                    return false;
                }
            }
        }
        return true;
    }
}
