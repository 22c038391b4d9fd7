package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.execution2.olap.MDXInfo;
import com.ralnoro.iquery.util.Logger;

/**
 * This class incorporates all the necessary information require
 * to perform a query on a Source.
 * 
 */
public class DataSource implements DataSourceInterface 
	{
	/**
	 * Connection information for the DataSource.
	 */
	protected ConnectionInterface _connection	= null;

	/**
	 * The name of the DataSource to be used with the Connection
	 * to perform the query.  The DataSourceName could represent
	 * a Table or View.
	 */
	protected String _dataSourceName	= null;
	
	/**
	 * The table name used to build the default query when no
	 * query is given.
	 */
	protected String _tableName	= null;

	/**
	 * The query used to either get the data or define the set of data to to retrieved.
	 */
	protected String _query	= null;

	/**
	 * Whether the Query is based on an MDX.
	 */
	protected boolean _isMultiDimSource	= false;

	/**
	 * The MDX Information associated with the Query.
	 */
	private MDXInfo _mdxInfo	= null;

	/**
	 * The Summarization (Group By) if any for this DataSource.
	 */
	private SummarizationInterface _summarization	= null;

	/**
	 * This object identifies whether format is applied to the
	 * DataSource locally / remote / both or none.
	 */
	private FormatApplyType	_formatApplied	= FormatApplyType.FORMATTED;
	
	
	/**
	 * Constructor.
	 */
	public DataSource()
		{
		}

	/**
	 * This method gets the Connection for this DataSource.
	 * @return the Connection
	 */
	public ConnectionInterface getConnection()
	throws ExecutionException
		{
		return _connection;
		}

	/**
	 * This method sets the Connection for this DataSource.
	 * @param connection the Connection
	 */
	public void setConnection(ConnectionInterface connection)
	throws ExecutionException
		{
		_connection	= connection;
		}

	/**
	 * This method gets the name of the DataSource.
	 * @return the DataSourceName
	 */
	public String getDataSourceName()
	throws ExecutionException
		{
		return _dataSourceName;
		}

	/**
	 * This method sets the name of the DataSource.
	 * @param dataSourceName the name of the DataSource.
	 */
	public void setDataSourceName(String dataSourceName)
	throws ExecutionException
		{
		_dataSourceName	= dataSourceName;
		// This is the only place the table name for the default query is set, so it always follows
		// the data source name.
		_tableName		= dataSourceName;			
		}

	/**
	 * This method is used to get whether the query returns multi-dimensional
	 * data.
	 * @return whether the query returns multi-dimensional data
	 */
	public boolean getMultiDimSource()
		{
		return _isMultiDimSource;
		}

	/**
	 * This method is used to set whether the query returns multi-dimensional
	 * data.
	 * @param <B><code>t</code></B> whether the Query is based on a multi-dimensional source
	 */
	public void setMultiDimSource(boolean t)
		{
		this._isMultiDimSource	= t;
		}

	/**
	 * This method gets the MDX associated with the query if the Query is
	 * based on a multi-dimensional source.
	 * @return the MDX
	 */
	public MDXInfo getMDXInfo()
		{
		return _mdxInfo;
		}

	/**
	 * This method sets the MDXInfo which defines the Query if the Query is
	 * based on a multi-dimensional source.
	 */
	public void setMDXInfo(MDXInfo mdxInfo)
		{
		_mdxInfo	= mdxInfo;
		}

	/**
	 * This method gets the summarization information for this Query.
	 * @return the summarization information for this Query
	 */
	public SummarizationInterface getSummarization()
		{
		return _summarization;
		}

	/**
	 * This method sets the summarization information for this Query.
	 */
	public void setSummarization(SummarizationInterface summarizationInterface)
		{
		_summarization	= summarizationInterface;
		}

	/**
	 * This method is used to get the value of the query or definition of
	 * the data which will be retrieved.
	 *
	 * @return the query
	 */
	public String getQuery()
	throws ExecutionException
		{
		return _query;
		}

	/**
	 * This method is used to get the format applied parameter (is format
	 * applied locally, remote or both).
	 *
	 * @return format applied parameter
	 */
	public FormatApplyType getFormatApplied()
	{
		return _formatApplied;
	}
	
	/**
	 * This method is used to set the format applied parameter (is format
	 * applied locally, remote or both).
	 *
	 * @param formatApplied format applied parameter
	 */
	public void setFormatApplied(FormatApplyType formatApplied)
	{
		_formatApplied = formatApplied;
	}
	
	/**
	 * This method is used to set the value of the query or definition of
	 * the data which will be retrieved.
	 *
	 * @param query the query or with embedded LF characters
	 */
	public void setQuery(String query)
	throws ExecutionException
		{
		_query	= query;
		}

	/**
	 * This method is used to execute the given query.
	 *
	 * @param query the query.
	 *
	 * @return a ResultSet corresponding to the query result.
	 */
	public ResultSetInterface executeQuery(String query)
	throws ExecutionException
		{
		// The given query is used instead of the one set on this object. A null query falls back
		// to the default query.
		return _executeQuery(query);
		}

	/**
	 * This method is used to execute the query set on this DataSource.
	 *
	 * @return a ResultSet corresponding to the query result.
	 */
	public ResultSetInterface executeQuery()
	throws ExecutionException
		{
		return _executeQuery(_query);
		}

	/**
	 * This method is used to execute the query, building a default
	 * tabular query when none is given.
	 *
	 * @param query the query.
	 *
	 * @return a ResultSet corresponding to the query result.
	 */
	private ResultSetInterface _executeQuery(String query)
	throws ExecutionException
		{		
		// Construct a default query if one isn't provided.
		boolean isMultiDimSource	= getMultiDimSource();
				
		String queryStatement;
		
		// The default query applies only to a tabular source with no query. Name "SALES" gives
		// "SELECT * FROM SALES". An empty string is passed through unchanged, and a
		// multi-dimensional source with no query passes null on.
		if((query == null) && (!isMultiDimSource))
			{
			queryStatement = "SELECT * FROM " + _tableName;
			}
		else
			{
			queryStatement = query;	
			}

		if(Logger.isDebugEnabled(this))
			{
			Logger.debug("executeQuery : " + queryStatement, this);	
			}

    	ResultSetInterface rsi;
    	
		// The flag picks the result set type. MDXInfo is only passed for multi-dimensional sources
		// and stays null if it was never set.
		if(!isMultiDimSource)
			{
			rsi	= new TabularResultSet(this, queryStatement);
			}
		else
			{
			rsi	= new MultiDimResultSet(this, queryStatement, getMDXInfo());
			}
		
		return rsi;
		}
	}
