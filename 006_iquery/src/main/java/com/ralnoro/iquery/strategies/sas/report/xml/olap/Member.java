package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a &lt;Member&gt; node in an XML document.
 */
public class Member
    extends AbstractDataElement
{

    /**
     * The node name.
     */
    public static final String NODE_NAME = "Member";

    /**
     * The measures hierarchy name.
     */
    public static final String MEASURES_HIER_NODE_NAME = "Measures";

    /**
     * The name.
     */
    private String _name = null;
    
    /**
     * The label.
     */
    private String _label = null;
    
    /**
     * The level.
     */
    private String _level = null;

    /**
     * The dimension.
     */
    private String _dimension = null;

    /**
     * The parent member.
     */
    private String _parentMember = null;
    
    /**
     * The logger.
     */
    private static final Logger _logger =
        LogManager.getLogger(Member.class);

    /**
     * String representation.
     *
     * @return The string representation.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer(Member.NODE_NAME);
        buffer.append(":");
        buffer.append(" name=");
        buffer.append(getName());
        buffer.append(", label=");
        buffer.append(getLabel());
        buffer.append(", level=");
        buffer.append(getLevel());
        buffer.append(", dimension=");
        buffer.append(getDimension());
        buffer.append(", parentMember=");
        buffer.append(getParentMember());
        return buffer.toString();
    }

    /**
     * Get the dimension name.
     *
     * @return The dimension name.
     */
    public String getDimension()
    {
        return _dimension;
    }
    
    /**
     * Get the label.
     *
     * @return The label.
     */
    public String getLabel()
    {
        return _label;
    }

    /**
     * Get the level.
     *
     * @return The level.
     */
    public String getLevel()
    {
        return _level;
    }

    /**
     * Get the member name.
     *
     * @return The member name.
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Set the dimension name.
     *
     * @param dimension The dimension name.
     */
    public void setDimension(String dimension)
    {
        _dimension = dimension;
    }

    /**
     * Set the label.
     *
     * @param label The label.
     */
    public void setLabel(String label)
    {
        _label = label;
    }

    /**
     * Set the level.
     *
     * @param level The level.
     */
    public void setLevel(String level)
    {
        _level = level;
    }

    /**
     * Set the name.
     *
     * @param name The name.
     */
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Get the parent member.
     *
     * @return The parent member.
     */
    public String getParentMember()
    {
        return _parentMember;
    }
    
    /**
     * Set the parent member.
     *
     * @param parentMember The parent member.
     */
    public void setParentMember(String parentMember)
    {
        _parentMember = parentMember;
    }

    /**
     * Read member data from xml dom node
     * @param domNode The xml dom node.
     */
    public void read(Node domNode)
    {
        Map<String, String> attributeMap = AbstractDataElement.readNodeAttributes(domNode);
        setDimension(attributeMap.get("dimension"));
        setLabel(attributeMap.get("label"));
        setLevel(attributeMap.get("level"));
        setName(attributeMap.get("name"));
        setParentMember(attributeMap.get("parentMember"));
        
        if (_logger.isDebugEnabled())
        {
            _logger.debug(toString());
        }
    }

    /**
     * Write the member data to an XML Document Element.
     * 
     * @param element the Element which will represent the member.
     */
    public void write(Element element)
        throws ExecutionException
    {
        try
        {
            Document doc = element.getOwnerDocument();

            TupleElementInterface tupleElement = (TupleElementInterface)_callingElement;
            String tupleElementName = tupleElement.getName();
            String tupleElementLabel = tupleElement.getLabel();
            String tupleElementUniqueLevelName = tupleElement.getUniqueLevelName();

            TupleInterface currentTuple = tupleElement.getTuple();
            
            DimensionInterface dimension = _membersMap.get(tupleElementUniqueLevelName);
            String tupleElementDimensionName = dimension.getName();

            if (_logger.isDebugEnabled())
            {
                _logger.debug("\tTupleElement Name .............: " + tupleElementName);
                _logger.debug("\tTupleElement Label ............: " + tupleElementLabel);
                _logger.debug("\tTupleElement Unique Level Name : " + tupleElementUniqueLevelName);
                _logger.debug("\tTupleElement Dimension Name ...: " + tupleElementDimensionName);
            }

            // Set the attributes on the member node
            element.setAttribute("dimension", tupleElementDimensionName);
            element.setAttribute("label", tupleElementLabel);
            element.setAttribute("name", tupleElementName);

            String uniqueLevelName = tupleElement.getUniqueLevelName();
            LevelMembersList<Element> levelMembers = _levelsMap.get(uniqueLevelName);
            if (levelMembers == null)
            {
                levelMembers = new LevelMembersList<Element>(tupleElement.getTupleElementIndex());
                _levelsMap.put(uniqueLevelName, levelMembers);
            }
            // Record the current tuple and reset the current pointer if needed
            levelMembers.addPassedTuple(currentTuple);
            levelMembers.checkResetCurrentPointer();
            
            // Check if an element with the same name already exists for this level
            String newElmName = element.getAttribute("name");
            int existingIndex = levelMembers.containsName(newElmName);
            boolean elementWithSameNameExists = existingIndex != -1 ? true : false;
            if (!elementWithSameNameExists)
            {
                // No element with the same name exists, insert it to the right of the current element
                levelMembers.insertRightOfCurrent(element);
            }
            else
            {
                // An element with the same name exists, let the list decide whether to insert it
                levelMembers.insertIfLeftAndUpdate(element, existingIndex);
            }
            
            if (tupleElementDimensionName.equals(MEASURES_HIER_NODE_NAME))
            {
                // Skip measures that were already collected
                boolean isInList = false;
                for (Object measureObject: _measureDocElements)
                {
                    Element docElement = (Element)measureObject;
                    String docElementName = docElement.getAttribute("name");
                    if (docElementName.equals(tupleElementName))
                    {
                        isInList = true;
                    }
                }
                
                if (!isInList)
                {
                    Element measureDocElement = doc.createElement(Member.NODE_NAME);
                    measureDocElement.setAttribute("dimension", tupleElementDimensionName);
                    measureDocElement.setAttribute("label", tupleElementLabel);
                    measureDocElement.setAttribute("name", tupleElementName);
                    _measureDocElements.add(measureDocElement);
                }
            }

            _usedDimensionsSet.add(dimension);
                    
            if (!_usedLevelsSet.contains(tupleElement.getUniqueLevelName()))
            {
                synchronized (_usedLevelsSet)
                {
                    _usedLevelsSet.add(tupleElement.getUniqueLevelName());
                }
            }
                
            if (!_usedMembersSet.contains(tupleElement.getName()))
            {
                synchronized (_usedMembersSet)
                {
                    _usedMembersSet.add(tupleElement.getName());
                }
            }
        }
        catch (OLAPException o)
        {
            if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
            {
                _logger.error(IQDataServicesResourceBundle.getStringResource("Member.write.OLAPException.txt"), o);
            }
            throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("Member.write.OLAPException.txt"), o);
        }
    }
}
