package com.ralnoro.analytics.mfg.warranty.webapp.lpage.util;

/**
 * Builds the tags of a JNLP (Java Web Start) file, with their values escaped for XML.
 */
public final class JNLPUtil {

	private JNLPUtil() {
	}

	/**
	 * @return &lt;argument&gt;value&lt;/argument&gt;
	 */
	public static String createArgTag(String value) {
		return "<argument>" + escape(value) + "</argument>";
	}

	/**
	 * @return &lt;property name="name" value="value"/&gt;
	 */
	public static String createPropertyTag(String name, String value) {
		return "<property name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>";
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
