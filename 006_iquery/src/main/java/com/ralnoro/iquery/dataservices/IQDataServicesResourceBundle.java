/*
 * Provides localized message strings, integers and formatters. The static methods all read from
 * one shared default bundle. The instance methods look up their own bundle first and fall back to
 * that default bundle when a key is missing. A key missing from both lookups yields an empty
 * string rather than null, so the callers format or parse "" instead of handling null.
 */
package com.ralnoro.iquery.dataservices;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.util.RBBase;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SASScope
public class IQDataServicesResourceBundle extends RBBase
{
	private static final Logger _logger = LogManager.getLogger("IQDataServicesResourceBundle.class");

	/**
	 * Shared bundle behind every static accessor, built once with the protected no-argument
	 * constructor.
	 */
	private static IQDataServicesResourceBundle defaultBundle = new IQDataServicesResourceBundle();
	
	private static final String EMPTY_STR = "";
	
	public static MessageFormatter getMessageFormatter(String resourceName, Object... args)
	{
		return new RBMessageFormatter(defaultBundle, resourceName, args);
	}
	
	/**
	 * Get a message formatter that renders the specified expression.
	 *
	 * @param expr  the expression to include in the message.
	 *
	 * @return a message formatter that includes the specified expression
	 */
	public static MessageFormatter getMessageFormatter(ExpressionInterface expr)
	{
		// Passes the literal "{0}" as the resource name, with the expression as its only argument.
		return getMessageFormatter("{0}", expr);
	}
	protected IQDataServicesResourceBundle()
	{
		super();
	}

	public IQDataServicesResourceBundle (String source)
	{
		super(source);
	}

	public IQDataServicesResourceBundle (String source, Locale locale)
	{
		super(source);
		_getResources(locale); // load the resources for the locale up front
	}

	public static String getStringResource(String classKey, String subKey)
	{
		// The two key parts are joined with no separator. For example, classKey "A." and subKey
		// "b" look up "A.b".
		String result = defaultBundle._getStringResource(classKey + subKey);
		if(result == null)
		{
			result = EMPTY_STR;
		}
		return result;
	}

	public static String getStringResource(String key)
	{
		String result = defaultBundle._getStringResource(key);
		if(result == null)
		{
			result = EMPTY_STR;
		}
		return result;
	}

	public static int getIntResource(String key)
	{
		return getIntResource(key, 0);
	}

	/**
	 * Because getStringResource turns a missing key into "", Integer.parseInt throws
	 * NumberFormatException for that case. The result is then notFoundReturnValue. Text such as
	 * "abc" gives the same result.
	 */
	public static int getIntResource(String key, int notFoundReturnValue)
	{
		int result = Integer.MIN_VALUE;

		try
		{
			String strValue = getStringResource(key);

			result = Integer.parseInt(strValue);
		}
		catch (MissingResourceException mre)
		{
			result = notFoundReturnValue;
			_logger.debug("Missing Resource (" + key + ")");
		}
		catch (NumberFormatException nfe)
		{
			result = notFoundReturnValue;
			_logger.debug("Numeric format exception " + nfe.getMessage());
		}

		return result;
	}

	public static ResourceBundle getResources()
	{
		return defaultBundle._getResources();
	}

	public static String getMessageString (String key, Object... args)
	{
	  String pattern = getStringResource(key);

	  // A missing key gives an empty pattern, so the result is "". Patterns follow MessageFormat
	  // rules; for example, "Item {0}" with argument "X" gives "Item X".
	  return MessageFormat.format(pattern, args);
	}

	public String getString(String classKey, String subKey)
	{
		String key = classKey + subKey;
		
		// The instance's own source is tried first. Only a null result falls through to the shared
		// default bundle.
		String result = _getStringResource(key);
		
		if (result == null)
		{
			result = getStringResource(key);
		}
		
		return result;
	}
	
	public String getString(String key)
	{
		String result = _getStringResource(key);

        if (result == null)
        {
        	result = getStringResource(key);
        }  

		return result;
	}
    
	public int getInt(String key)
	{
		return getInt(key, 0);
	}

	public int getInt(String key, int notFoundReturnValue)
	{
		int result = Integer.MIN_VALUE;

		try
		{
			String strValue = getString(key);

			// An empty string, which is how a key missing from both bundles arrives, is mapped to
			// notFoundReturnValue without calling parseInt.
			if (strValue.length() > 0)
			{
				result = Integer.parseInt(strValue);
			}			
			else
			{
				result = notFoundReturnValue;
			}			
		}
		catch (MissingResourceException mre)
		{
			result = notFoundReturnValue;
			_logger.debug("Missing Resource (" + key + ")");
		}
		catch (NumberFormatException nfe)
		{
			result = notFoundReturnValue;
			_logger.debug("Numeric format exception " + nfe.getMessage());
		}

		return result;
	}
	
	public ResourceBundle getResourceBundle()
	{
		return _getResources();
	}

    public String messageString (String key, Object ... args)
    {
    	String pattern = _getStringResource(key);
    	
		if (pattern == null)
		{
			pattern = getStringResource(key);
		}  
    	
      return MessageFormat.format(pattern, args);
    }		
}
