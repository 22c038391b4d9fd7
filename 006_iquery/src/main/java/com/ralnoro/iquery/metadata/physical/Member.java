/*
 * Describes a member of a hierarchy as an OLAP item, giving its name and its unique name.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A member of a hierarchy.
 */
public interface Member extends OlapItem
{

	String getMemberName() throws MetadataException;

	String getMemberUniqueName() throws MetadataException;
}
