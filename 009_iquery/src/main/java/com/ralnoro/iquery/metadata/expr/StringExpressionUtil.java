package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.expr.parser.StringExpressionUtilImpl;
import com.ralnoro.text.SASDateTimeFormat;
import com.ralnoro.text.SASFormat;

import java.sql.Time;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 ****************************************************************************
 * An abstract utility class used by the metadata classes.  The implementations
 * of this class are responsible for resolving text into references
 * to other objects, as well as managing the references.
 * 
 * <p>
 * 
 * This class handles:
 * <ul>
 * <li> resolving String text into the proper objects.
 * <li> producing display strings and SQL strings.
 * </ul>
 *
 */
public abstract class StringExpressionUtil {

	/**
	 * 
	 * Resource keys of the default SAS formats
	 * 
	 */ 
	
	private static String DEFAULT_CHARACTER_FORMAT = "StringExpressionUtil.DefaultSasFormatForCharacter.txt";
	private static String DEFAULT_NUMERIC_FORMAT = "StringExpressionUtil.DefaultSasFormatForNumeric.txt";
	private static String DEFAULT_DATETIME_FORMAT = "StringExpressionUtil.DefaultSasFormatForDateTime.txt";
	private static String DEFAULT_DATE_FORMAT = "StringExpressionUtil.DefaultSasFormatForDate.txt";
	private static String DEFAULT_TIME_FORMAT = "StringExpressionUtil.DefaultSasFormatForTime.txt";

    /**
     * Created when the class loads. This abstract class builds its concrete subclass here, so that
     * subclass must load with it. There is only one instance, so the format zone and locale below
     * are shared by every caller of getInstance.
     */
    private static StringExpressionUtil _instance = new StringExpressionUtilImpl();

	/**
	 * Time zone used for formatting Date values; defaults to GMT.
	 */
    private TimeZone _FORMAT_TimeZone = TimeZone.getTimeZone("GMT"); 

	/**
	 * Locale used for formatting; null means the default locale.
	 */
    private Locale _FORMAT_Locale = null;

	/**
	 * Lazily loaded SASDateTimeFormat class, used as the lock while a time zone is changed.
	 */
	static Class sasDateTimeFormatClass;


    ////////////////////////////////////////////////////////////////////////////
    //
    // Instance methods
    //
    ////////////////////////////////////////////////////////////////////////////
    
    public static StringExpressionUtil getInstance() {
        return StringExpressionUtil._instance;
    }
    
    public abstract ExpressionInterface newExpression(BusinessModel model, String text,
   											  		  int refDataSql, ResourceScope scope)
   											  				throws MetadataException;
    public abstract ExpressionInterface newExpression(BusinessModel model, String text,
													  int refDataSql)
													  		throws MetadataException;
    public abstract ExpressionInterface newExpression(BusinessModel model, String text)
											  		  		throws MetadataException;

    public abstract String getText(ExpressionInterface expression) throws MetadataException;

    public abstract String getText(ExpressionInterface expr, ResourceScope scope, BusinessModel model)
			   			   			throws MetadataException;
    
    public abstract String getReadableText(ExpressionInterface expression) throws MetadataException;

	/**
	 * Returns the readable form of the expression for given time zone.
	 * 
	 * @param expression, the expression object
	 * @param timeZone, to use for Date types
	 * @return String
	 * @throws MetadataException
	 */
	public abstract String getReadableText(ExpressionInterface expression, TimeZone timeZone) 
				throws MetadataException;

	public abstract String getText (ResourceAwareStringExpression expr, java.util.Map<com.ralnoro.iquery.metadata.business.BusinessModelResource, String> resourceMap) 
						throws MetadataException;
    
    public abstract String getReadableText(ExpressionInterface expression, String sasFormatString) throws MetadataException;

	/**
	 * Returns the readable form of the expression in the given SAS Format string
	 * and the given TimeZone to use for Date types
	 * 
	 * @param expression the expression object
	 * @param sasFormatString the SAS Format String
	 * @param tz time zone to use for Date types
	 * @throws MetadataException
	 * @return String
	 */
	public abstract String getReadableText(ExpressionInterface expression, String sasFormatString, TimeZone tz) 
				throws MetadataException;

    
	/**
	 * Getter for the _FORMAT_TimeZone property.
	 * @return the _FORMAT_TimeZone property
	 * @see #_FORMAT_TimeZone
	 */
	public TimeZone getFormatTimeZone() {
		return this._FORMAT_TimeZone;
	}
	/**
	 * Setter for the _FORMAT_TimeZone property.
	 * @param _FORMAT_TimeZone the new _FORMAT_TimeZone value
	 * @see #_FORMAT_TimeZone
	 */
	public void setFormatTimeZone(TimeZone _FORMAT_TimeZone) {
		this._FORMAT_TimeZone = _FORMAT_TimeZone;
	}

