package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;

/**
 * Generates the code of a data selection and the instructions that run it. CodeGenerationFactory
 * picks the generator that can handle a given selection.
 */
public interface CodeGenerationInterface {

	/**
	 * @param dataSelection the query to generate
	 * @param uniqueID an identifier unique to this generation (used to name its results)
	 * @return the instructions that run the generated code
	 */
	ExecutionInstructionInterface generateInstructions(DataSelection dataSelection, String uniqueID)
		throws GenerationException;
}
