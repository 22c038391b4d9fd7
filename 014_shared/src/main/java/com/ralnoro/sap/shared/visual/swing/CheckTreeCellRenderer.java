package com.ralnoro.sap.shared.visual.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws a tri-state check box (checked, unchecked, partial) in front of the output of a label
 * renderer, for the CheckTreeNode nodes of a CheckTree. Other nodes get the label only.
 */
public class CheckTreeCellRenderer extends JPanel implements TreeCellRenderer {

    private final CheckTree m_tree;
    private final TreeCellRenderer m_labelRenderer;
    private final CheckBox m_check = new CheckBox();

    public CheckTreeCellRenderer(CheckTree tree) {
        this(tree, new DefaultTreeCellRenderer());
    }

    public CheckTreeCellRenderer(CheckTree tree, TreeCellRenderer labelRenderer) {
        super(new BorderLayout());
        m_tree = tree;
        m_labelRenderer = (labelRenderer != null) ? labelRenderer : new DefaultTreeCellRenderer();
        m_check.setOpaque(false);
        setOpaque(false);
    }

    /** @return the check box, so an editor can tell a click on it from a click on the label. */
    CheckBox getCheckBox() {
        return m_check;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        removeAll();
        Component label = m_labelRenderer.getTreeCellRendererComponent(tree, value, selected,
                expanded, leaf, row, hasFocus);
        if (value instanceof CheckTreeNode) {
            CheckTreeNode node = (CheckTreeNode)value;
            m_check.setSelected(node.isSelected());
            m_check.setPartial(node.isSelected() && node.isPartial());
            m_check.setEnabled(node.isEnabled() && m_tree.isEnabled());
            add(m_check, BorderLayout.WEST);
        }
        add(label, BorderLayout.CENTER);
        return this;
    }
}
