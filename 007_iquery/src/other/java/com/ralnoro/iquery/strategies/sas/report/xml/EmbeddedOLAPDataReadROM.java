/*
 * Rebuilds an OLAPDataSet from embedded OLAP XML. The constructor first parses the Date,
 * Dimensions, Axes and ValuesList sections into fields. buildCube then turns the column, row and
 * slice axes into embedded Axis objects and joins them with the formatted cells. For each axis,
 * buildTuples resolves every member's level through its dimension's hierarchy. Headers come from
 * the first tuple, and dimension names from the tuple with the most members. Level names and
 * labels cover every level of each distinct dimension. hierarchyNameList is shared state:
 * buildDimensionNames resets it and buildUniqueLevelNamesAndLabels appends to it, so buildAxis
 * must call them in that order before reading it.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.AbstractDataElement;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Axes;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Axis;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Dimension;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Dimensions;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Hierarchy;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Level;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Member;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.Tuple;
import com.ralnoro.iquery.strategies.sas.report.xml.olap.ValuesList;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.OLAPDataSet;
import com.ralnoro.storage.olap.embedded.ResultSet;
import com.ralnoro.storage.olap.embedded.ResultSetMetadata;
import com.ralnoro.storage.olap.embedded.TupleElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Base code that reads olap embedded xml data into an OLAPDataSet object.
 * 
 */
public class EmbeddedOLAPDataReadROM
{

   // assume only one OLAPDataSet per instance
   // may have to rearrange to allow more than one
   private OLAPDataSet _olapDataSet = null;
 
   /**
    * These three sections are filled by parseXML and read by buildCube, both called from the
    * constructor.
    */
   private Axes _axes = null;
   private Dimensions _dimensions = null;
   private ValuesList _valuesList = null;
   /**
    * Holds one hierarchy name per level entry, kept parallel to the unique level names of the axis
    * being built. It is rebuilt for each axis.
    */
   private List hierarchyNameList;   
   /**
    * Parsed from the Date element. It stays null when the element is absent or its value does not
    * parse.
    */
   private Date _resultSetDate = null;
   
   private boolean debug = false;

   /**
    * Loaded on the first parseXML call and then reused by every later instance, because these
    * fields are static.
    */
   static Class dimensionsClass;
   static Class axesClass;
   static Class valuesListClass;

   /**
    * parseXML must run before buildCube, since the getters passed to buildCube read the fields
    * parseXML sets. Any failure surfaces from this constructor as an ExecutionException.
    */
   public EmbeddedOLAPDataReadROM(Element element) throws ExecutionException
   {
      debug = Logger.isDebugEnabled(this);

      // Read from xml
      this.parseXML(element);

      // Build the cube from the xml information.
      this.buildCube(getAxes(), getDimensions(), getValuesList());
   }

   public OLAPDataSet getOLAPDataSet()
   {
      return _olapDataSet;
   }

   private void setOLAPDataSet(OLAPDataSet olapDataSet)
   {
      _olapDataSet = olapDataSet;
   }

   private Axes getAxes()
   {
      return _axes;
   }

   private Dimensions getDimensions()
   {
      return _dimensions;
   }

   private ValuesList getValuesList()
   {
      return _valuesList;
   }

   private void setAxes(Axes axes)
   {
      _axes = axes;
   }

   private void setDimensions(Dimensions dimensions)
   {
      _dimensions = dimensions;
   }

   private void setValuesList(ValuesList valuesList)
   {
      _valuesList = valuesList;
   }

