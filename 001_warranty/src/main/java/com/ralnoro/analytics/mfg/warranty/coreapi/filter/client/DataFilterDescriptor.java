package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The stored description of a data filter: identity, ownership, dates, workspace, the data
 * sources and data types it covers and, for filters that produce one, its filter subset.
 */
public class DataFilterDescriptor implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _id;
	private String _name;
	private String _description;
	private UserIdentity _owner;
	private Date _createdDate;
	private Date _modifiedDate;
	private DataFilterType _type;
	private WorkspaceFlag _workspaceFlag;
	private ID _basedOnDataSelectionId;
	private Set _dataSources = new LinkedHashSet();
	private Set _dataTypes = new LinkedHashSet();
	private ID _subsetDataSelectionComponentId;
	private ID _filterSubsetId;
	private String _filterSubsetVersion;
	private double _size;
	private Date _warehouseRefreshDate;
	private Date _etlRefreshDate;
	private UserIdentity _filterSubsetOwner;

	public DataFilterDescriptor(WorkspaceFlag wsFlag) {
		_workspaceFlag = wsFlag;
	}

	public ID getId() {
		return _id;
	}

	public void setId(ID id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public UserIdentity getOwner() {
		return _owner;
	}

	public void setOwner(UserIdentity owner) {
		_owner = owner;
	}

	public Date getCreatedDate() {
		return _createdDate;
	}

	public void setCreatedDate(Date d) {
		_createdDate = d;
	}

	public Date getModifiedDate() {
		return _modifiedDate;
	}

	public void setModifiedDate(Date d) {
		_modifiedDate = d;
	}

	public DataFilterType getType() {
		return _type;
	}

	public void setType(DataFilterType type) {
		_type = type;
	}

	public WorkspaceFlag getWorkspaceFlag() {
		return _workspaceFlag;
	}

	protected void setWorkspaceFlag(WorkspaceFlag wsFlag) {
		_workspaceFlag = wsFlag;
	}

	public ID getBasedOnDataSelectionId() {
		return _basedOnDataSelectionId;
	}

	public void setBasedOnDataSelectionId(ID id) {
		_basedOnDataSelectionId = id;
	}

	public ID getSubsetDataSelectionComponentId() {
		return _subsetDataSelectionComponentId;
	}

	public void setSubsetDataSelectionComponentId(ID id) {
		_subsetDataSelectionComponentId = id;
	}

	/** The data sources (DataSource) the filter covers, in the order they were set. */
	public Set getDataSources() {
		return _dataSources;
	}

	public void setDataSources(Collection dataSources) {
		_dataSources = dataSources == null ? new LinkedHashSet() : new LinkedHashSet(dataSources);
	}

	/** The data types (DataType) the filter covers, in the order they were set. */
	public Set getDataTypes() {
		return _dataTypes;
	}

	public void setDataTypes(Collection dataTypes) {
		_dataTypes = dataTypes == null ? new LinkedHashSet() : new LinkedHashSet(dataTypes);
	}

	/**
	 * The warranty type of the filter's data: that of its first data source, or null when it has
	 * none.
	 */
	public WarrantyType getWarrantyType() {
		Iterator it = _dataSources.iterator();
		return it.hasNext() ? ((DataSource) it.next()).getWarrantyType() : null;
	}

	/**
	 * The group of the filter's data sources (all of a composite's sources are from one group), or
	 * null when it has none.
	 */
	public ID getDataSourceGroupId() {
		Iterator it = _dataSources.iterator();
		return it.hasNext() ? ((DataSource) it.next()).getGroupId() : null;
	}

	public boolean isInFilterWorkspace() {
		return WorkspaceFlag.FILTER_WORKSPACE.equals(_workspaceFlag);
	}

	public boolean isInProjectWorkspace() {
		return WorkspaceFlag.isProjectWorkspaceFlag(_workspaceFlag);
	}

	/** True when the filter exists only as a component of another object. */
	public boolean isDataFilterComponentOnly() {
		return WorkspaceFlag.isComponentOnlyFlag(_workspaceFlag);
	}

	public ID getFilterSubsetId() {
		return _filterSubsetId;
	}

	public void setFilterSubsetId(ID id) {
		_filterSubsetId = id;
	}

	public String getFilterSubsetVersion() {
		return _filterSubsetVersion;
	}

	public void setFilterSubsetVersion(String version) {
		_filterSubsetVersion = version;
	}

	public double getSize() {
		return _size;
	}

	public void setSize(double size) {
		_size = size;
	}

	public Date getWarehouseRefreshDate() {
		return _warehouseRefreshDate;
	}

	public void setWarehouseRefreshDate(Date d) {
		_warehouseRefreshDate = d;
	}

	public Date getETLRefreshDate() {
		return _etlRefreshDate;
	}

	public void setETLRefreshDate(Date d) {
		_etlRefreshDate = d;
	}

	public UserIdentity getFilterSubsetOwner() {
		return _filterSubsetOwner;
	}

	public void setFilterSubsetOwner(UserIdentity owner) {
		_filterSubsetOwner = owner;
	}

	/**
	 * True when the filter's author also owns its filter subset (or no subset owner is recorded).
	 */
	public boolean isAuthorAndFsOwnerSame() {
		return _filterSubsetOwner == null || _filterSubsetOwner.equals(_owner);
	}

	public String toString() {
		return _type + "[" + _id + ", " + _name + ", " + _workspaceFlag + "]";
	}
}
