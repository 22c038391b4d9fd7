package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;

/**
 * The query properties a look-through data selection sets over those of the data selection it
 * looks through; a property not overridden is read from that one.
 */
public class OverriddenQueryProperties extends QueryProperties {

    public OverriddenQueryProperties() {
    }

    /** Stops overriding the property. */
    public void remove(BusinessQueryProperty key) {
        trustedGetPropertiesStorage().remove(key);
    }

    /** @return true if the property is overridden. */
    public boolean contains(BusinessQueryProperty key) {
        return trustedGetPropertiesStorage().containsKey(key);
    }

    @Override
    protected String getDefinitionElementName() {
        return "OverriddenQueryProperties"; //$NON-NLS-1$
    }
}
