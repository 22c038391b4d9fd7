/*
 * Read-only view of a named, described, identified entry for browsing.
 */
package com.ralnoro.sap.shared.descriptor;

public interface IBrowseMetadata {
	public String getName();
	public String getDescription();
	public String getID();
	public String toString();
	
}
