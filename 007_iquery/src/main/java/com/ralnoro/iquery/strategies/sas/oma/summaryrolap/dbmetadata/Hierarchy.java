/*
 * Describes a hierarchy by name, unique name and label, and answers member queries from its first
 * level only. The cube, dimension and level array are linked after construction through setters
 * and kept as plain references. setLevels must be called with at least one level before getMembers
 * or getMemberCount. The member count is not stored but recomputed from the first level on each
 * call. Structure, default and top members, filter, description and dates throw OLAPException
 * wrapping UnsupportedOperationException.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Date;

public class Hierarchy implements HierarchyInterface {
	private CubeInterface _cube;
	private LevelInterface[] _levels;
	private DimensionInterface _dimension;
	private MetadataInterface _metadata;
	private String _name;
	private String _label;
	private String _uniqueName;

	/**
	 * A hierarchy with its metadata and names; the other arguments are not kept.
	 */
	public Hierarchy(MetadataInterface metadata, String catalogName, String schemaName, String cubeName,
		String uniqueDimensionName, String hierarchyUniqueName, String hierarchyName, String hierarchyLabel,
		String hierarchyDescription, int structure, int memberCount, String defaultMemberName, String topMemberName,
		Date mintDate) {
		// structure, memberCount, defaultMemberName and topMemberName are not stored, so
		// getMemberCount derives its value instead of returning memberCount.
		_metadata = metadata;
		_uniqueName = hierarchyUniqueName;
		_name = hierarchyName;
		_label = hierarchyLabel;
	}
	
	/**
	 * Returns the members of the first level of the hierarchy.
	 * @see com.ralnoro.storage.olap.HierarchyInterface#getMembers()
	 */
	public MemberInterface[] getMembers() throws OLAPException {
		// Only level 0 is read, so members of deeper levels are not returned; a null or empty
		// _levels array raises a runtime exception here rather than OLAPException.
		return (MemberInterface[]) _levels[0].getMembers();
	}

	public void setCube(CubeInterface cube) throws OLAPException {
		_cube = cube;
	}

	public CubeInterface getCube() throws OLAPException {
		return _cube;
	}

	/**
	 * Returns the member count of the hierarchy.
	 * @see com.ralnoro.storage.olap.HierarchyInterface#getMemberCount()
	 */
	public int getMemberCount() throws OLAPException {
		// Calls getMembers on every use, so the count follows the current first level; for example
		// a first level holding 5 members gives 5, even if a second level holds 20.
		return getMembers().length;
	}

	public void setDimension(DimensionInterface dimension) throws OLAPException {
		_dimension = dimension;
	}

	public DimensionInterface getDimension() throws OLAPException {
		return _dimension;
	}

	public void setLevels(LevelInterface[] levels) throws OLAPException {
		// The array reference is kept as passed, not copied, so later changes to its elements by
		// the caller show through getLevels and getMembers.
		_levels = levels;
	}

	public LevelInterface[] getLevels() throws OLAPException {
		return _levels;
	}

	public int getStructure() throws OLAPException {
		// Never reached: throwUnsupported always throws, and the 0 only satisfies the compiler's
		// need for a return value.
		throwUnsupported();
		return 0;
	}

	public MemberInterface getDefaultMember() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public MemberInterface getTopMember() throws OLAPException {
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

	public MemberInterface[] getTopMembers() throws OLAPException {
		throwUnsupported();
		return null;
	}

	private void throwUnsupported() throws OLAPException {
		OLAPException exc
			= new OLAPException(new UnsupportedOperationException(
				IQDataServicesResourceBundle.getStringResource("Hierarchy.any.unsupportedOperation.txt")));
		throw exc;
	}

}
