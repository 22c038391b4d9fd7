package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Writes the "CREATE TABLE|VIEW name AS" part of a 'Create Table' Data Selection.
 */
public class CreateTableCreateStatement
    extends SQLComponentAbstract 
{
    private String _createTableName;
    private String _tableType;
    
    public CreateTableCreateStatement (String createTableName)
	{
	    _createTableName = createTableName;	    
	}

    /**
     * Requires _dataSelection to be a CreateTableDataSelection; any other type throws
     * ClassCastException.
     */
    public void prepareSQL() throws GenerationException
    {
	    // Set the table type (ie TABLE or VIEW) depending on DS attribute
	    if ((((CreateTableDataSelection) _dataSelection).isView())) {
		    _tableType = "VIEW";
	    } else {
		    _tableType = "TABLE";
	    }
    }
    
     /**
      * Call after prepareSQL, or the type is appended as "null". Example output: "CREATE VIEW T AS
      * ", ending with a space before the select.
      */
     public String writeSQL()
     {
	    StringBuffer proc = new StringBuffer();

	    proc.append("CREATE ");
        proc.append(_tableType);
        proc.append(" ");
        proc.append(_createTableName);
        proc.append(" AS ");
	    
	    return proc.toString();
    }
 
}
