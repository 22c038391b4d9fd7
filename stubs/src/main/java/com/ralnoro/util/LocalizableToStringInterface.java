/* Stand-in for the vendor platform's locale-aware toString contract (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.util.Locale;

/** An object that renders itself for a locale. */
public interface LocalizableToStringInterface {
	String toString(Locale locale);
}
