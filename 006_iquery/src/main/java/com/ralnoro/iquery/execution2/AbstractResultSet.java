package com.ralnoro.iquery.execution2;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataretrieval.ResultSetEvent;
import com.ralnoro.iquery.dataretrieval.ResultSetEventBroadcaster;
import com.ralnoro.iquery.dataretrieval.ResultSetListener;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.util.LocalizableString;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Base result set that stores per-execution metadata, namely the query, logs, date, locale, and
 * labels and descriptions keyed by result item ID. It notifies registered listeners on close.
 */
@SASScope public abstract class AbstractResultSet implements ResultSetInterface, ResultSetUpdateInterface, ResultSetEventBroadcaster
{

	/**
	 * The encoded result set's generated date and time.
	 */
	private Date _resultSetDate = null;
	
	/**
	 * The generated query related to the query built during query execution.
	 */
	protected String _query = null;
	
	/**
	 * The stored process log.
	 */
	private String _storedProcessLog = null;
	
	/**
	 * The SAS log.
	 */
	private String _sasLog = null;
	
	/**
	 * The result item descriptions
	 */
	private Map<String,LocalizableString> _resultItemDescs = new HashMap<String, LocalizableString>();
	
	/**
	 * The result item labels
	 */
	private Map<String,LocalizableString> _resultItemLabels = new HashMap<String, LocalizableString>();

	/**
	 * Null until setComputationalLocale is called.
	 */
	private Locale _computationalLocale;

	private StpNames _stpNames = null;

	private static final Logger _logger = LogManager.getLogger(AbstractResultSet.class);
	
	/** registered listeners. */
	private List<ResultSetListener> _listeners = new ArrayList<ResultSetListener>();

	
	
	/**
	 * Notifies all registered listeners that this result set is closing.
	 * 
	 * @see ResultSetInterface#close()
	 * @throws ExecutionException 
	 */
	public void close() throws ExecutionException
	{
		// The guard avoids building the message string when debug is off.
		if (_logger.isDebugEnabled())
		{
			_logger.debug("[AbstractResultSet] closing result set = ("+getClass().getName()+") "+this);			
		}
		// The event carries this result set as both source and payload.
		ResultSetEvent evt = new ResultSetEvent(this, ResultSetEvent.EventType.CLOSE, this);
		// Iterate over a copy so listeners may unregister while being notified.
		List<ResultSetListener> listeners = new ArrayList<ResultSetListener>(_listeners);
		for (ResultSetListener resultSetListener : listeners)
		{
			// Listeners stay registered after close, so a second close notifies them again. An
			// unchecked exception from notify propagates and skips the remaining listeners.
			resultSetListener.notify(evt);
		}
	}


	/**
	 * Returns the query / request used to generate the result set.
	 * 
	 * @return Returns the generated query.
	 */
	public String getQuery() throws ExecutionException
	{
		return _query;
	}



	/**
	 * Returns the date and time the physical dataServer generated the result
	 * set.
	 * 
	 * @return Returns the result set's generated date and time.
	 */
	public Date getResultSetDate() throws ExecutionException
	{
		return _resultSetDate;
	}



	/**
	 * Returns the Stored Process log.
	 * 
	 * @return Returns the Stored Process log.
	 */
	public String getStoredProcessLog() throws ExecutionException
	{
		return _storedProcessLog;
	}



	/**
	 * Returns the SAS log.
	 * 
	 * @return Returns the SAS log.
	 */
	public String getSASLog() throws ExecutionException
	{
		return _sasLog;
	}



	/**
	 * Returns the label associated with the passed in ResultSet Item ID (RSID)
	 * 
	 * @param rsid
	 *            The ResultSet Item ID
	 * @return Returns the label
	 */
	public LocalizableString getLabels(String rsid) throws ExecutionException
	{
		// Returns null for an unknown RSID or for one mapped to null.
		return _resultItemLabels.get(rsid);
	}



	/**
	 * Returns the description associated with the passed in ResultSet Item ID
	 * (RSID)
	 * 
	 * @param rsid
	 *            The ResultSet Item ID
	 * @return Returns the description
	 */
	public LocalizableString getDescriptions(String rsid) throws ExecutionException
	{
		// Returns null for an unknown RSID or for one mapped to null.
		return _resultItemDescs.get(rsid);
	}



	/**
	 * Sets the result set's generated date and time.
	 * 
	 * @param date
	 *            The date to set.
	 */
	public void setResultSetDate(Date date)
	{
		_resultSetDate = date;
	}



	/**
	 * Sets the query used to generate this resultset.
	 * 
	 * @param query
	 *            The query to set.
	 */
	public void setQuery(String query) throws ExecutionException
	{
		_query = query;
	}



	/**
	 * Sets the Stored Process log.
	 * 
	 * @param storedProcessLog
	 *            The Stored Process log to set.
	 */
	public void setStoredProcessLog(String storedProcessLog)
	{
		_storedProcessLog = storedProcessLog;
	}



	/**
	 * Sets the SAS log.
	 * 
	 * @param log
	 *            The SAS log to set.
	 */
	public void setSASLog(String log)
	{
		_sasLog = log;
	}



	/**
	 * Sets the Labels for the passed in RSID
	 * 
	 * @param rsid
	 * @param labels
	 */
	public void setLabels(String rsid, LocalizableString labels) throws ExecutionException
	{
		// A later call with the same RSID replaces the earlier label; a null RSID is accepted as a
		// key.
		_resultItemLabels.put(rsid, labels);
	}



	/**
	 * Sets the Description for the passed in RSID
	 * 
	 * @param rsid
	 * @param descriptions
	 */
	public void setDescriptions(String rsid, LocalizableString descriptions) throws ExecutionException
	{
		// A later call with the same RSID replaces the earlier description.
		_resultItemDescs.put(rsid, descriptions);
	}



	/**
	 * Retrieves the current computational locale.
	 * 
	 * @return currentComputationalLocale The Locale used for the execution of
	 *         the stored process.
	 */
	public Locale getComputationalLocale()
	{
		return this._computationalLocale;
	}



	/**
	 * Sets the Computational Locale to the passed in Locale object.
	 * 
	 * @param computationalLocale
	 *            The Locale used for execution of the stored process.
	 */
	public void setComputationalLocale(Locale computationalLocale)
	{
		this._computationalLocale = computationalLocale;
	}

	
	
	/**
	 * Writes the result set under the given parent element. This
	 * implementation does nothing.
	 * 
	 * @param parentElement
	 *            Element.
	 * 
	 * @throws ExecutionException
	 *             If an problem occurs writing the resultset.
	 */
	public void write(Element parentElement) throws ExecutionException
	{
		// default no-op
	}

	
	public StpNames getStpNames()
	{
		// Returns the stored instance itself, not a further copy.
		return _stpNames;
	}

	
	
	/**
	 * Stores a copy of the given StpNames, or null.
	 */
	public void setStpNames(StpNames stpNames)
	{
		if (stpNames != null) {
			// The copy constructor keeps the stored object distinct from the caller's instance.
			this._stpNames = new StpNames(stpNames);
		}
		else {
			this._stpNames = null;
		}
	}

	public void addResultSetListener(ResultSetListener listener)
	{
		// Duplicates are kept, so a listener added twice is notified twice on close; each removal
		// drops one occurrence.
		_listeners.add(listener);
	}



	public void removeResultSetListener(ResultSetListener listener)
	{
		_listeners.remove(listener);
	}
}
