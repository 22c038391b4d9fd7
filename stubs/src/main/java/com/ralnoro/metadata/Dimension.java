/* Stand-in for the vendor platform's local (in-process) metadata object model (see README, "Stand-ins"): an OLAP dimension (the owner of a Level). */
package com.ralnoro.metadata;

public interface Dimension extends CMetadata {
	String getUniqueName();
}
