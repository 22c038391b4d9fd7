/*
 * Copies the pre-processing command of a create-table data selection into generated code.
 * prepareSQL must run before writeSQL, which wraps the command in blank lines.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/** 
 * Class for Pre Processing snippet of 'Create Table' Data Selections
 */
public class CreateTablePreProcessingStatement extends SQLComponentAbstract 
{
	private String _preProcessingStatement;
	
	public CreateTablePreProcessingStatement() {
	}
	
	/**
	 * Method for getting the pre-processing command of the data selection.
	 */
	 public void prepareSQL() throws GenerationException {
	 	
		// The cast fails with ClassCastException when the data selection is not a
		// CreateTableDataSelection.
		String preProcessingCommand = ((CreateTableDataSelection)_dataSelection).getPreProcessingCommand();
		if (preProcessingCommand != null){
			_preProcessingStatement = preProcessingCommand;
		}
	}
	
    public String writeSQL()
    {
	    StringBuffer proc = new StringBuffer();
		
		// When this is null, nothing is emitted and an empty string is returned.
		if(_preProcessingStatement != null){
			proc.append("\n\n");
			proc.append(_preProcessingStatement);
			proc.append("\n\n");			
		}
	    return proc.toString();
    }
}
