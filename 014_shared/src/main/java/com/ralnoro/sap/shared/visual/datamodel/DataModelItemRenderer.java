/*
 * A JTree cell renderer that picks a 16-pixel icon from the type code of a DataModelUserObject. It
 * lets the default renderer set up the label first, then replaces the icon when the value is a
 * DataModelUserObject, or a DefaultMutableTreeNode wrapping one. Any other value keeps the default
 * icon.
 */
package com.ralnoro.sap.shared.visual.datamodel;

import com.ralnoro.sap.shared.SAPIconFactory;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DataModelItemRenderer extends DefaultTreeCellRenderer
{
	/**
	 * Icons are fetched once per renderer instance when it is created, not on each paint.
	 */
	private Icon m_cubeIcon = SAPIconFactory.getInstance().getIcon("OLAPCube.gif", 16);
  private Icon m_keyFiguresGroupIcon = SAPIconFactory.getInstance().getIcon("Folder.gif", 16);
	private Icon m_dimensionIcon = SAPIconFactory.getInstance().getIcon("OLAPDimension.gif", 16);
	private Icon m_memberIcon = SAPIconFactory.getInstance().getIcon("OLAPMember.gif", 16);
	private Icon m_propertiesIcon = SAPIconFactory.getInstance().getIcon("Properties_OLAPMember.gif", 16);
	private Icon m_measureIcon = SAPIconFactory.getInstance().getIcon("Measure.gif", 16);
	private Icon m_timeIcon = SAPIconFactory.getInstance().getIcon("Time.gif", 16);
	
	/** @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean) */
	public Component getTreeCellRendererComponent(
		JTree tree,
		Object value,
		boolean sel,
		boolean expanded,
		boolean leaf,
		int row,
		boolean hasFocus)
	{
    // Must run first: it sets the text, the colours and the default icon, and the icon set below
    // overrides only that last part.
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
        hasFocus);

    Icon icon = null;
    if (value instanceof DefaultMutableTreeNode)
    {
      Object obj = ((DefaultMutableTreeNode) value).getUserObject();
      if (obj instanceof DataModelUserObject)
      {
        icon = getIconForType(((DataModelUserObject) obj).getType());
      }
    }
    else if (value instanceof DataModelUserObject)
      icon = getIconForType(((DataModelUserObject) value).getType());

    // Values that are not data-model objects yield null here, so they keep the default icon chosen
    // by super.
    if (icon != null)
      setIcon(icon);

    return this;
	}

	/**
	 * Maps a type code to its icon. KEYFIGURE and UNIT share the measure icon. Any unlisted code,
	 * such as the 'X' that ModelTreeBuilder gives its root node, falls through to the cube icon.
	 */
	protected Icon getIconForType(char type)
	{
		Icon icon = null;
		switch (type)
		{
			case DataModelUserObject.DIMENSION:
				icon = m_dimensionIcon;
				break;
			case DataModelUserObject.ATTR:
				icon = m_propertiesIcon;
				break;
			case DataModelUserObject.TIME:
				icon = m_timeIcon;
				break;
			case DataModelUserObject.KEYFIGURE:
				icon = m_measureIcon;
				break;
			case DataModelUserObject.ROOT_KEYF:
				icon = m_keyFiguresGroupIcon;
				break;
			case DataModelUserObject.UNIT:
				icon = m_measureIcon;
				break;
			case DataModelUserObject.INFOOBJ:
				icon = m_memberIcon;
				break;
			default :
				icon = m_cubeIcon;
		}
		return icon;
	}

}
