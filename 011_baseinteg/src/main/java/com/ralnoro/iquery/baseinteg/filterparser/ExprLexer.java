/*
 * Turns filter text into tokens for ExprParser. It skips white space, then reads a parenthesis, a
 * run of digits, or a word that starts with a letter and must be AND, OR or NOT in any case;
 * anything else fails. Character-level errors come out as TokenStream exceptions, so the parser
 * only has to handle those.
 */
package com.ralnoro.iquery.baseinteg.filterparser;

import java.io.Reader;

import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

/**
 * ANTLR 2 lexer of the filter clause of a query: filter indexes (decimal
 * integers), the words AND, OR and NOT in any case, and parentheses; white space
 * is skipped.
 */
public class ExprLexer extends CharScanner implements ExprTokenTypes, TokenStream {

	public ExprLexer(Reader in) {
		this(new CharBuffer(in));
	}

	public ExprLexer(InputBuffer ib) {
		this(new LexerSharedInputState(ib));
	}

	public ExprLexer(LexerSharedInputState state) {
		super(state);
		// Case-sensitive scanning keeps the text as typed, so keywords are matched by upper-casing
		// the word instead.
		setCaseSensitive(true);
	}

	public Token nextToken() throws TokenStreamException {
		try {
			while (Character.isWhitespace(LA(1))) {
				consume();
			}
			// Clearing here drops the skipped white space, so the token text holds only its own
			// characters.
			resetText();
			char c = LA(1);
			int type;
			if (c == EOF_CHAR) {
				type = Token.EOF_TYPE;
			} else if (c == '(') {
				consume();
				type = LPAREN;
			} else if (c == ')') {
				consume();
				type = RPAREN;
			} else if (Character.isDigit(c)) {
				while (Character.isDigit(LA(1))) {
					consume();
				}
				type = INT;
			} else if (Character.isLetter(c)) {
				// Letters and digits both continue a word, so "AND1" is read as one unknown word
				// and rejected.
				while (Character.isLetterOrDigit(LA(1))) {
					consume();
				}
				String word = getText().toUpperCase();
				if (word.equals("AND")) {
					type = AND;
				} else if (word.equals("OR")) {
					type = OR;
				} else if (word.equals("NOT")) {
					type = NOT;
				} else {
					throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
				}
			} else {
				throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
			}
			Token token = makeToken(type);
			token.setText(getText());
			return token;
		} catch (NoViableAltForCharException e) {
			// Both failure kinds are wrapped so that nextToken throws only TokenStreamException
			// subtypes.
			throw new TokenStreamRecognitionException(e);
		} catch (CharStreamException e) {
			throw new TokenStreamIOException(new java.io.IOException(e.getMessage()));
		}
	}
}
