/* Stand-in for the vendor platform's SAX handler that reads a prompt object out of a larger XML stream (see README, "Stand-ins"). */
package com.ralnoro.prompts.util;

import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Receives the SAX events of one prompt object element (from its start tag to its end tag),
 * builds the element and, at the end tag, the object.
 */
public class PromptContentHandler extends DefaultHandler {
	private static final Set<String> ELEMENTS = new HashSet<String>(Arrays.asList("PromptValues", "PromptGroup",
			"TransparentGroup", "TextDefinition", "IntegerDefinition", "DoubleDefinition", "DateDefinition",
			"OLAPMemberNameDefinition", "RelationalDataItemValueProvider", "PromptColumnValueProvider"));

	private final PromptsReadingContext _context;
	private final Document _doc;
	private final Deque<Node> _open = new ArrayDeque<Node>();
	private Object _object;

	private PromptContentHandler(PromptsReadingContext context) throws SAXException {
		_context = context;
		try {
			_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		_open.push(_doc);
	}

	/** A handler for the element, or null when the element is not a prompt object. */
	public static PromptContentHandler newHandlerForElement2(String elementName, LoggerFactoryInterface logger,
			PromptsReadingContext context) throws SAXException {
		return ELEMENTS.contains(elementName) ? new PromptContentHandler(context) : null;
	}

	/** The object read, or null until its end tag has been seen. */
	public Object getObject() {
		return _object;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) {
		Element e = _doc.createElement(qName != null && !qName.isEmpty() ? qName : localName);
		for (int i = 0; i < atts.getLength(); i++)
			e.setAttribute(atts.getQName(i).isEmpty() ? atts.getLocalName(i) : atts.getQName(i), atts.getValue(i));
		_open.peek().appendChild(e);
		_open.push(e);
	}

	public void characters(char[] ch, int start, int length) {
		if (_open.peek() instanceof Element)
			_open.peek().appendChild(_doc.createTextNode(new String(ch, start, length)));
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		Node done = _open.pop();
		if (_open.peek() == _doc)
			_object = AbstractPersistence.readObject((Element) done, _context);
	}
}
