package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Thrown when an expression text cannot be split into tokens (an unclosed
 * quote, resource reference or comment, or a character the language does not
 * know).
 */
public class TokenError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int _position;

    public TokenError(final String message, final int position) {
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
