/* Stand-in for the vendor platform's entity attribute set exception (see README, "Stand-ins"). */
package com.ralnoro.entities;

/** An attribute could not be set: the entity has no descriptor of that name, or the value does not fit. */
public class AttributeSetException extends Exception {
	private static final long serialVersionUID = 1L;

	public AttributeSetException(String message) {
		super(message);
	}
}
