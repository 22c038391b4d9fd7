package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.LocalizableModelObject;
import com.ralnoro.iquery.metadata.business.ModelItemWithIdentity;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;

import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * AbstractLocalizableBusinessModelObject is a concrete implementation of
 * <code>LocalizableModelObject</code> that derives from <code>AbstractBusinessModelObject</code>.
 *
 */
public abstract class AbstractLocalizableBusinessModelObject extends AbstractBusinessModelObject implements
	com.ralnoro.iquery.metadata.business.LocalizableModelObject
{
	/**
	 * Constructor for AbstractLocalizableBusinessModelObject.
	 */
	public AbstractLocalizableBusinessModelObject()
	{
	}

	/**
	 * Constructor for AbstractLocalizableBusinessModelObject.
	 * @param model the lookup model
	 */
	public AbstractLocalizableBusinessModelObject(AbstractBusinessModel model)
	{
		// This constructor starts with empty containers. The no-argument one leaves both null
		// until consumeRelatedObjects runs.
		super(model);
		_descriptions = new LocalizablePersistableString();
		_labels = new LocalizablePersistableString();
	}

	/**
	 * Gets the description in the given locale, falling back to the default description.
	 */
	public String getDescription(Locale locale)
	{
		if (locale == null)
		{
			// A null locale means the model's default viewer locale.
			locale = LocaleUtilities.getDefaultViewerLocale(getBusinessModel());
		}

		LocalizableString descriptions = _getDescriptions();
		String result = null;
		if (descriptions != null)
		{
			result = descriptions.getText(locale);
		}

		// fall back is the implied (default or otherwise) description...
		if (result == null)
		{
			// Text missing for the locale falls back to the plain description and is not treated
			// as an error.
			result = getDescription();
		}

		return result;
	}

	/**
	 * Gets a copy of the localized descriptions.
	 */
	public com.ralnoro.util.LocalizableString getDescriptions()
	{
		// The caller gets a copy, or null when there are no descriptions. Editing the copy does
		// not change this object; use setDescriptions for that.
		LocalizableString dup = null;
		LocalizableString descriptions = _getDescriptions();
		if (descriptions != null)
		{
			try
			{
				// Cloning is tried first. The manual copy is the fallback when the container
				// refuses to clone.
				dup = (LocalizableString) descriptions.clone();
			}
			catch (CloneNotSupportedException e)
			{
				// underlying LocalizableString should support Cloneable (but if it does not...
				// ...then clone the long way manually...)
				dup = IQModelImplUtilities.copyToLocalizablePersistableString(descriptions);
			}
		}
		return dup;
	}

	/**
	 * Gets the label in the given locale, falling back to the default label.
	 */
	public String getLabel(Locale locale)
	{
		if (locale == null)
		{
			// A null locale means the model's default viewer locale.
			locale = LocaleUtilities.getDefaultViewerLocale(getBusinessModel());
		}
		LocalizableString labels = _getLabels();
		String result = null;
		if (labels != null)
		{
			result = labels.getText(locale);
		}

		// fall back is the default label...
		if (result == null)
		{
			// Text missing for the locale falls back to the plain label.
			result = getLabel();
		}
		return result;
	}

	/**
	 * Gets a copy of the localized labels.
	 */
	public com.ralnoro.util.LocalizableString getLabels()
	{
		// The caller gets a copy, or null when there are no labels. Editing the copy does not
		// change this object.
		LocalizableString dup = null;
		LocalizableString labels = _getLabels();
		if (labels != null)
		{
			try
			{
				dup = (LocalizableString) labels.clone();
			}
			catch (CloneNotSupportedException e)
			{
				// underlying LocalizableString should support Cloneable (but if it does not...
				// ...then clone the long way manually...)
				dup = IQModelImplUtilities.copyToLocalizablePersistableString(labels);
			}
		}
		return dup;
	}


	 /**
	 * Sets the optional description for this object at a specified locale.
	 * The description for a particular locale can also be removed by passing
	 * a <code>null</code> <code>descriptiontext</code>.
	 *
	 * @param descriptiontext the description text, if <code>null</code> the
	 * existing description for locale will be removed
	 * @param locale the locale of the string
	 * @see #getDescription
	 * 
	 */
	public void setDescription(String descriptiontext, Locale locale) throws MetadataException
	{
		LocalizableString descriptions = _getDescriptions();
		_updateLocalizableString(descriptions, locale, descriptiontext, "localizable descriptions changed");
	}

	/**
	 * Sets the optional descriptions for this object.
	 *
	 * @param descriptions the descriptions (see LocalizableString),
	 * can be <code>null</code> in which case all existing descriptions are removed
	 * 
	 */
	public void setDescriptions(LocalizableString descriptions) throws MetadataException
	{
		LocalizableString oldDescs = _getDescriptions();
		_updateLocalizableString(oldDescs, descriptions, "localizable descriptions changed");
	}

	 /**
	 * Sets the optional label for this object at a specified locale.
	 * A label for a particular locale can also be removed by passing
	 * a <code>null</code> <code>labeltext</code>.
	 *
	 * @param labeltext the label text, if <code>null</code> the
	 * existing label for locale will be removed
	 * @param locale the locale of the label
	 * @see #getLabel
	 * 
	 */
	public void setLabel(String labeltext, Locale locale) throws MetadataException
	{
		LocalizableString labels = _getLabels();
		_updateLocalizableString(labels, locale, labeltext, "localizable labels changed");
	}

	/**
	 * Sets the optional labels for this object in all locales.
	 *
	 * @param labels the labels (see LocalizableString),
	 * can be <code>null</code> in which case all existing labels are removed
	 * 
	 */
	public void setLabels(LocalizableString labels) throws MetadataException
	{
		LocalizableString oldLabels = _getLabels();
		_updateLocalizableString(oldLabels, labels, "localizable labels changed");
	}

	 /**
	 * Update the localizable string members of this object with new values
	 *
	 * @param localizableString the existing LocalizableString value
	 * @param locale the locale of the changed description
	 * @param text the replacement value
	 * @param propertyChangeEventId the Property change Event ID to us if changed
	 */
	private void _updateLocalizableString(
		LocalizableString localizableString, Locale locale, String text, String propertyChangeEventId)
	{
		// A null locale means the model's default viewer locale, the same locale the getters read
		// with.
		if (locale == null)
		{
			locale = LocaleUtilities.getDefaultViewerLocale(getBusinessModel());
		}
		// With no container, nothing is set and no event is fired.
		if (localizableString != null)
		{
			List<Locale> knownLocales = localizableString.getLocales();
			// changeableCheck is called only just before a real mutation. No-op requests never
			// reach it and never fire an event.
			if (text == null)
			{
				// a null incoming text implies that we should remove this information, should it exist at all
				if (knownLocales.contains(locale))
				{
					changeableCheck();
					localizableString.clearText(locale);
					// For a removal the event's old value is the locale and its new value is null.
					fireChangeEvent(propertyChangeEventId, locale, (Object) null);
				}
			}
			else
			{
				if (!knownLocales.contains(locale))
				{
					changeableCheck();
					localizableString.setText(text, locale);
					// For a newly added locale the event's old value is null and its new value is
					// the locale.
					fireChangeEvent(propertyChangeEventId, (Object) null, locale);
				}
				else
				{
					String oldText = localizableString.getText(locale);
					if (!IQModelImplUtilities.same(oldText, text))
					{
						changeableCheck();
						localizableString.setText(text, locale);
						// For a changed text both the old and new event values are the locale.
						// Unchanged text fires nothing.
						fireChangeEvent(propertyChangeEventId, locale, locale);
					}
				}
			}
		}
	}

	 /**
	 * Update the localizable string members of this object with new values
	 *
	 * @param copyTo the LocalizableString container to copy to
	 * @param copyFrom the LocalizableString container to copy from
	 * @param propertyChangeEventId the Property change Event ID to us if changed
	 */
	private void _updateLocalizableString(
		LocalizableString copyTo, LocalizableString copyFrom, String propertyChangeEventId)
	{
		// The target container is updated in place and never replaced. With no target, nothing
		// happens.
		if (copyTo != null)
		{
			if (IQModelImplUtilities.same(copyTo, copyFrom))
				return; // they are already the same

			boolean changed = false;
			// A null source clears both the default locale and every text.
			if (copyFrom ==  null)
			{
				// incoming null means we clear down the copyTo:

				// null default Locale
				if (copyTo.getDefaultLocale()  != null)
				{
						changeableCheck();
						copyTo.setDefaultLocale(null);
						changed = true;
				}

				// clear all Locales
				if (copyTo.getLocales().size() > 0)
				{
					changeableCheck();
					copyTo.clearAll();
					changed = true;
				}
			}

			else
			{
				// Default locale
				Locale fromDefaultLocale = copyFrom.getDefaultLocale();
				Locale toDefaultLocale = copyTo.getDefaultLocale();

				// Default locales are compared with nulls treated as values. For example, a source
				// default of null and a target default of en sets the target's default to null.
				if ((fromDefaultLocale == null  && toDefaultLocale  != null) ||
					(fromDefaultLocale != null && (toDefaultLocale == null || !fromDefaultLocale.equals(toDefaultLocale))))
				{
						changeableCheck();
						copyTo.setDefaultLocale(fromDefaultLocale);
						changed = true;
				}

				// check
				List<Locale> fromLocales = copyFrom.getLocales();
				List<Locale> toLocales = copyTo.getLocales();

				// remove all Locales that are in copyTo that are not in copyFrom
				for (Locale toLocale : toLocales)
				{
					if (!fromLocales.contains(toLocale))
					{
						changeableCheck();
						copyTo.clearText(toLocale);
						changed = true;
					}
				}

				// add all Locales that are in copyFrom that are not in copyTo, or where they have changed
				for (Locale fromLocale : fromLocales)
				{
					String fromText = copyFrom.getText(fromLocale);
					if (toLocales.contains(fromLocale))
					{
						// contained in both, but has it changed?
						String toText = copyTo.getText(fromLocale);
						if ((fromText == null  && toText  != null) ||
							(fromText != null && (toText == null || !fromText.equals(toText))))
						{
								changeableCheck();
								copyTo.setText(fromText, fromLocale);
								changed = true;
						}
					}
					else
					{
						changeableCheck();
						copyTo.setText(fromText, fromLocale);
						changed = true;
					}
				}
			}

			// changed any localizable items?
			if (changed)
			{
				fireChangeEvent(propertyChangeEventId, (Object) null, copyTo);
			}
		}
	}

	/**
	 * Loads the localizable properties of the parent models and returns the descriptions.
	 * Can return <code>null</code>.
	 *
	 * @return the LocalizableString holding the descriptions, maybe <code>null</code>
	 */
	protected LocalizableString _getDescriptions()
	{
		loadAllLocalizableProperties();
		return _descriptions;
	}

	/**
	 * Loads the localizable properties of the parent models and returns the labels.
	 * Can return <code>null</code>.
	 *
	 * @return the LocalizableString holding the labels, maybe <code>null</code>
	 */
	protected LocalizableString _getLabels()
	{
		loadAllLocalizableProperties();
		return _labels;
	}

	/**
	 * Writes the fields specific to this object, after the fields
	 * written by the superclass.
	 *
	 * @param thisElement the root element to which we will append others
	 * @param writingContext persistence context
	 * @exception MetadataException when called in error
	 */
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		// With the empty prepend key and ID "abc", the label key is ".abc.Label".
		String keyValue = getLocalizationPrependKey() + "." + getLocalizationID();

		// ======= labels
		if (_labels != null && (_labels.getLocales().size() > 0 || _labels.getDefaultLocale() != null))
		{
			if (writingContext.isWriteOperationToOMR())
			{
				// if writing to OMR do not allow embedded LocalizableStrings!
				String key = keyValue + "." + "Label";
				writingContext.addLocalizableString(key, _labels);
			}
			else
			{
				// The subelement names must match the ones read back in consumeRelatedObjects.
				writeForeignObjectUnderNewSubelement(_labels, thisElement, writingContext, "Labels");
			}
		}

		// ======= descriptions
		if (_descriptions != null && (_descriptions.getLocales().size() > 0 || _descriptions.getDefaultLocale() != null))
		{
			if (writingContext.isWriteOperationToOMR())
			{
				// if writing to OMR do not allow embedded LocalizableStrings!
				String key = keyValue + "." + "Description";
				writingContext.addLocalizableString(key, _descriptions);
			}
			else
			{
				writeForeignObjectUnderNewSubelement(_descriptions, thisElement, writingContext, "Descs");
			}
		}
	}

	/**
	 * Consume related objects. Consuming from the provided holder
	 * gives the returned objects which  (if not <code>null</code> now)
	 * can be added to the model memory object's relationships.
	 *
	 * @param riHolder is a related objects holder
	 * @exception SAXException if consuming fails
	 */
	 public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		// A missing foreign object becomes an empty container, so after reading, labels and
		// descriptions are never null.
		_labels = (LocalizableString) riHolder.consumeForeignObject("Labels");
		if (_labels == null)
		{
			_labels = new LocalizablePersistableString();
		}
		_descriptions = (LocalizableString) riHolder.consumeForeignObject("Descs");
		if (_descriptions == null)
		{
			_descriptions = new LocalizablePersistableString();
		}
	}

	/**
	 * Get the "localization ID" of the object.
	 * @return the localization ID of the object, which is the intra-model ID (IMID)
	 * @exception MetadataException when called in error
	 */
	public String getLocalizationID() throws MetadataException
	{
		// The localization ID is the key used by setLocalizableProperties and, after the prepend
		// key, by writeDefinition.
		return getIntraModelID();
	}

	/**
	 * Utility method to return all the "localizable" properties of the <code>bi</code> object
	 * at the specified <code>locale</code> bound to the properties 
	 * named "Label" and "Description".
     * @param locale the locale of the object properties required, or <code>null</code> for the defaults
     * @param bi the object whose properties are required
     * @return the newly-created PropertyList
	 * @exception MetadataException when called in error
	 * 
     */
	protected PropertyList newLocalizableProperties(Locale locale, LocalizableModelObject bi) throws MetadataException
	{
		PropertyList list = new PropertyList();
		// IQ properties
		if (locale == null)
		{
			list.addProperty("Label", bi.getLabel());
			list.addProperty("Description", bi.getDescription());
		}
		else
		{
			list.addProperty("Label", bi.getLabel(locale));
			list.addProperty("Description", bi.getDescription(locale));
		}

		return list;
	}

	/**
	 * Utility method to set all the "localizable" properties of the <code>bmObj</code> object
	 * at the specified <code>locale</code> bound to the properties
	 * named "Label" and "Description" loaded from a particular <code>PropertyMap nestedMap</code>.
     * @param locale the locale of the object properties
     * @param bmObj the object whose properties are set
     * @param nestedMap the map holding the properties, keyed by localization ID
	 * @exception MetadataException when called in error
	 * 
     */
	protected void setLocalizableProperties(Locale locale, LocalizableModelObject bmObj, PropertyMap nestedMap) throws MetadataException
	{
		// IQ properties
		String localizeKey = null;
		// Only objects with an identity can be looked up in the map. For other objects nothing is
		// set.
		if (bmObj instanceof ModelItemWithIdentity)
		{
			// The changeable flags belong to this object, not to bmObj. They are saved here,
			// forced on only while the texts are set, and then restored.
			boolean saveIsChangeableAllowed = isSetIsChangeableAllowed();
			boolean saveIsChangable = isChangeable();    	  			

			localizeKey = bmObj.getLocalizationID();
			if (nestedMap.containsNestedProperty(localizeKey))
			{
				PropertyMap objectMap = nestedMap.getNestedProperties(localizeKey);

				trustedSetIsChangeable(true);
				trustedSetChangeableAllowed(true);	

				// An absent property leaves the existing text for that locale unchanged.
				if (objectMap.containsProperty("Label"))
				{
					bmObj.setLabel(objectMap.getProperty("Label"), locale);
				}
				if (objectMap.containsProperty("Description"))
				{
					bmObj.setDescription(objectMap.getProperty("Description"), locale);
				}

				trustedSetIsChangeable(saveIsChangable);
				trustedSetChangeableAllowed(saveIsChangeableAllowed);
			}
		}
	}

	/**
	 * Get the "localization prepend key" of the object.
	 * 
	 * <p>The prepend key is used as a prefix for the localization ID.</p>
	 *
	 * <p>It is perfectly allowable to return the empty string as the prepended key.</p>
	 * 
	 * @return the prepend key, here the empty string
	 */
	public String getLocalizationPrependKey()
	{
		return "";
	}
	
	/**
	 * Gets the toString object in the given Locale. If <code>locale</code> is <code>null</code>
	 * then standard toString() is returned.
	 * 
	 * Identical to standard toString() if for any reason no text in the Locale is available.
	 *
	 * @param locale locale for string
	 * @return the toString() string in that Locale, or else the standard toString()
	 */
	public String toString(Locale locale)
	{
		String result = null;
		if (locale == null)
		{
			// Unlike getLabel, a null locale gives the plain toString() rather than the default
			// viewer locale's label.
			result =toString();
		}
		else
		{
			result = getLabel(locale);
			// fall back is the standard toString() way
			if (result == null)
			{
				result = toString();
			}
		}

		return result;
	}

	/**
	 * Load all AbstractModel parents localizable properties.
	 */
	protected void loadAllLocalizableProperties()
	{
		AbstractModel model = getModel();
		// This walks from this object's model up through every parent. Each InformationMapImpl2 is
		// asked to load, so this runs on every _getDescriptions or _getLabels call.
		while (model != null)
		{
			if (model instanceof InformationMapImpl2)
			{
				try
				{
					((InformationMapImpl2) model).loadAllLocalizableProperties();
				}
				catch (MetadataException e)
				{
					// A load failure is only logged, and the walk continues with the next parent.
					_logger.warn(this.getClass().getName(), e);
				}
			}
			model = model.getParent();
		}
	}

	private LocalizableString _descriptions = null;
	private LocalizableString _labels = null;

	/**
	 * Initialize the Logger.
	 */
	private static final Logger _logger = LogManager.getLogger(AbstractLocalizableBusinessModelObject.class);
}
