/*
 * Read-only description of one table column: its names, types, sizes, position, flags, and whether
 * it belongs to the primary key.
 */
package com.ralnoro.sap.shared.descriptor;

public interface SAPColumnDescriptor {
	public String getTableName();
	public String getFieldName();
	public String getDescription();
	public String getDataType();
	public String getInternalType();
	public boolean isPKField();
	public String getDecimals();
	public String getDBLength();
	public String getLength();
	public String getPosition();
	public String getAdminFlag();
	public String getRollName();
}
