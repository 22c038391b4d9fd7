/* Stand-in for the vendor platform's ordered group of entity attribute descriptors (see README, "Stand-ins"). */
package com.ralnoro.entities;

/** The ordered attribute descriptors of an entity. */
public interface AttributeGroupInterface {
	/** Adds the descriptor at the index (at the end for a negative index or one past the end). */
	void addAttributeDescriptor(AttributeDescriptorInterface descriptor, int index);

	boolean containsAttributeDescriptorNamed(String name, boolean caseSensitive);

	/** The number of descriptors, optionally without the entity key. */
	int count(boolean includeKey);

	/** Removes the named descriptors (and their values); returns the names of those removed. */
	String[] removeAttributeDescriptors(String[] names, boolean caseSensitive);

	AttributeDescriptorInterface[] getAttributeDescriptors();
}
