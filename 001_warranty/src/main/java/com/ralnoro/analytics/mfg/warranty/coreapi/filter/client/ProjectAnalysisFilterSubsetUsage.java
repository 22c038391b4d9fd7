package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

/**
 * Use of a filter subset by an analysis node of a project.
 */
public class ProjectAnalysisFilterSubsetUsage extends AnalysisFilterSubsetUsage {
	private static final long serialVersionUID = 16448L;

	private String _projectName;
	private String _projectDescription;
	private boolean _subsetAnalysis;

	public void setProjectName(String n) {
		_projectName = n;
	}

	public void setProjectDescription(String d) {
		_projectDescription = d;
	}

	public void setSubsetAnalysis(boolean b) {
		_subsetAnalysis = b;
	}
}
