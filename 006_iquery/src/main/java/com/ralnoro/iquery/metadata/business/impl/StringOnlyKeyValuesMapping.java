/*
 * Keeps an ordered mapping of string keys to string values and writes it as numbered attribute
 * pairs on its own element. get gives a read-only view, and set copies its argument. Writing
 * numbers the entries from 1 in insertion order, and reading puts them back together by those
 * numbers. The mapping refers to no other model items, so both reference hooks do nothing.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An ordered mapping of string keys to string values (an information map's attributes), written
 * as the attribute pairs k1/v1, k2/v2, ... of its element.
 */
public class StringOnlyKeyValuesMapping extends AbstractModelItem {

    /**
     * Insertion order decides the N of each kN/vN pair that gets written.
     */
    private LinkedHashMap<String, String> _map = new LinkedHashMap<String, String>();

    public StringOnlyKeyValuesMapping() {
    }

    /** @return the mapping, unmodifiable. */
    public Map<String, String> get() {
        // The view wraps the current map; after set replaces the map, an older view still shows
        // the old entries.
        return Collections.unmodifiableMap(_map);
    }

    /** Replaces the mapping with a copy of map. */
    public void set(Map<String, String> map) {
        _map = new LinkedHashMap<String, String>(map);
    }

    public int count() {
        return _map.size();
    }

    @Override
    protected String getDefinitionElementName() {
        return "StringOnlyKeyValuesMapping"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The numbering starts at 1: entries {a=x, b=null} are written as k1="a" v1="x" k2="b".
        int n = 1;
        for (Map.Entry<String, String> entry : _map.entrySet()) {
            IQModelImplUtilities.setAttr(thisElement, "k" + n, entry.getKey()); //$NON-NLS-1$
            // No vN is written for a null value, and reading turns a missing vN into null, so null
            // values survive being written and read back.
            if (entry.getValue() != null) {
                IQModelImplUtilities.setAttr(thisElement, "v" + n, entry.getValue()); //$NON-NLS-1$
            }
            n++;
        }
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        String[] keys = attrsProvider.consumeUnorderedPrefixNAttrs("k"); //$NON-NLS-1$
        // The two arrays are gathered separately by number, so they can differ in length. Given
        // k1, v1 and k2, keys has length 2 and values has length 1, and key 2 maps to null.
        String[] values = attrsProvider.consumeUnorderedPrefixNAttrs("v"); //$NON-NLS-1$
        _map = new LinkedHashMap<String, String>();
        for (int i = 0; i < keys.length; i++) {
            // A gap in the key numbers, such as k3 without k2, leaves a null slot, which is
            // skipped.
            if (keys[i] != null) {
                _map.put(keys[i], i < values.length ? values[i] : null);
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
