package com.ralnoro.analytics.mfg.warranty.coreapi.report.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A published report: a named analysis with its owner and the categories (ReportCategory) it is
 * published under.
 */
public class Report implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _id;
	private String _name;
	private String _description;
	private UserIdentity _owner;
	private Analysis _analysis;
	private List _reportCategories = new ArrayList();

	public ID getId() {
		return _id;
	}

	public void setId(ID id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String d) {
		_description = d;
	}

	public UserIdentity getOwner() {
		return _owner;
	}

	public void setOwner(UserIdentity owner) {
		_owner = owner;
	}

	public Analysis getAnalysis() {
		return _analysis;
	}

	public void setAnalysis(Analysis analysis) {
		_analysis = analysis;
	}

	public List getReportCategories() {
		return _reportCategories;
	}

	public void setReportCategories(List c) {
		_reportCategories = c == null ? new ArrayList() : c;
	}

	/** The ID of the report's analysis, or null. */
	public ID getAnalysisId() {
		return _analysis == null ? null : _analysis.getAnalysisId();
	}

	/** The data filter of the report's analysis, or null. */
	public ID getDataFilterId() {
		return _analysis == null ? null : _analysis.getDataFilterId();
	}

	/** False when the report's analysis may not be seen. */
	public boolean isAccessible() {
		return _analysis == null || _analysis.isAccessible();
	}

	public String toString() {
		return _name;
	}
}
