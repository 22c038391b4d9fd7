/*
 * Parses expression text into a ParsedNode tree by recursive descent, one method per grammar
 * level. parsePredicate resets the shared fields (_text, _tokens, _pos), calls condition(), and
 * rejects any tokens left over. Each level calls the next tighter level for its operands, and all
 * levels read through peek, peekAt and next, which move _pos forward over the same token list. The
 * helpers rely on that list ending with an END token: next never moves past it, and peekAt clamps
 * to the last index. parseFormat does not use the tokens and checks the text against a pattern
 * instead.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import com.ralnoro.iquery.metadata.expr.iqtextparser.ExpressionLexer.Kind;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ExpressionLexer.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses expression text into a tree of {@link ParsedNode}s, by recursive
 * descent over the tokens of {@link ExpressionLexer}. From the loosest to the
 * tightest binding:
 * <pre>
 *   condition  := and { (OR | '|') and }
 *   and        := not { (AND | '&amp;') not }
 *   not        := (NOT | '^' | '~') not | predicate
 *   predicate  := sum [ compare [':'] sum | IS [NOT] (NULL | MISSING)
 *                     | [NOT] LIKE sum [ESCAPE sum] | [NOT] BETWEEN sum AND sum
 *                     | [NOT] IN '(' condition {',' condition} ')' | [NOT] CONTAINS sum ]
 *   sum        := product { ('+' | '-' | '||') product }
 *   product    := unary { ('*' | '/') unary }
 *   unary      := ('+' | '-') unary | power
 *   power      := primary [ '**' unary ]
 *   primary    := number | quoted string | &lt;&lt;item&gt;&gt; | [member] | name
 *               | name '(' [DISTINCT | ALL] [arguments] ')' | '(' condition ')'
 *               | CASE [condition] {WHEN condition THEN condition} [ELSE condition] END
 * </pre>
 * Errors in the tokens throw {@link TokenError}, errors in their order
 * {@link ParseError}.
 */
public class NodeParser {

    /**
     * An optional '$', then a name that starts and ends with a letter or underscore, then optional
     * width digits, a dot, and optional decimal digits. The name may not end in a digit, so
     * DOLLAR12.2 splits into DOLLAR, 12 and 2, and $CHAR10. also matches.
     */
    private static final Pattern FORMAT = Pattern.compile("\\$?[A-Za-z_]([A-Za-z0-9_]*[A-Za-z_])?\\d*\\.\\d*"); //$NON-NLS-1$

    /**
     * Per-call parse state that each parse call overwrites, so calls on one instance must not
     * overlap. _pos is the index of the next unread token in _tokens, and _text is kept only for
     * error messages.
     */
    private String      _text;
    private List<Token> _tokens;
    private int         _pos;

    /**
     * Parses a condition or calculation. Comments are dropped from the tree;
     * the tuple, set and object-reference options are accepted for the
     * callers' sake: member references are always read, sets and object
     * references are not part of this language.
     */
    public ParsedNode parsePredicate
        ( final String  text
        , final boolean keepComments
        , final boolean enableTuples
        , final boolean enableSets
        , final boolean enableObjRefs
        ) {
        // Null text is treated as empty text.
        this._text   = text == null ? "" : text; //$NON-NLS-1$
        this._tokens = ExpressionLexer.tokenize(this._text);
        this._pos    = 0;
        // With no tokens before END, an EMPTY node is returned instead of calling condition(),
        // which would fail in primary on the END token.
        if (peek().kind == Kind.END) {
            return new ParsedNode(ParsedNode.EMPTY, null);
        }
        final ParsedNode node = condition();
        // Leftover tokens are an error. For "a b", condition() returns the variable a and stops,
        // and b is reported as unexpected.
        if (peek().kind != Kind.END) {
            throw unexpected(peek());
        }
        return node;
    }

    /**
     * Parses a calculation (the same language as {@link #parsePredicate}).
     */
    public ParsedNode parseCalculation
        ( final String  text
        , final boolean keepComments
        , final boolean enableTuples
        , final boolean enableSets
        , final boolean enableObjRefs
        ) {
        // All options are passed on unchanged, so both entry points give the same tree for the
        // same text.
        return parsePredicate(text, keepComments, enableTuples, enableSets, enableObjRefs);
    }

