/* Stand-in for the vendor's compute (workspace) server: CodeRunner, runs the SQL steps of submitted code on H2 and records the other steps. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.ClassifierMap;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIServerRepository;
import com.ralnoro.services.storedprocess.metadata.StoredProcess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One run of submitted code. The code is cut into statements (quotes and comments kept whole) and
 * macro references (&amp;name) are resolved from SASHELP.VMACRO. PROC SQL statements run on H2
 * (SqlDialect), a SELECT writes its rows to the listing; %LET sets a macro variable, %PUT writes the
 * log, LIBNAME creates the library's schema, OPTIONS sets options, %INCLUDE "file" runs the code of the file
 * (a file of the machine, else a class path resource of that name, with or without ".sas"; with neither it is
 * recorded only). A SELECT ... INTO
 * :name, ... sets macro variables from its first row (trimmed) instead of writing the listing. A %MACRO definition is kept until
 * %MEND and its body runs when it is called (%name; or %name(args);) with the parameters as local
 * macro variables (%LOCAL adds more); %IF cond %THEN (%DO; ... %END; or one statement) with %ELSE
 * compares resolved values (= EQ NE ^= GT LT GE LE &gt; &lt; &gt;= &lt;=, as numbers when both are);
 * a statement that resolves to a macro call (&amp;name;) calls it;
 * %SYSFUNC knows OPEN, VARNUM and CLOSE of a table; %STR(x) and %NRSTR(x) give x. SQLOBS is the row count of
 * the last query or change. FILENAME ref CATALOG "lib.cat.name.type" assigns a fileref to a catalog entry
 * (see {@link DataStep}), FILENAME ref CLEAR drops it; a DATA _NULL_ or DATA table step of the kinds DataStep knows (catalog
 * entries read line by line, a table's rows with SET, LENGTH and assignments) is run, and PROC STP runs the stored process at its
 * PROGRAM= path in the metadata server's folders (see {@link #storedProcess}). It
 * is no language interpreter: other DATA steps and other procedures are
 * recorded and logged as done, not run. SYSCC, SYSERR and SYSERRORTEXT tell the outcome (0, or 8
 * after an error).
 */
public final class CodeRunner {
	private static final Pattern MACRO_REF = Pattern.compile("&([A-Za-z_][A-Za-z0-9_]*)\\.?");
	private static final Pattern FIRST_WORD = Pattern.compile("^\\s*(%?[A-Za-z_][A-Za-z0-9_]*)");
	private static final Pattern CREATE = Pattern.compile("(?i)^\\s*create\\s+(table|view)\\s+([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)?)\\s+as\\b");
	private static final Pattern OUTOBS = Pattern.compile("(?i)\\boutobs\\s*=\\s*(\\d+)");
	private static final int VALUE_PIECE = 200;
	static final Pattern CONDITION = Pattern.compile("(?i)^(.*?)\\s*(\\^=|~=|<=|>=|=|<|>|\\bne\\b|\\beq\\b|\\bgt\\b|\\blt\\b|\\bge\\b|\\ble\\b)\\s*(.*)$");
	private static final Pattern OPENS_DO = Pattern.compile("(?is)(^%do\\b.*|.*%(then|else)\\s+%do)");
	private static final Pattern STR = Pattern.compile("(?i)%(?:nr)?str\\(((?:%.|[^()%])*)\\)");
	private static final Pattern MARK = Pattern.compile("%([%()'\"])");
	private static final Pattern FILENAME = Pattern.compile("(?is)^filename\\s+([A-Za-z_][A-Za-z0-9_]*)\\s+(?:catalog\\s+(['\"])(.*)\\2|(clear))$");
	private static final Pattern DATA_STEP = Pattern.compile("(?i)^data\\s+(_null_|[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)?)$");
	private static final Pattern PROGRAM = Pattern.compile("(?i)\\bprogram\\s*=\\s*('(?:[^']|'')*'|\"(?:[^\"]|\"\")*\")");
	private static final Pattern PARAMETER = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*('(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|[^\\s'\"]+)");
	private static final Pattern INTO = Pattern.compile("(?i)\\binto\\s+(:\\s*[A-Za-z_][A-Za-z0-9_]*(?:\\s*,\\s*:\\s*[A-Za-z_][A-Za-z0-9_]*)*)\\s+(?=from\\b)");

