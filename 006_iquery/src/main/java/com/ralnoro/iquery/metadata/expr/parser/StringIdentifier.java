package com.ralnoro.iquery.metadata.expr.parser;

/**
 * Identifies plain expression text (operators, functions, literals) between
 * the resources of an expression.
 */
public class StringIdentifier extends ExpressionIdentifier {

    private final StringBuffer _string;

    public StringIdentifier(String string) {

        super(STRING_IDENTIFIER);
        this._string = new StringBuffer(string);
    }

    public String getString() {

        return this._string.toString();
    }

    /***************************************************************************
     * Adds text that follows this text directly
     */
    public void append(String string) {

        this._string.append(string);
    }

    public String toString() {

        return getString();
    }
}
