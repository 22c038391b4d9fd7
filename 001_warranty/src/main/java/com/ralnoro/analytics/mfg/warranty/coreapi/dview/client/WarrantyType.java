package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.io.Serializable;

/**
 * A warranty type (the kind of warranty data a data source holds), by its stored code and label.
 * Types are equal when their codes are.
 */
public class WarrantyType implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final String _internalRep;
	private final String _label;

	public WarrantyType(String internalRep, String label) {
		_internalRep = internalRep;
		_label = label;
	}

	public String getInternalRep() {
		return _internalRep;
	}

	public String getLabel() {
		return _label;
	}

	public boolean equals(Object o) {
		return o instanceof WarrantyType && InputField.same(_internalRep, ((WarrantyType) o)._internalRep);
	}

	public int hashCode() {
		return _internalRep == null ? 0 : _internalRep.hashCode();
	}

	public String toString() {
		return _label;
	}
}