    /**
     * Parses a format name such as <code>DOLLAR12.2</code> or <code>$CHAR10.</code>.
     */
    public ParsedNode parseFormat
        ( final String  text
        , final boolean keepComments
        , final boolean enableTuples
        , final boolean enableSets
        , final boolean enableObjRefs
        ) {
        final String trimmed = text == null ? "" : text.trim(); //$NON-NLS-1$
        if (!FORMAT.matcher(trimmed).matches()) {
            // A format error always reports position 0, since no token positions exist here.
            throw new ParseError(Messages.format("Parser.InvalidFormat.fmt.txt", trimmed), 0); //$NON-NLS-1$
        }
        return new ParsedNode(ParsedNode.FORMAT, new Object [ ] { trimmed });
    }

    // ---- grammar

    private ParsedNode condition() {
        ParsedNode left = and();
        // The loop makes OR left-associative: "a OR b | c" becomes OR(OR(a,b),c). The keyword
        // keeps the source spelling ("OR" or "|") so the text can be written back the same way.
        while (peek().isKeyword("OR") || peek().isOperator("|")) { //$NON-NLS-1$ //$NON-NLS-2$
            final String op = next().text;
            left = new ParsedNode(ParsedNode.OR, new Object [ ] { op }, left, and());
        }
        return left;
    }

    private ParsedNode and() {
        ParsedNode left = not();
        while (peek().isKeyword("AND") || peek().isOperator("&")) { //$NON-NLS-1$ //$NON-NLS-2$
            final String op = next().text;
            left = new ParsedNode(ParsedNode.AND, new Object [ ] { op }, left, not());
        }
        return left;
    }

    /**
     * NOT recurses into itself, so "NOT ~ a" nests two NOT nodes. Because it binds looser than
     * predicates, "NOT a = b" negates the whole comparison.
     */
    private ParsedNode not() {
        if (peek().isKeyword("NOT") || peek().isOperator("^") || peek().isOperator("~")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            final String op = next().text;
            return new ParsedNode(ParsedNode.NOT, new Object [ ] { op }, not());
        }
        return predicate();
    }

