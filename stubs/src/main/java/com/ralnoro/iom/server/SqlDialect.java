/* Stand-in for the vendor's compute (workspace) server: SqlDialect, puts the server's SQL into H2's dialect before H2 runs it. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.dataserver.DataServerDialect;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SQL the code gives the compute server keeps its text; only what H2 does not read is rewritten:
 * "double-quoted" string literals become 'single-quoted' ones, column attributes (FORMAT=, INFORMAT=, LABEL=, LENGTH=), name literals ('a b'n becomes "a b"), the
 * keyword CALCULATED, data set options in parentheses after a table name, the * of DELETE * FROM and a trailing semicolon;
 * the functions UPCASE and LOWCASE become UPPER and LOWER; the mnemonic operators EQ, NE, GT, LT, GE and LE
 * become =, &lt;&gt;, &gt;, &lt;, &gt;= and &lt;=, the not-equal symbols ^= and ~= become &lt;&gt;, and x CONTAINS 'text' becomes x LIKE '%text%';
 * date, datetime and time constants ('01FEB2024'd, '01FEB2024:10:00:00'dt, '10:00:00't) become the server's numbers;
 * the operators, CONTAINS and the constants as the data server's dialect writes them ({@link DataServerDialect}).
 * OFFSET, a column name in the server's SQL (SASHELP.VMACRO) and a keyword in H2's, is quoted; the
 * format of PUT(value, format.) becomes a string for the PUT function of SqlFunctions.
 */
public final class SqlDialect {
	private static final Pattern ATTRIBUTE = Pattern.compile("(?i)\\s+(format|informat|length)\\s*=\\s*\\$?[A-Za-z_]*[0-9]*\\.?[0-9]*");
	private static final Pattern LABEL = Pattern.compile("(?i)\\s+label\\s*=\\s*('([^']|'')*'|\"[^\"]*\")");
	private static final Pattern NAME_LITERAL = Pattern.compile("'((?:[^']|'')*)'n\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern CALCULATED = Pattern.compile("(?i)\\bcalculated\\s+");
	private static final Pattern DELETE_ALL = Pattern.compile("(?i)^delete\\s+\\*\\s*(?=from\\b)");
	private static final Pattern DS_OPTIONS = Pattern.compile("(?i)(\\b[A-Za-z_][A-Za-z0-9_]*\\.[A-Za-z_][A-Za-z0-9_]*)\\s*\\(\\s*(?:keep|drop|where|rename|obs|firstobs|label|compress|alter|read|pw)\\s*=[^()]*(?:\\([^()]*\\)[^()]*)*\\)");

	private static final Pattern OFFSET = Pattern.compile("(?i)\\boffset\\b");
	private static final Pattern UPCASE = Pattern.compile("(?i)\\bupcase(\\s*\\()");
	private static final Pattern LOWCASE = Pattern.compile("(?i)\\blowcase(\\s*\\()");

	private static final Pattern PUT = Pattern.compile("(?i)\\bput[nc]?\\s*\\(");

	private SqlDialect() {}

	public static String toH2(String sql) {
		if (sql == null) return null;
		String s = sql.trim();
		while (s.endsWith(";")) s = s.substring(0, s.length() - 1).trim();
		s = DataServerDialect.dateLiterals(singleQuoted(s));
		s = LABEL.matcher(s).replaceAll("");
		s = ATTRIBUTE.matcher(s).replaceAll("");
		s = CALCULATED.matcher(s).replaceAll("");
		s = DELETE_ALL.matcher(s).replaceFirst("delete ");
		s = DS_OPTIONS.matcher(s).replaceAll("$1");
		Matcher m = NAME_LITERAL.matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement("\"" + m.group(1).replace("''", "'") + "\""));
		m.appendTail(b);
		return quotePutFormats(rewriteWords(b.toString()));
	}

	/** "text" (with "" for a double quote) becomes 'text' (with '' for a single quote); 'literals' stay. */
	private static String singleQuoted(String s) {
		if (s.indexOf('"') < 0) return s;
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				int end = i + 1;
				while (end < s.length() && !(s.charAt(end) == '\'' && (end + 1 >= s.length() || s.charAt(end + 1) != '\''))) end += s.charAt(end) == '\'' ? 2 : 1;
				out.append(s, i, Math.min(s.length(), end + 1));
				i = end;
			} else if (c == '"') {
				StringBuilder text = new StringBuilder();
				int end = i + 1;
				for (; end < s.length(); end++) {
					if (s.charAt(end) == '"') {
						if (end + 1 < s.length() && s.charAt(end + 1) == '"') end++;
						else break;
					}
					text.append(s.charAt(end));
				}
				out.append('\'').append(text.toString().replace("'", "''")).append('\'');
				i = end;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	private static boolean insideLiteral(CharSequence s, int at) {
		int quotes = 0;
		for (int i = 0; i < at; i++) if (s.charAt(i) == '\'') quotes++;
		return quotes % 2 == 1;
	}

	/** PUT(expression, NAMEw.d) becomes PUT(expression, 'NAMEw.d'); the same for PUTN and PUTC. */
	private static String quotePutFormats(String s) {
		StringBuilder out = new StringBuilder(s);
		Matcher m = PUT.matcher(out);
		int from = 0;
		while (m.find(from)) {
			int depth = 0, comma = -1, end = -1;
			for (int i = m.end() - 1; i < out.length() && end < 0; i++) {
				char c = out.charAt(i);
				if (c == '\'' || c == '"') { int q = out.indexOf(String.valueOf(c), i + 1); i = q < 0 ? out.length() : q; }
				else if (c == '(') depth++;
				else if (c == ')' && --depth == 0) end = i;
				else if (c == ',' && depth == 1) comma = i;
			}
			from = m.end();
			if (end < 0 || comma < 0 || insideLiteral(out, m.start())) continue;
			String format = out.substring(comma + 1, end).trim();
			if (!format.startsWith("'")) {
				out.replace(comma + 1, end, " '" + format + "'");
			}
			m = PUT.matcher(out);
		}
		return out.toString();
	}

	/**
	 * Quotes the word OFFSET, renames UPCASE and LOWCASE, writes the mnemonic operators and ^= ~= as H2's symbols and
	 * CONTAINS as LIKE where they stand outside string literals and quoted names.
	 */
	private static String rewriteWords(String s) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"') {
				int end = i + 1;
				while (end < s.length() && !(s.charAt(end) == c && (end + 1 >= s.length() || s.charAt(end + 1) != c))) end += s.charAt(end) == c ? 2 : 1;
				end = Math.min(s.length(), end + 1);
				if (c == '\'') DataServerDialect.appendLiteral(out, s.substring(i, end));
				else out.append(s, i, end);
				i = end;
			} else {
				int end = i;
				while (end < s.length() && s.charAt(end) != '\'' && s.charAt(end) != '"') end++;
				String part = OFFSET.matcher(s.substring(i, end)).replaceAll("\"OFFSET\"");
				part = LOWCASE.matcher(UPCASE.matcher(part).replaceAll("upper$1")).replaceAll("lower$1");
				out.append(DataServerDialect.replaceOperators(part));
				i = end;
			}
		}
		return out.toString();
	}
}
