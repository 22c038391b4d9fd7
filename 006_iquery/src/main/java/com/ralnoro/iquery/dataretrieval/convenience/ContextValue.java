package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.DataItem;

import org.jdom2.IllegalDataException;

/*
 * Class ContextValue
 * ------------------
 * Holds a data value for a DataItem, optionally as a Formatted Value.
 */
@SASScope
public class ContextValue {

	/**
	 * The default constructor leaves the value unformatted, with a null item and null data.
	 */
	private boolean _isFormatted = false;
	private DataItem _item = null;
	private Object _data = null;


	/** 
	 * Default Constructor
     */
	public ContextValue() 
	{
	}
	
	/**
	 * Constructor that validates and initializes the data and re-throws any Exception.
	 * @param formatted true if data is a String and a Formatted Value for this Item.
	 * @param item DataItem
	 * @param data data
	 * @throws java.lang.Exception  Thrown if formatted is true and data is not a String.
	 */
	public ContextValue(boolean formatted, DataItem item, Object data) throws Exception {
		// Validation runs before any field is set. Because the constructor calls this overridable
		// method, an override in a subclass runs before that subclass's own fields are
		// initialized.
		validate(formatted, item, data);
		_isFormatted = formatted;
		_item = item;
		_data = data;
	}
	
	/**
	 * Minimal implementation for this base class; subclasses may override it.
	 * @param formatted true if data is a String and a Formatted Value for this Item.
	 * @param item DataItem
	 * @param data data
     * @return true when validation passes.
	 * @throws java.lang.Exception if formatted is true and data is not a String.
     */
	boolean validate(boolean formatted, DataItem item, Object data) throws Exception 
	{
		// Only formatted values are checked, and the item is never checked. A null data value
		// passes when unformatted but fails when formatted, because null is not an instance of
		// String.
		if (   formatted 
			&& !(data instanceof String) 
			)
		{
			// This exception is unchecked.
			throw new IllegalDataException( IQDataServicesResourceBundle.getStringResource("ContextValue.validate.stringExpected.txt") );
		}
		
		return true;
	}
	
	/**
	 * Returns whether this is a Formatted Value for a DataItem or not.
	 * @return true if data is a String and a Formatted Value for this Item.
	 */
	public boolean isFormatted() {return _isFormatted;}
	
	/** 
	 * Returns the DataItem data source, if applicable.
	 * @return the DataItem, if it exists.
     */
	public DataItem getItem() {return _item;}
	
	/** 
	 * Returns the data in whatever form it is represented.
	 * @return The data, if available.
     */
	public Object getData() {return _data;}
}
