package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.util.Logger;

import java.util.Locale;

/**
 * Submits a fixed options statement that allows any characters in variable names.
 */
public class OptionsInstruction extends AbstractExecutionInstruction {

	private Locale _locale = null;

	public OptionsInstruction() {
	}

	/**
	 * @param options the execution options whose VALIDVARNAME and VALIDMEMNAME settings the statement sets
	 */
	public OptionsInstruction(ExecutionOptions options) {
		setExecutionOptions(options);
	}
	
	public void execute() throws ExecutionException {
		IWorkspace ws = this.getExecutionContext().getWorkspace();
		ILanguageService ls = ws.LanguageService();
		try {
			// The submit is synchronous, so the option is in effect before later submits on the
			// workspace.
			ls.Async(false);
			ls.Submit(this.getStatement());
			
			if(Logger.isDebugEnabled(this))
				Logger.debug(this.getStatement(), this);
		} catch (Exception e) {
				throw new ExecutionException(e,IQDataServicesResourceBundle.getStringResource("OptionsInstruction.execute.ValidVarname.Exception.txt"));
		}
		
		
	}

	public String toString() {
		return this.getStatement();
	}

	/**
	 * The statement text is fixed, and no field affects it, for an instruction made without
	 * execution options; one made with them sets the options they ask for.
	 */
	public String getStatement() {
		ExecutionOptions options = getExecutionOptions();
		if (options == null)
			return "options VALIDVARNAME=ANY;";
		StringBuilder statement = new StringBuilder("options");
		if (options.getUseValidVarNameAny())
			statement.append(" VALIDVARNAME=ANY");
		if (options.getUseValidMemNameExtend())
			statement.append(" VALIDMEMNAME=EXTEND");
		return statement.append(';').toString();
	}
}
