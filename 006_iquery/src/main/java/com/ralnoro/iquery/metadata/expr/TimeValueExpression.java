package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;

import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// NOTE: If you need to add more functionality to this class to handle additional JDBC 
// date and time types, the main code change will be method newCoreObject() and those methods around it.

//		JDBC data type constants:
//		java.sql.Date  			= 91
//		java.sql.Time  			= 92
//		java.sql.Timestamp  	= 93

/**
 * This class supports the JDBC Time data type.
 * Designed to allow the user to specify constant time values wrapped in this object.  
 */
@SASScope("ALL")
@SubjectToChange
public final class TimeValueExpression extends AbstractTimeValueExpression 
{
	/**
	 * A time of 13:45:00 renders as '13:45:00'T.
	 */
	private static final String SAS_TIME_PATTERN = "''HH:mm:ss'''T'";
	/**
	 * A time of 13:45:00 renders as TIME '13:45:00'.
	 */
	private static final String SQL99_TIME_PATTERN = "'TIME '''HH:mm:ss''" ;	
	
	private static final Logger _logger = LogManager.getLogger(TimeValueExpression.class);

	public TimeValueExpression() 
	{ 
		super();
	}

	public TimeValueExpression(Time timeValue)
	{
		this();
		setTimeValue(timeValue);
	}

	public TimeValueExpression(Date value)
	{
		this();
		setValue(value);
	}
	
	/**
	 * Returns the actual time currently set on this Expression object.  
	 * <br>
	 * <br>This value can become invalid during the model build process if
	 * the toStringPattern does not match up with the server property.
	 */
	public Time getTimeValue()
	{
		return (Time) getValue();
	}
	
	public void setTimeValue(Time timeValue)
	{
		setValue(timeValue);
	}
	
	/**
	 * Get the formatter used by the function to encode values.
	 * <br>
	 * <br>A new English medium time formatter in the GMT time zone is returned on each call.
	 *  
	 * @see SimpleDateFormat#applyPattern(String)
	 */
	@Override
	@SASScope 
	protected SimpleDateFormat getFormatter()
	{		
		// A new instance is made on each call because SimpleDateFormat is not thread-safe. GMT
		// keeps the output from shifting by the local offset.
		SimpleDateFormat formatter =  (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM,Locale.ENGLISH);
		TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");		
		formatter.setTimeZone(gmtTimeZone);
		return formatter;
	}
	
	@Override
	@SASScope 
	protected String getPattern(DataSelection dataSelection, ConnectionType connectionType) 
		throws MetadataException 
	{			
		String pattern;
		
		// Every connection type except IOM_TSSQL, including null, gets the SAS time pattern.
		if (connectionType == ConnectionType.IOM_TSSQL){
			// client is IOM_TS_SQL save to emit SQL 99 Date and Time pattern
			pattern = SQL99_TIME_PATTERN;
		}else{
			pattern = SAS_TIME_PATTERN;
		}
		
		return pattern;
	}

	/**
	 * This method knows how to create an object that can be stored in
	 * this class.
	 * <br>
	 * <br>It should only be necessary to override this method if the value
	 * type of the ValueExpression overriding this class changes.	
	 * @param newValue A long value of a date.
	 * @return The new value, same argument returned as a type in this class, that was processed by the method when
	 * being set into this class.
	 */
	@Override
	@SASScope
	Date newCoreObject(long newValue) 
	{
		
		return new Time(newValue);
	}

	/**
	 * The JDBC Time expression type.
	 */
	@Override
	public int getExpressionType() 
	{
		return 5;
	}

	/**
	 * Do not override.
	 * @return Tag for the element identifying this object.
	 */
	@Override
	@SASScope
	protected String getDefinitionElementName() 
	{
		return "TimeValue";
	}
	
	/**
	 * Returns the readable time value.
	 * 
	 */
	@SASScope
	@Override
	public String toString()
	{
		String out = null;
		
		Date chronoValue = getValue();
		if (chronoValue == null)
		{
			// A missing value is shown as "-".
			out = "-";
		}
		else
		{
			// The date part is stripped first, so only the time of day is shown.
			chronoValue = newTimeOnlyValue(chronoValue);
			
			out = chronoValue.toString();
		}
		
		// When present, the explicit double is appended in parentheses after the time.
		if (getExplicitDoubleValue() != null)
		{
			out += "(";
			out += getExplicitDoubleValue().toString();
			out += ")";
		}
		
		return out;
	}
	/**
	 * Helper method to construct a time value.
	 * @param dateValue Any date; if its milliseconds since the epoch fall outside
	 * a single day, the date part is stripped so that only the time of day remains.
	 */
	public static Time newTimeOnlyValue(Date dateValue)
	{
		long value = dateValue.getTime();
		
		// This is the number of milliseconds in one day (24 × 60 × 60 × 1000).
		long maxAllowedLong = 86400000; 
		
		// Values from 0 to 86,400,000 inclusive are kept unchanged.
		if (value > maxAllowedLong || value < 0)
		{
			// For example, 90,000,000 becomes 3,600,000, and -3,600,000 stays -3,600,000 after the
			// remainder and then becomes 82,800,000 once a day is added.
			long newValue = value % maxAllowedLong;
			// mod can still be negative if the value is negative,
			if (newValue < 0)
			{
				newValue += maxAllowedLong;
			}
			
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Time value provided "+value+" is greater than max allowed ("+maxAllowedLong+").  Date milliseconds stripped.  New value="+newValue);
			}
			value = newValue;
		}
		
		Time timeValue = new Time(value);
		return timeValue;
	}
}
