package com.ralnoro.sap.shared.visual.swing;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Editor of a CheckTree: a mouse click on the check box of an enabled CheckTreeNode toggles the
 * node (its children and ancestors follow when the node propagates). Nothing is ever edited in
 * place, so the editor stops right away and the node keeps its user object.
 */
public class CheckTreeCellEditor extends AbstractCellEditor implements TreeCellEditor {

    private final CheckTree m_tree;
    private final CheckTreeCellRenderer m_renderer;
    private Object m_value;

    public CheckTreeCellEditor(CheckTree tree) {
        this(tree, null);
    }

    public CheckTreeCellEditor(CheckTree tree, TreeCellRenderer labelRenderer) {
        m_tree = tree;
        m_renderer = new CheckTreeCellRenderer(tree, labelRenderer);
    }

    /**
     * A click toggles the node when it hits the check box of an enabled CheckTreeNode; the click
     * never starts an editing session.
     */
    public boolean isCellEditable(EventObject event) {
        if (!(event instanceof MouseEvent) || !m_tree.isEditable())
            return false;
        MouseEvent me = (MouseEvent)event;
        TreePath path = m_tree.getPathForLocation(me.getX(), me.getY());
        if (path == null || !(path.getLastPathComponent() instanceof CheckTreeNode))
            return false;
        CheckTreeNode node = (CheckTreeNode)path.getLastPathComponent();
        java.awt.Rectangle bounds = m_tree.getPathBounds(path);
        int checkWidth = m_renderer.getCheckBox().getPreferredSize().width;
        if (node.isEnabled() && bounds != null && me.getX() < bounds.x + checkWidth) {
            toggle(node);
        }
        return false;
    }

    /** Flips the node's check mark and tells the tree's model. */
    public void toggle(CheckTreeNode node) {
        node.setSelected(!node.isSelected());
        if (m_tree.getModel() instanceof DefaultTreeModel)
            ((DefaultTreeModel)m_tree.getModel()).nodeChanged(node);
        m_tree.repaint();
    }

    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected,
            boolean expanded, boolean leaf, int row) {
        m_value = value;
        return m_renderer.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
    }

    public Object getCellEditorValue() {
        return (m_value instanceof CheckTreeNode) ? ((CheckTreeNode)m_value).getUserObject() : m_value;
    }
}
