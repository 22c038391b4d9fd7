package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASGroupBy;

import java.util.Map;

/**
 * This class contains the methods necessary to generate the column groupings (data item group by expression) 
 * for each group by data item of the data selection using relational dbms features.
 * 
 */
public class RelationalSASGroupBy extends SQLSASGroupBy {
	
	/**
	 * This method creates the group by expression of a data item. Items with an analysis
	 * function, an applicable PUT function or a calculation use the default generation;
	 * the others use their plain expression.
	 * 
	 * @param dataItem The data item.
	 * @param dataItemPosition The position of the data item in the list of data item.
	 * @param genParams The parameters of the generation process 
	 * @return the expression for the group by column
	 * @throws com.ralnoro.iquery.metadata.MetadataException Exception thrown if is related to metadata information.
	 * @throws com.ralnoro.iquery.generation2.GenerationException Exception thrown if the generation failed.
	 */
	public String _generateDataItem(final DataItem dataItem, final int dataItemPosition, Map genParams) throws MetadataException, GenerationException {
		// Each helper builds a new expression object through generateExpression to run its check.
		Function func = returnAnalysisFunction(dataItem);		
		boolean isPUT = isPUTFunctionApplicable(dataItem);
		boolean isSQLA = dataItem.isCalculatedItem();
		
		StringBuffer exprSQL = new StringBuffer();
		
		// Items with an analysis function, a PUT function or a calculation use the default
		// generation. All others are grouped by their expression alone.
		if (func != null || isPUT || isSQLA) { //simple function or SQL Calculation.
			exprSQL.append(super._generateDataItem(dataItem, dataItemPosition, genParams));
	    } else {
			// The raw expression is used, so no format or function wrapping is applied to plain
			// items.
			String generateExpressionSQL = _generateExpressionSQL(dataItem.getExpression(), dataItemPosition, genParams);
			exprSQL.append(generateExpressionSQL);
	    }
		
		return exprSQL.toString();
	}
	
	/**
	 * This method uses the expression to see if the PUT function is applicable.
	 * 
	 * @param dataItem The data item to check.
	 * @return True if the PUT function is applicable, otherwise false.
	 * @throws com.ralnoro.iquery.generation2.GenerationException
	 */
	private boolean isPUTFunctionApplicable(final DataItem dataItem) throws GenerationException {
		SQLExpressionAbstract expressionAbstract = (SQLExpressionAbstract) this.generateExpression();
		
		return expressionAbstract.isPUTFunctionApplicable(dataItem);
	}
	
	/**
	 * This method uses the expression  to see if there is a function to handle it.
	 * 
	 * @param dataItem
	 * @return a Function or null.
	 * @throws com.ralnoro.iquery.generation2.GenerationException
	 */
	private Function returnAnalysisFunction(final DataItem dataItem) throws GenerationException {
		SQLExpressionAbstract expressionAbstract = (SQLExpressionAbstract) this.generateExpression();
		
		return expressionAbstract.returnAnalysisFunction(dataItem);
	}
}
