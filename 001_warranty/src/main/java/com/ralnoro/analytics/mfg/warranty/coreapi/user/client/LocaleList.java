package com.ralnoro.analytics.mfg.warranty.coreapi.user.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The approved locales, in the order they were added.
 */
public class LocaleList implements Serializable {
	private static final long serialVersionUID = 16448L;

	private List<LocaleDescriptor> _descriptors = new ArrayList<LocaleDescriptor>();

	public void addLocaleDescriptor(LocaleDescriptor descriptor) {
		_descriptors.add(descriptor);
	}

	public List<LocaleDescriptor> getLocales() {
		return _descriptors;
	}

	public int size() {
		return _descriptors.size();
	}

	/**
	 * The descriptor marked default, else the first one; null for an empty list.
	 */
	public LocaleDescriptor getDefault() {
		for (LocaleDescriptor d : _descriptors) {
			if (d.isDefault()) {
				return d;
			}
		}
		return _descriptors.isEmpty() ? null : _descriptors.get(0);
	}

	/**
	 * The descriptor of that exact locale, else of the same language; null when neither is
	 * approved.
	 */
	public LocaleDescriptor getDescriptor(Locale locale) {
		if (locale == null) {
			return null;
		}
		for (LocaleDescriptor d : _descriptors) {
			if (d.getLocale().equals(locale)) {
				return d;
			}
		}
		for (LocaleDescriptor d : _descriptors) {
			if (d.getLocale().getLanguage().equals(locale.getLanguage())) {
				return d;
			}
		}
		return null;
	}

	public boolean isSupported(Locale locale) {
		return getDescriptor(locale) != null;
	}

	public String getLocaleDescription(Locale locale) {
		LocaleDescriptor d = getDescriptor(locale);
		return d == null ? null : d.getDescription();
	}
}
