/* Stand-in for the vendor's storage client library: SectionedPropertyMap, the named sections of a file SectionedPropertyList wrote, each a PropertyMap. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.editableproperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SectionedPropertyMap {
	private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	private final Map<String, PropertyMap> _sections = new LinkedHashMap<String, PropertyMap>();

	public SectionedPropertyMap() {}

	public void load(Reader reader) throws IOException {
		StringBuilder all = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = reader.read(buf)) > 0;) all.append(buf, 0, n);
		Matcher m = UNICODE.matcher(all);
		StringBuffer text = new StringBuffer();
		while (m.find()) m.appendReplacement(text, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		m.appendTail(text);
		BufferedReader r = new BufferedReader(new java.io.StringReader(text.toString()));
		String header = new PropertyMap().read(r, false);
		while (header != null) {
			String name = PropertyMap.unescape(header.substring(1, header.length() - 1));
			PropertyMap section = new PropertyMap();
			header = section.read(r, false);
			_sections.put(name, section);
		}
	}

	public PropertyMap getSection(String name) { return _sections.get(name); }

	/** The names of the sections, in file order (a new collection the caller may change). */
	public Collection getSections() { return new ArrayList<String>(_sections.keySet()); }
}
