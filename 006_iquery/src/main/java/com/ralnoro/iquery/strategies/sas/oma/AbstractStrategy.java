/*
 * Base for query strategies that turn a business query, cast to a DataSelection, into execution
 * instructions, then either render them as physical query text or run them through an
 * ExecutionProcessor to get a result set. Subclasses supply createInstructions and
 * getResultSetStructure, and the shared methods build on them. The computation locale, stp names
 * and MLS lookups are held in fields and copied into each new ExecutionContext or
 * ExecutionProcessor when it is created, so they must be set before getPhysicalQuery or
 * retrieveResultSet to take effect. retrieveResultSet stores the retrieval policy it receives, and
 * later calls to newExecutionContext read that stored value.
 */
package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.InstructionInterface;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ExecutionProcessor;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideMLSLookupsInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public abstract class AbstractStrategy implements StrategyInterface,
		InstructionInterface, OverrideLocaleInterface, OverrideMLSLookupsInterface, OverrideStpNamesInterface {

	/**
	 * Holds the processor built by the most recent retrieveResultSet call; each call replaces it.
	 */
	private ExecutionProcessor _processor = null;
	/**
	 * Set only by retrieveResultSet, so it is null until the first retrieval, and getPhysicalQuery
	 * called before then builds a context with a null policy.
	 */
	private RetrievalPolicy _retrievalPolicy;
	/**
	 * Filled by loadIQService during construction.
	 */
	private IntelligentQueryMetadataServiceInterface _service = null;
	/**
	 * Audit records carry an empty message; the ThreadContext keys set just before each call hold
	 * the actual action details.
	 */
	private static final Logger _auditLogger = LogManager
			.getLogger("com.ralnoro.iquery.audit");
	private static final Logger _logger = LogManager.getLogger(AbstractStrategy.class);
	/**
	 * Written into the "actionID" ThreadContext key for the Generate and Execute audit records.
	 */
	private static final int KEYACTIONS_GENERATE_ID = 12;
	private static final int KEYACTIONS_EXECUTE_ID = 13;
	/**
	 * Starts at 0 for each instance and only ever grows.
	 */
	private int m_nNextGeneratedId;
	Locale _computationLocale = null;
	private StpNames _stpNames = null;
	private Map<String, MLSLookup> _mlsLookups = null;

	// List of all DataSelections that are used by the primary Data Selection
	// that will be a part of the current Intelligent Query
	private List<DataSelection> _auxDataSelections = new ArrayList<>();

	/**
	 * A failure to obtain the metadata service aborts construction with a DataRetrievalException.
	 */
	public AbstractStrategy() throws DataRetrievalException {
		loadIQService();
	}

	/**
	 * Pre-increment means the first name is "_generatedName1_" and the second is
	 * "_generatedName2_".
	 */
	protected String _generateUniqueID() {
		return "_generatedName" + ++m_nNextGeneratedId + "_";
	}

	@Override
	public abstract ExecutionInstructionInterface createInstructions(
			final DataSelection queryDS, EntityInterface targetContext)
			throws IQueryServicesException;

	@Override
	public String getPhysicalQuery(final BusinessQuery businessQuery)
			throws IntelligentQueryException {
		ExecutionInstructionInterface instruction;

		try {
			// The cast fails with ClassCastException if the query is not a DataSelection; a null
			// target context is always passed here.
			instruction = createInstructions((DataSelection)businessQuery, null);
		} catch (IntelligentQueryException e) {
			// An IntelligentQueryException is rethrown unchanged, while any other
			// IQueryServicesException is wrapped in one.
			throw e;
		} catch (IQueryServicesException e) {
			IntelligentQueryException e2 = new IntelligentQueryException(e);
			throw e2;
		}

		// The context takes the locale, stp names and lookups as they stand at this moment, plus
		// whatever retrieval policy was last stored.
		ExecutionContext context = newExecutionContext();
		instruction.setExecutionContext(context);
		instruction.setID(businessQuery.getID());

		StringBuffer strBuf = new StringBuffer();
		try {
			String text = instruction.getText();
			strBuf.append(text).append('\n');
		} catch (Exception e) {
			throw new IntelligentQueryException(e);
		}

		// The text always ends with a single trailing newline.
		return strBuf.toString();
	}

	/**
	 * Create an ExecutionContext to process an iQuery
	 * 
	 * @return the execution context
	 */
	protected ExecutionContext newExecutionContext() {
		ExecutionContext context = new ExecutionContext(getRetrievalPolicy());
	    context.setComputationalLocale(getComputationalLocale());
	    context.setStpNames(getStpNames());
	    context.setMLSLookups(getMLSLookups());
		return context;
	}

	@Override
	public abstract String getResultSetStructure(BusinessQuery businessQuery,
			RetrievalPolicy rp) throws IntelligentQueryException;

	protected RetrievalPolicy getRetrievalPolicy() {
		return _retrievalPolicy;
	}

	// Only policy 0 is supported
	public boolean isPolicySupported(final int retrievalPolicy) {
		if (retrievalPolicy == 1)
			return false;
		else if (retrievalPolicy == 0)
			return true;
		else
			return false;
	}

	private void loadIQService() throws DataRetrievalException {
		_logger.info("Entering loadIQService()");

		try {

			_service = IntelligentQueryMetadataServiceFactory.newService();
		} catch (MetadataException e) {

			if (_logger.isEnabled(Level.ERROR))
				_logger.error(e.getLocalizedMessage(), e);

			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("AbstractStrategy.loadIQService.MetadataException.txt");

			throw new DataRetrievalException(formatter, e);
		}

		_logger.info("Exiting loadIQService()");
	}

	

	@Override
	public ResultSetInterface retrieveResultSet(
			final BusinessQuery businessQuery, final RetrievalPolicy retrievalPolicy)
			throws DataRetrievalException {

		// Stored first, because newExecutionProcessor and newExecutionContext read the field
		// rather than the argument.
		setRetrievalPolicy(retrievalPolicy);
		String id = businessQuery.getID();

		ExecutionInstructionInterface executionInstruction;

		try {
			executionInstruction = createInstructions((DataSelection)businessQuery, null);
		} catch (DataRetrievalException e) {
			// DataRetrievalException passes through unchanged; other IQueryServicesException types
			// are wrapped.
			throw e;
		} catch (IQueryServicesException e) {
			throw new DataRetrievalException(e);
		}

		// The query ID is attached so the result can be fetched back by the same ID after
		// execution.
		executionInstruction.setID(id);

		List<ExecutionInstructionInterface> instructions = Collections
				.singletonList(executionInstruction);

		// ThreadContext values are thread-bound and stay in place until they are overwritten, so
		// the Execute record below replaces these three keys.
		ThreadContext.put("actionID", String.valueOf(KEYACTIONS_GENERATE_ID));
		ThreadContext.put("action", "Generate");
		ThreadContext.put("actionType", "MapQuery");
		_auditLogger.info("");
		if (_logger.isDebugEnabled()) {
			_logger.debug("Generated IQ Instructions: " + instructions);
		}

		// A fresh processor is built for every call, using the settings current at this point.
		_processor = newExecutionProcessor(getRetrievalPolicy());

		try {
			_processor.execute(instructions);
		} catch (ExecutionException e) {
			throw new DataRetrievalException(e);
		}

		// The Execute audit record is written only after execute succeeds and before the result is
		// fetched.
		ThreadContext.put("actionID", String.valueOf(KEYACTIONS_EXECUTE_ID));
		ThreadContext.put("action", "Execute");
		ThreadContext.put("actionType", "MapQuery");
		_auditLogger.info("");
		ResultSetInterface rsi = null;
		try {
			rsi = _processor.getResult(id);
		} catch (ExecutionException e) {

			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("AbstractStrategy.retrieveModel.ExecutionException.txt");

			throw new DataRetrievalException(formatter, e);
		} catch (NullPointerException e) {

			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("AbstractStrategy.retrieveModel.NullPointerException.txt");

			throw new DataRetrievalException(formatter, e);
		}

		return rsi;
	}

	/**
	 * Returns the field itself, so callers see later additions and their own changes affect this
	 * strategy.
	 */
	public List<DataSelection> getAuxDataSelections() {
		return _auxDataSelections;
	}

	public void addAuxDataSelection(DataSelection auxDataSelection) {
		// No duplicate check is made; the same selection added twice appears twice.
		_auxDataSelections.add(auxDataSelection);
	}

	/**
	 * Passing a null list throws NullPointerException from addAll.
	 */
	public void addAuxDataSelections(List<DataSelection> auxDataSelections) {
		_auxDataSelections.addAll(auxDataSelections);
	}

	protected ExecutionProcessor newExecutionProcessor(
			RetrievalPolicy retrievalPolicy) {
		// The processor receives the stored retrieval policy, the same value retrieveResultSet
		// just set.
		ExecutionProcessor processor = new ExecutionProcessor(
				getRetrievalPolicy());
	    processor.setComputationalLocale(getComputationalLocale());
	    processor.setStpNames(getStpNames());
	    processor.setMLSLookups(getMLSLookups());
		return processor;
	}

	private void setRetrievalPolicy(final RetrievalPolicy retrievalPolicy) {
		_retrievalPolicy = retrievalPolicy;
	}

	@Override
	public Locale getComputationalLocale() {
		return _computationLocale;
	}

	@Override
	public void setComputationalLocale(final Locale overrideComputationalLocale) {
		// Read only when a new context or processor is created, so a change does not reach one
		// that already exists.
		_computationLocale = overrideComputationalLocale;
	}

    @Override
    public StpNames getStpNames() {
        return this._stpNames;
    }

    @Override
    public void setStpNames(final StpNames stpNames) {
        // Like the locale, this takes effect only for contexts and processors created afterwards.
        this._stpNames = stpNames;
    }
    
    @Override
    public Map<String, MLSLookup> getMLSLookups() {
        return this._mlsLookups;
    }
    
    @Override
    public void setMLSLookups(final Map<String, MLSLookup> mlsLookupsByColumnName) {
        // The map is kept as given and handed to each new context and processor by reference.
        this._mlsLookups = mlsLookupsByColumnName;
    }

}
