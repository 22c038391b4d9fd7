/* Stand-in for the vendor platform's hyperlink value contract (see README, "Stand-ins"). */
package com.ralnoro.models;

/** A value that is a link. */
public interface HyperlinkInterface {
	String getLinkLocation();
}
