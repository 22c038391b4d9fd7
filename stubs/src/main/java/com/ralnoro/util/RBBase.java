/* Stand-in for the vendor platform's resource-bundle base class: loads the Resources bundle of the subclass's package (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the per-package RB classes. The bundle is looked up in the package of the concrete
 * subclass, with its class loader: base name "Resources" unless another name is given (a name
 * with a dot is taken as fully qualified). Missing bundles behave as empty; missing keys give
 * null.
 */
public abstract class RBBase {
	private static final ResourceBundle EMPTY = new ListResourceBundle() {
		protected Object[][] getContents() {
			return new Object[0][];
		}
	};
	private final String _baseName;

	protected RBBase() {
		this("Resources");
	}

	protected RBBase(String bundleName) {
		String name = bundleName == null ? "Resources" : bundleName;
		if (name.indexOf('.') < 0) {
			Package p = getClass().getPackage();
			String pkg = p != null ? p.getName() : getClass().getName().replaceAll("\\.[^.]*$", "");
			name = pkg + "." + name;
		}
		_baseName = name;
	}

	/** The bundle for the default locale. */
	protected ResourceBundle _getResources() {
		return _getResources(Locale.getDefault());
	}

	/** The bundle for the given locale (the default locale if null). */
	protected ResourceBundle _getResources(Locale locale) {
		try {
			return ResourceBundle.getBundle(_baseName, locale == null ? Locale.getDefault() : locale,
					getClass().getClassLoader());
		} catch (MissingResourceException e) {
			return EMPTY;
		}
	}

	/** The string with the given key for the default locale, or null. */
	protected String _getStringResource(String key) {
		return _getStringResource(key, Locale.getDefault());
	}

	/** The string with the given key for the given locale, or null. */
	protected String _getStringResource(String key, Locale locale) {
		Object o = getResourceAsObject(key, String.class, locale);
		return o == null ? null : o.toString();
	}

	/** The resource with the given key if it is of the given type, else null. */
	public Object getResourceAsObject(String key, Class<?> type, Locale locale) {
		if (key == null)
			return null;
		try {
			Object o = _getResources(locale).getObject(key);
			return type == null || type.isInstance(o) ? o : null;
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
