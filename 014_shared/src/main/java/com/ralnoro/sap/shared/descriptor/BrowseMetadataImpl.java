/*
 * Holds a browse entry's name, description and ID exactly as given, with no trimming or null
 * checks.
 */
package com.ralnoro.sap.shared.descriptor;

public class BrowseMetadataImpl implements IBrowseMetadata {

	private String m_name;
	private String m_desc;
	private String m_id;
	
	
	public BrowseMetadataImpl(String name, String desc, String id) {
		super();
		m_name = name;
		m_desc = desc;
		m_id = id;
	}

	public String getName() {
		return m_name;
	}
	public String getDescription() {
		return m_desc;
	}
	public String getID() {
		return m_id;
	}

	/**
	 * The string form is the name alone, or null if none was given.
	 */
	public String toString() {
		return getName();
	}
}
