package com.ralnoro.iquery.util;

/**
 * Holds an MDX expression together with its expression text.
 */

final class MDXExpressionValues {

	/**
	 * The MDX expression.
	 */
	private Object mdxExpression;

	/**
	 * The expression text.
	 */
	private String expressionText;

	/**
	 * Default constructor.
	 */
	public MDXExpressionValues() {
		// Leaves both values null. There are no setters, so an instance made this way always
		// returns null from both getters.
		super();
	}

	/**
	 * Constructor with assignments.
	 * @param mdxExpression the MDX expression
	 * @param expressionText the expression text
	 */
	public MDXExpressionValues(Object mdxExpression, String expressionText) {
		this.mdxExpression = mdxExpression;
		this.expressionText = expressionText;
	}

	/**
	 * Gets the mdxExpression
	 * @return Returns a Object
	 */
	public Object getMDXExpression() {
		return this.mdxExpression;
	}

	/**
	 * Gets the expressionText
	 * @return Returns a String
	 */
	public String getExpressionText() {
		return this.expressionText;
	}
}
