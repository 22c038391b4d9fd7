package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;

/**
 * A class to hold general operations across SPDS composite components 
 */
public abstract class SPDSCompositeAbstract extends SQLSASComposite {

	/**
	 * The temp table where output of subquery will be stored
	 */
	protected String _outputTableName;

	/**
	 * Constructor
	 */
	public SPDSCompositeAbstract(DataSelectionProcessorAbstract dsp) {
		// The constructor takes no data selection; it is set later through setDataSelection before
		// any prepareSQL call.
		super();
		// Every method here reads the processor, so it is attached before anything else can run.
		setDataSelectionProcessor(dsp);
	}
	
	/**
	 * Generate an SPDS connect statement, if necessary. That is,
	 * if not an SPDS query, return code unchanged. If it is an
	 * SPDS query the return a connect statement and the provided
	 * sql code.
	 * @param code the original sql code 
	 * @return the original code or code prefaced by an SPDS connect
	 * statement
	 */
	protected String generateSPDSConnect(StringBuffer code) {
		DataSelectionProcessorAbstract dsp = getDataSelectionProcessor();
		StringBuffer name = new StringBuffer();
		// Only an SPDS query gets the connect statement, on its own line ahead of the code.
		// Otherwise the caller's text is returned unchanged.
		// The factory asked isSPDS() before it chose this composite, so the language (2 = SPDS) is set.
		if (getDataSelectionProcessor().getLanguageID() == 2) {
			String incl = dsp.getSPDSConnectStatement();
			name.append(incl + "\n");
			name.append(code);	
			// Rebinding the parameter leaves the caller's buffer untouched. Only the returned
			// string carries the prefix.
			code = name;		
		}
		return code.toString();
	}

	/**
	 * Create the particular select statement to create
	 * the table for this subquery
	 * 
	 * @param ds
	 * @throws GenerationException
	 */
	protected void createTableStatement(DataSelection ds)
		throws GenerationException {
		CreateTableStatement createTable = new CreateTableStatement();
		// _outputTableName is set only here. createTableCreateStatement and
		// generateCodeInstructions read it, so this must run first or they see null.
		_outputTableName = getDataSelectionProcessor().getTempTableName(ds);
		createTable.setCreateTableName(_outputTableName);
		createTable.prepareSQL();
		_compositeList.add(createTable);
	}

	/**
	 * Create the particular create statement to create the table
	 * for this subquery
	 * 
	 * @param ds
	 * @throws GenerationException
	 */
	protected void createTableCreateStatement(DataSelection ds) throws GenerationException {
		// The table name is captured at construction, so calling this before createTableStatement
		// passes null.
		CreateTableCreateStatement creator = new CreateTableCreateStatement(
				_outputTableName);

		creator.setDataSelection(ds);
		creator.prepareSQL();
		_compositeList.add(creator);
	}

	/**
	 * Code generation instructions come from this composite
	 * @param codeType
	 * @throws GenerationException
	 */
	protected void generateCodeInstructions(ExecutionBlock eb,
			String codeType, ExecutionOptions options) throws GenerationException {

		// The instruction targets the temp table named by createTableStatement.
		eb.addInstruction(SubmitInstructionFactory.getSubmitInstruction(
				codeType, _outputTableName, "%MA%",options,_dataSelection));
	}

}
