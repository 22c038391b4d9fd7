/* Stand-in for the vendor platform's base of XML-persistable prompt objects (see README, "Stand-ins"). */
package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import java.util.prefs.BackingStoreException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An object persisted as one element named after its class, with attributes "class" (the class
 * name) and "id" (its persistence id). An object written a second time in the same context
 * becomes an element with only a "ref" attribute. Subclasses write and read their content.
 */
public abstract class AbstractPersistence implements PersistenceInterface {

	/** Writes this object as the document element of doc and returns that element. */
	public Element write(Document doc, PromptsWritingContext context) throws BackingStoreException {
		Element e = toElement(doc, context);
		doc.appendChild(e);
		return e;
	}

	public void write(Element parent, PromptsWritingContext context) throws BackingStoreException {
		parent.appendChild(toElement(parent.getOwnerDocument(), context));
	}

	/** The element for this object, not yet attached. */
	public Element toElement(Document doc, PromptsWritingContext context) throws BackingStoreException {
		Element e = doc.createElement(getClass().getSimpleName());
		String id = context.getPersistenceID(this);
		if (!context.markWritten(this)) {
			e.setAttribute(PersistHelper.REF, id);
			return e;
		}
		e.setAttribute("class", getClass().getName());
		e.setAttribute(PersistHelper.ID, id);
		writeContent(e, context);
		return e;
	}

	protected abstract void writeContent(Element element, PromptsWritingContext context) throws BackingStoreException;

	protected abstract void readContent(Element element, PromptsReadingContext context) throws SAXException;

	/** Builds the object an element written by {@link #toElement} stands for. */
	public static Object readObject(Element e, PromptsReadingContext context) throws SAXException {
		String ref = e.getAttribute(PersistHelper.REF);
		if (!ref.isEmpty()) {
			Object o = context.getObject(ref);
			if (o == null)
				throw new SAXException("Unresolved reference " + ref + " in " + e.getTagName());
			return o;
		}
		Class<?> c = PersistHelper.classFor(e);
		if (c == null)
			throw new SAXException("Not a persisted prompt object: " + e.getTagName());
		AbstractPersistence o;
		try {
			o = (AbstractPersistence) c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new SAXException(ex);
		}
		String id = e.getAttribute(PersistHelper.ID);
		if (!id.isEmpty())
			context.registerObject(id, o);
		o.readContent(e, context);
		return o;
	}
}
