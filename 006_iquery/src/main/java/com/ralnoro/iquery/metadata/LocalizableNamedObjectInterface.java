package com.ralnoro.iquery.metadata;

import com.ralnoro.util.LocalizableString;

import java.util.Locale;

/**
 * A named object whose name and description can be given per locale.
 */
public interface LocalizableNamedObjectInterface
    extends NamedObjectInterface
{
    String getLabel(Locale locale);

    LocalizableString getLabels();
}
