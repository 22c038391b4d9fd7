package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.execution2.ResultSetUpdateInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.util.LocalizableString;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A simple interface to SAS data access. The SimpleQueryConnector is a convenience class that brings SAS data into a Java application.
 * <p>
 * Usage:
 * <pre>
 * SimpleQueryConnector connector = new SimpleQueryConnector();
 * RetrievalPolicy policy = new RetrievalPolicy();
 *                        . . .
 * policy.set...() // set policy objects here
 * connector.setRetrievalPolicy( policy ); // set policy that controls retrieval (if no policy is set a default policy is provided)
 * ResultSetInterface resultSetInterface = connector.retrieveQueryResult( businessQuery ); // retrieve the data
 * </pre>
 */
@SASScope("ALL")
@SubjectToChange
public class SimpleQueryConnector implements OverrideLocaleInterface, OverrideStpNamesInterface {
	/**
	 * Each connector owns its own selector, executor and policy; nothing here is shared between
	 * connector instances.
	 */
	StrategySelector _strategySelector = new StrategySelector();
	QueryExecutor _queryExecutor = new QueryExecutor();
	RetrievalPolicy _retrievalPolicy = new RetrievalPolicy();
	/**
	 * Null means no override: result sets then read data values with the system default locale.
	 */
	Locale _computationLocale = null ;
	
	private StpNames _stpNames = null;
	private static final Logger _logger = Logger.getLogger( SimpleQueryConnector.class );
	/**
	 * Creates a connector with a default retrieval policy.
	 */
	@SASScope
	public SimpleQueryConnector() {
	}

	/**
	 * Get the interface's Retrieval Policy.
	 * <p>
	 * If the RetrievalPolicy has not been previously set, the default RetrievalPolicy will be returned. See RetrievalPolicy class for more details.
	 * @return RetrievalPolicy instance
	 */
	public RetrievalPolicy getRetrievalPolicy() {
		// This is the same instance that was set or created at construction, not a copy, so
		// changes made through it affect later retrievals.
		return( this._retrievalPolicy );
	}

	/**
	 * Set the interface's Retrieval Policy.
	 * <p>
	 * @param  policy holds the current interface policy.
	 * See RetrievalPolicy class for more details.
	 */
	public void setRetrievalPolicy(RetrievalPolicy policy) {
		
		// The value is stored as given. A null policy is not replaced by a default, so
		// getRetrievalPolicy then returns null.
		_retrievalPolicy = policy;
	}

	/**
	 * Retrieve a list of business queries. The query results are returned in a Map of ResultSetInterfce objects.
	 * <p>
	 * Each ResultSetInterface object contains the results of the sub-query relating to the query. The sub-query map can further be processed to
	 * populate custom application data structures.
	 * 
	 * @param businessQueries an ordered collection (List instance) of query instances. Each query must be unique and include a query ID.
	 * @param retrievalPolicy the retrieval policy used for processing the queries.
	 * @return a keyed Map of ResultSetInterface objects. The map's keys are set to sub-query ID's.
	 * @throws DataRetrievalException thrown on detection of invalid input and/or an error during query processing.
	 */
	@NonNull
	public Map<String, ResultSetInterface> retrieveQueryResultMap( List businessQueries, RetrievalPolicy retrievalPolicy ) throws DataRetrievalException
	{
		// Validate the input list, throwing an exception upon detection of an invalid input.
		validateInputList(businessQueries);

		// Create the return map
		Map returnMap = new HashMap();

		// Process the IQI objects sequentially
		Iterator i = businessQueries.iterator();
		// Queries run one after another. If any query fails, the results already fetched are
		// dropped and only the exception reaches the caller.
		try
		{
			while ( i.hasNext() )
			{
				// Process a query object
				BusinessQuery iqi = (BusinessQuery)i.next();

				// Get the query results
				ResultSetInterface rs = generateAndExecuteQuery(iqi, retrievalPolicy); 
				// Add the result set to the return map
				returnMap.put( iqi.getID(), rs );
				}

			return returnMap;
		}
		catch (DataRetrievalException e)
		{
			// Passed through as is, so it is not wrapped a second time by the handler below.
			throw e;
		}
		catch (IQueryServicesException e)
		{
			// Other query-services failures are wrapped with a localized message, and the original
			// is kept as the cause.
			if ( _logger.isDebugEnabled() ) {_logger.debug( "An exception occurred while attempting to access data.  The following exception was thrown: ", e );}
			DataRetrievalException e2 = new DataRetrievalException( e,
				IQDataServicesResourceBundle.getStringResource( "QueryConnector.retrieveQueryResultMap.ProcessIQI.txt" ) );
			e2.initCause( e );
			throw e2;
		}
	}
	
