/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IFormatService. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public interface IFormatService extends org.omg.CORBA.Object {
	IFormatEnumerator EnumerateFormats(com.ralnoro.iom.SAS.IFormatServicePackage.IFType[] types, com.ralnoro.iom.SAS.IFormatServicePackage.NameMatchOp op, String name, BaseType[] baseTypes, com.ralnoro.iom.SAS.IFormatServicePackage.ImplType[] implTypes, String keyword, com.ralnoro.iom.SAS.IFormatServicePackage.FormattingMethod[] methods, org.omg.CORBA.IntHolder numberFound) throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