	/**
	 * Getter for the _FORMAT_Locale property.
	 * 
	 * @return _FORMAT_Locale the _FORMAT_Locale property
	 */     
	public Locale getFormatLocale() {
		// Null falls back to the JVM default at each call, so a later change of the default locale
		// is picked up.
		if (_FORMAT_Locale == null){
			return Locale.getDefault();
		}
		return this._FORMAT_Locale;
	}
	  
	/**
	 * Setter for the _FORMAT_Locale property.
	 * 
	 * @param formatLocale the locale for formatting.
	 */

	public void setFormatLocale(Locale formatLocale) {
		this._FORMAT_Locale = formatLocale;
	}
    
	/** **********************************************************************************

		public static SASFormat getSASFormat(String formatString, Locale locale)

			For use by clients of data model.

			Return null if formatString is null or blank.

   	******************************************************************************* */

	public static SASFormat getSASFormat(String formatString, java.util.Locale locale) {
        
		SASFormat sasFormatUsed = null;

		// Whitespace-only strings count as blank and also return null.
		if(formatString == null || formatString.trim().length() == 0)
		{
			return null;
		} else
		{
			return SASFormat.getInstance(formatString, locale);
		}
    
	}
    
    public static String getDefaultSASFormatText(int expressionType) {
		
			String sas_format = null;
			
			// Expression type 3 maps to the character format, 2 to numeric, 6 to datetime, 4 to
			// date and 5 to time. TimeValueExpression reports 5 and TimestampValueExpression
			// reports 6. Any other type returns null.
			switch (expressionType) 
			{
   		 		case 3: 
				{
					sas_format = IQMetadataResourceBundle.getStringResource(StringExpressionUtil.DEFAULT_CHARACTER_FORMAT);
					break;
				}
				case 2: 
				{
					sas_format = IQMetadataResourceBundle.getStringResource(StringExpressionUtil.DEFAULT_NUMERIC_FORMAT);
					break;
				}
				 case 6: 
				{
					sas_format = IQMetadataResourceBundle.getStringResource(StringExpressionUtil.DEFAULT_DATETIME_FORMAT);
					break;
				}
				case 4: 
				{
					sas_format = IQMetadataResourceBundle.getStringResource(StringExpressionUtil.DEFAULT_DATE_FORMAT);
					break;
				}
				case 5: 
				{
					sas_format = IQMetadataResourceBundle.getStringResource(StringExpressionUtil.DEFAULT_TIME_FORMAT);
					break;
				}
				default :
					break;
			}
			
			
			return sas_format;
   	 } 
    

			
	/** **********************************************************************************

			Converts a java.sql.Time to a SAS TIME value, which is a DateTime double
			whose date part has been zeroed out, using the given time zone.
			Returns 0.0 if the conversion fails.

	*/

	 public synchronized static double convertJavaTimeToSASTime( Time javaTimeObject, TimeZone timeZone)
    {
			// Lazily loads the SASDateTimeFormat Class object and uses it as the lock. The
			// assignment happens inside the lock expression. Any other code that synchronizes on
			// that class is therefore kept out while the zone is swapped.
			double value = 0.0;

			// use a synchronized block keyed off the class
			synchronized (sasDateTimeFormatClass == null ?
							   (sasDateTimeFormatClass = StringExpressionUtil.loadClass("com.ralnoro.text.SASDateTimeFormat")) :
							   sasDateTimeFormatClass )
			{ // use an inner try/finally block to set and unset new time zone
				// This format's zone is changed for the conversion and restored in finally, so its
				// original zone survives a failed conversion.
				SASDateTimeFormat sd = (SASDateTimeFormat)SASDateTimeFormat.getInstance("DATETIME.");
				
				TimeZone tz = sd.getTimeZone();
				try {
					sd.setTimeZone(timeZone);
					// Any exception is swallowed and 0.0 is returned, which looks the same as a
					// genuine zero result.
					value = SASDateTimeFormat.javaDateToSASTime(javaTimeObject.getTime());
				} catch (Exception e)
				{
					// do nothing
				} finally
				{   // here we unset the time zone of the sas format
					sd.setTimeZone(tz);
				}
			}
            return value;

    }
    
