/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): GetErrorSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IOptionServicePackage;

public final class GetErrorSeqHolder {
	public GetError[] value;

	public GetErrorSeqHolder() {}
}
