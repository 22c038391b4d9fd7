package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers that build SAS format and label text for DataItems.
 */
public class GenerationUtil {
	
	/** Map of expression types (Integers) to SAS formats (Strings) */
	public static Map DEFAULT_FORMATS = new HashMap();
	
	static {
		DEFAULT_FORMATS.put(new Integer(2), "BEST.");
		DEFAULT_FORMATS.put(new Integer(3), "$.");
		DEFAULT_FORMATS.put(new Integer(4), "DATE.");
		DEFAULT_FORMATS.put(new Integer(5), "TIME.");
		DEFAULT_FORMATS.put(new Integer(6), "DATETIME.");				
	}
	

	/**
	 * Get the format for this DataItem.
	 * 
	 * If a format is not specified for this dataItem, it will use the expression
	 * type to determine the default format.  For example, if the expression is
	 * of type Character, the format would be $.
	 */
	public static String generateFormat(DataItem item) {

		String format = item.getFormat();
		// A null, empty or all-whitespace format gets a default. A non-blank format is returned
		// untrimmed.
		if ((format == null) || (format.trim().equals(""))) { 

			int expressionType = getExpressionTypeFactoringInAggregation(
				item.getExpression(),
				item.getUsage(),
				item.getAggregationType());

			// An undetermined type falls back to the character type
			if (expressionType == 0) {
				expressionType = 3;
			}
						
			// Pick a default format based on type
			String defaultFormat = (String) DEFAULT_FORMATS.get(new Integer(expressionType));
			// A type with no entry in the map also falls back to the type 3 format "$.".
			if (defaultFormat == null) {
				defaultFormat = (String) DEFAULT_FORMATS.get(new Integer(3));
			}

			format = defaultFormat;
		}

		return format;
	}
	
	/**
	 * Get the expression type, factoring in aggregation.  If the item is a 
	 * detail item, simply get the expression type; otherwise, use the return
	 * type of the aggregator function.
	 *
	 * @param expression the expression for the DataItem
	 * @param usage the usage for the DataItem
	 * @param aggregationType the Function for aggregation (SUM, AVG, MAX, etc.)
	 * @return an integer for the expression type, or 0 if it
	 * cannot be determined
	 */
	private static int getExpressionTypeFactoringInAggregation(ExpressionInterface expression, 
		DataItemActionType usage, Function aggregationType) {

		int expressionType = 0;

		// A null expression yields 0, which generateFormat turns into type 3.
		if (expression != null) {
			
			// The aggregation type matters only for aggregate items. An aggregate item with no
			// aggregation type uses the expression's own type.
			if (usage == DataItemActionType.USAGE_AGGREGATE && 
				aggregationType != null) {
				
				// Aggregation, get the return type				
				List expressions = new ArrayList();
				expressions.add(expression);

				FunctionSignature aggregator = aggregationType.getCompatibleSignature(expressions);

				// If no compatible signature is found, use the expression's
				// own type instead.
				if (aggregator != null) {
					expressionType = aggregator.getReturnType().toExpressionType();
				} else {
					expressionType = expression.getExpressionType();
				}
			} else {
				// Just a detail item, use the expression type itself
				expressionType = expression.getExpressionType();
			}
		}

		return expressionType;
	}

	/**
	 * Generate a format statement to be used as an argument to a function.
	 * e.g. format=SSNFMT.  If no format is specified, an empty string is
	 * returned.
	 */
	public static String generateFormatEqStatement(DataItem item) {
		StringBuffer formatEqStatement = new StringBuffer();

		String format = item.getFormat();
		// For example, format "DOLLAR8.2" gives "format=DOLLAR8.2", and a blank format gives "".
		// The format is not trimmed.
		if ((format != null) && !(format.trim().equals(""))) { 
			formatEqStatement.append("format=");
			formatEqStatement.append(format);
		}

		return formatEqStatement.toString();
	}

	/**
	 * Generate a label statement to be used as an argument to a function.
	 * e.g. label='SSN'.  If no label is specified, just use an empty value.
	 */
	public static String generateLabelEqStatement(DataItem item) {
		StringBuffer labelEqStatement = new StringBuffer();
		
		String label = item.getLabel();
		
		if (label == null) {
			label = "";
		}
		
		// The label clause is always emitted; a null label gives "label=''".
		labelEqStatement.append("label=");
		labelEqStatement.append(generateQuotedLiteral(label));
		
		return labelEqStatement.toString();
	}

	// Wrap a string in single quotes, doubling any embedded single quotes.
	// These quoting rules are specific to this implementation.
	public static String generateQuotedLiteral(String input) {

		StringBuffer literalBuffer = new StringBuffer();

		literalBuffer.append("'");
		// input must not be null. A single quote is no regex metacharacter and the replacement
		// holds no $ or \, so this is a literal replace: Year's becomes 'Year''s'.
		literalBuffer.append(input.replaceAll("'", "''"));
		literalBuffer.append("'");

		return literalBuffer.toString();
	}
	
	
}
