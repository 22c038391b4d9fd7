/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ImplTypeSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IFormatServicePackage;

public final class ImplTypeSeqHolder {
	public ImplType[] value;

	public ImplTypeSeqHolder() {}
}
