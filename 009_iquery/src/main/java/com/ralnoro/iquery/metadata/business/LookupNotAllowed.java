package com.ralnoro.iquery.metadata.business;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A Lookup that only marks that lookups are not allowed. The element name alone carries that
 * meaning, so reading takes nothing from the element.
 */
public class LookupNotAllowed extends Lookup {

    // xml element name.
    public static final String ELEMENT_LOOKUP_NOT_ALLOWED = "LookupNotAllowed"; //$NON-NLS-1$

    // LookupNotAllowed is just a flag to indicate lookups are not allowed

    public LookupNotAllowed() {
        super();
    }

    protected String getWriteElementName() {
        return ELEMENT_LOOKUP_NOT_ALLOWED;
    }

    public void readFromElement(Element bizObjRoot, Map idToObjectTable) {
        // Do nothing here, since the root element itself contains all the data.
    }

    public String toString() {
        return ELEMENT_LOOKUP_NOT_ALLOWED;
    }

}
