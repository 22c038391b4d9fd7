package com.ralnoro.sap.shared.dal;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.LibraryUtil;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;

import java.io.File;
import java.rmi.RemoteException;

/**
 * SAPExtractDataAccessLayer is used to perform the various metadata extract functionality for SAP data.
 * <p>
 * It generates the SAS code calling the extract macros and submits it to the application server.
 */
public class SAPExtractDataAccessLayer extends AbstractBaseDataAccessLayer {

	
	/**
	 * Builds a where clause string to be used as criteria for limiting metadata extract 
	 * request. This clause should be passed into extractMetaData.
	 * @param tabRanges pairs of table names; a pair with both entries set is a range,
	 * a pair with one entry set selects a single table, a pair with none is skipped.
	 * @return the appropriate where clause string, or null if no table name was given.
	 */
	public String getRangeClause(String[][] tabRanges){
		// A null or empty array means no restriction, and the caller gets null.
		if (tabRanges == null || tabRanges.length == 0) return null;
		
		// Only a starting size of about 20 characters per pair; the buffer grows as needed.
		StringBuffer rc = new StringBuffer(20*tabRanges.length);
		boolean isValid=false;
		for (int i=0;i<tabRanges.length;i++){
			// Each row must have at least two entries; a null or shorter row throws.
			if ((tabRanges[i][0]!=null) || (tabRanges[i][1]!=null)){
				// The first usable pair opens the parenthesis, and each later one is joined with
				// OR.
				if (!isValid){
					rc.append('(');
					isValid = true;
				}else{
					rc.append("\n OR ");
				}
				if (tabRanges[i][0]!=null){
					if (tabRanges[i][1]==null){
						rc.append("TABNAME EQ '").append(tabRanges[i][0].toUpperCase()).append('\'');
					}else{
						// For example, {"a","c"} gives TABNAME BETWEEN 'A' and 'C'.
						rc.append("TABNAME BETWEEN '").append(tabRanges[i][0].toUpperCase());
						rc.append("' and '").append(tabRanges[i][1].toUpperCase()).append('\'');
					}
				}else{
					// Only the second entry is set, so it selects that single table.
					rc.append("TABNAME EQ '").append(tabRanges[i][1].toUpperCase()).append('\'');
				}
			}
		}
		// The closing parenthesis is also added when no pair was usable, but that text is dropped
		// by returning null. Example: {{"mara",null},{"a","c"}} gives "(TABNAME EQ 'MARA'\n OR
		// TABNAME BETWEEN 'A' and 'C')".
		rc.append(')');
		return isValid ? rc.toString() : null;
	}
	
	/**
	 * Builds one SAS program from the selected extract steps, writes it to saveCodeFile and
	 * submits it. tabRangeClause is normally the result of getRangeClause; null means no
	 * restriction.
	 */
	public void extractMetaData(String tabRangeClause, boolean extractTabs, boolean exclSMHViews,
			boolean extractFields, boolean restrictFields, boolean inclDataModelAndEntities,
			boolean mergeResults, File saveCodeFile) 
				throws WsAppServerFailException, WsAppServerCodeException, MdException, RemoteException {
		
		StringBuffer stmt = new StringBuffer(1000);
		
		// The library access statements come first because every macro call after them uses these
		// librefs.
		stmt.append(LibraryUtil.getAccessPath(getSAPMetaLib()));
		stmt.append(LibraryUtil.getAccessPath(getSAPLib()));
		
		if (extractTabs) appendExtractTablesStmt(tabRangeClause, exclSMHViews, 
				mergeResults, stmt);
		if (extractFields) appendExtractFields(tabRangeClause, exclSMHViews, restrictFields,
				mergeResults, stmt);
		// Each block defines its work views before the macro call that reads them through
		// tmplib=work, so the order within each block matters.
		if (inclDataModelAndEntities){
			appendExtractEntities(mergeResults, stmt);
			appendExtractDataModel(mergeResults, stmt);
			appendExtractDataModelHierarchy(mergeResults, stmt);
		}
		
		String txt = stmt.toString();
		// The text is written out before it is submitted.
		writeCodeFile(saveCodeFile, txt);
		m_server.submitSASCode(txt);

	}

	protected void appendExtractTablesStmt(String tabRangeClause, boolean exclSMHViews,
			boolean isMerge, StringBuffer stmt) throws RemoteException {
		// The WHERE value is passed verbatim, and a null clause becomes an empty value.
		stmt.append("%extrr3tb(outlib = ").append(getSAPMetaLib().getLibref()).append(",\n");
		stmt.append("LANGUAGE=").append(getSAPLanguage()).append(",\n");
		stmt.append("MERGE=").append(isMerge ? "Y": "N").append(",\n");
		stmt.append("CONN=").append(getSAPLibRef()).append(",\n");
		stmt.append("WHERE=").append(tabRangeClause == null ? "" : tabRangeClause).append(",\n");
		stmt.append("EXCLUDE_STRUCTURES=").append(exclSMHViews ? "Y" : "N").append(");\n");
	}

