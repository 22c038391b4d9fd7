package com.ralnoro.analytics.mfg.warranty.webapp.lpage;

import com.ralnoro.util.BaseStringComparator;

import java.io.Serializable;

/**
 * A table cell holding a link: it shows as an HTML anchor (toString) and sorts by its label with
 * the given comparator.
 */
public class HyperLinkValue implements Comparable, Serializable {
	private static final long serialVersionUID = 1L;

	private final String url;
	private final String label;
	private final String toolTip;
	private final BaseStringComparator comparator;

	/**
	 * @param url the link target
	 * @param label the link text
	 * @param toolTip the link title, may be null
	 * @param comparator compares the labels when cells are sorted
	 */
	public HyperLinkValue(String url, String label, String toolTip, BaseStringComparator comparator) {
		this.url = url;
		this.label = label == null ? "" : label;
		this.toolTip = toolTip;
		this.comparator = comparator;
	}

	public String getUrl() {
		return url;
	}

	public String getLabel() {
		return label;
	}

	public String getToolTip() {
		return toolTip;
	}

	public int compareTo(Object o) {
		String other = (o instanceof HyperLinkValue) ? ((HyperLinkValue) o).label : String.valueOf(o);
		return comparator != null ? comparator.compare(label, other) : label.compareTo(other);
	}

	/**
	 * The HTML anchor: &lt;a href="url" title="toolTip"&gt;label&lt;/a&gt;, with the attribute
	 * values and the label escaped.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("<a href=\"").append(escape(url)).append('"');
		if (toolTip != null) {
			sb.append(" title=\"").append(escape(toolTip)).append('"');
		}
		return sb.append('>').append(escape(label)).append("</a>").toString();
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
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
