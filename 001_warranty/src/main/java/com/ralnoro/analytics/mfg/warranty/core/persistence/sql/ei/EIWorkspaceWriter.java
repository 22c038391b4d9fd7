/*
 * Writes rows into the emerging-issues alert note table of one run group, using the connection and
 * SQLUtil held by DomainObjectHandler. Each method gets the insert SQL from SQLUtil for the run
 * group and EI type, prepares one statement, binds a six-value row per alert, and closes the
 * statement in finally. Status rows carry the new status with manual "Yes" and no note text. Note
 * rows carry text with manual "N" and a null status. Any SQLException is rethrown as a
 * WarrantyException with SQL_ERROR.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertStatusChange;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertStatusType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

public class EIWorkspaceWriter extends DomainObjectHandler {

	//
	// Constructors
	//
	public EIWorkspaceWriter(SQLUtil sqlUtil, Connection connection) {
		super(sqlUtil, connection);
	}

	/* ==================================================================================
	 * 
	 * Persistence: EI alert workspace SAVE operations
	 * 
	 * ================================================================================== */

	//
	// Persist EI alert status inserts: save a row with the new status of each changed alert
	//
	public void persistStatusInserts(EIType eiType, List<EIAlertStatusChange> changes)
			throws WarrantyException {

		// Declared outside the try so finally can close it; it stays null when the list is empty
		// or preparing fails, and closeStatement is still called then.
		PreparedStatement stmt = null;				
		try {
			
			// --> Save the new status of each alert
			int changeCount = changes.size();
			// An empty list prepares no SQL and writes nothing.
			if (changeCount > 0) {
				
				EIAlertStatusChange change = changes.get(0);	

				// ...prepare the insert into the note table of the run group
				ID runGroupId = change.getAlertOrganizerId();
				// The table is chosen from the first change's organizer id only, so every change
				// in the list must belong to that same run group.
				String sql = getSQLUtil().getEmergingIssuesAlertNotesTableSQL(runGroupId, eiType, true/*forInsert*/);	
				stmt = getSqlConnection().prepareStatement(sql);

				Object[] sqlArgs = null;
				for (int i=0; i<changeCount; i++) {
					
					// One prepared statement is reused for all rows, executed once per change; a
					// failure partway stops the loop after the earlier rows have run.
					change = changes.get(i);
					
					// ...save the new status
					ID alertId = change.getAlertId();
					String postedByUserId = getSQLUtil().getSessionInfo().getUserUniqueName();
					EIAlertStatusType statusType = change.getStatusTypeNew();
					// Threshold alerts bind their id as a string; every other type binds a number.
					if (eiType.equals(EIType.THRESHOLD)) {
						
						String alertIdAsString = alertId.getInternalRep();
						sqlArgs = new Object[] {alertIdAsString, new Date(), postedByUserId, null/*eiNote*/, "Yes"/*manual*/, statusType.getInternalRepresentation()};
					} else {

						// For example, an internal rep of "42" binds 42.0. A non-numeric rep
						// throws NumberFormatException, which the SQLException catch does not
						// wrap.
						Double alertIdAsNumber = new Double(Integer.parseInt(alertId.getInternalRep()));
						sqlArgs = new Object[] {alertIdAsNumber, new Date(), postedByUserId, null/*eiNote*/, "Yes"/*manual*/, statusType.getInternalRepresentation()};
					}
					getSQLUtil().executePreparedStatement(stmt, sqlArgs, null);
				}
			}			
		} catch (SQLException e) {
			
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving status update for EI alerts", e);
		} finally {
			
			getSQLUtil().closeStatement(stmt);
		}		
	}

	//
	// Persist note inserts: save a note describing each alert's status change
	//
	public void persistNoteInserts(EIType eiType, List<EIAlertStatusChange> changes)
			throws WarrantyException {

		PreparedStatement stmt = null;				
		try {
			
			// --> Insert a status change note for each alert
			int changeCount = changes.size();
			if (changeCount > 0) {
				
				// The template is read once and reused for every row.
				String noteTemplate = RB.getStringResource("statusUpdateNote.fmt");
				EIAlertStatusChange change = changes.get(0);	

				// ...prepare the insert into the note table of the run group
				ID runGroupId = change.getAlertOrganizerId();
				// As in the status method, the first change's run group picks the table for the
				// whole list.
				String sql = getSQLUtil().getEmergingIssuesAlertNotesTableSQL(runGroupId, eiType, true/*forInsert*/);	
				stmt = getSqlConnection().prepareStatement(sql);

				Object[] sqlArgs = null;
				for (int i=0; i<changeCount; i++) {
					
					change = changes.get(i);
					
					ID alertId = change.getAlertId();
					String postedByUserId = getSQLUtil().getSessionInfo().getUserUniqueName();
					EIAlertStatusType oldStatus = change.getStatusTypeOld();
					EIAlertStatusType updatedStatus = change.getStatusTypeNew();
					// MessageFormat puts the old status in argument 0 and the new status in
					// argument 1, each rendered through its toString.
					String noteText = MessageFormat.format(noteTemplate, oldStatus, updatedStatus);
					if (eiType.equals(EIType.THRESHOLD)) {
						
						String alertIdAsString = alertId.getInternalRep();
						// The note row's manual flag is "N" and its status column is null, the
						// inverse of the status row's null note and "Yes" flag.
						sqlArgs = new Object[] {alertIdAsString, new Date(), postedByUserId, noteText, "N"/*manual*/, null/*status*/};
					} else {

						Double alertIdAsNumber = new Double(Integer.parseInt(alertId.getInternalRep()));
						sqlArgs = new Object[] {alertIdAsNumber, new Date(), postedByUserId, noteText, "N"/*manual*/, null/*status*/};
					}
					getSQLUtil().executePreparedStatement(stmt, sqlArgs, null);
				}
			}			
		} catch (SQLException e) {
			
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving status update for EI alerts", e);
		} finally {
			
			getSQLUtil().closeStatement(stmt);
		}
	}

	//
	// Persist note insert: save a single note for one alert
	//
	public void persistNoteInsert(EIType eiType, ID runGroupId, ID alertId, String postedByUserId, String noteText)
			throws WarrantyException {

		PreparedStatement stmt = null;
		try {
			
			// Here the caller passes the run group and user directly instead of reading them from
			// a change and the session.
			String sql = getSQLUtil().getEmergingIssuesAlertNotesTableSQL(runGroupId, eiType, true/*forInsert*/);	
			stmt = getSqlConnection().prepareStatement(sql);
			Object[] sqlArgs = null;
			if (eiType.equals(EIType.THRESHOLD)) {
				
				String alertIdAsString = alertId.getInternalRep();
				sqlArgs = new Object[] {alertIdAsString, new Date(), postedByUserId, noteText, "N"/*manual*/, null/*status*/};
			} else {

				Double alertIdAsNumber = new Double(Integer.parseInt(alertId.getInternalRep()));
				sqlArgs = new Object[] {alertIdAsNumber, new Date(), postedByUserId, noteText, "N"/*manual*/, null/*status*/};
			}
			getSQLUtil().executePreparedStatement(stmt, sqlArgs, null);
			
		} catch (SQLException e) {
			
			// Unlike the list methods, the message names the failing alert.
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving status update for EI alert: " + alertId, e);
		} finally {
			
			getSQLUtil().closeStatement(stmt);
		}
	}
}
