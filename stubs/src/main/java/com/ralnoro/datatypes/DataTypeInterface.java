/* Stand-in for the vendor platform's prompt data type contract (see README, "Stand-ins"). */
package com.ralnoro.datatypes;

import java.util.Locale;

/** The type of a prompt's values: how they map to SQL and how they are shown. */
public interface DataTypeInterface {
	/** The java.sql.Types code of the values. */
	int getSQLType();

	/** The java.sql.Types code that an expression using the values has. */
	int getExpressionUsage();

	/** The value (or list or array of values) as text for the locale; "" for null. */
	String getDisplayString(Object value, Locale locale);
}
