/* Stand-in for the workspace framework's WAdminTreeObject: the root of the application's browse tree, labelled with the connected profile (see README, "Stand-ins"). */
package com.ralnoro.wadmin.visuals;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Root node of the browse tree; the workspace sets the profile name on it when it connects.
 */
public class WAdminTreeObject extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;

	public WAdminTreeObject()
	{
		super(new com.ralnoro.workspace.WAdminResource(WAdminTreeObject.class).getString("WAdminTreeObject.NotConnected.txt"));
	}
}
