package com.ralnoro.analytics.mfg.warranty.webapp.lpage.util;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.RB;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.servlet.util.URLEncoder;
import com.ralnoro.util.BaseStringComparator;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.swing.table.TableModel;

/*
 * WebUtil 
 * 
 * This class contains generic utility methods for the web application.
 */
public class WebUtil
{
    public static final String BREAK_DELIMITER = ":";
    public static final String LIST_DELIMITER = "||";
    public static final String BREAK_HTML_TAG_DELIMITER = "<br>";
    public static final String DOUBLE_BREAK_HTML_TAG_DELIMITER = "<br><br>";
    public static final String COMMA_SPACE_DELIMITER = ", ";
    public static final String COMMA_DELIMITER = ",";
    public static final String NEWLINE_DELIMITER = "\n";
    public static final String CRLF_DELIMITER = "\r\n";
   
  public static String getWebAppRootAlias(HttpServletRequest request)
  {
    return request.getContextPath();
  }

  /**
   * Null and whitespace-only strings both count as empty.
   */
  public static boolean isEmpty(String s)
  {
    boolean rval = false;
    
    if ((s == null) || (s.trim().length() == 0))
      rval = true;
    
    return rval;
  }

  public static List arrayToList(Object[] array)
  {
      List rval = new ArrayList();
      
      for (int i = 0; i < array.length; i++)
      {
          rval.add(array[i]);
      }
      
      return rval;
  }

  public static String computeURL(HttpServletRequest request, String relativeURL)
  {
    return request.getContextPath() + relativeURL;
  }

  public static String computeURL(PageContext context, String relativeURL) {
    return computeURL((HttpServletRequest)context.getRequest(), relativeURL);
  }

  /**
   * Builds an absolute URL (scheme, server, port and context path) for a relative URL.
   * 
   * @param request
   * @param relativeURL
   * @return
   */
  public static String computeFullURL(HttpServletRequest request, String relativeURL)
  {
      return new StringBuffer()
          .append(request.getScheme())
          .append("://")
          .append(request.getServerName())
          .append(":")
          .append(request.getServerPort())
          .append(computeURL(request, relativeURL))
          .toString()
      ;
  }
  
  public static String computePortalURL(HttpServletRequest request, String relativeURL)
  {
    return new StringBuffer()
      .append(request.getScheme())
      .append("://")
      .append(request.getServerName())
      .append(":")
      .append(request.getServerPort())
      .append("/SASPortal")
      .append(relativeURL)
      .toString()
    ;
  }
  
  public static String getCookieValue(HttpServletRequest request, String name)
  {
    String rval = null;
    Cookie[] cookies = request.getCookies();
    
    // getCookies() returns null when the request carries no cookies
    for (int i = 0; cookies != null && i < cookies.length; i++)
    {
      // The first cookie with a matching name wins. The result is null when none matches.
      if (cookies[i].getName().equals(name))
      {
        rval = cookies[i].getValue();
        break;
      }
    }

    return rval;
  }

  /**
   * Replace text in a String. 
   * 
   * @param text
   * @param oldValue
   * @param newValue
   * @return
   */
  public static String replaceString(String text, String oldValue, String newValue)
  {
    // Null text gives null.
    String rval = null;
    if (text != null) {
      StringBuffer buf = new StringBuffer(text);
      int index = buf.toString().indexOf(oldValue);
      while (index >= 0) {
        buf.replace(index, index+oldValue.length(), newValue);
        // The search resumes after the inserted value, so a newValue that contains oldValue is not
        // replaced again: "aba" with "a" to "aa" gives "aabaa".
        index = buf.toString().indexOf(oldValue, index+newValue.length());
      }
      rval = buf.toString();
    }
    return rval;
  }
  
  /**
   * Null becomes "".
   */
  public static String checkNull(String value)
  {
    String rval = "";
    if (value!=null)
    {
      rval = value;
    }
    return rval;
  }