    /**
    	Get the SAS DateTime double from a java.sql.Timestamp object,
    	using the given time zone.
    	
    	@return the SAS DateTime value, or 0.0 if the conversion fails
     */

    public synchronized static double convertJavaTimestampToSASDateTime(java.sql.Timestamp javaTimestampObject, TimeZone timeZone)
    {
	        double value = 0.0;
	
			// use a synchronized block here keyed off the Class SASDateTimeFormat
			
			synchronized (sasDateTimeFormatClass == null ?
								(sasDateTimeFormatClass = StringExpressionUtil.loadClass("com.ralnoro.text.SASDateTimeFormat")) :
								sasDateTimeFormatClass )
			{ // use an inner try/finally block to set and unset new time zone
				
				SASDateTimeFormat sd = (SASDateTimeFormat)SASDateTimeFormat.getInstance("DATETIME.");
			
				TimeZone tz = sd.getTimeZone();
				try {
					
					sd.setTimeZone(timeZone);
					value = SASDateTimeFormat.javaDateToSASDateTime(javaTimestampObject.getTime());
				} catch (Exception e)
				{
					// do nothing 
				} finally
				{   // here we unset the time zone of the sas format
					sd.setTimeZone(tz);
				}
			}
            return value;
    }
    
    /** ********************************************************************************************************************************************
    	
    	public static double convertJavaDateToSASDate(java.util.Date javaDateObject, TimeZone timeZone)
    					
		Converts a java.util.Date to a SAS date value using the given time zone.
		Returns 0.0 if the conversion fails.
		
    ****************************************************************************************************************************************** */
    
 	public synchronized static double convertJavaDateToSASDate(java.util.Date javaDateObject, TimeZone timeZone)
    {
    	    double value = 0.0;
    	    
			// use a synchronized block here keyed off the Class SASDateTimeFormat
			
			synchronized (sasDateTimeFormatClass == null ?
							   (sasDateTimeFormatClass = StringExpressionUtil.loadClass("com.ralnoro.text.SASDateTimeFormat")) :
							   sasDateTimeFormatClass )
			{ // use an inner try/finally block to set and unset new time zone
				SASDateTimeFormat sd = (SASDateTimeFormat)SASDateTimeFormat.getInstance("DATETIME.");
				
				TimeZone tz = sd.getTimeZone();
				try {
					
					sd.setTimeZone(timeZone);
					value = SASDateTimeFormat.javaDateToSASDate(javaDateObject.getTime());
				} catch (Exception e)
				{
					// do nothing
				} finally
				{   // here we unset the time zone of the sas format
					sd.setTimeZone(tz);
					
				}
			}
            return value;
    }

 	/**
 	 * Converts an SAS TIME value (which is a regular DATETIME double value with the Date portion set to zero) to a java.sql.Time value,
	 * based on the time zone passed in.
	 * @param t
	 * @param tz
	 * @return java.sql.Time
	 */
 	
    public synchronized static java.sql.Time convertSASTimeToJavaTime(double t, TimeZone tz)
    {
        Object SASDateTimeFormatClass;
		java.sql.Time value = null;

	    // use a synchronized block here keyed off the Class SASDateTimeFormat
			
		synchronized (sasDateTimeFormatClass == null ?
									(sasDateTimeFormatClass = StringExpressionUtil.loadClass("com.ralnoro.text.SASDateTimeFormat")) :
									sasDateTimeFormatClass )
		{ // use an inner try/finally block to set and unset new time zone
			SASDateTimeFormat sd = (SASDateTimeFormat)SASDateTimeFormat.getInstance("DATETIME.");
					
			TimeZone curTZ = sd.getTimeZone();
			try {
					
				sd.setTimeZone(tz);
				// Unlike the Java-to-SAS conversions, exceptions here propagate to the caller,
				// after the zone has been restored.
				long d = SASDateTimeFormat.SASTimeToJavaDate(t);
				value = new java.sql.Time(d);
			} 
			finally	{   // here we unset the time zone of the sas format
				sd.setTimeZone(curTZ);
			}
		}
		return value;
    }
    

