/*
 * Holds a data source group's ID, label and warranty type, fixed at construction; equality and
 * hashing use only the ID, and the label is the display string.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;

import java.io.Serializable;

/**
 * A group of data sources of one warranty type. Groups are equal when their IDs are.
 */
public class DataSourceGroup implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _id;
	private final String _label;
	private final WarrantyType _warrantyType;

	public DataSourceGroup(ID id, String label, WarrantyType warrantyType) {
		_id = id;
		_label = label;
		_warrantyType = warrantyType;
	}

	public ID getId() {
		return _id;
	}

	public String getLabel() {
		return _label;
	}

	public WarrantyType getWarrantyType() {
		return _warrantyType;
	}

	/**
	 * A group with a null ID is never equal to anything, itself included, and hashes to 0;
	 * otherwise groups with one ID are equal whatever their labels.
	 */
	public boolean equals(Object o) {
		return o instanceof DataSourceGroup && _id != null && _id.equals(((DataSourceGroup) o)._id);
	}

	public int hashCode() {
		return _id == null ? 0 : _id.hashCode();
	}

	public String toString() {
		return _label;
	}
}
