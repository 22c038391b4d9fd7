package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

/**
 * Use of a filter subset by an analysis node of a project.
 */
public class ProjectAnalysisFilterSubsetUsage extends AnalysisFilterSubsetUsage {
	private static final long serialVersionUID = 16448L;

	private String _projectName;
	private String _projectDescription;
	private boolean _subsetAnalysis;

	public String getProjectName() { return _projectName; }
	public void setProjectName(String n) { _projectName = n; }
	public String getProjectDescription() { return _projectDescription; }
	public void setProjectDescription(String d) { _projectDescription = d; }
	/** True when the analysis runs on a subsetting selection. */
	public boolean isSubsetAnalysis() { return _subsetAnalysis; }
	public void setSubsetAnalysis(boolean b) { _subsetAnalysis = b; }
}
