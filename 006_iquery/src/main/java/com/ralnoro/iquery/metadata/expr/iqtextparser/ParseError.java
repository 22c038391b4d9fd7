package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Thrown when the tokens of an expression text do not form a valid expression
 * (an unexpected token, a missing closing parenthesis, an incomplete clause).
 */
public class ParseError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int _position;

    public ParseError(final String message, final int position) {
        super(message);
        this._position = position;
    }

    /**
     * @return the character offset in the text where the error was found
     */
    public int getPosition() {
        return this._position;
    }
}
