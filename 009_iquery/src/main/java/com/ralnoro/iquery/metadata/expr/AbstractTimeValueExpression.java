package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds one date, time or timestamp value plus an optional explicit double. When the double is
 * set, it replaces the formatted date in generated query text.
 */
public abstract class AbstractTimeValueExpression extends AbstractExpression {

/**
 * Fired when the value of this object changes.
 * Qualifier object: none.
 */

public static final String EVENT_VALUE_CHANGED = "Value changed";

private java.util.Date chronoValue;
private Double explicitDoubleValue;

private static final String ATTR_JAVA_LONG_TIME_VALUE = "javaLongTimeValue";
//Element name used to read/write the explicit double value
private static final String ATTR_EXPLICIT_DOUBLE_VALUE = "explicitDoubleValue";

/**
 * Used by "brand new" Expressions, that start life as completely empty
 * expressions 
 */
protected AbstractTimeValueExpression() {
}

protected AbstractTimeValueExpression(Date new_value) {
	setValue(new_value);
}
/**
 * Creates a date (4), time (5) or timestamp (6) value expression; any other
 * type id yields <tt>null</tt>.
 */
public static AbstractTimeValueExpression newValue(Date value, int sqlTypeId) {
	// A null value is rejected before the type id is checked, so even an unsupported id fails on
	// null.
	Utils.ensureNonNullArgument(value);

	AbstractTimeValueExpression newExpr = null;

	if (sqlTypeId == 4) {
		newExpr = new DateValueExpression(value);
	} else if (sqlTypeId == 5) {
		newExpr = new TimeValueExpression(value);
	} else if (sqlTypeId == 6) {
		newExpr = new TimestampValueExpression(value);
	}

	// Null for any id other than 4, 5 or 6, so callers must check the result.
	return newExpr;
}

/**
 * Obtains a copy of the current value held by this object.
 * @return the current value held by this object, or <tt>null</tt> if no value is set
 */
public Date getValue(){ 
	return getCopiedValue();
}

/**
 * A fresh object is built on every call, so changes a caller makes to the returned date never
 * reach the held value.
 */
private Date getCopiedValue() {
	Date d = null;
	if (chronoValue != null) {
		d = newCoreObject(chronoValue.getTime());
	}
	return d;
}
/** 
 * Sets the value for this expression to the specified new value. The value
 * is locally represented by the object created by <code>newCoreObject</code>
 * from the time of the specified date.
 * @param new_value the value to be set for this expression. If it is 
 * <tt>null</tt>, the value of this expression is undefined.
 */
public void setValue(final Date new_value) {
	if (new_value == null) {
		chronoValue = null;
	} else {
		// The value is stored as a new object from the subclass's newCoreObject. The caller's
		// instance is not kept, and the held type is set by the subclass. The event also fires
		// when the value is cleared.
		chronoValue = this.newCoreObject(new_value.getTime());
	}
	fireChangeEvent(EVENT_VALUE_CHANGED);
}

/**
 * Creates and returns a copy of this <tt>AbstractTimeValueExpression</tt>.
 * The copy gets no listeners (AbstractBase) and its own copy of the value.
 *  
 * @return     a clone of this instance.
 * @throws CloneNotSupportedException if the superclass cannot be cloned.
 * @see java.lang.Cloneable
 */
public Object clone() throws CloneNotSupportedException {
	// super.clone copies field references. The date is replaced so the clone does not share a
	// mutable date. The Double is immutable and may be shared.
	AbstractTimeValueExpression ret = (AbstractTimeValueExpression) super.clone();
	ret.chronoValue = chronoValue == null ? null : (Date)(chronoValue.clone());
	return ret;
}
/**
 * Returns the concrete subclass of a write query generation pattern attribute that is
 * suitable for whatever subclass of AbstractTimeValueExpression we are.
 * @return a ServerAttribute; null (the default) for a subclass that supplies its pattern
 * by overriding getPattern
 */
protected ServerAttribute getQueryGenerationPatternAttribute() {
	return null;
}

/**
 * Gets the explicit double value, if any, associated with this time/date value
 * @return Double the explicit double value associated with this time/date value;
 *         may be null
 */
public Double getExplicitDoubleValue() {
	return explicitDoubleValue;
}

/**
 * Sets the explicit double value associated with this time/date value
 * @param val Double the explicit double value associated with this time/date value
 */
public void setExplicitDoubleValue(Double val) {
	this.explicitDoubleValue = val;
	fireChangeEvent(EVENT_VALUE_CHANGED);
}
/**
 * Generates query text for this expression. An explicit double value is used
 * as is; otherwise the value is formatted with the pattern held in the server
 * properties for the connection type.
 * @param defSource the data selection supplying the server properties
 * @param connectionType the connection type for which query text is to be generated
 * @return the generated query text
 * @throws <tt>MetadataException</tt> if the query text could not be generated, i.e.
 * the expression did not have a value, no server properties were found, or there
 * is no pattern for the specified connection type.
 * @see ExpressionInterface#generateQueryText
 */
public String generateQueryText(DataSelection defSource, ConnectionType connectionType)
throws MetadataException {

	Utils.ensureNonNullArgument(defSource);
	Utils.ensureNonNullArgument(connectionType);

	String explicitDoubleValText = null;
	// The explicit double takes precedence over the date and works even when no date is set.
	// Concatenation uses Double.toString, so 2.5 gives "2.5" and 10000000.0 gives "1.0E7".
	if (this.explicitDoubleValue != null) {
		explicitDoubleValText = ""+this.explicitDoubleValue.doubleValue();
	} else if (this.chronoValue == null) {
		throw new MetadataException(IQMetadataResourceBundle.getStringResource("AbstractTimeValueExpression.IllDefined.txt"));
	} else {
		String formatString = getPattern(defSource, connectionType);
		SimpleDateFormat sdFormatter = getFormatter();
		// applyPattern changes the formatter returned by getFormatter before the date is formatted
		// with it.
		sdFormatter.applyPattern(formatString);	
		explicitDoubleValText = sdFormatter.format(this.chronoValue);
	}

	return explicitDoubleValText;
}

/**
 * Generates query text for this expression in the language of the processor's
 * data selection (TS-SQL or the IOM connection).
 * @param dsp the processor of the data selection being generated
 * @return the generated query text
 * @throws MetadataException as {@link #generateQueryText(DataSelection, ConnectionType)},
 * or if the processor cannot tell its language
 */
public String generateQueryText(DataSelectionProcessorAbstract dsp) throws MetadataException {
	Utils.ensureNonNullArgument(dsp);
	ConnectionType connectionType;
	try {
		connectionType = dsp.isTSSQL() ? ConnectionType.IOM_TSSQL : ConnectionType.IOM;
	} catch (GenerationException e) {
		throw new MetadataException(e);
	}
	return generateQueryText(dsp.getDataSelection(), connectionType);
}

/**
 * Returns the date format pattern used to generate query text for the connection type:
 * by default, the value of {@link #getQueryGenerationPatternAttribute()} in the server
 * properties of the data selection.
 * @throws MetadataException if no server properties were found or there is no pattern
 * for the specified connection type.
 */
protected String getPattern(DataSelection defSource, ConnectionType connectionType)
throws MetadataException {
		ServerProperties svrProps = defSource.getServerProperties();
		if (svrProps == null) {
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("AbstractTimeValueExpression.ServerPropertiesNotFound.txt"));
		}
		ServerAttribute patternAttribute = this.getQueryGenerationPatternAttribute();
		String formatString = patternAttribute == null ? null
				: svrProps.getServerAttributeValue(connectionType, patternAttribute);
		if (formatString == null) {
			String[] args = new String[] {connectionType.toString()};
			String msg;
			// Only the message differs between OLAP and relational structures; both cases throw.
			if (defSource.getStructure().isOLAP()) {
				msg = IQMetadataResourceBundle.getMessageString("AbstractTimeValueExpression.OLAPNoDateFormat.fmt.txt", args);
			} else {
				msg = IQMetadataResourceBundle.getMessageString("AbstractTimeValueExpression.RelationalNoDateFormat.fmt.txt", args);
			}
			
			throw new MetadataException(msg);
		}
		return formatString;
}

