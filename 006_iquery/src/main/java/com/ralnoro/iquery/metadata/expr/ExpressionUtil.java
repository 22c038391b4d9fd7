/*
 * Provides static helpers for query metadata expressions. Two fixed maps translate between
 * internal expression type codes and JDBC type codes. getJoinTriplets flattens an AND-only
 * condition into individual join conditions, rejects anything else, and then uses
 * getEffectiveJoinCondition and getTables to check that at least one condition spans two tables.
 * The remaining methods classify prompts by their definition and report whether a prompt, or any
 * prompt inside an expression, currently resolves to SpecialValues.ALL. No instance state is kept;
 * the only shared state is the pair of maps, which the static initializer fills once.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.SpecialValues;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.BaseDefinitionRangeInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.SelectableDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import javax.annotation.Nonnull;

/**
 * All members are static, so the class is used without an instance; the two mapping tables are
 * built once when the class loads and are only read afterwards.
 */
@SASScope
public class ExpressionUtil implements ExpressionTypes {
	// Maps an internal expression type (e.g. CHARACTER) to one or more JDBC types (e.g. VARCHAR, CHAR, LONGVARCHAR)
	private static final Hashtable<Integer, Vector<Integer>> exprToJdbcTypeMappings;
	// Maps a JDBC type to the internal expression type for that type
	private static final Hashtable<Integer, Integer> jdbcToExprTypeMappings;
	
	static {
		// The two maps are kept as inverses: every JDBC code listed under an expression type is
		// also entered in the reverse map pointing back to that type, so each JDBC code maps to
		// exactly one expression type.
		exprToJdbcTypeMappings = new Hashtable<>();
		jdbcToExprTypeMappings = new Hashtable<>();

		// These local codes (BITSTRING 1, NUM 2, CHARACTER 3, DATE 4, TIME 5, TIMESTAMP 6, BOOLEAN
		// 9) are the keys for the forward map and the values for the reverse map; any type added
		// later needs entries in both maps to keep them consistent.
		Integer BITSTRING = 1;
		Vector<Integer> bitstringValues = new Vector<>();

		bitstringValues.add(java.sql.Types.BINARY);
		bitstringValues.add(java.sql.Types.BIT);
		bitstringValues.add(java.sql.Types.BLOB);
		bitstringValues.add(java.sql.Types.LONGVARBINARY);
		bitstringValues.add(java.sql.Types.VARBINARY);

		// The list is stored as-is, so the binary family resolves to one Vector holding five JDBC
		// codes.
		exprToJdbcTypeMappings.put(BITSTRING, bitstringValues);

		jdbcToExprTypeMappings.put(java.sql.Types.BINARY, BITSTRING);
		jdbcToExprTypeMappings.put(java.sql.Types.BIT, BITSTRING);
		jdbcToExprTypeMappings.put(java.sql.Types.BLOB, BITSTRING);
		jdbcToExprTypeMappings.put(java.sql.Types.LONGVARBINARY, BITSTRING);
		jdbcToExprTypeMappings.put(java.sql.Types.VARBINARY, BITSTRING);

		// Several expression types map to a single JDBC code, so their lookups in either direction
		// are one-to-one.
		Integer BOOLEAN = 9;
		Vector<Integer> booleanValues = new Vector<>();
		booleanValues.addElement(java.sql.Types.BOOLEAN);
		exprToJdbcTypeMappings.put(BOOLEAN, booleanValues);
		jdbcToExprTypeMappings.put(java.sql.Types.BOOLEAN, BOOLEAN);

		Integer NUM = 2;
		Vector<Integer> numericValues = new Vector<>();
		numericValues.addElement(java.sql.Types.BIGINT);
		numericValues.addElement(java.sql.Types.DECIMAL);
		numericValues.addElement(java.sql.Types.FLOAT);
		numericValues.addElement(java.sql.Types.INTEGER);
		numericValues.addElement(java.sql.Types.NUMERIC);
		numericValues.addElement(java.sql.Types.REAL);
		numericValues.addElement(java.sql.Types.SMALLINT);
		numericValues.addElement(java.sql.Types.TINYINT);
		numericValues.addElement(java.sql.Types.DOUBLE);
		exprToJdbcTypeMappings.put(NUM, numericValues);
		jdbcToExprTypeMappings.put(java.sql.Types.BIGINT, NUM);
		jdbcToExprTypeMappings.put(java.sql.Types.DECIMAL, NUM);
		jdbcToExprTypeMappings.put(java.sql.Types.DOUBLE, NUM);
		jdbcToExprTypeMappings.put(java.sql.Types.INTEGER, NUM);
		jdbcToExprTypeMappings.put(java.sql.Types.NUMERIC, NUM);
		jdbcToExprTypeMappings.put(java.sql.Types.REAL, NUM);
		jdbcToExprTypeMappings.put(java.sql.Types.SMALLINT, NUM);
		jdbcToExprTypeMappings.put(java.sql.Types.TINYINT, NUM);
		jdbcToExprTypeMappings.put(java.sql.Types.FLOAT, NUM);

		Integer CHARACTER = 3;
		Vector<Integer> characterValues = new Vector<>();
		characterValues.addElement(java.sql.Types.CHAR);
		characterValues.addElement(java.sql.Types.CLOB);
		characterValues.addElement(java.sql.Types.LONGVARCHAR);
		characterValues.addElement(java.sql.Types.VARCHAR);
		exprToJdbcTypeMappings.put(CHARACTER, characterValues);
		jdbcToExprTypeMappings.put(java.sql.Types.CHAR, CHARACTER);
		jdbcToExprTypeMappings.put(java.sql.Types.CLOB, CHARACTER);
		jdbcToExprTypeMappings.put(java.sql.Types.LONGVARCHAR, CHARACTER);
		jdbcToExprTypeMappings.put(java.sql.Types.VARCHAR, CHARACTER);

		Integer DATE = 4;
		Vector<Integer> dateValues = new Vector<>();
		dateValues.addElement(java.sql.Types.DATE);
		exprToJdbcTypeMappings.put(DATE, dateValues);
		jdbcToExprTypeMappings.put(java.sql.Types.DATE, DATE);

		Integer TIME = 5;
		Vector<Integer> timeValues = new Vector<>();
		timeValues.addElement(java.sql.Types.TIME);
		exprToJdbcTypeMappings.put(TIME, timeValues);
		jdbcToExprTypeMappings.put(java.sql.Types.TIME, TIME);

		Integer TIMESTAMP = 6;
		Vector<Integer> timestampValues = new Vector<>();
		timestampValues.addElement(java.sql.Types.TIMESTAMP);
		exprToJdbcTypeMappings.put(TIMESTAMP, timestampValues);
		jdbcToExprTypeMappings.put(java.sql.Types.TIMESTAMP, TIMESTAMP);
	}

