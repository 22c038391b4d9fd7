package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;
import java.util.Locale;

/**
 * A model object with localized texts.
 */
public interface LocalizableModelObject
{
    String getDescription();

    String getDescription(Locale locale);

    com.ralnoro.util.LocalizableString getDescriptions();

    String getLabel();

    String getLabel(Locale locale);

    com.ralnoro.util.LocalizableString getLabels();

    PropertyList getLocalizableProperties(Locale locale) throws MetadataException;

    String getLocalizationID() throws MetadataException;

    void setDescription(String descriptiontext, Locale locale) throws MetadataException;

    void setLabel(String labeltext, Locale locale) throws MetadataException;

    void setLocalizableProperties(Locale locale, PropertyMap map) throws MetadataException;
}
