/* Stand-in for the vendor platform's local (in-process) metadata object model (see README, "Stand-ins"): an OLAP level. */
package com.ralnoro.metadata;

public interface Level extends CMetadata {
	/** The dimension the level belongs to. */
	Dimension getOwningDimension() throws MdException;
}
