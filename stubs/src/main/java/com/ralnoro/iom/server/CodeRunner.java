/* Stand-in for the vendor's compute (workspace) server: CodeRunner, runs the SQL steps of submitted code on H2 and records the other steps. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;
import com.ralnoro.iom.SASIOMDefs.GenericError;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One run of submitted code. The code is cut into statements (quotes and comments kept whole) and
 * macro references (&amp;name) are resolved from SASHELP.VMACRO. PROC SQL statements run on H2
 * (SqlDialect), a SELECT writes its rows to the listing; %LET sets a macro variable, %PUT writes the
 * log, LIBNAME creates the library's schema, OPTIONS sets options. It is no language interpreter:
 * DATA steps and other procedures are recorded and logged as done, not run. SYSCC, SYSERR and
 * SYSERRORTEXT tell the outcome (0, or 8 after an error).
 */
final class CodeRunner {
	private static final Pattern MACRO_REF = Pattern.compile("&([A-Za-z_][A-Za-z0-9_]*)\\.?");
	private static final Pattern FIRST_WORD = Pattern.compile("^\\s*(%?[A-Za-z_][A-Za-z0-9_]*)");
	private static final Pattern CREATE = Pattern.compile("(?i)^\\s*create\\s+(table|view)\\s+([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)?)\\s+as\\b");
	private static final Pattern OUTOBS = Pattern.compile("(?i)\\boutobs\\s*=\\s*(\\d+)");
	private static final int VALUE_PIECE = 200;

	private final Workspace _workspace;
	private final LanguageService _language;
	private final List<Object[]> _events;
	private int _rc;
	/** OUTOBS= of the PROC SQL step: the most rows a query returns or a table gets (0: no limit). */
	private int _outobs;
	private String _errorText = "";

	CodeRunner(Workspace workspace, LanguageService language, List<Object[]> events) {
		_workspace = workspace;
		_language = language;
		_events = events;
	}

	/** Runs the code; returns its return code. */
	int run(String code) throws GenericError {
		List<String> statements = split(code);
		String step = null; // "sql", "data", "proc" or null
		String procName = null;
		boolean noexec = false;
		for (String raw : statements) {
			String stmt = resolve(raw).trim();
			if (stmt.isEmpty()) continue;
			String word = first(stmt);
			if (word.equals("data") || word.equals("proc")) {
				endStep(step, procName);
				procName = word.equals("proc") ? first(stmt.substring(4).trim()) : null;
				step = word.equals("data") ? "data" : "sql".equals(procName) ? "sql" : "proc";
				Matcher outobs = OUTOBS.matcher(stmt);
				_outobs = step.equals("sql") && outobs.find() ? Integer.parseInt(outobs.group(1)) : 0;
				noexec = false;
				if (step.equals("data")) event("DatastepStart", null); else event("ProcStart", procName.toUpperCase(Locale.ROOT));
				continue;
			}
			if (step != null && (word.equals("run") || word.equals("quit"))) {
				if (!(step.equals("sql") && word.equals("run"))) {
					endStep(step, procName);
					step = null;
				}
				continue;
			}
			if ("sql".equals(step)) {
				if (!noexec && !word.equals("reset") && !word.equals("title") && !word.equals("footnote")) {
					noexec = !sql(stmt);
				}
				continue;
			}
			if (step != null) continue; // statements of a step that is recorded only
			global(word, stmt);
		}
		endStep(step, procName);
		setMacro("SYSCC", Integer.toString(_rc));
		setMacro("SYSERR", Integer.toString(_rc));
		setMacro("SYSERRORTEXT", _errorText);
		return _rc;
	}

	private void endStep(String step, String procName) {
		if (step == null) return;
		if (step.equals("data")) {
			note("NOTE: DATA statement recorded by the compute stand-in, not run.");
			event("DatastepComplete", null);
		} else {
			note("NOTE: PROCEDURE " + procName.toUpperCase(Locale.ROOT) + (step.equals("sql") ? " used." : " recorded by the compute stand-in, not run."));
			event("ProcComplete", procName.toUpperCase(Locale.ROOT));
		}
	}

