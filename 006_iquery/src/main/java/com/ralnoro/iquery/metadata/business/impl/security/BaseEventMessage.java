package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.util.XMLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 *         The base class for all of the events that will occur in the flow of
 *         the security events for the data engine utilities.
 *         This class represents a message for the environment class below it.
 * 
 */
public abstract class BaseEventMessage {

	/**
	 * Default encoding to use when the metadata url needs to be encoded.
	 */
	public static final String UTF8_ENCODING = "UTF-8";

	/**
	 * The xml process declaration to put at the current top of the xml
	 * structure
	 * 
	 */
	public static final String XML_PROCESS =
			"<?xml version=\"1.0\" encoding=\"" + UTF8_ENCODING + "\" ?>";

	/**
	 * <code>ELEMENT_ROOT</code> is the string representation of the Root
	 * element.
	 * 
	 */
	public static final String ELEMENT_ROOT = "Root";

	/**
	 * The name attribute for all of the child elements.
	 * 
	 */
	public static final String ATTRIBUTE_NAME = "name";

	/**
	 * Text to tell the XML document it is moving into a CDATA section. This is
	 * used to avoid the escaping of all the xml characters.
	 */
	public static final String CDATA_BEGIN = "<![CDATA[";

	/**
	 * Text to tell the XML document it is coming out of a CDATA section. This is
	 * used in conjunction with the CDATA_BEGIN.
	 */
	public static final String CDATA_END = "]]>";

	/**
	 * Used in case of null object.
	 */
	public static final String EMPTY_ELEMENT = "";

	// Log4j logger
	private static final Logger _logger = LogManager.getLogger(BaseEventMessage.class);

	/**
	 * Empty constructor so classes that do deep copies will be able to extends
	 * this class without doing xml validation each time.
	 * 
	 */
	public BaseEventMessage() {
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            comes in as either a string or a XML document fragment.
	 * 
	 * @throws MetadataException
	 *             This exception will be thrown if a problem occurs while
	 *             parsing the data or pulling it apart.
	 */
	public BaseEventMessage(final String message) throws MetadataException {
		// create is called from this constructor, before subclass field initializers run. A value
		// create assigns to a field that has an initializer is overwritten once this constructor
		// returns.
		final DocumentFragment docfrag =
				// way to handle validation
				this.getMessageAsDocumentFragment(message);

		create(docfrag);
	}

	/**
	 * This method is used to get the string representation of the message.
	 * 
	 * @return The message in the form of a String.
	 */
	@Override
	public abstract String toString();

	/**
	 * This method is used to create the object based on the document fragment
	 * that is passed in.
	 * This can be a validation plus internal construction.
	 * 
	 * @param docFragment
	 *            the document fragment that we want to use for construction or
	 *            validation purposes.
	 * 
	 * @throws MetadataException
	 *             This exception will be thrown if a problem occurs while
	 *             parsing the data or pulling it apart.
	 */
	protected abstract void create(final DocumentFragment docFragment) throws MetadataException;

	/**
	 * This method is used to turn the passed in object into a document
	 * fragment.
	 * 
	 * @param message
	 *            The message to be converted. Can be in its XML form as a
	 *            String or the XML document representation.
	 * 
	 * @return The document fragment representing the passed in message.
	 * 
	 * @throws MetadataException
	 *             This exception will be thrown if a problem occurs while
	 *             parsing the data or pulling it apart.
	 */
	
	public DocumentFragment getMessageAsDocumentFragment(Object message) throws MetadataException {
		// A DocumentFragment is returned unchanged and a String is parsed. Any other type,
		// including null, returns null.
		DocumentFragment documentFragment = null;

		_logger.debug("Creating DocumentFragment from passed in message.");

		if (message instanceof DocumentFragment) {
			// If the passed in message is
			// actually already a DocumentFragment then just typecast it.
			documentFragment = (DocumentFragment) message;
		} else if (message instanceof String) {
			String body = (String) message;
			if (_logger.isDebugEnabled()) {
				_logger.debug("Initial body is: " + body);
			}

			Document doc = null;
			try {

				StringBuffer buffer = new StringBuffer();
				
				// The body is wrapped in a Root element so that several top-level elements or bare
				// text parse as one document. Root goes after the first "?>" so that an XML
				// declaration stays first. Example: "<?xml ...?><A/><B/>" becomes "<?xml
				// ...?><Root><A/><B/></Root>".
				int index = body.indexOf("?>");
				if (index != -1) {
					buffer.append(body.substring(0,index + 2));
					buffer.append("<Root>");
					buffer.append(body.substring(index + 2));
					buffer.append("</Root>");
				} else  {
					buffer.append("<Root>");
					buffer.append(body);
					buffer.append("</Root>");
				}
				body = buffer.toString();

				if (_logger.isDebugEnabled()) {
					_logger.debug("2nd Body is " + body);
				}
				doc = XMLUtil.convertStringToDocument(body);

				documentFragment = doc.createDocumentFragment();

				Element root = doc.getDocumentElement();
				/*
				 * Log the children that go into the DocumentFragment
				 */
				if (_logger.isDebugEnabled()) {
					NodeList nodeList = root.getChildNodes();
					_logger.debug("nodeList: " + nodeList);
					int listLength = nodeList.getLength();
					_logger.debug("listLength: " + listLength);
					for (int i = 0; i < listLength; i++) {
						_logger.debug("Node name: " + nodeList.item(i).getNodeName());
					}
				}

				// Move child nodes to new "wrapper" node (DocumentFragment); appendChild takes
				// each one out of root.
				while (root.hasChildNodes())
					documentFragment.appendChild(root.getFirstChild());

			} catch (Throwable t) {
				// Any Throwable from wrapping or parsing becomes a MetadataException naming the
				// concrete message class.
				MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
						"BaseEventMessage.cannot.parse.string.exception.fmt.txt",
						getClass().getName());

				if (_logger.isEnabled(Level.ERROR)) {

					_logger.error(msg.toString(), t);
				}

				throw new MetadataException(msg, t);
			}

		}
		return documentFragment;
	}

