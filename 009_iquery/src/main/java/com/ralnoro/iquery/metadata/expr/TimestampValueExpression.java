/*
 * Date-and-time value expression: keeps a java.sql.Timestamp as the value of the
 * AbstractTimeValueExpression base, formats it with an English medium date-time pattern in GMT,
 * and reports expression type 6. Its XML form adds a "nanos" attribute carrying the Timestamp's
 * nanosecond field; write adds it after the base element is built, and read applies it after the
 * base has restored the value.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 ****************************************************************************
 * This encapsulates a DateTime Expression with date and time values.
 *
 */
public class TimestampValueExpression extends AbstractTimeValueExpression 
{

	private static final String ATTR_NANOS = "nanos";
	public static final String ELEMENT_TIMESTAMP_VALUE_EXPRESSION = "TimestampValueExpression";

	public TimestampValueExpression() {
	}

	public TimestampValueExpression(Timestamp value) {
		super();
		setTimestampValue(value);
	}

	public TimestampValueExpression(Date value) {
		super();
		setValue(value);
	}
/**
	 * @return the time
	 */
	public Timestamp getTimestampValue() {
		return (Timestamp)getValue();
	}

	/**
	 * @param time The time to set.
	 */
	public void setTimestampValue(Timestamp time) {
		 setValue(time);
	}

	protected SimpleDateFormat getFormatter() 
	{
		// A new formatter on each call, fixed to GMT and English so output does not depend on the
		// JVM's default zone or locale.
		SimpleDateFormat formatter = (SimpleDateFormat)java.text.DateFormat.getDateTimeInstance(
				java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM, java.util.Locale.ENGLISH);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return (formatter);
	}

	protected ServerAttribute getQueryGenerationPatternAttribute() {
		return ServerAttribute.TIMESTAMP_QUERY_GENERATION_PATTERN;
	}

	/**
	 * Wraps epoch milliseconds in a Timestamp so getTimestampValue's cast matches the stored type.
	 */
	Date newCoreObject(long dateTime) {
		return new Timestamp(dateTime);
	}

	public int getExpressionType() {
		return 6;
	}

	protected String getWriteElementName() {
		return ELEMENT_TIMESTAMP_VALUE_EXPRESSION;
	}

	@Override
	protected String getDefinitionElementName() {
		return "TimestampValue";
	}
	
	/**
	 * Serializes to XML.
	 * 
	 * @param parent the parent DOM element
	 * @throws MetadataException
	 * @return Element
	 */
	public Element write(Element parent) throws MetadataException {
		Element e = super.write(parent);
		Timestamp ts = getTimestampValue();
		// Nanos are written only when a value exists; a null value leaves no attribute.
		if (ts != null) 
		{
			IQObjectConvenience.setIntAttr(e, ATTR_NANOS, ts.getNanos());
		}
		return e;
	}

	/**
	 * Deserializes from XML.
	 * 
	 * @param e the DOM element to read
	 * @throws MetadataException
	 */
	public void read(Element e) throws MetadataException {
		super.read(e);
		Timestamp ts = getTimestampValue();
		// Both checks matter: with no value there is nothing to update, and a missing attribute
		// leaves the nanos from the base read as they are instead of resetting them to the default
		// 0.
		if (ts != null && IQObjectConvenience.getAttr(e, ATTR_NANOS) != null) 
		{
			ts.setNanos(IQObjectConvenience.getIntAttr(e, ATTR_NANOS, 0));
		}
	}

 }