    private ParsedNode predicate() {
        final ParsedNode left = sum();
        final int compare = comparison(peek());
        // Only one comparison is read, so comparisons do not chain. In "a = b = c", the second '='
        // is left over and fails at the END check or at a closing parenthesis.
        if (compare != 0) {
            String op = next().text;
            int type = compare;
            // A ':' after a symbolic or plain-word comparison makes its truncated form. For
            // example, "=:" gives EQ + TRUNCATED = 0x60011 with keyword "=:". Words such as EQT
            // already come back at or above EQ + TRUNCATED, so for them a following ':' is not
            // taken.
            if (peek().isOperator(":") && compare < ParsedNode.EQ + ParsedNode.TRUNCATED) { //$NON-NLS-1$
                next();
                op = op + ':';
                type += ParsedNode.TRUNCATED;
            }
            return new ParsedNode(type, new Object [ ] { op }, left, sum());
        }
        if (peek().isKeyword("IS")) { //$NON-NLS-1$
            next();
            final boolean negated = acceptKeyword("NOT"); //$NON-NLS-1$
            // If the text ends after IS, next() returns END without advancing, and expected() then
            // reports an unexpected end.
            final Token term = next();
            if (!term.isKeyword("NULL") && !term.isKeyword("MISSING")) { //$NON-NLS-1$ //$NON-NLS-2$
                throw expected("NULL", term); //$NON-NLS-1$
            }
            // The IS node carries no keywords. NOT is encoded in the type, and the NULL or MISSING
            // word is kept in a KEYWORD_LITERAL child.
            return new ParsedNode(negated ? ParsedNode.IS_NOT : ParsedNode.IS, null, left
                , new ParsedNode(ParsedNode.KEYWORD_LITERAL, new Object [ ] { term.text }));
        }
        // The token after NOT is checked first, so NOT is only consumed when LIKE, BETWEEN, IN or
        // CONTAINS follows. Otherwise it stays unread, and the caller reports it as an unexpected
        // token.
        final boolean negated = peek().isKeyword("NOT") && isPredicateKeyword(peekAt(1)); //$NON-NLS-1$
        if (negated) {
            next();
        }
        if (acceptKeyword("LIKE")) { //$NON-NLS-1$
            final ParsedNode pattern = sum();
            if (acceptKeyword("ESCAPE")) { //$NON-NLS-1$
                // LIKE with ESCAPE has three children: the value, the pattern and the escape text.
                return new ParsedNode(negated ? ParsedNode.NOT_LIKE_ESCAPE : ParsedNode.LIKE_ESCAPE, null, left, pattern, sum());
            }
            return new ParsedNode(negated ? ParsedNode.NOT_LIKE : ParsedNode.LIKE, null, left, pattern);
        }
        if (acceptKeyword("BETWEEN")) { //$NON-NLS-1$
            // The lower bound is a sum, which stops before AND. This lets the BETWEEN's own AND be
            // taken here: "x BETWEEN 1 AND 5 AND y" gives BETWEEN(x,1,5), and and() then joins y.
            final ParsedNode lower = sum();
            if (!acceptKeyword("AND")) { //$NON-NLS-1$
                throw expected("AND", peek()); //$NON-NLS-1$
            }
            return new ParsedNode(negated ? ParsedNode.NOT_BETWEEN : ParsedNode.BETWEEN, null, left, lower, sum());
        }
        if (acceptKeyword("IN")) { //$NON-NLS-1$
            expect("("); //$NON-NLS-1$
            final List<ParsedNode> values = new ArrayList<>();
            // At least one value is required. "x IN ()" fails in primary on the ')' token.
            do {
                values.add(condition());
            } while (acceptOperator(","));  //$NON-NLS-1$
            expect(")"); //$NON-NLS-1$
            // The values become a LIST child. The retextualizer adds the parentheses back around
            // that list.
            return new ParsedNode(negated ? ParsedNode.NOT_IN : ParsedNode.IN, null, left
                , new ParsedNode(ParsedNode.LIST, null, values.toArray(new ParsedNode [ 0 ])));
        }
        if (acceptKeyword("CONTAINS")) { //$NON-NLS-1$
            return new ParsedNode(negated ? ParsedNode.NOT_CONTAINS : ParsedNode.CONTAINS, null, left, sum());
        }
        return left;
    }

    private ParsedNode sum() {
        ParsedNode left = product();
        while (true) {
            // 0 serves as a "no operator" sentinel, since no operator type uses 0. The loop is
            // left-associative: "1 - 2 - 3" gives SUBTRACT(SUBTRACT(1,2),3).
            final int type = peek().isOperator("+") ? ParsedNode.ADD //$NON-NLS-1$
                : peek().isOperator("-") ? ParsedNode.SUBTRACT //$NON-NLS-1$
                : peek().isOperator("||") ? ParsedNode.CONCATENATE : 0; //$NON-NLS-1$
            if (type == 0) {
                return left;
            }
            final String op = next().text;
            left = new ParsedNode(type, new Object [ ] { op }, left, product());
        }
    }

    private ParsedNode product() {
        ParsedNode left = unary();
        while (true) {
            final int type = peek().isOperator("*") ? ParsedNode.MULTIPLY //$NON-NLS-1$
                : peek().isOperator("/") ? ParsedNode.DIVIDE : 0; //$NON-NLS-1$
            if (type == 0) {
                return left;
            }
            final String op = next().text;
            left = new ParsedNode(type, new Object [ ] { op }, left, unary());
        }
    }

    private ParsedNode unary() {
        // A sign binds looser than '**', so "-2 ** 2" gives UNARY_MINUS(POWER(2,2)).
        if (peek().isOperator("+") || peek().isOperator("-")) { //$NON-NLS-1$ //$NON-NLS-2$
            final String op = next().text;
            return new ParsedNode("+".equals(op) ? ParsedNode.UNARY_PLUS : ParsedNode.UNARY_MINUS, new Object [ ] { op }, unary()); //$NON-NLS-1$
        }
        final ParsedNode base = primary();
        // The exponent is parsed by unary(), so '**' is right-associative and may take a sign: "2
        // ** 3 ** 2" gives POWER(2,POWER(3,2)), and "2 ** -1" is accepted.
        if (acceptOperator("**")) { //$NON-NLS-1$
            return new ParsedNode(ParsedNode.POWER, new Object [ ] { "**" }, base, unary()); //$NON-NLS-1$
        }
        return base;
    }

