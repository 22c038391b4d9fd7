/* Stand-in for the vendor platform's entity attribute descriptor (see README, "Stand-ins"). */
package com.ralnoro.entities;

import java.io.Serializable;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Locale;

/** Describes one attribute of an entity. The type defaults to String (VARCHAR). */
public class AttributeDescriptor implements AttributeDescriptorInterface, Serializable {
	private static final long serialVersionUID = 1L;
	private String _name;
	private AttributeType _type = new AttributeType("String", Types.VARCHAR);
	private String _default;
	private boolean _visible = true;
	private final LinkedHashMap<Locale, String> _descriptions = new LinkedHashMap<Locale, String>();
	private final LinkedHashMap<String, Object> _supplemental = new LinkedHashMap<String, Object>();

	public AttributeDescriptor() {
	}

	public AttributeDescriptor(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public AttributeType getType() {
		return _type;
	}

	public void setType(AttributeType type) {
		_type = type;
	}

	public String getDefault() {
		return _default;
	}

	public void setDefault(String value) {
		_default = value;
	}

	public boolean isVisible() {
		return _visible;
	}

	public void setVisible(boolean visible) {
		_visible = visible;
	}

	public String getDescription(Locale locale) {
		String s = _descriptions.get(locale);
		return s != null || _descriptions.isEmpty() ? s : _descriptions.values().iterator().next();
	}

	public void setDescription(Locale locale, String description) {
		_descriptions.put(locale == null ? Locale.ROOT : locale, description);
	}

	public Object getSupplementalProperty(String name) {
		return _supplemental.get(name);
	}

	public String toString() {
		return _name;
	}
}
