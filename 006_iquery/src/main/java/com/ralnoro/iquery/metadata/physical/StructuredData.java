package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.StructureOfData;

/**
 * A resource that has a structure of columns and keys.
 */
public interface StructuredData extends PhysicalResource
{

	StructureOfData getStructure();
}
