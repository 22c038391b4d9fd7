/*
 * Copies the post-processing command of a create-table data selection into generated code.
 * prepareSQL must run before writeSQL, which wraps the command in blank lines.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/** 
 * Class for Post Processing snippet of 'Create Table' Data Selections
 */
public class CreateTablePostProcessingStatement extends SQLComponentAbstract 
{
	private String _postProcessingStatement;
	
	public CreateTablePostProcessingStatement() {
	}
	
	/**
	 * Method for getting the post-processing command of the data selection.
	 */
	 public void prepareSQL() throws GenerationException {
	 	
		// The cast fails with ClassCastException for any other kind of data selection.
		String postProcessingCommand = ((CreateTableDataSelection)_dataSelection).getPostProcessingCommand();
		if (postProcessingCommand != null){
			_postProcessingStatement = postProcessingCommand;
		}
	}
	
    public String writeSQL()
    {
	    StringBuffer proc = new StringBuffer();
		
		// Still null if prepareSQL never ran or the selection had no command; the result is then
		// an empty string.
		if(_postProcessingStatement != null){
			proc.append("\n\n");
			proc.append(_postProcessingStatement);
			proc.append("\n\n");			
		}
	    return proc.toString();
    }
}
