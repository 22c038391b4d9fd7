/*
 * Deletes an EI analysis in a fixed order. It removes the workspace row first. For analytical or
 * threshold types it then removes the type-specific output row and the e-mail subscription rows
 * tied to the analysis. It finishes with whatever the base AnalysisDestructor removes. Each step
 * runs a named SQL statement through SQLUtil, wraps any SQLException in a WarrantyException with
 * ErrorCode.SQL_ERROR and closes the statement in finally; a failure skips every later step.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisDestructor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

// deletion of EI analyses and their related data
public class EIAnalysisDestructor extends AnalysisDestructor {

	public EIAnalysisDestructor(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

	/**
	 * The null check runs before any SQL, so a missing id throws IllegalArgumentException rather
	 * than WarrantyException. Types other than ANALYTICAL and THRESHOLD, including a null type, go
	 * straight from the workspace row to the base class deletion.
	 */
	public void deleteAnalysis(ID analId, EIType type) throws WarrantyException {
		if (analId == null) {
			throw new IllegalArgumentException("null analysis id");
		}
		
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "userdl.delete.EI_WORKSPACE", new Object[] { analId }, null, null);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting analysis: " + analId, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
		
		if(EIType.ANALYTICAL.equals(type)){
			deleteAnalytic(analId);
			deleteEmailSubscriptions(analId, type);
		}else if(EIType.THRESHOLD.equals(type)){
			deleteThreshold(analId);
			deleteEmailSubscriptions(analId, type);
		}
		
		// Runs last, after the EI-specific rows for this analysis have been deleted.
		super.deleteAnalysis(analId);// delete basic stuff
		
	}

	/**
	 * Detail rows are deleted before subscription rows, and both are matched by analysis id. The
	 * type's label is used only to build the error messages.
	 */
	private void deleteEmailSubscriptions(ID analId, EIType type) throws WarrantyException {
		if (analId == null) {
			throw new IllegalArgumentException("null analysis id");
		}
		String  sqlKey = "userdl.delete.email.subscriptions_details";
		String  errorMessage = "Problem deleting "+ type.getLabel() + " email subscription details: ";
		deleteEmailSubscription(analId, sqlKey, errorMessage);
		
		sqlKey = "userdl.delete.email.subscription";
		errorMessage = "Problem deleting "+ type.getLabel() + " email subscriptions: ";
		deleteEmailSubscription(analId, sqlKey, errorMessage);
	}

	/**
	 * Shared runner for the two e-mail deletions; on failure the analysis id is appended to the
	 * given message prefix.
	 */
	private void deleteEmailSubscription(ID analId, String sqlKey, String errorMessage) throws WarrantyException {
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executeStatement(getSqlConnection(), sqlKey, new Object[] { analId }, null, null);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, errorMessage + analId, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

	/**
	 * Public, so it can be called alone; it removes the analytic output row for the analysis id.
	 */
	public void deleteAnalytic(ID analId) throws WarrantyException {
		if (analId == null) {
			throw new IllegalArgumentException("null analysis id");
		}
		
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "eiout.delete.ANALYTIC", new Object[] { analId }, null, null);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting EI analytic analysis: " + analId, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}
	/**
	 * Threshold counterpart of deleteAnalytic, running the eiout.delete.THRESHOLD statement.
	 */
	public void deleteThreshold(ID analId) throws WarrantyException {
		if (analId == null) {
			throw new IllegalArgumentException("null analysis id");
		}
		
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "eiout.delete.THRESHOLD", new Object[] { analId }, null, null);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting EI threshold analysis: " + analId, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}
}
