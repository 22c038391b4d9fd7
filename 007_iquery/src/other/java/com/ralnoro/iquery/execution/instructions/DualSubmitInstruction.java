/*
 * Submits generated code, then reads the resulting table twice over two separate connections, once
 * with formats off and once with formats on. The two reads are combined into one DualResultSet,
 * which is turned into a tabular result, possibly cached, and stored on the shared context.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.DualResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.util.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DualSubmitInstruction extends SASSubmitInstruction {

	public DualSubmitInstruction(String sasStatement, String resultTableReplacementPattern, ExecutionOptions executionOptions) {

		super(sasStatement,resultTableReplacementPattern,executionOptions);

		// The replacement pattern also serves as the output table name. When
		// submitLanguageInstructions substitutes the temporary table name into it, the result is
		// that name itself, so the select reads the temporary table.
		setOutputTableName(resultTableReplacementPattern);
	}

	public void execute() throws ExecutionException {
		
		// Submit the language instructions, this will also set the JDBCStatementString.
		submitLanguageInstructions();

		// The shared options object is toggled between the two createConnection calls because each
		// call reads isFormatted when it builds its properties; the options are left formatted
		// afterwards.
		getExecutionOptions().setFormatted(false);
		Connection connectionTabular =  SASOperations.createConnection(getExecutionContext(),getExecutionOptions());
		getExecutionOptions().setFormatted(true);
		Connection connectionDescriptive = SASOperations.createConnection(getExecutionContext(),getExecutionOptions());
		
		Logger.debug("Executing a DualInstruction query", this);
		Statement statementTabular = SASOperations.createStatement(connectionTabular,getExecutionOptions());
		Statement statementDescriptive = SASOperations.createStatement(connectionDescriptive,getExecutionOptions());

		ResultSet resultSetTabular = null;

		DualResultSet resultSet = null;
		try {
		 resultSetTabular = statementTabular.executeQuery(getJDBCStatementString());
		 ResultSet resultSetDescriptive = statementDescriptive.executeQuery(getJDBCStatementString());
		  resultSet = new DualResultSet(resultSetDescriptive,resultSetTabular);
		}
		catch (SQLException e) {
			// On a failed query, every handle opened so far is closed, each in its own try, so one
			// failed close does not skip the rest.
			try { if (resultSetTabular != null) resultSetTabular.close(); } catch (SQLException ignored) { }
			try { statementTabular.close(); } catch (SQLException ignored) { }
			try { statementDescriptive.close(); } catch (SQLException ignored) { }
			try { connectionTabular.close(); } catch (SQLException ignored) { }
			try { connectionDescriptive.close(); } catch (SQLException ignored) { }
			throw new ExecutionException(e,IQDataServicesResourceBundle.getStringResource("SQLInstruction.createTable.SQLException.txt"));
		}
		


		// true asks for hierarchical offline caching, which applies only when offline result sets
		// are enabled in the retrieval policy.
		TabularResultSet result = SASOperations.createTabularResultSet(resultSet,getExecutionContext(),true);
		  
		getExecutionContext().setResult(result);
	}
	
	

}
