package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelHierarchyNode;

/**
 * Descriptor of a new-model analysis result table, with the hierarchy node it belongs to.
 */
public class NewModelTableDescriptor extends DefaultTableDescriptor {
	private static final long serialVersionUID = 16448L;

	private final NewModelHierarchyNode _node;

	public NewModelTableDescriptor(LibraryDescriptor library, String name, String label, NewModelHierarchyNode node) {
		super(library, name, label);
		_node = node;
	}

	public NewModelHierarchyNode getNode() {
		return _node;
	}
}
