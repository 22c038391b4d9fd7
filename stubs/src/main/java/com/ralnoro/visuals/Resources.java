/* Stand-in for the framework's visuals.Resources: loads images of a given size from res/GIF_<size>/ (see README, "Stand-ins"). */
package com.ralnoro.visuals;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Image lookup. Sizes are 16, 24, 32 and 48.
 */
public final class Resources
{
	private Resources()
	{
	}

	/** @return the shared image res/GIF_&lt;size&gt;/&lt;name&gt; beside {@link SASIcons}, or null. */
	public static ImageIcon getImageIcon(String name, int size)
	{
		return getImageIcon(SASIcons.class, name, size);
	}

	/**
	 * @return the image res/GIF_&lt;size&gt;/&lt;name&gt; in the class's package, or null when there is none.
	 * @throws IllegalArgumentException for a null name or a size other than 16, 24, 32 or 48.
	 */
	public static ImageIcon getImageIcon(Class clazz, String name, int size)
	{
		if (name == null || (size != 16 && size != 24 && size != 32 && size != 48))
			throw new IllegalArgumentException("image " + name + ", size " + size);
		URL url = clazz.getResource("res/GIF_" + size + "/" + name);
		return url == null ? null : new ImageIcon(url);
	}
}
