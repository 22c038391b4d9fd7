package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.user;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.AuditLogon;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Reads the UserHistory (user logon history) of the session user, newest logon first
 *
 */
public class FetchLogonHistory extends DomainObjectHandler{
	
	private static final double MILLIS_PER_MINUTE = 60000.0;

	public FetchLogonHistory(SQLUtil sqlUtil, Connection dbx){
		super(sqlUtil, dbx);
	}
	
	/**
	 * Returns one AuditLogon per history row of the user, newest logon first. The duration, in
	 * minutes, is given only when both the logon and the log-off time are known.
	 */
	public List fetchHistory(SessionInfo sessionInfo) throws WarrantyException {
		
		List history = new ArrayList();
		Statement stmt = null;
		long startRS = -1;
		
		try {
			
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.history.USERHISTORY",
					null, "parmsl.where.history.USERHISTORY", new Object[] { sessionInfo.getUserUniqueName() });
			
			startRS = System.currentTimeMillis();
			ResultSet rs = stmt.getResultSet();
			
			while (rs.next()) {
				Date logon = getSQLUtil().getDateColumnValue(rs, 1);
				Date logoff = getSQLUtil().getDateColumnValue(rs, 2);
				String exitMethod = getSQLUtil().getStringColumnValue(rs, 3);
				Double duration = null;
				if (logon != null && logoff != null) {
					duration = new Double((logoff.getTime() - logon.getTime()) / MILLIS_PER_MINUTE);
				}
				history.add(new AuditLogon(logon, logoff, duration, exitMethod));
			}
			
		} catch (SQLException e) {
			
			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Problem fetching the logon history of : " + sessionInfo.getUserUniqueName(), e);
		} finally {
			
			// release pooled resources
			getSQLUtil().closeStatement(stmt);
			
			//-- TIMER INSTRUMENTATION
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1, startRS, finish);
		}
		
		return history;
	}
}
