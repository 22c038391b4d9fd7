/* Stand-in for the vendor platform's XML-persistable localizable string (see README, "Stand-ins"). */
package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A localizable string written as &lt;LocalizableString defaultLocale=".."&gt; with one
 * &lt;Text locale=".."&gt; child per locale.
 */
public class LocalizablePersistableString extends LocalizableString implements PersistenceInterface {
	private static final long serialVersionUID = 1L;
	static final String ELEMENT = "LocalizableString";

	public void write(Element parent, PromptsWritingContext context) {
		parent.appendChild(toElement(parent));
	}

	Element toElement(Node at) {
		Element e = at.getOwnerDocument().createElement(ELEMENT);
		if (getDefaultLocale() != null)
			e.setAttribute("defaultLocale", getDefaultLocale().toLanguageTag());
		for (Map.Entry<Locale, String> t : texts().entrySet()) {
			Element c = at.getOwnerDocument().createElement("Text");
			c.setAttribute("locale", t.getKey().toLanguageTag());
			c.setTextContent(t.getValue());
			e.appendChild(c);
		}
		return e;
	}

	/** Reads a string written by {@link #write}. */
	public static LocalizablePersistableString read(Element e) {
		LocalizablePersistableString s = new LocalizablePersistableString();
		if (!e.getAttribute("defaultLocale").isEmpty())
			s.setDefaultLocale(Locale.forLanguageTag(e.getAttribute("defaultLocale")));
		for (Element c : PersistHelper.children(e, "Text"))
			s.setText(c.getTextContent(), Locale.forLanguageTag(c.getAttribute("locale")));
		return s;
	}
}
