package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

/**
 * The parts packed into the ID of a drill information attribute: the subsetting filter ID, the
 * drill level, the drill index and the attribute label, joined by a separator. The label comes
 * last, so it may itself contain the separator.
 */
public class DrillInformationAttributeIdParts {
	private static final String SEP = "~|~";

	private final ID _sufId;
	private final Integer _drillLevel;
	private final String _drillIndex;
	private final String _label;

	private DrillInformationAttributeIdParts(ID sufId, Integer drillLevel, String drillIndex, String label) {
		_sufId = sufId;
		_drillLevel = drillLevel;
		_drillIndex = drillIndex;
		_label = label;
	}

	public ID getSufId() {
		return _sufId;
	}

	public Integer getDrillLevel() {
		return _drillLevel;
	}

	public String getDrillIndex() {
		return _drillIndex;
	}

	public String getLabel() {
		return _label;
	}

	public static ID createDrillInformationAttributeId(ID sufId, Integer drillLevel, String drillIndex, String label) {
		return new ID(sufId.getInternalRep() + SEP + drillLevel + SEP + drillIndex + SEP + label);
	}

	/**
	 * Splits an ID made by createDrillInformationAttributeId.
	 * @throws IllegalArgumentException when the ID is not of that form
	 */
	public static DrillInformationAttributeIdParts breakUpDrillInformationAttributeId(ID attributeId) {
		String[] parts = attributeId.getInternalRep().split(java.util.regex.Pattern.quote(SEP), 4);
		if (parts.length != 4) {
			throw new IllegalArgumentException("not a drill information attribute id: " + attributeId);
		}
		try {
			return new DrillInformationAttributeIdParts(new ID(parts[0]), Integer.valueOf(parts[1]), parts[2], parts[3]);
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a drill information attribute id: " + attributeId);
		}
	}
}
