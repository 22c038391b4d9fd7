package com.ralnoro.iquery.dataretrieval.convenience;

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
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

     /**
     * 
     * Convenience class for retrieving the by group data for a BusinessQuery.
     * 
     * 
     */
public class ByGroupDataExtractor {
   /**
    * Runs a clone of the query so that properties set for extraction, such as distinct values or
    * excluding empty data, never change the caller's query.
    */
   private List _dataItems = null;
   private ByGroupData _byGroupData = null;
   private int _columnCount = 0;

   /**
    * initialization based on a business query
    * 
    * @param businessQuery the Business Query object from which to retrieve the data
    * @param connection the connection used to execute the query
    * 
    * @return None
    * @exception DataRetrievalException Any error occurred
    */
   public ByGroupDataExtractor(BusinessQuery businessQuery,
      QueryConnectionInterface connection)
      throws DataRetrievalException {
      // capture the data items from the data selection list
      _dataItems = ((DataSelection) businessQuery).getResultItems();
      // The column count is fixed here as the number of result items and never changes afterwards.
      setColumnCount(_dataItems.size());

      // create a clone dataSelection
      DataSelection clonedDataSelection = null;
      // The clone is removed in the finally block even when preparation fails. If cloning itself
      // failed, null is passed there.
      try {
         // The query must be a DataSelection; otherwise the cast throws ClassCastException.
         clonedDataSelection = CloneDataSelectionFactory.createCloneDataSelection((DataSelection) businessQuery);
         // prepare the clonedDataSelection based on structure
         if (businessQuery.getInputStructure().isOLAP()) {
            prepareOLAP(clonedDataSelection, connection);
         } else {
            // Relational items are checked before execution. The IllegalArgumentException
            // propagates unwrapped, because only GenerationException is converted.
            ByGroupCreator.checkByGroupItems(getDataItems());
            prepareSQL(clonedDataSelection, connection);
         }
      } catch (GenerationException ex) {
         throw new DataRetrievalException(ex, IQDataServicesResourceBundle.getStringResource("ByGroupDataExtractor.ByGroupDataExtractor.Generation.txt"));
      } finally {
         // clean up the clone / if there is one
         CloneDataSelectionFactory.removeOldClonesOfRelational(clonedDataSelection);
      }
   }

   /**
    * retrieves the by group data of an OLAP data selection
    * 
    * @param clonedDataSelection the data selection from which to retrieve the data
    * @param connection the connection used to execute the data selection
    * 
    * @return None
    * @exception DataRetrievalException Any error occurred
    */
   private void prepareOLAP(BusinessQuery clonedDataSelection,
      QueryConnectionInterface connection)
      throws DataRetrievalException {
      // enable the exclude_empty_data property to prevent groups with all empty data from
      // showing up in the list.
      // Note: there could still be other groups with partial data in the list
      try {
         clonedDataSelection.setQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA, true);
      } catch (MetadataException e) {
         throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupDataExtractor.prepareOLAP.QueryProperty.txt"));
      }

      // always execute just the one data selection
      List toExec = new LinkedList();
      toExec.add(clonedDataSelection);

      Map results = null;

      try {
         // The result map is keyed by query ID, so the clone's ID selects its result below.
         results = connection.retrieveQueryResultMap(toExec);
      } catch (IntelligentQueryException e) {
         throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupDataExtractor.prepareOLAP.Intelligent.txt"));
      }

      // get the result of the one executed data selection
      ResultSetInterface resultSet = (ResultSetInterface) results.get(clonedDataSelection.getID());
      OLAPDataSet mdxDataset = null;

      try {
         mdxDataset = (OLAPDataSet) resultSet.getResultSet();
      } catch (ExecutionException e) {
         throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupDataExtractor.prepareOLAP.Execution.txt"));
      }

      // ByGroupData closes the dataset after copying its tuples.
      _byGroupData = new ByGroupData(_dataItems, mdxDataset);
   }

   /**
    * retrieves the distinct by group values of a relational data selection
    * 
    * @param clonedDataSelection the data selection from which to retrieve the data
    * @param connection the connection used to execute the data selection
    * 
    * @return None
    * @exception DataRetrievalException Any error occurred
    */
   private void prepareSQL(BusinessQuery clonedDataSelection,
      QueryConnectionInterface connection)
      throws DataRetrievalException {
      Map results = null;
      List toExec = new LinkedList();
      ResultSetInterface resultSet = null;
      ResultSet rs = null;

      try {
         toExec.add(clonedDataSelection);
         // Distinct values make each row one group combination. The property must be set before
         // retrieveQueryResultMap runs.
         clonedDataSelection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
         results = connection.retrieveQueryResultMap(toExec);
      } catch (IntelligentQueryException e) {
         throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupDataExtractor.prepareSQL.Intelligent.txt"));
      } catch (MetadataException e) {
         throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupDataExtractor.prepareSQL.Metadata.txt"));
      }

      // get the result of the one executed data selection
      resultSet = (ResultSetInterface) results.get(clonedDataSelection.getID());

      try {
         rs = (ResultSet) resultSet.getResultSet();
         // ByGroupData copies all rows out of rs before the wrapper is closed in the finally
         // block.
         _byGroupData = new ByGroupData(_dataItems, rs);
      } catch (ExecutionException e) {
         throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupDataExtractor.prepareSQL.Execution.txt"));
      } finally {
         // A close failure is only logged, so a successfully built ByGroupData is still kept.
         try {
            // release the result set
            resultSet.close();
         } catch (ExecutionException e) {
            Logger.error(IQDataServicesResourceBundle.getStringResource("ByGroupDataExtractor.prepareSQL.close.txt"),
               this, e);
         }
      }
   }

   /**
    * returns an iterator of the extracted data
    * 
    * @return an Iterator of the results
    */
   public Iterator iterator() {
      // Returns the same iterator on every call. A second caller continues where the first
      // stopped, and after one full pass it is exhausted.
      return _byGroupData;
   }

   /**
    * Returns number of columns in result set.
    *
    * @return number of columns in result set.
    */
   public int getColumnCount() {
      return _columnCount;
   }

   /**
    * Set number of columns in result set.
    *
    * @param columnCount number of columns in result set.
    */
   private void setColumnCount(int columnCount) {
      _columnCount = columnCount;
   }

   /**
    * Get data items, used for the set
    * 
    * @return List the list of data items for which by group values are returned
    */
   public List getDataItems() {
      // Returns the list as stored from getResultItems; this class makes no copy of it.
      return _dataItems;
   }
}
