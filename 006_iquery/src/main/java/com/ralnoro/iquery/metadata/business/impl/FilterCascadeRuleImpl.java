package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A business rule of a model that cascades prompts: the values chosen for its business prompt
 * narrow the values its dependent prompts offer, when a query uses its dependent filter. The
 * model-level counterpart of the cascades that filters hold ({@link com.ralnoro.iquery.metadata.business.FilterCascade}).
 */
public class FilterCascadeRuleImpl extends AbstractBusinessModelObject implements FilterCascadeRule {

    private Prompt _businessPrompt;

    private CascadableFilter _dependentFilter;

    private List<Prompt> _dependentPrompts = new ArrayList<Prompt>();

    /**
     * For the reader, which fills the rule from its element.
     */
    FilterCascadeRuleImpl() {
    }

    FilterCascadeRuleImpl(AbstractBusinessModel model) {
        super(model);
    }

    @Override
    protected String getDefaultIDPrefix() {
        return "FCR_"; //$NON-NLS-1$
    }

    @Override
    public Prompt getBusinessPrompt() {
        return _businessPrompt;
    }

    @Override
    public CascadableFilter getDependentFilter() {
        return _dependentFilter;
    }

    /**
     * @return the definition of the business prompt, or <code>null</code> without one
     */
    @Override
    public PromptDefinitionInterface getPrompt() {
        return _businessPrompt == null ? null : _businessPrompt.getPromptDefinition();
    }

    /**
     * @return the definitions of the dependent prompts, in their order
     */
    @Override
    public Collection<PromptDefinitionInterface> getDependentPrompts() {
        List<PromptDefinitionInterface> out = new ArrayList<PromptDefinitionInterface>(_dependentPrompts.size());
        for (Prompt prompt : _dependentPrompts) {
            out.add(prompt.getPromptDefinition());
        }
        return out;
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        changeableCheck();
        replaceDirectReferences(oldResource, newResource);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        FilterCascadeRuleImpl clone = (FilterCascadeRuleImpl) super.clone();
        // The list is copied so the clone and the original do not share it.
        clone._dependentPrompts = new ArrayList<Prompt>(_dependentPrompts);
        return clone;
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
        if (_businessPrompt != null)
            intoList.add(_businessPrompt);
        if (_dependentFilter != null)
            intoList.add(_dependentFilter);
        intoList.addAll(_dependentPrompts);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        _businessPrompt = (Prompt) replace(_businessPrompt, oldObject, newObject);
        _dependentFilter = (CascadableFilter) replace(_dependentFilter, oldObject, newObject);
        replaceInList(_dependentPrompts, oldObject, newObject);
    }

    @Override
    protected String getDefinitionElementName() {
        return "FilterCascadeRule"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_businessPrompt, thisElement, writingContext, "BusinessPrompt"); //$NON-NLS-1$
        writeRelatedObject(_dependentFilter, thisElement, writingContext, "DependentFilter"); //$NON-NLS-1$
        writeRelatedObjects(_dependentPrompts, thisElement, writingContext, "DependentPrompts"); //$NON-NLS-1$
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _businessPrompt = (Prompt) riHolder.consumeObject("BusinessPrompt", null); //$NON-NLS-1$
        _dependentFilter = (CascadableFilter) riHolder.consumeObject("DependentFilter", null); //$NON-NLS-1$
        _dependentPrompts.addAll(riHolder.consumeObjects("DependentPrompts", Prompt.class)); //$NON-NLS-1$
    }
}
