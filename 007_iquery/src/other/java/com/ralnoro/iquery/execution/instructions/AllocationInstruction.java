/*
 * Submits one allocation statement through the workspace's language service. When the context's
 * connection is a UserSessionConnectionDecorator, the statement is submitted at most once per
 * session. The text is either the statement given to the constructor or, when that is null, a
 * string built from the libname, engine, path and options fields. The same built string drives
 * equals and hashCode, so two instructions that would submit identical text compare equal and hash
 * alike.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.connection.ConnectionInterface;

public class AllocationInstruction extends AbstractExecutionInstruction  {
	private boolean debug = false;
	String _libname = null;
	String _engine = null;
	String _path = null;
	String _options = null;
	String _statement = null;
	
	public AllocationInstruction(String statement){
		_statement = statement;
		// The debug flag is read once here, so a logging level changed later does not affect this
		// instance's messages.
		debug = Logger.isDebugEnabled(this);
	}

	public void execute() throws ExecutionException {
		boolean isAlreadySubmitted = false;
		UserSessionConnectionDecorator userSession = null;
		
		ConnectionInterface conn = getExecutionContext().getConnection();
		
		// Only a UserSessionConnectionDecorator remembers submissions; with any other connection,
		// or none, the statement is submitted on every call.
		if(conn instanceof UserSessionConnectionDecorator) {
			userSession = (UserSessionConnectionDecorator)conn;
			if(userSession.hasAllocationInstructionBeenSubmitted(this)) {
				isAlreadySubmitted = true;
			}
		}
		
		if(!isAlreadySubmitted) {
			
			String sasStatement = createAllocationString();
						
			IWorkspace ws = this.getExecutionContext().getWorkspace();
			ILanguageService ls = ws.LanguageService();
			try {
				ls.Async(false);
				ls.Submit(sasStatement);
				
				// The instruction is recorded only after Submit returns without an exception, so a
				// failed allocation is tried again on the next execute.
				if(userSession != null) {
					userSession.addSubmittedAllocationInstruction(this);
				}
				
				if(debug) {
					Logger.debug("=====> "+sasStatement+" <===== is assigned.", this);
				}				
			} catch (Exception e) {
				throw new ExecutionException(e,IQDataServicesResourceBundle.getStringResource("AllocationInstruction.execute.Exception.txt"));
			}
		}	
	}

	private String createAllocationString() {
		
		StringBuffer sb = new StringBuffer();
		// A non-null statement is used as is; the separate fields are used only when it is null,
		// and an empty engine, path or options is skipped just like a null one. Example: libname
		// "lib1", engine "BASE", path "/data" and null options give "lib1 BASE  '/data' ", with
		// two spaces before the quote.
		if(this.getStatement() != null){
			sb.append(this.getStatement());
		} else {
			sb.append(this.getLibname());
			sb.append(" ");
			if(this.getEngine()!=null && this.getEngine().length()>0){
				sb.append(this.getEngine());
				sb.append(" ");
			}
			if(this.getPath()!=null && this.getPath().length()>0){
				sb.append(" '");
				sb.append(this.getPath());
				sb.append("' ");
			}
			if(this.getOptions()!=null && this.getOptions().length()>0){
				sb.append(this.getOptions());
			}
		}		
		
		return sb.toString();
	}

	public String toString() {
		return getStatement();
	}
	/**
	 * @return the engine
	 */
	public String getEngine() {
		return _engine;
	}
	/**
	 * @return the libname
	 */
	public String getLibname() {
		return _libname;
	}
	/**
	 * @return the options
	 */
	public String getOptions() {
		return _options;
	}
	/**
	 * @return the path
	 */
	public String getPath() {
		return _path;
	}

	public String getStatement() {
		return _statement;
	}
	/**
	 * @param engine the engine to set
	 */
	public void setEngine(String engine) {
		_engine = engine;
	}
	/**
	 * @param libname the libname to set
	 */
	public void setLibname(String libname) {
		_libname = libname;
	}
	/**
	 * @param options the options to set
	 */
	public void setOptions(String options) {
		_options = options;
	}
	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		_path = path;
	}

	public void setStatement(String statement) {
		_statement = statement;
	}
    /**
     * Compares the text each instruction would submit rather than the individual fields, so a
     * statement-built instruction equals a field-built one that produces the same string.
     */
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (obj instanceof AllocationInstruction)
        {
            isEquals = ((AllocationInstruction) obj).createAllocationString().equals(this.createAllocationString());
        }
        return isEquals;
    }
                                                                                
    /**
     * Hashes the same string that equals compares, which keeps the two consistent.
     */
    public int hashCode() 
    {

        return this.createAllocationString().hashCode();
    }   

}
