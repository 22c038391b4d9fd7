package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a &lt;Tuple&gt; node in an XML document.
 */
public class Tuple
    extends AbstractDataElement
{

    /**
     * The node name.
     */
    public static final String NODE_NAME = "Tuple";
    
    /**
     * List of dimension member lists.
     */
    private List<List<Member>> _dimensionList = new ArrayList<List<Member>>();

    /**
     * Map of dimension name to member list index.
     */
    private HashMap<String, Integer> _dimensionMap = new HashMap<String, Integer>();

    /**
     * A list of members.
     */
    private List<Member> _members;
    
    /**
     * The logger.
     */
    private static final Logger _logger =
        LogManager.getLogger(Tuple.class);

    /**
     * Get list of member for the specified dimension.
     *
     * @param dimensionIndex The index in the dimension vector for this set of members.
     * @return List of members.
     */
    public List<Member> getDimensionMembers(int dimensionIndex)
    {
        return _dimensionList.get(dimensionIndex);
    }

    /**
     * Get all the dimensions.
     *
     * @return All the dimensions.
     */
    public List<List<Member>> getDimensions()
    {
        return _dimensionList;
    }
    
    /**
     * Read tuple data from xml dom node.
     *
     * @param domNode The xml dom node.
     * @exception ExecutionException if an execution exception occurs.
     */
    public void read(Node domNode)
        throws ExecutionException
    {
        _members = AbstractDataElement.readSubElements((Element)domNode, "Member", Member.class);
        
        for (Member member: _members)
        {
            // create lists of members for each dimension
            Integer listIndex = _dimensionMap.get(member.getDimension());
            List<Member> members = null;
            
            if (listIndex == null)
            {
                // create dim member list and add it to list
                members = new ArrayList<Member>();
                _dimensionList.add(members);
                // get index of newly created member list
                listIndex =_dimensionList.size()-1;
                // add the next list index to the dimension map
                _dimensionMap.put(member.getDimension(), listIndex);
            }
            
            // retrieve the dim member list
            members = _dimensionList.get(listIndex);
            members.add(member);
        }
    }

    /**
     * String representation.
     *
     * @return The tuple.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer(Tuple.NODE_NAME);
        buffer.append(":" + "\n");
        List<List<Member>> dimensionList = getDimensions();
        buffer.append("Dimensions = " );
        buffer.append(dimensionList.size());
        buffer.append("\n");
        for (List<Member> memberList: dimensionList)
        {
            buffer.append("Members = " );
            buffer.append(memberList.size());
            buffer.append("\n");
            for (Member member: memberList) {
                buffer.append(member.toString());
                buffer.append("\n");
            }
        
        }
        return buffer.toString();
    }

    /**
     * Write the tuple data to an XML Document Element.
     * 
     * @param element the Element which will represent the tuple.
     */
    public void write(Element element)
        throws ExecutionException
    {
        try
        {
            TupleInterface tuple = (TupleInterface)_callingElement;
            TupleElementInterface[] tupleElements = tuple.getElements(0, -1);

            for (TupleElementInterface tupleElement: tupleElements)
            {
                writeSubElement
                (
                    element,
                    Member.NODE_NAME,
                    Member.class,
                    tupleElement,
                    _olapDataSetInterface,
                    _usedDimensionsSet,
                    _usedLevelsSet,
                    _usedMembersSet,
                    _measureDocElements,
                    _membersMap,
                    _levelsMap
                );
            }
        }
        catch (OLAPException o)
        {
            if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
            {
                _logger.error
                    (IQDataServicesResourceBundle.getStringResource("Tuple.write.OLAPException.txt"), o);
            }
            throw new ExecutionException
                (IQDataServicesResourceBundle.getMessageFormatter("Tuple.write.OLAPException.txt"), o);
        }
    }

    /**
     * Get a list of members
     */
    public List<Member> getMembers()
    {
        return _members;
    }
}
