package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;

/**
 * Base for single instructions. It holds the execution context, ID, execution options and JDBC
 * statement string, and subclasses supply execute().
 */
public abstract class AbstractExecutionInstruction implements ExecutionInstructionInterface {

	private ExecutionContext _context = null;
	private String _id = null;
	ExecutionOptions _executionOptions = null;
	String _jdbcStatementString = null;
	/**
	 * @param context the context to set
	 *
	 */
	public void setExecutionContext(ExecutionContext context) {
		_context = context;
	}
    /**
	 * @return the context
	 */
	public ExecutionContext getExecutionContext() {
		return _context;
	}
    public abstract void execute() throws ExecutionException;

	/**
	 * Returns null here. Subclasses that publish a result through the context override this.
	 */
	public ResultSetInterface getResult() {
		return null;
	}

	/**
	 * The text of the instruction is its string form; subclasses that submit code return the code.
	 */
	public String getText() throws GenerationException, MetadataException {
		return toString();
	}

	public String getID() {
		return _id;
	}

	public void setID(String id) {
		_id = id;
	}
	/**
	 * @return the jdbcStatementString
	 */
	public String getJDBCStatementString() {
		return _jdbcStatementString;
	}
	/**
	 * @param jdbcStatementString the jdbcStatementString to set
	 */
	public void setJDBCStatementString(String jdbcStatementString) {
		_jdbcStatementString = jdbcStatementString;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Requires execution options to be set. A null statement string is appended as the text
		// "null".
		StringBuffer sb=new StringBuffer();
		sb.append(getExecutionOptions().toString());
		sb.append(_jdbcStatementString);
		return sb.toString();
	}
	/**
	 * @return the executionOptions
	 */
	public ExecutionOptions getExecutionOptions() {
		return _executionOptions;
	}
	/**
	 * @param value the executionOptions to set
	 */
	public void setExecutionOptions(ExecutionOptions value) {
		_executionOptions = value;
	}

}
