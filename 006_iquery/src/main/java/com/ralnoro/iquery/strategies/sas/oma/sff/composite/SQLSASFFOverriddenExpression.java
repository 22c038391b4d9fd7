/*
 * Decides whether a data item's SQL gets a PUT function or a format reference, letting constructor
 * flags override the inherited decision, and delegates expression SQL to a factory-made
 * expression. Both format decisions go through one helper: when overriding is on, the forced value
 * replaces the inherited one. Formatting is then dropped for an item with no format and expression
 * type 3, unless character formatting without a format is allowed.
 */
package com.ralnoro.iquery.strategies.sas.oma.sff.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQLSASFFOverriddenExpression extends SQLExpressionAbstract {
	private boolean isFormattingForcedOverridden;
	private boolean formattingForcedOverrideValue;
	private boolean isCharacterFormattedWhenNoFormat;
	private static final Logger _logger = LogManager.getLogger(SQLSASFFOverriddenExpression.class);
	public SQLSASFFOverriddenExpression(boolean isFormattingForcedOverridden, boolean formattingForcedOverrideValue, boolean isCharacterFormattedWhenNoFormat){
		_logger.debug("SQLSASFFOverriddenExpression created");
		this.isFormattingForcedOverridden=isFormattingForcedOverridden;
		this.formattingForcedOverrideValue=formattingForcedOverrideValue;
		this.isCharacterFormattedWhenNoFormat=isCharacterFormattedWhenNoFormat;
	}
	@Override
	protected String generateDataItemsExpressionSQL(DataItem out, int exprDoR, Map exprValues) throws GenerationException {
		ExpressionInterface ei;
		ei = out.getExpression();
		// A new delegate is built on each call and given this object's factory, selection
		// processor, data selection and join generator before generating, so its SQL uses the same
		// context.
		SQLExpressionAbstract sqle=getSQLFactory().createSQLExpression();
		sqle.setSQLFactory(this.getSQLFactory());
		sqle.setDataSelectionProcessor(getDataSelectionProcessor());
		sqle.setDataSelection(_dataSelection);
		sqle.setJoinGenerator(m_joinGenerator);
		return sqle.generateExpressionSQL(ei, exprDoR, exprValues);
	}
	public void prepareSQL() throws GenerationException{
		
	}
	public boolean isPUTFunctionApplicable(DataItem out) throws GenerationException {
		boolean putFunctionApplicable = super.isPUTFunctionApplicable(out);		
		putFunctionApplicable = getOverride(out, putFunctionApplicable);
		return putFunctionApplicable;
	}
	/**
	 * Example: override on with forced value true, character-without-format false, null format,
	 * type 3: the flag becomes true, then the second test turns it false.
	 */
	private boolean getOverride(DataItem dataItem, boolean isFormatting) {
		if (isFormattingForcedOverridden) {
			isFormatting = formattingForcedOverrideValue;
		}
		if (isFormatting && !isCharacterFormattedWhenNoFormat && dataItem.getFormat() == null && dataItem.getExpressionTypeIgnoringFormattingForced() == 3) {
			isFormatting = false;
		}
		return isFormatting;
	}
	/**
	 * A format item declaration is never forced, whatever the flags; only the reference decision
	 * passes through the override.
	 */
	public boolean forceFormatItemDeclaration(DataItem out) throws GenerationException {
		return false;
	}
	public boolean forceFormatItemReference(DataItem out) throws GenerationException {
		boolean putFunctionApplicable=super.forceFormatItemReference(out);
		putFunctionApplicable = getOverride(out, putFunctionApplicable);
		return putFunctionApplicable;
	}
	public String writeSQL() {
		return null;
	}

}