  /**
   * Format Stack Trace Text to include HTML Breaks
   * 
   * @param incomingMsg
   * @return reformatted stack trace message
   */
  public static String formatStackTraceText(String incomingMsg) {
    StringBuffer rval = new StringBuffer();
    StringTokenizer tokenizer = new StringTokenizer(incomingMsg, NEWLINE_DELIMITER);
    while (tokenizer.hasMoreTokens())
    {
      // Empty lines are skipped by the tokenizer, and trim also removes a "\r" left by CRLF input.
      String line = tokenizer.nextToken().trim();
      // substring(2) keeps the space after "at": "at a.B.c(B.java:5)" becomes
      // "<b>&nbsp;&nbsp;at</b> a.B.c(B.java:5)".
      if (line.startsWith("at "))
        line = "<b>&nbsp;&nbsp;at</b>" + line.substring(2);
      
      // Every line, including the last, is followed by "<br>".
      rval.append(line).append(BREAK_HTML_TAG_DELIMITER);
    }
    
    return rval.toString();
  }
  public static String encodeXML(String text)
  {
    StringBuffer buffer = new StringBuffer();
    char[] block = text.toCharArray();
    int size = block.length;
    
    // last marks the start of the unescaped run not yet copied. That run is copied whole when an
    // entity is written and once more after the loop, e.g. "a<b" gives "a&lt;b".
    int last = 0;
    for (int i = 0; i < size; i++)
    {
      char ch = block[i];
      
      String entity = null;
      switch (ch)
      {
      case '<':
        entity = "&lt;";
        break;
        
      case '>':
        entity = "&gt;";
        break;
        
      case '&':
        entity = "&amp;";
        break;
        
      case '"':
        entity = "&quot;";
        break;

      case '\'':
          entity = "&#39;";
          break;

      default:
        break;
      }
      
      if (entity != null)
      {
        buffer.append(block, last, i - last);
        buffer.append(entity);
        last = i + 1;
      }
    }
    
    if (last < size)
    {
      buffer.append(block, last, size - last);
    }
    
    return buffer.toString();
  }

  /**
   * Each row holds the entity name after '&' up to and including ';', followed by the character it
   * decodes to. The single-';' row ends the search, so it must stay last.
   */
  private static char [][] _entityMatcher = new char [] [] {
    {'l', 't', ';', '<'},
    {'g', 't', ';', '>'},
    {'a', 'm', 'p', ';', '&'},
    {'q', 'u', 'o', 't', ';', '"'},
    {'#', '3', '9', ';', '\''},
    {';'},
  };

  public static String decodeXML(String text)
  {
    StringBuffer buffer = new StringBuffer();
    char[] block = text.toCharArray();
    int size = block.length;
    
    int last = 0;
    for (int i = 0; i < size; i++)
    {
      char ch = block[i];
      
      if (ch != '&') { continue; }
      
      int j = i + 1;
      // ';' stands for "no match", which works because no row decodes to ';'.
      char chReplace = ';';
      
      int k = 0;
      // Text that ends before a ';' stops the scan without a match, so a trailing "&am" is left as
      // it is.
      while (j < size && _entityMatcher[k][0] != ';')
      {
        // On a mismatch the scan restarts at the character after '&', checked against the next
        // row.
        if (_entityMatcher[k][j - i - 1] != block[j])
        {
          j = i + 1;
          k++;
          continue;
        }
        
        if (block[j] == ';')
        {
          chReplace = _entityMatcher[k][j - i];
          break;
        }
        
        j++;
      }

      if (chReplace != ';')
      {
        buffer.append(block, last, i - last);
        buffer.append(chReplace);
        last = j + 1;
        // Scanning resumes after the ';', so decoded output is not decoded again: "&amp;lt;" gives
        // "&lt;". Unknown entities are copied unchanged.
        i = j;
      }
    }
    
    if (last < size)
    {
      buffer.append(block, last, size - last);
    }
    
    return buffer.toString();
  }
  
  /**
   * Backslashes are escaped first, so the backslashes added before quotes are not doubled. For
   * example, it's becomes it\'s. Null input gives null.
   */
  public static String applyEscapeProcessing( String input) throws ServletException
  {
      
      String escape = "\\";
      String finalResult = null;
      
      if(input != null){
          //apply the \ to input
          input=WebUtil.applyEscapeProcessing(input, escape);
        
          //apply the ' to input
          escape = "\'";
          input=WebUtil.applyEscapeProcessing(input, escape);
          
          //apply the " to input
          escape = "\"";
          finalResult=WebUtil.applyEscapeProcessing(input, escape);
      }
      
      return finalResult;
          
  }
  
  
  
