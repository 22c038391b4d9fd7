/*
 * A JTree of CheckTreeNode items whose check marks are drawn and edited through wrapping renderer
 * and editor classes. Pressing space on the focused tree runs an action that flips the lead node's
 * selected state and tells the model the node changed. The typed space character is swallowed, so
 * the key press is handled only through that binding.
 */
package com.ralnoro.sap.shared.visual.swing;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CheckTree extends JTree {

    public CheckTree(CheckTreeNode root) {
        super(root);
        setLargeModel(true);
        // Calls super directly because the overridden setCellRenderer below would wrap this
        // renderer in a second CheckTreeCellRenderer.
        super.setCellRenderer(new CheckTreeCellRenderer(this));
        setCellEditor(new CheckTreeCellEditor(this));
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "CheckTreeNodeAction");
        getActionMap().put("CheckTreeNodeAction", new CheckMarkTreeNodeAction());
        // With single selection the lead path is the only selected node, so the space action
        // toggles exactly one node.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    protected void processKeyEvent(KeyEvent event) {
        // Only the KEY_TYPED event is dropped; the VK_SPACE press still reaches the key binding
        // set in the constructor.
        if ((event.getID() == KeyEvent.KEY_TYPED) && (event.getKeyChar() == ' ')) {
            event.consume();
        } else {
            super.processKeyEvent(event);
        }
    }

    public final CheckTreeNode getRoot() {
        // Assumes the model's root is a CheckTreeNode; another root type throws ClassCastException
        // here.
        return (CheckTreeNode)getModel().getRoot();
    }

    public void setCellRenderer(TreeCellRenderer renderer) {
        // Any renderer passed in is wrapped, so getCellRenderer returns the wrapper, not the given
        // object.
        super.setCellRenderer(new CheckTreeCellRenderer(this, renderer));
    }

    public void setEditorRenderer(TreeCellRenderer renderer) {
        super.setCellEditor(new CheckTreeCellEditor(this, renderer));
    }

    protected static class CheckMarkTreeNodeAction extends AbstractAction {
        public void actionPerformed(ActionEvent event) {
            if (!(event.getSource() instanceof CheckTree))
                return;
            CheckTree check_tree = (CheckTree)event.getSource();
            // Toggling only happens on editable trees and enabled nodes. The casts below need a
            // DefaultTreeModel and CheckTreeNode nodes.
            if (check_tree.isEditable()) {
                TreePath lead_path = check_tree.getLeadSelectionPath();
                if (lead_path == null)
                    return;
                CheckTreeNode selected_tree_node = (CheckTreeNode)lead_path.getLastPathComponent();
                if (!selected_tree_node.isEnabled())
                    return;
                // setSelected may push the new value down to children and recompute the ancestors'
                // selected and partial flags.
                selected_tree_node.setSelected(!selected_tree_node.isSelected());
                ((DefaultTreeModel)check_tree.getModel()).nodeChanged(selected_tree_node);
            }
        }
    }

}
