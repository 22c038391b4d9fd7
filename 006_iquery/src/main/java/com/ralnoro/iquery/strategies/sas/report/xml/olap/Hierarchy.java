package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a &lt;Hierarchy&gt; node in an XML document.
 */
public class Hierarchy
    extends AbstractDataElement
{

    /**
     * The node name.
     */
    public static final String NODE_NAME = "Hierarchy";
    
    /**
     * The name.
     */
    private String _name = null;
    
    /**
     * The label.
     */
    private String _label = null;
    
    /**
     * List of levels.
     */
    private List<Level> _levelList = null;
    
    /**
     * Levels map from level name to level.
     */
    private final HashMap<String, Level> _levelNameMap = new HashMap<String, Level>();
    
    /**
     * Levels map from depth value to level name.
     */
    private final HashMap<Integer, String> _levelDepthMap = new HashMap<Integer, String>();
    
    /**
     * List of members.
     */
    private List<Member> _memberList = null;
    
    /**
     * Members map from level name to map of member name to member.
     */
    private final Map<String, HashMap<String, Member>> _memberMap = new HashMap<String, HashMap<String, Member>>();
    
    /**
     * The logger.
     */
    private static final Logger _logger =
        LogManager.getLogger(Hierarchy.class);

    /**
     * String representation.
     *
     * @return The string representation.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer(Hierarchy.NODE_NAME);
        buffer.append(":");
        buffer.append(" name=");
        buffer.append(getName());
        buffer.append(", label=");
        buffer.append(getLabel());
        buffer.append("\n\tlevelList=");
        buffer.append(_levelList);
        buffer.append("\n\tlevelNameMap=");
        buffer.append(_levelNameMap);
        buffer.append("\n\tlevelDepthMap=");
        buffer.append(_levelDepthMap);
        buffer.append("\n\tmemberList=");
        buffer.append(_memberList);
        buffer.append("\n\tmemberMap=");
        buffer.append(_memberMap);
        return buffer.toString();
    }

    /**
     * Get the levels.
     *
     * @return The levels.
     */
    public List<Level> getLevels()
    {
        return _levelList;
    }

    /**
     * Get the members.
     *
     * @return The members.
     */
    public List<Member> getMembers()
    {
        return _memberList;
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
     * Get the name.
     *
     * @return The name.
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Set the levels.
     *
     * @param levels The levels.
     */
    public void setLevels(List<Level> levels)
    {
        _levelList = levels;
    }

    /**
     * Set the members.
     *
     * @param members The members.
     */
    public void setMembers(List<Member> members)
    {
        _memberList = members;
    }

    /**
     * Retrieve a member from the member list
     *
     * @param memberName The member name.
     * @return the member object
     */
    public Member retrieveMember(String memberName) {
        List<Member> memberList = getMembers();
        Member foundMember = null;
        
        for (Member member: memberList) {
            if (member.getName().equals(memberName)) {
                foundMember = member;
                break;
            }
        }
        
        return foundMember;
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
     * Set the name.
     *
     * @param name The name.
     */
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Get the member associated with the specified level and member names.
     * 
     * @param levelName The level name.
     * @param memberName The member name.
     * @return The member.
     */
    public Member getMember(String levelName, String memberName)
    {
        Member member = null;
        HashMap<String, Member> members = _memberMap.get(levelName);
        member = members.get(memberName);
        return member;
    }

    /**
     * Get the member associated with the specified level depth and member name.
     * 
     * @param depth The level depth.
     * @param memberName The member name.
     * @return The member.
     */
    public Member getMember(int depth, String memberName)
    {
        Member member = null;
        String levelName = _levelDepthMap.get(depth);
        HashMap<String, Member> members = _memberMap.get(levelName);
        member = members.get(memberName);
        return member;
    }
    
    /**
     * Get the level associated with the specified level name.
     * 
     * @param levelName The level name.
     * @return The level.
     */
    public Level getLevel(String levelName)
    {
        return _levelNameMap.get(levelName);
    }

    /**
     * Get the level associated with the specified level depth
     * 
     * @param levelDepth The level depth.
     * @return The level.
     */
    public Level getLevel(int levelDepth)
    {
        return getLevel(_levelDepthMap.get(levelDepth));
    }

    /**
     * Read hierarchy data from xml dom node
     * 
     * @param domNode The xml dom node.
     * @exception ExecutionException if an execution exception occurs.
     */
    public void read(Node domNode)
        throws ExecutionException
    {
        Map<String, String> attributeMap = AbstractDataElement.readNodeAttributes(domNode);
        setLabel(attributeMap.get("label"));
        setName(attributeMap.get("name"));

        // Parse the children
        Levels levels = AbstractDataElement.readSubElement((Element)domNode, "Levels", Levels.class);
        setLevels(levels.getLevels());

        Members members = AbstractDataElement.readSubElement((Element)domNode, "Members", Members.class);
        setMembers(members.getMembers());
        
        // Create the levelNameMap, levelDepthMap, and memberMap.
        for (Level level: getLevels())
        {
            _levelNameMap.put(level.getName(), level);
            _levelDepthMap.put(level.getDepth(), level.getName());
            _memberMap.put(level.getName(), new HashMap<String, Member>());
        }
        
        for (Member member: getMembers())
        {
            String memberLevel = member.getLevel();
            String memberName = member.getName();
            Map<String, Member> memberMapForThisMemberLevel = _memberMap.get(memberLevel);
            memberMapForThisMemberLevel.put(memberName, member);
        }
    }

    /**
     * Write the hierarchy data to an XML Document Element.
     * 
     * @param element the Element which will represent the hierarchy.
     */
    public void write(Element element)
        throws ExecutionException
    {
        try
        {
            HierarchyInterface hierarchy = (HierarchyInterface)_callingElement;
            String hierarchyUniqueName = hierarchy.getUniqueName();
            String hierarchyName = hierarchy.getName();
            String hierarchyLabel = hierarchy.getLabel();

            if (_logger.isDebugEnabled())
            {
                _logger.debug("\tUniqueName : " + hierarchyUniqueName);
                _logger.debug("\tName ......: " + hierarchyName);
                _logger.debug("\tLabel .....: " + hierarchyLabel);
            }

            // Set the attributes on the hierarchy node
            element.setAttribute("name", hierarchyName);
            element.setAttribute("label", hierarchyLabel);

            writeSubElement
            (
                element,
                Levels.NODE_NAME,
                Levels.class,
                hierarchy,
                _olapDataSetInterface,
                _usedDimensionsSet,
                _usedLevelsSet,
                _usedMembersSet,
                _measureDocElements,
                _membersMap,
                _levelsMap
            );
            
            writeSubElement
            (
                element,
                Members.NODE_NAME,
                Members.class,
                hierarchy,
                _olapDataSetInterface,
                _usedDimensionsSet,
                _usedLevelsSet,
                _usedMembersSet,
                _measureDocElements,
                _membersMap,
                _levelsMap
            );
        }
        catch (OLAPException o)
        {
            _logger.error
                (IQDataServicesResourceBundle.getStringResource("Hierarchy.write.OLAPException.txt"), o);
            throw new ExecutionException
                (IQDataServicesResourceBundle.getMessageFormatter("Hierarchy.write.OLAPException.txt"), o);
        }
    }
}
