package com.ralnoro.analytics.mfg.warranty.coreapi.util.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Tree kept as a map from each node to the ordered list of its children. Nodes are matched by
 * equals/hashCode.
 */
public class HashTree implements Tree, Serializable {
	private static final long serialVersionUID = 16448L;

	/** Key under which the children of the invisible root are kept. */
	private static final String NO_ROOT = "HashTree.noRoot";

	private Object _root;
	private Map<Object, List<Object>> _children = new HashMap<Object, List<Object>>();

	public HashTree() {
	}

	public HashTree(Object root) {
		_root = root;
	}

	public void add(Object node) {
		add(_root, node);
	}

	public void add(Object parent, Object child) {
		Object key = keyOf(parent);
		List<Object> kids = _children.get(key);
		if (kids == null) {
			kids = new ArrayList<Object>();
			_children.put(key, kids);
		}
		kids.add(child);
	}

	public Object getRoot() {
		return _root;
	}

	public int getChildCount(Object parent) {
		return childrenOf(parent).size();
	}

	public Object getChild(Object parent, int index) {
		return childrenOf(parent).get(index);
	}

	public Object getParent(Object node) {
		for (Map.Entry<Object, List<Object>> e : _children.entrySet()) {
			if (e.getValue().contains(node)) {
				return NO_ROOT.equals(e.getKey()) ? null : e.getKey();
			}
		}
		return null;
	}

	public int size() {
		return asList().size();
	}

	public List asList() {
		List<Object> result = new ArrayList<Object>();
		if (_root != null) {
			result.add(_root);
		}
		addDepthFirst(_root, result);
		return result;
	}

	public List breadthFirstListing() {
		List<Object> result = new ArrayList<Object>();
		LinkedList<Object> pending = new LinkedList<Object>();
		if (_root != null) {
			result.add(_root);
		}
		pending.addAll(childrenOf(_root));
		while (!pending.isEmpty()) {
			Object node = pending.removeFirst();
			result.add(node);
			pending.addAll(childrenOf(node));
		}
		return result;
	}

	public Tree subTree(Object node) {
		HashTree sub = new HashTree(node);
		copyChildren(node, sub);
		return sub;
	}

	private void copyChildren(Object parent, HashTree target) {
		for (Object child : childrenOf(parent)) {
			target.add(parent, child);
			copyChildren(child, target);
		}
	}

	private void addDepthFirst(Object parent, List<Object> result) {
		for (Object child : childrenOf(parent)) {
			result.add(child);
			addDepthFirst(child, result);
		}
	}

	private List<Object> childrenOf(Object parent) {
		List<Object> kids = _children.get(keyOf(parent));
		return kids == null ? Collections.emptyList() : kids;
	}

	private static Object keyOf(Object node) {
		return node == null ? NO_ROOT : node;
	}
}
