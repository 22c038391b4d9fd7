package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.metadata.remote.CMetadata;

/**
 * Wraps an object of the metadata repository.
 */
public interface OMAWrapper
{

	CMetadata getOMAObject();

	String getDescription();

	String getLabel();
}