    private ParsedNode primary() {
        // The first token is always consumed. Any kind not handled below, END included, ends in
        // the default branch as an unexpected end of text.
        final Token token = next();
        switch (token.kind) {
            case NUMBER :
                return new ParsedNode(ParsedNode.NUMBER, new Object [ ] { token.text });
            case STRING : {
                // token.extra holds the quote character followed by any suffix. With a suffix, the
                // literal is rebuilt as one keyword with the inner quotes doubled: content a'b,
                // quote ' and suffix d give 'a''b'd.
                final char   quote  = token.extra.charAt(0);
                final String suffix = token.extra.substring(1);
                if (suffix.length() > 0) {
                    final String q = String.valueOf(quote);
                    return new ParsedNode(ParsedNode.TYPED_LITERAL
                        , new Object [ ] { q + token.text.replace(q, q + q) + q + suffix });
                }
                // A plain string keeps its raw content in a TEXT child. The retextualizer doubles
                // the quotes again when writing it out.
                return new ParsedNode(quote == '"' ? ParsedNode.DOUBLE_QUOTED : ParsedNode.SINGLE_QUOTED, null
                    , new ParsedNode(ParsedNode.TEXT, new Object [ ] { token.text }));
            }
            case RESOURCE :
                return resource(token.extra, token.text);
            case MEMBER :
                return new ParsedNode(ParsedNode.MEMBER, new Object [ ] { token.text });
            case NAME :
                // CASE is checked before the '(' lookahead, so CASE is never read as a function
                // name.
                if (token.isKeyword("CASE")) { //$NON-NLS-1$
                    return caseExpression();
                }
                if (peek().isOperator("(")) { //$NON-NLS-1$
                    return call(token.text);
                }
                return new ParsedNode(ParsedNode.VARIABLE, new Object [ ] { token.text });
            case OPERATOR :
                // Parentheses are kept as their own node so the written-back text keeps them.
                if (token.isOperator("(")) { //$NON-NLS-1$
                    final ParsedNode inner = condition();
                    expect(")"); //$NON-NLS-1$
                    return new ParsedNode(ParsedNode.PARENTHESES, null, inner);
                }
                throw unexpected(token);
            default :
                throw new ParseError(Messages.format("Parser.UnexpectedEnd.fmt.txt", this._text), token.position); //$NON-NLS-1$
        }
    }

    /** A function call; aggregate functions with one argument or a modifier get their own nodes. */
    private ParsedNode call(final String name) {
        // primary only peeked at the '(', so it is consumed here.
        expect("("); //$NON-NLS-1$
        ParsedNode modifier = null;
        final Token mod = peek();
        if (mod.isKeyword("DISTINCT") || mod.isKeyword("ALL")) { //$NON-NLS-1$ //$NON-NLS-2$
            next();
            modifier = new ParsedNode(mod.isKeyword("ALL") ? ParsedNode.MODIFIER_ALL : ParsedNode.MODIFIER_DISTINCT //$NON-NLS-1$
                , new Object [ ] { mod.text });
        }
        final List<ParsedNode> args = new ArrayList<>();
        if (!peek().isOperator(")")) { //$NON-NLS-1$
            do {
                // A '*' counts as a STAR argument only when ')' or ',' follows, as in COUNT(*).
                // Any other leading '*' goes to condition(), which rejects it.
                if (peek().isOperator("*") && (peekAt(1).isOperator(")") || peekAt(1).isOperator(","))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    args.add(new ParsedNode(ParsedNode.STAR, new Object [ ] { next().text }));
                }
                else {
                    args.add(condition());
                }
            } while (acceptOperator(",")); //$NON-NLS-1$
        }
        expect(")"); //$NON-NLS-1$
        final ParsedNode list = new ParsedNode(ParsedNode.LIST, null, args.toArray(new ParsedNode [ 0 ]));
        final AggregateDefinition aggregate = AggregateDefinition.forName(name);
        // An aggregate node is built only when the name resolves to an aggregate definition and
        // the call has either a modifier or exactly one argument. SUM(x) gives AGGREGATE(list),
        // and SUM(DISTINCT x) gives AGGREGATE_DISTINCT(modifier, list). SUM(x, y) without a
        // modifier falls through to a plain FUNCTION_CALL.
        if (aggregate != null && (modifier != null || args.size() == 1)) {
            if (modifier == null) {
                return new ParsedNode(ParsedNode.AGGREGATE, new Object [ ] { name, aggregate }, list);
            }
            return new ParsedNode(modifier.getType() == ParsedNode.MODIFIER_ALL ? ParsedNode.AGGREGATE_ALL : ParsedNode.AGGREGATE_DISTINCT
                , new Object [ ] { name, aggregate }, modifier, list);
        }
        if (modifier != null) {
            // DISTINCT or ALL on a call that cannot be an aggregate is reported at the modifier
            // token.
            throw unexpected(mod);
        }
        // A call with no arguments gets no children, and the retextualizer then writes "name()".
        return args.isEmpty()
            ? new ParsedNode(ParsedNode.FUNCTION_CALL, new Object [ ] { name })
            : new ParsedNode(ParsedNode.FUNCTION_CALL, new Object [ ] { name }, list);
    }

