/* Stand-in for the vendor's storage client library: JDBCDataTypeInfo, names and Java classes of JDBC types. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;

public final class JDBCDataTypeInfo {
	private JDBCDataTypeInfo() {}

	/** The name of the java.sql.Types constant (CHAR, DOUBLE, ...), or the number for an unknown type. */
	public static String getJDBCTypeString(int type) {
		for (Field f : Types.class.getFields()) {
			try {
				if (Modifier.isStatic(f.getModifiers()) && f.getInt(null) == type) return f.getName();
			} catch (IllegalAccessException e) {
				// public constants only
			}
		}
		return Integer.toString(type);
	}

	public static String getJDBCTypeString(Integer type) {
		return type == null ? "null" : getJDBCTypeString(type.intValue());
	}

	/** The Java class of the values of a JDBC type, as JDBC maps them. */
	public static Class<?> getJavaClass(int type) {
		switch (type) {
			case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB:
				return String.class;
			case Types.NUMERIC: case Types.DECIMAL: return java.math.BigDecimal.class;
			case Types.BIT: case Types.BOOLEAN: return Boolean.class;
			case Types.TINYINT: return Byte.class;
			case Types.SMALLINT: return Short.class;
			case Types.INTEGER: return Integer.class;
			case Types.BIGINT: return Long.class;
			case Types.REAL: return Float.class;
			case Types.FLOAT: case Types.DOUBLE: return Double.class;
			case Types.DATE: return java.sql.Date.class;
			case Types.TIME: return java.sql.Time.class;
			case Types.TIMESTAMP: return java.sql.Timestamp.class;
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return byte[].class;
			default: return Object.class;
		}
	}
}
