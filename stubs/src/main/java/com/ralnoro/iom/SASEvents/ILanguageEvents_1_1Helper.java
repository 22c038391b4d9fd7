/* Stand-in for the vendor's compute (workspace) server interfaces (IOM): ILanguageEvents_1_1Helper. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASEvents;

public abstract class ILanguageEvents_1_1Helper {
	public static String id() { return "IDL:com/ralnoro/iom/SASEvents/ILanguageEvents_1_1:1.0"; }
}
