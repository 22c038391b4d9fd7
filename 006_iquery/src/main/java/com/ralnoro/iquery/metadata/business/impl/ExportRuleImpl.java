package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ModelItem;

import java.util.List;

/**
 * A business rule that turns the queries of its model into an export: code generation and
 * execution look for the first effective export rule and write the results as its
 * {@link Export} says. It lives with the model in memory only.
 */
public class ExportRuleImpl extends AbstractBusinessModelObject implements ExportRule {

    private Export _export;

    public ExportRuleImpl(AbstractBusinessModel model) {
        super(model);
    }

    @Override
    protected String getDefaultIDPrefix() {
        return "EXPORT_"; //$NON-NLS-1$
    }

    @Override
    public Export getExport() {
        return _export;
    }

    @Override
    public void setExport(Export export) throws MetadataException {
        changeableCheck();
        _export = export;
        fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        // The export holds no model items, so nothing is replaced.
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
        return "ExportRule"; //$NON-NLS-1$
    }
}
