/* Stand-in for the vendor's storage client library: PropertyList, an ordered list of properties (key = value, nested lists), comments and blank lines, written as text that PropertyMap reads back. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.editableproperties;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The text form: one "key=value" line per property (backslash escapes for \, newlines and a leading
 * blank), "# text" for a comment, an empty line for a blank line, and "key=[" ... "]" around a
 * nested list, whose lines are indented by four blanks.
 */
public class PropertyList {
	/** Each entry: { "#", comment }, { "", null }, { key, String value } or { key, PropertyList }. */
	private final List<Object[]> _entries = new ArrayList<Object[]>();

	public PropertyList() {}

	public void addProperty(String key, String value) { _entries.add(new Object[] { key, value == null ? "" : value }); }

	public void addProperty(String key, PropertyList nested) { _entries.add(new Object[] { key, nested }); }

	public void addComment(String comment) { _entries.add(new Object[] { "#", comment }); }

	public void addBlankLine() { _entries.add(new Object[] { "", null }); }

	/** True when the list holds no property (comments and blank lines do not count). */
	public boolean isEmpty() {
		for (Object[] e : _entries) if (!"#".equals(e[0]) && !"".equals(e[0])) return false;
		return true;
	}

	public void save(Writer writer) throws IOException {
		write(writer, "");
		writer.flush();
	}

	void write(Writer w, String indent) throws IOException {
		for (Object[] e : _entries) {
			if ("#".equals(e[0])) {
				for (String line : String.valueOf(e[1]).split("\r?\n")) w.write(indent + "# " + line + "\n");
			} else if ("".equals(e[0])) {
				w.write("\n");
			} else if (e[1] instanceof PropertyList) {
				w.write(indent + escape((String) e[0]) + "=[\n");
				((PropertyList) e[1]).write(w, indent + "    ");
				w.write(indent + "]\n");
			} else {
				w.write(indent + escape((String) e[0]) + "=" + escape((String) e[1]) + "\n");
			}
		}
	}

	static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '=': b.append("\\="); break;
				case ' ': b.append(i == 0 ? "\\ " : " "); break;
				case '[': b.append(i == 0 ? "\\[" : "["); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}
