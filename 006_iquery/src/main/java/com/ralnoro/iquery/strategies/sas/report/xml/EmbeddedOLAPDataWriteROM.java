/*
 * Turns an OLAP data set into the children of an <EmbeddedOLAPData> element. write first resolves
 * the cube's metadata into a map from each level unique name to its owning dimension. It then
 * appends an optional <Date> child and hands the root element to three sub-element writers in a
 * fixed order. The data set, that map and the collections of used dimensions, levels, members and
 * measure elements are held as fields and passed by reference to every writer, so all three work
 * on the same instances and the collections stay reachable through this object after write
 * returns. setResultSetDate must be called before write for the date to appear.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.AbstractDataElement;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Axes;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Dimensions;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.ValuesList;
import com.ralnoro.iquery.util.LocaleUtilities;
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the <EmbeddedOLAPData> element. The <EmbeddedOLAPData> is the root
 * xml element for the embedded data facility.
 *
 * <br/>
 * This class stores various Collection Objects during writing that need to be
 * available, once the writing is complete, to write out subsequent xml sections
 * to the output stream.
 */
public class EmbeddedOLAPDataWriteROM
{

  /**
   * Source of both the database metadata and the cube name; set once by the constructor and passed
   * unchanged to each sub-element writer.
   */
  private OLAPDataSetInterface _olapDataSetInterface = null ;

  /**
   * Stores all used Dimensions in the result set.
   */
  private Collection _usedDimensionsSet = new LinkedHashSet() ;

  /**
   * Stores all used Levels in the result set.
   */
  private  Collection _usedLevelsSet = new LinkedHashSet() ;

  /**
   * Stores all used Members in the result set.
   */
  private  Collection _usedMembersSet = new LinkedHashSet() ;

  /**
   * Stores DocumentElements for all Measures in the result set.
   */
  private  Collection _measureDocElements = new LinkedList() ;

  /**
   * Maps each level unique name to the dimension that owns it.
   */
  private Map<String,DimensionInterface> _membersMap ;

  /**
   * Starts empty; nothing in this class adds to it, it is only handed to the sub-element writers
   * along with the other collections.
   */
  private  Map _levelsMap = new LinkedHashMap() ;

  /**
   *  CubeName.
   */
  private String _cubeName;

  /**
   *  The date of the result set, to be placed in output.
   */
  private Date _resultSetDate = null ;

  private static final Logger _logger = LogManager.getLogger(EmbeddedOLAPDataWriteROM.class) ;




  /**
   * Only stores the reference; no metadata is read until write, so a data set without metadata
   * surfaces there as an ExecutionException.
   */
  public EmbeddedOLAPDataWriteROM(OLAPDataSetInterface olapDataSetInterface)
  {
    _olapDataSetInterface = olapDataSetInterface ;
  }

  public OLAPDataSetInterface getOLAPDataSet()
  {
    return _olapDataSetInterface ;
  }


  /**
   * Reads the metadata before touching rootElement, then appends the optional Date and then Axes,
   * Dimensions and ValuesList, in that order.
   */
  public void write(Element rootElement)
    throws ExecutionException
  {
    try
    {
      _membersMap = getCubeMetadata() ;
    }
    catch(OLAPException e)
    {
      // Report the OLAPException.
      if(_logger.isEnabled(Level.ERROR))
      {
        _logger.error(IQDataServicesResourceBundle.getStringResource("EmbeddedOLAPDataWriteROM.write.OLAPException.txt"), e);
      }

      // Wraps the OLAPException so callers of write see only ExecutionException, with the original
      // kept as the cause; nothing has been appended to rootElement yet.
      throw new ExecutionException(
        IQDataServicesResourceBundle.getMessageFormatter
          ("EmbeddedOLAPDataWriteROM.write.OLAPException.txt"), e);
    }


    // Handle <Date value='nnn' />
    if(_resultSetDate != null)
    {
      // Need the XML numeric represtation format.
      Locale xmlLocale = LocaleUtilities.getDefaultPersistenceLocale() ;

      // Need the XML numeric represtation format.
      SimpleDateFormat df =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSSSZ", xmlLocale);

      // The pattern puts a colon before the milliseconds and pads them to four digits, so 45 ms is
      // written as 0045, followed by a numeric zone offset such as +0100.
      String formattedDate = df.format(_resultSetDate) ;


      // Now, write the <Date value='nnn' />
      Document doc = rootElement.getOwnerDocument() ;
      Element dateElement = doc.createElement("Date") ;
      rootElement.appendChild(dateElement) ;

      dateElement.setAttribute("value", formattedDate) ;
    }


    // Handle each sub-element in sequence ...
    AbstractDataElement.writeSubElement
      (rootElement, "Axes", Axes.class,
       this, _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet,
       _usedMembersSet, _measureDocElements, _membersMap, _levelsMap) ;

    AbstractDataElement.writeSubElement
      (rootElement, "Dimensions", Dimensions.class,
       this, _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet,
       _usedMembersSet, _measureDocElements, _membersMap, _levelsMap) ;

    AbstractDataElement.writeSubElement
      (rootElement, "ValuesList", ValuesList.class,
       this, _olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet,
       _usedMembersSet, _measureDocElements, _membersMap, _levelsMap) ;
  }




