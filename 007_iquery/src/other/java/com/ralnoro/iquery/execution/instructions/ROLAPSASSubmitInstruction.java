package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.util.Logger;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Same as SASSubmitInstruction, but turns offline result sets off before the result is built.
 */
public class ROLAPSASSubmitInstruction extends SASSubmitInstruction {

		public ROLAPSASSubmitInstruction(String sasStatement, String resultTableReplacementPattern, ExecutionOptions executionOptions) {
			super(sasStatement, resultTableReplacementPattern, executionOptions);
		}

		/*** Same as the SASSubmitInstruction execute, but offline result sets are
		 *   disabled before the result set is built.
		 **/
		public void execute() throws ExecutionException {
			
			
			// Submit the language instructions, this will also set the
			// JDBCStatementString.
			submitLanguageInstructions();

			// The context needs a retrieval policy, or the policy change below fails.
			Connection connection = SASOperations.createConnection(getExecutionContext(), getExecutionOptions());

			Logger.debug("Executing an ROLAPSASSubmitInstruction query", this);
			Statement statement = SASOperations.createStatement(connection, getExecutionOptions());
			
			// Offline (cached) result sets are turned off so the query result is used directly.
			getExecutionContext().getRetrievalPolicy().getOfflineResultSetConfiguration().setOfflineResultSetsEnabled(false);
			// The setting stays on the shared retrieval policy, so later instructions using this
			// context also get uncached results.
			TabularResultSet result = SASOperations.createTabularResultSet(SASOperations.createTable(statement, getJDBCStatementString()), getExecutionContext(), false);

			getExecutionContext().setResult(result);
		}
}
