package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a &lt;Members&gt; node in an XML document.
 */
public class Members
    extends AbstractDataElement
{

    /**
     * The node name.
     */
    public static final String NODE_NAME = "Members";
    
    /**
     * List of members.
     */
    private List<Member> _memberList = null;

    /**
     * A map of the members
     */
    private final HashMap<String, Member> _memberMap = new HashMap<String, Member>();
    
    /**
     * The logger.
     */
    private static final Logger _logger =
        LogManager.getLogger(Members.class);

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
     * Set the members.
     *
     * @param members The members.
     */
    public void setMembers(List<Member> members)
    {
        _memberList = members;
    }

    /**
     * Retrieve a member map object representing a list of members
     *
     * @return Map of members.
     */
    public Map<String, Member> retrieveMemberMap() {
        _memberMap.clear();
        List<Member> membersList = getMembers();
        
        for (Member member: membersList)
        {
            String memberName = member.getName();
            _memberMap.put(memberName, member);
        }
        
        return _memberMap;
    }
    
    /**
     * Read member data from xml dom node
     *
     * @param domNode The xml dom node.
     * @exception ExecutionException if an execution exception occurs.
     */
    public void read(Node domNode) throws ExecutionException {
        
        List<Member> members =
            AbstractDataElement.readSubElements((Element)domNode, "Member", Member.class);
        
        setMembers(members);
    }

    /**
     * Write the members data to an XML Document Element.
     * 
     * @param element the Element which will represent the members.
     */
    public void write(Element element)
        throws ExecutionException
    {
        try
        {
            HierarchyInterface hierarchy = (HierarchyInterface)_callingElement;
            LevelInterface[] levels = hierarchy.getLevels();
            
            // measures requires special treatment
            String hierarchyName = hierarchy.getName();            
            if (hierarchyName.equals(Member.MEASURES_HIER_NODE_NAME))
            {
                for (Element measureDocElement: _measureDocElements)
                {
                    measureDocElement.setAttribute("level", Level.MEASURES_LEVEL_NODE_NAME);
                    element.appendChild(measureDocElement);
                }
            }
            else
            {
                for (int levelsArrayElement = 0; levelsArrayElement < levels.length; levelsArrayElement++)
                {
                    LevelInterface level = levels[levelsArrayElement];
                    String levelUniqueName = level.getUniqueName();
                    
                    if (_levelsMap.containsKey(levelUniqueName))
                    {
                        LevelMembersList<Element> membersList = _levelsMap.get(levelUniqueName);
                        for (Element memberElement: membersList)
                        {
                            // shallow node copy
                            Element clonedMember = (Element)memberElement.cloneNode(false);
                            clonedMember.setAttribute("level", level.getName());
                            element.appendChild(clonedMember);
                        }
                    }
                }
            }
        }
        catch (OLAPException o)
        {
            if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
            {
                _logger.error
                    (IQDataServicesResourceBundle.getStringResource("Members.write.OLAPException.txt"), o);
            }
            throw new ExecutionException
                (IQDataServicesResourceBundle.getMessageFormatter("Members.write.OLAPException.txt"), o);
        }
    }
}
