/* Stand-in for the vendor platform's generic (table column) comparator (see README, "Stand-ins"). */
package com.ralnoro.util;

/** A comparator for the values of a table column. */
public interface GenericComparator extends Comparator {
}
