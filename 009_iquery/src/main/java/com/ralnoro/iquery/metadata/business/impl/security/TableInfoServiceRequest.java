/*
 * Converts a table-information request between XML text and a Java object holding a session
 * context and lock ID, user credentials, a table name, a repository and a list of integer action
 * codes. toString writes the set fields as XML and passes each text value through the base class's
 * escapeText. create reads a DOM fragment back into the same fields and throws unless a full
 * session pair or a full set of credentials ends up present. Each action code maps to one empty
 * child element of Actions, in both directions.
 */
package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * TableInfoServiceRequest
 * BaseEventMessage subclass that builds an XML instance document from event-specific attributes.
 * The TableInfoServiceRequest document element is designed to contain the following parameters:
 * - (optional) SessionContext and SessionLockID
 * - (optional) user credentials: Userid, Password, Domain
 * - (optional) TableName
 * - (optional) Repository
 * - (optional) one or more Actions:
 *      IsUserAuthorized
 *      GetFilter
 *      GetColumnNames
 *      UnlockSession
 *
 * Either the session context or the user credentials must be present.
 */
public class TableInfoServiceRequest extends BaseEventMessage
{
  /**
   * Prefix for resource-bundle keys; create appends a suffix such as "missing.session.or.user.txt"
   * to look up error text.
   */
  public static final String RB_KEY = "TableInfoServiceRequest.";

  public static final String ELEMENT_INFO_REQUEST = "TableInfoServiceRequest";
  public static final String ELEMENT_SESSION = "SessionContext";
  public static final String ELEMENT_SESSION_LOCK = "SessionLockID";
  public static final String ELEMENT_USERID = "Userid";
  public static final String ELEMENT_PASSWORD = "Password";
  public static final String ELEMENT_DOMAIN = "Domain";
  public static final String ELEMENT_TABLE_NAME = "TableName";
  public static final String ELEMENT_REPOSITORY = "Repository";
  public static final String ELEMENT_ACTIONS = "Actions";
  public static final String ELEMENT_IS_AUTHORIZED = "IsUserAuthorized";
  public static final String ELEMENT_GET_FILTER = "GetFilter";
  public static final String ELEMENT_GET_COLUMNS = "GetColumnNames";
  public static final String ELEMENT_UNLOCK = "UnlockSession";

  /**
   * Action codes as stored in the actions list; toString and create translate each one to and from
   * its element name.
   */
  public static final int IS_AUTHORIZED = 0;
  public static final int GET_FILTER = 1;
  public static final int GET_COLUMNS = 2;
  public static final int UNLOCK = 99;

  private String tableName;             // Specify the Table
  private String repository;            // Specify the Table's repository
  private String sessionContext;
  private String sessionLockID;

  private String userid;
  private String password;
  private String domain;
 
  /**
   * Raw list whose entries must be Integer: toString casts each entry, so any other type throws
   * ClassCastException and a null entry throws NullPointerException.
   */
  private List actions;                 // List of actions to perform that set the response
  /**
   * Neither toString nor create reads or writes this flag; an UnlockSession request travels only
   * as the UNLOCK code in actions.
   */
  private boolean unlock = false;

  public TableInfoServiceRequest()
  {
    super();
  }

  public TableInfoServiceRequest(String xml) throws MetadataException
  {
    super(xml);
  }

  /**
   * @return the list of action codes (Integer) to perform, or null if none were set
   */
  public List getActions() { return actions; }

  public String getRepository() { return repository; }

  public String getTableName() { return tableName; }

  public boolean isUnlock()
  {
    return unlock;
  }

  public void setActions( List actions ) { this.actions = actions; }

  public void setRepository( String repository ) { this.repository = repository; }

  public void setTableName( String tableName ) { this.tableName = tableName; }

  public void setUnlock( boolean unlock )
  {
    this.unlock = unlock;
  }

  public String getDomain()
  {
    return domain;
  }

  public String getPassword()
  {
    return password;
  }

  public String getSessionContext()
  {
    return sessionContext;
  }

  public String getSessionLockID()
  {
    return sessionLockID;
  }

  public String getUserid()
  {
    return userid;
  }

  public void setDomain( String domain )
  {
    this.domain = domain;
  }

  public void setPassword( String password )
  {
    this.password = password;
  }

  public void setSessionContext( String sessionContext )
  {
    this.sessionContext = sessionContext;
  }

  public void setSessionLockID( String sessionLockID )
  {
    this.sessionLockID = sessionLockID;
  }

  public void setUserid( String userid )
  {
    this.userid = userid;
  }

