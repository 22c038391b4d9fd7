package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.BaseDTO;

/**
 * A status an alert can be given, as defined in the data tables: its code (internal
 * representation) and label.
 */
public class EIAlertStatusType extends BaseDTO {
	private static final long serialVersionUID = 16448L;

	private String _metaName;
	private String _label;

	public EIAlertStatusType(String metaName, String label) {
		_metaName = metaName;
		_label = label;
	}

	public String getInternalRepresentation() {
		return _metaName;
	}

	public boolean equals(Object o) {
		return o instanceof EIAlertStatusType && String.valueOf(_metaName).equals(String.valueOf(((EIAlertStatusType) o)._metaName));
	}

	public int hashCode() {
		return _metaName == null ? 0 : _metaName.hashCode();
	}

	public String toString() {
		return _label;
	}
}
