package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * A node of the syntax tree that {@link NodeParser} builds from an expression
 * text. A node has a type (one of the constants below: the high 16 bits name
 * the group of the syntax, the low bits the form), keywords (the text the node
 * carries: a function name, an operator, a literal) and children (its
 * operands, in source order). {@link #toString()} gives the node back as
 * expression text.
 */
public class ParsedNode implements Cloneable {

    // plain text forms
    public static final int EMPTY               = 0;
    public static final int PARENTHESES         = 1;
    public static final int VARIABLE            = 32;
    // unary, power, multiplicative, additive operators
    public static final int UNARY_PLUS          = 0x10001;
    public static final int UNARY_MINUS         = 0x10002;
    public static final int POWER               = 0x20001;
    public static final int MULTIPLY            = 0x30001;
    public static final int DIVIDE              = 0x30002;
    public static final int ADD                 = 0x40001;
    public static final int SUBTRACT            = 0x40002;
    public static final int CONCATENATE         = 0x40003;
    // primaries
    public static final int FUNCTION_CALL       = 0x50001;
    public static final int LIST                = 0x50002;
    public static final int TEXT                = 0x50003;
    public static final int DOUBLE_QUOTED       = 0x50004;
    public static final int SINGLE_QUOTED       = 0x50005;
    public static final int NUMBER              = 0x50006;
    public static final int AGGREGATE           = 0x5000A;
    public static final int AGGREGATE_ALL       = 0x5000B;
    public static final int AGGREGATE_DISTINCT  = 0x5000C;
    public static final int MODIFIER_ALL        = 0x5000D;
    public static final int MODIFIER_DISTINCT   = 0x5000E;
    public static final int TYPED_LITERAL       = 0x5000F;
    public static final int STAR                = 0x50010;
    public static final int MEMBER              = 0x50014;
    public static final int RESOURCE            = 0x50020;
    public static final int CASE_SIMPLE         = 0x50030;
    public static final int CASE_SEARCHED       = 0x50031;
    public static final int WHEN_SIMPLE         = 0x50032;
    public static final int WHEN_SEARCHED       = 0x50033;
    public static final int THEN                = 0x50034;
    public static final int ELSE                = 0x50035;
    public static final int KEYWORD_LITERAL     = 0x50040;
    public static final int FORMAT              = 0x50050;
    // comparisons: =, <>, <, <=, >, >= and their truncated (colon) forms
    public static final int EQ                  = 0x60001;
    public static final int NE                  = 0x60002;
    public static final int LT                  = 0x60003;
    public static final int LE                  = 0x60004;
    public static final int GT                  = 0x60005;
    public static final int GE                  = 0x60006;
    public static final int TRUNCATED           = 0x10;
    // predicates
    public static final int IS                  = 0x70001;
    public static final int IS_NOT              = 0x70002;
    public static final int LIKE                = 0x70003;
    public static final int NOT_LIKE            = 0x70004;
    public static final int LIKE_ESCAPE         = 0x70005;
    public static final int NOT_LIKE_ESCAPE     = 0x70006;
    public static final int BETWEEN             = 0x70007;
    public static final int NOT_BETWEEN         = 0x70008;
    public static final int IN                  = 0x70009;
    public static final int NOT_IN              = 0x7000A;
    public static final int CONTAINS            = 0x7000B;
    public static final int NOT_CONTAINS        = 0x7000C;
    // logical operators
    public static final int NOT                 = 0xA0001;
    public static final int AND                 = 0xA0002;
    public static final int OR                  = 0xA0003;
    // nodes that ParserUtil puts in a tree when it moves subtrees out
    public static final int PLACEHOLDER         = 0xFF0001;
    public static final int MARKER              = 0xFF0002;

    private final int       _type;
    private Object [ ]      _keywords;
    private ParsedNode [ ]  _children;

    public ParsedNode(final int type, final Object [ ] keywords, final ParsedNode... children) {
        this._type     = type;
        this._keywords = keywords == null ? new Object [ 0 ] : keywords;
        this._children = children == null ? new ParsedNode [ 0 ] : children;
    }

    public int getType() {
        return this._type;
    }

    /**
     * @return the node's own array: a caller may put a new child in place
     */
    public ParsedNode [ ] getChildren() {
        return this._children;
    }

    /**
     * @return the node's own array: a caller may put a new keyword in place
     */
    public Object [ ] getKeywords() {
        return this._keywords;
    }

    /**
     * @return true when the node is this node or one of its descendants (by identity)
     */
    public boolean contains(final ParsedNode node) {
        if (node == this) {
            return true;
        }
        for (final ParsedNode child : this._children) {
            if (child != null && child.contains(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A deep copy: the keywords and children arrays and every child are copied.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        final ParsedNode copy = (ParsedNode) super.clone();
        copy._keywords = this._keywords.clone();
        copy._children = new ParsedNode [ this._children.length ];
        for (int i = 0; i < this._children.length; i++) {
            copy._children [ i ] = this._children [ i ] == null ? null : (ParsedNode) this._children [ i ].clone();
        }
        return copy;
    }

    /**
     * @return the node as expression text
     */
    @Override
    public String toString() {
        return String.valueOf(FormatterFactory.newRetextualizer().format(this, "", "", false)); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
