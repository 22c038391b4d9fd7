package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.rank;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcSQLPostSelectStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcSQLStatement;

/**
 * Composite class for Rank Relational Data Selections to enable rank filtering behavior on sas datasteps....
 */
public class RelationalRankComposite
	extends SQLSASComposite
{

	/**
	 * Both names hold the same placeholder, so PROC RANK reads and writes the same table name.
	 */
	public static String CREATE_TABLE_NAME = "%RANK_TABLE_NAME%";    //internal temporary table name.
	public static String RANK_TABLE_NAME = "%RANK_TABLE_NAME%";      //rank output table name

	/**
	 * Write out composite of following SAS Language procs
	 * _Proc SQL
	 * _Proc SQL post select statement
	 * _Proc Rank
	 * _Proc Sort for top N
	 */
	public void prepareSQL() throws GenerationException {

		// Checked before anything is added to the composite list.
		if (_dataSelection == null) {
			throw new GenerationException(IQDataServicesResourceBundle.
				getStringResource("RelationalRankComposite.prepareSQL.DataSelection.txt"));
		}

		// create an an instance of a ProcSQLStatement
		ProcSQLStatement procSqlStatement = new ProcSQLStatement();
		
		// Set the Create table name and set on SQL factory
		procSqlStatement.setCreateTableName(CREATE_TABLE_NAME);
		procSqlStatement.setSQLFactory(getSQLFactory());
		
		procSqlStatement.prepareSQL();
		// Components are written in list order: the PROC SQL header, the select added by
		// super.prepareSQL, the post-select statements, and finally PROC RANK reading the table
		// the select created.
		_compositeList.add(procSqlStatement);
		

		// setup proc sql select statement
		super.prepareSQL();

		// Setup explicit sas statements
		ProcSQLPostSelectStatement postSelectStatement = new ProcSQLPostSelectStatement();
		postSelectStatement.setSQLFactory(getSQLFactory());
		postSelectStatement.prepareSQL();
		_compositeList.add(postSelectStatement);	
		
		//create a new proc rank
		ProcRankStatement procRankStatement =
			new ProcRankStatement(_dataSelection, CREATE_TABLE_NAME, RANK_TABLE_NAME);
			
		procRankStatement.setSQLFactory(getSQLFactory());	
		
		// prepare the SQL Statements	
		procRankStatement.prepareSQL();				
		
		// add the statements to compositelist
		_compositeList.add(procRankStatement);
	
	}

	/**
	 * generateCodeInstructions - adds a single submit instruction
	 * for the rank table.
	 */
	protected void generateCodeInstructions(
		ExecutionBlock ruBlock,
		String contextName,
		ExecutionOptions executionOptions)
		throws GenerationException {
		
		// Adds exactly one instruction, naming the rank table in both table arguments.
		ruBlock.addInstruction(SubmitInstructionFactory.getSubmitInstruction(contextName,
		    																 RANK_TABLE_NAME, 
		    																 RANK_TABLE_NAME, 
		    																 executionOptions,
                                                                             _dataSelection));
	}

}
