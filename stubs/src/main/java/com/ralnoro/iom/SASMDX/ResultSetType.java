/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ResultSetType. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public enum ResultSetType {
	ResultSetTypeMultidimensional, ResultSetTypeFlattened;
}
