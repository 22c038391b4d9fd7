/* Stand-in for the vendor platform's entity contract (named, typed attribute values keyed by a descriptor group) (see README, "Stand-ins"). */
package com.ralnoro.entities;

/** Attribute values described by an attribute group; the first attribute is the entity key. */
public interface EntityInterface {
	String getEntityKey();

	void setEntityKey(String key);

	AttributeGroupInterface getAttributeGroup() throws java.rmi.RemoteException;

	AttributeDescriptorInterface[] getAttributeDescriptors() throws java.rmi.RemoteException;

	/** The value of the named attribute (its default when unset); NoSuchElementException if there is no such attribute. */
	Object getAttribute(String name) throws java.rmi.RemoteException;

	/** Sets the value of the named attribute; AttributeSetException if there is no such attribute. */
	void setAttribute(String name, Object value) throws AttributeSetException;
}
