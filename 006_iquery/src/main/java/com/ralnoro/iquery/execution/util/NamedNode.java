package com.ralnoro.iquery.execution.util;

import com.ralnoro.storage.olap.TupleElementType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a tree of tuple element names: each path from the root to a leaf is one tuple of an
 * axis, in the order the tuples were added. {@link #updateLeafCount(int)} numbers the leaves
 * (their offset on the axis) and counts the leaves under each node.
 */
public class NamedNode implements Cloneable {

    private final String _name;
    private final String _label;
    private TupleElementType _type;
    private boolean _lastAffinity = false;
    private NamedNode _parent;
    private Map<String, NamedNode> _children = new LinkedHashMap<String, NamedNode>();
    private int _leafCount = 0;
    private int _leafOffset = 0;

    public NamedNode(String name) {
        this(name, name);
    }

    public NamedNode(String name, String label) {
        _name = name;
        _label = label;
    }

    public String getName() {
        return _name;
    }

    public String getLabel() {
        return _label;
    }

    public TupleElementType getType() {
        return _type;
    }

    public void setType(TupleElementType type) {
        _type = type;
    }

    /**
     * @param lastAffinity true when the node was added for the last occurrence of its name rather
     * than the first (kept with the node).
     */
    public void setLastAffinity(boolean lastAffinity) {
        _lastAffinity = lastAffinity;
    }

    public NamedNode getParent() {
        return _parent;
    }

    public NamedNode getChild(String name) {
        return _children.get(name);
    }

    /**
     * Adds the node as the last child, unless a child of that name is there already.
     * @return the child of that name.
     */
    public NamedNode addChild(NamedNode child) {
        NamedNode existing = _children.get(child.getName());
        if (existing != null) {
            return existing;
        }
        child._parent = this;
        _children.put(child.getName(), child);
        return child;
    }

    public List<NamedNode> getChildren() {
        return new ArrayList<NamedNode>(_children.values());
    }

    public boolean hasChildren() {
        return !_children.isEmpty();
    }

    /** @return the number of leaves under this node (1 for a leaf), as of the last updateLeafCount. */
    public int getLeafCount() {
        return _leafCount;
    }

    /** @return the offset of the first leaf under this node, as of the last updateLeafCount. */
    public int getLeafOffset() {
        return _leafOffset;
    }

    public NamedNode getLastLeaf() {
        NamedNode node = this;
        while (node.hasChildren()) {
            List<NamedNode> children = node.getChildren();
            node = children.get(children.size() - 1);
        }
        return node;
    }

    /**
     * Follows the names from this node down.
     * @return the node reached, or null when a name is not in the tree.
     */
    public NamedNode getLeaf(String[] names) {
        NamedNode node = this;
        for (int i = 0; i < names.length && node != null; i++) {
            node = node.getChild(names[i]);
        }
        return node;
    }

    /**
     * Numbers the leaves under this node from the given offset on, in tree order.
     * @return the offset after the last leaf.
     */
    public int updateLeafCount(int offset) {
        _leafOffset = offset;
        if (_children.isEmpty()) {
            _leafCount = 1;
            return offset + 1;
        }
        int next = offset;
        for (NamedNode child : _children.values()) {
            next = child.updateLeafCount(next);
        }
        _leafCount = next - offset;
        return next;
    }

    /** A copy of this node without parent and children. */
    @Override
    public Object clone() {
        NamedNode copy = new NamedNode(_name, _label);
        copy._type = _type;
        copy._lastAffinity = _lastAffinity;
        return copy;
    }

    @Override
    public String toString() {
        return _name;
    }
}
