/*
 * Reads user attribute rows through named SQL statements and turns each row into a UserAttributes
 * object with loadUserAttributes. It supports a lookup for a single login ID, a map of all users
 * keyed by directory name, and a test that reports the first directory name shared by two rows.
 * Every method closes its statement and then writes an "SQLTime" entry to the summary index in its
 * finally block, including when the query fails.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.TestResultInfo;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.security.client.UserAttributes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class UserAttributesReader extends DomainObjectHandler
{
	public UserAttributesReader(SQLUtil sqlUtil, Connection dbx )
	{
		super( sqlUtil, dbx );
	}
	
	/**
	 * Returns null when no row matches; if several rows match, only the first one is used.
	 */
	public UserAttributes readUserAttributes ( String userUniqueId ) 
	throws WarrantyException
	{
		UserAttributes userAttrs = null;
		
		Statement stmt = null;
		long startRS = -1;
		try
		{
		 	stmt = getSQLUtil().executeStatement( getSqlConnection(),
					"parmsl.select.userAttributesForLoginId", 
					new Object[] { userUniqueId }, null, null );
			
			// The timer starts after the statement has run, so the recorded time covers reading
			// the result set. If the statement throws first, startRS is still -1 when the timing
			// is written.
			startRS = System.currentTimeMillis();
			ResultSet rs = stmt.getResultSet();
			if ( rs.next() )
			{
				userAttrs = loadUserAttributes ( rs );
			}
		}
		 
		catch ( SQLException e )
		{
			throw new WarrantyException ( ErrorCode.SQL_ERROR, "Problem fetching user attributes " +
										"for user " + userUniqueId, e);
		}
		finally
		{
			getSQLUtil().closeStatement( stmt );
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1L, startRS, finish);
		}
		
		return userAttrs;
	}
	
	/**
	 * When two rows share a directory name, the later row replaces the earlier one in the map;
	 * testUserAttributes detects this case.
	 */
	public Map<String, UserAttributes> readUserAttributes () 
	throws WarrantyException
	{
		Map<String, UserAttributes> allUserAttrs = new HashMap<String, UserAttributes> ();
		
		Statement stmt = null;
		long startRS = -1;
		try
		{
		 	stmt = getSQLUtil().executeStatement( getSqlConnection(),
					"parmsl.select.userAttributesAll", null, null, null);
			
			startRS = System.currentTimeMillis();
			ResultSet rs = stmt.getResultSet();
			while ( rs.next() )
			{
				UserAttributes userAttrs = loadUserAttributes ( rs );
				String dirName = userAttrs.getDirectoryName ();
				allUserAttrs.put (dirName, userAttrs);
			}
		}
		 
		catch ( SQLException e )
		{
			throw new WarrantyException ( ErrorCode.SQL_ERROR, "Problem fetching user attributes for all users", e);
		}
		finally
		{
			getSQLUtil().closeStatement( stmt );
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1L, startRS, finish);
		}
		
		return allUserAttrs;
	}
	/**
	 * Fills the localized format resource with the schema name, the table name, a fixed code and
	 * the two person metadata names that share the directory name.
	 */
	private String getDuplicateDirectoryErrorMessage (UserAttributes userAttrs, UserAttributes testAttrs, String dirName)
	{
		String message = MessageFormat.format ( RB.getStringResource("sql.security.invalidUserAttributesTable.fmt.txt"), 
				Configuration.PARMSL_SCHEMA.getValue(), "UserAttributes", "00000000",
				userAttrs.getPersonMetadataName(), testAttrs.getPersonMetadataName(), dirName);
		return message;
	}

	/**
	 * Tracks directory names already seen in a map and fails the test on the first repeat. For
	 * example, the rows (dirA, p1), (dirB, p2), (dirA, p3) fail on the third row, and the message
	 * names p3 and p1.
	 */
	public TestResultInfo testUserAttributes () 
			throws WarrantyException
			{
		TestResultInfo result = null;
		Statement stmt = null;
		long startRS = -1;
		try
		{
			Map<String, UserAttributes> allUserAttrs = new HashMap<String, UserAttributes> ();
			
		 	stmt = getSQLUtil().executeStatement( getSqlConnection(),
					"parmsl.select.userAttributesAll", null, null, null);
			startRS = System.currentTimeMillis();
			ResultSet rs = stmt.getResultSet();
			while ( rs.next() )
			{
				UserAttributes userAttrs = loadUserAttributes ( rs );
				String dirName = userAttrs.getDirectoryName ();
				UserAttributes testAttrs = allUserAttrs.get (dirName);
				if (testAttrs != null)
				{
					// found a problem, terminate
					result = new TestResultInfo ( getClass ().getName (), 
							RB.getStringResource("sql.security.userAttributesUniquenessTest.txt"),
							getDuplicateDirectoryErrorMessage (userAttrs, testAttrs, dirName), false);
					// Stops reading at the first duplicate, so the result reports only one
					// conflict even if there are more.
					break;
				}
				else
				{
					// we have a new entry
					allUserAttrs.put (dirName, userAttrs);
				}					
			}
			// The result is still null only when the whole result set was read without finding a
			// duplicate, including when the table has no rows.
			if (result == null)
			{
				// no problems
				result = new TestResultInfo ( getClass ().getName (), 
						RB.getStringResource("sql.security.userAttributesUniquenessTest.txt"),
						RB.getStringResource("sql.security.userAttributesUniquenessTest.passed.txt"), true);
			}
			// Returning inside the try still runs the finally block, so the statement is closed
			// and the timing is recorded.
			return result;
		}			 
		catch ( SQLException e )
		{
			throw new WarrantyException ( ErrorCode.SQL_ERROR, "Problem fetching user attributes for all users", e);
		}
		finally
		{
			getSQLUtil().closeStatement( stmt );
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", -1L, startRS, finish);
		}
	}
		/**
		 * Reads columns 1 to 6 in query order. The constructor takes them in a different order
		 * (person metadata name, user ID, directory name, and so on), so a change to either side
		 * must keep them matched.
		 */
		private UserAttributes loadUserAttributes ( ResultSet rs )
		throws SQLException
		{
		    String directoryName = getSQLUtil().getStringColumnValue( rs, 1 ); 
			String personMetadataName = getSQLUtil().getStringColumnValue( rs, 2 ); 
			String userId = getSQLUtil().getStringColumnValue( rs, 3 );
			String serverName = getSQLUtil().getStringColumnValue( rs, 4 );
			String serverPath = getSQLUtil().getStringColumnValue( rs, 5 );
			String currencyCode = getSQLUtil().getStringColumnValue( rs, 6 ); 
			
			UserAttributes userAttrs = new UserAttributes(personMetadataName, userId, directoryName,
					serverName, serverPath, currencyCode);
			return userAttrs;
		}
}
