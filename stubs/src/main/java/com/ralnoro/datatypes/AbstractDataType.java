/* Stand-in for the vendor platform's prompt data types: shared display logic (see README, "Stand-ins"). */
package com.ralnoro.datatypes;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;
import java.util.StringJoiner;

/** Shows single values, arrays and collections (joined with ", "); subclasses show one value. */
abstract class AbstractDataType implements DataTypeInterface, Serializable {
	private static final long serialVersionUID = 1L;
	private final int _sqlType;

	AbstractDataType(int sqlType) {
		_sqlType = sqlType;
	}

	public int getSQLType() {
		return _sqlType;
	}

	public int getExpressionUsage() {
		return _sqlType;
	}

	public String getDisplayString(Object value, Locale locale) {
		Locale l = locale == null ? Locale.getDefault() : locale;
		if (value == null)
			return "";
		if (value instanceof Object[] || value instanceof Collection) {
			StringJoiner j = new StringJoiner(", ");
			for (Object o : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value)
				j.add(getDisplayString(o, l));
			return j.toString();
		}
		if (value instanceof com.ralnoro.MissingValues || value instanceof com.ralnoro.SpecialValues)
			return value.toString();
		return displayOne(value, l);
	}

	String displayOne(Object value, Locale locale) {
		return value.toString();
	}
}
