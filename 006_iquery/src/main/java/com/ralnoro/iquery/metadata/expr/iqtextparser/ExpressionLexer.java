/*
 * Turns an expression text into a list of tokens that always ends with one END token. tokenize
 * makes a new lexer for each text. run then alternates between skipping blanks and comments and
 * reading one token. Every method moves the shared read position _index forward. next picks the
 * kind of token by testing the current characters in a fixed order. Each TokenError carries the
 * position where the bad token or comment began.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an expression text into tokens: numbers, quoted strings (with an
 * optional type suffix such as 'd' or 'dt'), names, item references
 * (<code>&lt;&lt;id&gt;&gt;</code>, <code>prompt::&lt;&lt;id&gt;&gt;</code>,
 * <code>physical::&lt;&lt;table.column&gt;&gt;</code>), OLAP member
 * references (<code>[D].[H].[M]</code>) and operators. Comments
 * (<code>/* ... *&#47;</code>) and white space are skipped.
 */
final class ExpressionLexer {

    enum Kind { NUMBER, STRING, NAME, RESOURCE, MEMBER, OPERATOR, END }

    /** A token of the text: its kind, its text and where it starts. */
    static final class Token {
        final Kind      kind;
        final String    text;
        /**
         * The index in the text where the token begins. For a qualified resource this is the start
         * of the qualifier, not of "<<".
         */
        final int       position;
        /** the quote character of a STRING, or the qualifier of a RESOURCE ("" for none) */
        final String    extra;

        Token(final Kind kind, final String text, final int position, final String extra) {
            this.kind     = kind;
            this.text     = text;
            this.position = position;
            this.extra    = extra;
        }

        boolean isOperator(final String op) {
            return this.kind == Kind.OPERATOR && this.text.equals(op);
        }

        /**
         * Keywords are NAME tokens compared without regard to case; operators must match exactly.
         */
        boolean isKeyword(final String word) {
            return this.kind == Kind.NAME && this.text.equalsIgnoreCase(word);
        }

        @Override
        public String toString() {
            return this.kind == Kind.END ? "<end>" : this.text; //$NON-NLS-1$
        }
    }

    /**
     * next takes the first entry that matches, so two-character operators are listed before their
     * one-character prefixes. For example, "<=" yields one token and not "<" followed by "=".
     */
    private static final String [ ] OPERATORS =
        { "**", "||", "<>", "<=", ">=", "^=", "~=", "!=", "::" //$NON-NLS-1$
        , "=", "<", ">", "+", "-", "*", "/", "(", ")", ",", ":", "^", "~", "|", "&", "{", "}" }; //$NON-NLS-1$

    /**
     * "dt" comes before "d" so it is tried first. A suffix counts only when no letter, digit or
     * underscore follows it, so in 'a'date nothing is taken as a suffix.
     */
    private static final String [ ] STRING_SUFFIXES = { "dt", "d", "t", "n", "x" }; //$NON-NLS-1$

    private final String _text;
    private int          _index;

    private ExpressionLexer(final String text) {
        this._text = text;
    }

    /**
     * @throws TokenError when the text cannot be split into tokens
     */
    static List<Token> tokenize(final String text) {
        return new ExpressionLexer(text).run();
    }

    private List<Token> run() {
        final List<Token> tokens = new ArrayList<>();
        while (true) {
            skipBlanksAndComments();
            if (this._index >= this._text.length()) {
                // The END token sits at the length of the text, so errors reported at the end have
                // a valid position.
                tokens.add(new Token(Kind.END, "", this._index, "")); //$NON-NLS-1$ //$NON-NLS-2$
                return tokens;
            }
            tokens.add(next());
        }
    }

    private void skipBlanksAndComments() {
        while (this._index < this._text.length()) {
            final char c = this._text.charAt(this._index);
            if (Character.isWhitespace(c)) {
                this._index++;
            }
            else if (this._text.startsWith("/*", this._index)) { //$NON-NLS-1$
                final int end = this._text.indexOf("*/", this._index + 2); //$NON-NLS-1$
                if (end < 0) {
                    throw new TokenError(Messages.format("Lexer.UnclosedComment.fmt.txt", this._index), this._index); //$NON-NLS-1$
                }
                this._index = end + 2;
            }
            else {
                return;
            }
        }
    }

    private Token next() {
        final int  start = this._index;
        final char c     = this._text.charAt(start);
        if (c == '\'' || c == '"') {
            return quoted(c);
        }
        // A bare "<<" is tested before the qualified forms and gets an empty qualifier.
        if (this._text.startsWith("<<", start)) { //$NON-NLS-1$
            return resource(start, ""); //$NON-NLS-1$
        }
        for (final String qualifier : new String [ ] { "prompt", "physical" }) { //$NON-NLS-1$ //$NON-NLS-2$
            // The comparison ignores case and covers the qualifier plus "::<<", so "PROMPT::<<x>>"
            // matches too.
            if (this._text.regionMatches(true, start, qualifier + "::<<", 0, qualifier.length() + 4)) { //$NON-NLS-1$
                // Skips the qualifier and "::" so that _index rests on "<<", as resource expects.
                // start still marks the qualifier, whose text keeps its original case.
                this._index += qualifier.length() + 2;
                return resource(start, this._text.substring(start, start + qualifier.length()));
            }
        }
        if (c == '[') {
            return member(start);
        }
        // A number may start with a dot when a digit follows, as in ".5". A lone "." is not an
        // operator, so it ends in the invalid-character error.
        if (Character.isDigit(c) || (c == '.' && start + 1 < this._text.length() && Character.isDigit(this._text.charAt(start + 1)))) {
            return number(start);
        }
        if (Character.isLetter(c) || c == '_') {
            return name(start);
        }
        for (final String op : OPERATORS) {
            if (this._text.startsWith(op, start)) {
                this._index += op.length();
                return new Token(Kind.OPERATOR, op, start, ""); //$NON-NLS-1$
            }
        }
        throw new TokenError(Messages.format("Lexer.InvalidCharacter.fmt.txt", start, String.valueOf(c)), start); //$NON-NLS-1$
    }

