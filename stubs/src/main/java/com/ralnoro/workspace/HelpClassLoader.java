/* Stand-in for the workspace framework's HelpClassLoader: the class loader that a dialog's help pages are looked up with (see README, "Stand-ins"). */
package com.ralnoro.workspace;

/**
 * Help pages are resources help/&lt;product&gt;/&lt;topic&gt;.html found through this loader.
 */
public class HelpClassLoader
{
	private HelpClassLoader()
	{
	}

	/** @return the loader of the class's own code, which holds its help pages. */
	public static ClassLoader getInstance(Class clazz)
	{
		return clazz.getClassLoader() != null ? clazz.getClassLoader() : ClassLoader.getSystemClassLoader();
	}
}
