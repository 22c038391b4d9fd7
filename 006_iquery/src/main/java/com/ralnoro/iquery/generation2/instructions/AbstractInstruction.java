package com.ralnoro.iquery.generation2.instructions;

/**
 * Base of the instructions that are written as XML: an ID and the XML of a named value.
 */
public abstract class AbstractInstruction {

    private String _id = null;

    public String getID() {
        return _id;
    }

    public void setID(String id) {
        _id = id;
    }

    /**
     * @return the value as an XML element of the given name (empty for a null value), its text
     * escaped.
     */
    protected String _generateValue(String name, String value) {
        if (value == null) {
            return "<" + name + "/>";
        }
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return "<" + name + ">" + text + "</" + name + ">";
    }
}
