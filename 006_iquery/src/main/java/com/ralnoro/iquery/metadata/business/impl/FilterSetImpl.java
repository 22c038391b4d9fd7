package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.ModelItem;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A business rule that gives filter set members (the data source tables of a map) the filters
 * applied whenever they are used: the general filter set of a map, or the filter set that a
 * row-level permission condition names.
 */
public class FilterSetImpl extends AbstractBusinessModelObject implements FilterSet {

    private FilterSetRulesImpl _rules = new FilterSetRulesImpl();

    /**
     * For the reader, which fills the set from its element.
     */
    FilterSetImpl() {
        listenTo(_rules);
    }

    FilterSetImpl(AbstractBusinessModel model) {
        super(model);
        listenTo(_rules);
    }

    @Override
    protected String getDefaultIDPrefix() {
        return "FS_"; //$NON-NLS-1$
    }

    /**
     * @return the rule items of the member, or <code>null</code> when the set has none for it
     */
    @Override
    public FilterSetRuleItems getFilterSetRuleItems(FilterSetMember member) {
        return _rules.get(member);
    }

    /**
     * Sets the rule items of a member; <code>null</code> rule items remove the member from the set.
     */
    @Override
    public void setFilterSetRuleItems(FilterSetMember member, FilterSetRuleItems ruleItems) throws MetadataException {
        changeableCheck();
        if (ruleItems == null) {
            _rules.remove(member);
        } else {
            _rules.put(member, ruleItems);
        }
        updated();
        fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        changeableCheck();
        _rules.replaceResource(oldResource, newResource, model, recursive);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        FilterSetImpl clone = (FilterSetImpl) super.clone();
        // The rules are copied so the clone and the original can change apart.
        clone.removeListeningTo(_rules);
        clone._rules = (FilterSetRulesImpl) _rules.clone();
        clone.listenTo(clone._rules);
        return clone;
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
        intoList.add(_rules);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        _rules.replaceDirectReferences(oldObject, newObject);
    }

    @Override
    protected String getDefinitionElementName() {
        return "FilterSet"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_rules, thisElement, writingContext, "Rules"); //$NON-NLS-1$
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        FilterSetRulesImpl rules = (FilterSetRulesImpl) riHolder.consumeObject("Rules", null); //$NON-NLS-1$
        if (rules != null) {
            removeListeningTo(_rules);
            _rules = rules;
            listenTo(_rules);
        }
    }

    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        FilterSetRulesImpl rules = (FilterSetRulesImpl) v1_readItemUnderSubelement(thisElement, readingContext, "Rules", //$NON-NLS-1$
            new Class<?>[] { FilterSetRulesImpl.class });
        if (rules != null) {
            removeListeningTo(_rules);
            _rules = rules;
            listenTo(_rules);
        }
    }
}
