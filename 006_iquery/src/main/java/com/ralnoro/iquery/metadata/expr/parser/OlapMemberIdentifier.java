/*
 * Holds the text of an OLAP member reference found in an expression, tagged as a member
 * identifier.
 */
package com.ralnoro.iquery.metadata.expr.parser;

/**
 * Identifies an OLAP member of an expression, e.g.
 * <code>[Time].[Year].[2024]</code>.
 */
public class OlapMemberIdentifier extends ExpressionIdentifier {

    private final String _memberString;

    public OlapMemberIdentifier(String memberString) {

        super(MEMBER_IDENTIFIER);
        this._memberString = memberString;
    }

    public String getMemberString() {

        return this._memberString;
    }

    /**
     * Returns the member text as given, with no qualifier or brackets added.
     */
    public String toString() {

        return this._memberString;
    }
}