   /**
    * Produces one embedded Tuple per XML tuple, with its elements flattened across dimensions in
    * document order. For example, a tuple whose dimension lists hold 1 and 2 members yields a
    * Tuple of 3 TupleElements: the first dimension's member, then the two of the second.
    */
   private TupleInterface[] buildTuples(List tuples, Dimensions dimensions)
                                                                           throws ExecutionException
   {
      TupleInterface[] resultTuples = null;

      List tupleList = new ArrayList();
      com.ralnoro.storage.olap.embedded.Tuple tuple2Build = null;
      for (Iterator ittuple = tuples.iterator(); ittuple.hasNext();)
      {
         Tuple tuple = (Tuple) ittuple.next();
         if (debug)
            Logger.debug("tuple:\n" + tuple, this);

         List outerDimensions = tuple.getDimensions();
         // per tuple, get all their dimension members
         List tupleElements = new ArrayList();
         TupleElement tupleElement = null;
         // Loop over Dimensions
         for (Iterator itout = outerDimensions.iterator(); itout.hasNext();)
         {
            List dimensionMembers = (List) itout.next();
            // Track member count
            int memberCount = 0;
            // Process the member of the dimension
            for (Iterator itdim = dimensionMembers.iterator(); itdim.hasNext();)
            {
               Member member = (Member) itdim.next();
               if (debug)
                  Logger.debug("Found the member: " + member, this);

               // Name
               String name = member.getName();
               // Dimension
               String dimensionName = member.getDimension();
               // Hierarchy
               Hierarchy hierarchy = dimensions.getDimension(dimensionName).getHierarchy();
               // Level reference
               String levelRef = member.getLevel();
               // A member without a level reference is replaced by the hierarchy's full definition
               // of that name. Because member is reassigned, the label used below also comes from
               // that definition.
               if (levelRef == null)
               {
                  // Look up the full member from the hierarchy
                  member = hierarchy.retrieveMember(name);
                  if (debug)
                     Logger.debug("..found a better: " + member, this);

                  levelRef = member.getLevel();
               }
               Level level = hierarchy.getLevel(levelRef);
               // When the XML gave no unique name, one is built from the dimension, hierarchy and
               // level names. It is stored on the shared Level, so later members of that level
               // reuse it.
               if (level.getUniqueName() == null)
               {
                  // Generate the unique name, should in theory always have it
                  level.setUniqueName(buildLevelUniqueName(dimensionName, hierarchy.getName(), level
                     .getName()));
                  level.getUniqueName();
               }

               int levelDepth = level.getDepth();
               // Label
               String label = member.getLabel();
               // Set Name
               tupleElement = new TupleElement(name);
               try
               {
                  // Label
                  tupleElement.setLabel(label);
                  // Level Unique Name
                  tupleElement.setUniqueLevelName(level.getUniqueName());
               }
               catch (OLAPException e)
               {
                  // The failing member's label is put into the message so the bad element can be
                  // found.
                  String errMsgStr = IQDataServicesResourceBundle.getMessageString(
                     "EmbeddedOLAPDataReadROM.buildTuples.OLAPException.fmt.txt",
                     new String[] {label});
                  throw new ExecutionException(e, errMsgStr);
               }
               try
               {
                  // Level Depth
                  tupleElement.setLevelDepth(levelDepth);
               }
               catch (OLAPException e)
               {
                  String errMsgStr = IQDataServicesResourceBundle.getMessageString(
                     "EmbeddedOLAPDataReadROM.buildTuples.SetLevelDepth.fmt.txt",
                     new String[] {new Integer(levelDepth).toString()});
                  // The message names the depth value that setLevelDepth rejected.
                  throw new ExecutionException(e, errMsgStr);
               }
               tupleElements.add(tupleElement);
               // Count members
               memberCount++;
            }
         }
         // Passing an empty typed array makes toArray allocate a TupleElementInterface array of
         // the right length.
         TupleElementInterface[] oElems = (TupleElementInterface[]) tupleElements
            .toArray(new TupleElementInterface[] {});
         tuple2Build = null;
         try
         {
            tuple2Build = new com.ralnoro.storage.olap.embedded.Tuple(oElems);
         }
         catch (OLAPException e)
         {
            throw new ExecutionException(e, IQDataServicesResourceBundle
               .getStringResource("EmbeddedOLAPDataReadROM.buildTuples.OlapTuple.txt"));
         }
         if (tuple2Build != null)
            tupleList.add(tuple2Build);
      }
      resultTuples = (TupleInterface[]) tupleList.toArray(new TupleInterface[] {});
      return resultTuples;
   }
   /**
    * Returns one dimension name per member of the given tuple, in order and with duplicates kept.
    * A null tuple gives an empty array. This also starts a fresh hierarchyNameList for the axis
    * being built.
    */
   private String[] buildDimensionNames(Tuple tuple)
   {
      String[] titles = null;

      Member tempMember = null;
      List dimensionNames = new ArrayList();
      // Initialize the list of hierarchy names
      hierarchyNameList = new ArrayList();
      if (tuple != null)
      {
         for (Iterator memberIt = tuple.getMembers().iterator(); memberIt.hasNext();)
         {
            tempMember = (Member) memberIt.next();
            dimensionNames.add(tempMember.getDimension());
         }
      }
      titles = (String[]) dimensionNames.toArray(new String[] {});
      return titles;
   }
   
