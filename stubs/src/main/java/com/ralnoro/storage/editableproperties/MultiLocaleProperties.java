/* Stand-in for the vendor's storage client library: MultiLocaleProperties, an object whose localizable properties (labels, descriptions) are kept per locale. See README, "Stand-ins". */
package com.ralnoro.storage.editableproperties;

import java.util.Locale;

public interface MultiLocaleProperties {
	PropertyList getLocalizableProperties();

	PropertyList getLocalizableProperties(Locale locale);

	void setLocalizableProperties(PropertyMap properties);

	void setLocalizableProperties(Locale locale, PropertyMap properties);
}
