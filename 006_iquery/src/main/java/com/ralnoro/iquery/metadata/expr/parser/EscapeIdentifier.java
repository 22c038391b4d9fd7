package com.ralnoro.iquery.metadata.expr.parser;

/**
 * Identifies an escape of an expression, <code>&lt;!-- text --&gt;</code>:
 * text passed on as it stands, without looking for resources in it.
 */
public class EscapeIdentifier extends ExpressionIdentifier {

    private final String _escapeString;

    public EscapeIdentifier(String escapeString) {

        super(ESCAPE_IDENTIFIER);
        this._escapeString = escapeString;
    }

    public static EscapeIdentifier getInstance(String escapeString) {

        return new EscapeIdentifier(escapeString);
    }

    public String getEscapeString() {

        return this._escapeString;
    }

    public String toString() {

        return "<!--" + this._escapeString + "-->";
    }
}
