package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A data node with the components of its data filter.
 */
public class PopulatedDataNodeHolder extends PopulatedProjectNodeHolder {
	private static final long serialVersionUID = 16448L;

	private ArrayList _components;

	public PopulatedDataNodeHolder(DataNode node, Collection components) {
		super(node);
		_components = components == null ? new ArrayList() : new ArrayList(components);
	}
}
