/*
 * Date-only value expression built on AbstractTimeValueExpression. It supplies a java.sql.Date
 * core object, a formatter fixed to English and GMT, the date query-generation pattern attribute,
 * expression type 4 and separate element names for writing and for the definition.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateValueExpression extends AbstractTimeValueExpression
{
  public static final String ELEMENT_DATE_VALUE_EXPRESSION = "DateValueExpression";

  public DateValueExpression()
  {
  }

  public DateValueExpression(Date date)
  {
    setDateValue(date);
  }

  public DateValueExpression(java.util.Date date)
  {
    setValue(date);
  }

  public Date getDateValue()
  {
    return (Date)getValue();
  }

  public void setDateValue(Date date)
  {
    setValue(date);
  }

  protected SimpleDateFormat getFormatter()
  {
    // A new formatter is built on each call, fixed to English and GMT, so output does not depend
    // on the JVM's default locale or time zone.
    SimpleDateFormat formatter = (SimpleDateFormat)DateFormat.getDateInstance(2, Locale.ENGLISH);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    return formatter;
  }

  protected ServerAttribute getQueryGenerationPatternAttribute()
  {
    return ServerAttribute.DATE_QUERY_GENERATION_PATTERN;
  }

  java.util.Date newCoreObject(long millis)
  {
    // Wraps a millisecond value as java.sql.Date, the type that getDateValue casts back to.
    return new Date(millis);
  }

  public int getExpressionType()
  {
    return 4;
  }

  protected String getWriteElementName()
  {
    return "DateValueExpression";
  }

  @Override
  protected String getDefinitionElementName()
  {
    return "DateValue";
  }
}
