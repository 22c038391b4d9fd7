package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.codepolicy.SASScope;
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
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple extractor of By Group data for use in By Group processing. The distinct values of the query's result items are
 * pre-extracted on construction and can then be iterated.
 */
@SASScope
public class ByGroupDataExtractor implements Iterable<ByGroupRowData>
  {
    /**
     * ByGroup data extractor produces the following complex log information:
     * 
     * 1) SAS Log 2) Stored Process Log
     * 
     * In order to clean up the log messaging an prefix is defined in order to allow for message parsing in a common way
     */
    private static final String TXT_SAS_LOG = "SAS Log:\n";
    private static final String TXT_STORED_PROCESS_LOG = "Stored Process Log:\n";
    private static final String TXT_ERROR = "ERROR: ";

    private List<DataItem> _dataItems = null;
    private ByGroupData _byGroupData = null;
    private int _columnCount = 0;
    /**
     * Entries from every step are appended in order and never cleared during the life of this
     * extractor.
     */
    private final StringBuffer _log = new StringBuffer();
    private String _query = null;

    /* Standard logger for all classes */
    private static final Logger _logger = LogManager.getLogger(ByGroupDataExtractor.class);

    /**
     * ByGroupDataExtractor defines a simple interface for extracting data upon a distinct set of values
     * 
     * @param businessQuery
     *            must be the main query object as defined through the metadata processing API
     * @param queryConnector
     *            a valid and connected query connector object to the server frameworks
     * @throws DataRetrievalException
     *             is thrown if there were any errors thrown that hinder the process of extracting distinct data
     */
    public ByGroupDataExtractor(BusinessQuery businessQuery, QueryConnectionInterface queryConnector) throws DataRetrievalException
      {
        /* Retrieve the result items */
        List<DataItem> dataItems = businessQuery.getResultItems();
        // The column count is fixed here from the caller's result items, and never from the
        // returned rows.
        _dataItems = dataItems;
        _columnCount = dataItems.size();

        /* Clone the data selection because we want to make modifications to the clone, not the real Data Selection. */
        DataSelection clonedDataSelection = null;
        try
          {
            // The clone receives the property and format changes made by prepareOLAP and
            // prepareSQL, so the caller's query does not carry them after construction.
            clonedDataSelection = CloneDataSelectionFactory.createCloneDataSelection((DataSelection) businessQuery);
          }
        catch (GenerationException e)
          {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ByGroupDataExtractor.ByGroupDataExtractor.Generation.txt");
            throw new DataRetrievalException(formatter, e);
          }

        // The clone is removed in the finally block whether preparation succeeds or throws.
        try
          {
            /* Determine which rowset impl to use */
            if (businessQuery.getInputStructure().isOLAP())
              {
                // Both prepare methods get the clone as their query, but the result items of the
                // original query, so ByGroupData is built against the caller's items.
                prepareOLAP(clonedDataSelection, dataItems, queryConnector);
              }
            else
              {
                prepareSQL(clonedDataSelection, dataItems, queryConnector);
              }
          }
        finally
          {
            /* Make sure we clean up the clone after we are done with it. */
            CloneDataSelectionFactory.removeOldClonesOfRelational(clonedDataSelection);
          }

      }

    /**
     * OLAP version for ByGroupData extractor
     * 
     * @param businessQuery
     * @param dataItems
     * @param queryConnector
     * @throws DataRetrievalException
     */
    private void prepareOLAP(final BusinessQuery businessQuery, final List<DataItem> dataItems, final QueryConnectionInterface queryConnector)
        throws DataRetrievalException
      {
        ResultSetInterface resultSetInterface;
        OLAPDataSet olapDataSet;

        try
          {
            /*
             * We don't want null data on an OLAP query, so exclude empty data.
             */
            businessQuery.setQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA, true);

            /* Nullify for assignment in try-catch */
            resultSetInterface = null;
            // Both are assigned here, not at declaration. Because the catch always throws, the
            // compiler treats them as definitely assigned when the finally block below reads them.
            olapDataSet = null;
          }
        catch (MetadataException e)
          {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ByGroupDataExtractor.prepareOLAP.QueryProperty.txt");
            throw new DataRetrievalException(formatter, e);
          }

        try
          {

            /* Attempt to retrieve the result set map of underlying results utilizing intelligent query to handle exceptions and generate SAS Code */
            final Map<String, ResultSetInterface> resultMap;
            try
              {
                resultMap = queryConnector.retrieveQueryResultMap(Collections.singletonList(businessQuery));
              }
            catch (IntelligentQueryException e)
              {
                extractLog(e);
                MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ByGroupDataExtractor.prepareOLAP.Intelligent.txt");
                throw new DataRetrievalException(formatter, e);
              }

            /* Extract the result set from the map using the appropriate key (identifier) */
            resultSetInterface = resultMap.get(businessQuery.getID());

            /* Attempt to extract the appropriate results into a usable format */
            try
              {
                // Logs and the query text are captured before the result set is fetched, so getLog
                // and getQuery keep them even if fetching the result set fails.
                extactQueryAndLogs(resultSetInterface);

                olapDataSet = (OLAPDataSet)resultSetInterface.getResultSet();
              }
            catch (ExecutionException e)
              {
                /* Extract log data */
                extractLog(e);
                MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ByGroupDataExtractor.prepareOLAP.Execution.txt");
                throw new DataRetrievalException(formatter, e);
              }

            /* Extract the ByGroup data */
            _byGroupData = new ByGroupData(dataItems, olapDataSet);
          }
        finally
          {
            try
              {
                /* Ensure that all resources are closed out in an orderly fashion */
                if (olapDataSet != null)
                  {
                    // Only one of the two is closed. Once the OLAP data set has been obtained, the
                    // data set is closed in place of the result set interface.
                    olapDataSet.close();
                  }
                else if (resultSetInterface != null)
                  {
                    resultSetInterface.close();
                  }
              }
            catch (ExecutionException e)
              {
                extractLog(e);
                if (_logger.isEnabled(Level.ERROR))
                  {
                    MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ByGroupDataExtractor.prepareSQL.close.txt");
                    _logger.error(formatter);
                  }
              }
            catch (OLAPException e)
              {
                if (_logger.isEnabled(Level.ERROR))
                  {
                    MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ByGroupDataExtractor.prepareSQL.close.txt");
                    _logger.error(formatter);
                  }
              }
          }
      }

    /**
     * SQL version for ByGroupData Extractor
     * 
     * @param businessQuery
     * @param dataItems
     * @param queryConnector
     * @throws DataRetrievalException
     */
    private void prepareSQL(final BusinessQuery businessQuery, final List<DataItem> dataItems, final QueryConnectionInterface queryConnector)
        throws DataRetrievalException
      {
        Map<String, ResultSetInterface> resultMap = null;
        ResultSet resultSet = null;

        try
          {
            /* We want distinct so set the property */
            businessQuery.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);

            /* Force every selected item to format type 1 */
            for (SelectedItem si : businessQuery.getSelectedItems())
              {
                // Only items not already at format type 1 are changed.
                if (si.getFormatType() != SelectedItem.RETURN_FORMATTED_AND_UNFORMATTED_DATA)
                  {
                    si.setFormatType(SelectedItem.RETURN_FORMATTED_AND_UNFORMATTED_DATA);
                  }
              }

            /* Attempt to retrieve the result set map of underlying results utilizing intelligent query to handle exceptions and generate SAS Code */
            resultMap = queryConnector.retrieveQueryResultMap(Collections.singletonList(businessQuery));
          }
        catch (IntelligentQueryException e)
          {
            /* Extract log data */
            extractLog(e);
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ByGroupDataExtractor.prepareSQL.Intelligent.txt");
            throw new DataRetrievalException(formatter, e);
          }
        catch (MetadataException e)
          {
            /* Extract log data */
            extractLog(e);

            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ByGroupDataExtractor.prepareSQL.Metadata.txt");
            throw new DataRetrievalException(formatter, e);
          }

        /* Extract the result set from the map using the appropriate key (identifier) */
        ResultSetInterface resultSetInterface = resultMap.get(businessQuery.getID());

        /* Attempt to extract the appropriate results into a usable format */
        try
          {
            // Logs and the query text are captured before the result set is fetched, so they stay
            // available if the fetch throws.
            extactQueryAndLogs(resultSetInterface);

            resultSet = (ResultSet)resultSetInterface.getResultSet();

            /* Extract the ByGroup data */
            _byGroupData = new ByGroupData(dataItems, resultSet);
          }
        catch (ExecutionException e)
          {
            /* Extract log data */
            extractLog(e);
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ByGroupDataExtractor.prepareSQL.Execution.txt");
            throw new DataRetrievalException(formatter, e);
          }
        finally
          {
            try
              {
                /* Ensure that all resources are closed out. */
                resultSetInterface.close();
              }
            catch (ExecutionException e)
              {
                extractLog(e);
                if (_logger.isEnabled(Level.ERROR))
                  {
                    MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("ByGroupDataExtractor.prepareSQL.close.txt");
                    _logger.error(formatter);
                    throw new DataRetrievalException(formatter, e);
                  }
              }
          }

      }

    /**
     * Utility to extract a log message from an IQS exception
     * 
     * @param e
     */
    private void extractLog(IQueryServicesException e)
      {
        /* Extract log data */
        String sasLog = e.getSASLog(true, true);
        if (sasLog != null && sasLog.trim().length() > 0)
          {
            // An entry is added only for a non-blank log. It reads "ERROR: ", then the exception
            // text, a newline, and the log, with no newline added after the log.
            _log.append(TXT_ERROR).append(e.toString()).append('\n').append(sasLog);
          }
      }

    /**
     * Utility to extract all of the appropriate logs and the executed query
     * 
     * @param resultSetInterface
     * @throws ExecutionException
     */
    private void extactQueryAndLogs(ResultSetInterface resultSetInterface) throws ExecutionException
      {
        /* Extract the SAS STP log */
        String splog = resultSetInterface.getStoredProcessLog();
        // Blank logs are skipped. The stored process log is always appended before the SAS log,
        // for example "Stored Process Log:\n..." followed by "SAS Log:\n...".
        if (splog != null && splog.trim().length() > 0)
          {
            _log.append(TXT_STORED_PROCESS_LOG).append(splog);
          }

        /* Extract the SAS log */
        String saslog = resultSetInterface.getSASLog();
        if (saslog != null && saslog.trim().length() > 0)
          {
            _log.append(TXT_SAS_LOG).append(saslog);
          }
        // This is overwritten on each call, so only the last result's query is kept.
        _query = resultSetInterface.getQuery();
      }

    /**
     * Iterator over the ByGroup data
     * 
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<ByGroupRowData> iterator()
      {
        // Every call returns the same instance rather than a fresh iterator.
        return _byGroupData;
      }

    /**
     * column count for the returned columns
     */
    public int getColumnCount()
      {
        return _columnCount;
      }

    /**
     * Returns the list of all data items utilized to extract the list of distinct values
     */
    public List<DataItem> getDataItems()
      {
        // This is the same list reference that was stored at construction.
        return _dataItems;
      }

    /**
     * Returns the query executed to extract the list of distinct values
     */
    public String getQuery()
      {
        return _query;
      }

    /**
     * Returns all logs produced from the result execution of the ByGroup to work against
     */
    public String getLog()
      {
        // This is an empty string when no log or error text was appended.
        return _log.toString();
      }
  }
