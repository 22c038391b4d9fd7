package com.ralnoro.sap.shared.visual.metadata.search;

import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;

/**
 * One search of one kind of object (tables, columns, ...), numbered so that its result table
 * (e.g. work.TBL3) can be told apart from the others. A search within an earlier search's result
 * has that search as parent and reads the parent's result table.
 */
public class SearchSubObject {
    /** Kinds of searched objects. */
    public static final int TABLE = 0;
    public static final int COLUMN = 1;
    public static final int TABLE_COLUMN = 2;
    public static final int DATA_MODEL = 3;
    public static final int ENTITY = 4;
    public static final int INFOCUBE = 5;
    public static final int ODS = 6;
    public static final int INFOOBJECT = 7;

    private final SearchInput m_input;
    private final int m_type;
    private final int m_number;
    private final SearchSubObject m_parent;

    /**
     * @param parent the search whose result is searched again, or null to search the metadata
     * library.
     */
    public SearchSubObject(SearchInput input, int searchObjectType, int searchNumber, SearchSubObject parent) {
        m_input = input;
        m_type = searchObjectType;
        m_number = searchNumber;
        m_parent = parent;
    }

    public SearchInput getSearchInput() { return m_input; }
    public int getSearchObjectType() { return m_type; }
    public int getSearchNumber() { return m_number; }
    public boolean isSearchWithin() { return m_parent != null; }

    /** Only valid for a search within: throws NullPointerException otherwise. */
    public int getParentSearchNumber() { return m_parent.getSearchNumber(); }

    public String getSearchString() { return m_input.getSearchString(); }
    public int getSearchType() { return m_input.getSearchType(); }
    public boolean isCaseSensitive() { return m_input.isCaseSensitive(); }
    public boolean isLimited() { return m_input.isLimited(); }
    public boolean containsSearchPartId(short id) { return m_input.containsSearchPartId(id); }

    /** The kind's display name, e.g. "InfoCube"; an unknown kind gives its number. */
    public String getTypeName() {
        String key = "SearchSubObject.type." + m_type + ".txt";
        try {
            return PropertyBundleFactory.getPropertyBundle(SearchSubObject.class).getString(key);
        } catch (RuntimeException e) {
            return String.valueOf(m_type);
        }
    }

    /** E.g. "Tables: MARA" */
    public String getLabel() {
        return new StringBuffer().append(getTypeName()).append(": ").append(getSearchString()).toString();
    }

    public String toString() {
        return getLabel();
    }
}
