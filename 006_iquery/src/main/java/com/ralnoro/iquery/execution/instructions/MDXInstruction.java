/*
 * Runs one MDX query string. execute gets the factory shared by the data selection and asks it for
 * an OLAP data set, passing the label-to-name map only when it has entries. It then wraps that
 * data set in a result set and stores it on the execution context. getResult reads the result back
 * from the context, so it returns this query's result only after execute has run.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.MultiDimResultSet;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.execution2.ResultSetUpdateInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains details of MDX programs to be executed. Execution return
 * an object that conforms to ResultSetInterface.
 */
public class MDXInstruction extends AbstractExecutionInstruction 	 	 	
{
	private String _queryString = null;
	private LogicalServerInterface _logicalServer = null;
	private DataSelection _dataSelection = null;
	private Integer _contextID = null;
	/**
	 * An empty map makes execute pick the factory overload without a map; setLabelNameMap stores
	 * the caller's map itself, so execute's clear() empties that same map.
	 */
	private Map<String,String> _labelNameMap = new LinkedHashMap<String,String>();
	
	private static final Logger _logger = LogManager.getLogger(MDXInstruction.class);
	

	/**
	 * Constructor.
	 * 
	 * @param logicalServer
	 * @param dataSelection
	 * @param queryString
	 * @param contextID
	 */
	public MDXInstruction(LogicalServerInterface logicalServer,
			DataSelection dataSelection,
			String queryString,
			Integer contextID)
	{
		_queryString = queryString;
		_logicalServer = logicalServer;
		_dataSelection = dataSelection;
		// A null contextID leaves the field null, which the factory treats as context type 0.
		if (contextID != null) _contextID = contextID;
	}
	
	
	public void execute() throws ExecutionException
	{
		ExecutionContext executionContext = getExecutionContext();
		RetrievalPolicy retrievalPolicy = executionContext.getRetrievalPolicy();
		Locale effectiveComputationLocale = 
			GenerationUtil.getEffectiveComputationalLocale(_dataSelection, executionContext);
		
		OLAPDataSetInterface mdDataSet = null;
		
		if (_logger.isDebugEnabled()) _logger.debug("Executing an MDX query");
		OLAPDataSetFactory dataSetFactory = OLAPDataSetFactory.getFactory(_dataSelection);
		// The six-argument overload ignores effectiveComputationLocale and uses the data
		// selection's default locale, while the seven-argument one uses the locale passed in.
		if (_labelNameMap.size() == 0)
		{
			mdDataSet =
				dataSetFactory.getDataSet(_dataSelection, _logicalServer, _queryString, _contextID,retrievalPolicy,effectiveComputationLocale);
		}
		else
		{
			mdDataSet =
				dataSetFactory.getDataSet(_dataSelection, _logicalServer, _queryString, _contextID,retrievalPolicy,effectiveComputationLocale,_labelNameMap);			
		}
		
		ResultSetInterface result = createResultSetInterface(mdDataSet);
		
		executionContext.setResult(result);
		// Clearing after the result is stored means a label map applies to one execution only; the
		// next run falls back to the overload without a map unless the map is set again.
		_labelNameMap.clear();
		
		// Only result sets that accept updates receive the computational locale and the context's
		// stp names.
		if (result instanceof ResultSetUpdateInterface)
		{
			((ResultSetUpdateInterface)result).setComputationalLocale(effectiveComputationLocale);
			StpNames stpNames = executionContext.getStpNames();
			((ResultSetUpdateInterface)result).setStpNames(stpNames);
		}
	}
	
	public void setLabelNameMap(Map<String,String> labelNameMap)
	{
		_labelNameMap = labelNameMap;
	}
	
	public Map<String,String> getLabelNameMap()
	{
		return _labelNameMap;
	}

	
	/**
	 * Each call stamps the new result set with the current time.
	 */
	protected ResultSetInterface createResultSetInterface(OLAPDataSetInterface mdDataSet)
		throws ExecutionException
	{
		//
		// NOTE: Sub classes may override this to use a different concrete class than MultiDimResultSet
		//
		MultiDimResultSet result = new MultiDimResultSet(mdDataSet);
		
		// set the date
		Date date = new java.util.Date();
		result.setResultSetDate(date);
		return result;
	}
	
	

	
	public String getText() throws GenerationException, MetadataException
	{
		return _queryString;
	}

	/** The MDX query (MDXGeneration logs the instruction). */
	public String toString()
	{
		return _queryString;
	}
	
	public ResultSetInterface getResult() { return getExecutionContext().getResult(); }
	
}// end class MDXInstruction