	/**
	 * Method to encode the passed in server url. Used to create differences with
	 * the elements and attributes inside.
	 * 
	 * @param itemToEncode
	 *            The server url to encode
	 * @return Encoded string.
	 */
	protected String encode(String itemToEncode) {
		// null encodes to an empty string. Form encoding turns spaces into '+', so "a b&c" becomes
		// "a+b%26c". Every Java platform supports UTF-8, so the unencoded fallback is not expected
		// to run.
		if (itemToEncode == null) {
			return "";
		}

		try {
			return URLEncoder.encode(itemToEncode, UTF8_ENCODING);
		} catch (UnsupportedEncodingException uee) {
			if (_logger.isEnabled(Level.WARN)) {
				_logger.warn(uee.getLocalizedMessage(), uee);
			}
			return itemToEncode;
		}
	}

	/**
	 * utility method to correctly decode the object. This will help with the
	 * odd characters that can exist.
	 */
	
	protected String decode(String value) {
		// Reverses encode: "a+b%26c" becomes "a b&c". If decoding fails, the input is returned
		// unchanged.
		try {
			value = URLDecoder.decode(value, UTF8_ENCODING);
		} catch (UnsupportedEncodingException e) {
			if (_logger.isEnabled(Level.WARN)) {
				_logger.warn(e.getLocalizedMessage(), e);
			}
		}

		return value;
	}

	/**
	 * Utility to wrap the passed in
	 * 
	 * @param item
	 *            to wrap in the CDATA characters so the byte steam does not
	 *            mess up the structure of the XML document.
	 */
	protected String wrapCDATA(final String item) {

		// The item must not contain "]]>", which would end the section early. A null item is
		// appended as the text "null".
		StringBuffer sb = new StringBuffer();

		sb.append(CDATA_BEGIN);
		sb.append(item);
		sb.append(CDATA_END);

		return sb.toString();
	}

	/**
	 * Replaces the five XML predefined entity characters so values can sit inside element text,
	 * e.g. "a<b&c" becomes "a&lt;b&amp;c". Null input returns null.
	 */
	protected static String escapeText(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			switch (c) {
			case '&':  out.append("&amp;");  break;
			case '<':  out.append("&lt;");   break;
			case '>':  out.append("&gt;");   break;
			case '"':  out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default:   out.append(c);
			}
		}
		return out.toString();
	}

}
