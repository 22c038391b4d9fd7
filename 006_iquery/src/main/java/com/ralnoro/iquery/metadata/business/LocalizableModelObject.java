/*
 * Declares per-locale access to a model object's label, description and localizable properties, on
 * top of the named-object contract it extends; the setters, the property lookup and the
 * localization ID may throw MetadataException.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.LocalizableNamedObjectInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.Locale;

/**
 * A model object with localized texts.
 */
public interface LocalizableModelObject
    extends LocalizableNamedObjectInterface
{
    String getDescription(Locale locale);

    /**
     * Returns the descriptions as one LocalizableString rather than one locale's text.
     */
    com.ralnoro.util.LocalizableString getDescriptions();

    PropertyList getLocalizableProperties(Locale locale) throws MetadataException;

    String getLocalizationID() throws MetadataException;

    void setDescription(String descriptiontext, Locale locale) throws MetadataException;

    void setLabel(String labeltext, Locale locale) throws MetadataException;

    String getDescription();

    void setLocalizableProperties(Locale locale, PropertyMap map) throws MetadataException;
}
