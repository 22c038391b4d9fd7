/* Stand-in for the data server (the JDBC libraries USERDL, PARMSL, EIOUT, SECMAP, USERRL, LOOKUP, TERADATA and the dictionary): DataServerDriver, a JDBC driver over H2 that translates the server's SQL dialect; registered with DriverManager when the class is loaded. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.dataserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URLs "jdbc:dataserver:&lt;rest of an H2 URL&gt;", e.g. jdbc:dataserver:mem:warranty;DB_CLOSE_DELAY=-1
 * (H2's jdbc:h2:mem:warranty;DB_CLOSE_DELAY=-1). Every statement goes through
 * {@link DataServerDialect#toH2}. Datetime values are the server's numbers (seconds since 1 January
 * 1960): getTimestamp / getDate on a number gives that time, and a Timestamp or Date bound to a
 * statement is stored as its number. A column whose comment is a date or datetime format (DATE9., DATETIME20., ...;
 * see {@link DataServerDialect}) holds such numbers as the server's date columns do: getObject answers a
 * java.sql.Date (a date format: days) or a Timestamp (seconds). getString answers a number's plain text (30, not
 * H2's 3E+1 of a sum). CREATE TABLE replaces a table of the same name, as on the server. On a database where they are not yet, the libraries (one H2
 * schema each) are created and seeded by running the scripts of {@link #SCRIPTS_PROPERTY} (a comma-separated list of
 * classpath resources, default {@link #DEFAULT_SCRIPTS}), given as a connection property or a system
 * property.
 */
public class DataServerDriver implements Driver {
	public static final String URL_PREFIX = "jdbc:dataserver:";
	public static final String SCRIPTS_PROPERTY = "com.ralnoro.dataserver.scripts";
	private static final String SQL_DIR = "/com/ralnoro/analytics/mfg/warranty/core/persistence/sql/";
	/** The schemas of the warranty application's libraries, then their seed data. */
	public static final String DEFAULT_SCRIPTS = SQL_DIR + "userdl.ddl," + SQL_DIR + "parmsl.ddl," + SQL_DIR + "secmap.ddl," + SQL_DIR + "eiout.ddl,"
			+ SQL_DIR + "userrl.ddl," + SQL_DIR + "lookup.ddl," + SQL_DIR + "teradata.ddl," + SQL_DIR + "sashelp.ddl," + SQL_DIR + "parmsl.seed";