	protected void appendExtractFields(String tabRangeClause,boolean exclSMHViews, 
			boolean restrictFields, boolean isMerge, StringBuffer stmt) throws RemoteException {
		stmt.append("%extrr3fl(outlib = ").append(getSAPMetaLib().getLibref()).append(",\n");
		stmt.append("LANGUAGE=").append(getSAPLanguage()).append(",\n");
		stmt.append("MERGE=").append(isMerge ? "Y": "N").append(",\n");
		stmt.append("CONN=").append(getSAPLibRef()).append(",\n");
		stmt.append("WHERE=").append(tabRangeClause == null ? "" : tabRangeClause).append(",\n");
		// This differs from the tables call only by TABLES_ONLY, which is taken from
		// restrictFields.
		stmt.append("TABLES_ONLY=").append(restrictFields ? "Y" : "N").append(",\n");
		stmt.append("EXCLUDE_STRUCTURES=").append(exclSMHViews ? "Y" : "N").append(");\n");
	}

	/**
	 * Appends the work views on the entity tables and the entity extract macro call.
	 * @param isMerge whether the results are merged into the existing ones
	 * @param stmt the code buffer to append to
	 * @throws RemoteException
	 */
	protected void appendExtractEntities(boolean isMerge, StringBuffer stmt) throws RemoteException {
		// All work views keep only rows with as4local='A'. They live in work, which is the tmplib
		// passed to the macro below.
		stmt.append("data work.dm02l / view=work.dm02l;\n");
		stmt.append("   set ").append(getSAPLibRef()).append(".dm02l(keep=entid as4local);\n");
		stmt.append("   where as4local='A';\n");
		stmt.append("run;\n");
		stmt.append("data work.dm02t / view=work.dm02t;\n");
		stmt.append("   set ");
		stmt.append(getSAPLibRef()).append(".dm02t(keep=as4local sprache entid langbez);\n");
		// The text table is filtered to the configured language as well as to active rows.
		stmt.append("   where as4local='A' and sprache='").append(getSAPLanguage()).append("';\n");
		stmt.append("run;\n");
		stmt.append("data work.dm25l / view=work.dm25l;\n");
		stmt.append("   set ");
		stmt.append(getSAPLibRef()).append(".dm25l(keep=as4local entid viewname);\n");
		stmt.append("   where as4local='A';\n");
		stmt.append("run;\n");
		stmt.append("data work.dm26l / view=work.dm26l;\n");
		stmt.append("   set ");
		stmt.append(getSAPLibRef()).append(".dm26l(keep=as4local entid tabname);\n");
		stmt.append("   where as4local='A';\n");
		stmt.append("run;\n");
		stmt.append("%extrr3et(outlib=").append(getSAPMetaLib().getLibref()).append(",\n");
		stmt.append("          tmplib=work,\n");
		// Values are wrapped in %str( ) so that characters such as commas are not read as macro
		// argument separators.
		stmt.append("          language=%str(").append(getSAPLanguage()).append("),\n");
		stmt.append("          merge=%str(").append(isMerge ? "Y" : "N").append(")\n");
		stmt.append("         );\n");
	}

	/**
	 * Appends the work views on the data model tables and the data model extract macro call.
	 * @param isMerge whether the results are merged into the existing ones
	 * @param stmt the code buffer to append to
	 * @throws RemoteException
	 */
	protected void appendExtractDataModel(boolean isMerge, StringBuffer stmt) throws RemoteException {
		// No keep= list here, so every column of the source tables reaches the view.
		stmt.append("data work.dm40l / view=work.dm40l;\n");
		stmt.append("   set ").append(getSAPLibRef()).append(".dm40l;\n");
		stmt.append("   where as4local='A';\n");
		stmt.append("run;\n");
		stmt.append("data work.dm40t / view=work.dm40t;\n");
		stmt.append("   set ").append(getSAPLibRef()).append(".dm40t;\n");
		stmt.append("   where as4local='A' and sprache='").append(getSAPLanguage()).append("';\n");
		stmt.append("run;\n");
		stmt.append("%extrr3dm(outlib=").append(getSAPMetaLib().getLibref()).append(",\n");
		stmt.append("          tmplib=work,\n");
		stmt.append("          language=%str(").append(getSAPLanguage()).append("),\n");
		stmt.append("          merge=%str(").append(isMerge ? "Y" : "N").append(")\n");
		stmt.append("         );\n");
	}

	/**
	 * Appends the work view on the data model hierarchy table and the hierarchy extract macro call.
	 * @param isMerge whether the results are merged into the existing ones
	 * @param stmt the code buffer to append to
	 * @throws RemoteException
	 */
	protected void appendExtractDataModelHierarchy(boolean isMerge, StringBuffer stmt) throws RemoteException {
		// The single hierarchy view must exist before %extrr3dh runs.
		stmt.append("data work.dm41s / view=work.dm41s;\n");
		stmt.append("   set ");
		stmt.append(getSAPLibRef()).append(".dm41s(keep=as4local dmoid objid objtyp hierpos);\n");
		stmt.append("   where as4local='A';\n");
		stmt.append("run;\n");
		stmt.append("%extrr3dh(outlib=").append(getSAPMetaLib().getLibref()).append(",\n");
		stmt.append("          tmplib=work,\n");
		stmt.append("          language=%str(").append(getSAPLanguage()).append("),\n");
		stmt.append("          merge=%str(").append(isMerge ? "Y" : "N").append(")\n");
		stmt.append("         );\n");
	}
	
}
