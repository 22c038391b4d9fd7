/* Stand-in for the vendor platform's untyped comparator (see README, "Stand-ins"). */
package com.ralnoro.util;

/** A comparator of arbitrary objects; usable wherever a java.util.Comparator is. */
public interface Comparator extends java.util.Comparator<Object> {
}
