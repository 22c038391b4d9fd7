/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IFType. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IFormatServicePackage;

public enum IFType {
	IFTypeFormat;
}
