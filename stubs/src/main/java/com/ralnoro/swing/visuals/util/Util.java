/* Stand-in for the framework's swing.visuals.util.Util: text helpers for widgets (see README, "Stand-ins"). */
package com.ralnoro.swing.visuals.util;

/**
 * Widget text helpers.
 */
public class Util
{
	private Util()
	{
	}

	/**
	 * The text of a label as shown: the mnemonic marker '&amp;' removed ("&amp;&amp;" stays one '&amp;')
	 * and a trailing colon dropped, e.g. "&amp;Host type:" gives "Host type".
	 */
	public static String getDisplayLabel(String label)
	{
		if (label == null)
			return null;
		StringBuilder sb = new StringBuilder(label.length());
		for (int i = 0; i < label.length(); i++)
		{
			char c = label.charAt(i);
			if (c == '&' && i + 1 < label.length())
				c = label.charAt(++i);
			sb.append(c);
		}
		String s = sb.toString().trim();
		return s.endsWith(":") ? s.substring(0, s.length() - 1).trim() : s;
	}
}
