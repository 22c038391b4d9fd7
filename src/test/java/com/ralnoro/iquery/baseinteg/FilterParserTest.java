package com.ralnoro.iquery.baseinteg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.ralnoro.iquery.baseinteg.filterparser.ExprLexer;
import com.ralnoro.iquery.baseinteg.filterparser.ExprParser;

/**
 * The filter-index clause of a query (e.g. "0 AND (1 OR NOT 2)") parsed into
 * its AND/OR/NOT tree, as IMEMapInfo reads it.
 */
class FilterParserTest {

	private static AST parse(String clause) throws RecognitionException, TokenStreamException {
		ExprParser parser = new ExprParser(new ExprLexer(new StringReader(clause)));
		parser.expr();
		return parser.getAST();
	}

	@Test
	void andOrNotTree() throws Exception {
		assertEquals(" ( AND 0 ( OR 1 ( NOT 2 ) ) )", parse("0 AND (1 OR NOT 2)").toStringTree());
		// AND binds tighter than OR, NOT tighter than AND; the operators' own text is kept
		assertEquals(" ( or 0 ( and 1 2 ) )", parse("0 or 1 and 2").toStringTree());
		assertEquals(" ( AND ( NOT 0 ) 1 )", parse("NOT 0 AND 1").toStringTree());
		assertEquals(" ( OR ( OR 0 1 ) 2 )", parse("((0 OR 1) OR 2)").toStringTree());
		assertEquals(" 7", parse(" 7 ").toStringTree());
	}

	@Test
	void errors() {
		assertThrows(RecognitionException.class, () -> parse("0 AND"));
		assertThrows(RecognitionException.class, () -> parse("(0 OR 1"));
		assertThrows(RecognitionException.class, () -> parse("0 1"));
		assertThrows(TokenStreamException.class, () -> parse("0 XOR 1"));
	}
}
