/*
 * Holds the name, display text and one-character type code of a single data-model tree node, plus
 * an optional descriptor. The renderer chooses icons from the type code, and toString supplies the
 * label that the tree displays.
 */
package com.ralnoro.sap.shared.visual.datamodel;

import com.ralnoro.sap.shared.descriptor.BWDataModelItemDescriptor;

public class DataModelUserObject
{
	/**
	 * Type codes read by the switch in DataModelItemRenderer.getIconForType.
	 */
	public static final char ROOT_KEYF = 'R';
	public static final char KEYFIGURE = 'K';
	public static final char DIMENSION = 'D';
	public static final char ATTR = 'A';
	public static final char TIME = 'T';
	public static final char UNIT = 'U';
	public static final char INFOOBJ = 'I';
	
	private String m_name;
	private String m_text;
	private char m_type;
	private BWDataModelItemDescriptor m_desc;

	public DataModelUserObject(String name, String text, char type)
	{
		// Leaves the descriptor null, as for group nodes such as dimensions and the key-figures
		// folder.
		this(name, text, type, null);
	}
	
	public DataModelUserObject(String name, String text, char type, BWDataModelItemDescriptor desc)
	{
		m_name = name;
		m_type = type;
		m_text = text;		
		m_desc = desc;
	}

	public String getName()
	{
		return m_name;
	}

	public char getType()
	{
		return m_type;
	}

	public String getText()
	{
		return m_text;
	}

	public BWDataModelItemDescriptor getDescriptor()
	{
		return m_desc;
	}
	
	/**
	 * For example, text "Revenue" and name "AMT" give "Revenue [AMT]". With null text the label is
	 * " [AMT]", leading space included.
	 */
	public String toString()
	{
		if (m_text == null)
			return " [" + m_name + "]";
		else
			return m_text + " [" + m_name + "]";
	}
}
