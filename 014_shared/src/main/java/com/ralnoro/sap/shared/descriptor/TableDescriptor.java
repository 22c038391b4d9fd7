/*
 * Describes a table by name, description and a one-character type code, with the known codes
 * defined as constants here.
 */
package com.ralnoro.sap.shared.descriptor;

public interface TableDescriptor {
	// table type codes
	public static final char ODS = 'O';
	public static final char TRANSACTIONAL_ODS = 'Z';

	// BW
	public static final char INFOCUBE = 'I';
	public static final char FACT = 'F';
	public static final char MASTER = 'M';
	public static final char DIMENSION = 'D';
	public static final char SID = 'S';
	public static final char TEXT = 'X';

	public static final char TRANSP = 'T';
	public static final char VIEW = 'V';	
	
	public static final char CLUSTER = 'C';
	public static final char POOL = 'P';

	public String getName();
	public String getDescription();
	/**
	 * Compare the result against the constants above, for example VIEW for 'V'.
	 */
	public char getType();
}
