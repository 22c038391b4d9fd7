package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.services.information.metadata.MetadataInterface;

import com.ralnoro.metadata.remote.CMetadata;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A physical resource backed by an object of the metadata repository.
 */
public interface OMAResource extends PhysicalResource, OMAWrapper
{

	MetadataInterface getJFSObject() throws MetadataException;

	CMetadata getOMAObject();
}
