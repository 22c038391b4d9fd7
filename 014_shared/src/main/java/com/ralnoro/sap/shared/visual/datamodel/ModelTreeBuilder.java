/*
 * Turns a flat list of BWDataModelItemDescriptor into a tree: a root, an optional key-figures
 * group placed first, then dimension nodes with info objects and their attributes beneath.
 * Grouping compares each row only with the previous one, so rows must arrive ordered by dimension,
 * then info object, then attribute, or duplicate group nodes appear. Both public builders share
 * createTree and differ only in the node class that createNode produces.
 */
package com.ralnoro.sap.shared.visual.datamodel;

import com.ralnoro.sap.shared.descriptor.BWDataModelItemDescriptor;
import com.ralnoro.sap.shared.visual.swing.CheckTreeNode;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class ModelTreeBuilder
{
	public CheckTreeNode buildCheckTree(List datamodel, String rootname, String rootdesc)
	{
		// The cast holds because, with isCheckTree true, createNode builds every node as a
		// CheckTreeNode, the root included.
		return (CheckTreeNode)createTree(datamodel, rootname, rootdesc, true);
	}
	
	public DefaultMutableTreeNode buildTree(List datamodel, 
                                          String rootname, 
                                          String rootdesc)
	{
		return createTree(datamodel, rootname, rootdesc, false);
	}

  private DefaultMutableTreeNode createTree(List datamodel, 
                                            String rootname, 
                                            String rootdesc, 
                                            boolean isCheckTree)
	{
		DefaultMutableTreeNode keyfnode = null;
		DefaultMutableTreeNode dimnode = null;
		DefaultMutableTreeNode infonode = null;
		// These hold the dimension, info object and attribute of the previous row, so a new node
		// is created only when a value changes.
		String dim = "";
		String infoobj = "";
		String attr = "";
	
		int cnt = datamodel.size();
		
		// The root gets type 'X', which is none of the DataModelUserObject constants, so it
		// renders with the cube icon.
		DefaultMutableTreeNode root = createNode(new DataModelUserObject(rootname, rootdesc, 'X'), isCheckTree);
		for (int i = 0; i < cnt; i++)
		{
			BWDataModelItemDescriptor dmis = (BWDataModelItemDescriptor) datamodel.get(i);
			// Rows with an empty dimension are key figures and go under one shared group node,
			// created on first use.
			if (dmis.getDimension().length() == 0)
			{
				if (keyfnode == null)
				{
					keyfnode = createNode(new DataModelUserObject("1KYFNM", "Key Figures", DataModelUserObject.ROOT_KEYF), isCheckTree);
					// Inserting at index 0 keeps the key-figures group first even when dimension
					// nodes were added earlier.
					root.insert(keyfnode, 0);
				}
				keyfnode.add(createNode(new DataModelUserObject(dmis.getInfoObject(), dmis.getText(), DataModelUserObject.KEYFIGURE, dmis), isCheckTree));
			} else
			{
				// For example, rows (D1, IO1, A), (D1, IO1, B), (D2, IO1, "") give D1 holding IO1
				// with A and B, then D2 holding its own IO1.
				if (!dim.equals(dmis.getDimension()))
				{
					dimnode = createNode(new DataModelUserObject(dmis.getDimension(), dmis.getDimensionText(), DataModelUserObject.DIMENSION), isCheckTree);
					root.add(dimnode);
					dim = dmis.getDimension();
					// Clearing the trackers lets the same info object or attribute appear again
					// under a new dimension.
					infoobj = "";
					attr = "";
				}

				if (!infoobj.equals(dmis.getInfoObject()))
				{
					char type = DataModelUserObject.INFOOBJ;
					if (dmis.getType().equals("TIM"))
						type = DataModelUserObject.TIME;
					else if (dmis.getType().equals("UNI"))
						type = DataModelUserObject.UNIT;
						
					infonode = createNode(new DataModelUserObject(dmis.getInfoObject(), dmis.getText(), type, dmis), isCheckTree);
					// dimnode is set by this point, because any non-empty dimension differs from
					// the initial "" and creates a node above.
					dimnode.add(infonode);
					infoobj = dmis.getInfoObject();
					attr = ""; // reset attribute for multiple infoobj
				}

				if (!attr.equals(dmis.getAttribute()))
				{
					// An empty attribute adds no node, but it is still recorded as the last
					// attribute seen.
					if (dmis.getAttribute().length() > 0)
					{
						DataModelUserObject duo = new DataModelUserObject(dmis.getAttribute(), dmis.getAttributeText(), DataModelUserObject.ATTR, dmis);
						DefaultMutableTreeNode dmtn = createNode(duo, isCheckTree);
						infonode.add(dmtn);
					}
					attr = dmis.getAttribute();
				}
			}
		}
		return root;
	}
  
  private final DefaultMutableTreeNode createNode(DataModelUserObject obj, boolean isCheckTree)
  {
    return isCheckTree ? new CheckTreeNode(obj) : new DefaultMutableTreeNode(obj);
  }
}
