package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an Entity element (extended attributes) embedded in a model document: the SAX events of
 * the element are built into DOM nodes of the given document, and when the Entity element ends
 * the entity is read from them.
 */
class EntityHandler extends DefaultHandler {

    private final Document _doc;
    private Node _current;
    private Element _root;
    private EntityInterface _entity;
    private boolean _done;

    /** @param doc the document the element is built in (reused between entities). */
    EntityHandler(Document doc) {
        _doc = doc;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        Element el = _doc.createElement(qName != null && qName.length() > 0 ? qName : localName);
        for (int i = 0; i < atts.getLength(); i++) {
            el.setAttribute(atts.getQName(i), atts.getValue(i));
        }
        if (_root == null) {
            _root = el;
        } else {
            _current.appendChild(el);
        }
        _current = el;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (_current != null) {
            _current.appendChild(_doc.createTextNode(new String(ch, start, length)));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (_current == _root) {
            try {
                _entity = EntityPersistenceUtility.read(_root);
            } catch (RuntimeException e) {
                throw new SAXException(e);
            }
            _done = true;
            _current = null;
        } else {
            _current = _current.getParentNode();
        }
    }

    /** @return true once the Entity element has ended. */
    boolean isDone() {
        return _done;
    }

    /** @return the entity read, or null before the element has ended. */
    EntityInterface getEntity() {
        return _entity;
    }
}
