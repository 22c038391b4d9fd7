package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.execution2.ExecutionException;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a &lt;Values&gt; node in an XML document: one row of cell values, each a
 * &lt;Value&gt; child.
 */
public class Values
    extends AbstractDataElement
{

    /**
     * The node name.
     */
    public static final String NODE_NAME = "Values";

    /**
     * The values of the row, in document order.
     */
    private List<Value> _valueList = null;

    /**
     * Get the values.
     *
     * @return The values.
     */
    public List<Value> getValues()
    {
        return _valueList;
    }

    /**
     * Read the row from xml dom node
     *
     * @param domNode The xml dom node.
     * @exception ExecutionException if an execution exception occurs.
     */
    public void read(Node domNode)
        throws ExecutionException
    {
        _valueList = AbstractDataElement.readSubElements((Element)domNode, Value.NODE_NAME, Value.class);
    }

    /**
     * Write the values read to an XML Document Element, one &lt;Value&gt; child each.
     *
     * @param element the Element which will represent the row.
     */
    public void write(Element element)
        throws ExecutionException
    {
        for (Value value : _valueList)
        {
            Element valueElm = element.getOwnerDocument().createElement(Value.NODE_NAME);
            element.appendChild(valueElm);
            value.write(valueElm);
        }
    }
}
