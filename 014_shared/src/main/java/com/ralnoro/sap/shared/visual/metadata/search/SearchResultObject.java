package com.ralnoro.sap.shared.visual.metadata.search;

/**
 * One row found by a search, which can itself be drilled into (see
 * SearchDataAccessLayer.getSearchResults(SearchResultObject)). The node type is a table type code
 * of TableDescriptor ('T', 'I', 'O', ...) or a drill-down code ('C' field, 'D' data model object,
 * 'E' entity, 'X' InfoObject).
 */
public class SearchResultObject {
    private final char m_level;
    private final char m_nodeType;
    private final int m_seqpos;
    private final String m_name;
    private final String m_text;
    private final String m_additionalInfo;

    public SearchResultObject(char level, char nodeType, int seqpos, String name, String text) {
        this(level, nodeType, seqpos, name, text, null);
    }

    /**
     * @param additionalInfo what a drill-down needs besides the name: the rollname of a field,
     * the result table of an InfoObject search.
     */
    public SearchResultObject(char level, char nodeType, int seqpos, String name, String text, String additionalInfo) {
        m_level = level;
        m_nodeType = nodeType;
        m_seqpos = seqpos;
        m_name = name;
        m_text = text;
        m_additionalInfo = additionalInfo;
    }

    /** The data model hierarchy level as a digit character; blank outside data models. */
    public char getLevel() { return m_level; }
    public char getNodeType() { return m_nodeType; }
    public int getSeqpos() { return m_seqpos; }
    public String getName() { return m_name; }
    public String getText() { return m_text; }
    public String getAdditionalInfo() { return m_additionalInfo; }

    /** "name - text", or the name alone without text. */
    public String toString() {
        return (m_text == null || m_text.length() == 0) ? m_name : m_name + " - " + m_text;
    }
}
