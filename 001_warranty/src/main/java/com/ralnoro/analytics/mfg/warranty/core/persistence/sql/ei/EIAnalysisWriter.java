/*
 * Saves EI analyses to the user database through named SQL statements, on top of the generic
 * analysis persistence inherited from AnalysisWriter. persistAnalysis inserts the EI_WORKSPACE row
 * and then defers to the base writer. updateAnalysis rewrites the name and description and may
 * swap in a copy of a filter-workspace data filter. It then rewrites the option rows and the
 * EIANALYSIS row, in that order. The other methods record a copy's id, set the validated flag, or
 * persist a copy. Statements are closed in finally blocks, and SQLException is rethrown as
 * WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubset;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubsetProducer;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class EIAnalysisWriter extends AnalysisWriter {

	public EIAnalysisWriter(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

	/**
	 * The owner is overwritten with the current session's user before the insert. The analysis id
	 * fills both the first and fourth parameters, and the validated flag starts as "F". The
	 * EI_WORKSPACE row is written before the base class saves the analysis records.
	 */
	public void persistAnalysis(EIAnalysis anal) throws WarrantyException {
		if (anal == null || anal.getAnalysisId() == null) {
			throw new IllegalArgumentException("null analysis or id");
		}
		anal.setOwner(getSessionInfo().getUserIdentity());
		Statement stmt = null;
		try {
			// Insert EI workspace metadata
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "userdl.insert.EI_WORKSPACE",
					new Object[] { anal.getAnalysisId(), anal.getName(), anal.getDescription(), anal.getAnalysisId(), "F", anal.getOwner() },
					null, null, false);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving analysis: " + anal.getAnalysisId(), e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		// Content of EIANALYSIS table and analysis options will be saved with updateAnalysis
		super.persistAnalysis(anal);
	}

	/**
	 * Returns what filterSubsetExists reports for the old filter's subset. When no filter swap
	 * takes place, the result is false.
	 */
	public boolean updateAnalysis(EIAnalysis eiAnalysis, ID dataSelectionId) throws WarrantyException {
		if (eiAnalysis == null || eiAnalysis.getAnalysisId() == null) {
			throw new IllegalArgumentException("null analysis or id");
		}
		boolean filterSubsetOrphaned = false;
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "userdl.update.EI_WORKSPACE",	new Object[] { eiAnalysis.getName(), eiAnalysis.getDescription(), eiAnalysis.getAnalysisId() }, null, null, false);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating analysis: " + eiAnalysis, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}

		// Remove old data filter if there is a new one
		ID currDataSelectionId = eiAnalysis.getDataFilterId();
		// A swap happens only when both ids are set and differ. For example, a current filter A
		// and a new filter B cause B to be copied into the EI workspace, the copy's id to be
		// stored on the analysis, and A's components to be deleted.
		if (currDataSelectionId != null && dataSelectionId != null && !currDataSelectionId.equals(dataSelectionId)) {
			// Verify new data selection is from filter workspace
			DataFilter fwsDataFilter = getDataFilterReader().readDataFilter(dataSelectionId);
			if (!fwsDataFilter.isInFilterWorkspace()) {
				throw new IllegalArgumentException("New data selection not from filter workspace: " + fwsDataFilter.getId());
			}
			// Read the current data selection
			DataFilter currFilter = getDataFilterReader().readDataFilter(currDataSelectionId);
			// Make a copy of the filter workspace data selection into the current analysis DS and set the ID
			ID copyId = getDataFilterWriter().copyDataFilter(fwsDataFilter, WorkspaceFlag.EI_WORKSPACE, false, new ArrayList(0), false);
			eiAnalysis.setDataFilterId(copyId);
			// Delete the components of the old data filter
			getDataFilterDestructor().deleteDataFilterComponents(currFilter.getId(), new ArrayList(0));
			// The current filter must implement FilterSubsetProducer, or this cast throws
			// ClassCastException.
			FilterSubset fs = ((FilterSubsetProducer) currFilter).getFilterSubsetInformation();
			filterSubsetOrphaned = getDataFilterReader().filterSubsetExists(fs);
		}

		// This runs whether or not the filter changed, so it writes the possibly replaced data
		// filter id.
		updateUserDLAnalysisTableHierarchyValues(eiAnalysis);
		return filterSubsetOrphaned;
	}
	
	private void updateUserDLAnalysisTableHierarchyValues(EIAnalysis eiAnalysis) throws WarrantyException{
		// Update either new rows in user database analysis option table or existing rows according to current analysis option settings
		persistAnalysisOptions(eiAnalysis.getCurrentAnalysisTableId(), eiAnalysis.getInputFields());
		// Update row in user database EIANALYSIS table
		updateCurrentUserDLAnalysisRecordWithEISpecificValues(eiAnalysis);
	}

	private void updateCurrentUserDLAnalysisRecordWithEISpecificValues(EIAnalysis anal) throws WarrantyException {
		if (anal == null || anal.getAnalysisId() == null) {
			throw new IllegalArgumentException("null analysis or id");
		}
		Statement stmt = null;
		try {
			// The row is keyed by the current analysis table id, not by the EI workspace id.
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.update.EIANALYSIS",
					new Object[] { anal.getDataFilterId(), anal.getModifiedDate(), anal.getStatus(), anal.getAutoUpdateType(), anal.getLocale(), anal.getCurrentAnalysisTableId() }, null, null);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating EIAnalysis: " + anal, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

	/**
	 * The argument has the static type Analysis, so persistAnalysis resolves to the inherited base
	 * method, not this class's EI_WORKSPACE insert. The update statement stays open until that
	 * save finishes, and analysisCopy must not be null.
	 */
	public void updateForCopiedAnalysis(ID eiWorkspaceId, Analysis analysisCopy) throws WarrantyException {
		if (eiWorkspaceId == null) {
			throw new IllegalArgumentException("null analysis or id");
		}
		Statement stmt = null;
		try {
			// Update ei workspace table with copy analysis id
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "userdl.update.copy.EI_WORKSPACE",
					new Object[] { analysisCopy.getAnalysisId(), eiWorkspaceId }, null, null, false);
			// Save copied analysis info (analysis table hierarchy)
			persistAnalysis(analysisCopy);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating EI_Workspace record for ID: " + eiWorkspaceId, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

	public void updateAutomatedStatus(EIAnalysis anal, List results) throws WarrantyException {
		if (anal == null || anal.getAnalysisId() == null) {
			throw new IllegalArgumentException("null analysis or id");
		}
		// Null or empty results store "T". Any non-empty result list stores "F"; for example, one
		// entry gives "F".
		String status = "T";
		if (results != null && !results.isEmpty()) {
			status = "F";
		}
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.update.EI_WORKSPACE_validated",
					new Object[] { status, anal.getAnalysisId() }, null, null);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating EI workspace: " + anal, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

	/**
	 * The copy's static type is EIAnalysis, so this calls this class's persistAnalysis. That sets
	 * the copy's owner and inserts its EI_WORKSPACE row before the base save, so the copy needs a
	 * non-null id. The original is then updated by a separate base writer that shares the same
	 * SQLUtil and connection.
	 */
	public void persistEIAnalysisCopy(EIAnalysis analysis, EIAnalysis analysisCopy)
			throws WarrantyException {

		// Save copied analysis info (analysis table hierarchy)
		persistAnalysis(analysisCopy);

		// Update the original analysis after the copy
		AnalysisWriter writer = new AnalysisWriter(getSQLUtil(), getSqlConnection());
		writer.updateAnalysisAfterCopy(analysis);
		
	}

}
