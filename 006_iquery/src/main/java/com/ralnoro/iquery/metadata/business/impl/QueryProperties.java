package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The boolean query properties set on a data selection (distinct values, unformatted data, ...),
 * written as one attribute per property ("1" or "0"). Properties whose persistent form starts
 * with "TEMP_" live only in memory.
 */
public class QueryProperties extends AbstractModelItem {

    private static final String TEMPORARY_PREFIX = "TEMP_"; //$NON-NLS-1$

    private Map<BusinessQueryProperty, Boolean> _properties = new LinkedHashMap<BusinessQueryProperty, Boolean>();

    public QueryProperties() {
    }

    /** @return the value set for the property, or null if it is not set. */
    public Boolean get(BusinessQueryProperty key) {
        return _properties.get(key);
    }

    /**
     * Sets the property.
     *
     * @return true if its value changed (or it was not set before).
     */
    public boolean set(BusinessQueryProperty key, boolean value) {
        Boolean old = _properties.put(key, Boolean.valueOf(value));
        return old == null || old.booleanValue() != value;
    }

    /** @return a copy of the properties set. */
    public Map<BusinessQueryProperty, Boolean> getProperties() {
        return new LinkedHashMap<BusinessQueryProperty, Boolean>(_properties);
    }

    /** @return true if a property that is written with the model is set. */
    public boolean containsPersistableValues() {
        for (BusinessQueryProperty key : _properties.keySet()) {
            if (isPersistable(key)) {
                return true;
            }
        }
        return false;
    }

    /** Forgets every property. */
    public void dispose() {
        _properties.clear();
    }

    protected Map<BusinessQueryProperty, Boolean> trustedGetPropertiesStorage() {
        return _properties;
    }

    private static boolean isPersistable(BusinessQueryProperty key) {
        return !key.getPersistentForm().startsWith(TEMPORARY_PREFIX);
    }

    @Override
    protected String getDefinitionElementName() {
        return "QueryProperties"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        for (Map.Entry<BusinessQueryProperty, Boolean> entry : _properties.entrySet()) {
            if (isPersistable(entry.getKey())) {
                IQModelImplUtilities.setAttr(thisElement, entry.getKey().getPersistentForm(),
                    entry.getValue().booleanValue() ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        Enumeration<BusinessQueryProperty> all = BusinessQueryProperty.RETURN_DISTINCT_VALUES.enumerateSiblings();
        while (all.hasMoreElements()) {
            BusinessQueryProperty key = all.nextElement();
            String value = attrsProvider.consumeAttr(key.getPersistentForm());
            if (value != null) {
                _properties.put(key, Boolean.valueOf("1".equals(value) || "true".equals(value))); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
    }
}
