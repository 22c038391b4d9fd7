package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.util.Iterator;

/**
 * Lookups in a project tree of ProjectNodeDescriptors.
 */
public class ProjectTreeHelper {

	/**
	 * The descriptor with that node id, or null.
	 */
	public static ProjectNodeDescriptor getProjectNode(Tree projectTree, ID nodeId) {
		for (Iterator it = projectTree.asList().iterator(); it.hasNext();) {
			ProjectNodeDescriptor node = (ProjectNodeDescriptor) it.next();
			if (node.getNodeId() != null && node.getNodeId().equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * The nearest data node above the node with that id, or null.
	 */
	public static ProjectNodeDescriptor getParentDataNode(Tree projectTree, ID nodeId) {
		ProjectNodeDescriptor node = getProjectNode(projectTree, nodeId);
		while (node != null && node.getParentId() != null) {
			node = getProjectNode(projectTree, node.getParentId());
			if (node != null && ProjectNodeType.DATA_NODE.equals(node.getNodeType())) {
				return node;
			}
		}
		return null;
	}
}
