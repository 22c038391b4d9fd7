/* Stand-in for the workspace framework's WsAppServer, the connection to the application (compute) server: it records the code it is submitted and keeps its log, and runs the SQL it is given on H2 (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.server.CodeRunner;
import com.ralnoro.iom.server.SqlDialect;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.rio.MVAResultSet;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The application server of a wizard or tool. Each library (libref) is a schema of the H2 database
 * named by the system property {@link #URL_PROPERTY}; WORK is one more schema.
 * <p>
 * Submitted code is echoed into the log. %LET statements and DATA steps (one of constant assignments writes
 * them as the one row of its output table) run on a workspace of the compute stand-in on the same database
 * ({@link CodeRunner}), which keeps the macro variables and resolves the references to them (&amp;name,
 * &amp;name.) in a statement. Of the other steps, PROC SQL statements run on H2, LIBNAME creates the library's
 * schema and PROC CONTENTS ... OUT= writes the column list of a table (or of all tables of a library, _ALL_)
 * into its output table. The stand-in is no language interpreter: every other step is logged as recorded, not
 * run. SQL goes through the compute stand-in's {@link SqlDialect}; an (obs=n) data set option becomes a row
 * limit. A missing table is reported as the server reports it (File LIB.TABLE.DATA does not exist).
 */
public class WsAppServer implements AppServer
{
	/** System property naming the JDBC URL of the H2 database the server runs on. */
	public static final String URL_PROPERTY = "com.ralnoro.workspace.appserver.url";
	private static final String DEFAULT_URL = "jdbc:h2:mem:appserver;DB_CLOSE_DELAY=-1";

