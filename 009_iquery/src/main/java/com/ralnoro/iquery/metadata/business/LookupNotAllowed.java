package com.ralnoro.iquery.metadata.business;


/**
 * A Lookup that only marks that lookups are not allowed. The element name alone carries that
 * meaning, so reading takes nothing from the element.
 */
public class LookupNotAllowed extends Lookup {

    // xml element name.
    public static final String ELEMENT_LOOKUP_NOT_ALLOWED = "LookupNotAllowed"; //$NON-NLS-1$

    /**
     * The flag carries no content, so one shared instance serves every reader.
     */
    public static final LookupNotAllowed VALUE = new LookupNotAllowed();

    // LookupNotAllowed is just a flag to indicate lookups are not allowed

    public LookupNotAllowed() {
        super();
    }

    // Nothing to read (Lookup.readDefinitionV1), since the root element itself contains all the data.
    @Override
    protected String getDefinitionElementName() {
        return ELEMENT_LOOKUP_NOT_ALLOWED;
    }

    public String toString() {
        return ELEMENT_LOOKUP_NOT_ALLOWED;
    }

}
