/*
 * Overrides three steps of RelationalSASComposite that add entries to the shared _compositeList,
 * so each table block is wrapped in SPDS markers. Because prepareSQL calls a create step and then
 * createTempTableQuery, each temp table yields, in order, SPDSExecute, the create statement, the
 * child query, SPDSEnd and an SPDS drop statement.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * This class wraps the table statements in SPDS execute and end statements and
 * drops the temp tables with SPDS drop table statements.
 * 
 */
public class RelationalSPDSComposite extends RelationalSASComposite {
    
    public RelationalSPDSComposite(DataSelectionProcessorAbstract dspa) {
    	super(dspa);
    }
    
    protected void createTableStatement(DataSelection dataSelection) throws GenerationException {
        // Added before the parent appends its create statement, so the execute marker comes first
        // in the list.
        _compositeList.add(new SPDSExecute());
        super.createTableStatement(dataSelection);
    }
    
    protected void createTempTableQuery(DataSelection dataSelection) throws GenerationException {
        SQLComponentAbstract child = null;
        child = getSQLFactory().createSQLChildComposite(dataSelection);
        child.setDataSelectionProcessor(getDataSelectionProcessor());
        child.prepareSQL();
        _compositeList.add(child);
        // The end marker replaces the parent's PostProcessingStatement and closes the block opened
        // by SPDSExecute.
        _compositeList.add(new SPDSEnd());
        SPDSDropTableStatement dropTable = new SPDSDropTableStatement();
        dropTable.setDataSelection(dataSelection);
        dropTable.setDataSelectionProcessor(getDataSelectionProcessor());
        dropTable.prepareSQL();
        _compositeList.add(dropTable);
    }
    
    protected void createTableCreateStatement(DataSelection dataSelection) throws GenerationException {
        // Same ordering as createTableStatement, used for the final output table.
        _compositeList.add(new SPDSExecute());
        super.createTableCreateStatement(dataSelection);
    }
}
