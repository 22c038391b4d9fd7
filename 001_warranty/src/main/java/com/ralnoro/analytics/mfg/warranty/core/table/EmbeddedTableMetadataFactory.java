package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.BaseDTO;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldEditType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EITableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.CollectionsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Builds table metadata for fixed EI tables from hard-coded column specs, checked against a live
 * result set and merged with dynamic fields. All members are static.
 */
public class EmbeddedTableMetadataFactory {

	public static final String COLNAME_ALERT_KEY = "ALERTKEY";

	//column role types
	public static final int COLROLE_KEY = 1;
	/**
	 * Role codes are compared with ==. COLROLE_KEY columns become key columns and are filtered in
	 * the probe query, and COLROLE_LIST columns need a pick list.
	 */
	public static final int COLROLE_CODE = 2;
	public static final int COLROLE_LABEL = 3;
	public static final int COLROLE_NUMBER = 4;
	public static final int COLROLE_DATE = 5;
	public static final int COLROLE_LIST = 6;
	
	//other rampant constants
	public static final String COMPOUND_KEY_VALUE_SEPARATOR = "|";
	
	//EI alerts and automated or analytical / analysis-defined metadata hints
	//either automated or analysis-defined:
	public static String METATABLE_EI_ALERTS_PREFIX = "EIALERTS"; //var: prefix: EIALERTS
	//var: suffix: _AlertsTable
	public static String METATABLE_EI_ALERTS_SUFFIX = "_AlertsTable";
	
	//corresponds to the dview def of the entity definition of the dynamic lists
	public static final String METATABLE_EI_DEFINED_HIERARCHY_DEFINED_ENTITY = "EIDefHierDefEnt";
	
	/**
	 * These names are matched case-insensitively by getEmbeddedTableMetadataHints to pick a column
	 * spec array.
	 */
	public static final String METATABLE_EI_AUTOMATED_RUN_GROUPS = "EIRUNGROUPS";
	public static final String METATABLE_EI_ANALYTIC_ANALYSIS_DEFINITIONS = "EIAREPORTS";
	public static final String METATABLE_EI_THRESHOLD_ALERTS = "EITHRESHOLD_VIEW";
	
	//automated or analytical alerts
	public static final String METAKEY_EI_AUTOMATED_ALERTS = "EIAUTOMATED";
	/**
	 * The alert keys select spec arrays and are also tested by isForAutomatedOrAnalyticalAlerts.
	 */
	public static final String METAKEY_EI_ANALYTIC_ALERTS = "EIANALYTIC";
	
	/**
	 * Both names are used in the alert specs, and only the COSTINDEX-enabled arrays contain
	 * COSTINDEX_COLUMN_NAME.
	 */
	public static final String INDEX_COLUMN_NAME = "INDEX";  
	public static final String COST_INDEX_COLUMN_NAME = "COSTINDEX";