   /**
    * Keeps the first tuple with the strictly largest member count, so ties go to the earlier
    * tuple. An empty list, or tuples that all have no members, returns null.
    */
   private Tuple getTupleWithMostMembers(List tuples){
      Tuple baseTuple = null;
      int biggestSize = 0;
      for (Iterator it = tuples.iterator(); it.hasNext();)
      {
         Tuple tuple = (Tuple) it.next();
         int size = tuple.getMembers().size();
         if (size > biggestSize)
         {
            baseTuple = tuple;
            biggestSize = tuple.getMembers().size();
         }
      }
      return baseTuple;
   }

   /**
    * Returns one level label per member of the first tuple, in dimension order. For example, a
    * first tuple with members at Year and Product levels gives {Year label, Product label}. An
    * empty tuple list gives an empty array.
    */
   private String[] buildHeaders(List tuples, Dimensions dimensions)
   {
      String[] titles = null;
      List dimensionNames = new ArrayList();
      Tuple baseTuple = null;
      if (tuples.size() > 0)
      {
         // Headers come from the first tuple
         baseTuple = (Tuple) tuples.get(0);

         // Pull out the outer edge dimensions
         List outerDimensions = baseTuple.getDimensions();
         // Loop over Dimensions
         for (Iterator itout = outerDimensions.iterator(); itout.hasNext();)
         {
            List dimensionMembers = (List) itout.next();
            // Process the members of the dimension
            int memberCount = 0;
            for (Iterator itdim = dimensionMembers.iterator(); itdim.hasNext();)
            {
               Member member = (Member) itdim.next();
               if (debug)
                  Logger.debug("Found the member: " + member, this);
               // Name
               String name = member.getName();
               // Hierarchy
               Hierarchy hierarchy = dimensions.getDimension(member.getDimension()).getHierarchy();
               // Level ref;
               String levelRef = member.getLevel();
               // If not found then retrieve.
               if (levelRef == null)
               {
                  // Look up the full member from the hierarchy
                  Member memberTemp = hierarchy.retrieveMember(name);
                  if (debug)
                     Logger.debug("..found a better: " + memberTemp, this);

                  levelRef = memberTemp.getLevel();
               }

               Level level = hierarchy.getLevel(levelRef);
               dimensionNames.add(level.getLabel());
               // Count members
               memberCount++;
            }
         }
      }
      titles = (String[]) dimensionNames.toArray(new String[] {});
      return titles;
   }

   private OLAPDataSet buildOLAPDataSet(ValuesList valuesList, List axis)
                                                                         throws ExecutionException

   {
      ResultSet rs = null;
      try
      {
         // The metadata takes the axes in list order: column, row, then slice, with any missing
         // axis left out.
         AxisInterface[] axisInterface = (AxisInterface[]) axis.toArray(new AxisInterface[] {});
         ResultSetMetadata resultSetMetadata = new ResultSetMetadata(axisInterface);
         rs = new ResultSet();
         rs.setResultSetMetadata(resultSetMetadata);
         // Set the cells
         rs.setCells(0L, -1L, valuesList.getFormattedCells());
         return new OLAPDataSet(rs);
      }
      catch (OLAPException e)
      {
         throw new ExecutionException(e, IQDataServicesResourceBundle
            .getStringResource("EmbeddedOLAPDataReadROM.buildOLAPDataSet.Olap.txt"));
      }

   }

