package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;

import java.util.Date;

/**
 * Common view of a report's data selection, queried for access, type, name, refresh date and size.
 */
public interface DataSelectionTypeInfo {
	/**
	 * Value getDataSize returns when no size is known. Callers compare against it before
	 * formatting a size.
	 */
	static final int INVALID_SIZE=-1;
	/**
	 * checks if user can access information,
	 * e.g. may not be privileged to access complex data selection in its entirety.
	 */
	public boolean isAccessible();
	/**
	 * @return Data selection Type
	 */
	public DataFilterType getDataSelectionType();
	/**
	 * check if DataSelection Type information contains some type
	 * 
	 * @param type
	 * @return true if it contains specified type, otherwise false.
	 */
	public boolean isOfType(DataFilterType type);
	/**
	 * 
	 * @return DataSelection name
	 */
	public String getDataSelectionName();
	
	public Date getWarehouseRefreshDate();
	
	public double getDataSize();
	
}
