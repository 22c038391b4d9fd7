package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.AbstractStrategy;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.SummaryROLAPGeneration;

import java.util.Iterator;
import java.util.List;

/**
 * Data retrieval strategy for relational data.  This strategy delegates to
 * ROLAP for summary table processing.
 **/

public class RelationalStrategy extends AbstractStrategy implements StrategyInterface{

	/**
	 * The ROLAPStrategy and SQLStrategy inner classes cannot inherit this private field, so their
	 * use of _generationFactory resolves to the enclosing RelationalStrategy's instance. Delegates
	 * therefore share the factory of the strategy that created them.
	 */
	private CodeGenerationFactory _generationFactory = new CodeGenerationFactory();

	/**
	 * Constructs the RelationalStrategy object.
	 * @throws DataRetrievalException 
	 */
	public RelationalStrategy() throws DataRetrievalException {
		//Do nothing
	}

	/**
	 * This method returns the appropriate strategy which may be the expected
	 * SQLStrategy, however if the SQLGeneration strategy detects a summary
	 * table then the strategy returned will be ROLAPStrategy.
	 * @param businessQuery A DataSelection object.
	 * @return The appropriate subclass of AbstractStrategy.
	 * @throws IntelligentQueryException
	 */
	private AbstractStrategy retrieveDelegateStrategy(BusinessQuery businessQuery)
	throws IntelligentQueryException
	{	
		// The selected generator only decides which delegate to build. The delegates ask the
		// factory again when they create instructions.
		CodeGenerationInterface codeGenerator;

		//This factory is used to determine whether this request is eligible
		//to be handled by ROLAPStrategy.
		try {
			// The cast requires businessQuery to be a DataSelection; any other BusinessQuery fails
			// with a ClassCastException.
			codeGenerator = _generationFactory.selectCodeGenerator((DataSelection)businessQuery,
					getRetrievalPolicy());
		} catch (GenerationException e) {
			throw new IntelligentQueryException(e, 
				IQDataServicesResourceBundle.getStringResource(
				"RelationalStrategy.getPhysicalQuery.GenerationException.txt")); //$NON-NLS-1$
		}

		AbstractStrategy delegateStrategy = null;

		//if the code generator has determined that a summary table is being
		//used then use ROLAPStrategy else SQLStrategy.
		if (codeGenerator instanceof SummaryROLAPGeneration) {
			// An instance method creates this delegate, so its enclosing instance is this
			// strategy. RelationalStrategy.this inside the delegate refers back here.
			delegateStrategy = new ROLAPStrategy();
		}
		else {
			delegateStrategy = new SQLStrategy();
		}

		//Now pass any attributes to the chosen strategy
		if (delegateStrategy instanceof OverrideLocaleInterface) {
			// This applies the locale only when the delegate implements OverrideLocaleInterface.
			// Both public callers set it again afterwards without that check.
			delegateStrategy.setComputationalLocale(getComputationalLocale());
		}
		if (codeGenerator instanceof OverrideStpNamesInterface) {
			((OverrideStpNamesInterface) codeGenerator).setStpNames(getStpNames());
		}

		return delegateStrategy;
	}

	/**
	 * Creates an ExecutionInstruction.  This method delegates the processing to
	 * either a SQLStrategy or ROLAPStrategy object depending on whether a summary
	 * table has been detected.
	 * 
	 * @param businessQuery	The Business Query information.
	 * @param entity the entity that will actually get executed.
	 * @return The generated execution instruction (can be null).
	 * @throws IQueryServicesException
	 */
	public ExecutionInstructionInterface createInstructions(
			DataSelection businessQuery,
			EntityInterface entity)
	throws IQueryServicesException {

		//check to see whether valid
		checkValid(businessQuery);

		//The strategy to be used for the request.
		AbstractStrategy delegateStrategy = null;

		// checkValid must run before the delegate is chosen, so a selection with unreadable result
		// roles fails before generator selection.
		try {
			delegateStrategy = retrieveDelegateStrategy(businessQuery);
		}
		catch (IntelligentQueryException e) {
			// The IntelligentQueryException from delegate selection is rewrapped as a
			// GenerationException, the same type that checkValid and the delegates'
			// createInstructions throw.
			throw new GenerationException(e,
				IQDataServicesResourceBundle.getStringResource(
				"RelationalStrategy.createInstructions.IntelligentQueryException.txt")); //$NON-NLS-1$
		}

		//Now pass any attributes to the chosen strategy
		delegateStrategy.setComputationalLocale(getComputationalLocale());
		// Attributes are copied onto the delegate before delegating, because the delegate passes
		// its own values to the code generator.
		delegateStrategy.setStpNames(getStpNames());

		//delegate the actual top of the stack call to the appropriate
		//strategy.
		return delegateStrategy.createInstructions(businessQuery, entity);
	}