	/**
	 * Looks up every JDBC code accepted for an expression type, e.g. 3 gives CHAR, CLOB,
	 * LONGVARCHAR and VARCHAR. An unmapped type such as 7 throws instead of returning null.
	 */
	public static Vector<Integer> getJdbcTypes(int expressionType) {
		Integer expressionTypeObj = expressionType;
		// The Vector returned is the map's own instance, so a caller that changes it alters the
		// result of every later lookup for that type.
		Vector<Integer> out = exprToJdbcTypeMappings.get(expressionTypeObj);

		if (out == null) {
			MessageFormatter errorMsg = IQMetadataResourceBundle.getMessageFormatter("ExpressionUtil.FailedToMapExpTypeToJDBCType.fmt.txt", expressionTypeObj.toString());
			throw new IQueryServicesRuntimeException(errorMsg);
		} else {
			return out;
		}
	}

	/**
	 * Reverse lookup, e.g. java.sql.Types.VARCHAR gives 3 and java.sql.Types.DOUBLE gives 2. A
	 * JDBC code missing from the map, such as an ARRAY or OTHER code, throws
	 * IQueryServicesRuntimeException rather than returning a default.
	 */
	public static int getExprType(int jdbcType) {
		Integer jdbcTypeObj = jdbcType;
		Integer exprType = jdbcToExprTypeMappings.get(jdbcTypeObj);

		if (exprType == null) {
			MessageFormatter errorMsg = IQMetadataResourceBundle.getMessageFormatter("ExpressionUtil.FailedToMapJDBCTypeToExpType.fmt.txt", jdbcTypeObj.toString());
			throw new IQueryServicesRuntimeException(errorMsg);
		} else {
			return exprType.intValue();
		}
	}