	/** Runs one PROC SQL statement; false after an error. */
	private boolean sql(String stmt) throws GenericError {
		Connection c = _workspace.connection();
		try (Statement s = c.createStatement()) {
			String h2 = SqlDialect.toH2(stmt);
			if (_outobs > 0 && (first(stmt).equals("select") || CREATE.matcher(h2).find())) h2 = h2 + " limit " + _outobs;
			if (first(stmt).equals("select")) {
				try (ResultSet rs = s.executeQuery(h2)) {
					listing(rs);
				}
			} else {
				Matcher create = CREATE.matcher(h2);
				if (create.find()) {
					// As on the server, a new table or view replaces one of the same name.
					s.execute("drop table if exists " + create.group(2));
				}
				int n = s.executeUpdate(h2);
				String w = first(stmt);
				if (w.equals("create")) note("NOTE: " + created(stmt) + " created.");
				else if (w.equals("drop")) note("NOTE: Dropped " + stmt.substring(4).trim() + ".");
				else if (w.equals("insert") || w.equals("update") || w.equals("delete")) note("NOTE: " + n + " rows were affected.");
			}
			return true;
		} catch (SQLException e) {
			error(e.getMessage());
			note("NOTE: PROC SQL set option NOEXEC and will continue to check the syntax of statements.");
			return false;
		}
	}

	private static String created(String stmt) {
		Matcher m = Pattern.compile("(?i)create\\s+(table|view)\\s+(\\S+)").matcher(stmt);
		return m.find() ? (m.group(1).equalsIgnoreCase("view") ? "SQL view " : "Table ") + m.group(2).toUpperCase(Locale.ROOT) : "Object";
	}

	private void listing(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		StringBuilder b = new StringBuilder();
		for (int i = 1; i <= md.getColumnCount(); i++) b.append(i > 1 ? "  " : "").append(md.getColumnLabel(i));
		_language.list(b.toString());
		int rows = 0;
		while (rs.next()) {
			b.setLength(0);
			for (int i = 1; i <= md.getColumnCount(); i++) b.append(i > 1 ? "  " : "").append(rs.getString(i));
			_language.list(b.toString());
			rows++;
		}
		note("NOTE: The query selected " + rows + " rows.");
	}

	/** A global statement. */
	private void global(String word, String stmt) throws GenericError {
		if (word.equals("%let")) {
			int eq = stmt.indexOf('=');
			if (eq < 0) { error("Expecting an =."); return; }
			setMacro(stmt.substring(4, eq).trim(), stmt.substring(eq + 1).trim());
			return;
		}
		if (word.equals("%put")) {
			_language.log(LineType.LineTypeNormal, stmt.substring(4).trim());
			return;
		}
		if (word.equals("libname")) {
			String[] parts = stmt.substring(7).trim().split("\\s+");
			String libref = parts[0].toUpperCase(Locale.ROOT);
			if (parts.length > 1 && parts[1].equalsIgnoreCase("clear")) {
				note("NOTE: Libref " + libref + " has been deassigned.");
			} else {
				try (Statement s = _workspace.connection().createStatement()) {
					s.execute("create schema if not exists \"" + libref.replace("\"", "") + "\"");
					note("NOTE: Libref " + libref + " was successfully assigned.");
				} catch (SQLException e) {
					error(e.getMessage());
					event("GlobalstmtError", stmt);
					return;
				}
			}
		} else if (word.equals("options")) {
			Matcher m = Pattern.compile("([A-Za-z_]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|\\S+)|([A-Za-z_]+)").matcher(stmt.substring(7));
			while (m.find()) {
				if (m.group(1) != null) _workspace.options().put(m.group(1), m.group(2).replaceAll("^['\"]|['\"]$", ""));
				else {
					String o = m.group(3).toUpperCase(Locale.ROOT);
					boolean off = o.startsWith("NO") && o.length() > 2;
					_workspace.options().put(off ? o.substring(2) : o, off ? "0" : "1");
				}
			}
		} else {
			note("NOTE: " + word.toUpperCase(Locale.ROOT) + " statement recorded by the compute stand-in.");
		}
		event("GlobalstmtComplete", stmt);
	}

