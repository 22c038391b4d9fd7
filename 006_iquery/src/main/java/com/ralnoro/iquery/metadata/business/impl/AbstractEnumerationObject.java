package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableToStringInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract superclass for the "fake enumeration" objects.
 */
public abstract class AbstractEnumerationObject implements LocalizableToStringInterface
{
	/**
	 * Constructor for AbstractEnumerationObject.
	 * @param visualKey the visual key to lookup in the resource bundle
	 * @param persistentForm the persistent form of this value
	 * @param v2PersistentForm the V2 persistent form, which must not contain spaces
	 */
	protected AbstractEnumerationObject(String visualKey, String persistentForm, String v2PersistentForm)
	{
        // Subclass overrides of enumerateSiblings and registerInstance run from this constructor,
        // before any subclass fields are initialised, so they must not rely on them.
        _visualKey = visualKey;
        // The V2 form must be non-null and contain no space. For example "a b" is rejected with an
        // exception, and the instance is never registered.
        if (v2PersistentForm.indexOf(' ') == -1)
        {
            _persistentForm = persistentForm;
            _v2PersistentForm = v2PersistentForm;
            // The forms are assigned before registration so that a registered instance already
            // answers lookups by its forms.
            addEnumerationInstance(v2PersistentForm);
        }
        else
        {
            Object[] args = {visualKey, v2PersistentForm };
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                    "AbstractEnumerationObject.InvalidSpacesInPersistentForm.fmt.txt", args);
            RuntimeException e = new IQueryServicesRuntimeException(msg);
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(msg.toString(), e);
            }
            throw e;
        }
	}

	/**
	 * @return the V1 persistent form of this value
	 */
	public String getPersistentForm()
	{
		return _persistentForm;
	}

    /**
     * Get the persisted form of this attribute, which can be read back in using
     * the {@link #fromPersistentFormV2(String, String, java.util.List)} method.
     *
     * @return a persisted form string of the attribute, or
     * <code>null</code> if neither a V2 nor a V1 form is present.
     */
	// falls back to the V1 form when no V2 form was given
	public String getV2PersistentForm()
	{
		// Lookups, sorting and the duplicate check all compare against this value.
		return _v2PersistentForm!=null? _v2PersistentForm: _persistentForm;
	}

    /**
     * creator utility function - searches the supplied list of definedObjects
     * for a matched persitant form
     *
     * @param persistentForm
     *            the persistent form of the object that we want
     * @param allDefinedObjects
     *            list of definedObjects to search through
     * @return the object, or <code>null</code> if not found (a warning is logged)
     */
    protected static <T extends AbstractEnumerationObject> T fromPersistentForm(
    		String persistentForm, List<T> allDefinedObjects)
    {
        T out = null;
        // A null form returns null without logging anything.
        if (persistentForm != null)
        {
            out = null;
            for (T aeo : allDefinedObjects)
            {
                if (persistentForm.equals(aeo.getPersistentForm()))
                {
                    out = aeo;
                    break;
                }
            }
            if (out == null)
            {
                MessageFormatter validValues = validValues(1, allDefinedObjects);
                Object[] args = { persistentForm, validValues };
                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                		"AbstractEnumerationObject.InvalidPersistentV1Value.fmt.txt", args);
                // The exception is built only to carry a stack trace into the log and is never
                // thrown. The caller gets null for an unknown V1 form.
                RuntimeException e = new NumberFormatException(msg.toString());
                if (_logger.isEnabled(Level.WARN)) {
                    _logger.warn(e.toString(), e);
                }
            }
        }
        return out;
    }

    /**
     * creator utility function - searches the supplied list of definedObjects for a
     * matched persitant form using the V2 persistent form representation.
     * If no match is found then a {@link NumberFormatException}
     * exception is thrown.
     *
     * @param attrName -- the name of the attribute, used in the error message
     * @param v2PersistentForm -- the V2 persistent form to look for
     * @param allDefinedObjects -- list of definedObjects to search through
     * @return the object, or <code>null</code> if <code>v2PersistentForm</code> is <code>null</code>
     */
    protected static <T extends AbstractEnumerationObject>  T fromPersistentFormV2(String attrName, String v2PersistentForm,
    		List<T> allDefinedObjects)
    {
    	T out = null;
        // A null form gives null. Any other form that matches no object throws
        // NumberFormatException.
        if (v2PersistentForm != null)
        {
            T found = null;

            // see if we can't find one based on the new (V2) persisted form
            for (T aeo : allDefinedObjects)
            {
                if (v2PersistentForm.equals(aeo.getV2PersistentForm()))
                {
                	found = aeo;
                    break;
                }
            }
            if (found != null) {
            	out = found;
            }
            else {
	            MessageFormatter validValues = validValues(2, allDefinedObjects);
	            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                		"AbstractEnumerationObject.InvalidPersistentV2Value.fmt.txt",
                		v2PersistentForm, attrName, validValues);
	            RuntimeException e = new NumberFormatException(msg.toString());
                if (_logger.isEnabled(Level.WARN)) {
		        	_logger.warn(e.toString(), e);
	            }
                throw e;
            }
        }
        return out;
    }


    /**
     * Version 1 lists the V1 forms, version 2 the V2 forms, and any other number the objects
     * themselves. The list keeps the order of allDefinedObjects.
     */
    static <T extends AbstractEnumerationObject>  MessageFormatter validValues(int version, List<T> allDefinedObjects)
    {
        ArrayList<Object> values = new ArrayList<Object>(allDefinedObjects.size());

        for (T aoe : allDefinedObjects)
        {
        	Object value = null;
        	if (version==1) {
        		value = aoe.getPersistentForm();
        	} else if (version==2) {
        		value = aoe.getV2PersistentForm();
        	} else {
        		value= aoe; // the object itself, shown through toString()
        	}
            values.add(value);
        }
        MessageFormatter formatter = new ArrayMessageFormatter(
            ArrayMessageFormatter.LISTSTYLE_LONG,
            ArrayMessageFormatter.QUOTESTYLE_TEXT, values.toArray());
        return formatter;
    }

    
    

    /**
     * convienence utility function to consume a persisted named-attribute from
     * the set of attributes managed by the given provider
     *
     * @param attrsProvider
     *            the attributes provider
     * @param attrName  the name of the attribute
     * @param allDefinedObjects  list of definedObjects to search through
     * @param defaultValue  the default value if there is no attribute present
     * @return the object, or <code>null</code> if the attribute explicitly has
     *         no value, e.g. <code>attrName=""</code>
     */
    protected static <T extends AbstractEnumerationObject> T consumeValue(AttributesProvider attrsProvider,
    		String attrName, List<T> allDefinedObjects, T defaultValue)
    {
        T out = null;
        // A missing attribute gives the default value. An empty value such as attrName="" gives
        // null. Any other value must match a V2 form or an exception is thrown.
        String persistentForm = attrsProvider.consumeAttr(attrName);
        if (persistentForm == null)
        {
            out = defaultValue;
        }
        else if (persistentForm.length() != 0)
        {
            out = fromPersistentFormV2(attrName, persistentForm, allDefinedObjects);
        }
        return out;

    }

    /**
	 * Converts this object to a localized string.
	 * @return the localized string
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return this.toString((Locale) null);
	}
	
	/** 
	 * Converts this object to a localized string.
	 * @param locale the locale
	 * @return the string
	 */
	public String toString(Locale locale)
	{
		if (locale==null)
		{
			// With no locale given, the default viewer locale is used.
			locale = LocaleUtilities.getDefaultViewerLocale();
		}
		String value = null;
		try
		{
			value = IQMetadataResourceBundle.getStringResource(_visualKey, locale);
		}
		catch (MissingResourceException e)
		{
			Object[] args = {this.getClass().getName(), _visualKey, locale };
				String msg = IQMetadataResourceBundle.getMessageString(
					"AbstractEnumerationObject.MissingResource.fmt.txt", args);
					if (_logger.isEnabled(Level.WARN)) {
						_logger.warn(msg, e);
				}
				// A missing resource is not an error here: the raw visual key is returned and a
				// warning is logged.
				value = _visualKey;
		}
		return value;
	}
	
	/**
	 * Enumerates the possible values for this enum.
	 * @return the enumeration of all possible values
	 */
	public abstract Enumeration<? extends AbstractEnumerationObject> enumerateSiblings();

	/**
	 * Registers an instance of this enumeration.
	 */
	protected abstract void registerInstance();
	
	/**
	 * Registers an instance of this enumeration with a specific persistent form.
	 */
    protected void addEnumerationInstance(String persistentForm)
    {
        Enumeration<? extends AbstractEnumerationObject> enumer = enumerateSiblings();
        while (enumer.hasMoreElements())
        {
            AbstractEnumerationObject obj = enumer.nextElement();
            // The instance being registered is skipped so it cannot clash with itself. Any other
            // sibling with the same V2 form throws before registerInstance runs.
            if (persistentForm.equals(obj.getV2PersistentForm()) && (this != obj))
            {
                Object[] args = { persistentForm, this.getClass().getName() };
                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
                        "AbstractEnumerationObject.ErrorEnumAlreadyDefined.fmt.txt", args);
                RuntimeException e = new IllegalStateException(msg.toString());
                if (_logger.isEnabled(Level.WARN)) {
                    _logger.warn(msg.toString(), e);
                }
                throw e;
            }
        }
        // no sibling uses this persistent form, so register this instance
        registerInstance();
    }
	
	/**
	 * Enumerator for an abstract array-based enumeration.
	 * @param <E> the type of enumeration
	 */
	protected static class AEOEnumerator<E> implements Enumeration<E>
	{
		/**
		 * Constructs an AEOEnumerator.
		 * @param all the list of entries in the enumeration.
		 */
		public AEOEnumerator(List<E> all)
		{
			_all = all;
			// The iterator is made once, so an enumerator can be walked only a single time.
			_iter = _all.iterator();
		}

		/**
		 * @return the next entry
		 * @see java.util.Enumeration#nextElement()
		 */
		public E nextElement()
		{
			return _iter.next();
		}

		/**
		 * @return the truth that there are more values
		 * @see java.util.Enumeration#hasMoreElements()
		 */
		public boolean hasMoreElements()
		{
			return _iter.hasNext();
		}

		private final List<E> _all;
		private final Iterator<E> _iter;
	}
	
	/**
	 * Construct and return an enumeration value based on the specified persistent form.
	 * @param attrName the attribute name, used only for diagnostic messages
	 * @param persistentForm the persistent form, i.e. the value to be returned
	 * @param enumClass the enumeration class
	 * @return the resulting generic value
	 */
	protected static AbstractEnumerationObject fromPersistentForm(String attrName, String persistentForm, Class<? extends AbstractEnumerationObject> enumClass)
	{
		AbstractEnumerationObject out = null;

		try
		{
			// enumClass must have a public method fromPersistentFormV2(String, String). attrName
			// and persistentForm must be non-null, because their getClass() supplies the parameter
			// types.
			Method method = enumClass.getMethod("fromPersistentFormV2", attrName.getClass(), persistentForm.getClass());
			// The method is static, so the target passed to invoke is ignored.
			out = (AbstractEnumerationObject) method.invoke(enumClass, attrName, persistentForm);
		}
		catch (RuntimeException e) {
			// Runtime exceptions, such as NumberFormatException for an unknown form, pass through
			// unwrapped. Only reflective failures are turned into IllegalStateException.
			throw e;
		}
		catch (Exception e1)
		{
			if (e1 instanceof InvocationTargetException && e1.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e1.getCause();
			}
			MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(
					"AbstractEnumerationObject.ErrorUnpersistingEnumAttribute.fmt.txt", attrName, enumClass.getName());
			RuntimeException e = new IllegalStateException(msg.toString());
			e.initCause(e1);
			if (_logger.isEnabled(Level.WARN)) {
                _logger.warn(msg.toString(), e);
            }
			throw e;
		}
		return out;
	}
	
	/**
	 * Consumes a comma-separated list of persistent forms from the named attribute.
	 * @param attrsProvider the attributes provider
	 * @param attrName the name of the attribute
	 * @param type the enumeration class
	 * @return the list of values, or <code>null</code> if the attribute is not present
	 */
	public static
	<T extends AbstractEnumerationObject> 
	List<T> consumeCommaList(
			AttributesProvider attrsProvider, String attrName, Class<T> type) {
					
		ArrayList<T> out = null;

		String attrValue = attrsProvider.consumeAttr(attrName);
		if (attrValue != null) {
			// A present but empty attribute gives an empty list, not null.
			out = new ArrayList<T>();
			// StringTokenizer drops empty tokens and does not trim. "a,,b" gives "a" and "b",
			// while "a, b" gives " b", which cannot match because V2 forms never contain spaces.
			StringTokenizer st = new StringTokenizer(attrValue, ",");
			while (st.hasMoreTokens()) {
				String actionString = st.nextToken();
				AbstractEnumerationObject enumValue = AbstractEnumerationObject.fromPersistentForm(attrName, actionString, type);
				if (enumValue != null) {
					out.add(type.cast(enumValue));
				}
			}
		}
		return out;
	}
	
	/** Sort a list of AbstractEnumerationObjects by their (v2) persisted data
	 * @param enums The list of AbstractEnumerationObjects to sort.
	 * @return The AbstractEnumerationObjects sorted by their persisted data
	 */
	public static AbstractEnumerationObject[] sortByPersistedForm(List enums) {
		
		// The result is a new array and the input list is not reordered.
		AbstractEnumerationObject[] enumsToSort = (AbstractEnumerationObject[]) enums.toArray(new AbstractEnumerationObject[enums.size()]);
		Arrays.sort(enumsToSort,
			new Comparator() {
				// Null entries sort first. Other entries are ordered by String.compareTo on their
				// V2 forms, which is case-sensitive.
				public int compare(Object o1, Object o2) {
					int result = 0;
					if (o1==null) {
						if (o2==null) {
							result = 0;
						} else {
							result = -1;
						}
					} else {
						if (o2==null) {
							result = 1;
						} else {
							String o1string = ((AbstractEnumerationObject)o1).getV2PersistentForm();
							String o2string = ((AbstractEnumerationObject)o2).getV2PersistentForm();
							result = o1string.compareTo(o2string);
						}
					
					}
					
					return result;
				}
				public boolean equals(Object obj) {
					return (this == obj);
				}
			});
			
		return enumsToSort;
	}
	

	private String _visualKey;
	private String _persistentForm;
	private String _v2PersistentForm;
	
	private static final Logger _logger = LogManager.getLogger(AbstractEnumerationObject.class);
}
