/*
 * Builds the declaration text of one select-list column into _strColumn. prepareSQL takes the
 * item's alias, writes its expression in declaration style (the short style when the item has an
 * analysis function), then lets the expression generator apply the analysis function, the PUT
 * function and the column suffix with the alias and the format from GenerationUtil. Every step
 * works on the same buffer, and each piece is produced by the expression generator that
 * generateExpression returns.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;

public class SQLSASFromColumn extends SQLColumnAbstract {
	

	/**
	 * The constructor is protected, so instances come from code in this package, such as
	 * SQLSASFactory.createSQLColumn.
	 */
	protected SQLSASFromColumn() {
	}
	
	/**
	 * 
	 * Construct the column declaration string
	 * <b>
	 * This uses the expression generator with the set type of declaration to produce the column
	 */
	
	public void prepareSQL() throws GenerationException {
		
		StringBuffer sb = new StringBuffer();
		DataItem dataItem = getItem();
	    
		// The alias is resolved before any text is written, so it can be passed to the suffix step
		// at the end.
		String alias =  getAliasMatching(dataItem);
	
		// A null result from returnAnalysisFunction means the item has no analysis function, so
		// the full declaration form is used.
		if (returnAnalysisFunction(dataItem) == null) {
		    sb.append(_generateExpressionSQL(dataItem.getExpression(), SQLComponentAbstract.EXP_GEN_DECLARATION));
		    
		}else{
		    //Abbreviation when creating from table references.
		    sb.append(_generateExpressionSQL(dataItem.getExpression(), SQLComponentAbstract.EXP_GEN_DECLARATION_SHORT));
		}
		
		// The analysis function, the PUT function and the suffix are applied in this order to one
		// buffer, so the alias suffix always ends up last.
		applyAnalysisFunction(dataItem, sb);
		
		
		applyPUTFunction(dataItem, sb);
		
		
		createColumnSuffix(sb, dataItem, alias);
		
		
		_strColumn = sb.toString();
	}

	public String getAliasMatching(DataItem item) throws GenerationException {
		// A null context is passed to the alias lookup.
		return ((SQLExpressionAbstract)generateExpression()).getAliasMatching(item, null);
	}

	public void applyAnalysisFunction(DataItem dataItem, StringBuffer sb)
			throws GenerationException {
		 ((SQLExpressionAbstract)generateExpression()).applyAnalysisFunction(dataItem, sb);
		 
	}

	/**
	 * The column's format comes from GenerationUtil.generateFormat and is passed to the generator
	 * along with a true flag.
	 */
	public void createColumnSuffix(StringBuffer sb, DataItem dataItem, String alias)
			throws GenerationException {
		 ((SQLExpressionAbstract)generateExpression()).createColumnSuffix(sb, dataItem, alias, GenerationUtil.generateFormat(dataItem), true);
		
	}
	
}
