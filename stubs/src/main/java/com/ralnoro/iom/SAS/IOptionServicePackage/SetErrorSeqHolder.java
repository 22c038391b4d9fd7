/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): SetErrorSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IOptionServicePackage;

public final class SetErrorSeqHolder {
	public SetError[] value;

	public SetErrorSeqHolder() {}
}
