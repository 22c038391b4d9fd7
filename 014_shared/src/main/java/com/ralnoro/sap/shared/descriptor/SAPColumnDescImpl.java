/*
 * Holds one column of a table. Every attribute is kept as the raw string passed in, except the key
 * flag, which is reduced to a boolean once at construction.
 */
package com.ralnoro.sap.shared.descriptor;

public class SAPColumnDescImpl implements SAPColumnDescriptor {
	private String tabName;
	private String fieldName;
	private String desc;
	private String dataType;
	private String intType;
	private String decimals;
	private String dblength;
	private String length;
	private String pos;
	private String adminFlag;
	private String rollName;

	private boolean isPK;
	

	/**
	 * The offset argument is stored as the position, and no argument is trimmed or checked for
	 * null. A key flag with any non-blank character, such as "X", marks a primary key field; a
	 * flag of "  " or null gives false.
	 */
	public SAPColumnDescImpl(String tablename,
			String fieldname,
			String description,
			String datatype,
			String internalType,
			String keyflag,
			String decimals,
			String dblength,
			String length,
			String offset,
			String adminflag,
			String rollname
			) {
		super();
		
		tabName = tablename;
		fieldName = fieldname;
		desc = description;
		dataType = datatype;
		intType = internalType;
		// it may be the empty string in which case the flag should be false  
		isPK = keyflag != null ? keyflag.trim().length() > 0 : false;
		this.decimals = decimals;
		this.dblength = dblength;
		this.length = length;
		this.pos = offset;
		this.adminFlag = adminflag;
		this.rollName = rollname;

	}

	public String getTableName() {
		return tabName;
	}
	public String getFieldName() {
		return fieldName;
	}
	public String getDescription() {
		return desc;
	}
	public String getDataType() {
		return dataType;
	}

	public String getInternalType() {
		return intType;
	}
	public boolean isPKField() {
		return isPK;
	}
	public String getDecimals(){
		return decimals;
	}
	public String getDBLength(){
		return dblength;
	}
	public String getLength(){
		return length;
	}
	public String getPosition(){
		return pos;
	}
	public String getAdminFlag(){
		return adminFlag;
	}
	public String getRollName(){
		return rollName;
	}
}