  /*
   * applyEscapeProcessing
   * 
   * Precede occurrences of the given escape string (\ or ' or ") with a backslash
   */
  public static String applyEscapeProcessing(String input, String escape) throws ServletException
  {
      String output = input;
      
      try{
        // Each escape is preceded by \, so adjacent, leading and trailing escapes are all kept:
        // "''" becomes "\'\'". Only a single-character escape is applied; an empty or longer one
        // leaves the input as it is. A null input or escape ends up as a ServletException.
        if(input.indexOf(escape) != -1 && escape.length() == 1){
            output = input.replace(escape, "\\" + escape);
        }
        return output;
      }
      catch(Exception e) { throw new ServletException("Error tokenizing escape strings", e); }

  }

  /**
   * Returns the string from Resource Bundles
   * 
   * @param key The resource key
   * @param request <code>HttpRequest</code> to get the Locale
   * @return String in the Locale if the string if found with the key
   *         else, the key will be returned
   */
  public static String getStringResource(String key, HttpServletRequest request)
  {
      Locale locale = (Locale)request.getAttribute("user.locale");
      return getStringResource(key, locale);
  }
  
  /**
   * Returns the string from Resource Bundles
   * 
   * @param key The resource key
   * @param locale The <code>Locale</code>
   * @return String in the Locale if the string if found with the key
   *         else, the key will be returned
   */
  public static String getStringResource(String key, Locale locale)
  {
    String value = null;
    
    try
    {
        // Any failure, including a missing key, falls back to returning the key itself.
        value = RB.getStringResource(key, locale);
    }
    catch(Exception ex)
    {
        // No log about this
    }
    
    // if value is still null, just return the key without localization
    if(value == null)
    {
        value = key;
    }
    
    return value;
  }
  
  /**
   * Returns the string from Resource Bundles
   * 
   * @param key The resource key
   * @param arguments Arguments to be formatted in the pattern
   * @param request <code>HttpRequest</code> to get the Locale
   * @return String in the Locale if the string if found with the key
   *         else, the key will be returned
   */
  public static String getStringResource(String key, Object[] arguments, HttpServletRequest request)
  {
      Locale locale = (Locale)request.getAttribute("user.locale");
      return getStringResource(key, arguments, locale);
  }
  
  
  /**
   * Returns the string from Resource Bundles
   * 
   * @param key The resource key
   * @param arguments Arguments to be formatted in the pattern
   * @param locale The <code>Locale</code>
   * @return String in the Locale if the string if found with the key
   *         else, the key will be returned
   */
  public static String getStringResource(String key, Object[] arguments, Locale locale)
  {
    String value = null;
    
    try
    {
        String pattern = RB.getStringResource(key, locale);
        // If formatting fails, the key is returned rather than the unformatted pattern.
        value = MessageFormat.format(pattern, arguments);
    }
    catch(Exception ex)
    {
        // No log about this
    }
    
    // if value is still null, just return the key without localization
    if(value == null)
    {
        value = key;
    }
    
    return value;
  }
  
    /**
   * <pre>
   * Make a String that points to a portlet action servlet.
   * </pre>
   * 
   * @param portletName Name of the portlet in the same Web application
   * @param actionName Name of the portlet action
   * @return String to a portlet action servlet.
   */
  public static String makePortletAction(String portletName, String actionName)
  {
    String portalPath = Configuration.CONFIG_PARAM_PORTAL_PATH.getValue();
    StringBuffer sb = new StringBuffer();
    sb.append(portalPath)
        .append("/")
        .append(portletName)
        .append("/")
        .append(actionName)
    ;
    
    return sb.toString();
  }

  public static int getColumnPageSize(TableModel table, int columnPageSize) {
    // A size of zero or less, or one above the column count, means all columns: 0 with 12 columns
    // gives 12.
    if(columnPageSize>table.getColumnCount() || columnPageSize <=0){
        Log.getInstance(WebUtil.class).debug("Invalid Column Page Size:" + columnPageSize);
        columnPageSize = table.getColumnCount();
    }
    
    return columnPageSize;
  }

