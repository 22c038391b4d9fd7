/*
 * Holds the answer to a table information request and turns it into XML and back: the table and
 * repository attributes, whether the user is authorized, an SQL filter, an error text, whether the
 * session can take events, and the authorized columns. toString writes these fields as a
 * TableInfoServiceResponse element. create reads them back from a DOM fragment after
 * findTableInfoServiceResponseNode has located that element and stored it in the shared startNode
 * field. setAuthorized also marks that an authorization answer exists, and setError also raises
 * inError; these two flags decide which child elements toString writes.
 */
package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableInfoServiceResponse extends BaseEventMessage {

  /**
   * Prefix for resource bundle keys; create appends the name of its invalid-fragment message to
   * it.
   */
  public static final String RB_KEY = "TableInfoServiceResponse.";

  public static final String ELEMENT_INFO_RESPONSE = "TableInfoServiceResponse";

  public static final String ELEMENT_IS_AUTHORIZED = "IsAuthorized";

  public static final String ELEMENT_FILTER = "Filter";

  public static final String ELEMENT_AUTHORIZED_COLS = "AuthorizedColumns";

  public static final String ELEMENT_COLUMN = "Column";

  /**
   * The element is named IsSessionAvailable; the constant name differs from the tag it writes and
   * reads.
   */
  public static final String ELEMENT_IS_SESSION_UP = "IsSessionAvailable";

  public static final String ELEMENT_ERROR = "Error";

  public static final String ATTRIBUTE_TABLE = "table";

  public static final String ATTRIBUTE_LIBREF = "libref";

  public static final String ATTRIBUTE_PATH = "path";

  public static final String ATTRIBUTE_ACCESS_ID = "accessID";

  /**
   * toString writes only a fixed mask for this attribute, never the stored password, and create
   * logs only the mask when it reads it.
   */
  public static final String ATTRIBUTE_ACCESS_PWD = "accessPassword";

  public static final String ATTRIBUTE_REPOSITORYID = "reposID";

  public static final String ATTRIBUTE_REPOSITORYNAME = "reposName";

  public static final String ATTRIBUTE_LABEL = "label";

  public static final String ATTRIBUTE_TYPE = "type";

  public static final String ATTRIBUTE_LENGTH = "length";

  public static final String ATTRIBUTE_FORMAT = "format";

  public static final String ATTRIBUTE_INFORMAT = "informat";

  private static final Logger _logger = LogManager.getLogger(TableInfoServiceResponse.class);

  /** Logs a debug message; the context names the class it comes from. */
  private static void debug(String msg, String context) {
    // The guard skips building the string when debug logging is off.
    if (_logger.isDebugEnabled()) {
      _logger.debug(context + ": " + msg);
    }
  }

  /**
   * Every debug call in this class passes this text as its context, so it appears before each
   * message.
   */
  static String LOGGINGCONTEXT =
      "com.ralnoro.iquery.metadata.business.impl.security.ses.TableInfoServiceResponse";

  /** SAS table information */
  private String tableName;

  private String tableLibref;

  private String tablePath;

  private String tableAccessID;

  private String tableAccessPassword;

  private String repositoryID;

  private String repositoryName;

  /**
   * List of TableColumnInfo; null until set, and create sets it only from a non-empty AuthorizedColumns
   * element.
   */
  private List columns;

  /** flag (native type) if user is authorite (defaults to false);valid if not inError; */

  private boolean authorized;

  /** flag(native type) if a previous TableInfoServiceRequest was received for access check */
  private boolean requestedIsAuthorized;

  /** flag (native type) if an error occurs with repository object(throughput that error) */
  private boolean inError;

  /** description of error that occured with Repository object */
  private String error;

  /** SQL filter to append to query against wrapped table */
  private String filter;

  /** flag (native type) if session service can receive events (defaults to false) */
  private boolean sessionAvailable;

  /**
   * Written only by findTableInfoServiceResponseNode and read by create; it stays null when no
   * matching element is found.
   */
  private Node startNode;

  /**
   * <p>
   * Default Constructor.
   * </p>
   */
  public TableInfoServiceResponse() {
  }

  /**
   * <p>
   * Constructor.
   * </p>
   * 
   * @param message XML document of object
   * @throws MetadataException
   */
  public TableInfoServiceResponse(String message) throws MetadataException {
    // Passes the XML text to BaseEventMessage; this class adds nothing further here.
    super(message);
  }

  public boolean isAuthorized() {
    return authorized;
  }

  /**
   * True once setAuthorized has run, whether it was called directly or from create on reading an
   * IsAuthorized element; toString writes IsAuthorized only in that case.
   */
  public boolean hasRequestedIsAuthorized() {
    return requestedIsAuthorized;
  }

  /**
   * @param isAuth
   */
  private void setRequestedIsAuthorized(boolean isAuth) {
    this.requestedIsAuthorized = isAuth;
  }

  public List getColumns() {
    return columns;
  }

  /**
   * @return Returns the filter.
   */
  public String getFilter() {
    return filter;
  }

  public boolean isSessionAvailable() {
    return sessionAvailable;
  }

  public void setAuthorized(boolean isAuthorized) {
    // Marks the answer as present, so toString writes IsAuthorized even when the value is false.
    setRequestedIsAuthorized(true);
    this.authorized = isAuthorized;
  }

  public void setRepositoryID(String repoID) {
    this.repositoryID = repoID;
  }

  public String getRepositoryID() {
    return repositoryID;
  }

  public void setRepositoryName(String repoName) {
    this.repositoryName = repoName;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setColumns(List cols) {
    this.columns = cols;
  }

  /**
   * @param filter The filter to set.
   */
  public void setFilter(String filter) {
    this.filter = filter;
  }

  public void setSessionAvailable(boolean isSessionAvailable) {
    this.sessionAvailable = isSessionAvailable;
  }

  public String getError() {
    return error;
  }

  public boolean isInError() {
    return inError;
  }

  /**
   * @param error
   */
  public void setError(String error) {
    this.error = error;
    // Raising the flag makes toString write the Error element and leave out Filter and
    // AuthorizedColumns.
    this.setInError(true);
  }

  public void resetError() {
    // Clears the text and the flag together, so toString again writes the filter and the columns.
    this.error = null;
    this.setInError(false);
  }

  /**
   * @param inError The inError to set.
   */
  public void setInError(boolean inError) {
    // Unlike setError, this leaves the error text unchanged.
    this.inError = inError;
  }

  /**
   * @param tableName The tableName to set.
   */
  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  /**
   * @return Returns the tableName.
   */
  public String getTableName() {
    return tableName;
  }

  /**
   * @param tableLibref The tableLibref to set.
   */
  public void setTableLibref(String tableLibref) {
    this.tableLibref = tableLibref;
  }

  /**
   * @return Returns the tableLibref.
   */
  public String getTableLibref() {
    // This getter and the three below return "" for null, so toString writes an empty attribute
    // instead of the text "null".
    if (tableLibref == null) {
      return "";
    }
    return tableLibref;
  }

  /**
   * @param tablePath The tablePath to set.
   */
  public void setTablePath(String tablePath) {
    this.tablePath = tablePath;
  }

  /**
   * @return Returns the tablePath.
   */
  public String getTablePath() {
    if (tablePath == null) {
      return "";
    }
    return tablePath;
  }

  /**
   * @param tableAccessID The tableAccessID to set.
   */
  public void setTableAccessID(String tableAccessID) {
    this.tableAccessID = tableAccessID;
  }

  /**
   * @return Returns the tableAccessID.
   */
  public String getTableAccessID() {
    if (tableAccessID == null) {
      return "";
    }
    return tableAccessID;
  }

  /**
   * @param tableAccessPassword The tableAccessPassword to set.
   */
  public void setTableAccessPassword(String tableAccessPassword) {
    this.tableAccessPassword = tableAccessPassword;
  }

  /**
   * @return Returns the tableAccessPassword.
   */
  public String getTableAccessPassword() {
    if (tableAccessPassword == null) {
      return "";
    }
    return tableAccessPassword;
  }

  /**
   * Writes the root element with all seven attributes, then the children in this order:
   * IsAuthorized, Error, Filter, IsSessionAvailable and AuthorizedColumns.
   */
  public String toString() {
    String filterStr;
    String wrappedFilter;
    String errorLine;
    String filterLine;
    String authColsStr = null;
    StringBuffer messageText = new StringBuffer();
    // The column block is built only for a non-null, non-empty list; whether it is written depends
    // on the error check further down.
    if ((columns != null) && (!columns.isEmpty())) {
      authColsStr = buildColumnElements();
    }
    // The table name getter has no empty default, so emptyIfNull supplies one here.
    messageText.append("<" + ELEMENT_INFO_RESPONSE + " " + ATTRIBUTE_TABLE + "=\""
        + emptyIfNull(getTableName()) + "\"");
    messageText.append(" " + ATTRIBUTE_LIBREF + "=\"" + getTableLibref() + "\"");
    messageText.append(" " + ATTRIBUTE_PATH + "=\"" + getTablePath() + "\"");
    messageText.append(" " + ATTRIBUTE_ACCESS_ID + "=\"" + getTableAccessID() + "\"");
    messageText.append(" " + ATTRIBUTE_ACCESS_PWD + "=\"**************\"");
    messageText.append(" " + ATTRIBUTE_REPOSITORYID + "=\"" + emptyIfNull(getRepositoryID()) + "\"");
    messageText.append(" " + ATTRIBUTE_REPOSITORYNAME + "=\"" + emptyIfNull(getRepositoryName())
        + "\"");
    messageText.append(">\n");
    // The element is written only after setAuthorized has run; otherwise it is left out
    // completely.
    if (hasRequestedIsAuthorized()) {
      messageText.append("<" + ELEMENT_IS_AUTHORIZED + ">\n");
      messageText.append(Boolean.toString(isAuthorized()));
      messageText.append("</" + ELEMENT_IS_AUTHORIZED + ">\n");
    }
    if (isInError()) {
      // The error text passes through escapeText, while the filter below goes into CDATA instead.
      errorLine =
          ("<" + ELEMENT_ERROR + ">\n") + escapeText(getError()) + ("</" + ELEMENT_ERROR + ">\n");
      messageText.append(errorLine);
    }
    // A filter is written only when it is non-empty and there is no error.
    if ((this.filter != null) && !isInError() && (this.filter.length() > 0)) {
      filterStr = getFilter();
      // i counts 5000-character chunks. For a 12000-character filter the loop writes [0,5000),
      // [5000,10000) and [10000,12000), then at i=3 substring(15000,12000) throws, seg becomes ""
      // and the loop ends. Each chunk goes into its own Filter element.
      int i = 0;
      wrappedFilter = "";
      String seg;
      /* the filter is written as CDATA sections of at most 5000 characters each */
      do {
        try {
          seg =
              filterStr.substring(i
                  * 5000, Math.min(filterStr.length(),
                  (i + 1)
                      * 5000));
        } catch (IndexOutOfBoundsException e) {
          // A start index past the end throws; the empty segment this step sets ends the loop.
          seg = "";
        }
        // When the length is an exact multiple, for example 10000, substring(10000,10000) returns
        // "" and ends the loop without writing an empty Filter element.
        if (!seg.equals("")) {
          wrappedFilter = wrapCDATA(seg);
          filterLine =
              ("<" + ELEMENT_FILTER + ">\n") + wrappedFilter + ("</" + ELEMENT_FILTER + ">\n");
          messageText.append(filterLine);
        }
        i++;
      } while (!seg.equals(""));
    }
    // IsSessionAvailable is always written, even when there is an error.
    messageText.append("<" + ELEMENT_IS_SESSION_UP + ">\n");
    messageText.append(Boolean.toString(isSessionAvailable()));
    messageText.append("</" + ELEMENT_IS_SESSION_UP + ">\n");
    // Columns are left out when there is an error, even if a list is set.
    if ((authColsStr != null) && !isInError()) {
      messageText.append(authColsStr);
    }
    messageText.append("</" + ELEMENT_INFO_RESPONSE + ">\n");
    return messageText.toString();
  }

  /**
   * Writes one Column element per TableColumnInfo, with the name as text content and the other fields as
   * attributes. Every element of the list must be a TableColumnInfo or the cast fails.
   */
  private String buildColumnElements() {
    StringBuffer returnedBuf = new StringBuffer();
    TableColumnInfo column;
    Iterator it;
    returnedBuf.append("<" + ELEMENT_AUTHORIZED_COLS + ">");
    it = columns.iterator();
    while (it.hasNext()) {
      // Column values are appended as they are; create parses length back to an int and trims the
      // name.
      column = (TableColumnInfo) it.next();
      returnedBuf.append("<" + ELEMENT_COLUMN);
      returnedBuf.append(" " + ATTRIBUTE_LABEL + "=\"" + column.getLabel() + "\"");
      returnedBuf.append(" " + ATTRIBUTE_TYPE + "=\"" + column.getType() + "\"");
      returnedBuf.append(" " + ATTRIBUTE_LENGTH + "=\"" + Integer.toString(column.getLength())
          + "\"");
      returnedBuf.append(" " + ATTRIBUTE_FORMAT + "=\"" + column.getFormat() + "\"");
      returnedBuf.append(" " + ATTRIBUTE_INFORMAT + "=\"" + column.getInformat() + "\">");
      // The name is the element's text, and create reads it from the first child node.
      returnedBuf.append(column.getName());
      returnedBuf.append("</" + ELEMENT_COLUMN + ">\n");
    }
    returnedBuf.append("</" + ELEMENT_AUTHORIZED_COLS + ">\n");
    return returnedBuf.toString();
  }

  /** Returns "" for null so an attribute comes out empty. */
  private static String emptyIfNull(String value) {
    return (value == null) ? "" : value;
  }

  /**
   * finds startNode
   * 
   * @param btmNode
   */
  private void findTableInfoServiceResponseNode(Node btmNode) {
    Node itNode;
    NodeList itNodeList;
    int itCount;
    // Searches depth-first. It does not descend into a matching element but keeps scanning that
    // element's siblings, so a later match in the same subtree overwrites startNode.
    if (!ELEMENT_INFO_RESPONSE.equals(btmNode.getNodeName())) {
      itNodeList = btmNode.getChildNodes();
      for (itCount = 0; itCount < itNodeList.getLength(); itCount++) {
        itNode = itNodeList.item(itCount);
        findTableInfoServiceResponseNode(itNode);
      }
    } else {
      /* we found base */
      startNode = btmNode;
    }
  }

  /**
   * Reads this response from its XML fragment.
   */
  protected void create(DocumentFragment doc) throws MetadataException {
    String messageStr;
    int i;
    Node curNode;
    NodeList children;
    NamedNodeMap attList;
    Node att;
    NodeList curNodeChildren;
    Node curColumnNode;
    String tagName;
    String childText = "";
    NodeList colNodeList;
    String colName;
    String colLabel;
    String colType;
    int colLength;
    String colFormat;
    String colInformat;
    Node curColNode;
    Node colNode;
    Node subChild;
    List colArray = null;
    // Collects the text of every Filter element in order, so the 5000-character chunks that
    // toString writes are joined again.
    StringBuffer filterBuf = new StringBuffer();
    debug("Creating " + "TableInfoServiceResponse" + " from XML Document.", LOGGINGCONTEXT);
    children = doc.getChildNodes();
    debug("Fetching main " + ELEMENT_INFO_RESPONSE + " node.", LOGGINGCONTEXT);
    for (i = 0; i < children.getLength(); i++) {
      // Cleared for each top-level child so that only a match inside the current child stops the
      // loop; the first child that contains the element wins.
      startNode = null;
      curNode = children.item(i);
      findTableInfoServiceResponseNode(curNode);
      if (startNode != null) {
        break;
      }
    }
    // When no element is found, the method changes no field and throws a MetadataException with a
    // resource-bundle message.
    if (startNode != null && ELEMENT_INFO_RESPONSE.equals(startNode.getNodeName())) {
      attList = startNode.getAttributes();
      debug("Attributes from " + ELEMENT_INFO_RESPONSE + ": " + attList, LOGGINGCONTEXT);
      // Each attribute is optional; a missing one leaves the field as it was, and the libref,
      // path, access ID and password getters then return "".
      att = attList.getNamedItem(ATTRIBUTE_TABLE);
      if (att != null) {
        setTableName(att.getNodeValue());
        debug("set table: " + att.getNodeValue(), LOGGINGCONTEXT);
      }
      att = attList.getNamedItem(ATTRIBUTE_LIBREF);
      if (att != null) {
        setTableLibref(att.getNodeValue());
        debug("set libref: " + att.getNodeValue(), LOGGINGCONTEXT);
      }
      att = attList.getNamedItem(ATTRIBUTE_PATH);
      if (att != null) {
        setTablePath(att.getNodeValue());
        debug("set path: " + att.getNodeValue(), LOGGINGCONTEXT);
      }
      att = attList.getNamedItem(ATTRIBUTE_ACCESS_ID);
      if (att != null) {
        setTableAccessID(att.getNodeValue());
        debug("set access id: " + att.getNodeValue(), LOGGINGCONTEXT);
      }
      att = attList.getNamedItem(ATTRIBUTE_ACCESS_PWD);
      if (att != null) {
        setTableAccessPassword(att.getNodeValue());
        // The password value itself is never logged.
        debug("set access pwd: **************", LOGGINGCONTEXT);
      }
      att = attList.getNamedItem(ATTRIBUTE_REPOSITORYID);
      if (att != null) {
        setRepositoryID(att.getNodeValue());
        debug("set repository id: " + att.getNodeValue(), LOGGINGCONTEXT);
      }
      att = attList.getNamedItem(ATTRIBUTE_REPOSITORYNAME);
      if (att != null) {
        setRepositoryName(att.getNodeValue());
        debug("set repository name: " + att.getNodeValue(), LOGGINGCONTEXT);
      }
      debug("Done getting attributes from " + ELEMENT_INFO_RESPONSE + ".", LOGGINGCONTEXT);
      children = startNode.getChildNodes();
      debug("Retrieved main " + ELEMENT_INFO_RESPONSE + " node.", LOGGINGCONTEXT);
      // Only direct children of the root are read; child nodes with other names, including
      // whitespace text nodes, match no branch and are ignored.
      for (int m = 0; m < children.getLength(); m++) {
        curNode = children.item(m);
        tagName = curNode.getNodeName();
        debug("Reading in tagName: " + tagName, LOGGINGCONTEXT);
        if (tagName.equals(ELEMENT_FILTER)) {
          curNodeChildren = curNode.getChildNodes();
          childText = "";
          debug("Number of child nodes: " + curNodeChildren.getLength(), LOGGINGCONTEXT);
          if (curNodeChildren.getLength() > 0) {
            // Takes the second child node. In the layout toString writes, a newline comes first
            // and the wrapped filter text follows it.
            childText = curNodeChildren.item(1).getNodeValue();
          }
          debug("Child node text: " + childText, LOGGINGCONTEXT);
          filterBuf.append(childText);
          // Only the ends of the joined text are trimmed, and the buffer itself is not changed, so
          // whitespace where chunks meet inside the filter is kept.
          setFilter(filterBuf.toString().trim());
        } else if (tagName.equals(ELEMENT_IS_AUTHORIZED)) {
          curNodeChildren = curNode.getChildNodes();
          childText = "";
          debug("Number of child nodes: " + curNodeChildren.getLength(), LOGGINGCONTEXT);
          if (curNodeChildren.getLength() > 0) {
            // toString writes a newline before the value, so the text node is "\ntrue" and trim
            // leaves "true". Only "true" or "yes" in any case gives true; any other text gives
            // false; an empty element changes nothing.
            childText = curNodeChildren.item(0).getNodeValue().trim();
            debug("Child node text: " + childText, LOGGINGCONTEXT);
            if ((childText.equalsIgnoreCase("true")) || (childText.equalsIgnoreCase("yes"))) {
              setAuthorized(true);
            } else {
              setAuthorized(false);
            }
          }
        } else if (tagName.equals(ELEMENT_IS_SESSION_UP)) {
          curNodeChildren = curNode.getChildNodes();
          childText = "";
          debug("Number of child nodes: " + curNodeChildren.getLength(), LOGGINGCONTEXT);
          if (curNodeChildren.getLength() > 0) {
            // Same parsing as IsAuthorized: "true" or "yes" in any case means available; an empty
            // element leaves the flag unchanged.
            childText = curNodeChildren.item(0).getNodeValue().trim();
            debug("Child node text: " + childText, LOGGINGCONTEXT);
            if ((childText.equalsIgnoreCase("true")) || (childText.equalsIgnoreCase("yes"))) {
              setSessionAvailable(true);
            } else {
              setSessionAvailable(false);
            }
          }
        } else if (tagName.equals(ELEMENT_ERROR)) {
          curNodeChildren = curNode.getChildNodes();
          childText = "";
          debug("Number of child nodes: " + curNodeChildren.getLength(), LOGGINGCONTEXT);
          if (curNodeChildren.getLength() > 0) {
            childText = curNodeChildren.item(0).getNodeValue().trim();
            debug("Child node text: " + childText, LOGGINGCONTEXT);
            // setError already raises inError; the call below sets the same flag again. An empty
            // Error element sets neither.
            setError(childText);
            setInError(true);
          }
        } else if (tagName.equals(ELEMENT_AUTHORIZED_COLS)) {
          debug("Going to get all the column info.", LOGGINGCONTEXT);
          colNodeList = curNode.getChildNodes();
          // A new list for each AuthorizedColumns element; a later non-empty one replaces the
          // columns set by an earlier one.
          colArray = new ArrayList();
          for (int j = 0; j < colNodeList.getLength(); j++) {
            // Defaults are reset for each child, so a missing attribute gives "" and a missing
            // length gives 0.
            colName = "";
            colLabel = "";
            colType = "";
            colLength = 0;
            colFormat = "";
            colInformat = "";
            colNode = colNodeList.item(j);
            debug("Node " + j + " type: " + colNode.getNodeType(), LOGGINGCONTEXT);
            // Whitespace text between elements and any element not named Column are skipped.
            if (colNode.getNodeType() == Node.ELEMENT_NODE) {
              colName = colNode.getNodeName();
              debug("subName: " + colName, LOGGINGCONTEXT);
              if (colName.equals(ELEMENT_COLUMN)) {
                curColumnNode = colNode;
                curNodeChildren = curColumnNode.getChildNodes();
                colName = "";
                // An empty Column element gives the name "".
                if (curNodeChildren.getLength() > 0) {
                  curColNode = curNodeChildren.item(0);
                  colName = curColNode.getNodeValue().trim();
                }
                debug("getting attributes for column: " + colName, LOGGINGCONTEXT);
                attList = curColumnNode.getAttributes();
                subChild = attList.getNamedItem(ATTRIBUTE_LABEL);
                if (subChild != null) {
                  colLabel = subChild.getNodeValue();
                }
                subChild = attList.getNamedItem(ATTRIBUTE_TYPE);
                if (subChild != null) {
                  colType = subChild.getNodeValue();
                }
                subChild = attList.getNamedItem(ATTRIBUTE_LENGTH);
                if (subChild != null) {
                  colNode = subChild;
                  colLength = 0;
                  try {
                    // A length that is not a number, such as "abc", leaves colLength at 0 and does
                    // not fail the parse.
                    colLength = Integer.parseInt(colNode.getNodeValue());
                  } catch (Exception e) {
                    /* incase we couldn't parse the int value, we have 0 */
                  }
                }
                subChild = attList.getNamedItem(ATTRIBUTE_FORMAT);
                if (subChild != null) {
                  colFormat = subChild.getNodeValue();
                }
                subChild = attList.getNamedItem(ATTRIBUTE_INFORMAT);
                if (subChild != null) {
                  colInformat = subChild.getNodeValue();
                }
                TableColumnInfo curCol =
                    new TableColumnInfo(colName, colLabel, colType, colLength, colFormat, colInformat);
                debug("Got all the column attributes." + curCol, LOGGINGCONTEXT);
                colArray.add(curCol);
              }
            }
          }
          // An element with no Column children sets nothing, so getColumns keeps its earlier
          // value, null if none was set.
          if (!colArray.isEmpty()) {
            setColumns(colArray);
          }
        }
      }
    } else {
      // The message comes from the resource bundle key RB_KEY plus
      // ErrorDocumentFragmentInvalid.txt, with no arguments.
      messageStr =
          IQMetadataResourceBundle.getMessageString(RB_KEY + "ErrorDocumentFragmentInvalid.txt",
              new String[0]);
      throw new MetadataException(messageStr);
    }
  }
}
