/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): LineType, the kind of a log or listing line, with its code. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.ILanguageServicePackage;

public enum LineType {
	LineTypeNormal(0), LineTypeSource(2), LineTypeTitle(3), LineTypeError(6), LineTypeWarning(7), LineTypeNote(8);

	private final int _value;

	LineType(int value) { _value = value; }

	public int value() { return _value; }
}
