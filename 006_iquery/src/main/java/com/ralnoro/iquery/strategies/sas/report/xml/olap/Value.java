package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.execution2.ExecutionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a &lt;Value&gt; node in an XML document: the formatted value of one cell, held as
 * the node's text.
 */
public class Value
    extends AbstractDataElement
{

    /**
     * The node name.
     */
    public static final String NODE_NAME = "Value";

    /**
     * The formatted cell value.
     */
    private String _value = null;

    /**
     * Get the formatted cell value.
     *
     * @return The value; null for an empty node.
     */
    public String getValue()
    {
        return _value;
    }

    /**
     * Read the value from xml dom node. An empty node gives null.
     *
     * @param domNode The xml dom node.
     */
    public void read(Node domNode)
    {
        _value = domNode.hasChildNodes() ? AbstractDataElement.readNodeText(domNode) : null;
    }

    /**
     * Write the value as the text of an XML Document Element.
     *
     * @param element the Element which will represent the value.
     */
    public void write(Element element)
        throws ExecutionException
    {
        if (_value != null)
        {
            element.appendChild(element.getOwnerDocument().createTextNode(_value));
        }
    }
}
