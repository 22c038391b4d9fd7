/* Stand-in for the vendor's storage client library: PropertyMap, properties read from the text PropertyList writes: values and nested maps by key. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.editableproperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyMap {
	private final Map<String, Object> _entries = new LinkedHashMap<String, Object>();

	public PropertyMap() {}

	public void load(Reader reader) throws IOException {
		BufferedReader r = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
		read(r, false);
	}

	/** Reads lines up to the end (or, nested, up to the closing "]"); returns the line that ended it, if any. */
	String read(BufferedReader r, boolean nested) throws IOException {
		String line;
		while ((line = r.readLine()) != null) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#")) continue;
			if (nested && t.equals("]")) return t;
			if (!nested && t.startsWith("[") && t.endsWith("]")) return t;
			int eq = separator(t);
			if (eq < 0) continue;
			String key = unescape(t.substring(0, eq));
			String value = t.substring(eq + 1);
			if (value.equals("[")) {
				PropertyMap m = new PropertyMap();
				m.read(r, true);
				_entries.put(key, m);
			} else {
				_entries.put(key, unescape(value));
			}
		}
		return null;
	}

	private static int separator(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') i++;
			else if (c == '=') return i;
		}
		return -1;
	}

	static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				b.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	public boolean isEmpty() { return _entries.isEmpty(); }

	public boolean containsProperty(String key) { return _entries.get(key) instanceof String; }

	public String getProperty(String key) {
		Object v = _entries.get(key);
		return v instanceof String ? (String) v : null;
	}

	public boolean containsNestedProperty(String key) { return _entries.get(key) instanceof PropertyMap; }

	public PropertyMap getNestedProperties(String key) {
		Object v = _entries.get(key);
		return v instanceof PropertyMap ? (PropertyMap) v : null;
	}
}
