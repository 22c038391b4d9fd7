/*
 * Serializes an OLAP data set into the embedded XML form that EmbeddedOLAPDataReadROM reads back.
 * write first builds a map from level unique names to dimensions out of the cube's metadata, then
 * adds a Date element when a date is set. It then has AbstractDataElement write the Axes,
 * Dimensions and ValuesList sections, in that order. Every section receives this writer, the data
 * set, the same collections of used dimensions, levels, members and measure elements, and the two
 * maps, so all three share one instance's state.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.AbstractDataElement;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EmbeddedOLAPDataWriteROM
{
   private OLAPDataSetInterface _olapDataSetInterface = null;
   /**
    * These collections and _levelsMap are handed unchanged to every section written by write. This
    * class itself only creates them.
    */
   private Collection _usedDimensionsSet = new HashSet();
   private Collection _usedLevelsSet = new HashSet();
   private Collection _usedMembersSet = new HashSet();
   private Collection _measureDocElements = new LinkedList();
   // level unique name -> dimension, filled lazily by getCubeMetadata
   private Map _membersMap = null;
   private Map _levelsMap = new HashMap();
   /**
    * Cached by findCubeName after the data set first reports a non-null name.
    */
   private String _cubeName;
   private Date _resultSetDate = null;

   public EmbeddedOLAPDataWriteROM(OLAPDataSetInterface olapDataSet)
   {
      _olapDataSetInterface = olapDataSet;
   }

   public OLAPDataSetInterface getOLAPDataSet()
   {
      return _olapDataSetInterface;
   }

   public void write(Element output) throws ExecutionException
   {
      try
      {
         // When metadata cannot be read, the error is logged and rethrown as an
         // ExecutionException, and nothing is appended to output.
         this._membersMap = getCubeMetadata();
      }
      catch (OLAPException e)
      {
         String errMessage = IQDataServicesResourceBundle
            .getStringResource("EmbeddedOLAPDataWriteROM.write.OLAPException.txt");
         Logger.error(errMessage, this, e);
         throw new ExecutionException(e, errMessage);
      }

      if (_resultSetDate != null)
      {
         // Uses the same pattern the reader parses. The Date element is appended before the Axes
         // section.
         SimpleDateFormat dfi = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSSSZ");
         String dateOrig = dfi.format(_resultSetDate);
         Document doc = output.getOwnerDocument();
         Element date = doc.createElement("Date");
         output.appendChild(date);
         date.setAttribute("value", dateOrig);
      }

      
      // rom is a sort of visitor
      AbstractDataElement.writeSubElement(output, "Axes", axesClass == null
         ? (axesClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.olap.Axes"))
         : axesClass, this, _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet,
         _usedMembersSet, _measureDocElements, _membersMap, _levelsMap);

      AbstractDataElement.writeSubElement(output, "Dimensions", dimensionsClass == null
         ? (dimensionsClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.olap.Dimensions"))
         : dimensionsClass, this, _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet,
         _usedMembersSet, _measureDocElements, _membersMap, _levelsMap);

      AbstractDataElement.writeSubElement(output, "ValuesList", valuesListClass == null
         ? (valuesListClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.olap.ValuesList"))
         : valuesListClass, this, _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet,
         _usedMembersSet, _measureDocElements, _membersMap, _levelsMap);
   }

   /**
    * Built once per instance, and the cached map is returned afterwards. Each level of every
    * hierarchy of every dimension of the first cube matching the cube name maps its unique name to
    * that dimension. For example, levels [Time].[Calendar].[Year] and [Time].[Calendar].[Month]
    * both map to Time. A duplicate unique name keeps the dimension seen last. The filter must
    * match at least one cube.
    */
   private Map getCubeMetadata() throws OLAPException
   {
      if (_membersMap == null)
      {
         Map membersMap = new HashMap();
         MetadataInterface md = this._olapDataSetInterface.getDatabaseMetadata();
         // The data set's own string form goes into the message so the failing source can be
         // identified.
         if (md == null)
         {
            String exceptionString = IQDataServicesResourceBundle.getMessageString(
               "EmbeddedOLAPDataWriteROM.getCubeMetadata.GetDatabaseMetadata.fmt.txt",
               new String[] {this._olapDataSetInterface.toString()});
            Logger.error(exceptionString, this);
            throw new OLAPException(exceptionString);
         }
         Filter filter = new Filter();
         filter.setCubeName(findCubeName());
         CubeInterface[] cubes = md.getCubes(filter);
         if (Logger.isDebugEnabled(this))
         {
            // By this point _cubeName has been set by the findCubeName call in the filter, so the
            // log compares the requested name with the name of the cube returned.
            String cubeName = cubes[0].getName();
            Logger.debug("Found _cubeName=" + _cubeName + ", found CubeInterface[0].getName()="
               + cubeName, this);
         }
         DimensionInterface[] dimensions = cubes[0].getDimensions();
         for (int i = 0; i < dimensions.length; i++)
         {
            DimensionInterface di = dimensions[i];
            HierarchyInterface[] his = di.getHierarchies();
            for (int j = 0; j < his.length; j++)
            {
               LevelInterface[] lis = his[j].getLevels();
               for (int k = 0; k < lis.length; k++)
               {
                  LevelInterface li = lis[k];
                  String uniqueName = li.getUniqueName();
                  membersMap.put(uniqueName, di);
               }
            }
         }
         this._membersMap = membersMap;
         if (Logger.isDebugEnabled(this))
         {
            Logger.debug("_membersMap:", this);
            for (Iterator it = this._membersMap.keySet().iterator(); it.hasNext();)
            {
               Object key = it.next();
               Object value = this._membersMap.get(key);
               Logger.debug("\tkey=" + key + ", value=" + value, this);
            }
         }
      }
      return _membersMap;
   }

   /**
    * Asks the data set only until it returns a non-null name. A null answer is asked for again on
    * the next call.
    */
   private String findCubeName() throws OLAPException
   {
      if (this._cubeName == null)
      {
         this._cubeName = this._olapDataSetInterface.getCubeName();
      }
      return this._cubeName;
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

   static Class axesClass;
   static Class dimensionsClass;
   static Class valuesListClass;

   /**
    * Turns a missing class into NoClassDefFoundError, which the ExecutionException handlers in
    * write do not catch.
    */
   static Class classForName(String s)
   {
      try
      {
         return java.lang.Class.forName(s);
      }
      catch (ClassNotFoundException ex)
      {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
}
