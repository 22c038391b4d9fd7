package com.ralnoro.analytics.mfg.warranty.coreapi.util.client;

import java.util.List;

/**
 * An ordered tree of arbitrary nodes. A tree either has a root node, or (when built without one)
 * an invisible root whose children are the top-level nodes.
 */
public interface Tree {

	/**
	 * Adds a top-level node: a child of the root, or of the invisible root when there is none.
	 */
	public void add(Object node);

	public void add(Object parent, Object child);

	/**
	 * The root node, or null for a tree built without one.
	 */
	public Object getRoot();

	public int getChildCount(Object parent);

	public Object getChild(Object parent, int index);

	/**
	 * The parent of the node, or null for the root and the top-level nodes of a tree without a
	 * root, and for nodes not in the tree.
	 */
	public Object getParent(Object node);

	/**
	 * The number of nodes, the root included.
	 */
	public int size();

	/**
	 * All nodes in depth-first order, parents before their children, the root first.
	 */
	public List asList();

	/**
	 * All nodes level by level, the root first.
	 */
	public List breadthFirstListing();

	/**
	 * A new tree rooted at the given node, holding its descendants.
	 */
	public Tree subTree(Object node);
}
