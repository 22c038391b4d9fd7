/* Stand-in for the vendor platform's national-language collator factory (see README, "Stand-ins"). */
package com.ralnoro.nls.collator;

import java.text.Collator;
import java.util.Locale;

public final class SASCollatorFactory {
	private SASCollatorFactory() {
	}

	/** A collator for the locale (the default locale when null), ordering strings by that language's rules. */
	public static Collator createCollator(Locale locale) {
		return Collator.getInstance(locale == null ? Locale.getDefault() : locale);
	}
}
