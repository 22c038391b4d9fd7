/*
 * Converts one OLAP dimension between XML and objects. read takes the name and label attributes,
 * loads the first Hierarchy element below it, and fills in the dimension name on members that lack
 * one. write copies name and label from the calling DimensionInterface and writes a Hierarchy
 * child only for hierarchies named Measures or those with members in the shared level map.
 */
package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class
Dimension extends AbstractDataElement
{

	public static final String
	NODE_NAME = "Dimension";

	private String
	_name = null;

	private String
	_label = null;

	private Hierarchy
	_hierarchy = null;

	private static final Logger
	_logger = LogManager.getLogger(Dimension.class);


	@Override
	public String
	toString()
	{
		// Produces "Dimension: name=..., label=..., hierarchy=..." using the hierarchy's own
		// string form; a null field prints as "null".
		StringBuffer buffer = new StringBuffer(NODE_NAME);

		buffer.append(":");

		buffer.append(" name=");
		buffer.append(getName());

		buffer.append(", label=");
		buffer.append(getLabel());

		buffer.append(", hierarchy=");
		buffer.append(getHierarchy());

		return(buffer.toString());
	}

	public String
	getLabel()
		{ return(_label); }

	public String
	getName()
		{ return(_name); }

	public Hierarchy
	getHierarchy()
		{ return(_hierarchy); }

	public void
	setLabel(final String label_)
		{ _label = label_; }

	public void
	setName(final String name_)
		{ _name = name_; }

	public void
	setHierarchy(final Hierarchy hierarchy_)
		{ _hierarchy = hierarchy_; }

	@Override
	public void
	read(final Node domNode_) throws ExecutionException
	{
		Map<String, String> attributeMap = readNodeAttributes(domNode_);
		
		String label = attributeMap.get(ATTRIBUTE_NAME_LABEL);
		setLabel(label);
		
		String name = attributeMap.get(ATTRIBUTE_NAME_NAME);
		setName(name);
		
		// A member that already has a dimension keeps it; only members whose dimension is null
		// receive this element's name attribute, which is itself null when that attribute is
		// absent.
		Hierarchy hierarchy = readSubElement(
			(Element)domNode_, "Hierarchy", Hierarchy.class);
		List<Member> memberList = hierarchy.getMembers();
		String dimensionName = getName();
		for (Member member : memberList)
		{
			String memberDimension = member.getDimension();
			if (memberDimension == null)
			{ member.setDimension(dimensionName); }
		}
		setHierarchy(hierarchy);
	}

	@Override
	public void
	write(final Element element_) throws ExecutionException
	{
		try
		{
			DimensionInterface dimension = (DimensionInterface)_callingElement;
			String dimensionUniqueName = dimension.getUniqueName();
			String dimensionName = dimension.getName();
			String dimensionLabel = dimension.getLabel();
			
			if (_logger.isDebugEnabled())
			{
				_logger.debug("\tUniqueName: " + dimensionUniqueName);
				_logger.debug("\tName .....: " + dimensionName);
				_logger.debug("\tLabel ....: " + dimensionLabel);
			}
			// The unique name is only logged; the written element carries just the name and the
			// label.
			element_.setAttribute(ATTRIBUTE_NAME_NAME, dimensionName);
			element_.setAttribute(ATTRIBUTE_NAME_LABEL, dimensionLabel);
			HierarchyInterface[] hierarchies = dimension.getHierarchies();
			for (HierarchyInterface hierarchyInterface : hierarchies)
			{
				// Hierarchies with no entries in _levelsMap are skipped, so a Dimension element
				// can end up with no Hierarchy children at all.
				boolean includeHierarchy = hasMembers(hierarchyInterface);
				if (includeHierarchy)
				{
				writeSubElement(element_, "Hierarchy", Hierarchy.class, hierarchyInterface,
						_olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
						_measureDocElements, _membersMap, _levelsMap);
				}
			}
		}
		catch	(	OLAPException olapException)
		{
			if (_logger.isEnabled(Level.ERROR))
			{
				_logger.error(IQDataServicesResourceBundle.
				getStringResource("Dimension.write.OLAPException.txt"), olapException);}

			throw(
			new ExecutionException(
			IQDataServicesResourceBundle.
			getMessageFormatter("Dimension.write.OLAPException.txt"),
			olapException));
		}
	}
	
	/**
	 * Returns true at once for a hierarchy named exactly "Measures". Otherwise it returns true as
	 * soon as any level's unique name maps to a non-empty list in _levelsMap. For example, a
	 * hierarchy whose levels are all absent from the map, or map to empty lists, gives false.
	 */
	private boolean
	hasMembers(final HierarchyInterface hierarchy_)
		throws OLAPException
	{
		if (hierarchy_.getName().equals("Measures"))
		{ return true; }
		LevelInterface[] levels = hierarchy_.getLevels();
		for (LevelInterface level : levels)
		{
			String levelUniqueName = level.getUniqueName();
			if (_levelsMap.containsKey(levelUniqueName))
			{
				LevelMembersList<Element> membersList = _levelsMap.get(levelUniqueName);
				if (!membersList.isEmpty())
				{
					return true;
				}
			}
		}

		return false;
	}
}
