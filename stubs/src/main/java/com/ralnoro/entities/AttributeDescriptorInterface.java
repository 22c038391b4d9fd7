/* Stand-in for the vendor platform's entity attribute descriptor contract (see README, "Stand-ins"). */
package com.ralnoro.entities;

import java.util.Locale;

/** Describes one attribute of an entity: name, type, default, visibility, descriptions. */
public interface AttributeDescriptorInterface {
	String getName();

	AttributeType getType();

	String getDefault();

	boolean isVisible();

	String getDescription(Locale locale);

	/** A further named property of the descriptor, or null. */
	Object getSupplementalProperty(String name);
}
