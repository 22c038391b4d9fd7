package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import java.util.ArrayList;
import java.util.List;

/**
 * By-ID-list filtering support, confined to the objects the calling user authored.
 */
public class ByIdListInUserNamespaceAttributeFilter extends AttributeFilter {
    private static final long serialVersionUID = 1L;

    private final List _idList;
    /**
     * When true, only objects of the filter workspace match (data filter descriptors only).
     */
    private final boolean _filterWorkspaceOnly;

    /**
     * @param dtoClass the data transfer object class the filter selects
     * @param idList the IDs to select; copied, must not be null
     * @param filterWorkspaceOnly true to select only objects of the filter workspace
     */
    public ByIdListInUserNamespaceAttributeFilter(Class dtoClass, List idList, boolean filterWorkspaceOnly) {
        super(dtoClass);
        if (idList == null) throw new IllegalArgumentException("null ID list");
        _idList = new ArrayList(idList);
        _filterWorkspaceOnly = filterWorkspaceOnly;
    }

    public List getIdList() {
        return _idList;
    }

    public boolean checkFilterWorkspaceOnly() {
        return _filterWorkspaceOnly;
    }
}
