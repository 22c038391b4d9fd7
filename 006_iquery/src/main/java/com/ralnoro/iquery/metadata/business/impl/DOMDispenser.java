/*
 * Walks from the start element depth-first and reports each element to the handler as
 * startElement, then its content in document order, then endElement. The whole walk sits between
 * one startDocument and one endDocument. Text and CDATA nodes become characters events, while
 * other node kinds such as comments and processing instructions are dropped. A missing namespace
 * URI is reported as an empty string, and a missing local name falls back to the qualified name.
 */
package com.ralnoro.iquery.metadata.business.impl;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Feeds a DOM element, with everything under it, to a SAX content handler as the events a parser
 * would report for its text, so a model given as DOM is read by the same handler as one given as
 * text.
 */
class DOMDispenser {

    private final Element _startElement;
    private final ContentHandler _handler;

    DOMDispenser(Element startElement, ContentHandler handler) {
        _startElement = startElement;
        _handler = handler;
    }

    void walkDOMAndDispenseToHandler() throws SAXException {
        _handler.startDocument();
        dispense(_startElement);
        _handler.endDocument();
    }

    private void dispense(Element element) throws SAXException {
        AttributesImpl atts = new AttributesImpl();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Attr attr = (Attr) map.item(i);
            // DOM gives a null local name for nodes created without namespace support, so the
            // qualified name stands in.
            String local = attr.getLocalName() == null ? attr.getName() : attr.getLocalName();
            // Every attribute is reported with the SAX type "CDATA", since the DOM here gives no
            // declared type.
            atts.addAttribute(nonNull(attr.getNamespaceURI()), local, attr.getName(), "CDATA", attr.getValue());
        }
        String name = element.getTagName();
        String local = element.getLocalName() == null ? name : element.getLocalName();
        String uri = nonNull(element.getNamespaceURI());
        // Children are dispatched between this call and endElement, so the handler sees the same
        // nesting the DOM has.
        _handler.startElement(uri, local, name, atts);
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            switch (n.getNodeType()) {
            case Node.ELEMENT_NODE:
                dispense((Element) n);
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                // A node's whole value goes out in one characters call; two adjacent text nodes
                // give two calls.
                char[] chars = n.getNodeValue().toCharArray();
                _handler.characters(chars, 0, chars.length);
                break;
            default:
                break;
            }
        }
        _handler.endElement(uri, local, name);
    }

    /**
     * SAX reports an element or attribute with no namespace with an empty URI, never null.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
