package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.MissingValues;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.sff.composite.SQLSASFFUnformattedExpression;
import com.ralnoro.iquery.util.Logger;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class SQLExpressionAbstract extends SQLComponentAbstract {

	/**
	 * Generates the SQL text representation of the expression.
	 * @param pExpression		The expression.
	 * @param pGenerationMode	The generation mode.
	 * @param substitutionsMap	Optional map of data items to already generated SQL text.
	 * @return the SQL text.
	 * @throws GenerationException if there was a problem performing the generation.
	 */
	public String generateExpressionSQL(ExpressionInterface pExpression, int pGenerationMode, Map substitutionsMap) throws GenerationException {
		boolean debugging = Logger.isDebugEnabled(this);
		if (debugging) {
			Logger.debug(new StringBuffer("_generateExpressionSQL(").append(pExpression).append(", ").append(pGenerationMode).append(")").toString(), this);
		}
		StringBuffer sql = null;
		try {
			String autoString = null;
			if (pExpression == null) {
				if (debugging) {
					Logger.debug("In if condition: expresssion == null", this);
				}
				throw new GenerationException("Unknown type of expression == null");
			} else  if ((substitutionsMap != null) && (pExpression instanceof DataItem) && substitutionsMap.containsKey(pExpression)) {
				autoString = (String) substitutionsMap.get(pExpression);
			} else if (pExpression instanceof AbstractTimeValueExpression) {
				if (debugging) {
					Logger.debug("In if condition: AbstractTimeValueExpression", this);
				}
				autoString = extractStringFromExpression((AbstractTimeValueExpression)pExpression);
			} else if (pExpression instanceof SimpleConditionalExpression_Comparison) {
				if (debugging) {
					Logger.debug("In if condition: SimpleConditionalExpression_Comparison", this);
				}
				autoString = extractStringFromExpression(pGenerationMode, (SimpleConditionalExpression_Comparison)pExpression, substitutionsMap);
			} else if (pExpression instanceof SimpleConditionalExpression_Between) {
				if (debugging) {
					Logger.debug("In if condition: SimpleConditionalExpression_Between", this);
				}
				autoString = extractStringFromExpression(pGenerationMode, (SimpleConditionalExpression_Between)pExpression, substitutionsMap);
			} else if (pExpression instanceof SimpleConditionalExpression_Like) {
				if (debugging) {
					Logger.debug("In if condition: SimpleConditionalExpression_Like", this);
				}
				autoString = extractStringFromExpression(pGenerationMode, (SimpleConditionalExpression_Like)pExpression, substitutionsMap);
			} else if (pExpression instanceof SimpleConditionalExpression_Contains) {
				if (debugging) {
					Logger.debug("In if condition: SimpleConditionalExpression_Contains", this);
				}
				autoString = extractStringFromExpression(pGenerationMode, (SimpleConditionalExpression_Contains)pExpression, substitutionsMap);
			} else if (pExpression instanceof SimpleConditionalExpression_In) {
				if (debugging) {
					Logger.debug("In if condition: SimpleConditionalExpression_In", this);
				}
				autoString = extractStringFromExpression(pGenerationMode, (SimpleConditionalExpression_In)pExpression, substitutionsMap);
			} else if (pExpression instanceof SimpleConditionalExpression_TestForNull) {
				if (debugging) {
					Logger.debug("In if condition: SimpleConditionalExpression_TestForNull", this);
				}
				autoString = extractStringFromExpression(pGenerationMode, (SimpleConditionalExpression_TestForNull)pExpression, substitutionsMap);
			} else if (pExpression instanceof Prompt) {
				if (debugging) {
					Logger.debug("In if condition: Prompt", this);
				}
				autoString = extractStringFromExpression((Prompt)pExpression);
			}else if (pExpression instanceof ConstantExpression) {
				if (debugging) {
					Logger.debug("In if condition: ConstantExpression", this);
				}
				autoString = extractStringFromExpression((ConstantExpression)pExpression);
			} else if (pExpression instanceof CompoundConditionalExpression) {
				if (debugging) {
					Logger.debug("In if condition: CompoundConditionalExpression", this);
				}
				autoString = extractStringFromExpression(pGenerationMode, (CompoundConditionalExpression)pExpression, substitutionsMap);
			} else if (pExpression instanceof MultipleConditionalExpression) {
				if (debugging) {
					Logger.debug("In if condition: MultipleConditionalExpression", this);
				}
				autoString = extractStringFromExpression(pGenerationMode, (MultipleConditionalExpression)pExpression, substitutionsMap);
			} else if (pExpression instanceof ResourceAwareStringExpression) {
				if (debugging) {
					Logger.debug("In if condition: ResourceAwareStringExpression", this);
				}
				autoString = extractStringFromExpression((ResourceAwareStringExpression)pExpression, substitutionsMap);
			} else if (pExpression instanceof StringExpression) {
				if (debugging) {
					Logger.debug("In if condition: StringExpression", this);
				}
				autoString = extractStringFromExpression((StringExpression)pExpression);
			} else if (pExpression instanceof FunctionCall) {
				if (debugging) {
					Logger.debug("In if condition: FunctionCall", this);
				}
				autoString = extractStringFromExpression((FunctionCall)pExpression, substitutionsMap);
			} else if (pExpression instanceof DataItem) {
				if (debugging) {
					Logger.debug("In if condition: DataItem", this);
				}
				autoString = _generateDataItem((DataItem)pExpression, pGenerationMode, substitutionsMap);
			} else if (pExpression instanceof Column) {
				if (debugging) {
					Logger.debug("In if condition: Column", this);
				}
				autoString = extractStringFromExpression((Column)pExpression);
			} else {
				if (debugging) {
					Logger.debug("In if condition: GenerationException", this);
				}
				throw new GenerationException(
						IQDataServicesResourceBundle.getMessageString("SQLComponentAbstract._generateExpressionSQL.UnknownExpression.fmt.txt",//$NON-NLS-1$
								new Object[] {pExpression.getClass().getName()}));
			}
			sql = new StringBuffer(autoString);
		} catch (MetadataException me) {
			if (debugging) {
				Logger.debug("The following exception was found while trying to generate SQL", this, me);
			}
			// Only MetadataException is converted here; GenerationException and runtime exceptions
			// from the branches propagate unchanged.
			throw new GenerationException(me, null);
		}
		return sql.toString();
	}
	
	protected String extractStringFromExpression(int pGenerationMode, DataItem dataItem, Map substitutionsMap)  throws InvalidIDException, MetadataException, GenerationException {
		return _generateDataItem(dataItem, pGenerationMode, substitutionsMap);
	}
	
	/**
	 * Arguments are always rendered in short form whatever the caller's mode, so no alias or label
	 * suffix appears inside a function call. The template's placeholders are filled by position:
	 * "{0} + {1}" with arguments "a" and "b" gives "(a + b)". Single quotes in the template follow
	 * MessageFormat quoting rules.
	 */
	protected String extractStringFromExpression(FunctionCall functionCall, Map substitutionsMap) throws GenerationException {
		List args = functionCall.getArguments();
		String[] generatedArgs = new String[args.size()];
		for (int i = 0; i < args.size(); i++) {
			// generate the SQL for each argument using short form
			generatedArgs[i] = generateExpressionSQL((ExpressionInterface)args.get(i), EXP_GEN_DECLARATION_SHORT, substitutionsMap);
		}
		// The signature is picked from the argument expressions themselves, not from their
		// generated text.
		FunctionSignature signature = functionCall.getFunction().getCompatibleSignature(args);
		return MessageFormat.format("("+signature.getSyntaxTemplateFor(args)+")", generatedArgs);//$NON-NLS-1$ //$NON-NLS-2$
	}
	
	protected String extractStringFromExpression(ResourceAwareStringExpression pResourceStringExpression, Map substitutionsMap) throws GenerationException, MetadataException {
		// The local map is separate from the caller's substitutionsMap: it maps each embedded
		// resource to its replacement text for getText. Expression resources get their short-form
		// SQL and tables get their correlation name. Any other kind of resource is left out of the
		// map.
		Map substitutionMap = new HashMap();
		List resources = pResourceStringExpression.getResources(BusinessModelResource.class, 0);
		for (Iterator iterResources = resources.iterator(); iterResources.hasNext(); ) { 
			BusinessModelResource resource = (BusinessModelResource)iterResources.next();
			if (resource instanceof ExpressionInterface) {
				String autoString = generateExpressionSQL((ExpressionInterface)resource, EXP_GEN_DECLARATION_SHORT, substitutionsMap);
				substitutionMap.put(resource, autoString);
			} else {
				if (resource instanceof DataSourceTable) {
					DataSourceTable embeddedTable = (DataSourceTable)resource;
					Object correlationName = m_joinGenerator.getCorrelationMap().get(embeddedTable);
					substitutionMap.put(embeddedTable, correlationName);
				}
			}
		}
		// The whole text is parenthesised so it keeps its grouping when embedded in a larger
		// expression.
		StringBuffer sql = new StringBuffer(" ( ");//$NON-NLS-1$
		sql.append(pResourceStringExpression.getText(substitutionMap));
		sql.append(" ) ");//$NON-NLS-1$
		return sql.toString();
	}
	
	protected String extractStringFromExpression(AbstractTimeValueExpression value) throws MetadataException {
		return value.generateQueryText(_dataSelection, ConnectionType.IOM);
	}
	
	protected String extractStringFromExpression(
		int pGenerationMode,
		SimpleConditionalExpression_Comparison pComparisonExpression, Map substitutionsMap
	) throws GenerationException {
		StringBuffer sql = new StringBuffer();
		boolean isNegated = pComparisonExpression.isNegated();
		ExpressionInterface leftExpression = pComparisonExpression.getLeftExpression();
		ExpressionInterface rightExpression = pComparisonExpression.getRightExpression();
		ComparisonOperator op = pComparisonExpression.getComparisonOperator();
		// The unformatted generator is used only when all three hold: formatting is
		// force-overridden, the operand is a DataItem, and the override value is false. Every
		// other combination falls through to normal generation. The same rule is repeated for
		// Between, Like, In, TestForNull and Contains.
		if (
			!pComparisonExpression.isFormattingForcedOverridden() ||
			!(leftExpression instanceof DataItem) ||
			pComparisonExpression.getFormattingForcedOverrideValue()
		) {
			sql.append(generateExpressionSQL(leftExpression, pGenerationMode, substitutionsMap));
		} else {
			sql.append(generateFormattingForcedOverriddenSQL(leftExpression, pGenerationMode, substitutionsMap));
		}
		sql.append(" ");//$NON-NLS-1$
		sql.append(op.toString());
		sql.append(" ");//$NON-NLS-1$
		sql.append(generateExpressionSQL(rightExpression, pGenerationMode, substitutionsMap));
		// Negation wraps the entire comparison, giving "NOT ( a = b )", so NOT applies to the
		// whole comparison and not just the left operand.
		if (isNegated) {
			sql.insert(0, "NOT ( ");//$NON-NLS-1$
			sql.append(" )");//$NON-NLS-1$
		}
		return sql.toString();
	}

	/**
	 * A fresh generator is built per call, but it shares this object's join generator, data
	 * selection and processor. Table correlation names and result items therefore match the
	 * surrounding query.
	 */
	private String generateFormattingForcedOverriddenSQL(ExpressionInterface expression, int generationMode, Map substitutionsMap) throws GenerationException {
		SQLSASFFUnformattedExpression unformattedExpressionSQLGenerator = new SQLSASFFUnformattedExpression();
		unformattedExpressionSQLGenerator.setJoinGenerator(m_joinGenerator);
		unformattedExpressionSQLGenerator.setDataSelection(_dataSelection);
		unformattedExpressionSQLGenerator.setDataSelectionProcessor(getDataSelectionProcessor());
		return unformattedExpressionSQLGenerator.generateExpressionSQL(expression, generationMode, substitutionsMap); 
	}
	
	protected String extractStringFromExpression(
		int pGenerationMode,
		SimpleConditionalExpression_Between pBetweenExpression, Map substitutionsMap
	) throws GenerationException {
		StringBuffer sql = new StringBuffer();
		boolean isNegated = pBetweenExpression.isNegated();
		ExpressionInterface whatToCompare = pBetweenExpression.getWhatToCompare();
		ExpressionInterface leftExpression = pBetweenExpression.getLeftExpression();
		ExpressionInterface rightExpression = pBetweenExpression.getRightExpression();
		if (
			!pBetweenExpression.isFormattingForcedOverridden() ||
			!(whatToCompare instanceof DataItem) ||
			pBetweenExpression.getFormattingForcedOverrideValue()
		) {
			sql.append(generateExpressionSQL(whatToCompare, pGenerationMode, substitutionsMap));
		} else {
			sql.append(generateFormattingForcedOverriddenSQL(whatToCompare, pGenerationMode, substitutionsMap));
		}
		sql.append(" BETWEEN ");//$NON-NLS-1$
		sql.append(generateExpressionSQL(leftExpression, pGenerationMode, substitutionsMap));
		sql.append(" AND ");//$NON-NLS-1$
		sql.append(generateExpressionSQL(rightExpression, pGenerationMode, substitutionsMap));
		if (isNegated) {
			sql.insert(0, "NOT ( ");//$NON-NLS-1$
			sql.append(" )");//$NON-NLS-1$
		}
		return sql.toString();
	}
	
	protected String extractStringFromExpression(
		int pGenerationMode,
		SimpleConditionalExpression_Like pLikeExpression, Map substitutionsMap
	) throws GenerationException {
		StringBuffer sql = new StringBuffer();
		boolean isNegated = pLikeExpression.isNegated();
		ExpressionInterface whatToCompare = pLikeExpression.getWhatToCompare();
		ExpressionInterface patternExpression = pLikeExpression.getPatternExpression();
		if (
			!pLikeExpression.isFormattingForcedOverridden() ||
			!(whatToCompare instanceof DataItem) ||
			pLikeExpression.getFormattingForcedOverrideValue()
		) {
			sql.append(_generateExpressionSQL(whatToCompare, pGenerationMode, substitutionsMap));
		} else {
			sql.append(generateFormattingForcedOverriddenSQL(whatToCompare, pGenerationMode, substitutionsMap));
		}
		sql.append(" LIKE ");//$NON-NLS-1$
		sql.append(_generateExpressionSQL(patternExpression, pGenerationMode, substitutionsMap));		
		if (isNegated) {
			sql.insert(0, "NOT ( ");//$NON-NLS-1$
			sql.append(" )");//$NON-NLS-1$
		}
		return sql.toString();
	}
	
	protected String extractStringFromExpression(
		int pGenerationMode,
		SimpleConditionalExpression_Contains pContainsExpression, Map substitutionsMap
	)	throws GenerationException {
		StringBuffer sql = new StringBuffer();
		boolean isNegated = pContainsExpression.isNegated();
		ExpressionInterface whatToCompare = pContainsExpression.getWhatToCompare();
		ExpressionInterface whatToContain = pContainsExpression.getWhatToContain();
		ServerProperties props;
		try {
			props = _dataSelection.getServerProperties();
		} catch (MetadataException e1) {
			throw new GenerationException(
				e1,
				IQDataServicesResourceBundle.getStringResource(
					"SQLExpressionAbstract.extractStringFromExpression.noServerProperties.txt"//$NON-NLS-1$
				)
			);
		}
		Function containsFunction = props.getFunctionByNameID(FunctionNameID.CONTAINS);
		// A server without a CONTAINS function cannot express this condition, so generation fails
		// rather than emitting something else.
		if (containsFunction == null) {
			if (Logger.isDebugEnabled(this)) {
				Logger.debug(
					new StringBuffer("Could not find ").append(FunctionNameID.CONTAINS).append(" in the server properties").toString(), //$NON-NLS-1$ //$NON-NLS-2$
					this
				);
			}
			throw new GenerationException(
				IQDataServicesResourceBundle.getStringResource(
					"SQLExpressionAbstract.extractStringFromExpression.ContainsNotSupportedByQueryServer.txt"//$NON-NLS-1$
				)
			);
		}
		// Only the first argument, the value being searched, may take the unformatted path, and
		// that path keeps the caller's generation mode. The searched-for argument is always
		// rendered in short form.
		List args = new ArrayList();
		args.add(whatToCompare);
		args.add(whatToContain);
		String[] generatedArgs = new String[args.size()];
		for (int i = 0; i < args.size(); i++) {
			// generate the SQL for each argument using short form
			ExpressionInterface currentArg = (ExpressionInterface)args.get(i);
			if (
				(i == 0) &&
				pContainsExpression.isFormattingForcedOverridden() &&
				(currentArg instanceof DataItem) &&
				!pContainsExpression.getFormattingForcedOverrideValue()	
			) {
				generatedArgs[i] = generateFormattingForcedOverriddenSQL(currentArg, pGenerationMode, substitutionsMap);
			} else {
				generatedArgs[i] = _generateExpressionSQL(currentArg, EXP_GEN_DECLARATION_SHORT, substitutionsMap);
			}
		}
		FunctionSignature signature = containsFunction.getCompatibleSignature(args);
		sql.append(MessageFormat.format("("+signature.getSyntaxTemplateFor(args)+")", generatedArgs));//$NON-NLS-1$ //$NON-NLS-2$
		if (isNegated) {
			sql.insert(0, "NOT ( ");//$NON-NLS-1$
			sql.append(" )");//$NON-NLS-1$
		}
		return sql.toString();
	}
	
	protected String extractStringFromExpression(
		int pGenerationMode,
		SimpleConditionalExpression_In pInExpression, Map substitutionsMap
	)	throws GenerationException {
		StringBuffer sql = new StringBuffer();
		boolean isNegated = pInExpression.isNegated();
		ExpressionInterface whatToCompare = pInExpression.getWhatToCompare();
		List comparisonList = pInExpression.getComparisonList();
		if (
			!pInExpression.isFormattingForcedOverridden() ||
			!(whatToCompare instanceof DataItem) ||
			pInExpression.getFormattingForcedOverrideValue()
		) {
			sql.append(generateExpressionSQL(whatToCompare, pGenerationMode, substitutionsMap));
		} else {
			sql.append(generateFormattingForcedOverriddenSQL(whatToCompare, pGenerationMode, substitutionsMap));
		}
		sql.append(" IN ");//$NON-NLS-1$
		sql.append(" ( ");//$NON-NLS-1$
		// Items are comma separated in list order; an empty list leaves nothing between the
		// parentheses.
		for (int i = 0; i < comparisonList.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(generateExpressionSQL((ExpressionInterface)comparisonList.get(i), pGenerationMode, substitutionsMap));
		}
		sql.append(" ) ");//$NON-NLS-1$
		if (isNegated) {
			sql.insert(0, "NOT ( ");//$NON-NLS-1$
			sql.append(" )");//$NON-NLS-1$
		}
		return sql.toString();
	}
	
	protected String extractStringFromExpression(
		int pGenerationMode,
		SimpleConditionalExpression_TestForNull pTestForNullExpression, Map substitutionsMap
	)	throws GenerationException {
		StringBuffer sql = new StringBuffer();
		boolean isNegated = pTestForNullExpression.isNegated();
		ExpressionInterface expression = pTestForNullExpression.getWhatToCompare();
		if (
			!pTestForNullExpression.isFormattingForcedOverridden() ||
			!(expression instanceof DataItem) ||
			pTestForNullExpression.getFormattingForcedOverrideValue()
		) {
			sql.append(generateExpressionSQL(expression, pGenerationMode, substitutionsMap));
		} else {
			sql.append(generateFormattingForcedOverriddenSQL(expression, pGenerationMode, substitutionsMap));
		}
		// Negation is folded into IS NOT NULL here instead of wrapping the clause in NOT ( ... ).
		if (isNegated) {
			sql.append(" IS NOT NULL");//$NON-NLS-1$
		} else {
			sql.append(" IS NULL");//$NON-NLS-1$
		}
		return sql.toString();
	}
	
	protected String extractStringFromExpression(Prompt pPrompt)
		throws MetadataException, GenerationException {
		StringBuffer sqlText = new StringBuffer();
		EntityInterface entity = _dataSelection.getEntity();
		String promptSASName = pPrompt.getAttributeDescriptor().getName();
		try {
			Object promptValue = entity.getAttribute(promptSASName);
			// A missing prompt value is an error, not an empty substitution.
			if (promptValue == null) {
				if (Logger.isDebugEnabled(this)) {
					Logger.debug(
						"Value returned from entity.getAttribute was null", 
						this
					);
				}
				throw new GenerationException(
					IQDataServicesResourceBundle.getStringResource("DataBasedFilterCantGetParam.txt"));//$NON-NLS-1$
			}
			int expressionType = pPrompt.getExpressionType();
			List promptValues = null;
			// A single value is treated as a one-element list, so both shapes share the loop
			// below. Values are joined by commas without spaces: a list of 1 and 2 gives "1,2".
			if (promptValue instanceof List) {
				promptValues = (List)promptValue;
			} else { 
				promptValues = new ArrayList();
				promptValues.add(promptValue);
			}
			Iterator iter = promptValues.iterator();
			while (iter.hasNext()) {
				Object value = iter.next();
				// The Date test comes first, so a Date is rendered as a time value even when the
				// expression type is 3.
				if (value instanceof Date) {
					AbstractTimeValueExpression promptExpr =  
						AbstractTimeValueExpression.newValue((Date)value, expressionType);
					sqlText.append(promptExpr.generateQueryText(_dataSelection, ConnectionType.IOM));			
				}
				else if (expressionType == 3) {
					String stringValue = value.toString();
					// Upper-casing uses the data selection's locale and happens before quoting, so
					// the quoted literal carries the upper-cased text.
					if (isPromptCaseInsensitive(pPrompt)) {
						stringValue = stringValue.toUpperCase(_dataSelection.getDataLocale());
					}
					String quotedStringValue = GenerationUtil.generateQuotedLiteral(stringValue);
					sqlText.append(quotedStringValue);
				} else if (value == MissingValues.Dot) {
					sqlText.append(".");//$NON-NLS-1$
				} else {
					String displayText = value.toString();
					sqlText.append(displayText);
				}
				if (iter.hasNext()) {
					sqlText.append(',');
				}
			}
		} catch (RemoteException e) {
			throw new GenerationException(
				e, IQDataServicesResourceBundle.getStringResource("DataBasedFilterCantGetParam.txt"));//$NON-NLS-1$
		} catch (NoSuchElementException e) {
			//can be thrown by entity.getAttribute
			throw new GenerationException(
				e, IQDataServicesResourceBundle.getStringResource("DataBasedFilterCantGetParam.txt"));//$NON-NLS-1$
		}
		return sqlText.toString();
	}
	
	protected String extractStringFromExpression(ConstantExpression pConstantExpression) {
		String value = null;
		// Type 3 constants go through generateQuotedLiteral; all other constants are emitted
		// verbatim.
		if (pConstantExpression.getExpressionType() == 3) {
			value = GenerationUtil.generateQuotedLiteral(pConstantExpression.getValue());
		} else {
			value = pConstantExpression.getValue();
		}
		return value;
	}
	
	protected String extractStringFromExpression(
		int pGenerationMode,
		CompoundConditionalExpression pCompoundExpression, Map substitutionsMap
	) throws GenerationException {
		StringBuffer sql = new StringBuffer();
		boolean isNegated = pCompoundExpression.isNegated();
		ExpressionInterface leftExpr = pCompoundExpression.getLeftExpression();
		ExpressionInterface rightExpr = pCompoundExpression.getRightExpression();
		ConditionalRelationType relation = pCompoundExpression.getRelationType();
		// NOT is placed before the parentheses so it covers both operands. A null left operand,
		// right operand or relation is simply omitted. Any relation other than AND is written as
		// OR.
		if (isNegated) {
			sql.append(" NOT");//$NON-NLS-1$
		}
		sql.append(" (");//$NON-NLS-1$
		if (leftExpr != null) {
			sql.append(generateExpressionSQL(leftExpr, pGenerationMode, substitutionsMap));
		}
		if (relation != null) {
			sql.append( (relation == ConditionalRelationType.AND)? " AND " : " OR ");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (rightExpr != null) {
			sql.append(generateExpressionSQL(rightExpr, pGenerationMode, substitutionsMap));
		}
		sql.append(") ");//$NON-NLS-1$
		return sql.toString();
	}
	
	protected String extractStringFromExpression(
		int pGenerationMode,
		MultipleConditionalExpression pCompoundExpression, Map substitutionsMap
	) throws GenerationException {
		StringBuffer sql = new StringBuffer();
		boolean isNegated = pCompoundExpression.isNegated();
		ExpressionInterface exprs[] = pCompoundExpression.getExpressions();
		ConditionalRelationType relation = pCompoundExpression.getRelationType();
		// The separator is chosen up front; with a null relation the operands are concatenated
		// with no separator. An empty array yields " () ".
		String separator = (relation == ConditionalRelationType.AND)? " AND " : " OR ";//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		int count = exprs.length;
		if (isNegated) {
			sql.append(" NOT");//$NON-NLS-1$
		}
		sql.append(" (");//$NON-NLS-1$
		for (int i = 0; i < count; i++) {
			sql.append(_generateExpressionSQL(exprs[i], pGenerationMode, substitutionsMap));
			if ((relation != null) && (i + 1 < count)) {
				sql.append(separator);
			}
		}
		sql.append(") ");//$NON-NLS-1$
		return sql.toString();
	}
	
	protected String extractStringFromExpression(StringExpression pStringExpression) throws MetadataException {
		String value = pStringExpression.getText();
		return value;
	}
	
	protected String extractStringFromExpression(Column pColumn)
	throws GenerationException, MetadataException {
		StringBuffer sql = new StringBuffer();
		try {
			// The owning table's correlation name qualifies the column, giving "alias.column", and
			// the column identifier is quoted according to that same table.
			sql.append(m_joinGenerator.getCorrelationMap().get(pColumn.getOwningTable()));
		} catch (MetadataException me) {
			throw new GenerationException(
				me,
				IQDataServicesResourceBundle.getStringResource(
					"SQLExpressionAbstract.extractStringFromExpression.noColumn.txt"//$NON-NLS-1$
				)
			);			
		} 
		sql.append(".");//$NON-NLS-1$
		sql.append(generateIdentifier(pColumn.getSasName(), pColumn.getOwningTable()));
		return sql.toString();
	}
	
	/**
	* Generate a SQL expression for a data item, or one of its alias for this query.
	* @param pDataItem The data item.
	* @param pGenerationMode The expression form.
	* @throws InvalidIDException if the ID is incorrect.
	* @throws MetadataException if the metadata has a problem.
	* @throws GenerationException if there was a problem performing the generation.
	 */
	public String _generateDataItem(DataItem pDataItem, int pGenerationMode, Map substitutionsMap)
		throws InvalidIDException, MetadataException, GenerationException {
	
		StringBuffer sql = new StringBuffer();
		
	    // REFERENCE mode prefers an existing column alias over repeating the expression. SHORT
	    // mode emits the bare expression. Any other mode also appends the AS, LABEL and FORMAT
	    // suffix.
	    if (pGenerationMode == SQLComponentAbstract.EXP_GEN_REFERENCE) {
			// The data item might have the same expression as another non-hidden column,
			// so then we need to return the other column alias instead
			String aliasOfNonHiddenColumn = getAliasMatching(pDataItem, substitutionsMap);
			if (aliasOfNonHiddenColumn != null) {
				sql.append(aliasOfNonHiddenColumn);
			} else {
				// There is no alias to use, so just get the non-declaration SQL
				sql.append(generateExpressionSQL(pDataItem.getExpression(), pGenerationMode, substitutionsMap));
				applyAnalysisFunction(pDataItem, sql);
				applyPUTFunction(pDataItem, sql);
				// DO NOT create a column suffix as we do in EXP_GEN_DECLARATION_LONG
			}
		} else if (pGenerationMode == SQLComponentAbstract.EXP_GEN_DECLARATION_SHORT) {
			sql.append(generateExpressionSQL(pDataItem.getExpression(), pGenerationMode, substitutionsMap));
			applyAnalysisFunction(pDataItem, sql);
			applyPUTFunction(pDataItem, sql);
			// DO NOT create a column suffix as we do in EXP_GEN_DECLARATION_LONG
		} else {
			sql.append(generateExpressionSQL(pDataItem.getExpression(), pGenerationMode, substitutionsMap));
			// Analysis is applied before PUT, so PUT wraps the aggregate and not the other way
			// round. For example, "x" becomes "SUM(x)" and then "PUT(SUM(x), fmt)", depending on
			// the server's templates. generateComparableExpressionSQL must keep this same order,
			// or alias matching stops finding equal strings.
			applyAnalysisFunction(pDataItem, sql);
			applyPUTFunction(pDataItem, sql);
			createColumnSuffix(sql, pDataItem, generateIdentifier(pDataItem.getResultSetID()));
		}
		return sql.toString();
	}
	
	/**
	 * Add analysis function around the data item, according to its usage and aggregation type.
	 * For example, if the data item is aggregated, the function would be SUM.
	 * @param pDataItem The data item we are interested in.
	 * @param pSQL The text we are going to modify in place.
	 */
	public void applyAnalysisFunction(DataItem pDataItem, StringBuffer pSQL) throws GenerationException {
		if (Logger.isDebugEnabled(this)) {
			Logger.debug("applyAnalysisFunction: item=" + pDataItem, this);
		}
		
		// The formatted template replaces the whole buffer, so the caller's StringBuffer now holds
		// the wrapped text.
		Function function = returnAnalysisFunction(pDataItem);
		if (function != null) {
			Object[] arguments = new Object[] { pSQL.toString() };
			String modifiedSQL = MessageFormat.format(function.getSyntaxTemplateFor(1), arguments);
			pSQL.replace(0, pSQL.length(), modifiedSQL);
		}
	}

	public Function returnAnalysisFunction(DataItem pDataItem) {
		Function function = null;
		DataItemActionType usage = null;
		Function aggregationType = null;

		// On a DataItemReference, its own usage and aggregation take precedence; each falls back
		// separately to the data item's value when null. A function is returned only for aggregate
		// usage with a non-null aggregation type.
		if (pDataItem instanceof DataItemReference) {
			usage = ((DataItemReference)pDataItem).getUsage();
			aggregationType = ((DataItemReference)pDataItem).getAggregationType();
		}
		if (usage == null) {
			usage = pDataItem.getUsage();
		}
		if (aggregationType == null) {
			aggregationType = pDataItem.getAggregationType();
		}

		if ( (usage == DataItemActionType.USAGE_AGGREGATE) &&
				(aggregationType != null) ) {
			function = aggregationType;
		}
		if (Logger.isDebugEnabled(this)) {
			Logger.debug("returnAnalysisFunction: usage="+usage, this);
			Logger.debug("returnAnalysisFunction: function="+aggregationType, this);
		}
		return function;
	}
	
	/**
	 * Given a SAS name, generate an identifier for use in SQL.  It may or may not be in quotes, based on the data source.
	 * The caller is responsible for ensuring that the returned value is unique.
	 * @param pSASIdentifier The SAS identifier.
	 * @return the generated identifier, either a single word or a quoted string.
	 * @throws MetadataException if there was a metadata problem.
	 */
	public String generateIdentifier(String pSASIdentifier) throws MetadataException {
		return generateIdentifier(pSASIdentifier, null);
	}
	
	/**
	 * Given a SAS name, generate an identifier for use in SQL.  It may or may not be in quotes, based on the data source.
	 * The caller is responsible for ensuring that the returned value is unique.
	 * @param pSASIdentifier The SAS identifier.
	 * @param pTable The SAS table.
	 * @return the generated identifier, either a single word or a quoted string.
	 * @throws MetadataException if there was a metadata problem.
	 */

	public String generateIdentifier(String pSASIdentifier, Table pTable) throws MetadataException {
		String identifier = generateQuotedIdentifier(pSASIdentifier, pTable);
		return identifier;
	}
	
	/**
	 * Generate a quoted identifier for a SAS name.  Only case enabled IOM data source tables
	 * get a quoted name literal; other identifiers are left untouched.
	 * @param pSASIdentifier The SAS identifier.
	 * @param pTable The SAS table.
	 * @return the generated identifier, either the plain name or a 'name'n literal.
	 * @throws MetadataException if there was a metadata problem.
	 */
	protected String generateQuotedIdentifier(String pSASIdentifier, Table pTable)
		throws MetadataException {
		
		StringBuffer identifier = new StringBuffer();
		// Only a case-enabled DataSourceTableImpl gets a name literal; a null table or any other
		// table leaves the name untouched. For example, a'b becomes 'a''b'n. A single quote has no
		// special regex meaning, so replaceAll doubles it literally.
		if (pTable instanceof DataSourceTableImpl && ((DataSourceTableImpl) pTable).isCaseEnabled()) {
			String currentQuote = "'"; //$NON-NLS-1$
			String currentEndQuote = "'n"; //$NON-NLS-1$
			identifier.append(currentQuote);
			// embedded quotes are doubled
			identifier.append(pSASIdentifier.replaceAll(currentQuote, currentQuote + currentQuote));
			identifier.append(currentEndQuote);
		} else {
			identifier.append(pSASIdentifier);
		}
		return identifier.toString();
	}

	/**
	 * @param pDataItem The data item to find an alias for.
	 * @return null if there is no match.
	 */
	public String getAliasMatching(DataItem pDataItem, Map substitutionsMap) throws GenerationException {
		String alias = null;
		try {
			// Data items that are hidden do not have aliases
			if (isNonHiddenResultItem(pDataItem)) {
				// The data item is itself a non-hidden result item, so its own result set ID is the alias
				alias = pDataItem.getResultSetID();
			}
		} catch (MetadataException me) {
			throw new GenerationException(
				me,
				IQDataServicesResourceBundle.getStringResource(
					"SQLExpressionAbstract.getAliasMatching.metadataException.txt"//$NON-NLS-1$
				)
			); 
		}
		// When the item is not itself a visible result item, a visible result item with identical
		// short-form SQL lends its alias. The first match in result item order wins. Each call
		// regenerates SQL for every visible result item, so the cost grows with the number of
		// result items.
		if (alias == null) {
			String generatedDataItem = generateComparableExpressionSQL(pDataItem, substitutionsMap);
			Iterator result = _dataSelection.getResultItems().iterator();
			while (result.hasNext() && (alias == null)) {
				DataItem dataItem = (DataItem) result.next();
				try {
					if (_dataSelection.getResultItemRole(dataItem) != Role.HIDDEN) {
						String generatedQueryItem = generateComparableExpressionSQL(dataItem, substitutionsMap);
						if (generatedDataItem.equals(generatedQueryItem)) {
							alias = dataItem.getResultSetID();
						}
					}
				} catch (MetadataException me) {
					throw new GenerationException(
						me,
						IQDataServicesResourceBundle.getStringResource(
							"SQLExpressionAbstract.getAliasMatching.metadataException.txt"//$NON-NLS-1$
						)
					); 
				}					
			}
		}
		return alias;
	}

	/**
	 * Generate a PUT function around the data item, if its formatting is forced.
	 * Modifies the supplied StringBuffer in place.
	 * @param pDataItem The data item to use.
	 * @param pSQL The text we are going to modify.
	 */
	public void applyPUTFunction(DataItem pDataItem, StringBuffer pSQL) throws GenerationException {
		if (isPUTFunctionApplicable(pDataItem)) {
			Function putFunction;
			try {
				putFunction = pDataItem.getBusinessModel().getServerProperties().getFunctionByNameID(FunctionNameID.PUT);
			} catch (MetadataException e) {
				throw new GenerationException(
					e, 
					IQDataServicesResourceBundle.getStringResource(
						"SQLExpressionAbstract.applyPUTFunction.MetadataException.txt" 	//$NON-NLS-1$
					)
				);
			}
			// With no PUT function on the server the buffer is left unchanged and no error is
			// raised. Template argument {0} is the expression and {1} the generated format.
			if (putFunction != null) {
				Object args[] = new Object[] 
				{ pSQL.toString(), GenerationUtil.generateFormat(pDataItem) };
				String sql = MessageFormat.format(putFunction.getSyntaxTemplateFor(2), args);	
				pSQL.replace(0, pSQL.length(), sql);
			}
		}
	}
	
	/**
	 * Does this data item need a PUT function wrapper?
	 * @param pDataItem The data item to use.
	 * @return boolean Whether the data item's formatting is forced.
	 */
	public boolean isPUTFunctionApplicable(DataItem pDataItem) throws GenerationException {
		return pDataItem.isFormattingForced();
	}

	/**
	 * Create additional suffix elements of the column that may be necessary.
	 * @param sql A StringBuffer to modify in place.
	 * @param dataItem The data item to associate with this column.
	 * @param alias The SQL alias of this column.
	 */
	public void createColumnSuffix(StringBuffer sql, DataItem dataItem, String alias) throws GenerationException {
		// A null alias omits the AS clause; the label and format may still be appended.
		if (alias != null) {
			sql.append( " AS "); //$NON-NLS-1$
			sql.append( alias);
		}

		// Only load the Label if we are not using EXP_GEN_DECLARATION_SHORT
		String label = dataItem.getLabel();
		if (label != null) {
			sql.append(" LABEL="); //$NON-NLS-1$
			sql.append(GenerationUtil.generateQuotedLiteral(label));
		}
		
		//check if the PUT function around the column cares about this format
		if (!isPUTFunctionApplicable(dataItem)) {
			String format = dataItem.getFormat();
			if (format != null && format.length() > 0) {
				sql.append(" FORMAT="); //$NON-NLS-1$
				sql.append(format);
				sql.append(""); //$NON-NLS-1$
			}
		}
		return;
	}

	/**
	 * Uses the SQL string from the EXP_GEN_DECLARATION_SHORT because this expression is designed to match aliases.
	 * 
	 * @param pDataItem The data item.
	 * @return a comparable string.
	 */
	private String generateComparableExpressionSQL(DataItem pDataItem, Map substitutionsMap)
	throws GenerationException {
	
		// Short form is always used here, whatever mode the caller is in, so two data items
		// compare equal when their declarations match without any AS, LABEL or FORMAT suffix.
		// Analysis and PUT are applied in the same order as in _generateDataItem, so the strings
		// stay comparable.
		StringBuffer sql = new StringBuffer(generateExpressionSQL(pDataItem.getExpression(), SQLComponentAbstract.EXP_GEN_DECLARATION_SHORT, substitutionsMap));
		
		applyAnalysisFunction(pDataItem, sql);
		applyPUTFunction(pDataItem, sql);
		return sql.toString();
	}

	/**
	 * @param pDataItem The data item.
	 * @return whether the data item is a result item whose role is not hidden.
	 */
	private boolean isNonHiddenResultItem(DataItem pDataItem) throws MetadataException {
		boolean isNonHidden = false;
		if (_dataSelection.getResultItems().contains(pDataItem)) {
			if (_dataSelection.getResultItemRole(pDataItem) != Role.HIDDEN) {
				isNonHidden = true;
			}
		}
		return isNonHidden;
	}
	
	/**
	 * Whether to upper case the value that is substituted in place of this prompt.  This would 
	 * be defined in the AttributeDescriptor of the prompt.
	 * @param prompt The prompt that we are dealing with.
	 * @return boolean Whether or not to convert the value to upper case.
	 */
	private boolean isPromptCaseInsensitive(Prompt prompt) {
		boolean isCaseInsensitive = false;
		try {
			Object upcaseObject = prompt.getAttributeDescriptor().getSupplementalProperty("promptValueUpperCased");	//$NON-NLS-1$
			if (Logger.isDebugEnabled(this)) {
				Logger.debug("Prompt-upcasedObject = " + upcaseObject, this);
			}
			// The supplemental property must hold a Boolean when present. When it is absent,
			// either as null or by throwing IllegalArgumentException, no upper-casing is done.
			if (upcaseObject != null) {
				isCaseInsensitive = ((Boolean)upcaseObject).booleanValue();
			}
		} catch (IllegalArgumentException iae) {
			// no such supplemental property means no upcase
			isCaseInsensitive = false;
		}
		return isCaseInsensitive;
	}
}
