/*
 * Describes a leaf member that carries a name, unique name and label, plus links to its cube and
 * level that are set after construction. It reports no children and keeps none of the hierarchy
 * position passed to its constructor. As a result, type, properties, parent, dimension, filter,
 * description and dates each throw OLAPException wrapping UnsupportedOperationException. Getters
 * and setters share plain fields with no checks.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.util.Date;

public class Member implements MemberInterface {
	private CubeInterface _cube;
	private MetadataInterface _metadata;
	private LevelInterface _level;
	private String _name;
	private String _label;
	private String _uniqueName;

	/**
	 * A member with its metadata and names; the other arguments are not kept.
	 */
	public Member(MetadataInterface metadata, String catalogName, String schemaName, String cubeName,
		String uniqueDimensionName, String uniqueHierarchyName, String uniqueLevelName, int levelDepth,
		String memberUniqueName, String memberName, String memberLabel, String memberDescription, int memberType,
		String parentMemberName, int childCount, Date mintDate) {
		// childCount, parentMemberName, memberType and levelDepth are not stored, so getChildCount
		// and the parent and type lookups cannot use them.
		_metadata = metadata;
		_uniqueName = memberUniqueName;
		_name = memberName;
		_label = memberLabel;
	}


	/**
	 * Members have no children; always returns 0.
	 * @see com.ralnoro.storage.olap.MemberInterface#getChildCount()
	 */
	public int getChildCount() throws OLAPException {
		return 0;
	}

	/**
	 * Members have no children; always returns null.
	 * @see com.ralnoro.storage.olap.MemberInterface#getChildren()
	 */
	public MemberInterface[] getChildren() throws OLAPException {
		// Callers get null rather than an empty array, so they must test for null before taking
		// length or iterating.
		return null;
	}

	public void setCube(CubeInterface cube) throws OLAPException {
		_cube = cube;
	}

	public CubeInterface getCube() throws OLAPException {
		return _cube;
	}

	public void setLevel(LevelInterface level) throws OLAPException {
		// The level is only stored; getDimension does not reach the dimension through it and still
		// throws.
		_level = level;
	}

	public LevelInterface getLevel() throws OLAPException {
		return _level;
	}

	public int getType() throws OLAPException {
		// Unreachable after throwUnsupported, which always throws; the value only satisfies the
		// compiler.
		throwUnsupported();
		return 0;
	}

	public PropertyInterface[] getProperties() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public MemberInterface getParentMember() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public Filter getFilter() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public String getDescription() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public Date getCreationDateTime() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public Date getUpdateDateTime() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public void setMetadata(MetadataInterface metadata) throws OLAPException {
		_metadata = metadata;
	}

	public MetadataInterface getMetadata() throws OLAPException {
		return _metadata;
	}

	public void setName(String name) throws OLAPException {
		_name = name;
	}

	public String getName() throws OLAPException {
		return _name;
	}

	public void setUniqueName(String uniqueName) throws OLAPException {
		_uniqueName = uniqueName;
	}

	public String getUniqueName() throws OLAPException {
		return _uniqueName;
	}

	public void setLabel(String label) throws OLAPException {
		_label = label;
	}

	public String getLabel() throws OLAPException {
		return _label;
	}

	private void throwUnsupported() throws OLAPException {
		// The message is looked up by key in IQDataServicesResourceBundle on each call, and the
		// UnsupportedOperationException is wrapped so callers see only the declared OLAPException
		// type.
		OLAPException exc
			= new OLAPException(new UnsupportedOperationException(
				IQDataServicesResourceBundle.getStringResource("Member.any.unsupportedOperation.txt")));
		throw exc;
	}

	/**
	 * Throws even when a level has been set through setLevel.
	 */
	public DimensionInterface getDimension() throws OLAPException {
		throwUnsupported();
		return null;
	}

}
