package com.ralnoro.iquery.baseinteg;

import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.util.RBBase;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Resource bundle for the base integration classes.
 *
 * A shared 'default bundle' (created without a source) holds the keys that are common to
 * the other bundles.  Instances created with a source act as personal bundles; lookups that
 * are not found in a personal bundle fall back to the default bundle.
 */
public class BaseIntegResourceBundle extends RBBase
{

    /** Returns a message formatter for a resource of the default bundle. */
    public static MessageFormatter getMessageFormatter(String resourceName, Object[] args)
    {
    	// Always reads from the shared default bundle, never from a personal bundle.
    	return new RBMessageFormatter(defaultBundle, resourceName, args);
    }

    /** Returns a message formatter for a resource of the default bundle, without arguments. */
    public static MessageFormatter getMessageFormatter(String resourceName)
    {
    	// Passes null, so the formatter receives no substitution values.
    	return getMessageFormatter(resourceName, null);
    }

    
    /** shared default bundle */
    static private BaseIntegResourceBundle defaultBundle = new BaseIntegResourceBundle();
    
    /** null value replacement */
    private final static String EMPTY_STR = "";          

    /** Used to hold messages and trace info */
    private final static Logger _logger = Logger.getLogger(BaseIntegResourceBundle.class);

    /** constructor to simulate "no source" */
    protected BaseIntegResourceBundle() { }

    
    /**
     * Constructor for personal resource bundle.
     *
     * @param source The resource location.
     */
    public BaseIntegResourceBundle(String source) 
    {
    	super(source);
    }

    
    /**
     * Constructor for personal resource bundle.
     *
     * @param source The resource location.
     * @param locale The locale used.           
     */
    public BaseIntegResourceBundle(String source, Locale locale) 
    {
	    super(source);
		// Asks for the resources of the given locale right after super(source) has set the source.
		_getResources(locale);
    }

    
    /* **********************************
     *            HELPERS               *
     * **********************************/

    /**
     * Return the resource string of the default bundle identified by the
     * combined class key and sub key.
     * If not found return empty string.
     *
     * @param classKey The key prefix in the properties file.
     * @param subKey The key suffix in the properties file.
     * @return The corresponding string or empty.
     * @see com.ralnoro.iquery.baseinteg.BaseIntegResourceBundle#getString(String)
     */
    static public String getStringResource(String classKey, String subKey) 
	{
		// The keys are joined with no separator, so classKey must end with its own; e.g. "IMLE." +
		// "InvalidMap.txt" gives "IMLE.InvalidMap.txt".
		String result =  defaultBundle._getStringResource(classKey + subKey);
		// A null lookup becomes "", so this method never returns null; getString and getInt rely
		// on that.
		if (result == null) result = EMPTY_STR;
	    return result;
    }

    
    /**
     * Return the resource string of the default bundle identified by key.
     * If not found return empty string.
     *
     * @param key The id in the properties file.
     * @return The corresponding string or empty.
     * @see com.ralnoro.iquery.baseinteg.BaseIntegResourceBundle#getString(String)
     */
    static public String getStringResource(String key) 
	{
		String result =  defaultBundle._getStringResource(key);
		if (result == null) result = EMPTY_STR;
	    return result;
    }

    
    /**
     * Return the resource integer.  If not found or cannot be converted 
     * return zero.
     *
     * @param key The id in the properties file.
     * @return The corresponding integer or 0.
     */
    static public int getIntResource(String key) 
    {
        return getIntResource(key, 0);
    }

    
    /**
     * Return the resource integer.  If not found or cannot be converted 
     * return notFoundReturnValue.
     *
     * @param key The id in the properties file.
     * @param notFoundReturnValue The value returned if it cannot be found.
     * @return The corresponding integer or notFoundReturnValue.
     */
    static public int getIntResource(String key, int notFoundReturnValue) 
    {
	    // Every path below either reassigns result or throws, so this start value is never
	    // returned.
	    int result = Integer.MIN_VALUE;
	    try {
		    String strValue = getStringResource(key);
		    // A missing key arrives here as "" from getStringResource, and parseInt("") throws
		    // NumberFormatException, so notFoundReturnValue comes back through the second catch.
		    result = Integer.parseInt(strValue);
	    }
	    catch (MissingResourceException mre) {
	    	result = notFoundReturnValue;
		    _logger.debug("Missing Resource (" + key + ")");
	    }
	    catch (NumberFormatException nfe) {
	    	result = notFoundReturnValue;
		    _logger.debug("Numeric format exception " + nfe.getMessage());
	    }
 	    return result;
    }

    
    /**
     * Return the resources of the default bundle.
     *
     * @return The corresponding ResourceBundle.
     * @see com.ralnoro.iquery.baseinteg.BaseIntegResourceBundle#getString(String)
     */
    static public ResourceBundle getResources()
    {
    	return defaultBundle._getResources();
    }

	    
    /**
     * Return the resource message string identified by key and merged message 
     * arguments.
     *
     * @param key The id in the properties file.
     * @param args Parameter string arguments for the key entry.
     * @return The corresponding formatted string.
     */
    static public String getMessageString(String key, Object[] args) 
	{
		String pattern = getStringResource(key);
	    // Apostrophes in the pattern are MessageFormat quote characters; a literal one must be
	    // written twice. A missing key gives an empty pattern and so an empty result.
	    return MessageFormat.format(pattern, args);
    }