	/**
	 * Delegates call to either SQLStrategy or ROLAPStrategy depending on
	 * what is required.
	 */
	public String getPhysicalQuery(
			BusinessQuery businessQuery)
	throws IntelligentQueryException
	{
		//Use the factory to get the proper strategy
		AbstractStrategy delegateStrategy = retrieveDelegateStrategy(businessQuery);

		//Now pass any attributes to the chosen strategy
		delegateStrategy.setComputationalLocale(getComputationalLocale());
		delegateStrategy.setStpNames(getStpNames());

		// Both delegate types route getPhysicalQuery back to this instance's
		// getAbstractStrategyPhysicalQuery. The result therefore comes from AbstractStrategy
		// whichever delegate was chosen.
		return delegateStrategy.getPhysicalQuery(businessQuery);


	}

	/**
	 * This method provides the pre-summary table functionality.
	 */
	private String getAbstractStrategyPhysicalQuery(
		BusinessQuery businessQuery)
		throws IntelligentQueryException {
			// This calls AbstractStrategy's implementation directly and skips this class's
			// delegating override. A delegate calling its own super.getPhysicalQuery would land in
			// RelationalStrategy.getPhysicalQuery, build another delegate and recurse without end.
			return super.getPhysicalQuery(businessQuery);
	}

	/**
	 * Inner class to handle relational requests and thus perform the pre-summary
	 * table functionality.
	 */
	public class SQLStrategy extends RelationalStrategy {

		/**
		 * Constructs a SQLStrategy object.
		 * @throws DataRetrievalException
		 */
		public SQLStrategy()
		throws DataRetrievalException
		{
		    //do nothing yet
		}

		/**
		 * Generates the execution instruction for the request.
		 * @param model				The Business Query information.
		 * @param entity	The entity that will actually get executed.
		 * @return The generated execution instruction (can be null).
		 * @throws GenerationException
		 */
		public ExecutionInstructionInterface createInstructions(
				DataSelection model,
				EntityInterface entity)
		throws GenerationException {
			
			//Use the factory to get the proper code generator
			CodeGenerationInterface codeGenerator = _generationFactory.selectCodeGenerator(model, RelationalStrategy.this.getRetrievalPolicy());
			
			//Now pass any attributes to the chosen generator
			if(codeGenerator instanceof OverrideLocaleInterface){
				((OverrideLocaleInterface) codeGenerator).setComputationalLocale(getComputationalLocale());
			}
			if (codeGenerator instanceof OverrideStpNamesInterface) {
				((OverrideStpNamesInterface) codeGenerator).setStpNames(getStpNames());
			}
	
			//delegate the actual work
			ExecutionInstructionInterface instruction = codeGenerator.generateInstructions(model, _generateUniqueID());
			
			// This may be null if the code generator returns no instruction.
			return instruction;
		}

		/**
		 * Delegates call to the outer class.
		 */
		public String getPhysicalQuery(
			BusinessQuery businessQuery)
			throws IntelligentQueryException {
				// The call goes through the enclosing instance. Calling super here would re-enter
				// the delegating RelationalStrategy.getPhysicalQuery and recurse.
				return RelationalStrategy.this.getAbstractStrategyPhysicalQuery(businessQuery);
		}

		/**
		 * This method returns the expected results structure, which is Tabular.
		 * @param businessQuery	The Business Query information.
 		 * @param retrievalPolicy	The major policy for retrieving data.
		 * @return The expected results structure which is Tabular.
		 * @throws IntelligentQueryException
		 */
		public String getResultSetStructure(
				BusinessQuery businessQuery,
				RetrievalPolicy retrievalPolicy) throws IntelligentQueryException {

			// This is fixed for every query and policy; neither argument is read.
			return "Tabular";
		}
	}

	/**
	 * Inner class to handle summary table requests and thus delegate summary
	 * table functionality.
	 */
	public class ROLAPStrategy extends RelationalStrategy {