	private void note(String line) {
		_language.log(line.startsWith("WARNING") ? LineType.LineTypeWarning : LineType.LineTypeNote, line);
	}

	private void error(String message) {
		_rc = 8;
		_errorText = message == null ? "" : message.replace('\n', ' ');
		_language.log(LineType.LineTypeError, "ERROR: " + _errorText);
		event("StepError", null);
	}

	private void event(String operation, Object argument) {
		_events.add(new Object[] { operation, argument });
	}

	private static String first(String stmt) {
		Matcher m = FIRST_WORD.matcher(stmt);
		return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
	}

	/** Replaces each known macro reference by its value (unknown ones stay, as the server leaves them). */
	private String resolve(String stmt) throws GenericError {
		if (stmt.indexOf('&') < 0) return stmt;
		Matcher m = MACRO_REF.matcher(stmt);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String v = getMacro(m.group(1));
			m.appendReplacement(b, Matcher.quoteReplacement(v == null ? m.group() : v));
		}
		m.appendTail(b);
		return b.toString();
	}

	private String getMacro(String name) throws GenericError {
		try (PreparedStatement ps = _workspace.connection().prepareStatement("select VALUE from SASHELP.VMACRO where NAME = ? order by OFFSET")) {
			ps.setString(1, name.toUpperCase(Locale.ROOT));
			StringBuilder b = null;
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) (b == null ? (b = new StringBuilder()) : b).append(rs.getString(1));
			}
			return b == null ? null : b.toString();
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
	}

	/** Stores a macro variable in SASHELP.VMACRO, in pieces of 200 characters (OFFSET 0, 200, ...). */
	private void setMacro(String name, String value) throws GenericError {
		String key = name.toUpperCase(Locale.ROOT);
		Connection c = _workspace.connection();
		try (PreparedStatement del = c.prepareStatement("delete from SASHELP.VMACRO where NAME = ?");
				PreparedStatement ins = c.prepareStatement("insert into SASHELP.VMACRO (SCOPE, NAME, OFFSET, VALUE) values ('GLOBAL', ?, ?, ?)")) {
			del.setString(1, key);
			del.executeUpdate();
			int off = 0;
			do {
				ins.setString(1, key);
				ins.setDouble(2, off);
				ins.setString(3, value.substring(off, Math.min(value.length(), off + VALUE_PIECE)));
				ins.executeUpdate();
				off += VALUE_PIECE;
			} while (off < value.length());
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
	}

	/** Cuts code into statements at semicolons outside quotes; comments are dropped. */
	static List<String> split(String code) {
		List<String> out = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		int n = code.length();
		for (int i = 0; i < n; i++) {
			char ch = code.charAt(i);
			if (ch == '/' && i + 1 < n && code.charAt(i + 1) == '*') {
				int end = code.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 1;
				cur.append(' ');
			} else if (ch == '\'' || ch == '"') {
				int end = i + 1;
				while (end < n && !(code.charAt(end) == ch && (end + 1 >= n || code.charAt(end + 1) != ch))) end += code.charAt(end) == ch ? 2 : 1;
				cur.append(code, i, Math.min(n, end + 1));
				i = end;
			} else if (ch == ';') {
				String s = cur.toString().trim();
				if (!s.isEmpty() && !s.startsWith("*")) out.add(s);
				cur.setLength(0);
			} else {
				cur.append(ch);
			}
		}
		String s = cur.toString().trim();
		if (!s.isEmpty() && !s.startsWith("*")) out.add(s);
		return out;
	}
}
