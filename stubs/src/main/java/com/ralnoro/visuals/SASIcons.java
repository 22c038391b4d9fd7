/* Stand-in for the framework's shared icon set (SASIcons): its package holds the images res/GIF_<size>/<name> (see README, "Stand-ins"). */
package com.ralnoro.visuals;

/**
 * Anchor of the shared images: res/GIF_&lt;size&gt;/&lt;name&gt; relative to this package.
 */
public final class SASIcons
{
	private SASIcons()
	{
	}
}
