/*
 * Static helpers shared by the submit instructions and used in this order: createConnection opens
 * a JDBC connection over the context's workspace, createStatement makes a statement from it,
 * createTable runs the query, and createTabularResultSet wraps the JDBC result. Each method turns
 * an SQLException or GenerationException into an ExecutionException. createConnection uses a fixed
 * message; the others take their message from the resource bundle.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.dataretrieval.OfflineResultSetConfiguration;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.relational.offline.CachedTabularResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.rio.MVAConnection;
import com.ralnoro.services.connection.ConnectionInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * This class is responsible for handling operations that relate to returning a Connection, Statement, ResultSet etc
 * from SAS.
 */
public class SASOperations {

	public static Connection createConnection(ExecutionContext context, ExecutionOptions options) throws ExecutionException {
		IWorkspace ws = context.getWorkspace();
			
		Properties props = new Properties();
		String value = null;

		// applyFormats is set to the string "True" or "False" according to isFormatted, while
		// numeric type coercion is always switched off.
		value = (options.isFormatted()) ? "True" : "False";
		props.put("applyFormats", value);
		props.put("coercenumerictypes","false");

		Connection connection;
		try {
			connection = new MVAConnection(ws, props);
		} catch (SQLException e) {
			throw new ExecutionException(e, "Unable to create SQL Connection");
		}
		return connection;
	}

	public static TabularResultSet createTabularResultSet(ResultSet jdbcResultSet, ExecutionContext context, boolean isHeirarchicalOffline)
			throws ExecutionException {

		TabularResultSet result = null;

		RetrievalPolicy policy = context.getRetrievalPolicy();
		OfflineResultSetConfiguration offlineConfig = policy.getOfflineResultSetConfiguration();
		ConnectionInterface conn = context.getConnection();

		// With offline result sets enabled, the JDBC result set goes into a
		// CachedTabularResultSet, which is initialised, given the connection and then told to
		// release resources, in that order. Otherwise a plain TabularResultSet wraps the JDBC
		// result directly.
		if (offlineConfig.isOfflineResultSetsEnabled()) {
			try {
				CachedTabularResultSet cachedTabularResultSet = new CachedTabularResultSet(jdbcResultSet, policy);
				cachedTabularResultSet.initialise(jdbcResultSet, isHeirarchicalOffline);
				cachedTabularResultSet.setConnection(conn);
				cachedTabularResultSet.releaseResources();
								
				result = cachedTabularResultSet;
			} catch (GenerationException ex) {
				throw new ExecutionException(ex, IQDataServicesResourceBundle.getStringResource("SQLInstruction.createTable.GenerationException.txt"));
			}
		} else {
			result = new TabularResultSet(jdbcResultSet);
			result.setConnection(conn);
		}

		return result;
	}

	public static Statement createStatement(Connection conn, ExecutionOptions options) throws ExecutionException {

		Statement statement = null;
		try {
			// Scroll-insensitive, read-only cursors let callers move freely over the rows without
			// seeing later changes to the data.
			statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			// Any negative maximum keeps the driver's default. Zero or more is passed through, so
			// 500 caps the result at 500 rows, and in JDBC a value of 0 means no limit.
			if(options.getMaxOutputRows() > -1){
				statement.setMaxRows(options.getMaxOutputRows());
			}			
		} catch (SQLException e) {
			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("SQLInstruction.createStatement.SQLException.txt"));
		}
		return statement;
	}

	public static ResultSet createTable(Statement statement, String query) throws ExecutionException {
		ResultSet jdbcResultSet;
		try {
			jdbcResultSet = statement.executeQuery(query);
		} catch (SQLException e) {
			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("SQLInstruction.createTable.SQLException.txt"));
		}
		return jdbcResultSet;
	}

}