	static {
		try {
			DriverManager.registerDriver(new DataServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Properties h2Info = new Properties();
		if (info != null) {
			h2Info.putAll(info);
		}
		String scripts = (String) h2Info.remove(SCRIPTS_PROPERTY);
		if (scripts == null) {
			scripts = System.getProperty(SCRIPTS_PROPERTY, DEFAULT_SCRIPTS);
		}
		Connection c = new org.h2.Driver().connect("jdbc:h2:" + url.substring(URL_PREFIX.length()), h2Info);
		try {
			setUp(c, scripts);
		} catch (SQLException e) {
			c.close();
			throw e;
		}
		return (Connection) wrap(Connection.class, c);
	}

	/** Registers the functions and, on an empty database, creates and seeds the libraries. */
	private static synchronized void setUp(Connection c, String scripts) throws SQLException {
		try (Statement s = c.createStatement()) {
			// Words the server's tables use as column names that are keywords to H2.
			s.execute("set NON_KEYWORDS VALUE, KEY, OFFSET");
			s.execute("create alias if not exists DATETIME for 'com.ralnoro.dataserver.DataServerFunctions.datetime'");
			s.execute("create alias if not exists TODAY for 'com.ralnoro.dataserver.DataServerFunctions.today'");
			s.execute("create alias if not exists ROUNDE for 'com.ralnoro.dataserver.DataServerFunctions.rounde'");
			// PUBLIC.DATASERVER_LIBRARIES lists the scripts once they have run; the database may be
			// shared with the compute stand-in, whose own tables do not count.
			try (ResultSet rs = s.executeQuery("select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = 'PUBLIC' and TABLE_NAME = 'DATASERVER_LIBRARIES'")) {
				rs.next();
				if (rs.getInt(1) > 0) {
					return;
				}
			}
			for (String script : scripts.split(",")) {
				if (!script.trim().isEmpty()) {
					s.execute("runscript from 'classpath:" + script.trim() + "'");
				}
			}
			s.execute("create table PUBLIC.DATASERVER_LIBRARIES (SCRIPTS varchar(4000))");
			try (PreparedStatement p = c.prepareStatement("insert into PUBLIC.DATASERVER_LIBRARIES values (?)")) {
				p.setString(1, scripts);
				p.executeUpdate();
			}
		}
	}

	/** @return a proxy of the JDBC object that translates what goes in and comes out */
	static Object wrap(Class<?> type, Object target) {
		return Proxy.newProxyInstance(DataServerDriver.class.getClassLoader(), new Class<?>[] { type }, new Handler(target));
	}

	private static final Pattern CREATE_TABLE = Pattern.compile("(?i)^\\s*create\\s+table\\s+(?!if\\s+not\\s+exists\\b)([\\w.]+)");
	private static final Pattern DATE_FORMAT = Pattern.compile("(?i)^(DATETIME|DATE|MMDDYY|DDMMYY|YYMMDD)[0-9]*\\.[0-9]*$");

	private static final class Handler implements InvocationHandler {
		private final Object _target;
		/** Of a result set: the format of each column read by getObject so far ("" for none). */
		private final java.util.Map<Integer, String> _formats = new java.util.HashMap<Integer, String>();

		Handler(Object target) {
			_target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			Class<?>[] types = method.getParameterTypes();
			if (args != null && args.length > 0 && args[0] instanceof String && types[0] == String.class
					&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch") || name.equals("nativeSQL"))) {
				args[0] = DataServerDialect.toH2((String) args[0]);
				Matcher create = CREATE_TABLE.matcher((String) args[0]);
				if (create.find() && !name.equals("nativeSQL") && !name.equals("addBatch")) {
					// As on the server, a new table replaces one of the same name.
					Connection c = _target instanceof Connection ? (Connection) _target : ((Statement) _target).getConnection();
					try (Statement drop = c.createStatement()) {
						drop.execute("drop table if exists " + create.group(1));
					}
				}
			}
			if (name.equals("unwrap") || name.equals("isWrapperFor")) {
				return method.invoke(_target, args);
			}
			if (args != null && args.length == 2 && types[0] == int.class && _target instanceof PreparedStatement
					&& args[1] instanceof java.util.Date && (name.equals("setTimestamp") || name.equals("setDate") || name.equals("setObject"))) {
				((PreparedStatement) _target).setDouble((Integer) args[0], DataServerFunctions.toServerDateTime(((java.util.Date) args[1]).getTime()));
				return null;
			}
			if (_target instanceof ResultSet && args != null && args.length == 1
					&& (name.equals("getObject") || name.equals("getString") || name.equals("getTimestamp") || name.equals("getDate"))) {
				ResultSet rs = (ResultSet) _target;
				int column = types[0] == int.class ? (Integer) args[0] : rs.findColumn((String) args[0]);
				Object value = rs.getObject(column);
				if (name.equals("getString")) {
					return value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString() : rs.getString(column);
				}
				String format = value instanceof Number ? format(rs, column) : "";
				boolean date = DATE_FORMAT.matcher(format).matches();
				boolean days = date && !format.toUpperCase(java.util.Locale.ROOT).startsWith("DATETIME");
				if (value instanceof Number && (date || !name.equals("getObject"))) {
					long millis = DataServerFunctions.toJavaMillis(((Number) value).doubleValue() * (days ? 86400d : 1d));
					return name.equals("getDate") || name.equals("getObject") && days ? new java.sql.Date(millis) : new Timestamp(millis);
				}
				if (name.equals("getObject")) {
					return value;
				}
			}
			Object result;
			try {
				result = method.invoke(_target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			Class<?> returned = method.getReturnType();
			if (result == null || returned.isPrimitive()) {
				return result;
			}
			if (returned == CallableStatement.class || returned == PreparedStatement.class || returned == Statement.class
					|| returned == ResultSet.class || returned == DatabaseMetaData.class || returned == Connection.class) {
				if (returned == Connection.class || returned == DatabaseMetaData.class) {
					return result == _target ? proxy : returned == Connection.class ? wrap(Connection.class, result) : result;
				}
				return wrap(returned, result);
			}
			return result;
		}

		/** The comment of the table column that a result set column reads ("" for none, e.g. of an expression). */
		private String format(ResultSet rs, int column) throws SQLException {
			String format = _formats.get(column);
			if (format == null) {
				java.sql.ResultSetMetaData md = rs.getMetaData();
				format = "";
				String table = md.getTableName(column);
				if (table != null && !table.isEmpty() && rs.getStatement() != null) {
					try (PreparedStatement p = rs.getStatement().getConnection().prepareStatement(
							"select REMARKS from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = ? and TABLE_NAME = ? and COLUMN_NAME = ?")) {
						p.setString(1, md.getSchemaName(column));
						p.setString(2, table);
						p.setString(3, md.getColumnName(column));
						try (ResultSet r = p.executeQuery()) {
							format = r.next() && r.getString(1) != null ? r.getString(1).trim() : "";
						}
					}
				}
				_formats.put(column, format);
			}
			return format;
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
