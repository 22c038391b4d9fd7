package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.metadata.serverprop.ServerAttribute;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Holds one date, time or timestamp value plus an optional explicit double. When the double is
 * set, it replaces the formatted date in generated query text.
 */
public abstract class AbstractTimeValueExpression extends AbstractBusinessModelItem implements
ExpressionInterface {

/**
 * Fired when the value of this object changes.
 * Qualifier object: none.
 */

public static final String EVENT_VALUE_CHANGED = "Value changed";

private java.util.Date chronoValue;
private List listeners = new ArrayList();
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
	Utils.fireChangeEvent(listeners, this, EVENT_VALUE_CHANGED, null, null);
}

/**
 * Creates and returns a copy of this <tt>AbstractTimeValueExpression</tt>.
 * The copy gets its own, empty listener list and its own copy of the value.
 *  
 * @return     a clone of this instance.
 * @throws CloneNotSupportedException if the superclass cannot be cloned.
 * @see java.lang.Cloneable
 */
public Object clone() throws CloneNotSupportedException {
	// super.clone copies field references. The listener list and the date are replaced so the
	// clone neither notifies the original's listeners nor shares a mutable date. The Double is
	// immutable and may be shared.
	AbstractTimeValueExpression ret = (AbstractTimeValueExpression) super.clone();
	ret.listeners = new ArrayList();
	ret.chronoValue = chronoValue == null ? null : (Date)(chronoValue.clone());
	return ret;
}
/**
 * Returns the concrete subclass of a write query generation pattern attribute that is
 * suitable for whatever subclass of AbstractTimeValueExpression we are.
 * @return a ServerAttribute
 */
protected abstract ServerAttribute getQueryGenerationPatternAttribute();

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
	Utils.fireChangeEvent(listeners, this, EVENT_VALUE_CHANGED, null, null);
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
		ServerProperties svrProps = defSource.getServerProperties();
		if (svrProps == null) {
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("AbstractTimeValueExpression.ServerPropertiesNotFound.txt"));
		}
		String formatString = svrProps.getServerAttributeValue(connectionType, this.getQueryGenerationPatternAttribute());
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
		SimpleDateFormat sdFormatter = getFormatter();
		// applyPattern changes the formatter returned by getFormatter before the date is formatted
		// with it.
		sdFormatter.applyPattern(formatString);	
		explicitDoubleValText = sdFormatter.format(this.chronoValue);
	}

	return explicitDoubleValText;
}

protected abstract SimpleDateFormat getFormatter();

/**
 * This is part of the <tt>BusinessModelItem</tt> interface. Because
 * this type of object contains no resources, this method simply returns
 * an empty list.
 * 
 * @param resourceClass is ignored
 * @param flags is ignored
 *
 * @return Collection the Collection of resources.
 */
public List getResources(Class resourceClass, int flags) {
	return new ArrayList();
}/**
 * Override the default implementation of getDirectlyReferencedItems method in BusinessModelItem interface, since 
 * this expression which is a leaf one contains neither resources nor expressions.
 * @return empty list
 */
public List getDirectlyReferencedItems()
{
	return IQObjectConvenience.newList();
}
/**
 * Delegates to the chained form of <code>replaceResource</code>; this
 * expression does not contain any resource instances.
 * @see BusinessModel#replaceResource
 */
public void replaceResource(BusinessModelResource oldRes,
		BusinessModelResource newRes, BusinessModel businessModel)
throws MetadataException {
	replaceResource(oldRes, newRes, businessModel, true);
}
/**
 * Does nothing, since this expression does not contain any resource instances.
 * @see BusinessModel#replaceResource
 */
public void replaceResource(BusinessModelResource oldRes, BusinessModelResource newRes, BusinessModel bModel,
		boolean chainReplace) throws MetadataException {
}

/**
 * Tells whether this expression can be used in queries as an elemental expression
 * @return true if this instance can be used in queries, false otherwise
 */
public boolean isUsableInQuery() {
	// Built on getReasonsUnusable, so the two answers cannot disagree.
	return getReasonsUnusable().size() == 0;
}

/**
 * Returns the <tt>List</tt> of the <tt>Reason</tt>s why this instance
 * cannot be used in queries
 * @return the <tt>List</tt> of reasons as reported by getReasonsUnusable
 */
public List getReasonsUnusable() {
	List reasons = new ArrayList();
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

	return reasons;
}
/**
 * Subclasses must return the name by which the object should be written
 * to the XML file.
 * @return java.lang.String the XML tag name
 */
abstract String getWriteElementName();
/**
 * Registered listeners of this instance are notified when children of this
 * business model model item are changed.
 * @evt the event which occurred.
 */
public void propertyChange(PropertyChangeEvent evt){

}
/**
 * Adds a listener to this Expression. The listener will
 * be consulted for approval of future changes to this Expression
 * and notified after such changes occur.
 * @param listener the listener to be added.
 */
public void addListener(PropertyChangeListener listener) {
	Utils.addListener(listeners, listener);
}

/**
 * Removes the specified listener from this Expression.
 * @param listener the listener to be removed.
 */
public void removeListener(PropertyChangeListener listener) {
	Utils.removeListener(listeners, listener);
}

/**
 * This method returns a list of the event listeners for this model. If there
 * are no listeners, then an empty List is returned.
 *
 * @return List the collection of listerners.
 */
public java.util.List getListeners() {
	return new ArrayList(listeners);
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
 * of the held value.
 * @see java.lang.Object#hashCode()
 */
public int hashCode() {
	// The hash is 113 when no date is set; otherwise the date's hash is added to it.
	int hashCode = 113;

	if (chronoValue != null)
		hashCode += chronoValue.hashCode();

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