	/**
	 * Returns the list of join conditions (ConditionalExpressionAdapters or column comparisons)
	 * that are combined with AND in the given expression.
	 * 
	 * Throws an IQueryServicesRuntimeException if a component is not a valid join condition
	 * or if no condition spans two tables.
	 */
	public static List<ExpressionInterface> getJoinTriplets(ConditionalExpression expression) {
		// A null expression is rejected here, before any instanceof test could quietly send it to
		// the failure branch.
		Preconditions.ensureNonNull(expression);

		// result stays null only when the expression is a single adapter or comparison that fails
		// validation, or is of an unhandled type; that null is what triggers the
		// invalid-expression error below.
		List<ExpressionInterface> result = null;
		
		// A lone condition becomes a one-element list, while compound and multiple ANDs are
		// flattened recursively. Invalid parts nested inside an AND throw from the parse helpers
		// rather than leaving result null.
		if (expression instanceof ConditionalExpressionAdapter) {
			if (isValidJoinTriplet((ConditionalExpressionAdapter)expression)) {
				result = new ArrayList<>(Collections.singletonList(expression));
			}
		} else if (expression instanceof SimpleConditionalExpression_Comparison) {
			if (isValidJoinTriplet((SimpleConditionalExpression_Comparison)expression)) {
				result = new ArrayList<>(Collections.singletonList(expression));
			}
		} else if (expression instanceof CompoundConditionalExpression) {
			result = new ArrayList<>();
			parseCompoundJoinTripletExpression((CompoundConditionalExpression)expression, result);
		} else if (expression instanceof MultipleConditionalExpression) {
			result = new ArrayList<>();
			parseMultipleJoinTripletExpression((MultipleConditionalExpression)expression, result);
		}

		if (result == null) {
			MessageFormatter errorMsg = IQMetadataResourceBundle.getMessageFormatter("ExpressionUtil.InvalidJoinTripletExpr.fmt.txt", Utils.toString(expression));
			throw new IQueryServicesRuntimeException(errorMsg);
		} 
		
		// Example: A.id = B.id AND A.x = A.y yields both comparisons, and the first spans tables A
		// and B, so the check passes. A.x = A.y alone is a valid triplet but spans one table, so
		// it throws the too-few-tables error.
		try {
			if (! containsTwoTablesInACondition(result) ) {
				MessageFormatter errorMsg = IQMetadataResourceBundle.getMessageFormatter("ExpressionUtil.InvalidTooFewJoinTables.fmt.txt", Utils.toString(expression));
				throw new IQueryServicesRuntimeException(errorMsg);
			} 
		} catch (MetadataException e) {
			throw new IQueryServicesRuntimeException(e);
		}
		
		return result;
	}

	/*
	 *  containsTwoTablesInACondition returns true if there is a condition that spans two tables in the results
	 * 
	 */
	public static boolean containsTwoTablesInACondition( List result ) throws MetadataException {
		
		// Passing null for both tables means any condition that touches more than one table
		// satisfies the search.
		ConditionalExpression expr = getEffectiveJoinCondition( null, null, result);
		
		return (expr != null);
	}
	
