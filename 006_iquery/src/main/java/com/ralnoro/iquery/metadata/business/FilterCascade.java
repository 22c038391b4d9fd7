package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A cascade held by a filter: the values chosen for its business prompt narrow the values that
 * its dependent prompts offer.
 */
public class FilterCascade extends AbstractModelItem implements FilterCascadeInterface
{
    private Prompt _businessPrompt;
    private CascadableFilter _dependentFilter;
    private List<Prompt> _dependentPrompts = new ArrayList<Prompt>();

    /**
     * Constructs an empty cascade, to be filled from its persisted form.
     */
    public FilterCascade()
    {
    }

    @Override
    public Prompt getBusinessPrompt()
    {
        return _businessPrompt;
    }

    @Override
    public CascadableFilter getDependentFilter()
    {
        return _dependentFilter;
    }

    /**
     * @return the definition of the business prompt, or <code>null</code> without one
     */
    @Override
    public PromptDefinitionInterface getPrompt()
    {
        return _businessPrompt == null ? null : _businessPrompt.getPromptDefinition();
    }

    /**
     * @return the definitions of the dependent prompts, in their order
     */
    @Override
    public Collection<PromptDefinitionInterface> getDependentPrompts()
    {
        List<PromptDefinitionInterface> out = new ArrayList<PromptDefinitionInterface>(_dependentPrompts.size());
        for (Prompt prompt : _dependentPrompts)
        {
            out.add(prompt.getPromptDefinition());
        }
        return out;
    }

    @Override
    protected String getDefinitionElementName()
    {
        return "FilterCascade"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_businessPrompt, thisElement, writingContext, "BusinessPrompt"); //$NON-NLS-1$
        writeRelatedObject(_dependentFilter, thisElement, writingContext, "DependentFilter"); //$NON-NLS-1$
        writeRelatedObjects(_dependentPrompts, thisElement, writingContext, "DependentPrompts"); //$NON-NLS-1$
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        _businessPrompt = (Prompt) riHolder.consumeObject("BusinessPrompt"); //$NON-NLS-1$
        _dependentFilter = (CascadableFilter) riHolder.consumeObject("DependentFilter"); //$NON-NLS-1$
        _dependentPrompts.addAll(riHolder.consumeObjects("DependentPrompts", Prompt.class)); //$NON-NLS-1$
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
        if (_businessPrompt != null)
            intoList.add(_businessPrompt);
        if (_dependentFilter != null)
            intoList.add(_dependentFilter);
        intoList.addAll(_dependentPrompts);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        _businessPrompt = (Prompt) replace(_businessPrompt, oldObject, newObject);
        _dependentFilter = (CascadableFilter) replace(_dependentFilter, oldObject, newObject);
        replaceInList(_dependentPrompts, oldObject, newObject);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        FilterCascade clone = (FilterCascade) super.clone();
        // The list is copied so the clone and the original do not share it.
        clone._dependentPrompts = new ArrayList<Prompt>(_dependentPrompts);
        return clone;
    }
}
