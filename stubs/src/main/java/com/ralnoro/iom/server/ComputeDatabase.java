/* Stand-in for the vendor's compute (workspace) server: ComputeDatabase, the H2 database the stand-in runs SQL on and the rio JDBC driver reads. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.IWorkspace;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The data of the compute stand-in: one H2 database, named by the system property {@link #URL_PROPERTY}
 * (default an in-memory named database). Each library (libref) is a schema; WORK is always there,
 * and SASHELP.VMACRO holds the macro variables (scope, name, offset, value).
 */
public final class ComputeDatabase {
	/** System property naming the JDBC URL of the H2 database. */
	public static final String URL_PROPERTY = "com.ralnoro.iom.compute.url";
	public static final String DEFAULT_URL = "jdbc:h2:mem:compute;DB_CLOSE_DELAY=-1";

	private ComputeDatabase() {}

	public static String url() {
		return System.getProperty(URL_PROPERTY, DEFAULT_URL);
	}

	/** A new connection to the database of the given workspace (of the default database for another one). */
	public static Connection open(IWorkspace workspace) throws SQLException {
		String url = workspace instanceof Workspace ? ((Workspace) workspace).getUrl() : url();
		Connection c = DriverManager.getConnection(url, System.getProperty(URL_PROPERTY + ".user", "sa"), System.getProperty(URL_PROPERTY + ".password", ""));
		try (Statement s = c.createStatement()) {
			// The server's SQL uses these words as column names (SASHELP.VMACRO's OFFSET and VALUE).
			s.execute("set NON_KEYWORDS OFFSET, VALUE");
			s.execute("create schema if not exists WORK");
			s.execute("create schema if not exists SASHELP");
			s.execute("create alias if not exists PUT for 'com.ralnoro.iom.server.SqlFunctions.put'");
			s.execute("create alias if not exists PUTN for 'com.ralnoro.iom.server.SqlFunctions.put'");
			s.execute("create alias if not exists PUTC for 'com.ralnoro.iom.server.SqlFunctions.put'");
			s.execute("create alias if not exists SCAN for 'com.ralnoro.iom.server.SqlFunctions.scan'");
			s.execute("create table if not exists SASHELP.VMACRO (SCOPE varchar(32), NAME varchar(32), OFFSET double, VALUE varchar(200))");
		}
		return c;
	}
}
