package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.intelligentquery.QueryConnectionInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Runs the query once at construction. Keeps the rows, the query text and any stored process or
 * SAS log output collected on the way.
 */
public class ByGroupDataExtractor
{
	private static final String TXT_SAS_LOG = "SAS Log:\n";
	private static final String TXT_STORED_PROCESS_LOG = "Stored Process Log:\n";
	private static final String TXT_ERROR = "ERROR: ";

	private List<DataItem>    _dataItems = null;
	private ByGroupData _byGroupData  = null;
	private int _columnCount = 0;
	private final StringBuffer _log = new StringBuffer();
	private String _query = null;

	private static final Logger _logger = Logger.getLogger( ByGroupDataExtractor.class );
	/**
	 * Begins the preparation of table data based on the given
	 * businessquery, using the given connector.  Both parameters must be set.
	 *
	 * Data Retrieval Phase:
	 * The order of the data returned from the query engine is respected in
	 * the returned Iterator.  This is necessary so that the data requested
	 * from the user can be processed in the order in which it was given.
	 *
	 * Engine specific notes:
	 * - For OLAP, query properties are used to guarantee that an MDX
	 *   query with empty cells is not returned
	 *
	 *
	 * @param businessQuery
	 * @param queryConnector
	 * @throws DataRetrievalException
	 */
	public ByGroupDataExtractor( BusinessQuery                  businessQuery,
	                             QueryConnectionInterface queryConnector )
		throws DataRetrievalException
	{
		// businessQuery must be a DataSelection, or this cast throws. Columns are matched against
		// the caller's result items, not the clone's.
		List dataItems = ((DataSelection)businessQuery).getResultItems();
		_dataItems = dataItems;
		_columnCount = dataItems.size();
		DataSelection clonedDataSelection = null;
		try{
			// The prepare methods get this clone and set query properties and format types on it,
			// not on businessQuery.
			clonedDataSelection = CloneDataSelectionFactory.createCloneDataSelection((DataSelection) businessQuery);
		}catch(GenerationException e){
			throw new DataRetrievalException( e, IQDataServicesResourceBundle
					   						.getStringResource( "ByGroupDataExtractor.ByGroupDataExtractor.Generation.txt") );

		}
		try{
			if( businessQuery.getInputStructure().isOLAP() )
			{
				prepareOLAP( clonedDataSelection, dataItems, queryConnector );
			}
			else // SQL
			{
				prepareSQL( clonedDataSelection, dataItems, queryConnector );
			}
		}finally {
			// Runs whether preparation succeeds or throws.
			CloneDataSelectionFactory.removeOldClonesOfRelational(clonedDataSelection);
		}
	}
	/**
	 * Method to focus on the OLAP data retrieval specific code.
	 *
	 * @param businessQuery The query to retrieve data from
	 * @param queryConnector The connection to use to get the result set
	 * @param dataItems A list of DataItem objects
	 * @throws DataRetrievalException
	 */
	private void prepareOLAP( BusinessQuery                  businessQuery,
	                          List                    dataItems,
	                          QueryConnectionInterface queryConnector )
		throws DataRetrievalException
	{

		// Prevent empty data
		try
		{
			// Set before the query is executed below.
			businessQuery.setQueryProperty( BusinessQueryProperty.EXCLUDE_EMPTY_DATA, true );
		}
		catch( MetadataException e )
		{
			throw new DataRetrievalException( e,
			                                  IQDataServicesResourceBundle
					                                   .getStringResource( "ByGroupDataExtractor.prepareOLAP.QueryProperty.txt")
			                                );
		}

		List queryList = new LinkedList();
		queryList.add( businessQuery );
		Map resultMap;
		try
		{
			// Execute and fetch query result map
			resultMap = queryConnector.retrieveQueryResultMap( queryList );
		}
		catch( IntelligentQueryException e )
		{
			extractLog( e );
			throw new DataRetrievalException( e, IQDataServicesResourceBundle
							  						   .getStringResource( "ByGroupDataExtractor.prepareOLAP.Intelligent.txt") );
		}

		// Get your resultSetInterface
		ResultSetInterface resultSetInterface
		= (ResultSetInterface) resultMap.get( businessQuery.getID() );

		OLAPDataSet olapDataSet;

		try
		{
			// Logs and query text are captured before the result set is fetched, so they are kept
			// if fetching fails.
			extactQueryAndLogs(resultSetInterface);

			// Get your resultSet (which is an OLAP data set)
			olapDataSet = (OLAPDataSet) resultSetInterface.getResultSet();

			// Read the rows of the data set
			_byGroupData = new ByGroupData( dataItems, olapDataSet );
		}
		catch( ExecutionException e )
		{
			extractLog( e );
			throw new DataRetrievalException( e,
			                                  IQDataServicesResourceBundle
					                                  .getStringResource( "ByGroupDataExtractor.prepareOLAP.Execution.txt" )
			                                );
		}
		finally
		{
			try
			{
				resultSetInterface.close();
			}
			catch( ExecutionException e )
			{
				extractLog( e );
				if(_logger.isEnabledFor(Level.ERROR))
				{
					_logger.error(IQDataServicesResourceBundle.getStringResource( "ByGroupDataExtractor.prepareSQL.close.txt" ), e );
				}
			}
		}
	}
	/**
	 * Method to focus on the relational data retrieval specific code.
	 *
	 * @param businessQuery The query to retrieve data from
	 * @param queryConnector The connection to use to get the result set
	 * @param dataItems A list of DataItem objects
	 * @throws DataRetrievalException
	 */
	private void prepareSQL( BusinessQuery                  businessQuery,
	                         List                    dataItems,
	                         QueryConnectionInterface queryConnector ) throws DataRetrievalException
	{

		List queryList = new LinkedList();
		Map resultMap  = null;

		ResultSet resultSet = null;

		try
		{
			queryList.add( businessQuery );

			// Guarantee distinct values.
			businessQuery.setQueryProperty( BusinessQueryProperty.RETURN_DISTINCT_VALUES, true );

			// Always request formatted values, whatever format type was selected.
			for( Iterator iter = businessQuery.getSelectedItems().iterator(); iter.hasNext(); )
			{
				SelectedItem si = (SelectedItem)iter.next();
				if( si.getFormatType() != 1 )
				{
					si.setFormatType( 1 );
				}
			}

			// Execute
			resultMap  = queryConnector.retrieveQueryResultMap( queryList );
		}
		catch( IntelligentQueryException e )
		{
			extractLog( e );
			throw new DataRetrievalException( e,
			                                  IQDataServicesResourceBundle
					                                   .getStringResource( "ByGroupDataExtractor.prepareSQL.Intelligent.txt")
			                                );
		}
		catch( MetadataException e )
		{
			extractLog( e );
			throw new DataRetrievalException( e,
			                                  IQDataServicesResourceBundle
					                                   .getStringResource( "ByGroupDataExtractor.prepareSQL.Metadata.txt")
			                                );
		}

		// Get your resultSetInterface
		ResultSetInterface resultSetInterface
		= (ResultSetInterface) resultMap.get( businessQuery.getID() );

		// ByGroupData is built inside this try, so the finally closes resultSetInterface whether
		// reading succeeds or throws.
		try
		{
			extactQueryAndLogs(resultSetInterface);

			// Get your resultSet
			resultSet = (ResultSet) resultSetInterface.getResultSet();

			// Read the rows of the result set
			_byGroupData = new ByGroupData( dataItems, resultSet );
		}
		catch( ExecutionException e )
		{
			extractLog( e );
			throw new DataRetrievalException( e,
			                                  IQDataServicesResourceBundle
					                                   .getStringResource( "ByGroupDataExtractor.prepareSQL.Execution.txt")
			                                );
		}
		finally
		{
			try
			{
				// A close failure is logged, not thrown, so it neither hides an earlier exception
				// nor discards rows already read.
				resultSetInterface.close();
			}
			catch( ExecutionException e )
			{
				extractLog( e );
				if(_logger.isEnabledFor(Level.ERROR))
				{
					_logger.error(IQDataServicesResourceBundle.getStringResource( "ByGroupDataExtractor.prepareSQL.close.txt" ), e );
				}
			}
		}
	}

