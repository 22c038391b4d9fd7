/*
 * Tree-table node that passes its labels to the parent node and adds a heading flag, which stays
 * false unless the two-argument constructor sets it.
 */
package com.ralnoro.analytics.mfg.warranty.core.export;

import com.ralnoro.servlet.tbeans.models.TreeTableNode;

public class SWATreeTableNode
	extends TreeTableNode
{
	private static final long serialVersionUID = 16448L;
	private boolean isHeading;

	public SWATreeTableNode(String[] labels)
	{
		super(labels);
	}
	public SWATreeTableNode(String[] labels, boolean isHeading)
	{
		super(labels);
		this.isHeading = isHeading;
	}

	public boolean isHeading()
	{
		return this.isHeading;
	}

}
