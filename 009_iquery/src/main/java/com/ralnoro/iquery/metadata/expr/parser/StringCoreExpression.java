package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPStringExpressionUtil;

/**
 * Class containing static methods used to return basic information about expressions.  
 *
 */
public class StringCoreExpression {
    
    /**
     * Retrieve a String representation of an expression that displays all descriptive names of physical business model references.
     * 
     * @param   expr ExpressionInterface from which to get a readable text representation
     * @return  String representation of the expression
     */
    public static String getReadableText(ExpressionInterface expr) throws MetadataException {
        // All rendering is delegated to OLAPStringExpressionUtil. This class adds no handling, so
        // any MetadataException reaches the caller unchanged.
        return OLAPStringExpressionUtil.getReadableText(expr);
    }

}
