package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One attribute of a drill level at one drill index: its label and the string of values it was
 * restricted to. The value string is a preview when it was cut short; the full string is read
 * through the filter workspace. A merged attribute stands for all drill indices of its level, and
 * copied drill indices are further indices whose values this attribute also shows.
 */
public class DrillInformationAttribute implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _id;
	private final String _label;
	private final String _currentValueString;
	private final String _drillIndex;
	private final boolean _previewValueString;
	private final boolean _pseudo;
	private boolean _merged;
	private List _copiedDrillIndices = new ArrayList();

	public DrillInformationAttribute(ID id, String label, String currentValueString, String drillIndex,
		boolean isPreviewValueString, boolean isPseudo) {
		_id = id;
		_label = label;
		_currentValueString = currentValueString;
		_drillIndex = drillIndex;
		_previewValueString = isPreviewValueString;
		_pseudo = isPseudo;
	}

	public ID getId() {
		return _id;
	}

	public String getLabel() {
		return _label;
	}

	public String getCurrentValueString() {
		return _currentValueString;
	}

	public String getDrillIndex() {
		return _drillIndex;
	}

	public boolean isPreviewValueString() {
		return _previewValueString;
	}

	public boolean isPseudo() {
		return _pseudo;
	}

	public boolean isMerged() {
		return _merged;
	}

	void setMerged(boolean b) {
		_merged = b;
	}

	/** Drill indices (String) besides its own whose values this attribute shows. */
	public List getCopiedDrillIndices() {
		return _copiedDrillIndices;
	}
}
