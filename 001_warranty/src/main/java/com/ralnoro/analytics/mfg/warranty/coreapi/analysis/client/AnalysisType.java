package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A kind of analysis, by its meta name (the internal representation), label, report group,
 * sequence number and the meta names of the analysis types that can be run on its results.
 * Types are equal when their internal representations are.
 */
public class AnalysisType implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final String _internalRepresentation;
	private final String _label;
	private final ReportGroupType _reportGroup;
	private final int _seqNo;
	private final List _childTypes;

	public AnalysisType(String internalRepresentation, String label, ReportGroupType reportGroup, int seqNo, List childTypes) {
		_internalRepresentation = internalRepresentation;
		_label = label;
		_reportGroup = reportGroup;
		_seqNo = seqNo;
		_childTypes = childTypes == null ? new ArrayList() : childTypes;
	}

	public String getInternalRepresentation() {
		return _internalRepresentation;
	}

	public String getLabel() {
		return _label;
	}

	public ReportGroupType getReportGroup() {
		return _reportGroup;
	}

	public int getSeqNo() {
		return _seqNo;
	}

	/** The meta names (String) of the analysis types that can be run on this one's results. */
	public List getChildTypes() {
		return _childTypes;
	}

	public boolean equals(Object o) {
		return o instanceof AnalysisType && _internalRepresentation != null
			&& _internalRepresentation.equals(((AnalysisType) o)._internalRepresentation);
	}

	public int hashCode() {
		return _internalRepresentation == null ? 0 : _internalRepresentation.hashCode();
	}

	public String toString() {
		return _label;
	}
}
