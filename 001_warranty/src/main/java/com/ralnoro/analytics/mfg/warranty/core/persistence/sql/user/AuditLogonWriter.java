/*
 * Keeps a bounded logon history per user in USERHISTORY and records logoff. auditLogOn first
 * counts the user's rows with getHistoryCount. It then either inserts a new row or, once the
 * configured limit is reached, finds the oldest row's session id through findOldestRecord and
 * overwrites that row with the new session. auditLogOff updates the row matched by session id and
 * user with the exit time and method. Every statement goes through the SQL helper and connection
 * held by the base handler and is closed in a finally block, and the read paths also write SQL
 * timings.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.user;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * Class which handles UserHistory (user logon history) processing
 *
 */
public class AuditLogonWriter extends DomainObjectHandler{
	
	public AuditLogonWriter(SQLUtil sqlUtil, Connection dbx){
		super(sqlUtil, dbx);
	}
	
	/**
	 * Records a logon. The number of logon records kept per user is limited by
	 * USER_LOGIN_HISTORY_THRESHOLD_LIMIT; once it is reached, the oldest record is updated
	 * instead of adding a new row.
	 */
	public void auditLogOn(SessionInfo sessInfo) throws WarrantyException {
		
		// The count query gets the user name and the Y/N web-client flag, the same two arguments
		// that findOldestRecord passes.
		Integer count = getHistoryCount(sessInfo);
		
		// A null count writes nothing: no insert and no update.
		if (count != null ) {
			// get allowable rows
			int threshold = Configuration.USER_LOGIN_HISTORY_THRESHOLD_LIMIT.getNumericValue();
			// Worked case: with a limit of 10, counts 0 through 9 insert, so the tenth row is
			// added at count 9. From count 10 on, each logon reuses the oldest row, so the count
			// stays at 10.
			if (count >= threshold){
				// we've hit our limit, now we issue an update
				updateOldestRecord(sessInfo);
			}else{
				// under the limit, so permit new rows to be added
				this.insert(sessInfo);
			}
		}
	}
	
	/**
	 * Overwrites the user's oldest history row with the current session instead of adding a row;
	 * the oldest session id is looked up before the update runs.
	 */
	private void updateOldestRecord(SessionInfo sessInfo) throws WarrantyException{
		
		String oldestSessionId = findOldestRecord(sessInfo);
		PreparedStatement stmt = null;
		
		try {
			
			String userId = sessInfo.getUserUniqueName();
			String sqlKey = "parmsl.update.oldest.USERHISTORY";
			
			ArrayList sqlArgs = new ArrayList();
			sqlArgs.add(userId);
			sqlArgs.add(sessInfo.getSessionId());
			sqlArgs.add( new Date(sessInfo.getStartTime()));  // convert ms to a Date
			
			String webClient = "N";
			if (sessInfo.isWebClient()){
				webClient = "Y";
			};
			sqlArgs.add(webClient);
			
			 // Arguments are positional and must match the placeholders of the statement named by
			 // sqlKey: current time, new session id and web flag, then the oldest session id and
			 // user name that pick the row.
			 stmt = this.getSQLUtil().executePreparedStatement(
					   getSqlConnection(),			
					   sqlKey, 
					   new Object[]{
						  new Date(),
						   sessInfo.getSessionId(), 
						   webClient,
						   oldestSessionId,
						   userId},
					   null, 
					   null, 
					   false);  // this is a write
			 
			 
		}catch (Exception e){
			
			// Any exception, not only SQLException, is wrapped as an SQL_ERROR WarrantyException
			// that names the user.
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating the oldest logon info for : " + sessInfo.getUserUniqueName(), e);
			
		}finally{
			
			// release pooled resources	
			getSQLUtil().closeStatement(stmt);
		}
		
		return;
	}
	