  /**
   * Only null counts as absent, so an empty string parsed from <SessionContext></SessionContext>
   * still makes this true once the lock ID is also set.
   */
  public boolean hasSessionContext()
  {
    if ( sessionContext != null && sessionLockID != null )
    {
      return true;
    }

    return false;
  }

  /**
   * All three values are required; userid and password without a domain give false.
   */
  public boolean hasUserCredentials()
  {
    if ( userid != null && password != null && domain != null )
    {
      return true;
    }

    return false;
  }

  /**
   * Writes the elements in a fixed order with no XML declaration. A half-set session pair or
   * credential set is left out entirely, so setting only the userid emits no credential elements.
   */
  public String toString()
  {
    int i;
    Iterator iter;
    StringBuffer doc = new StringBuffer();
    
    doc.append("<").append(ELEMENT_INFO_REQUEST).append(">");

    if ( hasSessionContext() )
    {
      doc.append("<").append(ELEMENT_SESSION).append(">");
      doc.append(escapeText(getSessionContext()));
      doc.append("</").append(ELEMENT_SESSION).append(">");
      doc.append("<").append(ELEMENT_SESSION_LOCK).append(">");
      doc.append(escapeText(getSessionLockID()));
      doc.append("</").append(ELEMENT_SESSION_LOCK).append(">");
    }
    
    if ( hasUserCredentials() )
    {
      doc.append("<").append(ELEMENT_USERID).append(">");
      doc.append(escapeText(getUserid()));
      doc.append("</").append(ELEMENT_USERID).append(">");
      doc.append("<").append(ELEMENT_PASSWORD).append(">");
      doc.append(escapeText(getPassword()));
      doc.append("</").append(ELEMENT_PASSWORD).append(">");
      doc.append("<").append(ELEMENT_DOMAIN).append(">");
      doc.append(escapeText(getDomain()));
      doc.append("</").append(ELEMENT_DOMAIN).append(">");  
    }

    if ( tableName != null )
    {
      doc.append("<").append(ELEMENT_TABLE_NAME).append(">");
      doc.append(escapeText(getTableName()));
      doc.append("</").append(ELEMENT_TABLE_NAME).append(">");
    }
  
    if ( repository != null )
    {
      doc.append("<").append(ELEMENT_REPOSITORY).append(">");
      doc.append(escapeText(getRepository()));
      doc.append("</").append(ELEMENT_REPOSITORY).append(">");
    }
  
    // An empty list emits no Actions element, which matches create leaving actions unset when no
    // action element is recognized.
    if ( actions != null && !actions.isEmpty() )
    {
      doc.append("<").append(ELEMENT_ACTIONS).append(">");
      
      for ( iter = actions.iterator(); iter.hasNext(); )
      {
        // Example: a list holding 0 and 2 yields
        // <Actions><IsUserAuthorized/><GetColumnNames/></Actions>.
        i = ((Integer) iter.next()).intValue();
        
        
        // A code outside the four constants, such as 5, writes nothing, so the output can contain
        // an empty <Actions></Actions>.
        switch(i)
        {
          case IS_AUTHORIZED:
            doc.append("<").append(ELEMENT_IS_AUTHORIZED).append("/>");
            break;
          case GET_FILTER:
            doc.append("<").append(ELEMENT_GET_FILTER).append("/>");
            break;
          case GET_COLUMNS:
            doc.append("<").append(ELEMENT_GET_COLUMNS).append("/>");
            break;
          case UNLOCK:
            doc.append("<").append(ELEMENT_UNLOCK).append("/>");
            break;
        }
      }
      
      doc.append("</").append(ELEMENT_ACTIONS).append(">");
    }
    
    doc.append("</").append(ELEMENT_INFO_REQUEST).append(">");

    return doc.toString();
  }

  /**
   * Returns the value of the element's first child, or "" when the element is empty.
   */
  private static String textOf( Node element )
  {
    // Only the first child is read, so text split across several nodes yields just its first part.
    // Under the DOM rules, if the first child is an element rather than text, getNodeValue returns
    // null.
    Node first = element.getFirstChild();
    return first == null ? "" : first.getNodeValue();
  }

