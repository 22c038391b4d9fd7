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

/**
 * This member holds its cube, level, metadata and names, and finds its parent and children in its
 * metadata. Dimension, type and properties are unsupported.
 */
public class Member implements MemberInterface {
	private CubeInterface _cube;
	private MetadataInterface _metadata;
	private LevelInterface _level;
	private String _name;
	private String _label;
	private String _uniqueName;
	private String _uniqueLevelName;
	private String _parentMemberName;
	private int _childCount;

	/**
	 * A member whose level, parent and children are found in its metadata by unique name.
	 */
	public Member(MetadataInterface metadata, String catalogName, String schemaName, String cubeName,
		String uniqueDimensionName, String uniqueHierarchyName, String uniqueLevelName, int levelDepth,
		String memberUniqueName, String memberName, String memberLabel, String memberDescription, int memberType,
		String parentMemberName, int childCount, Date mintDate) {
		_metadata = metadata;
		_uniqueLevelName = uniqueLevelName;
		_uniqueName = memberUniqueName;
		_name = memberName;
		_label = memberLabel;
		_parentMemberName = parentMemberName;
		_childCount = childCount;
	}


	/**
	 * The child count given at construction; 0 for members built without one.
	 * @see com.ralnoro.storage.olap.MemberInterface#getChildCount()
	 */
	public int getChildCount() throws OLAPException {
		return _childCount;
	}

	/**
	 * The children found in the metadata; members built without a unique name or metadata have
	 * none and return null.
	 * @see com.ralnoro.storage.olap.MemberInterface#getChildren()
	 */
	public MemberInterface[] getChildren() throws OLAPException {
		// Callers get null here rather than an empty array, so they must check for null before
		// iterating.
		if (_metadata == null || _uniqueName == null) {
			return null;
		}
		Filter filter = new Filter();
		filter.setUniqueMemberName(_uniqueName);
		filter.setTreeOperator(Filter.CHILDREN_TREE_OPERATOR);
		return _metadata.getMembers(filter, 0, -1);
	}

	public void setCube(CubeInterface cube) throws OLAPException {
		_cube = cube;
	}

	public CubeInterface getCube() throws OLAPException {
		return _cube;
	}

	public void setLevel(LevelInterface level) throws OLAPException {
		_level = level;
	}

	public LevelInterface getLevel() throws OLAPException {
		if (_level == null && _uniqueLevelName != null) {
			Filter filter = new Filter();
			filter.setUniqueLevelName(_uniqueLevelName);
			return _metadata.getLevel(filter);
		}
		return _level;
	}

	/**
	 * throwUnsupported always throws, so the return of 0 is never reached.
	 */
	public int getType() throws OLAPException {
		throwUnsupported();
		return 0;
	}

	public PropertyInterface[] getProperties() throws OLAPException {
		throwUnsupported();
		return null;
	}

	/**
	 * The member named as parent at construction, found in the metadata; null for a member
	 * without a parent.
	 */
	public MemberInterface getParentMember() throws OLAPException {
		if (_parentMemberName == null) {
			return null;
		}
		Filter filter = new Filter();
		filter.setUniqueMemberName(_parentMemberName);
		MemberInterface[] parents = _metadata.getMembers(filter, 0, -1);
		return parents.length == 0 ? null : parents[0];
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
		OLAPException exc
			= new OLAPException(new UnsupportedOperationException(
				IQDataServicesResourceBundle.getStringResource("Member.any.unsupportedOperation.txt")));
		throw exc;
	}

	/**
	 * The dimension is not available here even though a level is stored. Callers go through
	 * getLevel instead.
	 */
	public DimensionInterface getDimension() throws OLAPException {
		throwUnsupported();
		return null;
	}

}