    /** A quoted string; a doubled quote stands for one quote. The token text is the unquoted content. */
    private Token quoted(final char quote) {
        final int start = this._index;
        final StringBuilder content = new StringBuilder();
        int i = start + 1;
        while (true) {
            if (i >= this._text.length()) {
                throw new TokenError(Messages.format("Lexer.UnclosedQuote.fmt.txt", start, this._text.substring(start)), start); //$NON-NLS-1$
            }
            final char c = this._text.charAt(i);
            if (c == quote) {
                if (i + 1 < this._text.length() && this._text.charAt(i + 1) == quote) {
                    // A doubled quote inside the string stands for one quote, so 'it''s' gives the
                    // content it's.
                    content.append(quote);
                    i += 2;
                    continue;
                }
                i++;
                break;
            }
            content.append(c);
            i++;
        }
        this._index = i;
        String suffix = ""; //$NON-NLS-1$
        for (final String s : STRING_SUFFIXES) {
            final int end = i + s.length();
            if (this._text.regionMatches(true, i, s, 0, s.length())
                    && (end >= this._text.length() || !Character.isLetterOrDigit(this._text.charAt(end)) && this._text.charAt(end) != '_')) {
                suffix = this._text.substring(i, end);
                this._index = end;
                break;
            }
        }
        // extra holds the quote character followed by the suffix as written, so 'abc'DT gives the
        // text abc and the extra 'DT.
        return new Token(Kind.STRING, content.toString(), start, quote + suffix);
    }

    private Token resource(final int start, final String qualifier) {
        final int open = this._index;
        // The first ">>" after the opening "<<" closes the reference. The token text is what lies
        // between them, so "<<a.b>>" gives a.b.
        final int end  = this._text.indexOf(">>", open + 2); //$NON-NLS-1$
        if (end < 0) {
            throw new TokenError(Messages.format("Lexer.UnclosedResource.fmt.txt", start), start); //$NON-NLS-1$
        }
        this._index = end + 2;
        return new Token(Kind.RESOURCE, this._text.substring(open + 2, end), start, qualifier);
    }

    /** One or more bracketed parts joined by dots: [D].[H].[M] */
    private Token member(final int start) {
        int i = start;
        while (true) {
            final int close = this._text.indexOf(']', i);
            if (close < 0) {
                throw new TokenError(Messages.format("Lexer.UnclosedMember.fmt.txt", start), start); //$NON-NLS-1$
            }
            i = close + 1;
            // The scan continues only when ".[" follows a closing bracket. i++ steps over the dot
            // so that the next search finds the bracket that closes the next part. For example,
            // [D].[H].[M] is one token, while [D] .[H] stops after [D].
            if (this._text.startsWith(".[", i)) { //$NON-NLS-1$
                i++;
                continue;
            }
            break;
        }
        this._index = i;
        return new Token(Kind.MEMBER, this._text.substring(start, i), start, ""); //$NON-NLS-1$
    }

    private Token number(final int start) {
        int i = start;
        while (i < this._text.length() && Character.isDigit(this._text.charAt(i))) {
            i++;
        }
        // A fractional part is optional, and "1." is also taken as a number.
        if (i < this._text.length() && this._text.charAt(i) == '.') {
            i++;
            while (i < this._text.length() && Character.isDigit(this._text.charAt(i))) {
                i++;
            }
        }
        if (i < this._text.length() && (this._text.charAt(i) == 'e' || this._text.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < this._text.length() && (this._text.charAt(j) == '+' || this._text.charAt(j) == '-')) {
                j++;
            }
            // An exponent is taken only when a digit follows the e and its optional sign. So
            // "2.5E-3" is one number, but "1e" gives NUMBER 1 followed by NAME e.
            if (j < this._text.length() && Character.isDigit(this._text.charAt(j))) {
                i = j;
                while (i < this._text.length() && Character.isDigit(this._text.charAt(i))) {
                    i++;
                }
            }
        }
        this._index = i;
        return new Token(Kind.NUMBER, this._text.substring(start, i), start, ""); //$NON-NLS-1$
    }

    /** A name; dots join the parts of a qualified name (alias.column). */
    private Token name(final int start) {
        int i = start;
        while (i < this._text.length()) {
            final char c = this._text.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_') {
                i++;
            }
            else if (c == '.' && i + 1 < this._text.length()
                    && (Character.isLetter(this._text.charAt(i + 1)) || this._text.charAt(i + 1) == '_')) {
                i++;
            }
            else {
                break;
            }
        }
        this._index = i;
        return new Token(Kind.NAME, this._text.substring(start, i), start, ""); //$NON-NLS-1$
    }
}