  /**
   * Format of TableInfoServiceRequest:
   * 
   * <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
   * <TableInfoServiceRequest>
   *   <SessionContext></SessionContext>
   *   <SessionLockID></SessionLockID>
   *   
   *   <TableName>abc</TableName>
   *   <Repository>123</Repository>
   *   <Actions>
   *     <IsUserAuthorized/>
   *     <GetFilter/>
   *     <GetColumnNames/>
   *     <UnlockSession/>
   *   </Actions>
   * </TableInfoServiceRequest>
   */
  protected void create( DocumentFragment fragment ) throws MetadataException
  {
    int i;
    Node child;        // Child node for reading each element of the DOM document
    NodeList children; // Array of  DOM nodes, used to iterate through child nodes
    String elementName;
    boolean found = false;

    children = fragment.getChildNodes();

    // The first top-level node named TableInfoServiceRequest wins. Its children replace the list
    // being scanned, and the break stops this loop before its index runs over the new list.
    for ( i = 0; i < children.getLength(); i++ )
    {
      child = children.item(i);
      if ( ELEMENT_INFO_REQUEST.equals(child.getNodeName()) )
      {
        children = child.getChildNodes();
        found = true;
        break;
      }
    }
    
    // Raised when the fragment has no TableInfoServiceRequest element at its top level.
    if ( !found )   // This has to be an error of some sort
    {
      String message = IQMetadataResourceBundle.getMessageString( RB_KEY + "ErrorDocumentFragmentInvalid.txt", new String[] {} );
      throw new MetadataException( message );
    }   
    
    // Text nodes such as whitespace between elements are skipped, and unknown element names are
    // ignored. A repeated element overwrites the value set by an earlier one.
    for ( i = 0; i < children.getLength(); i++ )
    {
      child = children.item(i);
      if ( child.getNodeType() == Node.ELEMENT_NODE )
      {
        elementName = child.getNodeName();
        if ( elementName.equals(ELEMENT_SESSION) )
        {
          // Only the first child's value is read, and an empty element like
          // <SessionContext></SessionContext> reads as an empty string.
          setSessionContext( textOf(child) );
        }
        if ( elementName.equals(ELEMENT_SESSION_LOCK) )
        {
          setSessionLockID( textOf(child) );
        }
        if ( elementName.equals(ELEMENT_USERID) )
        {
            setUserid( textOf(child) );
        }
        if ( elementName.equals(ELEMENT_PASSWORD) )
        {
            setPassword( textOf(child) );
        }
        if ( elementName.equals(ELEMENT_DOMAIN) )
        {
            setDomain( textOf(child) );
        }
        if ( elementName.equals(ELEMENT_TABLE_NAME) )
        {
            setTableName( textOf(child) );
        }
        if ( elementName.equals(ELEMENT_REPOSITORY) )
        {
            setRepository( textOf(child) );
        }
        
        // If more than one Actions element appears, the last one with a recognized action replaces
        // the list, while an empty later one leaves the earlier list in place.
        if ( elementName.equals(ELEMENT_ACTIONS ) )
        {
          NodeList siblings = null;
          siblings = child.getChildNodes(); 

          List workActions = new ArrayList();
          for( int j = 0; j < siblings.getLength(); j++ )
          {
            // Reusing child does no harm, because the outer loop reloads child from children on
            // its next pass.
            child = siblings.item(j);
            if ( child.getNodeType() == Node.ELEMENT_NODE )
            {
              elementName = child.getNodeName();
              // Duplicates are kept and document order is preserved, so two <GetFilter/> elements
              // yield two GET_FILTER entries.
              if ( elementName.equals(ELEMENT_IS_AUTHORIZED) )
              {
                workActions.add( new Integer(IS_AUTHORIZED) );
              }
              else if ( elementName.equals(ELEMENT_GET_FILTER) )
              {
                workActions.add( new Integer(GET_FILTER) );
              }
              else if ( elementName.equals(ELEMENT_GET_COLUMNS) )
              {
                workActions.add( new Integer(GET_COLUMNS) );
              }
              else if ( elementName.equals(ELEMENT_UNLOCK) )
              {
                workActions.add( new Integer(UNLOCK) );
              }              
            }  
          }
          
          // When nothing was recognized, actions keeps its previous value, which is null on a
          // freshly built object.
          if ( !workActions.isEmpty() )
          {
            setActions( workActions );
          }
        }
      }
    }

    // This check runs after every element is read, so the elements may appear in any order.
    // Example: Userid and Password with no Domain and no session pair throw here, yet the fields
    // already parsed stay set on the object.
    if ( !hasSessionContext() && !hasUserCredentials() )
    {
      String message = IQMetadataResourceBundle.getMessageString( RB_KEY + "missing.session.or.user.txt", new String[] {} );
      throw new MetadataException( message );
    }
  }
  
}//TableInfoServiceRequest
