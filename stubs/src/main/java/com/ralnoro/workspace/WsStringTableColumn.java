/* Stand-in for the workspace framework's WsStringTableColumn: a text column (see README, "Stand-ins"). */
package com.ralnoro.workspace;

/**
 * A column of strings.
 */
public class WsStringTableColumn extends WsAbstractTableColumn
{
	public WsStringTableColumn(int index, String name, int width)
	{
		super(index, name, width);
	}

	public Class getColumnClass()
	{
		return String.class;
	}
}
