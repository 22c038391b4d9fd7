/*
 * Loads EI analyses from the user database by running named SQL statements through SQLUtil and
 * turning each result row into an EIAnalysis. Each public reader picks a statement key and its
 * arguments and hands them to readEIWorkspaceTable. That method runs either an automated query or
 * one or both of the SDS and CDS queries, and converts every row with loadEIAnalysis.
 * loadEIAnalysis resolves the analysis and warranty types, derives an EIStatus by comparing
 * modification dates, and attaches the option values stored for the current analysis record. Each
 * statement is closed in a finally block, and any SQLException is rethrown as a WarrantyException
 * with SQL_ERROR.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.AnalysisOptionMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EIAnalysisReader extends AnalysisReader {
	
	public EIAnalysisReader(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}
	
	/**
	 * Builds the list from column 1 of each row. A metadata name that EIType cannot map is skipped
	 * without error, so the result may be shorter than the row count or empty.
	 */
	public List readEITypes() throws WarrantyException {
		List eiTypes = new ArrayList();
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.EITypes", null, null, null);
			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				String metaName = getSQLUtil().getStringColumnValue(rs, 1);
				EIType type = EIType.getEITypeFromMetaName(metaName);
				if (type != null) {
					eiTypes.add(type);
				}
			}
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching emerging issue types", e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		return eiTypes;
	}

	/**
	 * For AUTOMATED the where clause is null, so readEIWorkspaceTable runs the byAnalysisType
	 * statement and uses the metadata name as a statement argument. Any other type filters on TYPE
	 * and reads both the SDS and CDS queries. type must not be null, because its metadata name is
	 * read in both cases.
	 */
	public List readEIAnalyses(EIType type) throws WarrantyException {
		boolean automated = false;
		if (EIType.AUTOMATED.equals(type)) {
			automated = true;
		}
		List analyses = readEIWorkspaceTable(
				automated ?
						null :
				"userdl.where.EI_WORKSPACE.TYPE.eq",
				new Object[] { type.getMetadataName() },
				true, true, automated);
		return analyses;
	}
		
	/**
	 * A null id is accepted only when automated is true, and then the method returns null without
	 * querying. The id is wrapped in a one-element list to fill the where argument. Only the first
	 * matching row is returned, or null if there is none.
	 */
	public EIAnalysis readEIAnalysis(ID eiId, boolean automated) throws WarrantyException {
		if (eiId == null) {
			if (!automated) {
				throw new IllegalArgumentException("null eiId");
			}
		}
		EIAnalysis eiAnalysis = null;
		if (eiId != null) {
			ArrayList idList = new ArrayList(1);
			idList.add(eiId);
			List analyses = readEIWorkspaceTable(
					automated ? "userdl.where.EI_WORKSPACE.AUTOMATED.ID.equals" : "userdl.where.EI_WORKSPACE.ID.in", new Object[] { idList }, true, true, automated);
			if (analyses != null && !analyses.isEmpty()) {
				eiAnalysis = (EIAnalysis) analyses.get(0);
			}
		}
		return eiAnalysis;
	}

	
	/**
	 * A SIMPLE filter is looked up only through the SDS query and a COMPLEX filter only through
	 * the CDS query. Each first matches on WSLINK and falls back to a DSID match only if that
	 * finds nothing. Any other filter type leaves analyses null, so the caller gets an empty list
	 * rather than null.
	 */
	public Collection readReferencingEIAnalyses(ID dataFilterId) throws WarrantyException {
		if (dataFilterId == null ||
			(IDHelper.getDataFilterTypeFromFilterId(dataFilterId) == null)) {
			throw new IllegalArgumentException("dataFilterId must be data filter ID: " + dataFilterId);
		}
		ArrayList defIdArray = new ArrayList(1);
		defIdArray.add(dataFilterId);
		DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(dataFilterId);
		List analyses = null;
		if (DataFilterType.SIMPLE.equals(ftype)) {
			analyses = readEIWorkspaceTable("userdl.where.EI_WORKSPACE.WSLINK.in", new Object[] { defIdArray }, true, false, false);
			if (analyses == null || analyses.isEmpty()) {
				analyses = readEIWorkspaceTable("userdl.where.EI_WORKSPACE.DSID.eq", new Object[] { dataFilterId }, true, false, false);
			}
		} else if (DataFilterType.COMPLEX.equals(ftype)) {
			analyses = readEIWorkspaceTable("userdl.where.EI_WORKSPACE.WSLINK.in", new Object[] { defIdArray }, false, true, false);
			if (analyses == null || analyses.isEmpty()) {
				analyses = readEIWorkspaceTable("userdl.where.EI_WORKSPACE.DSID.eq", new Object[] { dataFilterId }, false, true, false);
			}
		}
		return analyses == null ? new ArrayList(0) : analyses;
	}
	
	/**
	 * whereArgs serve as statement arguments only in the automated case with a null whereClause;
	 * everywhere else they fill the where clause. Automated rows are loaded without filter data,
	 * while SDS and CDS rows include it. The results of both queries are appended to a single list
	 * in SDS-then-CDS order.
	 */
	private List readEIWorkspaceTable(String whereClause, Object[] whereArgs, boolean readSDS, boolean readCDS, boolean automated) throws WarrantyException {
		ArrayList analyses = new ArrayList();
		Statement stmt = null;
		try {
			if (automated) {
				if (whereClause == null) {
					stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.EI_WORKSPACE.AUTOMATED.byAnalysisType", whereArgs, null, null);
				} else {
					stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.EI_WORKSPACE.AUTOMATED.bySpecificId", null, whereClause, whereArgs);
				}
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					EIAnalysis analysis = loadEIAnalysis(rs, false);
					analyses.add(analysis);
				}
				
			} else {
				if (readSDS) {
					stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.EI_WORKSPACE.SDS", null, whereClause, whereArgs);
					ResultSet rs = stmt.getResultSet();
					while (rs.next()) {
						EIAnalysis analysis = loadEIAnalysis(rs, true);
						analyses.add(analysis);
					}
					// The SDS statement is closed and the variable cleared before the CDS query
					// reuses it. This way the first statement is not left open, and the finally
					// block does not close it a second time.
					getSQLUtil().closeStatement(stmt);
					stmt = null;
				}
				if (readCDS) {
					stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.select.EI_WORKSPACE.CDS", null, whereClause, whereArgs);
					ResultSet rs = stmt.getResultSet();
					while (rs.next()) {
						EIAnalysis analysis = loadEIAnalysis(rs, true);
						analyses.add(analysis);
					}
				}
			}
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem reading EI workspace table", e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		return analyses;		
	}

	/**
	 * Columns 1 to 3 and 5 to 14 are read by position, and the current analysis record id is read
	 * by its name ANALID. Columns 17 to 20 are read only when loadFilterData is true, because only
	 * the SDS and CDS queries supply them.
	 */
	private EIAnalysis loadEIAnalysis(ResultSet rs, boolean loadFilterData) throws SQLException, WarrantyException {
		Date eiDataSelectionModDate = null;
		Date fwsDataSelectionModDate = null;
		Date filterDataUpdateDate = null;
		Date warehouseUpdatedDate = null;

		ID id = getSQLUtil().getIdColumnValue(rs, 1);
		String name = getSQLUtil().getStringColumnValue(rs, 2);
		String descr = getSQLUtil().getStringColumnValue(rs, 3);
		ID currentAnalysisTableRecordId = getSQLUtil().getIdColumnValue(rs, "ANALID");
		String val = getSQLUtil().getStringColumnValue(rs, 5);
		boolean validated = false;
		// Only the exact value "T" marks the analysis as validated; any other value leaves it
		// false.
		if (val.equals("T")){
			validated = true;
		}
		UserIdentity owner = getSQLUtil().getUserIdentityColumnValue(rs, 6);
		Date runDate = getSQLUtil().getDateOnlyColumnValue(rs, 7);
		Date crtDate = getSQLUtil().getDateColumnValue(rs, 8);
		Date modDate = getSQLUtil().getDateColumnValue(rs, 9);
		String aTypeMetaName = getSQLUtil().getStringColumnValue(rs, 10);
		AnalysisType aType;
		// When caching is active, the type lookup goes through the shared MetadataCache instance;
		// otherwise the inherited reader queries it directly. The same choice is made for the
		// warranty type below.
		if (MetadataCache.isCachingActive()) {
			aType = MetadataCache.instance().getAnalysisType(getSQLUtil(), getSqlConnection(), aTypeMetaName);
		} else {
			aType = getAnalysisType(aTypeMetaName);
		}
		String wrtyTypeStr = getSQLUtil().getStringColumnValue(rs, 11);
		WarrantyType wrtyType;
		if (MetadataCache.isCachingActive()) {
			wrtyType = MetadataCache.instance().getWarrantyType(getSQLUtil(), getSqlConnection(), wrtyTypeStr);
		} else {
			wrtyType = getWarrantyType(wrtyTypeStr);
		}
		ID dataSelectionId = getSQLUtil().getIdColumnValue(rs, 12);
		AnalysisStatus status = getSQLUtil().getAnalysisStatusColumnValue(rs, 13);
		Locale locale = getSQLUtil().getLocaleColumnValue(rs, 14);
		
		if (loadFilterData) {
			eiDataSelectionModDate = getSQLUtil().getDateColumnValue(rs, 17);
			fwsDataSelectionModDate = getSQLUtil().getDateColumnValue(rs, 18);
			filterDataUpdateDate = getSQLUtil().getDateColumnValue(rs, 19);
			ID dataSourceId = getSQLUtil().getIdColumnValue(rs, 20);
			// The warehouse refresh date always comes from the MetadataCache instance, even when
			// caching is not active.
			warehouseUpdatedDate = MetadataCache.instance().getDataWarehouseETLRefreshDate(dataSourceId);
		}

		EIAnalysis ei = new EIAnalysis();
		ei.setAnalysisId(id);
		ei.setCurrentAnalysisTableId(currentAnalysisTableRecordId);
		ei.setName(name);
		ei.setDescription(descr);
		ei.setRunDate(runDate);
		ei.setCreatedDate(crtDate);
		ei.setModifiedDate(modDate);
		ei.setAnalysisType(aType);
		ei.setWarrantyType(wrtyType);
		ei.setDataFilterId(dataSelectionId);
		ei.setStatus(status);
		ei.setValidated(validated);
		ei.setOwner(owner);
		ei.setLocale(locale);
		
		if (loadFilterData) {
			// The analysis is marked outdated when its data selection is older than the
			// filter-workspace one, or when the filter data is older than the last warehouse
			// refresh. For example, an EI modification on day 3 before a workspace modification on
			// day 5 gives OUTDATED_DEF. If any date is missing, that comparison is skipped.
			if (eiDataSelectionModDate != null && fwsDataSelectionModDate != null
					&& eiDataSelectionModDate.compareTo(fwsDataSelectionModDate) < 0) {
				ei.setEIStatus(EIStatus.OUTDATED_DEF);
			} else	if (filterDataUpdateDate != null
					&& warehouseUpdatedDate != null
					&& filterDataUpdateDate.compareTo(warehouseUpdatedDate) < 0) {
				ei.setEIStatus(EIStatus.OUTDATED_DEF);
			} else {
				ei.setEIStatus(EIStatus.READY);
			}
		} else {
			ei.setEIStatus(EIStatus.READY);
		}

		// Read the analysis options stored for the current analysis record
		List optionTableEntries = readAnalysisOptionEntries(currentAnalysisTableRecordId);
		// This step must come after the setters, because the option metadata is resolved from the
		// analysis type and warranty type already stored on ei.
		AnalysisOptionMetadataReader reader = new AnalysisOptionMetadataReader(getSQLUtil(), getSqlConnection());
		List options = reader.readAnalysisOptions(ei.getAnalysisType(), ei.getWarrantyType(), optionTableEntries, false, MetadataCache.isCachingActive());
		
		ei.setInputFields(options);
		
		return ei;
	}

	/**
	 * For THRESHOLD keys, the id goes through the mapping helper; any other type uses the key
	 * directly as the analysis id. The lookup is always non-automated, and eiType must not be
	 * null.
	 */
	public EIAnalysis getEIAnalysisByAlertKeyId(ID alertKeyId, EIType eiType) throws WarrantyException {
		ID eiId = alertKeyId;
		EIAnalysis analysis = null;
		if (eiType.equals(EIType.THRESHOLD)){
			eiId = getEIAnalysisIDFromThresholdAlertKeyId(alertKeyId);
		}
		if (eiId != null){
			analysis = this.readEIAnalysis(eiId, false);
		}
		return analysis;
	}
	
	private ID getEIAnalysisIDFromThresholdAlertKeyId(ID alertKeyId) throws WarrantyException {
		// The alert key ID is currently used as the EI analysis ID
		return alertKeyId;
	}

}