   /**
    * Returns null when the XML has no such axis, and buildCube then leaves it out. axisNum is the
    * number buildCube chose for the axis: 0 for column, 1 for row and -1 for slice.
    */
   private AxisInterface buildAxis(Axis axis, Dimensions dimensions, int axisNum)
                                                                                 throws ExecutionException
   {
      AxisInterface axisReturn = null;
      // If the axis exists
      if (axis != null)
      {
         List tuples = axis.getTuples();
         // Build the list of tuples from the information in the xml.
         TupleInterface[] tupleInterfaces = buildTuples(tuples, dimensions);
         // Build the dimension names, they only exist in the hierachies of the member.
         String[] dimensionNames = buildDimensionNames(getTupleWithMostMembers(tuples));
         // Unique level names
         String[] uniqueLevelNames = null;
         // Build headers
         String[] headers = buildHeaders(tuples, dimensions);
         // lNames[0] holds the unique level names and lNames[1] the level labels. The two arrays
         // are parallel to each other and to hierarchyNameList.
         String[][] lNames= buildUniqueLevelNamesAndLabels(dimensions, dimensionNames);
         // Pull out unique level names.
         uniqueLevelNames = lNames[0];
         // Axis Headers
         String[] axisHeaders = lNames[1];
         try
         {
            // The headers follow the first tuple's members, while the level names and axis headers
            // cover every level of each distinct dimension, so their lengths can differ.
            axisReturn = new com.ralnoro.storage.olap.embedded.Axis(axisNum, headers, tupleInterfaces);
            ((com.ralnoro.storage.olap.embedded.Axis) axisReturn).setDimensionNames(dimensionNames);
            ((com.ralnoro.storage.olap.embedded.Axis) axisReturn).setHierarchyNames((String[])hierarchyNameList.toArray(new String[] {}));
            ((com.ralnoro.storage.olap.embedded.Axis) axisReturn).setUniqueLevelNames(uniqueLevelNames);
            ((com.ralnoro.storage.olap.embedded.Axis) axisReturn).setAxisHeaders(axisHeaders);
         }
         catch (OLAPException e)
         {
            throw new ExecutionException(e, IQDataServicesResourceBundle
               .getStringResource("EmbeddedOLAPDataReadROM.buildAxis.Olap.txt"));
         }
      }
      return axisReturn;
   }

   /*
    * Build the unique level names and labels for this axis
    */
   private String[][] buildUniqueLevelNamesAndLabels(Dimensions dimensions, String[] dimensionNames)
   {
      List tempNames = new ArrayList();
      List tempLevelNames = new ArrayList();

      List uniqueDimensionList = distinctValues(dimensionNames);
      for (Iterator it = uniqueDimensionList.iterator(); it.hasNext();)
      {
         Dimension dimension = dimensions.getDimension((String) it.next());
         for (Iterator levelIt = dimension.getHierarchy().getLevels().iterator(); levelIt.hasNext();)
         {
            Level level = (Level) levelIt.next();
            
            tempLevelNames.add(level.getUniqueName());
            tempNames.add(level.getLabel());
            
            hierarchyNameList.add(dimension.getHierarchy().getName());
         }
      }
      // Both arrays are presized to the list length, so toArray fills them in place.
      String[][] result = new String[2][tempLevelNames.size()];
      result[0] = (String[]) tempLevelNames.toArray(result[0]); 
      result[1] = (String[]) tempNames.toArray(result[1]);
      return result;
   }
   
