package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.services.information.metadata.MetadataInterface;

/**
 * A physical resource kept in the repository file store.
 */
public interface JFSResource extends PhysicalResource
{

	String getLocation();

	MetadataInterface getMetadataInterface();

	String getType();
}
