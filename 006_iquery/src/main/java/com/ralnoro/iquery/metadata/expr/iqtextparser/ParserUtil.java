package com.ralnoro.iquery.metadata.expr.iqtextparser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;

import java.util.Map;

/**
 * Entry points of the expression text parser: text to {@link ParsedNode}
 * trees, trees to expression objects, and the rewriting of trees that moves
 * aggregate calls out into markers.
 */
public final class ParserUtil {

    private ParserUtil() {
    }

    public static NodeParser newParser() {
        return new NodeParser();
    }

    /**
     * @see NodeParser#parsePredicate
     */
    public static ParsedNode parsePredicate
        ( final String text, final boolean keepComments, final boolean enableTuples
        , final boolean enableSets, final boolean enableObjRefs ) {
        return newParser().parsePredicate(text, keepComments, enableTuples, enableSets, enableObjRefs);
    }

    /**
     * @see NodeParser#parseCalculation
     */
    public static ParsedNode parseCalculation
        ( final String text, final boolean keepComments, final boolean enableTuples
        , final boolean enableSets, final boolean enableObjRefs ) {
        return newParser().parseCalculation(text, keepComments, enableTuples, enableSets, enableObjRefs);
    }

    /**
     * @see NodeParser#parseFormat
     */
    public static ParsedNode parseFormat
        ( final String text, final boolean keepComments, final boolean enableTuples
        , final boolean enableSets, final boolean enableObjRefs ) {
        return newParser().parseFormat(text, keepComments, enableTuples, enableSets, enableObjRefs);
    }

    /**
     * Builds the expression object of a tree: operators and functions become
     * server function calls of the model's server properties, item references
     * the items they name within the scope.
     */
    public static ExpressionInterface newExpressionInterface
        ( final ParsedNode      node
        , final BusinessModel   model
        , final ResourceScope   scope
        ) throws MetadataException {
        return new FormatterExpressionizer().newExpressionInterface(model, node, false, true, scope);
    }

    /**
     * Replaces each outermost aggregate call of the tree by a placeholder named
     * by the pattern ("{0}" becomes the counter, which starts at counterStart).
     * Each marker (holding the aggregate call) is put in the map with its
     * placeholder, in the order found.
     * @return the tree (the placeholder itself when the root is an aggregate call)
     */
    public static ParsedNode refactorAggParents
        ( final ParsedNode                      node
        , final String                          namePattern
        , final int                             counterStart
        , final Map<ParsedNode, ParsedNode>     markers
        ) {
        if (ParsedNodeUtil.isAggFunction(node)) {
            return createPlaceHolderAndMarker(node, namePattern, counterStart, markers);
        }
        refactorChildren(node, namePattern, new int [ ] { counterStart }, markers);
        return node;
    }

    private static void refactorChildren
        ( final ParsedNode node, final String namePattern, final int [ ] counter
        , final Map<ParsedNode, ParsedNode> markers ) {
        final ParsedNode [ ] children = node.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children [ i ] == null) {
                continue;
            }
            if (ParsedNodeUtil.isAggFunction(children [ i ])) {
                children [ i ] = createPlaceHolderAndMarker(children [ i ], namePattern, counter [ 0 ]++, markers);
            }
            else {
                refactorChildren(children [ i ], namePattern, counter, markers);
            }
        }
    }

    /**
     * Wraps the node in a marker and makes the placeholder that stands for it
     * in a tree. Both carry the name (the pattern with "{0}" replaced by the
     * counter) as their first keyword; the placeholder's text is that name.
     * @param markers where the marker is put with its placeholder (may be null)
     * @return the placeholder
     */
    public static ParsedNode createPlaceHolderAndMarker
        ( final ParsedNode                      node
        , final String                          namePattern
        , final int                             counter
        , final Map<ParsedNode, ParsedNode>     markers
        ) {
        final String name = namePattern.replace("{0}", String.valueOf(counter)); //$NON-NLS-1$
        final ParsedNode marker      = new ParsedNode(ParsedNode.MARKER, new Object [ ] { name }, node);
        final ParsedNode placeholder = new ParsedNode(ParsedNode.PLACEHOLDER, new Object [ ] { name });
        if (markers != null) {
            markers.put(marker, placeholder);
        }
        return placeholder;
    }
}
