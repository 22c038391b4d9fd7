package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One drill level of a subsetting data selection: its drill type and the tables (TableModel)
 * describing its drill indices.
 */
public class DrillLevelInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final DrillType drillType;
	private final List drillIndicesInformation;

	/**
	 * @param drillType the drill type of the level, may be null
	 * @param drillIndicesInformation the tables describing the level's drill indices
	 */
	public DrillLevelInformation(DrillType drillType, List drillIndicesInformation) {
		this.drillType = drillType;
		this.drillIndicesInformation = drillIndicesInformation == null ? new ArrayList() : drillIndicesInformation;
	}

	public DrillType getDrillType() {
		return drillType;
	}

	public List getDrillIndicesInformation() {
		return drillIndicesInformation;
	}
}