	/**
	 * Returns the session id from the first column of the first row of the oldest-row query,
	 * filtered by user name and web flag.
	 */
	private String findOldestRecord(SessionInfo sessionInfo)
			throws WarrantyException {

		String sessionId = null;
		Statement stmt = null;
		ResultSet rs = null;
		long startRS = -1; // rs execution to obtain the oldest session

		try {

			String userId = sessionInfo.getUserUniqueName();
			String sqlKey = "parmsl.select.oldest.USERHISTORY";
			String whereClauseKey = "parmsl.select.oldest.where.USERHISTORY";
			String webClient = "N" ;
			if (sessionInfo.isWebClient()){
				webClient = "Y";
			}
			
			stmt = getSQLUtil().executeStatement(getSqlConnection(), sqlKey,
					null, whereClauseKey, new Object[] { userId, webClient });

			// The timer starts after executeStatement returns, so the recorded SQLTime covers
			// reading the result, not running the query.
			startRS = System.currentTimeMillis();
			
			rs = stmt.getResultSet();

			rs.next();
			
			sessionId = getSQLUtil().getStringColumnValue(rs, 1);
			
		} catch (SQLException e) {

			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Problem fetching the oldest row in USERHISTORY for : "
							+ sessionInfo.getUserUniqueName(), e);
		} finally {

			// release pooled resources
			getSQLUtil().closeStatement(stmt);

			//-- TIMER INSTRUMENTATION
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
		}

		return sessionId;
	}
	

	/**
	 * Adds a new history row with the start time converted from milliseconds to a Date and a Y/N
	 * web flag.
	 */
	private void insert(SessionInfo sessInfo) throws WarrantyException{
		
		PreparedStatement stmt = null;
		
		try {
			 String userId = sessInfo.getUserUniqueName();
			 String sqlKey = "parmsl.insert.USERHISTORY";
			 
			 // The order of this list must match the insert statement's placeholders; the user
			 // name goes in twice, once through userId and once read again from the session.
			 ArrayList sqlArgs = new ArrayList();
			 sqlArgs.add(userId);
			 sqlArgs.add(sessInfo.getUserUniqueName());
			 sqlArgs.add(sessInfo.getSessionId());
			 sqlArgs.add( new Date(sessInfo.getStartTime()));
			 String webClient = "N";
			 if (sessInfo.isWebClient()){
				 webClient = "Y";
				};
			 sqlArgs.add(webClient);
			 
			 stmt = getSQLUtil().executePreparedStatement(
					   getSqlConnection(),			
					   sqlKey, 
					   sqlArgs.toArray(), 
					   null, null, 
					   false);  // this is a write
			 			
			
		}catch (Exception e){
			
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem inserting logon info: "+ sessInfo, e);
			
		}finally{
			
			// release pooled resources	
			getSQLUtil().closeStatement(stmt);
		}
		
		return;
	} 
	
	/**
	 * Returns the row count that getCountValue reads from the count query for this user name and
	 * web flag; it is public, so code other than auditLogOn can read the history size.
	 */
	public Integer getHistoryCount( SessionInfo sessionInfo ) throws WarrantyException{
		
		Integer size = null;
		Statement stmt = null;
		ResultSet rs = null;
		long startRS = -1; // rs execution to obtain rowcount

		try {
			
			String userId = sessionInfo.getUserUniqueName();
			String sqlKey = "parmsl.select.count.USERHISTORY";
			String whereClauseKey = "parmsl.where.USERHISTORY.loginid.eq";
			String webClient = "N" ;
			if (sessionInfo.isWebClient()){
				webClient = "Y";
			}

			stmt = getSQLUtil().executeStatement(getSqlConnection(), sqlKey,
					null, whereClauseKey, new Object[] { userId, webClient });

			//-- TIMER INSTRUMENTATION
			startRS = System.currentTimeMillis();
			
			rs = stmt.getResultSet();

			size = getSQLUtil().getCountValue(rs);
			
		}catch (SQLException e){

			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Problem fetching the row count in USERHISTORY for : "
							+ sessionInfo.getUserUniqueName(), e);
		}finally{

			// release pooled resources
			getSQLUtil().closeStatement(stmt);
			
			//-- TIMER INSTRUMENTATION
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
		}
		
		return size;
		
	};
	
	
	/**
	 * Writes the current time and the session's exit method; the session id and user name follow
	 * them in that order and select the row to update.
	 */
	public void auditLogOff(SessionInfo sessInfo) throws WarrantyException {
		
		 PreparedStatement stmt = null;
		 
		 try{
			 
	 	    String sqlKey = "parmsl.update.USERHISTORY";
            String userId = sessInfo.getUserUniqueName();      

			stmt = getSQLUtil().executePreparedStatement(
					getSqlConnection(),
					sqlKey,
					new Object[]{
					  new Date(), 
					  sessInfo.getExitMethod(),
					  sessInfo.getSessionId(),
					  userId},
					null, 
					null, 
					false);  // this is a write
			
		}catch (Exception e){
			
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem saving logon info: "+ sessInfo, e);
			
		}finally{
			
			// release pooled resources	
			getSQLUtil().closeStatement(stmt);
		}
		
		
	}
	

}
