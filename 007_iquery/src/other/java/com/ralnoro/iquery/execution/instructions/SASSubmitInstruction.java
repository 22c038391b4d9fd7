/*
 * Submits generated code through the workspace's language service, then reads its output table
 * over JDBC into a tabular result on the shared execution context. submitLanguageInstructions must
 * run first: when a replacement pattern is given, it swaps in the context's temporary table name
 * and sets the select that execute later queries. Subclasses reuse that method and vary how the
 * result set is built. The two log methods pull the language service's log either all at once or
 * in chunks for debug output.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.util.Logger;

import java.sql.Connection;
import java.sql.Statement;

public class SASSubmitInstruction extends AbstractExecutionInstruction {
		protected String _resultTableReplacementPattern = null;
		protected String _sasStatement = null;
		/**
		 * Holds the text actually submitted after substitution; it stays null until
		 * submitLanguageInstructions runs.
		 */
		protected String _resolvedSasStatement = null;
	/**
	 * When set, this name is itself rewritten with the pattern to give the table the select reads;
	 * when null, the temporary table name is used as is.
	 */
	private String _outputTableName;

	public SASSubmitInstruction(String sasStatement, String resultTableReplacementPattern, ExecutionOptions executionOptions) {

		_sasStatement = sasStatement;
		_executionOptions = executionOptions;

		this._resultTableReplacementPattern = resultTableReplacementPattern;
	}

	public SASSubmitInstruction(String sasStatement, ExecutionOptions executionOptions) {
		this(sasStatement, null, executionOptions);
	}

	protected Statement createStatement(Connection conn) throws ExecutionException {
		return SASOperations.createStatement(conn, getExecutionOptions());
	}

	public void execute() throws ExecutionException {
		
		// Submit the language instructions, this will also set the
		// JDBCStatementString.
		submitLanguageInstructions();

		Connection connection = SASOperations.createConnection(getExecutionContext(), getExecutionOptions());

		Logger.debug("Executing an SASSubmitInstruction query", this);
		Statement statement = SASOperations.createStatement(connection, getExecutionOptions());
		
		// Without a replacement pattern, the query is whatever JDBC statement string was set on
		// the instruction beforehand, because submitLanguageInstructions leaves it untouched.
		TabularResultSet result = SASOperations.createTabularResultSet(SASOperations.createTable(statement, getJDBCStatementString()), getExecutionContext(), false);

		getExecutionContext().setResult(result);
	}

	protected void submitLanguageInstructions() throws ExecutionException {
		IWorkspace ws = this.getExecutionContext().getWorkspace();
		ILanguageService ls = ws.LanguageService();
		String sasStatement = getSasStatement();
		String tableName = null;
		
		// Check if we have to create a temporary table
		// based on hint that is provided.
		if(_resultTableReplacementPattern!=null){
			tableName = getExecutionContext().getTemporaryTableName();
			// The pattern is a regular expression and every match is replaced; in the table name,
			// $ and \ have special meaning as replacement text. Example: with pattern "#RESULT#"
			// and temporary name "WORK.T1", "create table #RESULT# as ..." becomes "create table
			// WORK.T1 as ...", and the select becomes "select * from WORK.T1".
			sasStatement = sasStatement.replaceAll(_resultTableReplacementPattern,tableName );
			
			if(_outputTableName != null) {
				tableName = _outputTableName.replaceAll(_resultTableReplacementPattern, tableName);
			}

			this.setJDBCStatementString("select * from " + tableName);
		}

		// The resolved text is recorded before submitting, so toString shows the substituted text
		// even if Submit fails.
		setResolvedSasStatement(sasStatement);
		
		
		try {
			ls.Async(false);
			ls.Submit(sasStatement);

			if(Logger.isDebugEnabled(this)) {
				logSASLog(ls);								
			}
		} catch (GenericError ge) {
			throw new ExecutionException(ge, IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.submitLanguageInstructions.GenericError.txt"));
		}
	}
	
	public String getSubmitLog(ILanguageService ls) throws ExecutionException {
		// Request the maximum value for int so the whole log
		// is flushed in one call.
		int numberOfLines = Integer.MAX_VALUE;

		StringSeqHolder buffer = new StringSeqHolder();
		try {
			
			// The carriage-control and line-type holders are thrown away; only the text lines are
			// kept, each followed by a newline.
			ls.FlushLogLines(numberOfLines, new CarriageControlSeqHolder(), new LineTypeSeqHolder(), buffer);
		} catch (GenericError ge) {
			throw new ExecutionException(ge, IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.getSubmitLog.GenericError.txt"));
		}
		
		// Grab the Log and use it to build a buffer
		// to return.
		String[] lines = buffer.value;
		
		StringBuffer logBuffer = new StringBuffer();
		for(int count = 0;count < lines.length;count++) {
			
			logBuffer.append(lines[count] + "\n");
		}
		
		return logBuffer.toString();
	}

	public void logSASLog(ILanguageService ls) throws ExecutionException {
		// Flush the log in chunks of 200 lines until a chunk
		// comes back short, writing each chunk to the debug log.
		int numberOfLinesToFlush = 200;

		StringSeqHolder buffer = new StringSeqHolder();
		try {
			CarriageControlSeqHolder carriageControlSeqHolder = new CarriageControlSeqHolder();
			LineTypeSeqHolder lineTypeSeqHolder = new LineTypeSeqHolder();
			// Starting at the chunk size makes the loop run at least once, and it continues only
			// while a full chunk comes back. So 450 pending lines take three calls (200, 200, 50),
			// and exactly 400 also take three (200, 200, 0).
			int loopCount = numberOfLinesToFlush;
			while(loopCount == numberOfLinesToFlush) {
				ls.FlushLogLines(numberOfLinesToFlush, carriageControlSeqHolder, lineTypeSeqHolder, buffer);
				loopCount = buffer.value.length;
				
				String [] logLines = buffer.value;
				StringBuffer logBuffer = new StringBuffer();
				for(int count = 0;count < logLines.length;count++) {
					logBuffer.append(logLines[count] + "\n");
				}
				Logger.debug(logBuffer.toString(), this);				
			}
			
		} catch (GenericError ge) {
			throw new ExecutionException(ge, IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.getSubmitLog.GenericError.txt"));
		}
	}
	

	/**
	 * @return the sasStatement
	 */
	public String getSasStatement() {
		return _sasStatement;
	}

	/**
	 * @param sasStatement
	 *            the sasStatement to set
	 */
	public void setSasStatement(String sasStatement) {
		_sasStatement = sasStatement;
	}

	/**
	 * @return the resolved sasStatement
	 */
	public String getResolvedSasStatement() {
		return _resolvedSasStatement;
	}

	/**
	 * @param sasStatement
	 *            the resolved sasStatement to set
	 */
	public void setResolvedSasStatement(String sasStatement) {
		_resolvedSasStatement = sasStatement;
	}

	/**
	 * @return the resolved sasStatement, or the sasStatement if none is resolved yet
	 */
	public String toString() {
		String result = getResolvedSasStatement();

		if (result == null) {
			result = getSasStatement();
		}

		return result;
	}

	/**
	 * This is consulted only when a replacement pattern is set, because submitLanguageInstructions
	 * reads it only inside that branch.
	 */
	public void setOutputTableName(String outputTableName) {
		_outputTableName = outputTableName;
	}
	

}
