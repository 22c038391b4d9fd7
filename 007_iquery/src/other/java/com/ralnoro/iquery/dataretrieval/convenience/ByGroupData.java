package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extracts the by group information for which groups to display.
 * 
 * The information will be extracted according to the format
 * <PRE> 
 * BY
 *     COUNTRY:  WIDGET PRODUCT:
 *               BLMB
 *               TRAM
 *               GLR
 *               DNDN
 *               SPFD
 *               TII
 *               PAT
 *               ARBD 
 * 
 *               ...
 * 
 * BY
 *     COUNTRY:  HATS
 *               GEM
 *               CONP
 *               LOW
 *               TAS
 *               PAN
 *               ILEL 
 * 
 *               ...
 * </PRE>
 * in row major order.  This information will be acquired from a result set
 * of distinct data items forming a group specification.
 */
public class ByGroupData implements Iterator {
   /**
    * An Iterator over rows fully read during construction. The source result set or dataset is
    * closed by then, so iteration needs no open resource.
    */
   private boolean _isOLAP = false;
   private int _row = 0;

   private ByGroupRowData[] _byGroupRowData = null;

   /**
    * 
    * Creates a new ByGroupData object based on the provided list of data items, and
    *  the mdxDataset representing the results to these data items
    *
    * @param dataItems ArrayList of data items whose values to retrieve
    * @param mdxDataset OLAP Dataset containing the results
    * 
    * @return None
    * 
    * @exception DataRetrievalException Problem processing the result set
    */
   public ByGroupData(List dataItems, OLAPDataSetInterface mdxDataset)
      throws DataRetrievalException {
      _isOLAP = true;

      try {
         TupleInterface[] tuples = mdxDataset.getResultSetMetadata()
                                             .getTuples(0, 0, -1);
         _byGroupRowData = new ByGroupRowData[tuples.length];

         int size = dataItems.size();

         for (int i = 0; i < tuples.length; i++) {
            _byGroupRowData[i] = new ByGroupRowData(size);

            TupleElementInterface[] tupleElements = tuples[i].getElements(0, -1);
            // index counts only non-contextual elements, so skipped contextual elements leave no
            // gaps in the row.
            int index = 0;

            for (int j = 0; j < tupleElements.length; j++) {
               if (!tupleElements[j].isContextual()) {
                  _byGroupRowData[i].setLabel(tupleElements[j].getLabel(), index);
                  // For OLAP the value is the trimmed member name and the label is kept
                  // separately. The relational constructor stores the same string as both.
                  _byGroupRowData[i].setValue((tupleElements[j].getName()).trim(),
                     index);
                  index++;
               }
            }
         }
      } catch (OLAPException e) {
         try {
            mdxDataset.close();
         } catch (OLAPException closeError) {
            Logger.error(closeError.getLocalizedMessage(), this, closeError);
         }
         throw new DataRetrievalException(e,
            IQDataServicesResourceBundle.getStringResource("ByGroupData.ByGroupData.OLAP.txt"));
      }

      try {
         mdxDataset.close();
      } catch (OLAPException e) {
         throw new DataRetrievalException(e,
            IQDataServicesResourceBundle.getStringResource("ByGroupDataExtractor.prepareOLAP.Execution.txt"));
      }
   }

   /**
    * Creates a new ByGroupData object based on the provided list of data items, and
    *  the resultSet representing the results to these data items
    *
    * @param dataItems ArrayList of data items whose values to retrieve
    * @param resultSet Result set containing the results
    * 
    * @return None
    * 
    * @exception DataRetrievalException Problem processing the result set
    */
   public ByGroupData(List dataItems, ResultSet resultSet)
      throws DataRetrievalException {
      _isOLAP = false;

      try {
         // Rewinds so that every row is read even if the cursor was already moved. JDBC throws
         // SQLException here for a forward-only result set.
         resultSet.beforeFirst();
      } catch (SQLException e) {
         try {
            resultSet.close();
         } catch (SQLException closeError) {
            Logger.error(closeError.getLocalizedMessage(), this, closeError);
         }
         throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupData.ByGroupData.SQL.txt"));
      }

      String data = null;
      List byGroupRowData = new ArrayList();
      int size = dataItems.size();

      try {
         // for each row
         while (resultSet.next()) {
            ByGroupRowData bgrd = new ByGroupRowData(size);

            // for each column
            for (int i = 0; i < size; i++) {
               // JDBC columns are 1-based; column i + 1 holds data item i.
               data = resultSet.getString(i + 1);

               if (data == null) {
                  // missing values: empty for expression type 3, "." otherwise
                  if (((DataItem) dataItems.get(i)).getExpressionType() == 3) {
                     data = "";
                  } else {
                     data = ".";
                  }
               }

               bgrd.setValue(data, i);
               bgrd.setLabel(data, i);
            }

            byGroupRowData.add(bgrd);
         }

         resultSet.close();
      } catch (SQLException e) {
         // A read failure is logged, the result set is closed and the failure is reported.
         Logger.error(e.getLocalizedMessage(), this, e); // should not happen
         try {
            resultSet.close();
         } catch (SQLException closeError) {
            Logger.error(closeError.getLocalizedMessage(), this, closeError);
         }
         throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("ByGroupData.ByGroupData.SQL.txt"));
      }

      _byGroupRowData = (ByGroupRowData[]) byGroupRowData.toArray(new ByGroupRowData[0]);
   }

   /**
    * Determine if there is another group to process.
    * 
    * @return true : There is another group to be processed
    * @return false : No additional groups
    */
   public boolean hasNext() {
      boolean rc = false;

      if (_row < _byGroupRowData.length) {
         rc = true;
      }

      return rc;
   }

   /**
    * Does nothing
    * 
    * @return None
    */
   public void remove() {
   }

   /**
    * Returns the ByGroupRowData containing values for the next group to process.
    * 
    * @return ByGroupRowData Values for the next group
    */
   public Object next() {
      // Past the end this throws ArrayIndexOutOfBoundsException rather than
      // NoSuchElementException, so check hasNext first.
      return _byGroupRowData[_row++];
   }
}
