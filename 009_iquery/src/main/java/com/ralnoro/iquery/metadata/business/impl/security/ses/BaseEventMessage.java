package com.ralnoro.iquery.metadata.business.impl.security.ses;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.util.XMLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for all event messages.
 *
 */
public abstract class BaseEventMessage
{

  public static final String RB_KEY = "BaseEventMessage.";
  public static final String UTF8_ENCODING = "UTF-8";

  public static final String XML_PROCESS  = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
  public static final String ELEMENT_ROOT = "Root";

  public static final String ATTRIBUTE_NAME = "name";

  public static final String CDATA_BEGIN = "<![CDATA[";
  public static final String CDATA_END   = "]]>";

  public static final String EMPTY_ELEMENT = "";

  static String LOGGINGCONTEXT = "com.ralnoro.iquery.metadata.business.impl.security.ses.BaseEventMessage";

  public BaseEventMessage() {
    // do nothing
  }

  /**
   * Create a new message based on the passed in message data.
   *
   * @param messageData
   * @throws MetadataException
   */
  public BaseEventMessage(String messageData) throws MetadataException {
    // Parses the string into a fragment first, then hands it to the subclass's create.
    DocumentFragment content = getMessageAsDocumentFragment(messageData);
    create(content);
  }

  public abstract String toString();

  /**
   * Business method that is implemented by classes derived from this base
   * class that will do the actual work of creating the message.
   *
   * @param data
   * @throws MetadataException
   */
  protected abstract void create(DocumentFragment data) 
  throws MetadataException;


  /**
   * A DocumentFragment is returned as is. A String is wrapped in Root, parsed, and its top-level
   * nodes are returned as a fragment. Any other type, including null, gives null.
   */
  public DocumentFragment
  getMessageAsDocumentFragment(Object messageData) throws MetadataException {
    DocumentFragment fragFrag = null;

      debug("Creating DocumentFragment from passed in message.", LOGGINGCONTEXT);

    if (messageData instanceof DocumentFragment) {
       fragFrag = (DocumentFragment)messageData;
    } else if (messageData instanceof String) {
      // build an XML document that wraps the passed in data so that it can be
      // parsed as XML.
      String messageDataString = (String)messageData;
         debug("Initial body is: " + messageDataString,
              LOGGINGCONTEXT);
      StringBuffer stringBuffer = null;
      String body = null;
      try {
        stringBuffer = new StringBuffer();
        // An XML declaration must stay first, so Root goes after "?>". For example, "<?xml
        // ...?><A/>" becomes "<?xml ...?><Root><A/></Root>". Wrapping lets several top-level
        // elements or bare text parse as one document.
        int iLoc = messageDataString.indexOf("?>");
        if (iLoc != -1) {
          stringBuffer.append(messageDataString.substring(0, iLoc+2));
          stringBuffer.append("<" + ELEMENT_ROOT + ">");
          stringBuffer.append(messageDataString.substring(iLoc+2));
          stringBuffer.append("</" + ELEMENT_ROOT + ">");
        } else {
          stringBuffer.append("<" + ELEMENT_ROOT + ">");
          stringBuffer.append(messageDataString);
          stringBuffer.append("</" + ELEMENT_ROOT + ">");
        }

        body = stringBuffer.toString();
          debug("2nd Body is " + body,
               LOGGINGCONTEXT);

        Document doc = XMLUtil.convertStringToDocument(body);
        fragFrag = doc.createDocumentFragment();

        Element rootElement = doc.getDocumentElement();
        // The root's element and text children are the nodes moved into the fragment.
        NodeList nodeList = rootElement.getChildNodes();

          debug("nodeList: " + nodeList, LOGGINGCONTEXT);

        // need to loop thru each of the child nodes and determine type and name

        int listLength = nodeList.getLength();
          debug("listLength: " + listLength, LOGGINGCONTEXT);
        Vector children = new Vector();
        Node next;
        for (int i = 0; i < listLength; i++) {
          next = nodeList.item(i);
          debug("Node name: " + next.getNodeName(),
               LOGGINGCONTEXT);
          if (next == null){
            continue;
          }
          switch (next.getNodeType()) {
          case Node.ELEMENT_NODE: // fall thru
          case Node.TEXT_NODE:
            children.add(next);
            break;
          }
        }
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
          fragFrag.appendChild((Node) e.nextElement());
        }
      } catch (Throwable t) {
        // Any failure, including a parse error, is rethrown as MetadataException naming the
        // concrete message class.
        String messageKey =
          IQMetadataResourceBundle.getMessageString(
              RB_KEY + "cannot.parse.string.exception.txt",
              new String[] {this.getClass().getName()});
        throw new MetadataException(t, messageKey);
      }
    }
 
    return fragFrag;
  }

  /**
   * Encode and return the string.
   *
   * @param str
   * @return
   */
  protected String encode(String str) {
    // null encodes to an empty string. Spaces become '+', as in form encoding.
    if (str == null) {return EMPTY_ELEMENT;}
    String encodedStr = str;
    try {
      encodedStr = URLEncoder.encode(str, UTF8_ENCODING);
    } catch (UnsupportedEncodingException uee) {
      // UTF-8 is always supported
      uee.printStackTrace();
    }
    return encodedStr;
  }

  /**
   * Decode and return the string.
   *
   * @param str
   * @return
   */
  protected String decode(String str) {
    String decodedStr = str;
    try {
      // '+' decodes back to a space, matching encode.
      decodedStr = URLDecoder.decode(str, UTF8_ENCODING);
    } catch (UnsupportedEncodingException uee) {
      // UTF-8 is always supported
      uee.printStackTrace();
    }
    return decodedStr;
  }

  /**
   * Encapsulate the passed in string within CDATA tags appropriate for SES
   * string handling.
   *
   * @param str
   * @return
   */
  protected String wrapCDATA(String str) {
    // The text is not escaped, so str must not contain "]]>". That sequence would end the section
    // early.
    StringBuffer sFinalStr = new StringBuffer();
    sFinalStr.append(CDATA_BEGIN);
    sFinalStr.append(str);
    sFinalStr.append(CDATA_END);
    return sFinalStr.toString();
  }

  /**
   * Checks the level first so that disabled debug output costs only this check. Callers still
   * build the message string.
   */
  void debug(String msg, String className) {
    if (Logger.isDebugEnabled(className)) {
      Logger.debug(msg, className);
    }
  }

}
