/* Stand-in for the vendor's storage client library: PropertyMap, properties read from the text PropertyList writes: values and nested maps by key (a dotted key is a path of nested maps). Small working implementation, see README, "Stand-ins". */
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
		read(reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader), false);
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
			// a dotted key is a path of nested maps: "Folders.F1.Label=x" is read as Folders=[ F1=[ Label=x ] ]
			String[] path = unescape(t.substring(0, eq)).split("\\.", -1);
			PropertyMap m = this;
			for (int i = 0; i < path.length - 1; i++) m = m.nested(path[i]);
			String value = t.substring(eq + 1);
			if (value.equals("[")) {
				m.nested(path[path.length - 1]).read(r, true);
			} else {
				m._entries.put(path[path.length - 1], unescape(value));
			}
		}
		return null;
	}

	/** The nested map of that key, made empty if there is none yet. */
	private PropertyMap nested(String key) {
		Object v = _entries.get(key);
		if (!(v instanceof PropertyMap)) _entries.put(key, v = new PropertyMap());
		return (PropertyMap) v;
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
