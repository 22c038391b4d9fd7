package com.ralnoro.iquery.baseinteg.filterparser;

/**
 * Token types of the filter-clause language shared by {@link ExprLexer} and
 * {@link ExprParser}.
 */
public interface ExprTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int INT = 4;
	int AND = 5;
	int OR = 6;
	int NOT = 7;
	int LPAREN = 8;
	int RPAREN = 9;
}
