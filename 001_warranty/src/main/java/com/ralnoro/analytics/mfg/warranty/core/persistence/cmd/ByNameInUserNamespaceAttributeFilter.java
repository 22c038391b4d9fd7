package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

/**
 * By-name filtering support, confined to the objects the calling user authored.
 */
public class ByNameInUserNamespaceAttributeFilter extends AttributeFilter {
    private static final long serialVersionUID = 1L;

    private final String _name;

    /**
     * @param dtoClass the data transfer object class the filter selects
     * @param name the exact name to select; must not be null
     */
    public ByNameInUserNamespaceAttributeFilter(Class dtoClass, String name) {
        super(dtoClass);
        if (name == null) throw new IllegalArgumentException("null name");
        _name = name;
    }

    public String getName() {
        return _name;
    }
}