protected abstract SimpleDateFormat getFormatter();

/**
 * This expression, a leaf one, contains neither resources nor expressions.
 */
@Override
protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
}

/**
 * Does nothing, since this expression does not contain any resource instances.
 */
@Override
protected void replaceDirectReferences(Object oldObject, Object newObject) {
}

/**
 * Adds the reason why this instance cannot be used in queries.
 */
@Override
protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
	super.accumulateReasonsItemItselfIsUnusable(reasons);
	String msgKey = null;
	String typeName = null;

	// Only a missing date is reported. An explicit double alone does not make the expression
	// usable here, even though generateQueryText accepts it.
	if (this.chronoValue == null) {
		msgKey =  "AbstractTimeValueExpression.IllDefined.fmt.txt";
		typeName = getWriteElementName();
		reasons.add(new Reason(this,
				2,
				4,
				msgKey,
				new String[] {typeName}));
	}
}
/**
 * Returns the name by which the object is written by {@link #write(Element)}
 * (the element name of the model's persistence followed by "Expression").
 * @return java.lang.String the XML tag name
 */
protected String getWriteElementName() {
	return getDefinitionElementName() + "Expression";
}
public Element write(Element parentElem)
throws MetadataException {
	Element elem = IQObjectConvenience.newSubelement(parentElem, getWriteElementName());
	// Each attribute is written only when set, so read can tell an absent value from a stored one.
	if (chronoValue != null) {
		IQObjectConvenience.setLongAttr(elem, ATTR_JAVA_LONG_TIME_VALUE, 
				chronoValue.getTime());
	}
	if (explicitDoubleValue != null) {
		IQObjectConvenience.setDoubleAttr(elem, ATTR_EXPLICIT_DOUBLE_VALUE, 
				explicitDoubleValue.doubleValue());
	}
	return elem;
}

