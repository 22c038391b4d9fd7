/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): BaseTypeSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public final class BaseTypeSeqHolder {
	public com.ralnoro.iom.SAS.BaseType[] value;

	public BaseTypeSeqHolder() {}
}
