package com.ralnoro.iquery.metadata.expr.iqtextparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Parses each kind of expression the callers use into its syntax tree and
 * formats it back to text; errors get the parser's own exceptions.
 */
class NodeParserTest {

    private static ParsedNode parse(final String text) {
        return new NodeParser().parsePredicate(text, false, true, false, false);
    }

    private static String text(final ParsedNode node) {
        return String.valueOf(FormatterFactory.newRetextualizer().format(node, "", "", false));
    }

    @Test
    void itemReference() {
        final ParsedNode node = parse("<<root.Sales>>");
        assertEquals(ParsedNode.RESOURCE, node.getType());
        // the item's id is the first child, the model qualifier follows
        assertEquals("Sales", node.getChildren() [ 0 ].toString());
        assertEquals("root", node.getChildren() [ 1 ].toString());
        assertEquals("<<root.Sales>>", text(node));
        assertEquals("physical::<<T.C>>", text(parse("physical::<<T.C>>")));
        assertEquals("<<[my.lib].[C 1]>>", text(parse("<<[my.lib].[C 1]>>")));
        assertEquals("<<X>>", text(parse("<< X >>")));
    }

    @Test
    void functionCallWithArguments() {
        final ParsedNode node = parse("SUBSTR(<<Name>>, 1, 3)");
        assertEquals(ParsedNode.FUNCTION_CALL, node.getType());
        assertEquals("SUBSTR", node.getKeywords() [ 0 ]);
        assertEquals(3, node.getChildren() [ 0 ].getChildren().length);
        assertEquals("SUBSTR(<<Name>>, 1, 3)", text(node));
        final ParsedNode agg = parse("SUM(DISTINCT <<Sales>>)");
        assertEquals(ParsedNode.AGGREGATE_DISTINCT, agg.getType());
        assertEquals("SUM", ((AggregateDefinition) agg.getKeywords() [ 1 ]).getFunctionKeyword());
    }

    @Test
    void arithmetic() {
        final ParsedNode node = parse("<<a>>+2*(<<b>>-1)/-<<c>>");
        assertEquals(ParsedNode.ADD, node.getType());
        assertEquals(ParsedNode.DIVIDE, node.getChildren() [ 1 ].getType());
        assertEquals("<<a>> + 2 * (<<b>> - 1) / -<<c>>", text(node));
    }

    @Test
    void comparison() {
        assertEquals(ParsedNode.GE, parse("<<a>> >= 10").getType());
        assertEquals(ParsedNode.NE, parse("<<a>> ^= 'x'").getType());
        assertEquals(ParsedNode.EQ + ParsedNode.TRUNCATED, parse("<<a>> =: 'ab'").getType());
        assertEquals("<<a>> NOT BETWEEN 1 AND 5", text(parse("<<a>> not between 1 and 5")));
        assertEquals("<<a>> IN (1, 2, 3)", text(parse("<<a>> in (1,2,3)")));
    }

    @Test
    void conditionWithAndOrNot() {
        final ParsedNode node = parse("<<a>> = 1 AND NOT (<<b>> > 2 OR <<c>> IS MISSING)");
        assertEquals(ParsedNode.AND, node.getType());
        final ParsedNode not = node.getChildren() [ 1 ];
        assertEquals(ParsedNode.NOT, not.getType());
        assertEquals(ParsedNode.OR, not.getChildren() [ 0 ].getChildren() [ 0 ].getType());
        assertEquals("<<a>> = 1 AND NOT (<<b>> > 2 OR <<c>> IS MISSING)", text(node));
        // OR binds looser than AND
        assertEquals(ParsedNode.OR, parse("<<a>> = 1 OR <<b>> = 2 AND <<c>> = 3").getType());
    }

    @Test
    void quotedLiteral() {
        final ParsedNode single = parse("'it''s'");
        assertEquals(ParsedNode.SINGLE_QUOTED, single.getType());
        assertEquals("it's", single.getChildren() [ 0 ].toString());
        assertEquals("'it''s'", text(single));
        assertEquals(ParsedNode.DOUBLE_QUOTED, parse("\"a\"\"b\"").getType());
        assertEquals("'01JAN2020'd", text(parse("'01JAN2020'd")));
    }

    @Test
    void caseExpression() {
        final String text = "CASE WHEN <<a>> > 1 THEN 'big' ELSE 'small' END";
        assertEquals(ParsedNode.CASE_SEARCHED, parse(text).getType());
        assertEquals(text, text(parse(text)));
    }

    @Test
    void formatText() {
        assertEquals("DOLLAR12.2", text(new NodeParser().parseFormat("DOLLAR12.2", false, false, false, false)));
        assertThrows(ParseError.class, () -> new NodeParser().parseFormat("12x", false, false, false, false));
    }

    @Test
    void errorsGetTheParsersExceptions() {
        assertThrows(ParseError.class, () -> parse("<<a>> +"));
        assertThrows(ParseError.class, () -> parse("(<<a>> = 1"));
        assertThrows(ParseError.class, () -> parse("<<a>> BETWEEN 1 5"));
        final TokenError unclosed = assertThrows(TokenError.class, () -> parse("<<a>> = 'abc"));
        assertEquals(8, unclosed.getPosition());
        assertThrows(TokenError.class, () -> parse("<<a = 1"));
    }
}
