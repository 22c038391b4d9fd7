/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): BaseType. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public enum BaseType {
	BaseTypeNumeric, BaseTypeCharacter;
}
