/* Stand-in for the data server (the JDBC libraries USERDL, PARMSL, EIOUT, SECMAP, USERRL, LOOKUP, TERADATA and the dictionary): DataServerDialect, puts the server's SQL into H2's dialect before H2 runs it. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.dataserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The given SQL keeps its text; only what H2 does not read is rewritten, outside string literals:
 * the mnemonic operators (NE, EQ, GT, LT, GE, LE, ^=), x CONTAINS 'text' (becomes x LIKE '%text%'),
 * UPCASE / LOWCASE, IS [NOT] MISSING, a column named ORDER (quoted; ORDER BY stays),
 * CREATE TABLE x SELECT (H2 wants AS), the NUM column type, column attributes (LABEL=, FORMAT=,
 * INFORMAT=, LENGTH=; in the column definitions of a CREATE TABLE the format becomes the column's
 * comment, which {@link DataServerDriver} reads), the keyword CALCULATED, a trailing semicolon, strings in double quotes and
 * date / datetime / time literals ('01JAN2008'd, '01JAN2008:10:00:00'dt, '10:00:00't), which become the server's numbers
 * (days or seconds since 1 January 1960, seconds since midnight). LIB.TABLE names need nothing: each library is an H2 schema.
 * The server's functions that H2 lacks (DATETIME, TODAY, ROUNDE) are aliases of {@link DataServerFunctions}.
 */
