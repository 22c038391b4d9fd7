/* Stand-in for the vendor platform's contract of prompt definitions that accept special values (see README, "Stand-ins"). */
package com.ralnoro.util;

/** A definition that tells which special values (missing, all, other) it accepts. */
public interface SupportedSpecialValuesInterface {
	SupportedSpecialValues getSupportedSpecialValues();

	void setSupportedSpecialValues(SupportedSpecialValues values);
}
