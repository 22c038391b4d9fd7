/*
 * Wraps an OLAP data set, or a ready-made XML element, as a result set for the execution layer.
 * Here write either copies the stored element's children into the output or hands the data set to
 * EmbeddedOLAPDataWriteROM together with the result set date. Both getIQMetaData forms build the
 * IQ metadata once over the data set and share the cached object in _iqRsmd. Many of the other
 * interface methods do nothing or return null.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.IQOlapResultSetMetaData;
import com.ralnoro.iquery.execution2.IQResultSetMetaData;
import com.ralnoro.iquery.execution2.ResultSetColumnMetaData;
import com.ralnoro.iquery.execution2.ResultSetFlag;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EmbeddedOLAPDataResultSet implements ResultSetInterface
{
   /**
    * When set, this element takes precedence in write: its children are copied as they stand and
    * _resultSet is not serialized.
    */
   private Element _element = null;
   private OLAPDataSetInterface _resultSet = null;
   private Date _resultSetDate = null;
   /**
    * Built on the first getIQMetaData call of either form. Later calls return this same object,
    * even if they pass a different business query.
    */
   private IQResultSetMetaData _iqRsmd = null;

   public EmbeddedOLAPDataResultSet()
   {
   }

   public ResultSetColumnMetaData getResultSetColumnMetaData() throws ExecutionException
   {
      return null;
   }

   public void close() throws ExecutionException
   {
   }

   public void setQuery(String query) throws ExecutionException
   {
   }

   public String getQuery() throws ExecutionException
   {
      return null;
   }

   public void setResultSetFlag(ResultSetFlag flag) throws ExecutionException
   {
   }

   public ResultSetFlag getResultSetFlag() throws ExecutionException
   {
      return null;
   }

   public Object getResultSet() throws ExecutionException
   {
      return _resultSet;
   }

   public Object getResultSet(String[] cols) throws ExecutionException
   {
      return null;
   }

   public Object getResultSet(Object[] cols) throws ExecutionException
   {
      return null;
   }

   public void setResultSet(Object data)
   {
      // Null is stored as is. Any other object that is not an OLAPDataSetInterface fails here with
      // a ClassCastException.
      _resultSet = (OLAPDataSetInterface) data;
   }

   public void setElement(Element element)
   {
      _element = element;
   }

   public void write(Element output) throws ExecutionException
   {
      // Copy the stored XML into output, or write the data set if there is none
      try
      {
         if (_element != null)
         {
            // Nodes from another DOM document cannot be appended directly. Each child is therefore
            // imported deeply into the output's document. The wrapper element itself is not
            // copied.
            Document parent = output.getOwnerDocument();
            NodeList nl = _element.getChildNodes();
            int c = nl.getLength();
            for (int i = 0; i < c; i++)
               output.appendChild(parent.importNode(nl.item(i), true));
         }
         else
         {
            // The date is handed over before writing because the writer emits a Date element only
            // when the date is non-null.
            EmbeddedOLAPDataWriteROM eodr = new EmbeddedOLAPDataWriteROM(_resultSet);
            eodr.setResultSetDate(this.getResultSetDate());
            eodr.write(output);
         }
      }
      catch (ExecutionException e)
      {
         // Only ExecutionException is wrapped with this message. Runtime DOM errors from the
         // import branch pass through unchanged.
         throw new ExecutionException(e, "Exception while writing OLAP data as Embedded XML.");
      }
   }

   public void setByGroups(List byList)
   {
   }

   public List getByGroups()
   {
      return null;
   }

   public Element getElement()
   {
      return _element;
   }

   public int getType() throws ExecutionException
   {
      return 3;
   }

   /**
    * @return Returns the _resultSetDate.
    */
   public Date getResultSetDate()
   {
      return _resultSetDate;
   }

   /**
    * @param _resultSetDate The _resultSetDate to set.
    */
   public void setResultSetDate(Date _resultSetDate)
   {
      this._resultSetDate = _resultSetDate;
   }

   /**
    * No code ran for embedded data: there is no stored process log.
    */
   public String getStoredProcessLog() throws ExecutionException
   {
      return null;
   }

   /**
    * No code ran for embedded data: there is no log of the server.
    */
   public String getSASLog() throws ExecutionException
   {
      return null;
   }

   public Locale getComputationalLocale()
   {
      return null;
   }

   /**
    * Built once, by whichever form runs first, over the OLAP data set.
    */
   public IQResultSetMetaData getIQMetaData(BusinessQuery businessQuery) throws ExecutionException
   {
      // The business query argument matters only on the first call. Once _iqRsmd exists it is
      // returned unchanged.
      if (_iqRsmd == null)
      {
         // The data set's own query is used when none is passed.
         if ((_resultSet instanceof BusinessQueryProviderInterface) && (businessQuery == null))
         {
            businessQuery = ((BusinessQueryProviderInterface) _resultSet).getBusinessQuery();
         }
         _iqRsmd = new IQOlapResultSetMetaData(_resultSet, businessQuery);
      }
      return _iqRsmd;
   }

   /**
    * Needs a data set that provides its business query, unless the metadata was built already.
    */
   public IQResultSetMetaData getIQMetaData() throws ExecutionException
   {
      if (_iqRsmd == null)
      {
         // Without a cached value, a data set that cannot provide its own business query gives no
         // way to build the metadata, so the call fails with a resource message.
         if (!(_resultSet instanceof BusinessQueryProviderInterface))
         {
            throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("IQOlapResultSetMetadataNoBusinessQuery.txt"));
         }
         _iqRsmd = new IQOlapResultSetMetaData(_resultSet, ((BusinessQueryProviderInterface) _resultSet).getBusinessQuery());
      }
      return _iqRsmd;
   }
}