    private ParsedNode caseExpression() {
        // A WHEN right after CASE makes a searched CASE. Otherwise the value to compare is read
        // first.
        final boolean searched = peek().isKeyword("WHEN"); //$NON-NLS-1$
        final ParsedNode value = searched ? null : condition();
        final List<ParsedNode> parts = new ArrayList<>();
        while (acceptKeyword("WHEN")) { //$NON-NLS-1$
            final ParsedNode when = condition();
            if (!acceptKeyword("THEN")) { //$NON-NLS-1$
                throw expected("THEN", peek()); //$NON-NLS-1$
            }
            final ParsedNode then = new ParsedNode(ParsedNode.THEN, null, condition());
            parts.add(new ParsedNode(searched ? ParsedNode.WHEN_SEARCHED : ParsedNode.WHEN_SIMPLE, null, when, then));
        }
        // At least one WHEN clause is required, so "CASE x END" fails here.
        if (parts.isEmpty()) {
            throw expected("WHEN", peek()); //$NON-NLS-1$
        }
        if (acceptKeyword("ELSE")) { //$NON-NLS-1$
            parts.add(new ParsedNode(ParsedNode.ELSE, null, condition()));
        }
        if (!acceptKeyword("END")) { //$NON-NLS-1$
            throw expected("END", peek()); //$NON-NLS-1$
        }
        // With exactly one WHEN and no ELSE, the single part is stored without a LIST wrapper. The
        // retextualizer's caseParts accepts both shapes.
        final ParsedNode list = parts.size() == 1 ? parts.get(0)
            : new ParsedNode(ParsedNode.LIST, null, parts.toArray(new ParsedNode [ 0 ]));
        return searched
            ? new ParsedNode(ParsedNode.CASE_SEARCHED, null, list)
            : new ParsedNode(ParsedNode.CASE_SIMPLE, null, value, list);
    }

    /**
     * An item reference: the qualifier ("", "Prompt", "physical") as keyword, the
     * segments of the dotted reference as TEXT children, the last segment (the
     * item's own id) first, then the segments in front of it in order. A
     * bracketed segment ([a.b]) keeps its brackets as second keyword.
     */
    static ParsedNode resource(final String qualifier, final String content) {
        final List<ParsedNode> segments = new ArrayList<>();
        int start = 0;
        boolean inBracket = false;
        // Dots inside brackets do not split. For "a.[b.c].d", the pieces are a, [b.c] (stripped to
        // b.c and marked bracketed) and d. The index runs to content.length() so the last piece is
        // also added.
        for (int i = 0; i <= content.length(); i++) {
            if (i == content.length() || content.charAt(i) == '.' && !inBracket) {
                String segment = content.substring(start, i).trim();
                final boolean bracketed = segment.startsWith("[") && segment.endsWith("]") && segment.length() > 1; //$NON-NLS-1$ //$NON-NLS-2$
                if (bracketed) {
                    segment = segment.substring(1, segment.length() - 1);
                }
                segments.add(new ParsedNode(ParsedNode.TEXT, new Object [ ] { segment, Boolean.valueOf(bracketed) }));
                start = i + 1;
            }
            else if (content.charAt(i) == '[') {
                inBracket = true;
            }
            else if (content.charAt(i) == ']') {
                inBracket = false;
            }
        }
        // Moves the last segment to the front, giving d, a, b.c for the example above. Even empty
        // content yields one empty segment, so the list is never empty here.
        segments.add(0, segments.remove(segments.size() - 1));
        return new ParsedNode(ParsedNode.RESOURCE, new Object [ ] { qualifier }, segments.toArray(new ParsedNode [ 0 ]));
    }

