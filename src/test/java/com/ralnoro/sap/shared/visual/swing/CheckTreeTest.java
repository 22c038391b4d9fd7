/*
 * Tests the three-state check marks of CheckTree. Toggling a node through the cell editor sets its
 * whole subtree and then recomputes each ancestor: selected when any child is, partial when not
 * all are. The renderer shows the partial state, and the space key action ignores a disabled node.
 */
package com.ralnoro.sap.shared.visual.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

class CheckTreeTest
{
	@Test
	void triStateCheckMarks()
	{
		CheckTreeNode root = new CheckTreeNode("root", false);
		CheckTreeNode a = new CheckTreeNode("a", false);
		CheckTreeNode b = new CheckTreeNode("b", false);
		CheckTreeNode a1 = new CheckTreeNode("a1", false);
		root.add(a);
		root.add(b);
		a.add(a1);
		CheckTree tree = new CheckTree(root);
		// The tree is given a model over the same root, and the cell editor used below exists once
		// the tree is editable.
		tree.setModel(new DefaultTreeModel(root));
		tree.setEditable(true);
		CheckTreeCellEditor editor = (CheckTreeCellEditor)tree.getCellEditor();

		// a1 is a's only child, so a becomes fully selected; root is selected but partial because
		// b is not.
		editor.toggle(a1);
		assertTrue(a.isSelected() && !a.isPartial());
		assertTrue(root.isSelected() && root.isPartial());

		// With both children selected, root is no longer partial.
		editor.toggle(b);
		assertTrue(root.isSelected() && !root.isPartial());

		// Toggling a fully selected root clears every node below it.
		editor.toggle(root);
		assertFalse(a.isSelected() || a1.isSelected() || b.isSelected());

		CheckTreeCellRenderer renderer = (CheckTreeCellRenderer)tree.getCellRenderer();
		a.setSelected(true);
		// With a selected and b not, the renderer's check box for root shows the partial state.
		renderer.getTreeCellRendererComponent(tree, root, false, true, false, 0, false);
		assertTrue(renderer.getCheckBox().getPartial());

		// the space key action leaves a disabled node and its family as they are
		a.setSelected(false);
		a.setEnabled(false);
		tree.setSelectionPath(new TreePath(a.getPath()));
		// The action works on the selected node; because a is disabled, neither a, its child nor
		// root changes.
		tree.getActionMap().get("CheckTreeNodeAction").actionPerformed(new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null));
		assertFalse(a.isSelected() || a1.isSelected() || root.isSelected());
	}
}