	private final Workspace _workspace;
	private final LanguageService _language;
	private final List<Object[]> _events;
	private int _rc;
	/** OUTOBS= of the PROC SQL step: the most rows a query returns or a table gets (0: no limit). */
	private int _outobs;
	private String _errorText = "";
	private String _step; // "sql", "data", "proc" or null
	private String _procName;
	private boolean _noexec;
	/** The statements of the running DATA step (DATA _NULL_ or DATA table), or of the running PROC STP step from its PROC statement on (null for another step). */
	private List<String> _data;
	/** The table the running DATA step writes (null for DATA _NULL_). */
	private String _dataOut;
	/** The macros defined by the code: name (lower case) -> parameters, body statements. */
	private final Map<String, List<String>[]> _macros = new HashMap<String, List<String>[]>();
	/** The local macro variables of the running macro calls, innermost first. */
	private final Deque<Map<String, String>> _scopes = new ArrayDeque<Map<String, String>>();
	/** The tables opened by %SYSFUNC(OPEN(...)): id -> schema, table. */
	private final Map<String, String[]> _open = new HashMap<String, String[]>();
	private int _lastId;

	CodeRunner(Workspace workspace, LanguageService language, List<Object[]> events) {
		_workspace = workspace;
		_language = language;
		_events = events;
	}

	/** Runs the code; returns its return code. */
	int run(String code) throws GenericError {
		exec(split(code));
		endStep(_step, _procName);
		setMacro("SYSCC", Integer.toString(_rc));
		setMacro("SYSERR", Integer.toString(_rc));
		setMacro("SYSERRORTEXT", _errorText);
		return _rc;
	}

	/** Runs statements; macro definitions, calls and %IF are taken before their text is resolved. */
	private void exec(List<String> statements) throws GenericError {
		for (int i = 0; i < statements.size(); i++) {
			String raw = statements.get(i).trim();
			String word = first(raw);
			if (word.equals("%macro")) {
				i = define(statements, i);
			} else if (word.equals("%if")) {
				i = conditional(statements, i);
			} else if (word.startsWith("%") && _macros.containsKey(word.substring(1))) {
				call(_macros.get(word.substring(1)), raw.substring(word.length()).trim());
			} else {
				statement(raw);
			}
		}
	}

	/** Keeps the macro defined at statements[at] until its %MEND; returns the index of the %MEND. */
	@SuppressWarnings("unchecked")
	private int define(List<String> statements, int at) {
		String header = statements.get(at).trim().substring(6).trim();
		int paren = header.indexOf('(');
		String name = (paren < 0 ? header : header.substring(0, paren)).trim().toLowerCase(Locale.ROOT);
		List<String> params = new ArrayList<String>();
		if (paren >= 0) {
			for (String p : args(header.substring(paren))) params.add(p.trim());
		}
		int depth = 1, end = at + 1;
		for (; end < statements.size(); end++) {
			String w = first(statements.get(end));
			if (w.equals("%macro")) depth++;
			else if (w.equals("%mend") && --depth == 0) break;
		}
		_macros.put(name, new List[] { params, new ArrayList<String>(statements.subList(at + 1, Math.min(end, statements.size()))) });
		return end;
	}

