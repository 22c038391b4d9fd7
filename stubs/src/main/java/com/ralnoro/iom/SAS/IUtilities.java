/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IUtilities. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public interface IUtilities extends org.omg.CORBA.Object {
	IOptionService OptionService();
	IFormatService FormatService();
}
