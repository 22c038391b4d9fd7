package com.ralnoro.iquery.baseinteg.filterparser;

import antlr.ASTFactory;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;

/**
 * ANTLR 2 parser of the filter clause of a query. It builds a tree whose inner
 * nodes are the operators (AND and OR with two children, NOT with one) and whose
 * leaves are the filter indexes; AND binds tighter than OR, NOT tighter than AND,
 * parentheses group:
 * <pre>
 *   expr    : orExpr EOF ;
 *   orExpr  : andExpr ( OR^ andExpr )* ;
 *   andExpr : notExpr ( AND^ notExpr )* ;
 *   notExpr : NOT^ notExpr | atom ;
 *   atom    : INT | LPAREN! orExpr RPAREN! ;
 * </pre>
 * "0 AND (1 OR NOT 2)" gives AND(0, OR(1, NOT(2))). The tree is read with
 * {@link #getAST()} after {@link #expr()}.
 */
public class ExprParser extends LLkParser implements ExprTokenTypes {

	private static final String[] TOKEN_NAMES = {
		"<0>", "EOF", "<2>", "NULL_TREE_LOOKAHEAD", "INT", "AND", "OR", "NOT", "LPAREN", "RPAREN"
	};

	public ExprParser(TokenStream lexer) {
		super(lexer, 1);
		tokenNames = TOKEN_NAMES;
		astFactory = new ASTFactory();
	}

	/**
	 * Parses the whole clause.
	 * @throws RecognitionException if the tokens do not form a clause
	 * @throws TokenStreamException if the text holds something that is not a token
	 */
	public void expr() throws RecognitionException, TokenStreamException {
		returnAST = null;
		AST tree = orExpr();
		match(Token.EOF_TYPE);
		returnAST = tree;
	}

	private AST orExpr() throws RecognitionException, TokenStreamException {
		AST left = andExpr();
		while (LA(1) == OR) {
			AST op = astFactory.create(LT(1));
			match(OR);
			left = astFactory.make(new AST[] { op, left, andExpr() });
		}
		return left;
	}

	private AST andExpr() throws RecognitionException, TokenStreamException {
		AST left = notExpr();
		while (LA(1) == AND) {
			AST op = astFactory.create(LT(1));
			match(AND);
			left = astFactory.make(new AST[] { op, left, notExpr() });
		}
		return left;
	}

	private AST notExpr() throws RecognitionException, TokenStreamException {
		if (LA(1) == NOT) {
			AST op = astFactory.create(LT(1));
			match(NOT);
			return astFactory.make(new AST[] { op, notExpr() });
		}
		return atom();
	}

	private AST atom() throws RecognitionException, TokenStreamException {
		if (LA(1) == INT) {
			AST leaf = astFactory.create(LT(1));
			match(INT);
			return leaf;
		}
		if (LA(1) == LPAREN) {
			match(LPAREN);
			AST inner = orExpr();
			match(RPAREN);
			return inner;
		}
		throw new NoViableAltException(LT(1), getFilename());
	}
}
