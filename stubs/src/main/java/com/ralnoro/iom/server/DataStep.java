/* Stand-in for the vendor's compute (workspace) server: DataStep, runs DATA steps that read catalog entries line by line (the catalogs are folders of files) or the rows of a table, and writes a table. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DATA _NULL_ or DATA table step made of IF/THEN/ELSE, DO/END, INFILE fileref, INPUT, SET table [END=name],
 * RETAIN names, LENGTH name [$]n ..., assignments (name = a quoted text, a number, a variable or _N_) and PUT of quoted
 * texts, variables and _INFILE_; conditions compare such values (or are one value) and may call
 * FEXIST('fileref') and CEXIST("lib.cat[.entry.type]"). Each iteration (_N_ = 1, 2, ...) runs the
 * statements; variables that are not retained or read by SET are missing again at its start. An
 * INPUT past the last line or a SET past the last row ends the step, as does an iteration that
 * reads nothing. SET reads the table from the workspace's database. A step with any other statement
 * is not run ({@link #parse} gives null). DATA table writes each iteration that is not ended by INPUT or SET as a
 * row of the table, which replaces one of that name; its columns are the variables of SET, LENGTH ($n: text of
 * n characters, else a number) and the assignments, in the order they first appear.
 * <p>
 * Catalogs: the catalog entry lib.cat.name.type is the file lib/cat/name.type (lower case) under the
 * folder named by the system property {@link #CATALOGS_PROPERTY} (default java.io.tmpdir/catalogs).
 */
final class DataStep {
	/** System property naming the folder of the catalogs (one folder per library, one per catalog). */
	static final String CATALOGS_PROPERTY = "com.ralnoro.iom.catalogs";
	private static final Pattern IF = Pattern.compile("(?is)^if\\s+(.*?)\\s+then\\s+(.*)$");
	private static final Pattern EXIST = Pattern.compile("(?i)\\b(fexist|cexist)\\(\\s*('[^']*'|\"[^\"]*\")\\s*\\)");
	private static final Pattern PUT_ITEM = Pattern.compile("'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|\\S+");
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final Pattern VALUE = Pattern.compile("'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|[-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?|[A-Za-z_][A-Za-z0-9_]*");
	private static final Pattern ASSIGNMENT = Pattern.compile("(?s)^([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*(.+)$");
	private static final Pattern LENGTH = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s+(\\$?)\\s*([0-9]+)\\.?");
	private static final Pattern SET = Pattern.compile("(?i)^([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)?)(?:\\s+end\\s*=\\s*([A-Za-z_][A-Za-z0-9_]*))?$");

	/**
	 * One statement: kind "if" (text = condition), "do", "infile" (text = fileref), "input", "put" (text = items),
	 * "set" (text = table, end = its END= variable), "retain" (text = names), "length" (text = names and lengths)
	 * or "assign" (end = variable, text = value).
	 */
	private static final class Stmt {
		final String kind, text;
		String end;
		List<Stmt> body, otherwise;

		Stmt(String kind, String text) {
			this.kind = kind;
			this.text = text;
		}
	}

	private final CodeRunner _runner;
	private final LanguageService _language;
	private final List<Stmt> _program;
	private String _infileRef;
	private List<String> _lines;
	private int _next;
	private String _infile = "";
	private boolean _read, _stop, _failed;
	/** The variables (upper case names): a String, a Double or null (missing). */
	private final Map<String, Object> _vars = new HashMap<String, Object>();
	private final Set<String> _retained = new HashSet<String>();
	private int _n;
	/** The rows of the SET table (column names first), read at its first SET, and the next one. */
	private List<Object[]> _rows;
	private int _nextRow = 1;
	/** The table the step writes (null for DATA _NULL_), its columns (upper case name -> SQL type) and rows. */
	private final String _out;
	private final Map<String, String> _columns = new LinkedHashMap<String, String>();
	private final List<Object[]> _output = new ArrayList<Object[]>();

	private DataStep(CodeRunner runner, LanguageService language, List<Stmt> program, String out) {
		_runner = runner;
		_language = language;
		_program = program;
		_out = out == null || out.indexOf('.') >= 0 ? out : "work." + out;
	}

	/**
	 * The step of these statements (those after the DATA statement), or null when one is not of the known kinds.
	 * @param out the table the step writes, null for DATA _NULL_
	 */
	static DataStep parse(CodeRunner runner, LanguageService language, List<String> statements, String out) {
		int[] at = { 0 };
		List<Stmt> program = block(statements, at, false);
		return program == null ? null : new DataStep(runner, language, program, out);
	}