    // ---- tokens

    private static int comparison(final Token t) {
        if (t.kind == Kind.OPERATOR) {
            switch (t.text) {
                case "=" :  return ParsedNode.EQ; //$NON-NLS-1$
                case "<>" : //$NON-NLS-1$
                case "^=" : //$NON-NLS-1$
                case "~=" : //$NON-NLS-1$
                case "!=" : return ParsedNode.NE; //$NON-NLS-1$
                case "<" :  return ParsedNode.LT; //$NON-NLS-1$
                case "<=" : return ParsedNode.LE; //$NON-NLS-1$
                case ">" :  return ParsedNode.GT; //$NON-NLS-1$
                case ">=" : return ParsedNode.GE; //$NON-NLS-1$
                default :   return 0;
            }
        }
        if (t.kind == Kind.NAME) {
            // The word's index picks the comparison: i % 6 selects EQ through GE, and indexes 6
            // and up add TRUNCATED. "LET" is index 9, which gives EQ + 3 + 0x10 = 0x60014.
            final String [ ] words = { "EQ", "NE", "LT", "LE", "GT", "GE", "EQT", "NET", "LTT", "LET", "GTT", "GET" }; //$NON-NLS-1$
            for (int i = 0; i < words.length; i++) {
                if (t.isKeyword(words [ i ])) {
                    return ParsedNode.EQ + (i % 6) + (i >= 6 ? ParsedNode.TRUNCATED : 0);
                }
            }
        }
        return 0;
    }

    private static boolean isPredicateKeyword(final Token t) {
        return t.isKeyword("LIKE") || t.isKeyword("BETWEEN") || t.isKeyword("IN") || t.isKeyword("CONTAINS"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private Token peek() {
        return this._tokens.get(this._pos);
    }

    private Token peekAt(final int ahead) {
        // Looking past the end returns the last token, which the parser relies on being END.
        return this._tokens.get(Math.min(this._pos + ahead, this._tokens.size() - 1));
    }

    private Token next() {
        final Token t = this._tokens.get(this._pos);
        // next() never moves past END, so repeated reads at the end keep returning END, and its
        // position can be used in error reports.
        if (t.kind != Kind.END) {
            this._pos++;
        }
        return t;
    }

    private boolean acceptKeyword(final String word) {
        if (peek().isKeyword(word)) {
            next();
            return true;
        }
        return false;
    }

    private boolean acceptOperator(final String op) {
        if (peek().isOperator(op)) {
            next();
            return true;
        }
        return false;
    }

    private void expect(final String op) {
        if (!acceptOperator(op)) {
            throw expected(op, peek());
        }
    }

    private ParseError expected(final String what, final Token found) {
        // When the text ran out, the message reports an unexpected end. Otherwise it names the
        // position, the expected text, the token found and the whole text.
        if (found.kind == Kind.END) {
            return new ParseError(Messages.format("Parser.UnexpectedEnd.fmt.txt", this._text), found.position); //$NON-NLS-1$
        }
        return new ParseError(Messages.format("Parser.Expected.fmt.txt", found.position, what, found.text, this._text), found.position); //$NON-NLS-1$
    }

    private ParseError unexpected(final Token found) {
        if (found.kind == Kind.END) {
            return new ParseError(Messages.format("Parser.UnexpectedEnd.fmt.txt", this._text), found.position); //$NON-NLS-1$
        }
        return new ParseError(Messages.format("Parser.UnexpectedToken.fmt.txt", found.position, found.text, this._text), found.position); //$NON-NLS-1$
    }
}
