/* Stand-in for the vendor platform's character prompt data type (see README, "Stand-ins"). */
package com.ralnoro.datatypes;

import java.sql.Types;

/** Character values. */
public class StringType extends AbstractDataType {
	private static final long serialVersionUID = 1L;
	public static final StringType DEFAULT_INSTANCE = new StringType();

	public StringType() {
		super(Types.VARCHAR);
	}
}