  //
  // PRIVATE
  //
  private Map<String, DimensionInterface> getCubeMetadata()
    throws OLAPException
  {
    // Built once: later calls, including a second write, return the cached map without reading the
    // metadata again.
    if(_membersMap == null)
    {
      Map<String,DimensionInterface> membersMap =
        new LinkedHashMap<String,DimensionInterface>() ;

      MetadataInterface metadata = _olapDataSetInterface.getDatabaseMetadata() ;

      if(metadata == null)
      {
        if(_logger.isEnabled(Level.ERROR))
        {
          _logger.error(IQDataServicesResourceBundle.getMessageString
            ("EmbeddedOLAPDataWriteROM.getCubeMetadata.GetDatabaseMetadata." +
             "fmt.txt",
             _olapDataSetInterface.toString())) ;
        }

        // Thrown as an OLAPException so that write turns it into the same ExecutionException as
        // any other metadata failure.
        throw new OLAPException(IQDataServicesResourceBundle.getMessageString
          ("EmbeddedOLAPDataWriteROM.getCubeMetadata.GetDatabaseMetadata." +
           "fmt.txt",
           _olapDataSetInterface.toString())) ;
      }

      Filter filter = new Filter() ;
      // findCubeName caches the name in _cubeName, which the debug message below also reads.
      filter.setCubeName(findCubeName()) ;

      CubeInterface[] cubes = metadata.getCubes(filter) ;

      if(_logger.isDebugEnabled())
      {
        CubeInterface oneCube = cubes[0] ;
        String cubeInterfaceName = oneCube.getName() ;

        _logger.debug("Found _cubeName=" + _cubeName +
          ", found CubeInterface[0].getName()=" +
          cubeInterfaceName) ;
      }

      // There should be only one entry.
      DimensionInterface[] dimensions = cubes[0].getDimensions() ;

      // Every level of every hierarchy of each dimension maps to that dimension. For example, if
      // dimension Time has a hierarchy with levels Year and Month, both unique names map to Time.
      // A unique name seen twice keeps the dimension put last.
      for(int i = 0; i < dimensions.length; i++)
      {
        DimensionInterface dimension = dimensions[i] ;

        HierarchyInterface[] hierarchies = dimension.getHierarchies() ;

        for(int j = 0; j < hierarchies.length; j++)
        {
          LevelInterface[] levels = hierarchies[j].getLevels() ;

          for(int k = 0; k < levels.length; k++)
          {
            LevelInterface level = levels[k] ;
            membersMap.put(level.getUniqueName(), dimension) ;
          }
        }
      }

      if(_logger.isDebugEnabled())
      {
        // DEBUG
        _logger.debug("_membersMap:") ;

        for(Map.Entry<String, DimensionInterface> entry :
             membersMap.entrySet())
        {
          String oneKey = entry.getKey() ;
          DimensionInterface value = entry.getValue() ;

          _logger.debug("\tkey=" + oneKey + ", value=" + value) ;
        }
      }


      // Assigned only after the whole map is built, so an exception above leaves _membersMap null
      // and the next call starts over.
      _membersMap = membersMap ;
    }

    return _membersMap ;
  }





  private String findCubeName()
    throws OLAPException
  {
    if(_cubeName == null)
    {
      _cubeName = _olapDataSetInterface.getCubeName() ;
    }

    return _cubeName ;
  }




  public Date getResultSetDate()
  {
    return _resultSetDate ;
  }

  /**
   * A null date, the initial value, makes write omit the Date element.
   */
  public void setResultSetDate(Date date)
  {
    _resultSetDate = date ;
  }
}
