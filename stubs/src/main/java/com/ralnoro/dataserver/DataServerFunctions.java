/* Stand-in for the data server (the JDBC libraries of the warranty application): DataServerFunctions, the server's SQL functions that H2 lacks, registered as H2 aliases, and its datetime values (seconds since 1 January 1960). Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.dataserver;

import com.ralnoro.text.SASDateTimeFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class DataServerFunctions {
	private DataServerFunctions() {}

	/** @return the server's datetime value (seconds since 1 January 1960, local time) of Java milliseconds */
	public static double toServerDateTime(long javaMillis) {
		return SASDateTimeFormat.javaDateToSASDateTime(javaMillis);
	}

	/** @return the Java milliseconds of the server's datetime value */
	public static long toJavaMillis(double serverDateTime) {
		return SASDateTimeFormat.SASDateTimeToJavaDate(serverDateTime);
	}

	/** DATETIME(): now, as a datetime value. */
	public static double datetime() {
		return toServerDateTime(System.currentTimeMillis());
	}

	/** TODAY(): days since 1 January 1960. */
	public static double today() {
		return Math.floor(datetime() / 86400d);
	}

	/** ROUNDE(x): x rounded to an integer. */
	public static BigDecimal rounde(BigDecimal x) {
		return x == null ? null : x.setScale(0, RoundingMode.HALF_EVEN);
	}

	/** ROUNDE(x, unit): x rounded to a multiple of unit, halves to the even multiple. */
	public static BigDecimal rounde(BigDecimal x, BigDecimal unit) {
		if (x == null || unit == null || unit.signum() == 0) {
			return x;
		}
		return x.divide(unit, 0, RoundingMode.HALF_EVEN).multiply(unit);
	}
}