	private void extractLog(IQueryServicesException e)
	{
		// Only non-blank logs are kept, each prefixed with "ERROR: " and the exception text.
		String sasLog = e.getSASLog(true, true);
		if(sasLog != null && sasLog.trim().length() > 0)
		{
			_log.append(TXT_ERROR)
				.append(e.toString()).append('\n')
				.append(sasLog);
		}
	}

	/**
	 * Stored process log first, then SAS log, each only if non-blank. _query holds the last query
	 * seen.
	 */
	private void extactQueryAndLogs(ResultSetInterface resultSetInterface) throws ExecutionException
	{
		{
			String splog = resultSetInterface.getStoredProcessLog();
			if(splog != null && splog.trim().length() > 0)
			{
				_log.append(TXT_STORED_PROCESS_LOG).append(splog);
			}
		}
		{
			String saslog = resultSetInterface.getSASLog();
			if(saslog != null && saslog.trim().length() > 0)
			{
				_log.append(TXT_SAS_LOG).append(saslog);
			}
		}

		_query = resultSetInterface.getQuery();
	}

	/**
	 * Every call returns the same instance, so the rows can be walked only once in total.
	 */
	public Iterator iterator() {
		return _byGroupData;
	}

	public int getColumnCount() {
		return _columnCount;
	}

	public List<DataItem> getDataItems() {
		return _dataItems;
	}

	public String getQuery() {
		return _query;
	}

	public String getLog() {
		return _log.toString();
	}
}
