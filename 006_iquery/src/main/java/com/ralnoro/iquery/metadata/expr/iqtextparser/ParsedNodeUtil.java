package com.ralnoro.iquery.metadata.expr.iqtextparser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSourceTable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Questions about and changes to {@link ParsedNode} trees.
 */
public final class ParsedNodeUtil {

    private ParsedNodeUtil() {
    }

    /**
     * @return true when the node is an aggregate function call (SUM(x), COUNT(DISTINCT x), ...)
     */
    public static boolean isAggFunction(final ParsedNode node) {
        final int type = node.getType();
        return type == ParsedNode.AGGREGATE || type == ParsedNode.AGGREGATE_ALL || type == ParsedNode.AGGREGATE_DISTINCT;
    }

    /**
     * @return true when a node below this one is an aggregate function call
     */
    public static boolean containsAggFunction(final ParsedNode node) {
        for (final ParsedNode child : node.getChildren()) {
            if (child != null && (isAggFunction(child) || containsAggFunction(child))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return each aggregate function call of the tree with its parent (null for the root), in source order
     */
    public static Map<ParsedNode, ParsedNode> getAggregateReferences(final ParsedNode node) {
        final Map<ParsedNode, ParsedNode> found = new LinkedHashMap<>();
        collect(node, null, true, found);
        return found;
    }

    /**
     * @return each item reference (&lt;&lt;id&gt;&gt;) of the tree with its parent (null for the root), in source order
     */
    public static Map<ParsedNode, ParsedNode> getResourceReferences(final ParsedNode node) {
        final Map<ParsedNode, ParsedNode> found = new LinkedHashMap<>();
        collect(node, null, false, found);
        return found;
    }

    private static void collect
        ( final ParsedNode node, final ParsedNode parent, final boolean aggregates
        , final Map<ParsedNode, ParsedNode> found ) {
        if (node == null) {
            return;
        }
        if (aggregates ? isAggFunction(node) : node.getType() == ParsedNode.RESOURCE) {
            found.put(node, parent);
        }
        for (final ParsedNode child : node.getChildren()) {
            collect(child, node, aggregates, found);
        }
    }

    /**
     * Turns the plain names of the trees into references to the columns of the
     * table (<code>age</code> becomes <code>&lt;&lt;tableID.age&gt;&gt;</code>),
     * in place; a name at the root of a tree is replaced in the array.
     */
    public static void replaceResources
        ( final ParsedNode [ ]      nodes
        , final BusinessModel       model
        , final DataSourceTable     table
        , final NodeParser          parser
        ) throws MetadataException {
        final String tableID = table.getID();
        for (int i = 0; i < nodes.length; i++) {
            nodes [ i ] = replaceNames(nodes [ i ], tableID);
        }
    }

    private static ParsedNode replaceNames(final ParsedNode node, final String tableID) {
        if (node == null) {
            return null;
        }
        if (node.getType() == ParsedNode.VARIABLE) {
            return NodeParser.resource("", tableID + '.' + node.getKeywords() [ 0 ]); //$NON-NLS-1$
        }
        final ParsedNode [ ] children = node.getChildren();
        for (int i = 0; i < children.length; i++) {
            children [ i ] = replaceNames(children [ i ], tableID);
        }
        return node;
    }
}
