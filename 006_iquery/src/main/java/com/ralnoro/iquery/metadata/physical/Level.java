/*
 * Describes a level of a hierarchy as an OLAP item: its name, caption, number, unique names, SAS
 * format, members and owning dimension.
 */
package com.ralnoro.iquery.metadata.physical;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A level of a hierarchy.
 */
public interface Level extends OlapItem
{

	String getDimensionName() throws MetadataException;

	String getLevelCaption() throws MetadataException;

	String getLevelName() throws MetadataException;

	int getLevelNumber() throws MetadataException;

	String getLevelUniqueName() throws MetadataException;

	List<Member> getMembers() throws MetadataException;

	Dimension getOwningDimension() throws MetadataException;

	String getSasFormat() throws MetadataException;

	String getUniqueName() throws MetadataException;

	/**
	 * Gives the unique name form that includes the hierarchy's all member, next to the plain
	 * getUniqueName above.
	 */
	String getUniqueNameWithHierarchyAllMember() throws MetadataException;
}
