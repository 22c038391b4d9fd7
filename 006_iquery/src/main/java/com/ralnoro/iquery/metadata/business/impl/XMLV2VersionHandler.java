package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.ModelVersion;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds the model version of a model document quickly: it reads the "ver" attribute of the
 * document element and stops the parse there by throwing a SAXException (see
 * {@link #getModelVersion()}).
 */
class XMLV2VersionHandler extends DefaultHandler {

    private ModelVersion _modelVersion;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        String ver = atts.getValue("ver");
        if (ver != null) {
            _modelVersion = new ModelVersion(ver);
        }
        throw new SAXException("model version read"); //$NON-NLS-1$
    }

    /** @return the version read, or null if the document element has none. */
    ModelVersion getModelVersion() {
        return _modelVersion;
    }
}