	/** The file of a catalog (lib.cat) or of a catalog entry (lib.cat.name.type); null for another name. */
	static File catalogFile(String name) {
		String[] p = name.trim().toLowerCase(Locale.ROOT).split("\\.");
		if (p.length != 2 && p.length != 4) return null;
		for (String s : p) if (!s.matches("[a-z_][a-z0-9_]*")) return null;
		File cat = new File(new File(System.getProperty(CATALOGS_PROPERTY, System.getProperty("java.io.tmpdir") + "/catalogs"), p[0]), p[1]);
		return p.length == 2 ? cat : new File(cat, p[2] + "." + p[3]);
	}

	private static List<Stmt> block(List<String> statements, int[] at, boolean untilEnd) {
		List<Stmt> out = new ArrayList<Stmt>();
		while (at[0] < statements.size()) {
			String s = statements.get(at[0]++).trim();
			String w = CodeRunner.first(s);
			if (w.equals("end")) return untilEnd ? out : null;
			Stmt stmt;
			if (w.equals("if")) {
				Matcher m = IF.matcher(s);
				if (!m.find()) return null;
				stmt = new Stmt("if", m.group(1));
				stmt.body = branch(m.group(2), statements, at);
				if (at[0] < statements.size() && CodeRunner.first(statements.get(at[0])).equals("else")) {
					stmt.otherwise = branch(statements.get(at[0]++).trim().substring(4), statements, at);
					if (stmt.otherwise == null) return null;
				}
				if (stmt.body == null) return null;
			} else if (w.equals("do") && s.equalsIgnoreCase("do")) {
				stmt = new Stmt("do", null);
				if ((stmt.body = block(statements, at, true)) == null) return null;
			} else {
				stmt = simple(s);
				if (stmt == null) return null;
			}
			out.add(stmt);
		}
		return untilEnd ? null : out;
	}

	/** The statement after THEN or ELSE: a DO block, or one statement. */
	private static List<Stmt> branch(String text, List<String> statements, int[] at) {
		String t = text.trim();
		if (t.equalsIgnoreCase("do")) return block(statements, at, true);
		Stmt s = simple(t);
		if (s == null) return null;
		List<Stmt> one = new ArrayList<Stmt>();
		one.add(s);
		return one;
	}

	private static Stmt simple(String s) {
		String w = CodeRunner.first(s);
		String rest = s.substring(w.length()).trim();
		if (w.equals("input") && rest.isEmpty()) return new Stmt("input", null);
		if (w.equals("infile") && !rest.isEmpty()) return new Stmt("infile", rest.split("\\s+")[0].toLowerCase(Locale.ROOT));
		if (w.equals("put")) {
			Matcher m = PUT_ITEM.matcher(rest);
			while (m.find()) {
				String item = m.group();
				if (!(item.startsWith("'") || item.startsWith("\"") || NAME.matcher(item).matches())) return null;
			}
			return new Stmt("put", rest);
		}
		if (w.equals("length") && rest.matches("(" + LENGTH.pattern() + "\\s*)+")) return new Stmt("length", rest);
		if (w.equals("retain") && rest.matches("[A-Za-z_][A-Za-z0-9_]*(\\s+[A-Za-z_][A-Za-z0-9_]*)*")) return new Stmt("retain", rest);
		Matcher set = SET.matcher(rest);
		if (w.equals("set") && set.find()) {
			Stmt stmt = new Stmt("set", set.group(1).indexOf('.') < 0 ? "work." + set.group(1) : set.group(1));
			stmt.end = set.group(2);
			return stmt;
		}
		Matcher assign = ASSIGNMENT.matcher(s);
		if (assign.find() && VALUE.matcher(assign.group(2).trim()).matches()) {
			Stmt stmt = new Stmt("assign", assign.group(2).trim());
			stmt.end = assign.group(1).toUpperCase(Locale.ROOT);
			return stmt;
		}
		return null;
	}

	/** Runs the step's iterations, after its declarations. */
	void run() {
		declare(_program);
		while (!_stop) {
			_read = false;
			_n++;
			for (Map.Entry<String, Object> v : _vars.entrySet()) {
				if (!_retained.contains(v.getKey())) v.setValue(null);
			}
			exec(_program);
			if (_out != null && !_stop) {
				Object[] row = new Object[_columns.size()];
				int i = 0;
				for (String name : _columns.keySet()) row[i++] = _vars.get(name);
				_output.add(row);
			}
			if (!_read) break;
		}
		if (_out != null && !_failed) write();
		if (_infileRef != null && _lines != null) {
			_runner.note("NOTE: " + Math.min(_next, _lines.size()) + " records were read from the infile " + _infileRef.toUpperCase(Locale.ROOT) + ".");
		}
	}

