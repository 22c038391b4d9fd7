/* Stand-in for the vendor's storage client library: TupleElementType, what a tuple element stands for (a member, a measure, a total or a subtotal). Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public enum TupleElementType {
	UNSPECIFIED, MEASURE, TOTAL, SUBTOTAL;
}