  public static int getRowPageSize(TableModel table, int rowPageSize) {
    // Out-of-range sizes fall back to the full row count.
    if(rowPageSize>table.getRowCount() || rowPageSize <=0){
        Log.getInstance(WebUtil.class).debug("Invalid Row Page Size:" + rowPageSize);
        rowPageSize = table.getRowCount();
    }
    
    return rowPageSize;
  }

  public static int getSelectedRowNumber(HttpServletRequest request)
  {
    String rowNumber = request.getParameter("rowNumber");
    // A missing or non-numeric rowNumber parameter throws NumberFormatException.
    int row = Integer.parseInt(rowNumber);
    return row;
  }

  public static Locale getLocale(HttpServletRequest request)
  {
      // Null when the attribute has not been set.
      Locale locale = (Locale)request.getAttribute("user.locale");
      return locale;
  }
  
  public static String concatenate(List elements, String delimiter)
  {
	  StringBuffer sb = new StringBuffer();
	  
	  Iterator iter = elements.iterator();
	  while (iter.hasNext())
	  {
		  Object obj = iter.next();
		  
		  // Null elements appear as "null". The delimiter goes only between elements, and an empty
		  // list gives "".
		  sb.append(String.valueOf(obj));
		  
		  if (iter.hasNext())
		  {
			  sb.append(delimiter);
		  }	  
	  }
	  
	  return sb.toString();
  }

  public static BaseStringComparator createBaseStringComparator(Locale locale) {
      boolean isCaseSensitive = Configuration.CONFIG_PARAM_TABLE_CASE_SENSITIVE_STRING_SORTING.getBooleanValue();
      // Case sensitivity is read from configuration on every call.
      BaseStringComparator stringComparator = new BaseStringComparator(SASCollatorFactory.createCollator(locale));
      stringComparator.setCaseSensitive(isCaseSensitive);
      return stringComparator;
  }
  
  /**
   * Encodes a given text for HTTP transport.  The character encoding used is
   * determined by <code>request.getCharacterEncoding()</code>. 
   *  
   * @param text Text to encode.
   * @param request HTTP Request from which to base the character encoding on.
   * @return Encoded text.
   */
  public static String encode(String text, HttpServletRequest request)
  {
      return encode(text, request.getCharacterEncoding());
  }
  
  /**
   * Encodes a given text for HTTP transport specifying a naming scheme for 
   * character encoding.
   * 
   * @param text Text to encode.  If <code>null</code>, no encoding is performed.
   * @param characterEncoding Character encoding.  If <code>null</code> or empty, 
   * <code>UTF-8</code> is used.
   * @return Encoded text
   */
  public static String encode(String text, String characterEncoding)
  {
  	String encodedText = text;
  	if (text != null)
  	{
	      if ((characterEncoding == null) || (characterEncoding.length() == 0))
	      {
	        // use UTF-8 if there isn't a character encoding specified.
	        characterEncoding = "UTF-8";
	      }
	    
      	// If the encoding is unsupported, the text is returned unencoded.
      	try
      	{
      	  encodedText = URLEncoder.encodeURL(text, characterEncoding);
      	} 
      	catch (UnsupportedEncodingException uee)
      	{
      	  Log logger = Log.getInstance(WebUtil.class);
      	  logger.debug("Unable to Encode attribute label[" + text + "] ");
      	}
  	}
  	
  	return encodedText;
  }
  
  /**
   * Get request scheme override from configuration. If configuration entry is null, then 
   * the requestScheme value of HttpServletRequest object (http, https...) is used.
   * 
   * @param request HttpServletRequest object.
   * @return
   */
  public static String getRequestScheme(HttpServletRequest request)
  {
      String requestScheme = Configuration.CONFIG_PARAM_REQUEST_SCHEME.getValue();
      if (requestScheme == null)
      {
          // The fallback includes "://", so callers must not add it again. A configured value is
          // returned exactly as set.
          requestScheme = request.getScheme() + "://";
      }
      return requestScheme;
  }
  
  /* (non-Javadoc)
   * Purpose: Delegate call
   */
  public static int getInt(String value, int defaultValue)
  {
      return MiscUtil.getInt(value, defaultValue);
  }
  
  /* (non-Javadoc)
   * Purpose: Delegate call
   */
  public static boolean getBoolean(String value)
  {
      return MiscUtil.getBoolean(value);
  }
  
}
