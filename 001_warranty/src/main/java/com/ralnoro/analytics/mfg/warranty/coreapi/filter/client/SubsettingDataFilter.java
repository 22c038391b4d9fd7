package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A subsetting data selection: the data an analysis chain drilled into, described level by level
 * (DrillInformation). It produces its own filter subset.
 */
public class SubsettingDataFilter extends DataFilter implements FilterSubsetProducer {
	private static final long serialVersionUID = 16448L;

	private DrillType _drillType;
	private List _analysisTypeChain = new ArrayList();
	private List _drillInformation = new ArrayList();
	private boolean _accessible = true;
	private boolean _hasFilterOptionsTable;

	public SubsettingDataFilter(WorkspaceFlag wsFlag, DrillType drillType) {
		super(DataFilterType.SUBSETTING, wsFlag);
		_drillType = drillType;
	}

	public DrillType getDrillType() {
		return _drillType;
	}

	/** The analysis types (AnalysisType) drilled through, first level first. */
	public List getAnalysisTypeChain() {
		return _analysisTypeChain;
	}

	public void setAnalysisTypeChain(List chain) {
		_analysisTypeChain = chain == null ? new ArrayList() : chain;
	}

	/** One DrillInformation per drill level. */
	public List getDrillInformation() {
		return _drillInformation;
	}

	public void setDrillInformation(List drillInformation) {
		_drillInformation = drillInformation == null ? new ArrayList() : drillInformation;
	}

	public boolean isAccessible() {
		return _accessible;
	}

	public void setAccessible(boolean b) {
		_accessible = b;
	}

	public boolean getHasFilterOptionsTable() {
		return _hasFilterOptionsTable;
	}

	public void setHasFilterOptionsTable(boolean b) {
		_hasFilterOptionsTable = b;
	}

	public FilterSubset getFilterSubsetInformation() {
		return FilterSubset.of(this);
	}

	public void setFilterSubsetInformation(FilterSubset fs) {
		FilterSubset.apply(fs, this);
	}

	public void clearFilterSubsetInformation() {
		FilterSubset.apply(null, this);
		setFilterSubsetOwner(null);
	}
}
