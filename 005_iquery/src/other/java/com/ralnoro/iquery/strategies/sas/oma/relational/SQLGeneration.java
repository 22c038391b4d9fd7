package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * SQLGeneration is the code generator that handles all relational data requests 
 * i.e. all request that do not contain summary tables.
 **/
public class SQLGeneration implements CodeGenerationInterface, OverrideLocaleInterface, OverrideStpNamesInterface {

	/**
	 * One SQLSASFactory is created per generator in the constructor and reused for every
	 * generateInstructions call.
	 */
	protected SQLSASFactory _factory = null;

	/**
	 * The Locale to be used for computation i.e. NumberFormat/DateFormat 
	 * objects.  Can be null.
	 */
	private Locale _computationLocale = null;

	/**
	 * The li4p/sp4p/stp names to be used by SQLGeneration.  This can be null.
	 */
	private StpNames _stpNames = null;

	/**
	 * Logging constructs.
	 */
	private static final Logger _logger = Logger.getLogger(SQLGeneration.class);
	
	/**
	 * Constructs the SQL code generator.
	 */
	public SQLGeneration() {
		_factory = new SQLSASFactory();
	}

	/**
	 * Generates the execution instruction for the DataSelection.
	 * @param selection			The DataSelection object.
	 * @param uniqueID  The unique ID for this request.
	 * @return The generated ExecutionInstruction object.
	 * @throws GenerationException
	 */
	public ExecutionInstructionInterface generateInstructions(
			DataSelection selection,
			String uniqueID)
	throws GenerationException {
		//check that the DataSelection is ok
		checkValid(selection);
		
		/** create an object that creates an SQL composite
		 *  that contains all the required elements 
		 * such as clauses, expressions etc. which can
		 * write themselves out in the appropriated code when asked
		 */
		
		SQLCompositeAbstract sqlComposite = _factory.createSQLComposite(selection);
		
		//Set any defined override locale
		sqlComposite.setComputationalLocale(getComputationalLocale());
		
		//Set any defined li4p/sp4p names
		sqlComposite.setStpNames(getStpNames());
		
		//get the composite to prepare itself
		sqlComposite.prepareSQL();
		
		// get the composite to write itself out as a string
		String sqlString = sqlComposite.writeSQL();
		
		// create the execution instruction
		
		ExecutionInstructionInterface instruction = sqlComposite.createInstruction(sqlString);
		
		return instruction;
	}

	/**
	 * Checks to determine whether the DataSelection is valid for processing
	 * @param selection
	 * @throws GenerationException if the DataSelection is invalid
	 */
	protected void checkValid(DataSelection selection) throws GenerationException {
		// Nothing is logged or thrown for a valid selection.
		if (!selection.isValid()) {
			String reasonMessage = null;
			List<Reason> reasons = selection.getReasonsNotValid();

			// Each reason is logged separately, and only when ERROR logging is enabled. The thrown
			// exception carries the reasons regardless.
			if(_logger.isEnabledFor(Level.ERROR)){
				for(Reason reason : reasons){
					reasonMessage = reason.getReasonString();
					_logger.error(reasonMessage);
				}
			}
			
		    MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter(
				"SQLGeneration.checkValid.invalid.txt"); //$NON-NLS-1$

		    MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, reasons, false);
		    		    
			// The exception holds both the formatted message and the raw reason list, so callers
			// can inspect individual reasons.
			GenerationException e = new GenerationException(reasonListFormatter,
					reasons);
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.execution.OverrideLocaleInterface#getComputationalLocale()
	 */
	public Locale getComputationalLocale() {
		// This is null unless setComputationalLocale was called.
		return _computationLocale;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.execution.OverrideLocaleInterface#setComputationalLocale(java.util.Locale)
	 */
	public void setComputationalLocale(Locale overrideComputationalLocale) {
		_computationLocale = overrideComputationalLocale;
	}
	/**
	 * @return the stpNames.
	 */
	public StpNames getStpNames() {
		// This is null unless setStpNames was called.
		return _stpNames;
	}
	/**
	 * @param stpNames the stpNames to set.
	 */
	public void setStpNames(StpNames stpNames) {
		this._stpNames = stpNames;
	}
}
