/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): FormattingMethod. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IFormatServicePackage;

public enum FormattingMethod {
	FormattingMethodUnknown, FormattingMethodNone, FormattingMethodNumeric, FormattingMethodCharacter, FormattingMethodDateTime;
}