	/** Runs a macro's body with its parameters (positional, or name=default / name=value) bound. */
	private void call(List<String>[] macro, String argText) throws GenericError {
		Map<String, String> scope = new HashMap<String, String>();
		List<String> positional = new ArrayList<String>();
		for (String p : macro[0]) {
			int eq = p.indexOf('=');
			if (eq < 0) positional.add(p.toUpperCase(Locale.ROOT));
			scope.put((eq < 0 ? p : p.substring(0, eq)).trim().toUpperCase(Locale.ROOT), eq < 0 ? "" : p.substring(eq + 1).trim());
		}
		int n = 0;
		for (String a : argText.startsWith("(") ? args(resolve(argText)) : new ArrayList<String>()) {
			Matcher kw = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*=(.*)$", Pattern.DOTALL).matcher(a);
			if (kw.find() && scope.containsKey(kw.group(1).toUpperCase(Locale.ROOT))) scope.put(kw.group(1).toUpperCase(Locale.ROOT), kw.group(2).trim());
			else if (n < positional.size()) scope.put(positional.get(n++), a.trim());
		}
		_scopes.push(scope);
		try {
			exec(macro[1]);
		} finally {
			_scopes.pop();
		}
	}

	/** The comma-separated arguments inside the parentheses that start text. */
	private static List<String> args(String text) {
		List<String> out = new ArrayList<String>();
		int depth = 0, from = 1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(') depth++;
			else if ((c == ')' && --depth == 0) || (c == ',' && depth == 1)) {
				if (i > from || c == ',' || !out.isEmpty()) out.add(text.substring(from, i));
				from = i + 1;
				if (c == ')') break;
			}
		}
		return out;
	}

	/** %IF at statements[at] with its %THEN and %ELSE parts; returns the index of its last statement. */
	private int conditional(List<String> statements, int at) throws GenericError {
		String stmt = statements.get(at).trim();
		int then = stmt.toLowerCase(Locale.ROOT).indexOf("%then");
		if (then < 0) {
			error("Expected %THEN clause to be found.");
			return at;
		}
		String action = stmt.substring(then + 5).trim();
		int end = at;
		List<String> yes;
		if (action.equalsIgnoreCase("%do")) {
			end = block(statements, at + 1);
			yes = statements.subList(at + 1, Math.min(end, statements.size()));
		} else {
			yes = split(unquote(action));
		}
		List<String> no = new ArrayList<String>();
		if (end + 1 < statements.size() && first(statements.get(end + 1)).equals("%else")) {
			String other = statements.get(++end).trim().substring(5).trim();
			if (other.equalsIgnoreCase("%do")) {
				int from = end + 1;
				end = block(statements, from);
				no = statements.subList(from, Math.min(end, statements.size()));
			} else {
				no = split(unquote(other));
			}
		}
		exec(new ArrayList<String>(condition(resolve(stmt.substring(3, then)).trim()) ? yes : no));
		return end;
	}

	/** The index of the %END that closes the %DO block starting at from. */
	private static int block(List<String> statements, int from) {
		int depth = 1, i = from;
		for (; i < statements.size(); i++) {
			String s = statements.get(i).trim();
			if (first(s).equals("%end")) {
				if (--depth == 0) break;
			} else if (OPENS_DO.matcher(s).matches()) {
				depth++;
			}
		}
		return i;
	}

	/** A %IF condition on resolved values: a comparison, or a number (not 0 is true). */
	static boolean condition(String cond) {
		Matcher m = CONDITION.matcher(cond);
		if (!m.find()) return !cond.isEmpty() && !cond.equals("0");
		String a = m.group(1).trim(), b = m.group(3).trim();
		int c;
		try {
			c = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			c = a.compareTo(b);
		}
		return holds(c, m.group(2).toLowerCase(Locale.ROOT));
	}

	/** Whether the comparison operator holds for two values in this order (c &lt; 0, 0 or &gt; 0). */
	static boolean holds(int c, String op) {
		switch (op) {
		case "=": case "eq": return c == 0;
		case "^=": case "~=": case "ne": return c != 0;
		case ">": case "gt": return c > 0;
		case "<": case "lt": return c < 0;
		case ">=": case "ge": return c >= 0;
		default: return c <= 0;
		}
	}

