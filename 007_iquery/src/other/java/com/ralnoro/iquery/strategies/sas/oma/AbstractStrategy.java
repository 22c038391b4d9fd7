/*
 * Turns a list of queries into execution instructions, runs them, and returns one result set per
 * data selection, keyed by its ID. retrieveQueryResultMap wraps the input in a DataSelectionList,
 * then prepareData builds one instruction per selection through the subclass's createInstructions,
 * tags each with the selection's ID and runs them all in a new ExecutionProcessor kept in
 * _processor. retrieveModel then reads each result back from that same processor by ID, so
 * prepareData must run first. The metadata service is loaded once in the constructor, and
 * getPhysicalQuery builds the same instructions but only returns their text without running them.
 */
package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ExecutionProcessor;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.DataSelectionList;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractStrategy implements StrategyInterface {

	private IntelligentQueryMetadataServiceInterface _service = null;

	private ExecutionProcessor _processor = null;

	/**
	 * Per-instance counter behind _generateUniqueID; it starts at 0 and is pre-incremented, so the
	 * first name handed out uses 1.
	 */
	private int m_nNextGeneratedId = 0;

	/**
	 * Null until retrieveResultSet stores a policy; a direct call to retrieveQueryResultMap uses
	 * whatever policy an earlier call left here.
	 */
	private RetrievalPolicy _retrievalPolicy;

	/**
	 * Both log flags are read once at construction, so later changes to the logger level are not
	 * seen by this instance.
	 */
	private boolean debug = false;

	private boolean info = false;

	public AbstractStrategy()
		throws DataRetrievalException {
		debug = Logger.isDebugEnabled(this);
		info = Logger.isInfoEnabled(this);
		// Loading the service here makes construction fail with a DataRetrievalException if no
		// metadata service can be created.
		loadIQService();
	}

	/**
	 * @see com.ralnoro.iquery.dataretrieval.StrategyInterface#retrieveQueryResultMap(java.util.List)
	 */
	public Map retrieveQueryResultMap(List businessQueries)
		throws DataRetrievalException {

		// Keys are data selection IDs, and values are the result sets the processor produced for
		// them.
		Map resultMap = new HashMap();

		//our execution datacollection list
		DataSelectionList dataSelectionList = createDataSelectionList(businessQueries);

		// This will throw a DRE
		prepareData(dataSelectionList);

		// The IDs read here are the same IDs given to the instructions in generateExecutionList,
		// which is what lets retrieveModel find each result.
		Iterator dataSelectionIter = dataSelectionList.iterator();
		while (dataSelectionIter.hasNext()) {
			DataSelection dataSelection = (DataSelection)dataSelectionIter.next();
			ResultSetInterface resultSet = retrieveModel(dataSelection.getID());
			resultMap.put(dataSelection.getID(), resultSet);
		}

		return resultMap;
	}


	public ResultSetInterface retrieveResultSet(BusinessQuery businessQuery, RetrievalPolicy policy)
		throws IntelligentQueryException {
		// The policy must be stored before retrieval, because prepareData passes
		// getRetrievalPolicy() to the new ExecutionProcessor.
		setRetrievalPolicy(policy);

		String queryId = businessQuery.getID();
		List queryList = new ArrayList();
		queryList.add(businessQuery);
		Map resultMap = retrieveQueryResultMap(queryList);
		// Looked up by the query's own ID; the result is null if the map holds no entry under that
		// ID.
		ResultSetInterface result = (ResultSetInterface)resultMap.get(queryId);

		return result;
	}

	private DataSelectionList createDataSelectionList(List dataSelectionList)
		throws DataRetrievalException {

		DataSelectionList dataSelectionListObj = new DataSelectionList();

		Iterator dataSelectionListIter = dataSelectionList.iterator();
		while (dataSelectionListIter.hasNext()) {
			// Each element of the incoming list is cast to DataSelection, so callers must pass
			// DataSelection objects even though the parameter is named for queries.
			DataSelection dataSelection = (DataSelection)dataSelectionListIter.next();
			try {
				dataSelectionListObj.add(dataSelection);
			} catch (MetadataException e) {
				throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("AbstractStrategy.createDataSelectionList.MetadataException.txt"));
			}
		}

		//finish initializing the data collection object
		try {
			// The session of the first selection is used to set up the metadata service for the
			// whole list.
			DataSelection firstDataSelection = (DataSelection)dataSelectionListObj.get(0);
			dataSelectionListObj.setMetadataService(_service, firstDataSelection.getSession());
		} catch (GenerationException e) {
			throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("AbstractStrategy.createDataSelectionList.GenerationException.txt"));
		}

		return dataSelectionListObj;
	}

	/**
	 * @param dataSelectionList
	 * @throws DataRetrievalException
	 */
	private void prepareData(DataSelectionList dataSelectionList)
		throws DataRetrievalException {

		if (info) {
			Logger.info("Entering prepareData(DataSelectionList dataSelectionList)", this);
		}

		//ensure we have a dataset collection to generate and execute
		if (dataSelectionList == null) {
			throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("AbstractStrategy.prepareData.emptyDataselection.txt"));
		}

		//generate instructions
		try {
			List instructionList = generateExecutionList(dataSelectionList);
			if (debug) {
				Logger.debug("Generated IQ Instructions: "+instructionList, this);
			}

			//process details
			_processor = new ExecutionProcessor(getRetrievalPolicy());
			_processor.execute(instructionList);

		} catch (GenerationException e) {
			throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("AbstractStrategy.prepareData.GenerationException.txt"));
		} catch (ExecutionException e) {
			// The execution error's message is placed into the formatted text, so it appears in
			// the wrapping exception as well as in its cause.
			throw new DataRetrievalException(e,
				                IQDataServicesResourceBundle.getMessageString(
						    "AbstractStrategy.prepareData.ExecutionException.fmt.txt",
							new Object[] { e.getMessage() } ));
		}

		if (info) {
			Logger.info("Exiting prepareData(DataSelectionList dataSelectionList)", this);
		}
	}

	/**
	 * will fetch a result set from the processor for a particular query model
	 *
	 * @param modelID id of the model requested
	 * @return ResultSetInterface
	 */
	private ResultSetInterface retrieveModel(String modelID)
		throws DataRetrievalException {

		if (info) {
			Logger.info("Entering retrieveModel(String modelID)", this);
		}

		ResultSetInterface resultSet = null;
		try {
			// If prepareData has not run, _processor is null, and the NullPointerException that
			// follows is reported as a DataRetrievalException below.
			resultSet = _processor.getResult(modelID);

		} catch (ExecutionException e) {
			throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("AbstractStrategy.retrieveModel.ExecutionException.txt"));
		} catch (NullPointerException e) {
			throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("AbstractStrategy.retrieveModel.NullPointerException.txt"));
		}

		if (info) {
			Logger.info("Exiting retrieveModel(String modelID)", this);
		}

		return resultSet;
	}

	/**
	 * will load the metadata service for a particular process
	 *
	 */
	private void loadIQService()
		throws DataRetrievalException {

		if (info) {
			Logger.info("Entering loadIQService()", this);
		}

		//set up everything we need for the service
		try {
			_service = IntelligentQueryMetadataServiceFactory.newService();
		} catch (MetadataException e) {
			// The error is logged here before it is wrapped, because a failure at this point
			// escapes from the constructor.
			Logger.error(e.getLocalizedMessage(), this, e);
			throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("AbstractStrategy.loadIQService.MetadataException.txt"));
		}

		if (info) {
			Logger.info("Exiting loadIQService()", this);
		}
	}

	/**
	 * This will generate a list of ExecutionInstructions from a
	 * list of query models.
	 *
	 * @param  dataSelections List in the form of List<DataSelection>
	 * @return java.util.List in the form of List<ExecutionInstruction>
	 */
   private List generateExecutionList (List dataSelections) throws GenerationException {

	   List instructions = new ArrayList();

	   Iterator dataSelectionIterator = dataSelections.iterator();
	   while (dataSelectionIterator.hasNext()) {
		   DataSelection dataSelection = (DataSelection)dataSelectionIterator.next();

		   // No selected entity is given to the subclass when instructions are built for
		   // retrieval.
		   ExecutionInstructionInterface instruction = createInstructions(dataSelection, null);
		   // The instruction takes the selection's ID so that _processor.getResult(ID) can find
		   // its output later.
		   instruction.setID(dataSelection.getID());
		   instructions.add(instruction);

	   }

	   return instructions;
   }

   public abstract ExecutionInstructionInterface createInstructions(DataSelection dataSelection,
       EntityInterface querySelected) throws GenerationException;

   protected String _generateUniqueID() {
	   // For example, the first call on a new instance returns "_generatedName1_", and the second
	   // returns "_generatedName2_".
	   return "_generatedName" + (++m_nNextGeneratedId) + "_";
   }

   public boolean isPolicySupported(int retrievalPolicy) {
	   // Only policy value 0 is supported; 1 and every other value give false.
	   if(retrievalPolicy==1) return false;
 	   else if (retrievalPolicy==0) return true;
	   return false;
   }

   public String getPhysicalQuery(BusinessQuery bq) throws IntelligentQueryException{
	   List businessQueries = new ArrayList();
	   businessQueries.add(bq);

	   DataSelectionList dataSelectionList = createDataSelectionList(businessQueries);

	   List instructions = null;
	   try {
		   instructions = generateExecutionList(dataSelectionList);
	   } catch (GenerationException ge) {
            IntelligentQueryException itq = new IntelligentQueryException(ge,
            	 IQDataServicesResourceBundle.getStringResource("AbstractStrategy.getPhysicalQuery.IntelligentQueryException.txt"));
            itq.initCause(ge);
            throw itq;
	   }

	   StringBuffer sb = new StringBuffer();
	   Iterator instructionIterator = instructions.iterator();
	   while (instructionIterator.hasNext()) {
		   ExecutionInstructionInterface instruction = (ExecutionInstructionInterface)instructionIterator.next();

		   // Each instruction's text ends with a newline; an empty instruction list gives an empty
		   // string.
		   sb.append(instruction.toString() + "\n");
	   }

	   return sb.toString();
   }

   public abstract String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy)throws IntelligentQueryException;

	/**
	 * @return Returns the retrievalPolicy.
	 */
	protected RetrievalPolicy getRetrievalPolicy() {
		return _retrievalPolicy;
	}

	/**
	 * @param retrievalPolicy The retrievalPolicy to set.
	 */
	private void setRetrievalPolicy(RetrievalPolicy retrievalPolicy) {
		_retrievalPolicy = retrievalPolicy;
	}
}
