/*
 * Removes a stored analysis in two steps over the connection given at construction: it deletes the
 * analysis row through the userdl.delete.ANALYSIS key, then drops the per-analysis options table,
 * whose name SQLUtil derives from the same id. Each step wraps a SQLException in a
 * WarrantyException with SQL_ERROR and closes its statement in a finally block.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class AnalysisDestructor extends DomainObjectHandler {

	public AnalysisDestructor(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

	/**
	 * Delete analysis based on passed in analysis id
	 * 
	 * @param analId
	 * @throws WarrantyException
	 */
	public void deleteAnalysis(ID analId) throws WarrantyException {
		// A null id is rejected before any SQL runs, so no statement is opened.
		if (analId == null) {
			throw new IllegalArgumentException("null analysis id");
		}
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.delete.ANALYSIS", new Object[]{analId}, null, null);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting analysis: " + analId, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		// Runs only after the row delete has succeeded and its statement is closed; if that delete
		// throws, the options table is left in place.
		deleteAnalysisOptions(analId);
	}
	
	/**
	 * Delete analysis options based on passed in analysis id
	 * 
	 * @param analId
	 * @throws WarrantyException
	 */
	private void deleteAnalysisOptions(ID analId) throws WarrantyException {
		Statement stmt = null;
		try {
			//the options child table name is derived from the analysis id
			String sql = getSQLUtil().getChildTableSQL(getSQLUtil().createAOChildTableName(analId),"userdl.drop.Analaysis_options");	
			stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, null, null, null);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting analysis options: " + analId, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

}