	private static final Logger _perfGELogger = Logger.getLogger("com.ralnoro.iquery.perf.GenExecution");
	private ResultSetInterface generateAndExecuteQuery( BusinessQuery bq, RetrievalPolicy retrievalPolicy ) throws DataRetrievalException, ExecutionException
	{
		long start = 0;
		// Timing is taken only while the performance logger is at debug level, so the clock is not
		// read otherwise. Only a DataSelection reports its ID; other query types log as unknown.
		if( _perfGELogger.isDebugEnabled())
		{
			ExtraLoggingContexts.debugLogGenerationExecutionPerformance("> Generating and Executing query (" + bq.getClass().getSimpleName() + ") w/ ID=" + (bq instanceof DataSelection ? ((DataSelection)bq).getID() : "unknown"));
			start = System.currentTimeMillis();
		}
		ResultSetInterface rs = processIQI(bq, retrievalPolicy);

		if( _perfGELogger.isDebugEnabled())
		{
			long end = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogGenerationExecutionPerformance("< done gen/executing (" + (end - start) + "ms)");
		}

		return rs;
	}
	
	@Nonnull
	public ResultSetInterface retrieveQueryResult( @Nonnull BusinessQuery query ) throws DataRetrievalException
	{
		try
		{
			// Uses whatever policy is current at call time, which is the same one the list
			// overload uses.
			RetrievalPolicy rp = getRetrievalPolicy();
			return generateAndExecuteQuery(query, rp);
		}
		catch (IQueryServicesException e)
		{
			if ( _logger.isDebugEnabled() ) {
				_logger.debug( "An exception occurred while attempting to access data.  The following exception was thrown: ", e );
			}
			DataRetrievalException e2 = new DataRetrievalException( e,
				IQDataServicesResourceBundle.getStringResource( "QueryConnector.retrieveQueryResultMap.ProcessIQI.txt" ) );
			e2.initCause( e );
			throw e2;
		}
	}
	
	/**
	 * Retrieve a list of business queries. The query results are returned in a Map of ResultSetInterfce objects.
	 * <p>
	 * Each ResultSetInterface object contains the results of the sub-query relating to the query. The sub-query map can further be processed to
	 * populate custom application data structures.
	 * 
	 * @param businessQueries an ordered collection (List instance) of query instances. Each query must be unique and include a query ID.
	 * @return a keyed Map of ResultSetInterface objects. The map's keys are set to sub-query ID's.
	 * @throws DataRetrievalException thrown on detection of invalid input and/or an error during query processing.
	 */
	public @Nonnull Map<String, ResultSetInterface> retrieveQueryResultMap( List businessQueries) throws DataRetrievalException {
		
		RetrievalPolicy rp = getRetrievalPolicy();
		Map<String, ResultSetInterface> returnMap = retrieveQueryResultMap( businessQueries, rp );
				
		return returnMap;
	}

	/**
	 * Process the individual query object.
	 * <p>
	 * Subclasses may override this method to provide specialized query processing.
	 * 
	 * @param iqi an IQI instance.
	 * @return ResultSetInterface which holds a ResultSet instance, and related state information.
	 * @param retrievalPolicy RetrievalPolicy the static retrieval policy which includes processing details and settings.
	 * @throws DataRetrievalException 
	 */
	@SASScope
	protected ResultSetInterface processIQI( BusinessQuery iqi, RetrievalPolicy retrievalPolicy )
		throws DataRetrievalException, ExecutionException {
		
		// The query, locale and StpNames are placed on the container before strategy selection,
		// because the selector is handed the whole container. The strategy is then set before
		// execution, since the executor runs from the container.
		QueryContainer queryContainer = new QueryContainer( retrievalPolicy );
		queryContainer.setBusinessQuery( iqi );
		queryContainer.setComputationalLocale(this.getComputationalLocale());
		queryContainer.setStpNames(getStpNames());
		StrategyInterface strategy = _strategySelector.getStrategy( queryContainer );
		queryContainer.setStrategy( strategy );
		_queryExecutor.execute( queryContainer );
		
		ResultSetInterface rsi = queryContainer.getResultSet();
		
		// Labels, descriptions, locale and StpNames are attached only when the result set accepts
		// updates; any other result set is returned untouched.
		if (rsi instanceof ResultSetUpdateInterface)
		{
			ResultSetUpdateInterface updateResultSet = (ResultSetUpdateInterface)rsi;
			
			// Set result labels and descriptions, if any
			List resultItems = iqi.getEffectiveResultItems();
			if ( resultItems != null && resultItems.size() > 0 )
			{
				Iterator iter = resultItems.iterator();
				while ( iter.hasNext() )
				{
					DataItem item = (DataItem)iter .next();
					
					// Labels and descriptions are keyed by each item's result set ID, so an item
					// with no entry in the result set does not match any column.
					String rsid = item.getResultSetID();
					LocalizableString labels = item.getLabels();
					LocalizableString descs = item.getDescriptions();
					
					updateResultSet.setLabels( rsid, labels);
					updateResultSet.setDescriptions(rsid, descs);
				}
			}
			/*
			 * If the query was executed with ComputationlLocale overriden, then use the overriden Locale for interpreting data values. Otherwise use system default (<code>null</code>)
			 */
			Locale effectiveComputationLocale = GenerationUtil.getEffectiveComputationalLocale(iqi, this);
			updateResultSet.setComputationalLocale(effectiveComputationLocale);
			
			// StpNames are read back from the container after execution, not from this connector's
			// field.
			StpNames stpNames = queryContainer.getStpNames();
			updateResultSet.setStpNames(stpNames);
		}

		return (rsi);
	}

