package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import java.io.Serializable;

/**
 * Base for by-attribute filtering support: a high level description of which domain objects of
 * one data transfer object class to read. AttributeFilterUtil turns it into a where clause.
 */
public abstract class AttributeFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Class _dtoClass;

    /**
     * @param dtoClass the data transfer object class the filter selects, e.g. ReportDescriptor
     */
    protected AttributeFilter(Class dtoClass) {
        if (dtoClass == null) throw new IllegalArgumentException("null data transfer object class");
        _dtoClass = dtoClass;
    }

    /**
     * @return the data transfer object class the filter selects
     */
    public final Class getDataTransferObjectClass() {
        return _dtoClass;
    }
}
