/*
 * A report category whose ID is set after construction while label and description stay fixed;
 * equals and hashCode move from label to ID once the ID is set.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.report.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * A category reports are published under. Categories are equal when their IDs are (or, before
 * they are stored, their labels).
 */
public class ReportCategory implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _id;
	private final String _label;
	private final String _description;

	public ReportCategory(String label, String description) {
		_label = label;
		_description = description;
	}

	public ID getId() {
		return _id;
	}

	/**
	 * Setting the ID changes hashCode, so a category already held in a hash-based set or map may
	 * no longer be found there.
	 */
	public void setId(ID id) {
		_id = id;
	}

	public String getLabel() {
		return _label;
	}

	public String getDescription() {
		return _description;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ReportCategory)) {
			return false;
		}
		ReportCategory c = (ReportCategory) o;
		// Example: two unstored categories labelled "Engines" are equal; after setId on one, the
		// unstored one no longer equals it.
		return _id != null ? _id.equals(c._id) : c._id == null && _label != null && _label.equals(c._label);
	}

	public int hashCode() {
		return _id != null ? _id.hashCode() : (_label == null ? 0 : _label.hashCode());
	}

	public String toString() {
		return _label;
	}
}