	private static final Pattern OBS = Pattern.compile("\\(\\s*obs\\s*=\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern OUTOBS = Pattern.compile("(?i)\\boutobs\\s*=\\s*(\\d+)");
	private static final Pattern OPTION = Pattern.compile("(?i)\\b(data|out)\\s*=\\s*([A-Za-z_][A-Za-z0-9_]*(?:\\.(?:[A-Za-z_][A-Za-z0-9_]*|'(?:[^']|'')*'n))?)");
	private static final Pattern NOT_FOUND = Pattern.compile("^Table \"([^\"]+)\" not found");

	private final String m_url;
	private Connection m_conn;
	private boolean m_bCodeSession;
	private final StringBuilder m_log = new StringBuilder();
	/** The compute stand-in's workspace on this server's database, with a connection of its own. */
	private com.ralnoro.iom.server.Workspace m_workspace;
	private int m_iLine;
	private int m_iStatus;

	public WsAppServer()
	{
		this(System.getProperty(URL_PROPERTY, DEFAULT_URL));
	}

	public WsAppServer(String url)
	{
		m_url = url;
	}

	public void openSASCodeSession() throws WsAppServerFailException
	{
		connect();
		m_bCodeSession = true;
	}

	public boolean isSASCodeSessionOpen()
	{
		return m_bCodeSession && isSQLConnectionOpen();
	}

	public void openSQLConnection() throws WsAppServerFailException
	{
		connect();
	}

	public boolean isSQLConnectionOpen()
	{
		try
		{
			return m_conn != null && !m_conn.isClosed();
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	public Connection getSQLConnection()
	{
		return m_conn;
	}

	/** @return the log of everything submitted so far. */
	public String getLog()
	{
		return m_log.toString();
	}

	public int getStatus()
	{
		return m_iStatus;
	}

	public void submitSrc(String source) throws AppServerException
	{
		connect();
		m_iStatus = run(source);
	}

	/**
	 * Submits code.
	 * @throws WsAppServerCodeException when a step logged an error.
	 */
	public void submitSASCode(String code) throws WsAppServerFailException, WsAppServerCodeException
	{
		connect();
		m_iStatus = run(code);
		if (m_iStatus > 0)
			throw new WsAppServerCodeException(lastError());
	}

	/**
	 * Runs one query and returns its rows.
	 */
	public MVAResultSet submitSQLStatement(String sql) throws WsAppServerFailException
	{
		connect();
		echo(sql);
		try
		{
			Statement stmt = m_conn.createStatement();
			ResultSet rs = stmt.executeQuery(toH2(sql));
			m_iStatus = 0;
			return new MVAResultSet(rs);
		}
		catch (SQLException e)
		{
			m_iStatus = 1;
			log("ERROR: " + message(e, sql));
			throw new WsAppServerFailException(message(e, sql), e);
		}
	}

	/**
	 * Assigns the library's libref: its schema is created if it does not exist.
	 */
	public void assignLibref(SASLibrary library) throws WsAppServerFailException, WsAppServerLibraryException, RemoteException
	{
		String libref = library.getLibref();
		if (libref == null || !libref.matches("[A-Za-z_][A-Za-z0-9_]{0,7}"))
			throw new WsAppServerLibraryException("Invalid libref: " + libref);
		connect();
		echo("libname " + libref + ";");
		if (!execute("CREATE SCHEMA IF NOT EXISTS " + libref.toUpperCase(Locale.ROOT), false))
			throw new WsAppServerLibraryException(lastError());
		log("NOTE: Libref " + libref.toUpperCase(Locale.ROOT) + " was successfully assigned.");
	}

	/**
	 * Clears a libref. The library's tables stay in the database.
	 */
	public void clearLibref(String libref) throws WsAppServerFailException
	{
		connect();
		echo("libname " + libref + " clear;");
		log("NOTE: Libref " + libref.toUpperCase(Locale.ROOT) + " has been deassigned.");
	}

	/** Closes the connection. The log is kept. */
	public void dispose()
	{
		m_bCodeSession = false;
		if (m_conn != null)
		{
			try
			{
				m_workspace.Close();
				m_conn.close();
			}
			catch (SQLException | GenericError e)
			{
				log("WARNING: " + e.getMessage());
			}
			m_conn = null;
		}
	}

	private void connect() throws WsAppServerFailException
	{
		if (isSQLConnectionOpen())
			return;
		try
		{
			m_conn = DriverManager.getConnection(m_url, System.getProperty(URL_PROPERTY + ".user", "sa"), System.getProperty(URL_PROPERTY + ".password", ""));
			try (Statement s = m_conn.createStatement())
			{
				s.execute("CREATE SCHEMA IF NOT EXISTS WORK");
			}
			m_workspace = new com.ralnoro.iom.server.Workspace("WsAppServer", m_url);
			log("NOTE: Connected to " + m_url + ".");
		}
		catch (SQLException e)
		{
			m_conn = null;
			throw new WsAppServerFailException(e.getMessage(), e);
		}
	}

	/** Runs the steps of a program; returns the number of errors logged. */
	private int run(String code)
	{
		echo(code);
		int errors = 0;
		List<String> stmts = CodeRunner.split(code);
		for (int i = 0; i < stmts.size(); i++)
		{
			String stmt = CodeRunner.resolve(m_workspace, stmts.get(i));
			String word = firstWord(stmt);
			String rest = stmt.substring(word.length()).trim();
			if (word.equals("proc") && firstWord(rest).equals("sql"))
			{
				Matcher outobs = OUTOBS.matcher(rest);
				String limit = outobs.find() ? " LIMIT " + outobs.group(1) : "";
				for (i++; i < stmts.size() && !firstWord(stmts.get(i)).equals("quit"); i++)
				{
					String w = firstWord(stmts.get(i));
					if (!execute(toH2(CodeRunner.resolve(m_workspace, stmts.get(i))) + (w.equals("create") || w.equals("select") ? limit : "")))
						errors++;
				}
			}
			else if (word.equals("proc") && firstWord(rest).equals("contents"))
			{
				if (!contents(rest))
					errors++;
				i = skipToRun(stmts, i);
			}
			else if (word.equals("libname"))
			{
				String[] parts = rest.split("\\s+");
				if (parts.length > 0 && parts[0].matches("[A-Za-z_][A-Za-z0-9_]*")
						&& !(parts.length > 1 && parts[1].equalsIgnoreCase("clear")))
				{
					if (execute("CREATE SCHEMA IF NOT EXISTS " + parts[0].toUpperCase(Locale.ROOT), false))
						log("NOTE: Libref " + parts[0].toUpperCase(Locale.ROOT) + " was successfully assigned.");
					else
						errors++;
				}
			}
			else if (word.equals("%let") || word.equals("data"))
			{
				int end = word.equals("data") ? Math.min(skipToRun(stmts, i), stmts.size() - 1) : i;
				errors += submit(String.join(";\n", stmts.subList(i, end + 1)) + ";");
				i = end;
			}
			else if (word.equals("proc"))
			{
				log("NOTE: Step \"" + stmt.trim() + "\" recorded; this server does not run it.");
				i = skipToRun(stmts, i);
			}
			else if (stmt.trim().length() > 0)
			{
				log("NOTE: Statement \"" + stmt.trim() + "\" recorded.");
			}
		}
		return errors;
	}

	/** Runs code on the workspace ({@link CodeRunner}); its log but the echoed code joins this log. @return the number of errors */
	private int submit(String code)
	{
		StringSeqHolder lines = new StringSeqHolder();
		LineTypeSeqHolder types = new LineTypeSeqHolder();
		int errors = 0;
		try
		{
			m_workspace.LanguageService().Submit(code);
			m_workspace.LanguageService().FlushLogLines(Integer.MAX_VALUE, new CarriageControlSeqHolder(), types, lines);
		}
		catch (GenericError e)
		{
			log("ERROR: " + e.getMessage());
			return 1;
		}
		for (int i = 0; i < lines.value.length; i++)
		{
			if (types.value[i] != LineType.LineTypeSource)
				log(lines.value[i]);
			errors += types.value[i] == LineType.LineTypeError ? 1 : 0;
		}
		return errors;
	}

	/** PROC CONTENTS DATA=lib.member|lib.'name'n|lib._ALL_ OUT=lib.table: one row per column of the member(s). */
	private boolean contents(String options)
	{
		String data = null;
		String out = null;
		Matcher m = OPTION.matcher(options);
		while (m.find())
		{
			if (m.group(1).equalsIgnoreCase("data"))
				data = m.group(2);
			else
				out = m.group(2);
		}
		if (data == null || out == null || data.indexOf('.') < 0)
		{
			log("ERROR: PROC CONTENTS needs DATA=library.member and OUT=.");
			return false;
		}
		String lib = data.substring(0, data.indexOf('.')).toUpperCase(Locale.ROOT);
		String mem = data.substring(data.indexOf('.') + 1);
		// a name literal keeps its case; another name is upper case in H2
		mem = mem.startsWith("'") ? mem.substring(1, mem.length() - 2).replace("''", "'") : mem.toUpperCase(Locale.ROOT);
		boolean all = mem.equals("_ALL_");
		String outName = out.indexOf('.') < 0 ? "WORK." + out : out;
		if (!execute("DROP TABLE IF EXISTS " + outName, false)
				|| !execute("CREATE TABLE " + outName + " (LIBNAME VARCHAR(8), MEMNAME VARCHAR(128), NAME VARCHAR(128), TYPE INT, LENGTH INT, VARNUM INT, LABEL VARCHAR(256), FORMAT VARCHAR(32), FORMATL INT, FORMATD INT, INFORMAT VARCHAR(32))", false))
			return false;
		String query = "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_SCALE, ORDINAL_POSITION, REMARKS, NUMERIC_PRECISION, NUMERIC_PRECISION_RADIX, DECLARED_NUMERIC_PRECISION"
				+ " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND (TABLE_NAME = ? OR ?) ORDER BY TABLE_NAME, ORDINAL_POSITION";
		int rows = 0;
		try (PreparedStatement q = m_conn.prepareStatement(query);
				PreparedStatement ins = m_conn.prepareStatement("INSERT INTO " + outName + " VALUES (?,?,?,?,?,?,?,?,?,?,?)"))
		{
			q.setString(1, lib);
			q.setString(2, mem);
			q.setBoolean(3, all);
			try (ResultSet rs = q.executeQuery())
			{
				while (rs.next())
				{
					String type = rs.getString(3).toUpperCase(Locale.ROOT);
					boolean chr = type.contains("CHAR") || type.contains("CLOB");
					int len = chr ? (int)Math.min(rs.getLong(4), 32767) : 8;
					// the format's width is the column's precision in decimal digits (none for a decimal column declared without one)
					int digits = rs.getInt(9) == 2 ? (int)Math.ceil(rs.getInt(8) * Math.log10(2)) : rs.getInt(10);
					ins.setString(1, lib);
					ins.setString(2, rs.getString(1));
					ins.setString(3, rs.getString(2));
					ins.setInt(4, chr ? 2 : 1);
					ins.setInt(5, len);
					ins.setInt(6, rs.getInt(6));
					ins.setString(7, rs.getString(7) == null ? "" : rs.getString(7));
					ins.setString(8, chr ? "$" : "");
					ins.setInt(9, chr ? len : digits);
					ins.setInt(10, chr ? 0 : rs.getInt(5));
					ins.setString(11, "");
					ins.executeUpdate();
					rows++;
				}
			}
		}
		catch (SQLException e)
		{
			log("ERROR: " + e.getMessage());
			return false;
		}
		if (rows == 0 && !all)
		{
			log("ERROR: File " + lib + "." + mem + " does not exist.");
			return false;
		}
		log("NOTE: The data set " + outName.toUpperCase(Locale.ROOT) + " has " + rows + " observations.");
		return true;
	}

	private boolean execute(String sql)
	{
		return execute(sql, true);
	}

	/** Runs a statement; logs its outcome when asked, an error always. */
	private boolean execute(String sql, boolean bLog)
	{
		try (Statement s = m_conn.createStatement())
		{
			boolean rows = s.execute(sql);
			if (bLog)
				log(rows ? "NOTE: The query returned rows." : "NOTE: " + Math.max(s.getUpdateCount(), 0) + " rows affected.");
			return true;
		}
		catch (SQLException e)
		{
			log("ERROR: " + message(e, sql));
			return false;
		}
	}

	/** H2's message of a failed statement; for a missing table the server's: File LIB.TABLE.DATA does not exist. */
	private static String message(SQLException e, String sql)
	{
		Matcher table = NOT_FOUND.matcher(String.valueOf(e.getMessage()));
		if (!table.find())
			return e.getMessage();
		Matcher lib = Pattern.compile("(?i)\\b([A-Za-z_][A-Za-z0-9_]*)\\.\"?" + Pattern.quote(table.group(1)) + "\\b").matcher(sql);
		return "File " + (lib.find() ? lib.group(1).toUpperCase(Locale.ROOT) : "WORK") + "." + table.group(1) + ".DATA does not exist.";
	}

	private static int skipToRun(List<String> stmts, int i)
	{
		for (int j = i + 1; j < stmts.size(); j++)
		{
			String w = firstWord(stmts.get(j));
			if (w.equals("run") || w.equals("quit"))
				return j;
			if (w.equals("data") || w.equals("proc"))
				return j - 1;
		}
		return stmts.size();
	}

	private static String firstWord(String stmt)
	{
		Matcher m = Pattern.compile("^\\s*(%?[A-Za-z_][A-Za-z0-9_]*)").matcher(stmt);
		return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
	}

	/** The server's SQL in H2's dialect ({@link SqlDialect}); an (obs=n) data set option becomes a row limit. */
	private static String toH2(String sql)
	{
		String s = sql.trim();
		while (s.endsWith(";"))
			s = s.substring(0, s.length() - 1).trim();
		Matcher m = OBS.matcher(s);
		String limit = m.find() ? " LIMIT " + m.group(1) : "";
		return SqlDialect.toH2(m.replaceAll(" ")) + limit;
	}

	private String lastError()
	{
		int i = m_log.lastIndexOf("\nERROR: ");
		return i < 0 ? "ERROR" : m_log.substring(i + 1, m_log.indexOf("\n", i + 1) < 0 ? m_log.length() : m_log.indexOf("\n", i + 1));
	}

	private void echo(String code)
	{
		for (String line : code.split("\n", -1))
			if (line.trim().length() > 0)
				m_log.append(++m_iLine).append("    ").append(line).append('\n');
	}

	private void log(String line)
	{
		m_log.append(line).append('\n');
	}
}
