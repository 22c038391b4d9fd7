/*
 * Pairs an AnalysisNode, which it passes to the base holder, with the InputFieldHolder of that
 * analysis's options in one serializable object.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;

/**
 * An analysis node with the options of its analysis.
 */
public class PopulatedAnalysisNodeHolder extends PopulatedProjectNodeHolder {
	private static final long serialVersionUID = 16448L;

	private InputFieldHolder _optionsHolder;

	/**
	 * The signature admits only an AnalysisNode, although the base class stores it as a plain
	 * ProjectNode.
	 */
	public PopulatedAnalysisNodeHolder(AnalysisNode node, InputFieldHolder optionsHolder) {
		super(node);
		_optionsHolder = optionsHolder;
	}
}