	/* *****************************
     *            Resources        *
     * *****************************/

	/**
	 * Return the resource string for the combined key, falling back to the default bundle. 
	 *
	 * @param classKey The ResourceBundle key specific to the application object class.
	 * @param subKey A key within the class or composite of keys with the prefix.
	 * @return String resource.
	 */
	public String getString(String classKey, String subKey) 
	{
    	String key = classKey + subKey;
		String result =  _getStringResource(key);
		// Fall back to the default bundle; from here on result is never null, and a key missing in
		// both bundles gives "".
		if (result == null) result = getStringResource(key);
	    return result;
    }


	/**
	 * Return the resource string for the key, falling back to the default bundle. 
	 *
	 * @param key The lookup key for the string resource.
	 * @return String resource.
	 */
	public String getString(String key) 
	{ 
		String result =  _getStringResource(key);
		if (result == null) result = getStringResource(key);
	    return result;
    }

	/**
     * Return the resource integer.  If not found or cannot be converted 
     * return zero.
     *
     * @param key The id in the properties file.
     * @return The corresponding integer or 0.
     */
    public int getInt(String key)
    {
    	return getInt(key, 0);
    }
    
    
    /**
     * Return the resource integer.  If not found, empty or cannot be converted 
     * return notFoundReturnValue.
     *
     * @param key The id in the properties file.
     * @param notFoundReturnValue The value returned if it cannot be found.
     * @return The corresponding integer or notFoundReturnValue.
     */
    public int getInt(String key, int notFoundReturnValue)
    {
    	int result = Integer.MIN_VALUE;
	    try {
		    String strValue = getString(key);
		    // getString never returns null, so length() is safe; an empty value, including a key
		    // missing in both bundles, maps to notFoundReturnValue without parsing.
		    if (strValue.length() > 0) {
		    	result = Integer.parseInt(strValue);
		    }
		    else {
		    	result = notFoundReturnValue;
		    }
	    }
	    catch (MissingResourceException mre) {
	    	result = notFoundReturnValue;
		    _logger.debug("Missing Resource (" + key + ")");
	    }
	    catch (NumberFormatException nfe) {
	    	result = notFoundReturnValue;
		    _logger.debug("Numeric format exception " + nfe.getMessage());
	    }
 	    return result;
    }

    
    /**
     * Return the resource bundle.
     * 
     * @return The resources of this bundle.
     */
    public ResourceBundle getResourceBundle()
    {
    	return _getResources();
    }

    
    /**
     * Returns a message string that has been substituted.
     * 
     * @param key The anchor for the message.
     * @param args The values to be substituted.
     * @return The formatted message.
     */
    public String messageString(String key, Object[] args)
    {
    	// The pattern is looked up in this bundle first and falls back to the default bundle,
    	// as in getString.
    	String pattern = getString(key);
        return MessageFormat.format(pattern, args);
    }


}
