/* Stand-in for the workspace framework's AppServer interface: the generic application server that code and SQL are submitted to (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * An application server: runs submitted code and SQL queries. {@link WsAppServer} is the implementation.
 */
public interface AppServer
{
	/** Submits code; {@link #getStatus()} tells afterwards whether it ran cleanly. */
	void submitSrc(String source) throws AppServerException;

	/** @return 0 when the last submit ran without errors, else the number of errors it logged. */
	int getStatus();

	/** Runs a query and returns its rows. */
	ResultSet submitSQLStatement(String sql) throws AppServerException;

	/** @return the server's open SQL connection, or null when none is open. */
	Connection getSQLConnection();
}
