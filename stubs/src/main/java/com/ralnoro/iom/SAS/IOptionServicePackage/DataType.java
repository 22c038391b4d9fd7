/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): DataType. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IOptionServicePackage;

public enum DataType {
	DataTypeString;
}