   /**
    * For example, ("Time", "Calendar", "Year") gives "[Time].[Calendar].[Year]", and ("Measures",
    * "M", "Amount") gives "[Measures].[Amount]". The dimension must be non-null because equals is
    * called on it.
    */
   private String buildLevelUniqueName(String dimension, String hierarchy, String level){
      StringBuffer buff = new StringBuffer();
      buff.append("[").append(dimension).append("].[");
      if (!dimension.equals("Measures")){
         buff.append(hierarchy).append("].[");
      }
      buff.append(level).append("]");
      return buff.toString();
   }

   /*
    * Build a list of distinct values for the string array
    */
   private List distinctValues(String[] values)
   {
      List distinctValues = new ArrayList();
      String tempString = null;
      for (int i=0;i< values.length;i++)
      {
         tempString = values[i];
         if (!distinctValues.contains(tempString))
            distinctValues.add(tempString);
      }
      return distinctValues;
   }

   /*
    * Method to build the cube from the supplied data.
    */
   private void buildCube(Axes axes, Dimensions dimensions, ValuesList valuesList)
                                                                                  throws ExecutionException
   {
      // Find each axis and build the components to set them in the cube.

      List axisInterfaces = new ArrayList();
      // build Column axis
      Axis tempAxis = axes.getAxis("ColumnAxis");
      AxisInterface axisInterface = buildAxis(tempAxis, dimensions, 0);
      if (axisInterface != null)
         axisInterfaces.add(axisInterface);

      // build Row axis
      tempAxis = axes.getAxis("RowAxis");
      axisInterface = buildAxis(tempAxis, dimensions, 1);
      if (axisInterface != null)
         axisInterfaces.add(axisInterface);

      // build Slice axis
      tempAxis = axes.getAxis("SliceAxis");
      axisInterface = buildAxis(tempAxis, dimensions, -1);
      if (axisInterface != null)
         axisInterfaces.add(axisInterface);

      this.setOLAPDataSet(buildOLAPDataSet(valuesList, axisInterfaces));
   }

   /**
    * Method to parse the tag structure and places them in teh structure to control the cube
    * building.
    */
   private void parseXML(Element element) throws ExecutionException
   {
      // Pull the date information from the time stamp.
      Element dateElement = (Element) element.getElementsByTagName("Date").item(0);
      if (dateElement != null)
      {
         String atVal = dateElement.getAttribute("value");
         // This pattern matches the one EmbeddedOLAPDataWriteROM uses for the Date value. A parse
         // failure is logged and leaves the date null instead of aborting the read.
         SimpleDateFormat dfi = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSSSZ");
         Date di = null;
         try
         {
            di = dfi.parse(atVal);
         }
         catch (ParseException pe)
         {
            Logger.error("Error:  could not parse date information.", this, pe);
         }
         setResultSetDate(di);
      }
      // Pull Dimension information
      Dimensions dimensions = (Dimensions) AbstractDataElement.readSubElement(element,
         "Dimensions", dimensionsClass == null
            ? (dimensionsClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.olap.Dimensions"))
            : dimensionsClass);
      setDimensions(dimensions);
      // Pull Axes information
      Axes axes = (Axes) AbstractDataElement.readSubElement(element, "Axes", axesClass == null
         ? (axesClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.olap.Axes"))
         : axesClass);
      setAxes(axes);
      // Pull Values List information
      ValuesList valuesList = (ValuesList) AbstractDataElement.readSubElement(element, "ValuesList",
         valuesListClass == null ? (valuesListClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.olap.ValuesList"))
            : valuesListClass);
      setValuesList(valuesList);
   }
   
   /**
    * @return Returns the _resultSetDate.
    */
   public Date getResultSetDate()
   {
      return _resultSetDate;
   }
   
   /**
    * @param date The _resultSetDate to set.
    */
   public void setResultSetDate(Date date)
   {
      _resultSetDate = date;
   }

   /**
    * Turns a missing class into NoClassDefFoundError. That is an Error, so the ExecutionException
    * handlers do not catch it.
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
