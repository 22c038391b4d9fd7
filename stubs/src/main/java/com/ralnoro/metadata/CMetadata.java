/* Stand-in for the vendor platform's local (in-process) metadata object model (see README, "Stand-ins"): CMetadata. */
package com.ralnoro.metadata;

public interface CMetadata {
	String getId();

	String getCMetadataType();
}
