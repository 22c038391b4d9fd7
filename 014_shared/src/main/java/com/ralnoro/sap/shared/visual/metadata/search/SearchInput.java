package com.ralnoro.sap.shared.visual.metadata.search;

/**
 * What the user asked for in a metadata search: the text, how to match it, which parts of an
 * object to look in, and how many result rows to keep.
 */
public class SearchInput {
    /** Search types: the text is contained in, starts, or equals the searched value. */
    public static final int CONTAINS = 0;
    public static final int BEGINS_WITH = 1;
    public static final int EXACT = 2;

    /** Search part ids: the object's name, its text, its table name, its data element (rollname). */
    public static final short PART_NAME = 10;
    public static final short PART_TEXT = 11;
    public static final short PART_TABLE = 12;
    public static final short PART_ROLLNAME = 13;

    private final String m_searchString;
    private final int m_searchType;
    private final boolean m_caseSensitive;
    private final short[] m_partIds;
    private final int m_rowLimit;

    /**
     * @param rowLimit the most rows a search keeps; zero or less keeps all.
     */
    public SearchInput(String searchString, int searchType, boolean caseSensitive, short[] partIds, int rowLimit) {
        m_searchString = searchString;
        m_searchType = searchType;
        m_caseSensitive = caseSensitive;
        m_partIds = (partIds == null) ? new short[0] : partIds.clone();
        m_rowLimit = rowLimit;
    }

    public String getSearchString() { return m_searchString; }
    public int getSearchType() { return m_searchType; }
    public boolean isCaseSensitive() { return m_caseSensitive; }
    public int getRowLimit() { return m_rowLimit; }
    public boolean isLimited() { return m_rowLimit > 0; }

    public boolean containsSearchPartId(short id) {
        for (int i = 0; i < m_partIds.length; i++) {
            if (m_partIds[i] == id)
                return true;
        }
        return false;
    }
}
