/*
 * Reads a SAX parser's string-interning feature once when the object is built and keeps the
 * result, which falls back to false when the reader or the feature is unavailable. logDebug
 * queries a fixed list of standard SAX features and logs each value, or the exception it raised.
 * The constructor rejects a null parser because both paths use it.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.util.Preconditions;

import javax.xml.parsers.SAXParser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Encapsulates capability flags of a SAX parser. */
public class SAXParserProperties {

	// fields
	private SAXParser _parser;
	/**
	 * Stays false unless the reader reports the feature as true; isParserInterningStrings returns
	 * this stored value without asking the parser again.
	 */
	private boolean _stringInterningSupported = false;
	
	// static fields
	private static final Logger _logger = LogManager.getLogger(SAXParserProperties.class);
	
	//////////////////////////////////////////////////////////////////////
	/// constructors
	/////////////////////////////////////////////////////////////////////
	
	/** @param parser SAXParser whose properties are read. Must not be null. */
	SAXParserProperties(SAXParser parser) {
		Preconditions.ensureNonNull(parser);
		
		// store parser
		_parser = parser;
		
		// Must run after _parser is assigned, because initRequired reads it.
		initRequired();
	}
	
	/** Initializes just the props we might need in-memory. */
	@SuppressWarnings("unused")
	void initRequired() {
		XMLReader reader = null;
		try {
			reader = _parser.getXMLReader();
			// If getXMLReader throws, this call is skipped and the flag keeps its false default.
			_stringInterningSupported = getRequiredFeatureSetting(reader,
					"http://xml.org/sax/features/string-interning", false);
		} catch(SAXException saxe) {
			// ignore
		}
	}
	
	private boolean getRequiredFeatureSetting(XMLReader xmlReader, String featureName, boolean defaultValue) {
		boolean out;
		try {
			// Unknown or unsupported features raise SAXException subclasses, which map to
			// defaultValue.
			out = xmlReader.getFeature(featureName);
		} catch (SAXException se) {
			out = defaultValue;
		}
		return out;
	}
	
	//////////////////////////////////////////////////////////////////////
	/// public interface
	/////////////////////////////////////////////////////////////////////
	
	/** @return true if the parser supports the string-interning feature. */
	boolean isParserInterningStrings() {
		return _stringInterningSupported;
	}
	
	//////////////////////////////////////////////////////////////////////
	/// debug information
	/////////////////////////////////////////////////////////////////////
	
	/** Logs all SAXParserProperties at Debug level. */
	void logDebug() {
		// Skips fetching the reader and building the message strings when debug logging is off.
		if(_logger.isDebugEnabled()) {
			_logger.debug("Parser is: " + _parser.getClass().getName());
			XMLReader reader = null;
			try {
				reader = _parser.getXMLReader();
				_logger.debug("Reader is: " + reader.getClass().getName());
				
				// log features
				logOneFeature(reader, "external-general-entities");
				logOneFeature(reader, "external-parameter-entities");
				logOneFeature(reader, "is-standalone");
				logOneFeature(reader, "lexical-handler/parameter-entities");
				logOneFeature(reader, "namespaces");
				logOneFeature(reader, "namespace-prefixes");
				logOneFeature(reader, "resolve-dtd-uris");
				logOneFeature(reader, "string-interning");
				logOneFeature(reader, "unicode-normalization-checking");
				logOneFeature(reader, "use-attributes2");
				logOneFeature(reader, "use-locator2");
				logOneFeature(reader, "use-entity-resolver2");
				logOneFeature(reader, "validation");
				logOneFeature(reader, "xmlns-uris");
				logOneFeature(reader, "xml-1.1");
				
			} catch(SAXException saxe) {
				_logger.debug("Could not get XMLReader from SAXParser.", saxe);
			}
		}
	}

	private void logOneFeature(XMLReader reader, String feature) {
		String fullFeature = "http://xml.org/sax/features/" + feature;
		try {
			_logger.debug(feature + ": " + reader.getFeature(fullFeature));
		} catch (SAXException e) {
			// A failure on one feature is logged, and the remaining features are still queried.
			_logger.debug("Exception when retrieving feature \"" + feature + "\": " + e.toString());
		}
	}
}
