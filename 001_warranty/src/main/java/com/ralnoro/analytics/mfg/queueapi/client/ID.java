package com.ralnoro.analytics.mfg.queueapi.client;

import java.io.Serializable;

/**
 * Identifier of an object handled through the queue (analysis, report, data selection, ...).
 * Two IDs are equal when their internal representations are equal.
 */
public class ID implements Serializable, Comparable<ID> {
	private static final long serialVersionUID = 1L;

	private final String _internalRep;
	private boolean _isShared;

	/**
	 * @param internalRep the identifier as stored (never null)
	 */
	public ID(String internalRep) {
		this(internalRep, false);
	}

	/**
	 * @param internalRep the identifier as stored (never null)
	 * @param isShared whether the object is shared between users
	 */
	public ID(String internalRep, boolean isShared) {
		if (internalRep == null) {
			throw new IllegalArgumentException("null internal representation for ID");
		}
		_internalRep = internalRep;
		_isShared = isShared;
	}

	public String getInternalRep() {
		return _internalRep;
	}

	public boolean getIsShared() {
		return _isShared;
	}

	public void setIsShared(boolean isShared) {
		_isShared = isShared;
	}

	public boolean equals(Object obj) {
		return (obj instanceof ID) && ((ID)obj)._internalRep.equals(_internalRep);
	}

	/**
	 * Orders IDs by their internal representations.
	 */
	public int compareTo(ID other) {
		return _internalRep.compareTo(other._internalRep);
	}

	public int hashCode() {
		return _internalRep.hashCode();
	}

	public String toString() {
		return _internalRep;
	}
}
