package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Lasr;
import com.ralnoro.iquery.metadata.business.LasrRule;
import com.ralnoro.iquery.metadata.business.LasrType;
import com.ralnoro.iquery.metadata.business.ModelItem;

import java.util.List;

/**
 * A business rule of a model that carries the in-memory engine ("proc lasr") statement builder
 * for the model's queries, for the given usage. It lives with the model in memory only.
 */
public class LasrRuleImpl extends AbstractBusinessModelObject implements LasrRule {

    private final Lasr _lasr;

    LasrRuleImpl(AbstractBusinessModel model) {
        super(model);
        _lasr = new Lasr(model);
    }

    LasrRuleImpl(AbstractBusinessModel model, LasrType usage) {
        super(model);
        _lasr = new Lasr(model, usage);
    }

    @Override
    protected String getDefaultIDPrefix() {
        return "LASR_"; //$NON-NLS-1$
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        // The statement builder holds no model items, so nothing is replaced.
        changeableCheck();
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
        // References no model items.
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // References no model items.
    }

    @Override
    protected String getDefinitionElementName() {
        return "LasrRule"; //$NON-NLS-1$
    }
}
