/* Stand-in for the vendor platform's tree bean model node (servlet tag beans): a Swing tree node (see README, "Stand-ins"). */
package com.ralnoro.servlet.tbeans.models;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a tree model shown by the tree tag beans. It carries a user object and child nodes.
 */
public class TreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	public TreeNode(Object userObject) {
		super(userObject);
	}
}
