/*
 * Holds a fixed snapshot of a filter subset's ID, version, size and refresh dates. It converts
 * between that snapshot and a FilterSubsetProducer: of reads the producer's subset fields into a
 * snapshot, and apply writes a snapshot back.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;
import java.util.Date;

/**
 * A filter subset: the data set extracted for a data filter, identified by ID and version.
 * Two subsets are equal when ID and version are.
 */
public class FilterSubset implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _id;
	private final String _version;
	private final double _size;
	private final Date _warehouseRefreshDate;
	private final Date _etlRefreshDate;

	public FilterSubset(ID id, String version, double size, Date warehouseRefreshDate, Date etlRefreshDate) {
		_id = id;
		_version = version;
		_size = size;
		_warehouseRefreshDate = warehouseRefreshDate;
		_etlRefreshDate = etlRefreshDate;
	}

	public ID getId() {
		return _id;
	}

	public String getVersion() {
		return _version;
	}

	public double getSize() {
		return _size;
	}

	public Date getWarehouseRefreshDate() {
		return _warehouseRefreshDate;
	}

	public Date getETLRefreshDate() {
		return _etlRefreshDate;
	}

	public boolean equals(Object o) {
		if (!(o instanceof FilterSubset)) {
			return false;
		}
		FilterSubset fs = (FilterSubset) o;
		// Size and dates are left out of equality, so two snapshots with one ID and version but
		// different sizes are equal; a null ID or version matches only null.
		return same(_id, fs._id) && same(_version, fs._version);
	}

	public int hashCode() {
		// Computes the ID hash times 31 plus the version hash, with null counting as 0, from the
		// same two fields that equals compares.
		return (_id == null ? 0 : _id.hashCode()) * 31 + (_version == null ? 0 : _version.hashCode());
	}

	public String toString() {
		return "FilterSubset[" + _id + ", " + _version + "]";
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Returns null whenever the producer has no subset ID, whatever version or size it still
	 * holds.
	 */
	static FilterSubset of(FilterSubsetProducer p) {
		if (p.getFilterSubsetId() == null) {
			return null;
		}
		return new FilterSubset(p.getFilterSubsetId(), p.getFilterSubsetVersion(), p.getSize(), p.getWarehouseRefreshDate(),
			p.getETLRefreshDate());
	}

	/**
	 * A null subset clears the producer: ID, version and dates become null and size becomes 0. The
	 * owner is left untouched either way.
	 */
	static void apply(FilterSubset fs, FilterSubsetProducer p) {
		p.setFilterSubsetId(fs == null ? null : fs.getId());
		p.setFilterSubsetVersion(fs == null ? null : fs.getVersion());
		p.setSize(fs == null ? 0 : fs.getSize());
		p.setWarehouseRefreshDate(fs == null ? null : fs.getWarehouseRefreshDate());
		p.setETLRefreshDate(fs == null ? null : fs.getETLRefreshDate());
	}
}
