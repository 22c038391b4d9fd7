/* Stand-in for the vendor platform's entity (see README, "Stand-ins"). */
package com.ralnoro.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Attribute values keyed by the names of the descriptors in its group. The first descriptor,
 * "entityKey", holds the entity key.
 */
public class Entity implements EntityInterface, Serializable {
	private static final long serialVersionUID = 1L;
	static final String KEY = "entityKey";
	private final Group _group = new Group();
	private final HashMap<String, Object> _values = new HashMap<String, Object>();

	public Entity() {
		_group.addAttributeDescriptor(new AttributeDescriptor(KEY), 0);
		_values.put(KEY, GUID.newGUID());
	}

	public String getEntityKey() {
		return (String) _values.get(KEY);
	}

	public void setEntityKey(String key) {
		_values.put(KEY, key);
	}

	public AttributeGroupInterface getAttributeGroup() {
		return _group;
	}

	public AttributeDescriptorInterface[] getAttributeDescriptors() {
		return _group.getAttributeDescriptors();
	}

	/** The values by attribute name (the live map). */
	public HashMap<String, Object> getDelegate() {
		return _values;
	}

	public Object getAttribute(String name) {
		AttributeDescriptorInterface d = _group.find(name, true);
		if (d == null)
			throw new NoSuchElementException(name);
		return _values.containsKey(d.getName()) ? _values.get(d.getName()) : d.getDefault();
	}

	public void setAttribute(String name, Object value) throws AttributeSetException {
		AttributeDescriptorInterface d = _group.find(name, true);
		if (d == null)
			throw new AttributeSetException("The entity has no attribute " + name);
		_values.put(d.getName(), value);
	}

	public String toString() {
		return "Entity[" + getEntityKey() + "]" + _values;
	}

	private final class Group implements AttributeGroupInterface, Serializable {
		private static final long serialVersionUID = 1L;
		private final List<AttributeDescriptorInterface> _descriptors = new ArrayList<AttributeDescriptorInterface>();

		AttributeDescriptorInterface find(String name, boolean caseSensitive) {
			for (AttributeDescriptorInterface d : _descriptors)
				if (d.getName() != null && (caseSensitive ? d.getName().equals(name) : d.getName().equalsIgnoreCase(name)))
					return d;
			return null;
		}

		public void addAttributeDescriptor(AttributeDescriptorInterface descriptor, int index) {
			if (index < 0 || index > _descriptors.size())
				_descriptors.add(descriptor);
			else
				_descriptors.add(index, descriptor);
		}

		public boolean containsAttributeDescriptorNamed(String name, boolean caseSensitive) {
			return find(name, caseSensitive) != null;
		}

		public int count(boolean includeKey) {
			return includeKey || find(KEY, true) == null ? _descriptors.size() : _descriptors.size() - 1;
		}

		public String[] removeAttributeDescriptors(String[] names, boolean caseSensitive) {
			List<String> removed = new ArrayList<String>();
			if (names == null)
				return new String[0];
			for (String n : names) {
				AttributeDescriptorInterface d = find(n, caseSensitive);
				if (d != null && !KEY.equals(d.getName())) {
					_descriptors.remove(d);
					_values.remove(d.getName());
					removed.add(d.getName());
				}
			}
			return removed.toArray(new String[0]);
		}

		public AttributeDescriptorInterface[] getAttributeDescriptors() {
			return _descriptors.toArray(new AttributeDescriptorInterface[0]);
		}
	}
}
