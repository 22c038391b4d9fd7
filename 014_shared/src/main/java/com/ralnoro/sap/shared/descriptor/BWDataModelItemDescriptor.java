package com.ralnoro.sap.shared.descriptor;

/**
 * The dimension getters return possibly empty strings, never null. BWDataModelItemImpl may return
 * null from getFieldName.
 */
public interface BWDataModelItemDescriptor {
	
	/**
	 * Applicable only to dimensional attributes but must return a valid String value (possibly empty)
	 */
	public String getDimension();
	public String getInfoObject();
	public String getType();
	public String getAttribute();
	public String getAttributeType();

	/**
	 * Applicable only to dimensional attributes but must return a valid String value (possibly empty)
	 */
	public String getDimensionText();

	public String getText();

	/**
	 * Applicable only to dimensional attributes but must return a valid String value (possibly empty)
	 */
	public String getAttributeText();
	
	// fieldName (physical existence in a DB)
	public String getFieldName();
}
