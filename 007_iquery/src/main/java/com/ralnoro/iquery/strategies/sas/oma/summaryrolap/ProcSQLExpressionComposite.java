/*
 * Builds a three-part SQL composite that creates the final table from a query over the base table.
 * The parts are a PROC SQL create-table statement, the SELECT that SQLStatement builds from the
 * data selection, result-item map and ROLAP information, and a post-select statement. Each part is
 * prepared and then appended to _compositeList in that order, so the composite emits them in that
 * sequence.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcSQLPostSelectStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcSQLStatement;

import java.util.Map;

public class ProcSQLExpressionComposite extends SQLCompositeAbstract
{

	private Map _resultItemsMap;
	private String _finalTableName;
	private String _baseTableName;
	private ROLAPBuilderInformation _rolapInfo;
	
	public ProcSQLExpressionComposite(DataSelection selection, ROLAPBuilderInformation rolapInfo, String baseTableName, String finalTableName, Map resultItemsMap)
	{
		this._finalTableName = finalTableName;
		this._resultItemsMap = resultItemsMap;
		// The selection goes in the field inherited from SQLCompositeAbstract, and prepareSQL
		// passes it on to the SQLStatement.
		this._dataSelection = selection;
		this._baseTableName = baseTableName;
		this._rolapInfo = rolapInfo;
	}
	
	/**
	 * Each part is prepared before it is added, and the order of the adds fixes the order of the
	 * emitted text. The middle statement gets this composite's SQL factory, data selection and
	 * data selection processor.
	 */
	public void prepareSQL() throws GenerationException 
	{
		ProcSQLStatement procSQLStatement = new ProcSQLStatement();
		procSQLStatement.setCreateTableName(_finalTableName);
		procSQLStatement.prepareSQL();
		_compositeList.add(procSQLStatement);

		SQLStatement sqlStatement = new SQLStatement(_dataSelection, _baseTableName, this._resultItemsMap, _rolapInfo);
		sqlStatement.setSQLFactory(getSQLFactory());
		sqlStatement.setDataSelection(_dataSelection);
		sqlStatement.setDataSelectionProcessor(this.getDataSelectionProcessor());
		sqlStatement.prepareSQL();		
		_compositeList.add(sqlStatement);
		
		ProcSQLPostSelectStatement postSelect = new ProcSQLPostSelectStatement();
		postSelect.setSQLFactory(getSQLFactory());
		postSelect.prepareSQL();
		_compositeList.add(postSelect);		
	}	
}
