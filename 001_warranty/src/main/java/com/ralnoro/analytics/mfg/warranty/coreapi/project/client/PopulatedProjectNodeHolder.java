package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import java.io.Serializable;

/**
 * A project node together with what is needed to show or edit it.
 */
public abstract class PopulatedProjectNodeHolder implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ProjectNode _node;

	protected PopulatedProjectNodeHolder(ProjectNode node) {
		_node = node;
	}
}
