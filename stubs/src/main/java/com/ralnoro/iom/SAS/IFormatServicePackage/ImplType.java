/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ImplType. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IFormatServicePackage;

public enum ImplType {
	ImplTypeSASInstalled, ImplTypePROCFormat;
}
