/*
 * Time-only value expression: keeps a java.sql.Time as the base value, formats it with an English
 * medium time pattern in GMT, builds Time objects from epoch milliseconds and reports expression
 * type 5. Unlike the timestamp variant it adds nothing to XML beyond its element name.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 ****************************************************************************
 * This encapsulates a DateTime Expression with time only values.
 *
 */
public class TimeValueExpression extends AbstractTimeValueExpression 
{

	public static final String ELEMENT_TIME_VALUE_EXPRESSION = "TimeValueExpression";

	public TimeValueExpression() {
	}

	public TimeValueExpression(Time value) {
		super();
		setTimeValue(value);
	}

	public TimeValueExpression(Date value) {
		super();
		setValue(value);
	}
/**
	 * @return the time
	 */
	public Time getTimeValue() {
		return (Time)getValue();
	}

	/**
	 * @param time The time to set.
	 */
	public void setTimeValue(Time time) {
		 setValue(time);
	}

	protected SimpleDateFormat getFormatter() 
	{
		// Time-only pattern fixed to GMT and English, so any date part of the stored milliseconds
		// is not shown.
		SimpleDateFormat formatter = (SimpleDateFormat)java.text.DateFormat.getTimeInstance(
				java.text.DateFormat.MEDIUM, java.util.Locale.ENGLISH);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return (formatter);
	}

	protected ServerAttribute getQueryGenerationPatternAttribute() {
		return ServerAttribute.TIME_QUERY_GENERATION_PATTERN;
	}
 
 	/**
 	 * Wraps milliseconds as java.sql.Time so getTimeValue's cast matches.
 	 */
 	Date newCoreObject(long dateTime) {
 		return new Time(dateTime);
 	}

	public int getExpressionType() {
		return 5;
	}

	protected String getWriteElementName() {
		return ELEMENT_TIME_VALUE_EXPRESSION;
	}


 }
