/* Stand-in for the vendor's storage client library: SectionedPropertyList, named sections of property lists written as one text file ("[name]" before each section) that SectionedPropertyMap reads back. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.editableproperties;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedPropertyList {
	private final String _comment;
	private final Map<String, PropertyList> _sections = new LinkedHashMap<String, PropertyList>();

	/** The comment is written at the head of the file. */
	public SectionedPropertyList(String comment) {
		_comment = comment;
	}

	public void addSection(String name, PropertyList properties) {
		_sections.put(name == null ? "" : name, properties);
	}

	/** Writes the file; characters the charset cannot hold are written as \\uXXXX escapes. */
	public void save(OutputStream out, Charset charset) throws IOException {
		Writer w = new OutputStreamWriter(out, charset) {
			@Override
			public void write(String s) throws IOException {
				StringBuilder b = new StringBuilder();
				for (char c : s.toCharArray()) {
					if (charset.newEncoder().canEncode(c)) b.append(c);
					else b.append(String.format("\\u%04x", (int) c));
				}
				super.write(b.toString());
			}
		};
		if (_comment != null) for (String line : _comment.split("\r?\n")) w.write("# " + line + "\n");
		for (Map.Entry<String, PropertyList> s : _sections.entrySet()) {
			w.write("\n[" + s.getKey().replace("\\", "\\\\").replace("]", "\\]") + "]\n");
			s.getValue().write(w, "");
		}
		w.flush();
	}
}
