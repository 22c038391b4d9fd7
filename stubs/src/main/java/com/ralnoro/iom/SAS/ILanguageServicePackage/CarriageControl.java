/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): CarriageControl, how a log or listing line is placed, with its code. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.ILanguageServicePackage;

public enum CarriageControl {
	CarriageControlNormal(0), CarriageControlNewPage(1);

	private final int _value;

	CarriageControl(int value) { _value = value; }

	public int value() { return _value; }
}
