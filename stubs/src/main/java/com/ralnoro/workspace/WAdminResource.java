/* Stand-in for the workspace framework's WAdminResource: reads the properties bundle of a class's package (<package>/Resources.properties) (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ImageIcon;

/**
 * The resources of a package: strings and images. The bundle is &lt;package&gt;.Resources, loaded
 * with the class's class loader for the default locale. A key that is not there gives null.
 */
public class WAdminResource
{
	private static final Set<String> s_missing = Collections.synchronizedSet(new HashSet<String>());
	private final Class m_class;
	private ResourceBundle m_bundle;

	public WAdminResource(Class clazz)
	{
		m_class = clazz;
		String pkg = clazz.getName().lastIndexOf('.') < 0 ? "" : clazz.getName().substring(0, clazz.getName().lastIndexOf('.') + 1);
		try
		{
			m_bundle = ResourceBundle.getBundle(pkg + "Resources", Locale.getDefault(), clazz.getClassLoader());
		}
		catch (MissingResourceException e)
		{
			if (s_missing.add(pkg))
				Workspace.getDefaultLogger().warn("No resource bundle " + pkg + "Resources (asked for by " + clazz.getName() + ")");
		}
	}

	public static WAdminResource getBundle(Class clazz)
	{
		return new WAdminResource(clazz);
	}

	/** @return the string of the key, or null when the bundle has no such key. */
	public String getString(String key)
	{
		if (m_bundle == null || !m_bundle.containsKey(key))
			return null;
		return m_bundle.getString(key);
	}

	public String formatString(String key, Object arg1)
	{
		return formatString(key, new Object[] { arg1 });
	}

	public String formatString(String key, Object arg1, Object arg2)
	{
		return formatString(key, new Object[] { arg1, arg2 });
	}

	public String formatString(String key, Object arg1, Object arg2, Object arg3)
	{
		return formatString(key, new Object[] { arg1, arg2, arg3 });
	}

	public String formatString(String key, Object arg1, Object arg2, Object arg3, Object arg4)
	{
		return formatString(key, new Object[] { arg1, arg2, arg3, arg4 });
	}

	public String formatString(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
	{
		return formatString(key, new Object[] { arg1, arg2, arg3, arg4, arg5 });
	}

	/** Formats the key's pattern ({0}, {1}, ...) with the arguments; null when the key is missing. */
	public String formatString(String key, Object[] args)
	{
		String pattern = getString(key);
		return pattern == null ? null : MessageFormat.format(pattern, args);
	}

	/**
	 * The image named by the key's value (a path relative to the package, or absolute with a
	 * leading '/'); when the bundle has no such key, the key itself is taken as the path.
	 * @return the image, or null when there is no such image.
	 */
	public ImageIcon getImageIcon(String key)
	{
		String path = getString(key);
		URL url = m_class.getResource(path != null ? path : key);
		return url == null ? null : new ImageIcon(url);
	}
}