		/**
		 * Constructs a ROLAPStrategy object.
		 * @throws DataRetrievalException
		 */
		public ROLAPStrategy()
		throws DataRetrievalException
		{
			//Do nothing
		}

		/**
		 * Delegates call back to the relational code generator factory.
		 */
		public ExecutionInstructionInterface createInstructions(
				DataSelection model, EntityInterface entity)
		throws GenerationException{
			
			//Use the factory to get the proper code generator
			CodeGenerationInterface codeGenerator = _generationFactory.selectCodeGenerator(model, RelationalStrategy.this.getRetrievalPolicy());
			
			//Now pass any attributes to the chosen generator
			if(codeGenerator instanceof OverrideLocaleInterface){
				((OverrideLocaleInterface) codeGenerator).setComputationalLocale(getComputationalLocale());
			}
			if (codeGenerator instanceof OverrideStpNamesInterface) {
				((OverrideStpNamesInterface) codeGenerator).setStpNames(getStpNames());
			}
			
			//delegate the actual work
			ExecutionInstructionInterface instruction = codeGenerator.generateInstructions(model, _generateUniqueID());
			// This may be null if the code generator returns no instruction.
			return instruction;
		}

		/**
		 * Delegates call to the outer class.
		 */
		public String getPhysicalQuery(
			BusinessQuery businessQuery)
			throws IntelligentQueryException {
				// The call goes through the enclosing instance for the same reason as in
				// SQLStrategy, to avoid re-entering the delegating override.
				return RelationalStrategy.this.getAbstractStrategyPhysicalQuery(businessQuery);
			}

		/**
		 * This method returns the expected results structure, which is
		 * MultiDimensional.
		 * @param businessQuery	The Business Query information.
 		 * @param retrievalPolicy	The retrieval policy for now.
		 * @return The expected results structure, which is
		 * MultiDimensional.
		 * @throws IntelligentQueryException
		 */
		public String getResultSetStructure(
				BusinessQuery businessQuery,
				RetrievalPolicy retrievalPolicy) throws IntelligentQueryException {

			// This is fixed for every query and policy; neither argument is read.
			return "MultiDimensional";

		}

	}

	/**
	 * Checks to determine whether the DataSelection is valid for processing.
	 * @param model
	 * @throws GenerationException if the DataSelection is invalid
	 */
	private void checkValid(DataSelection model)
	throws GenerationException {
		// Each result item's role is looked up through the model. A MetadataException from that
		// lookup is the only failure this method reports.
		List resultItems = model.getResultItems();
		Iterator iter;
		DataItem item;
		Role role;
		int columnsCount = 0;

		try {
			iter = resultItems.iterator();
			while (iter.hasNext()) {
				// Every element of the result items list must be a DataItem, or the cast throws.
				item = (DataItem)iter.next();
				role = model.getResultItemRole(item);
	            // Roles are compared by reference, so only the Role.COLUMN instance itself
	            // matches.
	            if (role == Role.COLUMN) {
	                columnsCount++;
				}
			}
		} catch (MetadataException e) {
			// The MetadataException is replaced by a resource-bundle message, and the original
			// exception is not passed to the constructor.
			throw new GenerationException(
				IQDataServicesResourceBundle.getStringResource(
				"RelationalStrategy.checkValid.MetadataException.txt")); //$NON-NLS-1$
		}
	}

	/**
	 * Validates the request and returns the results structure of the
	 * delegate strategy.
	 * @param businessQuery	The Business Query information.
	 * @param retrievalPolicy	The retrieval policy for now.
	 * @return The expected results structure.
	 * @throws IntelligentQueryException
	 */
	public String getResultSetStructure(
			BusinessQuery businessQuery,
			RetrievalPolicy retrievalPolicy) throws IntelligentQueryException {

		// Only DataSelection queries are accepted here; other BusinessQuery types throw a
		// ClassCastException.
		DataSelection model = (DataSelection)businessQuery;

		try {
			checkValid(model);
		} catch (GenerationException e) {
			throw new IntelligentQueryException(e,
				IQDataServicesResourceBundle.getStringResource(
				"RelationalStrategy.getResultSetStructure.GenerationException.txt")); //$NON-NLS-1$
		}

		// This runs only after validation, so an invalid selection never reaches generator
		// selection.
		AbstractStrategy delegateStrategy = retrieveDelegateStrategy(businessQuery);

		return delegateStrategy.getResultSetStructure(businessQuery, retrievalPolicy);
	}

}
