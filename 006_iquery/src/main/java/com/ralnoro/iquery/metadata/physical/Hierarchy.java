/*
 * Describes a hierarchy of a dimension as an OLAP item: its names and caption, its all and default
 * members, levels, calculated members and named sets, and its owning dimension.
 */
package com.ralnoro.iquery.metadata.physical;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A hierarchy of a dimension.
 */
public interface Hierarchy extends OlapItem
{

	/**
	 * As on Dimension, declaring clone here makes it public on implementing classes; it may still
	 * throw CloneNotSupportedException.
	 */
	Object clone() throws CloneNotSupportedException;

	String getAllMember() throws MetadataException;

	List<CalculatedMember> getCalculatedMembers() throws MetadataException;

	String getCubeName() throws MetadataException;

	String getDefaultMember() throws MetadataException;

	String getDimensionName() throws MetadataException;

	String getHierarchyCaption() throws MetadataException;

	String getHierarchyName() throws MetadataException;

	String getHierarchyUniqueName() throws MetadataException;

	/**
	 * The no-argument getLevels and getLevels(boolean) differ in whether the all member's level is
	 * included; the interface leaves the no-argument form's choice to each implementation.
	 */
	List<Level> getLevels() throws MetadataException;

	/**
	 * Returns the member selected by the given int flag rather than by name.
	 */
	Member getMember(int memberFlag) throws MetadataException;

	List<NamedSet> getNamedSets() throws MetadataException;

	/**
	 * @param includeAllLevel true to include the level of the all member
	 */
	List<Level> getLevels(boolean includeAllLevel) throws MetadataException;

	Dimension getOwningDimension() throws MetadataException;

	String getUniqueName() throws MetadataException;

	String getUniqueNameWithHierarchyAllMember() throws MetadataException;
}