	private static String unquote(String text) {
		Matcher m = STR.matcher(text);
		StringBuffer b = new StringBuffer();
		while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(MARK.matcher(m.group(1)).replaceAll("$1")));
		m.appendTail(b);
		return b.toString();
	}

	/** One statement, its macro references resolved. */
	private void statement(String raw) throws GenericError {
		String stmt = resolve(raw).trim();
		if (stmt.isEmpty()) return;
		String word = first(stmt);
		if (word.startsWith("%") && _macros.containsKey(word.substring(1)) && !first(raw).equals(word)) {
			// a macro call that a reference resolved to (e.g. &controller;)
			call(_macros.get(word.substring(1)), stmt.substring(word.length()).trim());
			return;
		}
		if (word.equals("data") || word.equals("proc")) {
			endStep(_step, _procName);
			_procName = word.equals("proc") ? first(stmt.substring(4).trim()) : null;
			_step = word.equals("data") ? "data" : "sql".equals(_procName) ? "sql" : "proc";
			Matcher outobs = OUTOBS.matcher(stmt);
			_outobs = _step.equals("sql") && outobs.find() ? Integer.parseInt(outobs.group(1)) : 0;
			_noexec = false;
			Matcher data = DATA_STEP.matcher(stmt);
			boolean known = _step.equals("data") && data.find();
			_dataOut = known && !data.group(1).equalsIgnoreCase("_null_") ? data.group(1) : null;
			_data = known ? new ArrayList<String>() : "stp".equals(_procName) ? new ArrayList<String>(List.of(stmt)) : null;
			if (_step.equals("data")) event("DatastepStart", null); else event("ProcStart", _procName.toUpperCase(Locale.ROOT));
			return;
		}
		if (_step != null && (word.equals("run") || word.equals("quit"))) {
			if (!(_step.equals("sql") && word.equals("run"))) {
				endStep(_step, _procName);
				_step = null;
			}
			return;
		}
		if ("sql".equals(_step)) {
			if (!_noexec && !word.equals("reset") && !word.equals("title") && !word.equals("footnote") && !word.startsWith("%")) {
				_noexec = !sql(stmt);
			}
			if (!word.startsWith("%")) return;
		} else if (_step != null && !word.startsWith("%")) {
			if (_data != null) _data.add(stmt);
			return; // statements of a step that is recorded only (a DATA or PROC STP step may run at its end)
		}
		global(word, stmt);
	}

	private void endStep(String step, String procName) throws GenericError {
		if (step == null) return;
		if (step.equals("data")) {
			DataStep run = _data == null ? null : DataStep.parse(this, _language, _data, _dataOut);
			_data = null;
			if (run != null) run.run();
			note(run != null ? "NOTE: DATA statement used." : "NOTE: DATA statement recorded by the compute stand-in, not run.");
			event("DatastepComplete", null);
		} else {
			List<String> stp = "stp".equals(procName) ? _data : null;
			_data = null;
			boolean used = step.equals("sql") || stp != null && storedProcess(stp);
			note("NOTE: PROCEDURE " + procName.toUpperCase(Locale.ROOT) + (used ? " used." : " recorded by the compute stand-in, not run."));
			event("ProcComplete", procName.toUpperCase(Locale.ROOT));
		}
	}

	/**
	 * PROC STP PROGRAM='/folder/.../name'; [INPUTPARAM name=value ...;] [LIST ...;]: runs the source code of the
	 * stored process at that folder path, after a %LET of each of its parameters (its default value, else the
	 * value given; a parameter given n times also gets name0 = n and name1 ... namen). With LIST it is only listed.
	 * @return false when no such stored process or code was found (an error is logged)
	 */
	private boolean storedProcess(List<String> statements) throws GenericError {
		Matcher program = PROGRAM.matcher(statements.get(0));
		String path = program.find() ? literal(program.group(1)) : null;
		try {
			StoredProcess sp = path == null ? null : storedProcessAt(path);
			String code = sp == null ? null : sp.getSourceCode();
			if (code == null) {
				error(sp == null ? "No stored process at PROGRAM=" + path + "." : "The stored process " + path + " has no source code.");
				return false;
			}
			Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
			for (String stmt : statements.subList(1, statements.size())) {
				if (first(stmt).equals("list")) {
					note("NOTE: Stored process " + path + ", parameters " + sp.getParameterDefaults() + ".");
					return true;
				}
				for (Matcher m = PARAMETER.matcher(first(stmt).equals("inputparam") ? stmt.substring(10) : ""); m.find();) {
					values.computeIfAbsent(m.group(1), k -> new ArrayList<String>()).add(literal(m.group(2)));
				}
			}
			for (Map.Entry<String, String> p : sp.getParameterDefaults().entrySet()) setMacro(p.getKey(), p.getValue() == null ? "" : p.getValue());
			for (Map.Entry<String, List<String>> v : values.entrySet()) {
				setMacro(v.getKey(), v.getValue().get(0));
				for (int i = 0; v.getValue().size() > 1 && i <= v.getValue().size(); i++) {
					setMacro(v.getKey() + i, i == 0 ? Integer.toString(v.getValue().size()) : v.getValue().get(i - 1));
				}
			}
			_step = null;
			exec(split(code));
			endStep(_step, _procName);
			_step = null;
			return true;
		} catch (ServiceException | MdException | java.rmi.RemoteException e) {
			throw new GenericError(e.getMessage());
		}
	}

	/** The text of a quoted literal ('it''s' gives it's); other text as it is. */
	private static String literal(String text) {
		char q = text.charAt(0);
		return q == '\'' || q == '"' ? text.substring(1, text.length() - 1).replace("" + q + q, "" + q) : text;
	}

	/** The stored process (a ClassifierMap of TransformRole StoredProcess) at a folder path such as "/Shared Data/Sales", or null. */
	private static StoredProcess storedProcessAt(String path) throws MdException, java.rmi.RemoteException {
		MdFactoryImpl factory = MdFactoryImpl.getDefault();
		MdObjectStore store = factory.createObjectStore();
		for (CMetadata repository : factory.getOMIUtil().getRepositories()) {
			for (CMetadata map : factory.getOMIUtil().getMetadataObjectsSubset(store, repository.getFQID(), "ClassifierMap", 0, null)) {
				StringBuilder folders = new StringBuilder();
				for (Object tree = map.association("Trees").first(); tree instanceof CMetadata && !OMIServerRepository.BIP_TREE.equals(((CMetadata) tree).getName());
						tree = ((CMetadata) tree).association("ParentTree").first()) {
					folders.insert(0, "/" + ((CMetadata) tree).getName());
				}
				if ("StoredProcess".equals(map.attribute("TransformRole")) && path.equals(folders + "/" + map.getName())) return new StoredProcess((ClassifierMap) map);
			}
		}
		return null;
	}

	/** Runs one PROC SQL statement; false after an error. */
	private boolean sql(String stmt) throws GenericError {
		try (Statement s = _workspace.connection().createStatement()) {
			String h2 = SqlDialect.toH2(stmt);
			if (_outobs > 0 && (first(stmt).equals("select") || CREATE.matcher(h2).find())) h2 = h2 + " limit " + _outobs;
			Matcher into = INTO.matcher(h2);
			if (first(stmt).equals("select") && into.find()) {
				String[] names = into.group(1).replaceAll("[:\\s]", "").split(",");
				try (ResultSet rs = s.executeQuery(h2.substring(0, into.start()) + h2.substring(into.end()))) {
					int rows = 0;
					while (rs.next()) {
						if (rows++ == 0) {
							for (int i = 0; i < names.length && i < rs.getMetaData().getColumnCount(); i++) {
								String v = rs.getString(i + 1);
								setMacro(names[i], v == null ? "" : v.trim());
							}
						}
					}
					setMacro("SQLOBS", Integer.toString(rows));
				}
			} else if (first(stmt).equals("select")) {
				try (ResultSet rs = s.executeQuery(h2)) {
					setMacro("SQLOBS", Integer.toString(listing(rs)));
				}
			} else {
				Matcher create = CREATE.matcher(h2);
				if (create.find()) {
					// As on the server, a new table or view replaces one of the same name.
					s.execute("drop table if exists " + create.group(2));
				}
				int n = s.executeUpdate(h2);
				String w = first(stmt);
				if (w.equals("insert") || w.equals("update") || w.equals("delete")) setMacro("SQLOBS", Integer.toString(n));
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

	/** Writes the rows to the listing; returns their number. */
	private int listing(ResultSet rs) throws SQLException {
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
		return rows;
	}

	/** A global statement. */
	private void global(String word, String stmt) throws GenericError {
		if (word.equals("%let")) {
			int eq = stmt.indexOf('=');
			if (eq < 0) { error("Expecting an =."); return; }
			String name = stmt.substring(4, eq).trim().toUpperCase(Locale.ROOT);
			for (Map<String, String> scope : _scopes) {
				if (scope.containsKey(name)) {
					scope.put(name, stmt.substring(eq + 1).trim());
					return;
				}
			}
			setMacro(name, stmt.substring(eq + 1).trim());
			return;
		}
		if (word.equals("%local") || word.equals("%global")) {
			for (String name : stmt.substring(word.length()).trim().split("\\s+")) {
				if (word.equals("%local") && !_scopes.isEmpty() && !name.isEmpty()) _scopes.peek().put(name.toUpperCase(Locale.ROOT), "");
			}
			return;
		}
		if (word.equals("%include") || word.equals("%inc")) {
			include(stmt.substring(word.length()).trim());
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
		} else if (word.equals("filename") && FILENAME.matcher(stmt).find()) {
			Matcher m = FILENAME.matcher(stmt);
			m.find();
			String ref = m.group(1).toLowerCase(Locale.ROOT);
			if (m.group(4) != null) {
				if (_workspace.filerefs().remove(ref) != null) note("NOTE: Fileref " + ref.toUpperCase(Locale.ROOT) + " has been deassigned.");
			} else {
				java.io.File file = DataStep.catalogFile(m.group(3));
				if (file == null) {
					error("Invalid catalog entry name " + m.group(3) + ".");
					return;
				}
				_workspace.filerefs().put(ref, file);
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

	/** Runs the code of the file named (in quotes) by a %INCLUDE statement. */
	private void include(String spec) throws GenericError {
		String path = spec.replaceAll("^['\"]|['\"]$", "");
		String code = null;
		try {
			java.io.File file = new java.io.File(path);
			if (file.isFile()) {
				code = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
			} else {
				ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : CodeRunner.class.getClassLoader();
				String name = path.startsWith("/") ? path.substring(1) : path;
				java.io.InputStream in = loader.getResourceAsStream(name);
				if (in == null) in = loader.getResourceAsStream(name + ".sas");
				if (in != null) {
					try (java.io.InputStream r = in) {
						code = new String(r.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
					}
				}
			}
		} catch (java.io.IOException e) {
			error(e.getMessage());
			return;
		}
		if (code == null) {
			// as before %INCLUDE was run: a program the stand-in does not hold is recorded only
			note("NOTE: %INCLUDE statement recorded by the compute stand-in (no file or resource " + path + ").");
			event("GlobalstmtComplete", "%include " + spec);
			return;
		}
		exec(split(code));
	}

	/** The connection to the workspace's database. */
	Connection connection() throws GenericError {
		return _workspace.connection();
	}

	/** The file of an assigned fileref, or null. */
	java.io.File fileref(String ref) {
		return _workspace.filerefs().get(ref.toLowerCase(Locale.ROOT));
	}

	void note(String line) {
		_language.log(line.startsWith("WARNING") ? LineType.LineTypeWarning : LineType.LineTypeNote, line);
	}

	void error(String message) {
		_rc = 8;
		_errorText = message == null ? "" : message.replace('\n', ' ');
		_language.log(LineType.LineTypeError, "ERROR: " + _errorText);
		event("StepError", null);
	}

	private void event(String operation, Object argument) {
		_events.add(new Object[] { operation, argument });
	}

	static String first(String stmt) {
		Matcher m = FIRST_WORD.matcher(stmt);
		return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
	}

	/**
	 * Replaces each known macro reference (&amp;name, or &amp;name. where the dot ends the name) by its
	 * value (unknown ones stay, as the server leaves them), then evaluates %SYSFUNC and %STR.
	 */
	private String resolve(String stmt) throws GenericError {
		if (stmt.indexOf('&') >= 0) {
			Matcher m = MACRO_REF.matcher(stmt);
			StringBuffer b = new StringBuffer();
			while (m.find()) {
				String v = getMacro(m.group(1));
				m.appendReplacement(b, Matcher.quoteReplacement(v == null ? m.group() : v));
			}
			m.appendTail(b);
			stmt = b.toString();
		}
		return unquote(sysfunc(stmt));
	}

	/** A statement resolved as submitted code is, for a host that runs the workspace's other steps itself; when the macro variables cannot be read it stays as it is. */
	public static String resolve(Workspace workspace, String stmt) {
		try {
			return new CodeRunner(workspace, (LanguageService) workspace.LanguageService(), new ArrayList<Object[]>()).resolve(stmt);
		} catch (GenericError e) {
			return stmt;
		}
	}

	/** %SYSFUNC(OPEN(table, mode)), (VARNUM(id, column)) and (CLOSE(id)); other functions stay as written. */
	private String sysfunc(String stmt) throws GenericError {
		int at = stmt.toLowerCase(Locale.ROOT).indexOf("%sysfunc(");
		while (at >= 0) {
			int open = at + 8, depth = 0, end = open;
			for (; end < stmt.length(); end++) {
				if (stmt.charAt(end) == '(') depth++;
				else if (stmt.charAt(end) == ')' && --depth == 0) break;
			}
			if (end >= stmt.length()) break;
			String call = stmt.substring(open + 1, end).trim();
			int p = call.indexOf('(');
			String value = p < 0 ? null : function(call.substring(0, p).trim().toLowerCase(Locale.ROOT), args(call.substring(p)));
			if (value != null) stmt = stmt.substring(0, at) + value + stmt.substring(end + 1);
			at = stmt.toLowerCase(Locale.ROOT).indexOf("%sysfunc(", value != null ? at + value.length() : end);
		}
		return stmt;
	}

	private String function(String name, List<String> args) throws GenericError {
		try {
			if (name.equals("open") && args.size() >= 1) {
				String[] t = args.get(0).trim().toUpperCase(Locale.ROOT).split("\\.", 2);
				String[] table = t.length == 2 ? t : new String[] { "WORK", t[0] };
				try (ResultSet rs = _workspace.connection().getMetaData().getTables(null, table[0], table[1], null)) {
					if (!rs.next()) return "0";
				}
				String id = Integer.toString(++_lastId);
				_open.put(id, table);
				return id;
			}
			if (name.equals("varnum") && args.size() == 2) {
				String[] table = _open.get(args.get(0).trim());
				if (table == null) return "0";
				try (ResultSet rs = _workspace.connection().getMetaData().getColumns(null, table[0], table[1], args.get(1).trim().toUpperCase(Locale.ROOT))) {
					return rs.next() ? Integer.toString(rs.getInt("ORDINAL_POSITION")) : "0";
				}
			}
			if (name.equals("close") && args.size() == 1) {
				return _open.remove(args.get(0).trim()) != null ? "0" : "-1";
			}
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
		return null;
	}

	private String getMacro(String name) throws GenericError {
		for (Map<String, String> scope : _scopes) {
			String v = scope.get(name.toUpperCase(Locale.ROOT));
			if (v != null) return v;
		}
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
	public static List<String> split(String code) {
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
			} else if (ch == '%' && (code.regionMatches(true, i, "%str(", 0, 5) || code.regionMatches(true, i, "%nrstr(", 0, 7))) {
				int end = i + 5;
				while (end < n && code.charAt(end) != ')') end += code.charAt(end) == '%' ? 2 : 1;
				end = Math.min(end, n - 1);
				cur.append(code, i, end + 1);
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
