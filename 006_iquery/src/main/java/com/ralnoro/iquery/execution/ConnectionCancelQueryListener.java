/*
 * Cancels the connection given at construction when a cancel-query event arrives. It finds the
 * session through the data selection, looks up that session's connection recycler and asks the
 * recycler to cancel the connection. Any failure along the way is logged here and not rethrown, so
 * whoever fired the event never gets an exception from this listener.
 */
package com.ralnoro.iquery.execution;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.session.SessionContextInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ConnectionCancelQueryListener class is responsible for cancelling the
 * unprocessed work on a Connection when a query is cancelled.
 */
public class ConnectionCancelQueryListener implements CancelQuerySupport.CancelQueryListener
{
	private DataSelection  _dataSelection      = null;
  private ConnectionInterface _connection    = null;
	private boolean             _isOLAP        = false;
	
	
	private static final Logger _logger = LogManager.getLogger(ConnectionCancelQueryListener.class);
	
	/**
	 * Constructor
	 */
	public ConnectionCancelQueryListener (DataSelection dataSelection, boolean isOLAP, ConnectionInterface connection)
	{
		_isOLAP         = isOLAP;
    _connection     = connection;
    _dataSelection  = dataSelection;
	}


    /**
     * Get session of the data selection, or null if there is no data selection.
     */
    @Override
    public SessionContextInterface getSession()
    {
        // With no data selection there is no session, and getConnectionRecycler then throws; the
        // catch in cancelQueryPerformed logs that.
        if (_dataSelection == null) return null;
        return _dataSelection.getSession();
    }



  @Override
  public void cancelQueryPerformed (CancelQuerySupport.CancelQueryEvent event)
  {
		// The debug check is read once, so the long message is only built when debug logging is
		// on.
		boolean debugFlag = _logger.isDebugEnabled();
    if (debugFlag)
		{
						_logger.debug("cancelQueryPerformed on " + _dataSelection + " [" + (_dataSelection == null ? null : _dataSelection.getID()) + "] " + 
														 (_dataSelection == null ? "null" : _dataSelection.getClass().getName() + "@" + Integer.toHexString(_dataSelection.hashCode())) + 
														 "\n   for " + (_isOLAP ? "OLAP" : "Relational") + " connection=" + _connection +
														 "\n    by event=" + event);
		}

    // A listener built without a connection has nothing to cancel, so the event is ignored.
    if (_connection != null)
    {
        try
        {
            SessionContextInterface session = getSession();
            ConnectionRecycler connectionRecycler = ConnectionUtil.getConnectionRecycler(session);
            connectionRecycler.cancelConnection(_connection,16);
        }
        catch (Throwable e)
        {
           // Throwable is caught so that any error, such as a missing session or recycler, ends up
           // in the log instead of reaching the code that fired the event.
           String msg = null;
           Object source = event.getSource();
           // The message includes the event source and its class name only when the event has a
           // source.
           if (source == null)
           {
               msg = IQDataServicesResourceBundle.getStringResource("ConnectionCancelQueryListener.ErrorTryingToCancelQuery.txt");
           }
           else
           {
             msg = IQDataServicesResourceBundle.getMessageString("ConnectionCancelQueryListener.ErrorTryingToCancelQuery.fmt.txt", source,source.getClass().getName());
           }
            _logger.error(msg,e);
        }
    }
 }


}