public static AbstractTimeValueExpression readFactory(Element elem)
throws MetadataException {			
	AbstractTimeValueExpression newInst = null;

	String typeName = elem.getTagName();

	// Only these three tag names can be read back. write takes the tag from getWriteElementName,
	// so a subclass that writes any other name fails here with a MetadataException.
	if (typeName.equals("DateValueExpression")) {
		newInst = new DateValueExpression();
	} else if (typeName.equals("TimeValueExpression")) {
		newInst = new TimeValueExpression();
	} else if (typeName.equals("TimestampValueExpression")) {
		newInst = new TimestampValueExpression();
	} else {
		String msg = IQMetadataResourceBundle.getMessageString("AbstractTimeValueExpression.UnexpectedElement.fmt.txt", new String[]{typeName});
		throw new MetadataException(msg);
	}

	newInst.read(elem);

	return newInst;
}

@Override
protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
	super.writeDefinition(thisElement, writingContext);
	// Each attribute is written only when set, so reading can tell an absent value from a stored one.
	if (chronoValue != null) {
		IQModelImplUtilities.setAttr(thisElement, ATTR_JAVA_LONG_TIME_VALUE, Long.toString(chronoValue.getTime()));
	}
	if (explicitDoubleValue != null) {
		IQModelImplUtilities.setAttr(thisElement, ATTR_EXPLICIT_DOUBLE_VALUE, explicitDoubleValue.toString());
	}
}

@Override
public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
	super.consumeAttributes(attrsProvider);
	Long time = attrsProvider.consumeLongAttr(ATTR_JAVA_LONG_TIME_VALUE, null);
	this.chronoValue = time == null ? null : newCoreObject(time.longValue());
	this.explicitDoubleValue = attrsProvider.consumeDoubleAttr(ATTR_EXPLICIT_DOUBLE_VALUE, null);
}

@Override
protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
	read(thisElement);
}
abstract Date newCoreObject(long argTime);
void read(Element e)
throws MetadataException {
	// The presence check keeps a missing attribute as a null date rather than the 0L default,
	// which would be the epoch.
	if (IQObjectConvenience.getAttr(e, ATTR_JAVA_LONG_TIME_VALUE) != null) {
		this.chronoValue = newCoreObject(IQObjectConvenience.getLongAttr(e, ATTR_JAVA_LONG_TIME_VALUE, 0L)); 
	}

	// optional element with null initial value

	explicitDoubleValue = IQObjectConvenience.getDoubleAttr(e, ATTR_EXPLICIT_DOUBLE_VALUE); 
}

/**
 * Determines if the specified object is equal to this expression.
 * 
 * @param obj the <tt>Object</tt> to be compared to this one.
 * @return <tt>true</tt> if the objects are equal; <tt>false</tt> otherwise.
 */
public boolean equals(Object obj) {
	// Equality requires the exact same class and compares only the dates, by their toString form.
	// The explicit double is not compared.
	if (obj == null) {
		return false;
	}
	if (obj.getClass() != this.getClass()) {
		return false;
	}

	boolean equalsVal = false;

	AbstractTimeValueExpression expr = (AbstractTimeValueExpression) obj;
	if (   (expr.chronoValue == null && chronoValue == null)
			|| (   expr.chronoValue != null
					&& chronoValue   != null
					&& expr.chronoValue.toString().equals(this.chronoValue.toString())
			)
	) {
		equalsVal = true;
	}
	
	return equalsVal;
}
/**
 * Return a hash code value for the object, suitable for use in hashmap or hashset
 * functionality.  The returned hash code is constructed from the hash code
 * of the held value's text form.
 * @see java.lang.Object#hashCode()
 */
public int hashCode() {
	// The hash is 113 when no date is set; otherwise the hash of the date's text is added to it.
	int hashCode = 113;

	if (chronoValue != null)
		hashCode += chronoValue.toString().hashCode();

	return hashCode;
}
/**
 * For example, a set date with explicit double 2.5 prints as the date text followed by "(2.5)". No
 * date prints as "-".
 */
public String toString() {
	String str = null;

	if (chronoValue == null) {
		str = "-";
	} else {
		str = chronoValue.toString();
	}

	if (explicitDoubleValue != null) {
		str += "(";
		str += explicitDoubleValue.toString();
		str += ")";
	}

	return str; 
}

}
