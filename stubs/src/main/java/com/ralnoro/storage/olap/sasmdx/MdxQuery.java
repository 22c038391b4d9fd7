/* Stand-in for the vendor's storage client library: MdxQuery, reads the axes, the members they name and the cube of an MDX SELECT. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.sasmdx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SELECT set ON COLUMNS, set ON ROWS ... FROM [cube]: each axis is read into its tuples, each tuple a
 * list of member expressions. Sets are {a, b}, tuples (a, b), CROSSJOIN/NONEMPTYCROSSJOIN(s1, s2)
 * and s1 * s2 (cross products); any other function stands for its first argument; a member
 * expression ([Dim].[Hier].[Member], [Level].MEMBERS, ...) is one element.
 */
final class MdxQuery {
	private static final Pattern AXIS = Pattern.compile("(?is)^(.*)\\s+ON\\s+(COLUMNS|ROWS|PAGES|SECTIONS|CHAPTERS|AXIS\\s*\\(\\s*(\\d+)\\s*\\)|(\\d+))\\s*$");
	private static final Pattern BRACKETED = Pattern.compile("\\[((?:[^\\]]|\\]\\])*)\\]");

	final String cube;
	/** Axis number to its tuples. */
	final TreeMap<Integer, List<List<String>>> axes = new TreeMap<Integer, List<List<String>>>();

	MdxQuery(String mdx) {
		String q = mdx == null ? "" : mdx.trim();
		int select = indexOfWord(q, "SELECT", 0);
		int from = select < 0 ? -1 : indexOfWord(q, "FROM", select + 6);
		String cubePart = from < 0 ? "" : q.substring(from + 4).trim();
		int where = indexOfWord(cubePart, "WHERE", 0);
		if (where >= 0) cubePart = cubePart.substring(0, where).trim();
		List<String> p = parts(cubePart);
		cube = p.isEmpty() ? (cubePart.isEmpty() ? null : cubePart) : p.get(p.size() - 1);
		if (select < 0 || from < 0) return;
		String[] names = { "COLUMNS", "ROWS", "PAGES", "SECTIONS", "CHAPTERS" };
		for (String spec : split(q.substring(select + 6, from), ',')) {
			Matcher m = AXIS.matcher(spec.trim());
			if (!m.matches()) continue;
			String which = m.group(2).toUpperCase(Locale.ROOT);
			int n = m.group(3) != null ? Integer.parseInt(m.group(3)) : m.group(4) != null ? Integer.parseInt(m.group(4)) : java.util.Arrays.asList(names).indexOf(which);
			axes.put(Integer.valueOf(n), set(m.group(1)));
		}
	}

	/** The bracketed names of a unique name, in order. */
	static List<String> parts(String uniqueName) {
		List<String> out = new ArrayList<String>();
		if (uniqueName == null) return out;
		Matcher m = BRACKETED.matcher(uniqueName);
		while (m.find()) out.add(m.group(1).replace("]]", "]"));
		return out;
	}

	private static List<List<String>> set(String expr) {
		String e = expr.trim();
		if (e.toUpperCase(Locale.ROOT).startsWith("NON EMPTY")) e = e.substring(9).trim();
		List<String> star = split(e, '*');
		if (star.size() > 1) return product(star);
		if (e.startsWith("{") && close(e, 0) == e.length() - 1) {
			List<List<String>> out = new ArrayList<List<String>>();
			String inner = e.substring(1, e.length() - 1).trim();
			if (!inner.isEmpty()) for (String item : split(inner, ',')) out.addAll(set(item));
			return out;
		}
		if (e.startsWith("(") && close(e, 0) == e.length() - 1) return product(split(e.substring(1, e.length() - 1), ','));
		Matcher f = Pattern.compile("(?s)^([A-Za-z_][A-Za-z0-9_]*)\\s*\\(").matcher(e);
		if (f.find() && close(e, f.end() - 1) == e.length() - 1) {
			List<String> args = split(e.substring(f.end(), e.length() - 1), ',');
			if (f.group(1).toUpperCase(Locale.ROOT).endsWith("CROSSJOIN")) return product(args);
			return args.isEmpty() ? new ArrayList<List<String>>() : set(args.get(0));
		}
		List<List<String>> one = new ArrayList<List<String>>();
		one.add(Collections.singletonList(e));
		return one;
	}

	private static List<List<String>> product(List<String> sets) {
		List<List<String>> out = new ArrayList<List<String>>();
		out.add(new ArrayList<String>());
		for (String s : sets) {
			List<List<String>> next = new ArrayList<List<String>>();
			for (List<String> left : out) {
				for (List<String> right : set(s)) {
					List<String> t = new ArrayList<String>(left);
					t.addAll(right);
					next.add(t);
				}
			}
			out = next;
		}
		return out;
	}

	/** Index of the bracket, brace or parenthesis that closes the one at open. */
	private static int close(String s, int open) {
		int depth = 0;
		for (int i = open; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '[') { i = s.indexOf(']', i); if (i < 0) return -1; continue; }
			if (c == '"' || c == '\'') { i = s.indexOf(c, i + 1); if (i < 0) return -1; continue; }
			if (c == '(' || c == '{') depth++;
			else if (c == ')' || c == '}') { if (--depth == 0) return i; }
		}
		return -1;
	}

	/** Splits at the separator where it is outside brackets, braces, parentheses and quotes. */
	private static List<String> split(String s, char sep) {
		List<String> out = new ArrayList<String>();
		int depth = 0, start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '[') { int j = s.indexOf(']', i); i = j < 0 ? s.length() : j; continue; }
			if (c == '"' || c == '\'') { int j = s.indexOf(c, i + 1); i = j < 0 ? s.length() : j; continue; }
			if (c == '(' || c == '{') depth++;
			else if (c == ')' || c == '}') depth--;
			else if (c == sep && depth == 0) { out.add(s.substring(start, i).trim()); start = i + 1; }
		}
		String last = s.substring(start).trim();
		if (!last.isEmpty() || !out.isEmpty()) out.add(last);
		return out;
	}

	/** Index of a keyword outside brackets and quotes, as a whole word, from the given index. */
	private static int indexOfWord(String s, String word, int from) {
		for (int i = Math.max(0, from); i + word.length() <= s.length(); i++) {
			char c = s.charAt(i);
			if (c == '[') { int j = s.indexOf(']', i); if (j < 0) return -1; i = j; continue; }
			if (s.regionMatches(true, i, word, 0, word.length())
					&& (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)))
					&& (i + word.length() == s.length() || !Character.isLetterOrDigit(s.charAt(i + word.length())))) return i;
		}
		return -1;
	}
}
