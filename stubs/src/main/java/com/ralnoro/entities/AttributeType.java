/* Stand-in for the vendor platform's entity attribute type (a name and a java.sql.Types code) (see README, "Stand-ins"). */
package com.ralnoro.entities;

import java.io.Serializable;

/** The type of an entity attribute: a name and its java.sql.Types code. */
public class AttributeType implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String _name;
	private final int _sqlType;

	public AttributeType(String name, int sqlType) {
		_name = name;
		_sqlType = sqlType;
	}

	public String getName() {
		return _name;
	}

	public int getSQLType() {
		return _sqlType;
	}

	public String toString() {
		return _name;
	}
}
