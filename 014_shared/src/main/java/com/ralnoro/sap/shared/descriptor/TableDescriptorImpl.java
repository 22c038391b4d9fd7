/*
 * Table descriptor that trims the name and description when set and keeps the type code as given.
 */
package com.ralnoro.sap.shared.descriptor;

public class TableDescriptorImpl implements TableDescriptor {

	private String m_name;
	private String m_desc;
	private char m_type;
	public TableDescriptorImpl(String name, char type, String desc){
		m_name = (name != null) ? name.trim(): name;
		m_type = type;
		m_desc = (desc != null) ? desc.trim(): desc;
	}
	public String getName() {
		return m_name;
	}

	public String getDescription() {
		return m_desc;
	}

	public char getType() {
		return m_type;
	}

	/**
	 * 
	 * @return formatted "name - description" information.
	 */
	public String toString() {
		// A null part prints as "null"; for example, name "T001" with no description gives "T001 -
		// null".
		return new StringBuffer().append(m_name).append(" - ").append(m_desc).toString();
	}
}
