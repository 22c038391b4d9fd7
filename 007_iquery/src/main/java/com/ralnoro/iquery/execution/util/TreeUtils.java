package com.ralnoro.iquery.execution.util;

import com.ralnoro.storage.olap.TupleElementType;

import java.util.Iterator;
import java.util.List;

/**
 * This is a collection of static utility methods for working with trees.
 */
public class TreeUtils {

    /**
     * This method takes a set of string names and an array of TupleElementType objects
     * associated with those names and either returns a branch of a tree which
     * matches those names or adds that branch to the tree and returns the branch.
     * @param parent the parent node, presumably the root of a tree
     * @param names the array of strings to be "stacked"
     * @param types the array of TupleElementType objects associated with the <b><code>names</code></b>
     * @param offset the offset into both <b><code>names</code></b> and <b><code>types</code></b>
     * @return the last branch
     */
    public static NamedNode addNameNodes(NamedNode parent, String[] names, TupleElementType[] types, int offset) {
        return addNameNodes(parent, names, types, offset, false);
    }

    /**
     * This method takes a set of string names and an array of objects associated with the
     * names and either returns a branch of a tree which matches those names or adds
     * that branch to the tree and returns the branch. The <b><code>useFirstAffinity</code></b>
     * parameter is the "lastAffinity" flag given to every newly created node.
     * @param parent the parent node, presumably the root of a tree
     * @param names the array of strings to be "stacked"
     * @param types the array of TupleElementType objects associated with the <b><code>names</code></b>
     * @param offset the offset into both <b><code>names</code></b> and <b><code>types</code></b>
     * @param useFirstAffinity the "lastAffinity" flag for newly created nodes
     * @return the last branch
     */
    public static NamedNode addNameNodes(
            NamedNode parent,
            String[] names,
            TupleElementType[] types,
            int offset,
            boolean useFirstAffinity) {

        // Preconditions: offset must be less than names.length, and types must be at least as long
        // as names. Existing nodes are reused as they are; only newly created nodes get a type and
        // the lastAffinity flag.
        String name = names[offset];
        NamedNode currentNode = parent.getChild(name);
        if (currentNode == null) {
            // There was no matching node, so add a new one
            currentNode = new NamedNode(name);
            currentNode.setLastAffinity(useFirstAffinity);
            currentNode.setType(types[offset]);
            parent.addChild(currentNode);
        }
        offset++;
        // Recursion ends after the last name. For names {"A","B"} with offset 0, an existing A is
        // reused, B is created under it if missing, and B is returned.
        if (offset == names.length) {
            return currentNode;
        }
        else {
            return TreeUtils.addNameNodes(currentNode, names, types, offset, useFirstAffinity);
        }
    }

    /**
     * This method takes two Trees, the origin Tree and the remote Tree and merges
     * the remote Tree into the origin Tree.
     * @param origin The starting Tree
     * @param remote The remote Tree to merge
     */
    /**
     * Adds the path of names (with their labels and element types) under the parent, reusing the
     * nodes already there. A types array shorter than the names gives its last type to the rest.
     */
    public static NamedNode addNameNodes(NamedNode parent, String[] names, String[] labels, TupleElementType[] types, int offset) {
        String name = names[offset];
        NamedNode currentNode = parent.getChild(name);
        if (currentNode == null) {
            currentNode = new NamedNode(name, labels[offset]);
            currentNode.setType(types[Math.min(offset, types.length - 1)]);
            parent.addChild(currentNode);
        }
        offset++;
        if (offset == names.length) {
            return currentNode;
        }
        return addNameNodes(currentNode, names, labels, types, offset);
    }

    public static void mergeTrees(NamedNode origin, NamedNode remote) {
        // Recursively merge the Remote Tree into the Origin Tree
        List remoteNodes = remote.getChildren();
        Iterator remoteIter = remoteNodes.iterator();
        while (remoteIter.hasNext()) {
            // Get the current remote node
            NamedNode remoteNode = (NamedNode) remoteIter.next();
            // Get a similar root node
            NamedNode originNode = origin.getChild(remoteNode.getName());
            // A missing branch is cloned into origin. The node that addChild returns is then used
            // for the recursion, so remote's children are merged into that node.
            if (originNode == null) {
                // Create a copy and add it to the origin
                originNode = (NamedNode) remoteNode.clone();
                originNode = origin.addChild(originNode);
            }
            // Recursively add the remote children to origin node
            mergeTrees(originNode, remoteNode);
        }
    }

    /**
     * This method takes a "Named Node" Tree and returns the depth of the first child
     * @param node the node to find the depth for
     * @return the depth of the first child given the current Tree
     */
    public static int getFirstChildDepth(NamedNode node) {
        // Only the first child is followed at each level, so a leaf gives 0. A first-child chain
        // root→A→B gives 2 even if a later sibling branch is deeper.
        if (!node.hasChildren()) {
            return 0;
        }
        else {
            List childNodes = node.getChildren();
            NamedNode firstChild = (NamedNode) childNodes.get(0);
            int highestDepth = 1 + getFirstChildDepth(firstChild);

            return highestDepth;
        }
    }
}