	private void exec(List<Stmt> statements) {
		for (int i = 0; i < statements.size() && !_stop; i++) {
			Stmt s = statements.get(i);
			switch (s.kind) {
			case "if":
				if (condition(s.text)) exec(s.body);
				else if (s.otherwise != null) exec(s.otherwise);
				break;
			case "do":
				exec(s.body);
				break;
			case "infile":
				infile(s.text);
				break;
			case "retain":
				for (String name : s.text.split("\\s+")) _retained.add(name.toUpperCase(Locale.ROOT));
				break;
			case "set":
				set(s.text, s.end);
				break;
			case "length":
				break; // a declaration (see declare)
			case "assign":
				_vars.put(s.end, value(s.text));
				break;
			case "input":
				_read = true;
				if (_lines == null) {
					_runner.error("No INFILE statement before the INPUT statement.");
					_stop = true;
				} else if (_next >= _lines.size()) {
					_stop = true; // end of file: the step ends
				} else {
					_infile = _lines.get(_next++);
				}
				break;
			default:
				put(s.text);
			}
		}
	}

	private boolean condition(String text) {
		Matcher m = EXIST.matcher(text);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String arg = m.group(2).substring(1, m.group(2).length() - 1);
			File f = m.group(1).equalsIgnoreCase("fexist") ? _runner.fileref(arg) : catalogFile(arg);
			m.appendReplacement(b, f != null && f.exists() ? "1" : "0");
		}
		m.appendTail(b);
		Matcher c = CodeRunner.CONDITION.matcher(b.toString().trim());
		if (!c.find()) {
			Object v = value(b.toString().trim());
			return v instanceof Double ? ((Double) v).doubleValue() != 0 : v != null && !text(v).isEmpty();
		}
		Object x = value(c.group(1).trim()), y = value(c.group(3).trim());
		int order = x instanceof Double && y instanceof Double ? Double.compare((Double) x, (Double) y) : text(x).compareTo(text(y));
		return CodeRunner.holds(order, c.group(2).toLowerCase(Locale.ROOT));
	}

	/** The value of a quoted text, a number, _N_ or a variable (null: missing); other text stays text. */
	private Object value(String item) {
		if (item.startsWith("'") || item.startsWith("\"")) {
			char q = item.charAt(0);
			return item.substring(1, item.length() - 1).replace("" + q + q, "" + q);
		}
		if (item.equalsIgnoreCase("_n_")) return Double.valueOf(_n);
		if (NAME.matcher(item).matches()) return _vars.get(item.toUpperCase(Locale.ROOT));
		try {
			return Double.valueOf(item);
		} catch (NumberFormatException e) {
			return item; // another expression: compared as its text
		}
	}

	/** A value as PUT writes it: a text without trailing blanks, a number without a needless fraction; a missing value is empty. */
	private static String text(Object value) {
		if (value instanceof Double) {
			double d = (Double) value;
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : java.math.BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		}
		return value == null ? "" : value.toString().replaceAll("\\s+$", "");
	}

	/**
	 * What the step knows before it runs, in the order of its statements: the variables of the SET table (read
	 * then), of LENGTH and of the assignments (a text when a quoted text is assigned, else a number).
	 */
	private void declare(List<Stmt> statements) {
		for (int i = 0; i < statements.size() && !_stop; i++) {
			Stmt s = statements.get(i);
			if (s.kind.equals("set")) {
				load(s.text);
			} else if (s.kind.equals("length")) {
				Matcher m = LENGTH.matcher(s.text);
				while (m.find()) {
					String name = m.group(1).toUpperCase(Locale.ROOT);
					column(name, m.group(2).isEmpty() ? "double" : "varchar(" + m.group(3) + ")");
					if (!_vars.containsKey(name)) _vars.put(name, null);
				}
			} else if (s.kind.equals("assign")) {
				column(s.end, s.text.startsWith("'") || s.text.startsWith("\"") ? "varchar" : "double");
			}
			if (s.body != null) declare(s.body);
			if (s.otherwise != null) declare(s.otherwise);
		}
	}

	/** SET: the next row of the table into the variables (the end variable is 1 at the last one); past the last row the step ends. */
	private void set(String table, String end) {
		load(table);
		if (_stop) return;
		_read = true;
		if (_nextRow >= _rows.size()) {
			_stop = true; // past the last row: the step ends
			return;
		}
		Object[] names = _rows.get(0), row = _rows.get(_nextRow++);
		for (int i = 0; i < row.length; i++) _vars.put((String) names[i], row[i]);
		if (end != null) {
			_retained.add(end.toUpperCase(Locale.ROOT));
			_vars.put(end.toUpperCase(Locale.ROOT), Double.valueOf(_nextRow >= _rows.size() ? 1 : 0));
		}
	}

	/** Reads the rows of the SET table (once) and declares its columns; a failure ends the step. */
	private void load(String table) {
		if (_rows == null) {
			_rows = new ArrayList<Object[]>();
			try (Statement st = _runner.connection().createStatement(); ResultSet rs = st.executeQuery("select * from " + table)) {
				ResultSetMetaData md = rs.getMetaData();
				String[] names = new String[md.getColumnCount()];
				for (int i = 0; i < names.length; i++) {
					names[i] = md.getColumnLabel(i + 1).toUpperCase(Locale.ROOT);
					int type = md.getColumnType(i + 1);
					boolean text = type == java.sql.Types.VARCHAR || type == java.sql.Types.CHAR || type == java.sql.Types.CLOB || type == java.sql.Types.NVARCHAR;
					column(names[i], text ? "varchar(" + Math.max(1, md.getPrecision(i + 1)) + ")" : "double");
				}
				_rows.add(names);
				while (rs.next()) {
					Object[] row = new Object[names.length];
					for (int i = 0; i < row.length; i++) {
						Object v = rs.getObject(i + 1);
						row[i] = v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : v == null ? null : v.toString();
					}
					_rows.add(row);
				}
				for (String name : names) _retained.add(name);
			} catch (SQLException | com.ralnoro.iom.SASIOMDefs.GenericError e) {
				_runner.error(e.getMessage());
				_stop = _failed = true;
			}
		}
	}

	/** A column of the table the step writes, of the type of its first appearance. */
	private void column(String name, String type) {
		if (_out != null && !_columns.containsKey(name)) _columns.put(name, type);
	}

	/** Writes the rows of a DATA table step to its table, which replaces one of that name. */
	private void write() {
		StringBuilder create = new StringBuilder(), insert = new StringBuilder();
		for (Map.Entry<String, String> c : _columns.entrySet()) {
			create.append(create.length() == 0 ? "" : ", ").append('"').append(c.getKey()).append("\" ").append(c.getValue());
			insert.append(insert.length() == 0 ? "?" : ", ?");
		}
		try {
			// the workspace's own H2 connection: the names are quoted as H2 reads them
			Connection c = _runner.connection().unwrap(Connection.class);
			try (Statement st = c.createStatement()) {
				st.execute("drop table if exists " + _out);
				st.execute("create table " + _out + " (" + create + ")");
			}
			if (!_columns.isEmpty()) {
				try (PreparedStatement p = c.prepareStatement("insert into " + _out + " values (" + insert + ")")) {
					for (Object[] row : _output) {
						for (int i = 0; i < row.length; i++) p.setObject(i + 1, row[i]);
						p.executeUpdate();
					}
				}
			}
			_runner.note("NOTE: The data set " + _out.toUpperCase(Locale.ROOT) + " has " + _output.size() + " observations and " + _columns.size() + " variables.");
		} catch (SQLException | com.ralnoro.iom.SASIOMDefs.GenericError e) {
			_runner.error(e.getMessage());
		}
	}

	private void infile(String ref) {
		if (ref.equals(_infileRef)) return;
		File f = _runner.fileref(ref);
		if (f == null || !f.isFile()) {
			_runner.error(f == null ? "No logical assign for filename " + ref.toUpperCase(Locale.ROOT) + "." : "Physical file does not exist, " + f.getPath() + ".");
			_stop = true;
			return;
		}
		try {
			_lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			_runner.error(e.getMessage());
			_stop = true;
			return;
		}
		_infileRef = ref;
		_next = 0;
	}

	/** List output: a quoted text as written, _INFILE_ and a variable's value followed by a blank; the line's trailing blanks are dropped. */
	private void put(String items) {
		StringBuilder line = new StringBuilder();
		Matcher m = PUT_ITEM.matcher(items);
		while (m.find()) {
			String item = m.group();
			if (item.equalsIgnoreCase("_infile_")) {
				line.append(_infile).append(' ');
			} else if (item.startsWith("'") || item.startsWith("\"")) {
				line.append(value(item));
			} else {
				line.append(text(value(item))).append(' ');
			}
		}
		_language.log(LineType.LineTypeNormal, line.toString().replaceAll("\\s+$", ""));
	}
}