public final class DataServerDialect {
	private static final Pattern DATE_LITERAL = Pattern.compile("'([^']*)'(dt|d|t)\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern OPERATOR = Pattern.compile("(?i)(?<![\\w.])(NE|EQ|GT|LT|GE|LE)(?![\\w.(])");
	private static final Pattern NOT_EQUAL = Pattern.compile("\\^=|~=");
	private static final Pattern UPCASE = Pattern.compile("(?i)\\bUPCASE\\s*\\(");
	private static final Pattern LOWCASE = Pattern.compile("(?i)\\bLOWCASE\\s*\\(");
	private static final Pattern MISSING = Pattern.compile("(?i)\\bIS\\s+(NOT\\s+)?MISSING\\b");
	private static final Pattern CREATE_SELECT = Pattern.compile("(?i)^(\\s*CREATE\\s+TABLE\\s+[\\w.]+\\s+)(SELECT\\b)");
	private static final Pattern NUM_TYPE = Pattern.compile("(?i)(?<![\\w.])NUM(?![\\w(])");
	private static final Pattern ATTRIBUTE = Pattern.compile("(?i)\\s+(format|informat|length)\\s*=\\s*\\$?[A-Za-z_]*[0-9]*\\.?[0-9]*");
	private static final Pattern LABEL = Pattern.compile("(?i)\\s+label\\s*=?\\s*(?=\u0000)");
	private static final Pattern CALCULATED = Pattern.compile("(?i)\\bcalculated\\s+");
	private static final Pattern CONTAINS = Pattern.compile("(?i)(?<![\\w.])CONTAINS\\s*$");
	private static final Pattern ORDER_COLUMN = Pattern.compile("(?i)(?<![\\w\"])ORDER(?![\\w\"])(?!\\s+BY\\b)");
	private static final Pattern CREATE_COLUMNS = Pattern.compile("(?i)^\\s*CREATE\\s+TABLE\\s+[\\w.]+\\s*\\(");
	private static final Pattern FORMAT = Pattern.compile("(?i)\\s+format\\s*=\\s*(\\$?[A-Za-z_]*[0-9]*\\.[0-9]*)");

	private DataServerDialect() {}

	/** @return the statement in H2's dialect (null stays null) */
	public static String toH2(String sql) {
		if (sql == null) {
			return null;
		}
		String s = sql.trim();
		while (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		s = dateLiterals(s);
		// Split into code and literals; literals are replaced by \0 markers while the code is rewritten.
		StringBuilder code = new StringBuilder();
		java.util.List<String> literals = new java.util.ArrayList<String>();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"') {
				int end = i + 1;
				while (end < s.length()) {
					if (s.charAt(end) == c) {
						if (end + 1 < s.length() && s.charAt(end + 1) == c) { end += 2; continue; }
						break;
					}
					end++;
				}
				String body = s.substring(i + 1, Math.min(end, s.length()));
				if (c == '"') {
					body = body.replace("\"\"", "\"").replace("'", "''");
				}
				literals.add("'" + body + "'");
				code.append('\u0000');
				i = end;
			} else {
				code.append(c);
			}
		}
		String t = code.toString();
		t = LABEL.matcher(t).replaceAll("\u0001");
		if (CREATE_COLUMNS.matcher(t).find()) {
			t = FORMAT.matcher(t).replaceAll(" COMMENT '$1'");
		}
		t = ATTRIBUTE.matcher(t).replaceAll("");
		t = CALCULATED.matcher(t).replaceAll("");
		t = replaceOperators(t);
		t = ORDER_COLUMN.matcher(t).replaceAll("\"ORDER\"");
		t = UPCASE.matcher(t).replaceAll("UPPER(");
		t = LOWCASE.matcher(t).replaceAll("LOWER(");
		Matcher m = MISSING.matcher(t);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(b, m.group(1) == null ? "IS NULL" : "IS NOT NULL");
		}
		m.appendTail(b);
		t = CREATE_SELECT.matcher(b.toString()).replaceFirst("$1AS $2");
		if (t.trim().regionMatches(true, 0, "CREATE", 0, 6)) {
			t = NUM_TYPE.matcher(t).replaceAll("DOUBLE");
		}
		// Put the literals back; a label's text (marked \1 before its literal) is dropped with it.
		StringBuilder out = new StringBuilder();
		int n = 0;
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if (c == '\u0001') {
				n++;
				i++;
			} else if (c == '\u0000') {
				appendLiteral(out, literals.get(n++));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/** The mnemonic operators NE, EQ, GT, LT, GE, LE and the not-equal symbols ^= ~= of a text outside literals become H2's symbols. */
	public static String replaceOperators(String t) {
		Matcher m = OPERATOR.matcher(NOT_EQUAL.matcher(t).replaceAll("<>"));
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String op = m.group(1).toUpperCase(Locale.ROOT);
			String to = op.equals("NE") ? "<>" : op.equals("EQ") ? "=" : op.equals("GT") ? ">" : op.equals("LT") ? "<" : op.equals("GE") ? ">=" : "<=";
			m.appendReplacement(b, to);
		}
		m.appendTail(b);
		return b.toString();
	}

	/**
	 * Appends a literal to the code before it; where that code ends in CONTAINS, x CONTAINS 'text' becomes
	 * x LIKE '%text%' ESCAPE '\' (the text matched anywhere, its % and _ taken as themselves).
	 */
	public static void appendLiteral(StringBuilder code, String literal) {
		Matcher m = CONTAINS.matcher(code).region(Math.max(0, code.length() - 64), code.length()).useTransparentBounds(true);
		if (m.find() && literal.startsWith("'")) {
			code.replace(m.start(), m.end(), "LIKE ");
			literal = "'%" + literal.substring(1, Math.max(1, literal.length() - 1)).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%' ESCAPE '\\'";
		}
		code.append(literal);
	}

	/** '01JAN2008'd becomes days and '01JAN2008:10:00:00'dt seconds since 1 January 1960, '10:00:00't seconds since midnight. */
	public static String dateLiterals(String s) {
		Matcher m = DATE_LITERAL.matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String kind = m.group(2).toLowerCase(Locale.ROOT);
			SimpleDateFormat f = new SimpleDateFormat(kind.equals("dt") ? "ddMMMyyyy:HH:mm:ss" : kind.equals("t") ? "HH:mm:ss" : "ddMMMyyyy", Locale.ENGLISH);
			f.setTimeZone(kind.equals("t") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
			try {
				long millis = f.parse(m.group(1).trim()).getTime();
				double seconds = kind.equals("t") ? millis / 1000d : DataServerFunctions.toServerDateTime(millis);
				m.appendReplacement(b, String.valueOf(kind.equals("d") ? Math.floor(seconds / 86400d) : seconds));
			} catch (ParseException e) {
				m.appendReplacement(b, Matcher.quoteReplacement(m.group()));
			}
		}
		m.appendTail(b);
		return b.toString();
	}
}
