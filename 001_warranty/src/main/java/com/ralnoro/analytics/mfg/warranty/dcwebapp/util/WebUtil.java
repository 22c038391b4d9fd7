package com.ralnoro.analytics.mfg.warranty.dcwebapp.util;

import com.ralnoro.analytics.mfg.queueapi.client.MiscUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class WebUtil {
	
	public static final String BREAK_DELIMITER = ":";
	public static final String LIST_DELIMITER = "||";
	public static final String BREAK_HTML_TAG_DELIMITER = "<br>";
	public static final String DOUBLE_BREAK_HTML_TAG_DELIMITER = "<br><br>";
	public static final String COMMA_SPACE_DELIMITER = ", ";
	public static final String COMMA_DELIMITER = ",";
	public static final String NEWLINE_DELIMITER = "\n";
	public static final String CRLF_DELIMITER = "\r\n";

	/**
	 * Each row holds an entity name, then ';', then the character it decodes to. decodeXML stops
	 * scanning rows at the row whose first character is ';', so that row must stay last.
	 */
	private static char[][] _entityMatcher = new char[][] { {'l','t',';','<'} , {'g','t',';','>'}, {'a','m','p',';','&'}, {'q','u','o','t',';','\"'}, {'#','3','9',';','\''}, {';'}};

	public static String getWebAppRootAlias(HttpServletRequest req) {
		return req.getContextPath();
	}

	public static boolean isEmpty(String s) {
		boolean rval=false;
		// Both null and "" count as empty; a string of spaces does not.
		if (s == null || s.length() == 0) {
			rval=true;
		}
		return rval;
	}
	
	/**
	 * Converts an array to a list.
	 */
	public static List arrayToList(Object[] array) {
		List rval = new ArrayList();
		for (int i=0;i<array.length;i++) {
			rval.add(array[i]);
		}
		return rval;
	}
	
	/**
	 * Prefixes a URL relative to the web application with the context path.
	 * 
	 * @param relativeURL the path relative to the web application
	 * @return String the URL including the context path
	 */
	public static String computeURL(HttpServletRequest req, String relativeURL) {
		// The two strings are joined as is, so relativeURL needs its own leading slash: "/app"
		// plus "/x.dc" gives "/app/x.dc".
		return req.getContextPath() + relativeURL;
	}

	/**
	 * Prefixes a URL relative to the web application with the context path.
	 * 
	 * @param relativeURL the path relative to the web application
	 * @return String the URL including the context path
	 */
	public static String computeURL(PageContext context, String relativeURL) {
		return computeURL((HttpServletRequest)context.getRequest(),relativeURL);
	}

	public static String computeFullURL(HttpServletRequest req, String relativeURL) {
		return new StringBuffer()
				.append(req.getScheme())
				.append("://")
				.append(req.getServerName())
				.append(":")
				.append(req.getServerPort())
				.append(computeURL(req,relativeURL))
				.toString();				
	}

	public static String computePortalURL(HttpServletRequest req, String relativeURL) {
		// "/Portal" is a fixed path and the context path is not used, unlike computeFullURL.
		return new StringBuffer()
				.append(req.getScheme())
				.append("://")
				.append(req.getServerName())
				.append(":")
				.append(req.getServerPort())
				.append("/Portal")
				.append(relativeURL)
				.toString();				
	}
	
	/**
	 * Gets the value of the cookie with a particular name.
	 */
	public static String getCookieValue(HttpServletRequest req,String name) {
		String rval = null;
		Cookie[] cookies = req.getCookies();
		// A request with no cookies yields null, and if several cookies share the name the first
		// one wins.
		for (int i=0;cookies != null && i<cookies.length;i++) {
			if (cookies[i].getName().equals(name)) {
				rval = cookies[i].getValue();
				break;
			}
		}
		return rval;
	}
	
	/**
	 * Replaces all instances of an old value with a new value in a string.
	 */
	public static String replaceString(String text, String oldValue,
			String newValue) {
		// A null text returns null, not "".
		String rval = null;
		
		if (text != null) {
			StringBuffer buf = new StringBuffer(text);
			// The search resumes after the inserted value, so text inside newValue is never
			// matched again: replacing "a" with "aa" in "a" gives "aa", not an endless loop.
			for (int index = buf.toString().indexOf(oldValue); index >= 0; index = buf
					.toString().indexOf(oldValue, index + newValue.length())) {
				buf.replace(index, index + oldValue.length(), newValue);
			}
			rval = buf.toString();
		}
		return rval;
	}

	/**
	 * Checks for a null string and returns an empty string if necessary.
	 */
	public static String checkNull(String value) {
		String rval = "";
		if (value != null) {
			rval = value;
		}
		return rval;
	}
	
	/**
	 * Formats a stack trace and bolds the "at "
	 */
	public static String formatStackTraceText(String incomingMsg) {

		StringBuffer rval = new StringBuffer();

		// Empty lines are dropped by the tokenizer, and trim removes any '\r' left by "\r\n"
		// endings. A null message throws NullPointerException.
		StringTokenizer tokenizer = new StringTokenizer(incomingMsg,"\n");
		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken().trim();

			if (line.startsWith("at ")) {
				// substring(2) keeps the space after "at", so "at x.y" becomes the bold prefix
				// followed by " x.y".
				line = "<b>&nbsp;&nbsp;at</b>" + line.substring(2);
			}
			rval.append(line).append("<br>");
		}
		return rval.toString();
	}

	/**
	 * Replaces conflicting characters with their encoded equivalent.
	 */
	public static String encodeXML(String text) {
		StringBuffer buffer = new StringBuffer();
		// A null text throws NullPointerException. Only the five characters below are replaced;
		// everything else is copied unchanged.
		char[] block = text.toCharArray();
		final int size = block.length;
		int last = 0;
		for (int i = 0; i < size; ++i) {
			char ch = block[i];
			String entity = null;
			switch (ch) {
			case '"':
				entity = "&quot;";
				break;
			case '&':
				entity = "&amp;";
				break;
			case '\'':
				entity = "&#39;";
				break;
			case '<':
				entity = "&lt;";
				break;
			case '>':
				entity = "&gt;";
				break;
			}
			if (entity != null) {
				// Plain characters since the previous entity are copied in one run before the
				// entity itself.
				buffer.append(block, last, i - last);
				buffer.append(entity);
				last = i + 1;
			}
		}
		if (last < size) {
			buffer.append(block, last, size - last);
		}
		return buffer.toString();
	}
	
	/**
	 * Replaces encoded entities with the characters they stand for.
	 */
	public static String decodeXML(String text) {
		StringBuffer buffer = new StringBuffer();
		char[] block = text.toCharArray();
		final int size = block.length;
		int last = 0;
		for (int i = 0; i < size; ++i) {
			char ch = block[i];
			switch (ch) {
			case '&':
				int j=i+1;
				char chReplace=';';
				int k=0;
				//the matcher list ends with an entry starting with ';'
				while (j < size && _entityMatcher[k][0] != ';') {
					if (_entityMatcher[k][j-i-1] != block[j]) {
						j=i+1;
						k++;
						continue;
					}
					if (block[j] == ';') {
						chReplace=_entityMatcher[k][j-i];
						break;
					}
					j++;
				}
				
				if (chReplace != ';') {
					buffer.append(block, last, i - last);
					buffer.append(chReplace);
					// Scanning resumes after the ';'. There is only one pass, so "&amp;lt;"
					// decodes to "&lt;", not "<".
					last = j + 1;
					i=j;
				}
			}
		}
		if (last < size) {
			buffer.append(block, last, size - last);
		}
		return buffer.toString();
	}

	/**
	 * Rebuilds the input with a backslash before each occurrence of the escape
	 * string.
	 * @param input The input string to be "escaped"
	 * @param escape The "escaping" characters
	 */
	public static String applyEscapeProcessing(String input,String escape) throws ServletException {
		String output = input;
		try {
			// Adjacent, leading and trailing escapes are all kept: with escape "'", "a''b" becomes
			// "a\'\'b". Only a single-character escape is applied; an empty or longer one leaves the
			// input as it is. A null input or escape ends up as a ServletException.
			if (input.indexOf(escape) != -1 && escape.length() == 1) {
				output = input.replace(escape, "\\" + escape);
			}
		} catch (Exception e) {
			throw new ServletException("Error tokenizing escape strings",e);
		}
		return output;
	}
	
    public static Comparator getComparator(String locale, boolean ignoreCase) {
        return MiscUtil.getComparator(locale,ignoreCase);
    }
    
    public static Comparator getComparator(Locale locale, boolean ignoreCase) {
        return MiscUtil.getComparator(locale,ignoreCase);
    }


}
