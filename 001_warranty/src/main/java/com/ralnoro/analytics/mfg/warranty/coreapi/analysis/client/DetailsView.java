package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

/**
 * The view showing the details (definition) of the analysis.
 */
public class DetailsView extends AnalysisView {
	private static final long serialVersionUID = 16448L;
}
