package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;

/**
 * SQL component responsible for an expression in the rolap strategy.
 * 
 *
 */
public class SQLSASROLAPExpression extends SQLExpressionAbstract {
//	 -------- Instance variables
	private String _expressionStr = "";

	// ------- Instance methods
	/**
	 * Nothing to prepare for this component.
	 * 
	 * @throws GenerationException
	 */
	public void prepareSQL() throws GenerationException {/* intentionally empty */}

	/**
	 * This method overrides the super class and writes the stored expression string as is.
	 * 
	 * @return SQL expression string
	 */
	public String writeSQL() {
		// prepareSQL does nothing, so this returns the field as stored, with no generation step.
		return _expressionStr;
	}

	/**
	 * Applying PUT function not applicable for Rolap queries
	 * 
	 * @see com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract#isPUTFunctionApplicable(com.ralnoro.iquery.metadata.business.DataItem)
	 */
	public boolean isPUTFunctionApplicable(DataItem dataItem) throws GenerationException {
		// Returns false for every item, whatever its expression or server properties.
		return false;
	}

	/**
	 * Applying analysis function not applicable for Rolap queries
	 * 
	 * @see com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract#applyAnalysisFunction(com.ralnoro.iquery.metadata.business.DataItem,
	 *      java.lang.StringBuffer)
	 */
	public void applyAnalysisFunction(DataItem dataItem, StringBuffer strBuffer) throws GenerationException {
		// This component is not responsible for running an analysis
		return;
	}
}