	/**
	 * Validate the contents of the input list.
	 * 
	 * @param iqiList the input list to be validated.
	 * @throws DataRetrievalException thrown upon detection of an invalid input list.
	 */
	private void validateInputList( List iqiList ) throws DataRetrievalException {
		// Ensure that something was input
		if ( iqiList == null )
		{
			throw new DataRetrievalException( IQDataServicesResourceBundle.getStringResource( "QueryConnector.validateInputList.NoInput.txt" ) );
		}

		// Ensure that each IQI object is unique
		Set uniqueIdSet = new HashSet();
		Iterator i = iqiList.iterator();
		while ( i.hasNext() )
		{
			Object obj = i.next();

			// Make sure that only IQI objects are submitted
			if ( obj instanceof BusinessQuery == false )
			{
				String errorText = "The input list contained objects which were not of type BusinessQuery";
				if ( _logger.isEnabledFor( Level.ERROR ) ) {
					_logger.error( errorText + " - found object = " + obj );
				}
				throw new DataRetrievalException( errorText );
			}
			BusinessQuery iqi = (BusinessQuery)obj;

			// Ensure that the IQI can be identified using a unique id.  If an ID is not provided, throw an exception.
			if ( iqi.getID() == null )
			{
				throw new DataRetrievalException( IQDataServicesResourceBundle
					.getStringResource( "QueryConnector.validateInputList.NoID.txt" ) );
			}

			// Ensure the that IQI has a unique ID
			if ( !uniqueIdSet.add( iqi.getID() ) )
			{
				throw new DataRetrievalException( IQDataServicesResourceBundle
					.getStringResource( "QueryConnector.validateInputList.NotUniqieID.txt" ) );
			}
		}
	}
	
	
	/**
	 * Builds the same container as processIQI, but selects a strategy without executing the query.
	 */
	public String getPhysicalQuery( BusinessQuery businessQuery ) throws IntelligentQueryException {
		QueryContainer queryContainer = new QueryContainer( getRetrievalPolicy() );
		
		queryContainer.setBusinessQuery( businessQuery );
		queryContainer.setComputationalLocale(this.getComputationalLocale());
		queryContainer.setStpNames(this.getStpNames());
		StrategyInterface strategy = _strategySelector.getStrategy( queryContainer );
		queryContainer.setStrategy( strategy );
		
		// This is the strategy that was just set on the container.
		StrategyInterface strategy2 = queryContainer.getStrategy(); 
		return strategy2.getPhysicalQuery( businessQuery );
	}
	

	/**
	 * Prepares the container in the same way as getPhysicalQuery. The policy is read again for the
	 * structure call, so both reads return the same object unless it is replaced concurrently.
	 */
	public String getResultSetStructure( BusinessQuery businessQuery ) throws IntelligentQueryException {
		QueryContainer queryContainer = new QueryContainer( getRetrievalPolicy() );
		queryContainer.setBusinessQuery( businessQuery );
		queryContainer.setComputationalLocale(this.getComputationalLocale());
		queryContainer.setStpNames(this.getStpNames());
		StrategyInterface strategy = _strategySelector.getStrategy( queryContainer );
		queryContainer.setStrategy( strategy );
		
		return strategy.getResultSetStructure( businessQuery, getRetrievalPolicy() );
	}
	
	public Locale getComputationalLocale()
	{
		return this._computationLocale ;
	}

	public void setComputationalLocale(Locale overrideComputationalLocale)
	{
		this._computationLocale  = overrideComputationalLocale ;
	}
	
	public StpNames getStpNames() {
		return _stpNames;
	}

	public void setStpNames(StpNames stpNames) {
		this._stpNames = stpNames;
	}
}
