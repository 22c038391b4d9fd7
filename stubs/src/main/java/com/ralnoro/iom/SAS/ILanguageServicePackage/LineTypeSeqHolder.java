/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): LineTypeSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.ILanguageServicePackage;

public final class LineTypeSeqHolder {
	public LineType[] value;

	public LineTypeSeqHolder() {}
}
