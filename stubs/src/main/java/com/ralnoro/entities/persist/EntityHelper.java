/* Stand-in for the vendor platform's entity attribute helpers (see README, "Stand-ins"). */
package com.ralnoro.entities.persist;

import com.ralnoro.entities.AttributeDescriptorInterface;

/** Entity attribute helpers. */
public final class EntityHelper {
	private EntityHelper() {
	}

	/**
	 * True when the attribute takes several values: its supplemental property
	 * "MultipleValuesAllowed" is true.
	 */
	public static boolean isMultipleValuesAllowed(AttributeDescriptorInterface descriptor, Object context) {
		if (descriptor == null)
			return false;
		Object v = descriptor.getSupplementalProperty("MultipleValuesAllowed");
		return v != null && Boolean.parseBoolean(v.toString());
	}
}
