/* Stand-in for the vendor platform's prompt XML helpers: ids, element lookup and the value codec (see README, "Stand-ins"). */
package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.MissingValues;
import com.ralnoro.SpecialValues;
import com.ralnoro.util.DatePeriod;
import com.ralnoro.util.DateTypes;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Helpers shared by the persisted prompt objects. */
public final class PersistHelper {
	static final String ID = "id";
	static final String REF = "ref";

	private PersistHelper() {
	}

	/** Removes the "id" attributes that no "ref" attribute under element points to. */
	public static void removeUnreferencedPersistenceIDs(Element element, PromptsWritingContext context) {
		Set<String> refs = new HashSet<String>();
		List<Element> all = new ArrayList<Element>();
		collect(element, all);
		for (Element e : all)
			if (e.hasAttribute(REF))
				refs.add(e.getAttribute(REF));
		for (Element e : all)
			if (e.hasAttribute(ID) && !refs.contains(e.getAttribute(ID)))
				e.removeAttribute(ID);
	}

	private static void collect(Element e, List<Element> into) {
		into.add(e);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				collect((Element) n, into);
	}

	/** The child elements of e with the given name (all children for null). */
	public static List<Element> children(Element e, String name) {
		List<Element> out = new ArrayList<Element>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i) instanceof Element && (name == null || name.equals(((Element) nl.item(i)).getTagName())))
				out.add((Element) nl.item(i));
		return out;
	}

	/** The first child element of e with the given name, or null. */
	public static Element child(Element e, String name) {
		List<Element> l = children(e, name);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The persisted class an element stands for, from its "class" attribute; null if none. */
	static Class<?> classFor(Element e) {
		String cn = e.getAttribute("class");
		if (cn.isEmpty())
			return null;
		try {
			Class<?> c = Class.forName(cn, true, PersistHelper.class.getClassLoader());
			return AbstractPersistence.class.isAssignableFrom(c) ? c : null;
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	/**
	 * Writes a value as a child element with the given name: a type attribute and the value as
	 * text, list items as &lt;Item&gt; children, persisted objects as their own child element.
	 */
	public static void writeValue(Element parent, String name, Object value, PromptsWritingContext context)
			throws BackingStoreException {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		if (value == null) {
			e.setAttribute("type", "null");
		} else if (value instanceof Collection || value instanceof Object[]) {
			e.setAttribute("type", "list");
			for (Object o : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value)
				writeValue(e, "Item", o, context);
		} else if (value instanceof AbstractPersistence) {
			e.setAttribute("type", "object");
			e.appendChild(((AbstractPersistence) value).toElement(parent.getOwnerDocument(), context));
		} else if (value instanceof DatePeriod) {
			DatePeriod p = (DatePeriod) value;
			e.setAttribute("type", "period");
			e.setAttribute("periodType", p.getPeriodType().toString());
			e.setTextContent(Long.toString(p.getStartOfPeriod().getTime()));
		} else {
			e.setAttribute("type", value instanceof String ? "string" : value instanceof Integer ? "int"
					: value instanceof Long ? "long" : value instanceof Double ? "double"
					: value instanceof Boolean ? "boolean" : value instanceof Date ? "date"
					: value instanceof MissingValues ? "missing" : value instanceof SpecialValues ? "special" : "string");
			e.setTextContent(value instanceof Date ? Long.toString(((Date) value).getTime())
					: value instanceof MissingValues ? Integer.toString(missingIndex((MissingValues) value))
					: value.toString());
		}
	}

	private static int missingIndex(MissingValues m) {
		for (int i = 0;; i++)
			if (MissingValues.get(i) == m)
				return i;
	}

	/** Reads a value written by {@link #writeValue}. */
	public static Object readValue(Element e, PromptsReadingContext context) throws SAXException {
		String type = e.getAttribute("type");
		String text = e.getTextContent();
		switch (type) {
		case "null": return null;
		case "list": {
			List<Object> l = new ArrayList<Object>();
			for (Element c : children(e, "Item"))
				l.add(readValue(c, context));
			return l;
		}
		case "object": return AbstractPersistence.readObject(children(e, null).get(0), context);
		case "period":
			for (DateTypes t : new DateTypes[] { DateTypes.DATE, DateTypes.TIME, DateTypes.TIMESTAMP, DateTypes.WEEK,
					DateTypes.MONTH, DateTypes.QUARTER, DateTypes.YEAR })
				if (t.toString().equals(e.getAttribute("periodType")))
					return new DatePeriod(new Date(Long.parseLong(text)), t, TimeZone.getDefault(), Locale.getDefault());
			throw new SAXException("Unknown period type " + e.getAttribute("periodType"));
		case "int": return Integer.valueOf(text);
		case "long": return Long.valueOf(text);
		case "double": return Double.valueOf(text);
		case "boolean": return Boolean.valueOf(text);
		case "date": return new Date(Long.parseLong(text));
		case "missing": return MissingValues.get(Integer.parseInt(text));
		case "special": return SpecialValues.ALL;
		default: return text;
		}
	}

}
