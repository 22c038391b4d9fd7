/* Stand-in for the workspace framework's WsAppServer, the connection to the application (compute) server: it records the code it is submitted and keeps its log, and runs the SQL it is given on H2 (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.rio.MVAResultSet;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The application server of a wizard or tool. Each library (libref) is a schema of the H2 database
 * named by the system property {@link #URL_PROPERTY}; WORK is one more schema.
 * <p>
 * Submitted code is echoed into the log. Of its steps, PROC SQL statements run on H2, LIBNAME
 * creates the library's schema and PROC CONTENTS ... OUT= writes the column list of a table (or of
 * all tables, _ALL_) into its output table. The stand-in is no language interpreter: every other step
 * is logged as recorded, not run.
 */
public class WsAppServer implements AppServer
{
	/** System property naming the JDBC URL of the H2 database the server runs on. */
	public static final String URL_PROPERTY = "com.ralnoro.workspace.appserver.url";
	private static final String DEFAULT_URL = "jdbc:h2:mem:appserver;DB_CLOSE_DELAY=-1";

	private static final Pattern OBS = Pattern.compile("\\(\\s*obs\\s*=\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern OUTOBS = Pattern.compile("(?i)\\boutobs\\s*=\\s*(\\d+)");
	private static final Pattern OPTION = Pattern.compile("(?i)\\b(data|out)\\s*=\\s*([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)?)");

	private final String m_url;
	private Connection m_conn;
	private boolean m_bCodeSession;
	private final StringBuilder m_log = new StringBuilder();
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
			log("ERROR: " + e.getMessage());
			throw new WsAppServerFailException(e.getMessage(), e);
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
				m_conn.close();
			}
			catch (SQLException e)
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
		List<String> stmts = split(code);
		for (int i = 0; i < stmts.size(); i++)
		{
			String stmt = stmts.get(i);
			String word = firstWord(stmt);
			String rest = stmt.substring(word.length()).trim();
			if (word.equals("proc") && firstWord(rest).equals("sql"))
			{
				Matcher outobs = OUTOBS.matcher(rest);
				String limit = outobs.find() ? " LIMIT " + outobs.group(1) : "";
				for (i++; i < stmts.size() && !firstWord(stmts.get(i)).equals("quit"); i++)
				{
					String w = firstWord(stmts.get(i));
					if (!execute(toH2(stmts.get(i)) + (w.equals("create") || w.equals("select") ? limit : "")))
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
			else if (word.equals("data") || word.equals("proc"))
			{
				int end = skipToRun(stmts, i);
				log("NOTE: Step \"" + stmt.trim() + "\" recorded; this server does not run it.");
				i = end;
			}
			else if (stmt.trim().length() > 0)
			{
				log("NOTE: Statement \"" + stmt.trim() + "\" recorded.");
			}
		}
		return errors;
	}

	/** PROC CONTENTS DATA=lib.member|lib._ALL_ OUT=lib.table: one row per column of the member(s). */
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
		String mem = data.substring(data.indexOf('.') + 1).toUpperCase(Locale.ROOT);
		String outName = out.indexOf('.') < 0 ? "WORK." + out : out;
		if (!execute("DROP TABLE IF EXISTS " + outName, false)
				|| !execute("CREATE TABLE " + outName + " (LIBNAME VARCHAR(8), MEMNAME VARCHAR(128), NAME VARCHAR(128), TYPE INT, LENGTH INT, VARNUM INT, LABEL VARCHAR(256), FORMAT VARCHAR(32), FORMATL INT, FORMATD INT, INFORMAT VARCHAR(32))", false))
			return false;
		String query = "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_SCALE, ORDINAL_POSITION, REMARKS"
				+ " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND (TABLE_NAME = ? OR ? = '_ALL_') ORDER BY TABLE_NAME, ORDINAL_POSITION";
		int rows = 0;
		try (PreparedStatement q = m_conn.prepareStatement(query);
				PreparedStatement ins = m_conn.prepareStatement("INSERT INTO " + outName + " VALUES (?,?,?,?,?,?,?,?,?,?,?)"))
		{
			q.setString(1, lib);
			q.setString(2, mem);
			q.setString(3, mem);
			try (ResultSet rs = q.executeQuery())
			{
				while (rs.next())
				{
					String type = rs.getString(3).toUpperCase(Locale.ROOT);
					boolean chr = type.contains("CHAR") || type.contains("CLOB");
					int len = chr ? (int)Math.min(rs.getLong(4), 32767) : 8;
					ins.setString(1, lib);
					ins.setString(2, rs.getString(1));
					ins.setString(3, rs.getString(2));
					ins.setInt(4, chr ? 2 : 1);
					ins.setInt(5, len);
					ins.setInt(6, rs.getInt(6));
					ins.setString(7, rs.getString(7) == null ? "" : rs.getString(7));
					ins.setString(8, chr ? "$" : "");
					ins.setInt(9, chr ? len : 0);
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
		if (rows == 0)
		{
			log("ERROR: File " + data.toUpperCase(Locale.ROOT) + " does not exist.");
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
			log("ERROR: " + e.getMessage());
			return false;
		}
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

	/** Splits code into statements at semicolons outside quotes. */
	private static List<String> split(String code)
	{
		List<String> list = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		char quote = 0;
		for (int i = 0; i < code.length(); i++)
		{
			char c = code.charAt(i);
			if (quote != 0)
			{
				if (c == quote)
					quote = 0;
			}
			else if (c == '\'' || c == '"')
				quote = c;
			else if (c == ';')
			{
				list.add(cur.toString());
				cur.setLength(0);
				continue;
			}
			cur.append(c);
		}
		if (cur.toString().trim().length() > 0)
			list.add(cur.toString());
		return list;
	}

	/**
	 * Translates the server's SQL dialect to H2: name literals 'x'n become quoted names, strings in
	 * double quotes become strings in single quotes, the
	 * mnemonic operators (eq, ne, gt, lt, ge, le) become symbols, x contains 'text' becomes a LIKE,
	 * upcase/lowcase become UPPER/LOWER, an (obs=n) data set option becomes a row limit, and a
	 * trailing semicolon is dropped.
	 */
	static String toH2(String sql)
	{
		String s = sql.trim();
		while (s.endsWith(";"))
			s = s.substring(0, s.length() - 1).trim();
		String limit = null;
		Matcher m = OBS.matcher(s);
		if (m.find())
		{
			limit = m.group(1);
			s = m.replaceAll(" ");
		}
		StringBuilder out = new StringBuilder(s.length() + 16);
		boolean contains = false;
		for (int i = 0; i < s.length();)
		{
			char c = s.charAt(i);
			if (c == '\'' || c == '"')
			{
				int j = i + 1;
				while (j < s.length())
				{
					if (s.charAt(j) == c && j + 1 < s.length() && s.charAt(j + 1) == c)
						j += 2; // doubled quote inside the literal
					else if (s.charAt(j) == c)
						break;
					else
						j++;
				}
				String lit = s.substring(i, Math.min(j + 1, s.length()));
				if (j + 1 < s.length() && Character.toLowerCase(s.charAt(j + 1)) == 'n'
						&& (j + 2 >= s.length() || !Character.isLetterOrDigit(s.charAt(j + 2))))
				{
					out.append('"').append(lit.substring(1, lit.length() - 1).replace(String.valueOf(c) + c, String.valueOf(c)).replace("\"", "\"\"")).append('"');
					i = j + 2;
				}
				else if (contains && c == '\'')
				{
					// x contains 'text' -> x LIKE '%text%' (with % and _ of the text escaped)
					String text = lit.substring(1, lit.length() - 1).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
					out.append("'%").append(text).append("%' ESCAPE '\\'");
					i = j + 1;
				}
				else if (c == '"')
				{
					// a string in double quotes -> the same string in single quotes
					out.append('\'').append(lit.substring(1, Math.max(1, lit.length() - 1)).replace("\"\"", "\"").replace("'", "''")).append('\'');
					i = j + 1;
				}
				else
				{
					out.append(lit);
					i = j + 1;
				}
				contains = false;
			}
			else if (Character.isLetter(c) || c == '_')
			{
				int j = i;
				while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'))
					j++;
				String word = s.substring(i, j);
				boolean qualified = (i > 0 && s.charAt(i - 1) == '.') || (j < s.length() && s.charAt(j) == '.');
				String op = qualified ? null : operator(word.toLowerCase(Locale.ROOT));
				contains = op != null && op.equals("LIKE") && word.equalsIgnoreCase("contains");
				out.append(op != null ? op : word);
				i = j;
			}
			else
			{
				out.append(c);
				i++;
			}
		}
		if (limit != null)
			out.append(" LIMIT ").append(limit);
		return out.toString();
	}

	private static String operator(String word)
	{
		switch (word)
		{
			case "eq": return "=";
			case "ne": return "<>";
			case "gt": return ">";
			case "lt": return "<";
			case "ge": return ">=";
			case "le": return "<=";
			case "contains": return "LIKE";
			case "upcase": return "UPPER";
			case "lowcase": return "LOWER";
			default: return null;
		}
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