    public synchronized static java.sql.Timestamp convertSASDateTimeToJavaTimestamp(double t, TimeZone tz)
    {
        	Object SASDateTimeFormatClass;
    	    java.sql.Timestamp value = null;
    	    
			// use a synchronized block here keyed off the Class SASDateTimeFormat
			
			synchronized (sasDateTimeFormatClass == null ?
							   (sasDateTimeFormatClass = StringExpressionUtil.loadClass("com.ralnoro.text.SASDateTimeFormat")) :
							   sasDateTimeFormatClass )
			{ // use an inner try/finally block to set and unset new time zone
				SASDateTimeFormat sd = (SASDateTimeFormat)SASDateTimeFormat.getInstance("DATETIME.");
				
				TimeZone curTZ = sd.getTimeZone();
				try {
					
					sd.setTimeZone(tz);
					long d = SASDateTimeFormat.SASDateTimeToJavaDate(t);
					value = new java.sql.Timestamp(d);
				} finally
				{   // here we unset the time zone of the sas format
					sd.setTimeZone(curTZ);
				}
			}
            return value;
    }
    

    public synchronized static Date convertSASDateToJavaDate(double t, TimeZone tz)
    {
        	Object SASDateTimeFormatClass;
    	    Date value = null;
    	    
			// use a synchronized block here keyed off the Class SASDateTimeFormat
			
			synchronized (sasDateTimeFormatClass == null ?
							   (sasDateTimeFormatClass = StringExpressionUtil.loadClass("com.ralnoro.text.SASDateTimeFormat")) :
							   sasDateTimeFormatClass )
			{ // use an inner try/finally block to set and unset new time zone
				SASDateTimeFormat sd = (SASDateTimeFormat)SASDateTimeFormat.getInstance("DATETIME.");
				
				TimeZone curTZ = sd.getTimeZone();
				try {
					
					sd.setTimeZone(tz);
					long d = SASDateTimeFormat.SASDateToJavaDate(t);
					value = new Date(d);
				} finally
				{   // here we unset the time zone of the sas format
					sd.setTimeZone(curTZ);
				}
			}
            return value;
    }

	/**
	 * Parses a date from the given text using the given SAS format.
	 * 
	 * @param strDate
	 * @param fmt
	 * @return Date
	 * @throws ParseException
	 */
	
	public synchronized static Date parseDateFromString (String strDate, String fmt, Locale locale, TimeZone FORMAT_TimeZone)
	throws ParseException
	{
        Date date = null;
		SASFormat sasFormat = getSASFormat(fmt, locale);
        
		// A null or blank fmt gives a null format, which matches neither branch, so null is
		// returned. The casts go through Object because SASFormat is not statically a DateFormat.
		if ((Object)sasFormat instanceof java.text.DateFormat) 
        {
            date = StringExpressionUtil.parseDateFromString(strDate, (java.text.DateFormat)(Object)sasFormat, FORMAT_TimeZone);
            
        } else if ((Object)sasFormat instanceof SASDateTimeFormat) 
        {
            SASDateTimeFormat sasDateTimeFormat = (SASDateTimeFormat) sasFormat;
        	
			// use a synchronized block here keyed off the Class SASDateTimeFormat
			
			synchronized (sasDateTimeFormatClass == null ?
								(sasDateTimeFormatClass = StringExpressionUtil.loadClass("com.ralnoro.text.SASDateTimeFormat")) :
								sasDateTimeFormatClass )
			{ // use an inner try/finally block to set and unset new time zone
			
				TimeZone tz = sasDateTimeFormat.getTimeZone();
				try {
            
					sasDateTimeFormat.setTimeZone(FORMAT_TimeZone);
            
					// A parse result that is not a Date leaves the return value null.
					Object obj = sasDateTimeFormat.parseObject(strDate);
					if (obj instanceof java.util.Date) {
						date = (java.util.Date) obj;
					}
            
				} finally 
				{   // here we unset the time zone of the sas format
					sasDateTimeFormat.setTimeZone(tz);
				}
			}
            
        }

        return date;
        
	}
	
	
	public synchronized static Date parseDateFromString (String strDate, java.text.DateFormat fmt, TimeZone FORMAT_TimeZone)
		throws ParseException
	{
        // The time zone set here stays on the passed format afterwards; it is not restored.
        fmt.setTimeZone(FORMAT_TimeZone);
	    return fmt.parse(strDate);
	}
    
    
    /**
     *
     * Loads the named class.
     * @param name
     * @return Class
     */
    
    static Class loadClass(String name) {
		Class foundClass = null;
		try {
		    foundClass = Class.forName(name);
		} catch (ClassNotFoundException ex) {
				// A missing class becomes an Error, so catch(Exception) blocks in the conversions
				// do not catch it.
				throw new NoClassDefFoundError(ex.getMessage());
		}
		return foundClass;
    }
}
