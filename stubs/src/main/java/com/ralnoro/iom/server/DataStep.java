/* Stand-in for the vendor's compute (workspace) server: DataStep, runs the DATA _NULL_ steps that read catalog entries line by line; the catalogs are folders of files. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DATA _NULL_ step made of IF/THEN/ELSE, DO/END, INFILE fileref, INPUT and PUT of quoted texts and
 * _INFILE_; conditions may call FEXIST('fileref') and CEXIST("lib.cat[.entry.type]"). Each iteration
 * runs the statements; an INPUT past the last line ends the step, as does an iteration that reads
 * nothing. A step with any other statement is not run ({@link #parse} gives null).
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

	/** One statement: kind "if" (text = condition), "do", "infile" (text = fileref), "input" or "put" (text = items). */
	private static final class Stmt {
		final String kind, text;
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
	private boolean _read, _stop;

	private DataStep(CodeRunner runner, LanguageService language, List<Stmt> program) {
		_runner = runner;
		_language = language;
		_program = program;
	}

	/** The step of these statements (those after DATA _NULL_), or null when one is not of the known kinds. */
	static DataStep parse(CodeRunner runner, LanguageService language, List<String> statements) {
		int[] at = { 0 };
		List<Stmt> program = block(statements, at, false);
		return program == null ? null : new DataStep(runner, language, program);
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
				if (!(item.startsWith("'") || item.startsWith("\"") || item.equalsIgnoreCase("_infile_"))) return null;
			}
			return new Stmt("put", rest);
		}
		return null;
	}

	/** Runs the step's iterations. */
	void run() {
		while (!_stop) {
			_read = false;
			exec(_program);
			if (!_read) break;
		}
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
		return CodeRunner.condition(b.toString().trim());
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

	/** List output: a quoted text as written, _INFILE_ followed by a blank; the line's trailing blanks are dropped. */
	private void put(String items) {
		StringBuilder line = new StringBuilder();
		Matcher m = PUT_ITEM.matcher(items);
		while (m.find()) {
			String item = m.group();
			if (item.equalsIgnoreCase("_infile_")) {
				line.append(_infile).append(' ');
			} else {
				char q = item.charAt(0);
				line.append(item.substring(1, item.length() - 1).replace("" + q + q, "" + q));
			}
		}
		_language.log(LineType.LineTypeNormal, line.toString().replaceAll("\\s+$", ""));
	}
}
