/* Stand-in for the vendor's JDBC driver to the compute server (rio): MVADriver, registered with DriverManager when the class is loaded. It takes URLs "jdbc:rio:..." and connects to the H2 database of the compute stand-in; see README, "Stand-ins". */
package com.ralnoro.rio;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class MVADriver implements Driver {
	public static final String URL_PREFIX = "jdbc:rio:";

	static {
		try {
			DriverManager.registerDriver(new MVADriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		return acceptsURL(url) ? new MVAConnection(null, info) : null;
	}

	public boolean acceptsURL(String url) { return url != null && url.startsWith(URL_PREFIX); }

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }

	public int getMajorVersion() { return 1; }

	public int getMinorVersion() { return 0; }

	public boolean jdbcCompliant() { return false; }

	public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