	/*
	 *  getEffectiveJoinCondition returns a condition that spans two tables table1 and table2 in the results
	 * 
	 */
	public static ConditionalExpression getEffectiveJoinCondition( Table table1, Table table2, List result ) throws MetadataException {
		
		// Scans the conditions in list order and returns the first one whose tables number more
		// than one and include table1 and table2 when they are given; returns null when none
		// qualifies. Elements that are not ConditionalExpression are skipped.
		ConditionalExpression cond = null;
		
		// ok and tables carry over between iterations; ok is only reassigned when an element is an
		// adapter, a comparison whose two sides both reference tables, or when the table1/table2
		// filters run.
		boolean ok = false;
		
		List tables = null;
		
		Iterator it = result.iterator();
		
		while (it.hasNext()) {

			Object obj = it.next();
			
			if ( obj instanceof ConditionalExpression ) {
				
				cond = (ConditionalExpression) obj;
				
				// For an adapter, the tables come from its whole wrapped expression, so a single
				// expression referencing two tables counts as a spanning condition.
				if ( obj instanceof ConditionalExpressionAdapter ) {
					ConditionalExpressionAdapter adapter = (ConditionalExpressionAdapter) obj;
					tables = ExpressionUtil.getTables( adapter.getExpression() );
					ok = tables.size() > 1;
				}
				else if ( obj instanceof SimpleConditionalExpression_Comparison ) {
					SimpleConditionalExpression_Comparison comparison = (SimpleConditionalExpression_Comparison)obj;
					List<Table> leftTables = ExpressionUtil.getTables( comparison.getLeftExpression() );
					List<Table> rightTables = ExpressionUtil.getTables( comparison.getRightExpression() );
					// A comparison is a spanning candidate only when each side references a table.
					// Accumulating both sides and requiring size > 1 means A.x = A.y, which gives
					// [A] assuming accumulate drops duplicates, does not qualify.
					if (leftTables.size() > 0 && rightTables.size() > 0) {
						tables = new ArrayList<>();
						Utils.accumulate(tables, leftTables);
						Utils.accumulate(tables, rightTables);
						ok = tables.size() > 1;
					}
				}
			}
			
			// The optional table filters can turn ok back to false; the loop stops at the first
			// condition that passes every check.
			if ( ok ) {
				if (table1 != null) {
					ok = tables.contains(table1);  
				}
				if ( ok && (table2 != null) ) {
					ok =tables.contains(table2);
				}
				if ( ok ) {
					break;
				}
			}
		}
		
		// cond holds the last ConditionalExpression examined, which is the matching one only when
		// the loop exited through the break.
		return ( ok ) ? cond : null;
	}
	
	/**
	 * Returns the distinct owning tables of the columns referenced by the specified expression.
	 */

	@Nonnull
	public static List<Table> getTables(ExpressionInterface expr) throws MetadataException {
		
		// A LinkedHashSet drops repeated tables while keeping the order in which columns were
		// first seen, e.g. columns A.x, B.y, A.z give [A, B].
		LinkedHashSet<Table> tables = new LinkedHashSet<>();

		List<Column> columns;

		// A bare Column is handled directly because its own resources are not searched; any other
		// expression is searched for columns through its whole structure.
		if (expr instanceof Column) {
			Column c = (Column)expr;
			columns = Arrays.asList(c);
		} else {
			// expr is dereferenced here, so a null expression fails with a NullPointerException
			// rather than returning an empty list.
			columns = expr.getResources(Column.class, BusinessModel.SEARCH_THRU_ALL);
		}

	    for (Column c : columns) {
			Table table = c.getOwningTable();
			
			if (table != null) {
				tables.add(table);
			}
		}
		
		// Columns whose owning table is null are skipped above, so an expression of only such
		// columns returns an empty list, never null.
		return new ArrayList<>(tables);
	}

	/**
	 * True only for a non-null prompt whose definition is selectable and reports selection type
	 * 301 or 302; anything else, including a null prompt, gives false.
	 */
	public static boolean isMultiSelectionPrompt(Prompt iqPrompt) {
		boolean result = false;

		if (iqPrompt != null) {
			PromptDefinitionInterface promptDefinition = iqPrompt.getPromptDefinition();

			if (promptDefinition instanceof SelectableDefinitionInterface) {
				SelectableDefinitionInterface selectableDefinition = (SelectableDefinitionInterface)promptDefinition;
				int sType = selectableDefinition.getSelectionType();

				if ( sType == 301 || 
				     sType == 302 ) {
					result = true;
				}
			}
		}

		return result;
	}


	/**
	 * Any definition implementing BaseDefinitionRangeInterface counts as a range prompt, whatever
	 * its other properties are.
	 */
	public static boolean isRangePrompt(Prompt iqPrompt) {
		boolean result = false;

		if (iqPrompt != null) {
			PromptDefinitionInterface pDef = iqPrompt.getPromptDefinition();
            
            if(pDef instanceof BaseDefinitionRangeInterface)
              result = true;      
		}

		return result;
	}
	
