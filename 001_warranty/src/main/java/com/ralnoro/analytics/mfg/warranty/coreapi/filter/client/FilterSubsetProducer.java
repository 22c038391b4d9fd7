package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.util.Date;

/**
 * A data filter whose run produces a filter subset (the extracted data set), kept with the
 * subset's ID, version, size, refresh dates and owner.
 */
public interface FilterSubsetProducer {
	DataFilterType getType();

	ID getFilterSubsetId();
	void setFilterSubsetId(ID id);
	String getFilterSubsetVersion();
	void setFilterSubsetVersion(String version);
	double getSize();
	void setSize(double size);
	Date getWarehouseRefreshDate();
	void setWarehouseRefreshDate(Date d);
	Date getETLRefreshDate();
	void setETLRefreshDate(Date d);
	UserIdentity getFilterSubsetOwner();
	void setFilterSubsetOwner(UserIdentity owner);
	boolean getHasFilterOptionsTable();
	void setHasFilterOptionsTable(boolean b);

	/** The subset as one value (null when the filter has no subset ID). */
	FilterSubset getFilterSubsetInformation();

	/** Takes ID, version, size and dates from the subset (all cleared for null). */
	void setFilterSubsetInformation(FilterSubset fs);

	/** Forgets the filter subset: ID, version, size, dates and owner. */
	void clearFilterSubsetInformation();
}
