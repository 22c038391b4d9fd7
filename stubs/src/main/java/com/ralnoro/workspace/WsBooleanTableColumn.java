/* Stand-in for the workspace framework's WsBooleanTableColumn: a check box column (see README, "Stand-ins"). */
package com.ralnoro.workspace;

/**
 * A column of Boolean values, shown as check boxes.
 */
public class WsBooleanTableColumn extends WsAbstractTableColumn
{
	/**
	 * @param bEditable whether the check boxes can be changed
	 * @param bCentered whether the check box is centered in its cell (a table does that for Boolean columns)
	 */
	public WsBooleanTableColumn(int index, String name, int width, boolean bEditable, boolean bCentered)
	{
		super(index, name, width);
		setEditable(bEditable);
	}

	public Class getColumnClass()
	{
		return Boolean.class;
	}
}