	/**
	 * True only when the selectable definition reports selection type 300, so one prompt cannot be
	 * both single and multiple selection by these two checks.
	 */
	public static boolean isSingleSelectionPrompt(Prompt iqPrompt) {
		boolean result = false;

		if (iqPrompt != null) {
			PromptDefinitionInterface promptDefinition = iqPrompt.getPromptDefinition();

			if (promptDefinition instanceof SelectableDefinitionInterface) {
				SelectableDefinitionInterface selectableDefinition = (SelectableDefinitionInterface)promptDefinition;
				int sType = selectableDefinition.getSelectionType();

				if (sType == 300) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Validates the adapter only by the type code of its wrapped expression; which tables it
	 * touches is checked later by getEffectiveJoinCondition.
	 */
	private static final boolean isValidJoinTriplet(ConditionalExpressionAdapter adapter) {
		ExpressionInterface expr = adapter.getExpression();
		int type = expr.getExpressionType();

		// Only boolean (9) and numeric (2) expressions are valid join conditions
		if (type == 9 || type == 2) {
			// Valid
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Requiring columns on both sides is what lets getEffectiveJoinCondition find tables on each
	 * side of an accepted comparison.
	 */
	private static final boolean isValidJoinTriplet(SimpleConditionalExpression_Comparison triplet) {
		ExpressionInterface left = triplet.getLeftExpression();
		ExpressionInterface right = triplet.getRightExpression();

		// Both sides must be bare columns; expressions or literals on either side are rejected, and so is a negated comparison.
		return (!triplet.isNegated() && left instanceof Column && right instanceof Column);
	}

	/**
	 * Only a non-negated AND is accepted: OR, a negated AND or any other relation cannot be split
	 * into independent join conditions, so it is rejected rather than flattened.
	 */
	private static void parseCompoundJoinTripletExpression(CompoundConditionalExpression triplet, List<? super ExpressionInterface> appendTo) {
		// Both operands go through traverse, so nested ANDs of any depth are flattened into
		// appendTo left to right.
		ConditionalRelationType relationType = triplet.getRelationType();

		if (relationType == ConditionalRelationType.AND && !triplet.isNegated()) {
			ExpressionInterface leftExpr = triplet.getLeftExpression();
			traverse(leftExpr, appendTo);

			ExpressionInterface rightExpr = triplet.getRightExpression();
			traverse(rightExpr, appendTo);
		} else {
			MessageFormatter errorMsg = IQMetadataResourceBundle.getMessageFormatter("ExpressionUtil.InvalidConditionalRelationType.fmt.txt", Utils.toString(triplet));
			throw new IQueryServicesRuntimeException(errorMsg);
		}
	}

	/**
	 * Operands are appended in index order from 0 to getExpressionCount() - 1. An AND with zero
	 * operands adds nothing and does not throw here.
	 */
	private static void parseMultipleJoinTripletExpression(MultipleConditionalExpression triplet, List<? super ExpressionInterface> appendTo) {
		ConditionalRelationType relationType = triplet.getRelationType();

		if (relationType == ConditionalRelationType.AND && !triplet.isNegated()) {
			// Each operand may itself be a compound or multiple AND, which recurses back into the
			// parse helpers through traverse.
			for (int i = 0; i < triplet.getExpressionCount(); i++) {
				ExpressionInterface expr = triplet.getExpression(i);
				traverse(expr, appendTo);
			}
		} else {
			MessageFormatter errorMsg = IQMetadataResourceBundle.getMessageFormatter("ExpressionUtil.InvalidConditionalRelationType.fmt.txt", Utils.toString(triplet));
			throw new IQueryServicesRuntimeException(errorMsg);
		}
	}

	/**
	 * Dispatches one operand of an AND. Valid adapters and comparisons are appended, AND groups
	 * recurse, and any invalid leaf or other expression kind aborts the whole parse with an
	 * exception, so appendTo is left partly filled.
	 */
	private static void traverse(ExpressionInterface expr, List<? super ExpressionInterface> appendTo) {
		if (expr instanceof ConditionalExpressionAdapter) {
			if (isValidJoinTriplet((ConditionalExpressionAdapter)expr)) {
				appendTo.add(expr);
			} else {
				MessageFormatter errorMsg = IQMetadataResourceBundle.getMessageFormatter("ExpressionUtil.InvalidJoinTripletExpr.fmt.txt", Utils.toString(expr));
				throw new IQueryServicesRuntimeException(errorMsg);
			}
		} else if (expr instanceof SimpleConditionalExpression_Comparison) {
				if (isValidJoinTriplet((SimpleConditionalExpression_Comparison)expr)) {
					appendTo.add(expr);
				} else {
					MessageFormatter errorMsg = IQMetadataResourceBundle.getMessageFormatter("ExpressionUtil.InvalidJoinTripletExpr.fmt.txt", Utils.toString(expr));
					throw new IQueryServicesRuntimeException(errorMsg);
				}
		} else if (expr instanceof CompoundConditionalExpression) {
			parseCompoundJoinTripletExpression((CompoundConditionalExpression)expr, appendTo);
		} else if (expr instanceof MultipleConditionalExpression) {
			parseMultipleJoinTripletExpression((MultipleConditionalExpression)expr, appendTo);
		} else {
			MessageFormatter errorMsg = IQMetadataResourceBundle.getMessageFormatter("ExpressionUtil.InvalidJoinTripletExpr.fmt.txt", Utils.toString(expr));
			throw new IQueryServicesRuntimeException(errorMsg);
		}
	}
	
	/**
	 * For a Prompt, checks its current value; for any other expression, checks each Prompt it
	 * contains and stops at the first one that returns true. A null expression returns false.
	 */
	public static boolean returnsSpecialValuesALL(ExpressionInterface expression, DataSelection dataSelection) throws GenerationException {
		// Boolean.FALSE is auto-unboxed, so the flag starts as plain false.
		boolean isSpecialValuesALL = Boolean.FALSE;
		if(expression instanceof Prompt) {
			PromptDefinitionInterface definition = ((Prompt)expression).getPromptDefinition();
			try {
				// Only prompts whose value provider is a DynamicValueProviderInterface are
				// checked; prompts with other definitions or providers return false without
				// reading dataSelection.
				if(definition instanceof ValueProviderDefinitionInterface) {
					ValueProviderInterface valueProver = ((ValueProviderDefinitionInterface)definition).getValueProvider();
					if(valueProver instanceof DynamicValueProviderInterface) {
						PromptValuesInterface promptValues = dataSelection.getPromptValues();
						Object definitionValue = promptValues.getPromptValue(definition);
						isSpecialValuesALL = containsSpecialValuesALL(definitionValue);
					}
				}
			} catch(PromptValueNotFoundException e) {
				// A prompt with no value in the data selection becomes a GenerationException
				// naming the prompt, its definition and the selection.
				Object[] msgArgs = new Object[]{definition.getPromptName(), definition, dataSelection};
				MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("SQLExpressionAbstract.ErrRetrieve.fmt.txt", msgArgs);
				throw new GenerationException(msg, e);
			}
		} else {
			if(expression != null) {
				// Each contained Prompt found here is checked through the Prompt branch of this
				// same method.
				List<Prompt> prompts = expression.getResources(Prompt.class, 65531);
				Iterator<Prompt> iter = prompts.iterator();
				// The loop condition stops at the first prompt that returns true, so later prompts
				// are never looked up.
				while(!isSpecialValuesALL && iter.hasNext()) {
					Prompt prompt = iter.next();
					isSpecialValuesALL = returnsSpecialValuesALL(prompt,dataSelection);
				}
			}
		}
		return isSpecialValuesALL;
	}
	
	/**
	 * Accepts a List, an Object[] or a single value and returns true if any non-null element
	 * equals SpecialValues.ALL. For example, a list of a normal value followed by ALL gives true,
	 * and a null argument or an empty list gives false.
	 */
	public static boolean containsSpecialValuesALL(Object definitionValue) {
		boolean isSpecialValuesALL = Boolean.FALSE;
		// The List and array branches both skip null elements, so equals is never called on null.
		if(definitionValue instanceof List) {				
			List<Object> objList = (List)definitionValue;
			Iterator<Object> it = objList.iterator();
			while(it.hasNext() && !isSpecialValuesALL) {
				Object next = it.next();
				isSpecialValuesALL = next != null && next.equals(SpecialValues.ALL);
			}
		} else if(definitionValue instanceof Object[]) {
			// The array branch breaks on the first match, just as the List branch stops through
			// its loop condition.
			Object[] arrayValues = (Object[]) definitionValue;
			for(Object object : arrayValues) {
				if(!isSpecialValuesALL) {
					isSpecialValuesALL = object!=null && object.equals(SpecialValues.ALL);
				} else { break; }
			}
		} else if(definitionValue != null){
			// A non-collection value counts only when it is itself equal to SpecialValues.ALL.
			isSpecialValuesALL = definitionValue.equals(SpecialValues.ALL);
		}
		return isSpecialValuesALL;
	}
}
