/*
 * Describes an OLAP server that lists its OLAP schemas in an untyped list.
 */
package com.ralnoro.iquery.metadata.physical;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * The OLAP server.
 */
public interface SASOlapServer extends OlapServer
{

	List getOlapSchemas() throws MetadataException;
}
