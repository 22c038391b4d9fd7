/* Stand-in for the data server (the JDBC libraries of the warranty application): DataServerDataSource, a javax.sql.DataSource of DataServerDriver connections, for a Spring bean. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.dataserver;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/** Properties: url (jdbc:dataserver:...), user, password and scripts (see {@link DataServerDriver}). */
public class DataServerDataSource implements DataSource {
	private final DataServerDriver _driver = new DataServerDriver();
	private String _url = DataServerDriver.URL_PREFIX + "mem:warranty;DB_CLOSE_DELAY=-1";
	private String _user = "sa";
	private String _password = "";
	private String _scripts;
	private int _loginTimeout;

	public void setUrl(String url) { _url = url; }
	public String getUrl() { return _url; }
	public void setUser(String user) { _user = user; }
	public void setPassword(String password) { _password = password; }
	public void setScripts(String scripts) { _scripts = scripts; }

	public Connection getConnection() throws SQLException {
		return getConnection(_user, _password);
	}

	public Connection getConnection(String user, String password) throws SQLException {
		Properties info = new Properties();
		info.setProperty("user", user == null ? "" : user);
		info.setProperty("password", password == null ? "" : password);
		if (_scripts != null) {
			info.setProperty(DataServerDriver.SCRIPTS_PROPERTY, _scripts);
		}
		Connection c = _driver.connect(_url, info);
		if (c == null) {
			throw new SQLException("Not a data server URL: " + _url);
		}
		return c;
	}

	public PrintWriter getLogWriter() { return null; }
	public void setLogWriter(PrintWriter out) {}
	/**
	 * The timeout is only stored and read back, and getConnection never passes it to the driver.
	 * The DataSource contract has it bound the wait for a connection.
	 */
	public void setLoginTimeout(int seconds) { _loginTimeout = seconds; }
	public int getLoginTimeout() { return _loginTimeout; }
	public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
	public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLException("Not a wrapper"); }
	public boolean isWrapperFor(Class<?> iface) { return false; }
}
