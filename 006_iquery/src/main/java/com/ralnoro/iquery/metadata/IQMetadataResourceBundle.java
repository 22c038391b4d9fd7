package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.LocaleUtilities;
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
public class IQMetadataResourceBundle extends RBBase {
	
	/**
	 * Created during static initialization, before _logger below is assigned, so the private
	 * constructor must not log. Every static lookup goes through this instance and its default
	 * viewer locale.
	 */
	public static final IQMetadataResourceBundle defaultBundle = new IQMetadataResourceBundle();

    private final ResourceBundle localeBundle;
	private static final String EMPTY_STR = "";
    static private final Logger _logger = LogManager.getLogger(IQMetadataResourceBundle.class);
	
	private IQMetadataResourceBundle () {
        Locale locale = LocaleUtilities.getDefaultViewerLocale();
        localeBundle = _getResources(locale);
	}
	
    public IQMetadataResourceBundle(String bundleName) {
        super(bundleName);
        Locale locale = LocaleUtilities.getDefaultViewerLocale();
        localeBundle = _getResources(locale);
    }

    public IQMetadataResourceBundle(String bundleName, Locale locale) {
        super(bundleName);
        localeBundle = _getResources(locale);
    }


    public static MessageFormatter getMessageFormatter(String resourceName, Object... parms) {
        return new RBMessageFormatter(defaultBundle, resourceName, parms);
    }

    static public MessageFormatter getMessageFormatter(ExpressionInterface expr) {
        return getMessageFormatter("{0}", expr);
    }
	
    public String messageString(String resourceName, Object... parms) {
        String fmt = getString(resourceName);
        // MessageFormat treats single quotes as quoting, so a resource text needs '' to show one
        // apostrophe.
        return MessageFormat.format(fmt, parms);
    }
    
    public static String getMessageString(String resourceName, Object... parms) {
        // A missing resource yields "" here, so the result is "" rather than an exception.
        String fmt = getStringResource(resourceName);
        return MessageFormat.format(fmt, parms);
    }
    
    public static String getMessageString(String resourceName, Locale locale, Object... parms) {
        String fmt = getStringResource(resourceName, locale);
        return MessageFormat.format(fmt, parms);
    }
	
    public static String getStringResource(String className, String fieldName) {
    	// The key is the two names joined with no separator, so "Foo" and "bar" give "Foobar". A
    	// missing entry comes back as "", never null.
    	String msg = defaultBundle._getStringResource(className + fieldName);
    	if(msg == null) msg = "";
    	return msg;
    }
	
    public static String getStringResource(String resourceName) {
    	String msg = defaultBundle._getStringResource(resourceName);
    	if(msg == null) msg = "";
    	return msg;
    }
    
    public static int getIntResource(String resourceName) {
        return getIntResource(resourceName, 0);
    }
    
    public static int getIntResource(String resourceName, int notFoundReturnValue) {
        
        // Placeholder only; every path below assigns result before it is returned.
        int result = Integer.MIN_VALUE;
        try {
            String strValue = getStringResource(resourceName);
            // A missing resource arrives here as "" from getStringResource. parseInt rejects "",
            // so it ends in the NumberFormatException branch and returns notFoundReturnValue.
            result = Integer.parseInt(strValue);
            
        } catch (MissingResourceException mre) {
            result = notFoundReturnValue;
            if (_logger.isDebugEnabled()) _logger.debug("Missing Resource ("+resourceName+")");
        } catch (NumberFormatException nfe) {
            result = notFoundReturnValue;
            if (_logger.isDebugEnabled()) _logger.debug("Numeric format exception "+ nfe.getMessage());
        }
        
        return result;
    }
	
    public static ResourceBundle getResources() {
    	return defaultBundle._getResources();
    }
    	
    public static String getStringResource(String resourceName, Locale locale) {
    	String msg = defaultBundle._getStringResource(resourceName, locale);
    	if(msg == null) msg = "";
    	return msg;
    }
    
    
    /**
     * Convenience method.
     * 
     * @param className
     * @param fieldName
     */
    public String getString(String className, String fieldName) {
        return getString(className + fieldName);
    }
    
    
    /**
     * Convenience method that auto-localizes for consumers of the bundle.
     */
    public String getString(String resourceKey) {
        String msg = getLocaleBundleString(resourceKey);
        
        // If the instance bundle wasn't available, try the default bundle.
        if (msg == null)
            msg = IQMetadataResourceBundle.getStringResource(resourceKey);
        return msg;
    }

    /**
     * @return the string of the instance bundle for the key, or null if the key is missing
     */
    private String getLocaleBundleString(String resourceKey) {
        try {
            return localeBundle.getString(resourceKey);
        } catch (MissingResourceException mre) {
            return null;
        }
    }

    
    /**
	 * Convenience method that auto-localizes for consumers of the bundle.
	 * 
	 * @param resourceKey
	 *           The key to look up.
	 * @param locale
	 *           The locale to use to look up the key. If null, the locale will
	 *           be taken from LocaleUtilities.getDefaultViewerLocale().
	 */
    public String getString(String resourceKey, final Locale locale) {
    	Locale tmpLocale = locale;
    	if (tmpLocale == null) {
    		tmpLocale = LocaleUtilities.getDefaultViewerLocale();
    	}
    	
    	String msg = null;
    	//local bundle is with a specified locale
    	if(!localeBundle.getLocale().toString().equals(tmpLocale.toString())){
    		msg = _getStringResource(resourceKey, tmpLocale);
    	}
    	//specified locale lookup failed to find the resource key.
    	//OR, the instance bundle already has the requested locale
    	if (msg == null) {
    		msg = getLocaleBundleString(resourceKey);
    		//If the instance bundle wasn't available, try the default bundle.
    		if (msg == null) msg = defaultBundle._getStringResource(resourceKey, tmpLocale);
    	}
    	
    	return msg;
    }

    public int getInt(String resourceName) {
    	return getInt(resourceName, 0);
    }
    
    public int getInt(String resourceName, int notFoundReturnValue) {
    	
    	int result = Integer.MIN_VALUE;
    	try {
    		String strValue = getString(resourceName);
    		// Empty text counts as not found without parsing. A key absent from the bundle
    		// falls back to the default bundle.
    		if (strValue.length() > 0) {
    			result = Integer.parseInt(strValue);
    		} else {
    			result = notFoundReturnValue;
    		}
    		
    	} catch (NumberFormatException nfe) {
    		result = notFoundReturnValue;
    		if (_logger.isDebugEnabled()) _logger.debug("Numeric format exception "+ nfe.getMessage());
    	}
    	
    	return result;
    }
  
    public ResourceBundle getResourceBundle() {
    	return localeBundle;
    }
    	
}
