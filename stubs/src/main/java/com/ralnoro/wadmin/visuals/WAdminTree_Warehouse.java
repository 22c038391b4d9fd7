/* Stand-in for the workspace framework's WAdminTree_Warehouse: the browse tree of the main window (see README, "Stand-ins"). */
package com.ralnoro.wadmin.visuals;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

/**
 * The browse tree, made by the workspace with the tree object as its root.
 */
public class WAdminTree_Warehouse extends JTree
{
	private static final long serialVersionUID = 1L;

	public WAdminTree_Warehouse(TreeNode root)
	{
		super(root);
		setShowsRootHandles(true);
	}
}