	//the definition of the hierarchy
	private static EmbeddedColumnMetadata[] _EIDefinedHierarchyDefinedEntityMetadata = 
	{
		new EmbeddedColumnMetadata(1, true, false, "EIPG_ID", null),
		new EmbeddedColumnMetadata(2, COLROLE_CODE, true, "TYPE", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(3, COLROLE_CODE, true, "COLUMN", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(4, COLROLE_CODE, true, "LOOKUP", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(5, COLROLE_NUMBER, true, "ORDER", InputFieldType.INTEGER),
		new EmbeddedColumnMetadata(6, COLROLE_NUMBER, true, "LULOOKUP", InputFieldType.FREE_TEXT),
	};

	/**
	 * The first argument of each spec is its display order before shifting. Every column named
	 * here must exist in the table, or building the metadata fails.
	 */
	private static EmbeddedColumnMetadata[] _EIAutomatedRunGroups = 
	{
		new EmbeddedColumnMetadata(1, true, false, "EIPG_ID", null),
		new EmbeddedColumnMetadata(2, COLROLE_LABEL, true, "RUNGROUP", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(3, COLROLE_DATE, true, "RUNDATE", InputFieldType.DATE_TIME),
		new EmbeddedColumnMetadata(4, COLROLE_NUMBER, true, "RUNGROUPALERTS", InputFieldType.INTEGER),
		new EmbeddedColumnMetadata(5, COLROLE_NUMBER, true, "TOTALALERTS", InputFieldType.INTEGER),
	};

	private static EmbeddedColumnMetadata[] _EIAnalyticAnalysisDefinitions = 
	{
		new EmbeddedColumnMetadata(1, true, false, "REPORTID", null),
		new EmbeddedColumnMetadata(2, COLROLE_LABEL, true, "NAME", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(3, COLROLE_DATE, true, "RUNDATE", InputFieldType.DATE_TIME),
		new EmbeddedColumnMetadata(4, COLROLE_NUMBER, true, "ALERTS", InputFieldType.INTEGER),
		new EmbeddedColumnMetadata(5, COLROLE_CODE, true, "REPORTVAR", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(6, COLROLE_CODE, false, "UIFIELDTYPE", null),
	};

	//automated report-based alerts
	private static EmbeddedColumnMetadata[] _EIAutomatedAlerts = 
	{
			new EmbeddedColumnMetadata(1, true, false, EmbeddedTableMetadataFactory.COLNAME_ALERT_KEY, null),		//"ALERTKEY"

			new EmbeddedColumnMetadata(2, COLROLE_CODE, false, "ATYPE", InputFieldType.FREE_TEXT),	               //ALERT TYPE id
			new EmbeddedColumnMetadata(3, COLROLE_LABEL, true, "ATYPEDESC", InputFieldType.FREE_TEXT),				//"Alert Type"
			new EmbeddedColumnMetadata(4, COLROLE_DATE, true, "ALERTSTART", InputFieldType.DATE),					//"Alert start date"
			new EmbeddedColumnMetadata(5, COLROLE_DATE, true, "ALERTEND", InputFieldType.DATE),						//"Alert end date"
			new EmbeddedColumnMetadata(6, COLROLE_NUMBER, true, "NOTES", InputFieldType.INTEGER),					//"Number of Notes"
			new EmbeddedColumnMetadata(7, COLROLE_NUMBER, true, INDEX_COLUMN_NAME, InputFieldType.DECIMAL),			//INDEX
			new EmbeddedColumnMetadata(8, COLROLE_NUMBER, true, COST_INDEX_COLUMN_NAME, InputFieldType.DECIMAL),		//COSTINDEX
			new EmbeddedColumnMetadata(9, COLROLE_NUMBER, true, "ISSUEDATE", InputFieldType.DATE),					//"Issue Date" or "Report Date"
			new EmbeddedColumnMetadata(10, COLROLE_NUMBER, true, "SEASONAL", InputFieldType.FREE_TEXT),				//"Seasonal Flag"
			new EmbeddedColumnMetadata(11, COLROLE_DATE, true, "RUNDATE", InputFieldType.DATE_TIME),						//"Run Date"
			new EmbeddedColumnMetadata(12, COLROLE_CODE, false, "EISTATUSCODE", InputFieldType.FREE_TEXT, 13),		//"Status Code" - embedded 
	        new EmbeddedColumnMetadata(13, COLROLE_LIST, "EISTATUSDESC", "itcAlertStatusTypes", InputFieldType.FREE_TEXT, 12) //"Status", status (change) code- data-carrier variant
	};

	
	//automated report-based alerts
	private static EmbeddedColumnMetadata[] _EIAutomatedAlertsNoCOSTINDEX = 
	{
			new EmbeddedColumnMetadata(1, true, false, EmbeddedTableMetadataFactory.COLNAME_ALERT_KEY, null),		//"ALERTKEY"

			new EmbeddedColumnMetadata(2, COLROLE_CODE, false, "ATYPE", InputFieldType.FREE_TEXT),	               //ALERT TYPE id
			new EmbeddedColumnMetadata(3, COLROLE_LABEL, true, "ATYPEDESC", InputFieldType.FREE_TEXT),				//"Alert Type"
			new EmbeddedColumnMetadata(4, COLROLE_DATE, true, "ALERTSTART", InputFieldType.DATE),					//"Alert start date"
			new EmbeddedColumnMetadata(5, COLROLE_DATE, true, "ALERTEND", InputFieldType.DATE),						//"Alert end date"
			new EmbeddedColumnMetadata(6, COLROLE_NUMBER, true, "NOTES", InputFieldType.INTEGER),					//"Number of Notes"
			new EmbeddedColumnMetadata(7, COLROLE_NUMBER, true, INDEX_COLUMN_NAME, InputFieldType.DECIMAL),			//INDEX
			//NO COSTINDEX
			new EmbeddedColumnMetadata(8, COLROLE_NUMBER, true, "ISSUEDATE", InputFieldType.DATE),					//"Issue Date" or "Report Date"
			new EmbeddedColumnMetadata(9, COLROLE_NUMBER, true, "SEASONAL", InputFieldType.FREE_TEXT),				//"Seasonal Flag"
			new EmbeddedColumnMetadata(10, COLROLE_DATE, true, "RUNDATE", InputFieldType.DATE_TIME),						//"Run Date"
			new EmbeddedColumnMetadata(11, COLROLE_CODE, false, "EISTATUSCODE", InputFieldType.FREE_TEXT, 12),		//"Status Code" - embedded 
	        new EmbeddedColumnMetadata(12, COLROLE_LIST, "EISTATUSDESC", "itcAlertStatusTypes", InputFieldType.FREE_TEXT, 11) //"Status", status (change) code- data-carrier variant
	};

	
	private static EmbeddedColumnMetadata[] _EIAnalyticAlerts = 
	{
			new EmbeddedColumnMetadata(1, true, false, EmbeddedTableMetadataFactory.COLNAME_ALERT_KEY, null),		//"ALERTKEY"

			new EmbeddedColumnMetadata(2, COLROLE_NUMBER, false, "UNIQ_DE", InputFieldType.INTEGER),					//internal analytical alert id (UNIQUE_DE)
			new EmbeddedColumnMetadata(3, COLROLE_LABEL, true, "ATYPEDESC", InputFieldType.FREE_TEXT),				//"Alert Type" (REPORTVAR)
			new EmbeddedColumnMetadata(4, COLROLE_NUMBER, true, "NOTES", InputFieldType.INTEGER),					//"Number of Notes"
			new EmbeddedColumnMetadata(5, COLROLE_NUMBER, true, INDEX_COLUMN_NAME, InputFieldType.DECIMAL),			//INDEX
			new EmbeddedColumnMetadata(6, COLROLE_NUMBER, true, COST_INDEX_COLUMN_NAME, InputFieldType.DECIMAL),		//COSTINDEX
			new EmbeddedColumnMetadata(7, COLROLE_DATE, true, "ALERTSTART", InputFieldType.DATE),					//"Alert start date"
			new EmbeddedColumnMetadata(8, COLROLE_DATE, true, "ALERTEND", InputFieldType.DATE),						//"Alert end date"
			new EmbeddedColumnMetadata(9, COLROLE_DATE, true, "ISSUEDATE", InputFieldType.DATE),					//"Issue Date" or "Report Date"

			new EmbeddedColumnMetadata(10, COLROLE_LIST, "EISTATUSDESC", "itcAlertStatusTypes", InputFieldType.FREE_TEXT, 12) //"Status", status (change) code- data-carrier variant
	};
	
	//analytical report-based alerts
	private static EmbeddedColumnMetadata[] _EIAnalyticAlertsNoCOSTINDEX = 
	{
			new EmbeddedColumnMetadata(1, true, false, EmbeddedTableMetadataFactory.COLNAME_ALERT_KEY, null),		//"ALERTKEY"

			new EmbeddedColumnMetadata(2, COLROLE_NUMBER, false, "UNIQ_DE", InputFieldType.INTEGER),					//internal analytical alert id (UNIQUE_DE)
			new EmbeddedColumnMetadata(3, COLROLE_LABEL, true, "ATYPEDESC", InputFieldType.FREE_TEXT),				//"Alert Type" (REPORTVAR)
			new EmbeddedColumnMetadata(4, COLROLE_NUMBER, true, "NOTES", InputFieldType.INTEGER),					//"Number of Notes"
			new EmbeddedColumnMetadata(5, COLROLE_NUMBER, true, INDEX_COLUMN_NAME, InputFieldType.DECIMAL),			//INDEX
			//no cost index
			new EmbeddedColumnMetadata(6, COLROLE_DATE, true, "ALERTSTART", InputFieldType.DATE),					//"Alert start date"
			new EmbeddedColumnMetadata(7, COLROLE_DATE, true, "ALERTEND", InputFieldType.DATE),						//"Alert end date"
			new EmbeddedColumnMetadata(8, COLROLE_DATE, true, "ISSUEDATE", InputFieldType.DATE),					//"Issue Date" or "Report Date"

			new EmbeddedColumnMetadata(9, COLROLE_LIST, "EISTATUSDESC", "itcAlertStatusTypes", InputFieldType.FREE_TEXT, 12) //"Status", status (change) code- data-carrier variant
	};
	
	//variations of threshold alert metadata (without and with info map security)
	//threshold
	private static EmbeddedColumnMetadata[] _EIThresholdAlerts = 
	{
		new EmbeddedColumnMetadata(1, false, false, "REPORTID", null),
		new EmbeddedColumnMetadata(2, COLROLE_CODE, false, "ANALID", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(3, COLROLE_DATE, true, "RUNDATE", InputFieldType.DATE_TIME),
		new EmbeddedColumnMetadata(4, COLROLE_LABEL, true, "NAME", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(5, COLROLE_LABEL, true, "DESCR", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(6, COLROLE_NUMBER, true, "NOTES", InputFieldType.INTEGER),
		new EmbeddedColumnMetadata(7, COLROLE_CODE, true, "REPORTVAR", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(8, COLROLE_NUMBER, true, "THRESHOLDVALUE", InputFieldType.DECIMAL),
		new EmbeddedColumnMetadata(9, COLROLE_LIST, "EISTATUSDESC", "itcAlertStatusTypes", InputFieldType.FREE_TEXT, 12) //"Status", status (change) code- data-carrier variant
	};
	
	//threshold, without the threshold value
	private static EmbeddedColumnMetadata[] _EIThresholdAlerts_WithSecurity = 
	{
		new EmbeddedColumnMetadata(1, false, false, "REPORTID", null),
		new EmbeddedColumnMetadata(2, COLROLE_CODE, false, "ANALID", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(3, COLROLE_DATE, true, "RUNDATE", InputFieldType.DATE_TIME),
		new EmbeddedColumnMetadata(4, COLROLE_LABEL, true, "NAME", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(5, COLROLE_LABEL, true, "DESCR", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(6, COLROLE_NUMBER, true, "NOTES", InputFieldType.INTEGER),
		new EmbeddedColumnMetadata(7, COLROLE_CODE, true, "REPORTVAR", InputFieldType.FREE_TEXT),
		new EmbeddedColumnMetadata(8, COLROLE_LIST, "EISTATUSDESC", "itcAlertStatusTypes", InputFieldType.FREE_TEXT, 12) //"Status", status (change) code- data-carrier variant
	};
	
	
	/**
	 * Only static members are used. The protected constructor still allows subclassing.
	 */
	protected EmbeddedTableMetadataFactory() {
	}
	
	/**
	 * Returns the DTO list names of all COLROLE_LIST columns in array order, or null (not an empty
	 * list) when there are none. An unknown table name surfaces as a WarrantyException.
	 */
	public static List getExpectedDynamicPickListNames(String tableLookupName, 
			boolean isCOSTINDEXAccessible) throws WarrantyException {
		
		List pickListNames = null;
		try {
			EmbeddedColumnMetadata[] embeddedMetaInfo = getEmbeddedTableMetadataHints(tableLookupName, isCOSTINDEXAccessible);
			for (int i=0; i<embeddedMetaInfo.length; ++i) {
				EmbeddedColumnMetadata colMeta = embeddedMetaInfo[i];
				if (colMeta.getRole() == COLROLE_LIST) {
					if (pickListNames == null)
						pickListNames = new ArrayList();
					pickListNames.add(colMeta.getDTOListName());
				}
			}
		}
		catch (Exception e) {
			throw new WarrantyException("Failed to retrieve list of pick list names", e);
		}
		return pickListNames;		
	}
	
	/**
	 * Runs its own probe query and closes the result set afterwards. tableMetadataBaseName selects
	 * the embedded specs and falls back to the descriptor's table name when null.
	 */
	public static TableMetadata getEmbeddedTableMetadata(boolean pagedTable, SQLUtil sqlUtil, Connection dbx, TableDescriptor td, String tableMetadataBaseName, Map fieldPicklists, List dynamicFields, boolean isCOSTINDEXAccessible) throws WarrantyException {
		TableMetadata tableMeta = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			//find metadata for this table, then run the most innocuous query against the table to get the
			//object metadata
			
			String embeddedMetaLookupName = tableMetadataBaseName;
			if ( embeddedMetaLookupName == null) {
				embeddedMetaLookupName = td.getName();
			}
			EmbeddedColumnMetadata[] embeddedMetaInfo = getEmbeddedTableMetadataHints(embeddedMetaLookupName, isCOSTINDEXAccessible);
			// A lookup name with no specs already throws inside getEmbeddedTableMetadataHints, so
			// this is reached only with a spec array.
			if (embeddedMetaInfo == null) {
				throw new IllegalArgumentException("No Warranty embedded metadata found for table [" + embeddedMetaLookupName + "]");
			}
			// A null dynamic field list counts as zero fields, so display orders stay unshifted.
			List copiedEmbeddedMetaInfo = copyAndReorderEmbeddedColumnMetadata(embeddedMetaInfo, dynamicFields == null ? 0 : dynamicFields.size());
			String sql = getColumnMetaOnlyQuery(td, copiedEmbeddedMetaInfo);
			stmt = sqlUtil.executePreparedStatement(dbx, sql, null, null, null, true);
			rs = stmt.getResultSet();
			
			tableMeta = getEmbeddedTableMetadataInternal(pagedTable, sqlUtil, dbx, td, copiedEmbeddedMetaInfo, rs, fieldPicklists, dynamicFields);
		}
		catch (Exception e) {
			throw new WarrantyException("Failed to create embedded table metadata", e);
		}
		finally {
			if (rs != null) {
				try {rs.close();} catch (Exception re) {}
			}
			if (stmt != null) {
				try {stmt.close();} catch (Exception se) {}
			}
		}
		return tableMeta;
	}
		
	/**
	 * The caller has already run the query and still owns rs; it is not closed here.
	 */
	public static TableMetadata getEmbeddedTableMetadata(boolean pagedTable, SQLUtil sqlUtil, Connection dbx, TableDescriptor td, String tableBaseName, ResultSet rs, Map fieldPicklists, List dynamicFields, boolean isCOSTINDEXAccessible) throws WarrantyException {
		TableMetadata tableMeta = null;
		//variant for a query that has already been run by the caller
		try {
			String embeddedMetaLookupName = tableBaseName;
			if ( embeddedMetaLookupName == null) {
				embeddedMetaLookupName = td.getName();
			}
			
			EmbeddedColumnMetadata[] embeddedMetaInfo = getEmbeddedTableMetadataHints(embeddedMetaLookupName, isCOSTINDEXAccessible);
			List copiedEmbeddedMetaInfo = copyAndReorderEmbeddedColumnMetadata(embeddedMetaInfo, dynamicFields == null ? 0 : dynamicFields.size());
			
			tableMeta = getEmbeddedTableMetadataInternal(pagedTable, sqlUtil, dbx, td, copiedEmbeddedMetaInfo, rs, fieldPicklists, dynamicFields);
			return tableMeta;
		}
		catch (Exception e) {
			throw new WarrantyException("Failed to create embedded table metadata", e);
		}
	}

	
	/**
	 * Copies the shared static column specs and shifts every display order behind the dynamic
	 * fields, so dynamic columns come first. With 3 dynamic fields, a spec at order 12 related to
	 * 13 becomes order 15 related to 16. The static arrays are never modified.
	 */
	private static List copyAndReorderEmbeddedColumnMetadata(EmbeddedColumnMetadata[] embeddedMetaInfo, int dynamicFieldCount) {
		List copiedEmbeddedMetaInfo = new ArrayList();
		int[] originalDisplayOrders = new int[embeddedMetaInfo.length];
		int[] newDisplayOrders = new int[embeddedMetaInfo.length];
		for (int infoIdx=0; infoIdx<embeddedMetaInfo.length; ++infoIdx) {
			//copy, so the shared static metadata is left untouched
			EmbeddedColumnMetadata colMeta = new EmbeddedColumnMetadata(embeddedMetaInfo[infoIdx]);
			//remember the original display order and shift it behind the dynamic fields
			originalDisplayOrders[infoIdx] = colMeta.getDisplayOrder();
			newDisplayOrders[infoIdx] = originalDisplayOrders[infoIdx] + dynamicFieldCount;
			colMeta.overrideDisplayOrder(newDisplayOrders[infoIdx]);
			copiedEmbeddedMetaInfo.add(colMeta);
		}
		//fix any relational associations, which we could not do in the first loop because
		//the relation index can point to a column that has not been copied up to the new copied collection yet
		for (int infoIdx=0; infoIdx < copiedEmbeddedMetaInfo.size(); ++infoIdx) {
			EmbeddedColumnMetadata colMeta = (EmbeddedColumnMetadata)copiedEmbeddedMetaInfo.get(infoIdx);
			int relatedColumnIndex = colMeta.getRelatedColumnDisplayOrder();
			// -1 marks a column without a related column and is left as is.
			if (relatedColumnIndex != -1) {
				for (int relIdx = 0; relIdx < embeddedMetaInfo.length; ++relIdx) {
					if (originalDisplayOrders[relIdx] == relatedColumnIndex) {
						//relation index found: set it to the new index (display order that is)
						int newIndex = newDisplayOrders[relIdx];
						colMeta.overrideRelatedColumnDisplayOrder(newIndex);
					}
				}
			}
		}
		return copiedEmbeddedMetaInfo;
	}

	
	/**
	 * Builds the probe query whose only use is the column metadata of its result set. Each
	 * COLROLE_KEY column is compared with 0 or '' depending on its key type. Two keys give "SELECT
	 * * FROM LIB.TBL WHERE K1 = 0 AND K2 = ''". With no key columns there is no WHERE clause, so
	 * the whole table is selected.
	 */
	private static String getColumnMetaOnlyQuery(TableDescriptor td, List copiedEmbeddedMetaInfo) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ");
		String libraryName = td.getLibrary().getName();
		sql.append(libraryName).append(".");
		String tableName = td.getName();
		sql.append(tableName);
		
		boolean addedWhere = false;
		for (int i=0; i<copiedEmbeddedMetaInfo.size(); ++i) {
			EmbeddedColumnMetadata colMeta = (EmbeddedColumnMetadata)copiedEmbeddedMetaInfo.get(i);
			// Only key columns are filtered. Other roles never reach the WHERE clause.
			if (colMeta.getRole() == COLROLE_KEY) {
				if (addedWhere == false) {
					sql.append(" WHERE ");
					addedWhere = true;
				}
				else {
					sql.append(" AND ");
				}
				sql.append(colMeta.getColumnName());
				sql.append(" = ");
				if (colMeta.getKeyTypeIsNumeric()) {
					sql.append("0");
				}
				else {
					sql.append("''");
				}
			}
		}
		return sql.toString();
	}

	/**
	 * Counts all rows of the table, applying the EI descriptor's where clause so the count matches
	 * the filtered view. Returns 0 if the count query yields no row.
	 */
	private static int getSelectCountQueryResults(SQLUtil sqlUtil, Connection dbx, TableDescriptor td) throws WarrantyException {
		
		int rowCount = 0;
		
		Statement stmt = null;
		String whereClause = null;
		
		//if it is of type EI, then we have whereclause. Otherwise it is null
		if (td instanceof EITableDescriptor) {
			EITableDescriptor eiTableDescriptor = (EITableDescriptor)td;
			whereClause = eiTableDescriptor.getWhereclause();				
		}
		
		try {
			String sql = sqlUtil.constructSelectCountSQL(td.getLibrary().getName(), td.getName(), whereClause);
			stmt = sqlUtil.executeStatement(dbx, sql, null, null, null);
			ResultSet rs = stmt.getResultSet();
			// The count is read from the first column of the first row only.
			if (rs.next()) {
				rowCount = rs.getInt(1);
			}
		}
		catch (Exception e) {
			throw new WarrantyException("Failed to get count from table [" + td.getLibrary().getName() + "." + td.getName(), e);
		}
		finally {
			if (stmt != null) {
				try {stmt.close();} catch (Exception s) {}
			}
		}
		return rowCount;
	}
	
	
	private static TableMetadata getEmbeddedTableMetadataInternal(boolean pagedTable, SQLUtil sqlUtil, Connection dbx, TableDescriptor td, List copiedEmbeddedMetaInfo, ResultSet rs, Map fieldPickLists, List dynamicFields) throws WarrantyException {
		TableMetadata tableMeta = null;
		try {
			//build metadata object from expected columns vs actual (throw exceptions when actuals not matching)
			int fullRowCount = getSelectCountQueryResults(sqlUtil, dbx, td);
			List columnMetadata = getTableMetadataFromResultSet(sqlUtil, copiedEmbeddedMetaInfo, rs, fieldPickLists, dynamicFields);
			//get page size
			int pageSize = pagedTable ? Configuration.getPageSize(td) : fullRowCount;
			//create pagination object
			DefaultPagination pagination = new DefaultPagination(fullRowCount, pageSize);
			//create basic table metadata
			tableMeta = new DefaultTableMetadata(td, columnMetadata, pagination);
			
			//NOTE set remaining properties of the object
			if (td instanceof EITableDescriptor) {  //if an EI table, set the where clause in the metadata
				((DefaultTableMetadata)tableMeta).setWhereClause(((EITableDescriptor)td).getWhereclause());
			}

			return tableMeta;
		}
		catch (Exception e) {
			throw new WarrantyException("Failed to create embedded table metadata", e);
		}
	}
	
	private static List getTableMetadataFromResultSet(SQLUtil sqlUtil, List copiedEmbeddedMetaInfo, ResultSet rs, Map fieldPickLists, List dynamicFields) throws WarrantyException {
		List columnMetadata = new ArrayList();
		try {
			//NOTE test, since we now know exactly what is expected
			testMetadataAndTableMatch(copiedEmbeddedMetaInfo, rs);
			//harvest columns
			harvestTableMetadata(sqlUtil, columnMetadata, copiedEmbeddedMetaInfo, rs, fieldPickLists, dynamicFields);
			//sort by the index, so the grid gets the columns in order
			Collections.sort(columnMetadata, new Comparator() {
				public int compare(Object obj1, Object obj2) {
					TableColumnMetadata cm1 = (TableColumnMetadata)obj1;
					TableColumnMetadata cm2 = (TableColumnMetadata)obj2;
					return cm1.getColumnIndex()-cm2.getColumnIndex();
				}
			});
			return columnMetadata;
		}
		catch (Exception e) {
			throw new WarrantyException("Failed to get TableMetadata from ResultSet", e);
		}
	}
	
	//test that the metadata matches the table itself (the metadata might be incomplete or incorrect)
	private static void testMetadataAndTableMatch(List copiedEmbeddedMetaInfo, ResultSet rs) throws WarrantyException, SQLException {
		StringBuffer sbNotFoundNames = new StringBuffer();
		ResultSetMetaData rsMeta = rs.getMetaData();
		int columnCount = rsMeta.getColumnCount();
		for (int metaIdx = 0; metaIdx < copiedEmbeddedMetaInfo.size(); ++metaIdx) {
			boolean found = false;
			EmbeddedColumnMetadata colMeta = (EmbeddedColumnMetadata)copiedEmbeddedMetaInfo.get(metaIdx);
			String metaName = colMeta.getColumnName();
			//lookup name in resultset
			for (int colIdx = 0; found == false && colIdx < columnCount; ++colIdx) {
				String colName = rsMeta.getColumnName(colIdx+1);
				if (colName.equalsIgnoreCase(metaName)) {
					found = true;
				}
			}
			if (found == false) {
				if (sbNotFoundNames.length() > 0) {
					sbNotFoundNames.append(", ");
				}
						sbNotFoundNames.append(metaName);
			}
		}
		if (sbNotFoundNames.length() > 0) {
			String notFoundNames = sbNotFoundNames.toString();
			throw new WarrantyException("Metadata for embedded table contains unmatched columns: " + notFoundNames);
		}
	}
	
	//harvest column metadata for the result set columns found in the embedded or dynamic metadata
	private static void harvestTableMetadata(SQLUtil sqlUtil, List columnMetadata, List copiedEmbeddedMetaInfo, ResultSet rs, Map fieldPickLists, List dynamicFields) throws WarrantyException, SQLException {
		ResultSetMetaData rsMeta = rs.getMetaData();
		int columnCount = rsMeta.getColumnCount();
		for (int colIdx = 0; colIdx < columnCount; ++colIdx) {
			String name = rsMeta.getColumnName(colIdx+1);
			
			//find the embedded metadata info for this column. if not found, try to look it up in the dynamic list
			EmbeddedColumnMetadata colSpec = findSpecForName(copiedEmbeddedMetaInfo, dynamicFields, name);
			if (colSpec != null) {
				// Labels are trimmed, and a null label is passed on unchanged.
				String label = rsMeta.getColumnLabel(colIdx+1);
				label = (label != null ? label.trim() : label);
				TableColumnMetadata colMeta = null;
				
				List searchOptionsList = null; //operations avail field, based on the type looked up above
				InputFieldType inputFieldType = colSpec.getInputFieldType(); //inputFieldType, to be properly aligned with the search options
				InputFieldValidator columnValidator = null;
				boolean isDynamicColumn = colSpec.getIsDynamicColumn();
				// Columns without an input field type, such as the key columns built with null,
				// get neither search options nor a validator.
				if (  inputFieldType != null ) {
					SearchOption[] searchOptions = SearchOption.getSearchOptionsByInputFieldType(inputFieldType);
					searchOptionsList = CollectionsUtil.arrayToList(searchOptions);
					//decimal columns get 2 decimal places, dynamic columns 0; dates are read in the medium form the tables show
					columnValidator = MetadataReader.createValidator(inputFieldType, "MEDIUM", "", true, (short)1, inputFieldType == InputFieldType.DECIMAL && !isDynamicColumn ? (short)2 : (short)0, "", sqlUtil.getSessionInfo().getLocale());
				}

				//NOTE the type might be a list, hence figure out whether it is so, and go after the appropriate values
				if (colSpec.getRole() == COLROLE_LIST) {
					//look up the pick list values that go with the list column
					String typesNameInITR = colSpec.getDTOListName();
					// fieldPickLists must hold a BaseDTO array under the column's DTO list name,
					// or the column cannot be built.
					BaseDTO[] comboValues = (BaseDTO[])fieldPickLists.get(typesNameInITR);
					if (comboValues == null) {
						throw new IllegalStateException("Failed to find array of types to go with list column metadata for [" + typesNameInITR + "]");
					}
					// List columns get a combo box editor filled with the pick list values, and
					// keep their related column order so the paired code column can follow the
					// chosen value.
					colMeta = new DefaultTableColumnMetadata(name, label, inputFieldType, columnValidator, searchOptionsList, colSpec.getRole() == COLROLE_KEY, colSpec.getDisplayOrder(), InputFieldEditType.COMBOBOX_EDITOR, comboValues, colSpec.getRelatedColumnDisplayOrder());
				}
				else {
					colMeta = new DefaultTableColumnMetadata(name, label, inputFieldType, columnValidator, searchOptionsList, colSpec.getRole() == COLROLE_KEY, colSpec.getDisplayOrder(), colSpec.getRelatedColumnDisplayOrder());
				}
								
				//hide the column if requested as such
				if ( !colSpec.getIsVisible()) {
					colMeta.setIsVisible(false);
				}
				columnMetadata.add(colMeta);
			}
		}
	}
	
		
	/**
	 * Embedded specs win over dynamic ones with the same name, and the first match in each list
	 * wins. Names compare case-insensitively. A null dynamic list is treated as empty.
	 */
	private static EmbeddedColumnMetadata findSpecForName(List copiedEmbeddedMetaInfo, List columnRuntimeMetadata, String name) {
		EmbeddedColumnMetadata colSpec = null;
		for (int i=0; colSpec == null && i < copiedEmbeddedMetaInfo.size(); ++i) {
			EmbeddedColumnMetadata colMeta = (EmbeddedColumnMetadata)copiedEmbeddedMetaInfo.get(i);
			if (colMeta.getColumnName().equalsIgnoreCase(name)) {
				colSpec = colMeta;
			}
		}
		//if have to, look up in the dynamic columns
		for (int i=0; colSpec == null && columnRuntimeMetadata != null && i < columnRuntimeMetadata.size(); ++i) {
			EmbeddedColumnMetadata colMeta = (EmbeddedColumnMetadata)columnRuntimeMetadata.get(i);
			if (colMeta.getColumnName().equalsIgnoreCase(name)) {
				colSpec = colMeta;
			}
		}
		return colSpec;
	}
	
	
	//check if the tablename is for automated or analytical alerts
	public static boolean isForAutomatedOrAnalyticalAlerts(String tableName) {
		boolean result = false;
		
		if (( tableName.equalsIgnoreCase(METAKEY_EI_ANALYTIC_ALERTS) ||
			( tableName.equalsIgnoreCase(METAKEY_EI_AUTOMATED_ALERTS) )))
			
			result = true;
		
		return result;
	}
	
	//get embedded column metadata hints from tableName
	private static EmbeddedColumnMetadata[] getEmbeddedTableMetadataHints(String tableName, boolean isCOSTINDEXAccessible) {
		EmbeddedColumnMetadata[] colMetadata = null;
		if ( tableName.equalsIgnoreCase(METATABLE_EI_AUTOMATED_RUN_GROUPS) ) {
			colMetadata = _EIAutomatedRunGroups;
		}
		else if ( tableName.equalsIgnoreCase(METATABLE_EI_ANALYTIC_ANALYSIS_DEFINITIONS) ) {
			colMetadata = _EIAnalyticAnalysisDefinitions;
		}
		else if ( tableName.equalsIgnoreCase(METAKEY_EI_ANALYTIC_ALERTS) ) {
			colMetadata = _EIAnalyticAlertsNoCOSTINDEX;
			// The COSTINDEX variant is chosen only when the caller says the column is accessible.
			// Otherwise the table is not required to have COSTINDEX.
			if ( isCOSTINDEXAccessible ) {
				colMetadata = _EIAnalyticAlerts;
			}
		}
		else if ( tableName.equalsIgnoreCase(METATABLE_EI_THRESHOLD_ALERTS) ) {
			colMetadata = _EIThresholdAlerts;
			// With info map security enabled, the variant without THRESHOLDVALUE is used, so that
			// column is neither expected nor shown.
			if (AppCon.getQueueConfig().isInfoMapSecurityEnabled())
				colMetadata =_EIThresholdAlerts_WithSecurity;
		}
		else if ( tableName.equalsIgnoreCase(METATABLE_EI_DEFINED_HIERARCHY_DEFINED_ENTITY) ) {
			colMetadata = _EIDefinedHierarchyDefinedEntityMetadata;
		}
		else if ( tableName.equalsIgnoreCase(METAKEY_EI_AUTOMATED_ALERTS) ) {
			colMetadata = _EIAutomatedAlertsNoCOSTINDEX;
			if ( isCOSTINDEXAccessible ) {
				colMetadata = _EIAutomatedAlerts;
			}
		}
		else {
			throw new IllegalArgumentException("Unknown column metadata type: [" + tableName + "]");
		}
		
		return colMetadata;
	}

}
