/*
 * Turns the OLAP part of an EmbeddedData XML element into an OLAPDataSet. The constructor parses
 * the Date, Dimensions, Axes and ValuesList children into fields, then buildCube converts each
 * present axis (column, row, slice) into a storage Axis and packs the axes with the formatted
 * cells into a result set. For each axis, buildAxis calls buildTuples before
 * buildUniqueLevelNamesAndLabels, because buildTuples fills in missing level unique names on the
 * shared Level objects. It calls buildDimensionNames before buildUniqueLevelNamesAndLabels,
 * because buildDimensionNames resets the hierarchyNameList field, the other method appends to it,
 * and buildAxis then reads it. A static check reports whether an element has the three required
 * children.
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
import com.ralnoro.iquery.util.LocaleUtilities;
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
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
* This class is responsible for reading the embedded OLAP data from the report object model XML.
* To create an EmbeddedOLAPDataReadROM object, pass an Element representing the &lt;EmbeddedData&gt; node in a
* report xml.  Access the OLAPDataSet using the getOLAPDataSet method.  
*/
public class EmbeddedOLAPDataReadROM {
	
	 
	private OLAPDataSet _olapDataSet = null;
	private Axes _axes = null;
	private Dimensions _dimensions = null;
	private ValuesList _valuesList = null;
	/**
	 * Hierarchy names running parallel to the unique level names of the axis being built; reset
	 * per axis in buildDimensionNames and filled in buildUniqueLevelNamesAndLabels.
	 */
	private List hierarchyNameList;

	/**
	 * Stays null when the XML has no Date element or its value fails to parse.
	 */
	private Date _resultSetDate = null;
	
	private static final Logger _logger = LogManager.getLogger(EmbeddedOLAPDataReadROM.class);
	
	/**
	 * Constructor that accepts the root element of an embedded data xml.
	 */
	public EmbeddedOLAPDataReadROM(Element embeddedElement) throws ExecutionException {
		// parseXML must run first, because buildCube reads the axes, dimensions and values list
		// that it stores.
		parseXML(embeddedElement);
		buildCube(getAxes(), getDimensions(), getValuesList()) ;
	}

	/**
	 * This method retrieves the stored OLAPDataSet object
	 * @return the OLAP data set built from the embedded data
	 */
	public OLAPDataSet getOLAPDataSet(){
		return this._olapDataSet;
	}
	
	private void setOLAPDataSet(OLAPDataSet olapDataSet){
		this._olapDataSet = olapDataSet;
	}
	
	private Axes getAxes() {
		return this._axes;
	}
	
	private Dimensions getDimensions() {
		return this._dimensions;
	}
	
	private ValuesList getValuesList() {
		return this._valuesList;
	}
	
	private void setAxes(Axes axes) {
		this._axes = axes;
	}
	
	private void setDimensions(Dimensions dimensions) {
		this._dimensions = dimensions;
	}
	
	private void setValuesList(ValuesList valuesList) {
		this._valuesList = valuesList;
	}	
	
    /**
     * Converts each parsed tuple into a storage tuple whose elements are the members of all its
     * dimensions, flattened in order; for example, a tuple with one member in each of two
     * dimensions yields a two-element tuple. The first OLAPException stops the whole conversion as
     * an ExecutionException.
     */
    private TupleInterface[] buildTuples(List tupleList, Dimensions dimensions) throws ExecutionException {
    	
        TupleInterface[] olapTuples = null;
        List olapTuplesList = new ArrayList();
        
    	Iterator tupleIterator = tupleList.iterator();
    	while (tupleIterator.hasNext()) {
			Tuple tuple = (Tuple) tupleIterator.next();
			if (_logger.isDebugEnabled()) {
				_logger.debug("tuple:\n" + tuple);	
			}
			List dimensionList = tuple.getDimensions();
			List tupleElementList = new ArrayList();
			Iterator dimensionListIterator = dimensionList.iterator();
			while (dimensionListIterator.hasNext()) {
				List memberList = (List) dimensionListIterator.next();
				int index = 0;
				Iterator memberIterator = memberList.iterator();
				while (memberIterator.hasNext()) {
					Member member = (Member) memberIterator.next();
		    		if (_logger.isDebugEnabled()) {
		    			_logger.debug("Found the member: " + member);
		    		}
		    		String memberName = member.getName();
		    		String dimensionName = member.getDimension();
		    		// The member's dimension is looked up in the parsed Dimensions, and that
		    		// dimension's hierarchy supplies the level metadata.
		    		Dimension dimension = dimensions.getDimension(dimensionName);
		    		Hierarchy hierarchy = dimension.getHierarchy();
		    		String levelName = member.getLevel();
		    		// A member without a level name is replaced by the hierarchy's stored member
		    		// of the same name, and that member's level is used instead.
		    		if (levelName == null) {
		    			member = hierarchy.retrieveMember(memberName);
		    			if (_logger.isDebugEnabled()) {
		    				_logger.debug("..found a better: " + member);
		    			}
		    			levelName = member.getLevel();
		    		}
		    		Level level = hierarchy.getLevel(levelName);
			    	String levelUniqueName = level.getUniqueName();
			    	// A missing unique name is built once and stored on the shared Level object,
			    	// so later axes and buildUniqueLevelNamesAndLabels see it too.
			    	if (levelUniqueName == null) {
			    		level.setUniqueName(buildLevelUniqueName(dimensionName, hierarchy.getName(), level.getName()));
			    		levelUniqueName = level.getUniqueName(); 
			    	}
			    	int levelDepth = level.getDepth();
			    	String memberLabel = member.getLabel();
					TupleElement tupleElement = new TupleElement(memberName);
					try {
						tupleElement.setLabel(memberLabel);
						tupleElement.setUniqueLevelName(level.getUniqueName());
					}
					catch (OLAPException oE) {
						// Label and level-name failures share one message that names the member
						// label; a depth failure gets its own message that names the depth.
						throw new ExecutionException(oE, IQDataServicesResourceBundle.getMessageString("EmbeddedOLAPDataReadROM.buildTuples.OLAPException.fmt.txt", memberLabel));
					}
					try{
						tupleElement.setLevelDepth(levelDepth);
					}
					catch (OLAPException oE) {
						throw new ExecutionException(oE, IQDataServicesResourceBundle.getMessageString("EmbeddedOLAPDataReadROM.buildTuples.SetLevelDepth.fmt.txt",Integer.toString(levelDepth)));
					}
			    	tupleElementList.add(tupleElement);
					index++;
				}
			}
			TupleElementInterface[] olapTupleElements =  (TupleElementInterface[]) 
					tupleElementList.toArray(new TupleElementInterface[0]);
			com.ralnoro.storage.olap.embedded.Tuple olapTuple = null;
			try {
				olapTuple = new com.ralnoro.storage.olap.embedded.Tuple(olapTupleElements);
			} catch (OLAPException oE) {
		        throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("EmbeddedOLAPDataReadROM.buildTuples.OlapTuple.txt"), oE);
			}
			if (olapTuple != null) {
				olapTuplesList.add(olapTuple);				
			}
		}
		olapTuples =  (TupleInterface[]) olapTuplesList.toArray(new TupleInterface[0]);
		return olapTuples;
    }

    /**
     * Returns one dimension name per member of the given tuple, in member order and with repeats
     * kept; a null tuple gives an empty array. It also resets hierarchyNameList, which
     * buildUniqueLevelNamesAndLabels then fills for this axis.
     */
    private String[] buildDimensionNames(Tuple tuple) {
    	
        String[] dimensionNames = null;

    	List dimensionNameList = new ArrayList();
        hierarchyNameList = new ArrayList();
        if (tuple != null) {
        	Iterator membersIt = tuple.getMembers().iterator();
        	while (membersIt.hasNext()) {
        		Member member = (Member) membersIt.next();
            	String dimensionName = member.getDimension();
            	dimensionNameList.add(dimensionName);
        	}
        }
        dimensionNames = (String[]) dimensionNameList.toArray(new String[0]);
		return dimensionNames;
    }

    /**
     * Picks the tuple with the largest member count. Because the comparison is strict, the first
     * of several equal tuples wins, and an empty list, or one whose tuples all have no members,
     * yields null.
     */
    private Tuple getTupleWithMostMembers(List tupleList) {
    	
     	Tuple selectedTuple = null;
        int selectedTupleMemberCount = 0;

     	Iterator tuplesIt = tupleList.iterator();
    	while (tuplesIt.hasNext()) {
       		Tuple tuple = (Tuple) tuplesIt.next();
       		if (tuple.getMembers().size() > selectedTupleMemberCount) {
       			selectedTuple = tuple;
       			selectedTupleMemberCount = tuple.getMembers().size();
       		}
    	}		
		return selectedTuple;
    }
    
    /**
     * Headers come only from the first tuple: one level label per member across its dimensions,
     * with levels resolved the same way as in buildTuples. An empty tuple list gives an empty
     * array.
     */
    private String[] buildHeaders(List tupleList, Dimensions dimensions) {
        String[] columnHeaders = null;
        
        List columnHeaderList = new ArrayList();
        if (tupleList.size() > 0) {
			Tuple tuple = (Tuple) tupleList.get(0);
			List dimensionList = tuple.getDimensions();
			Iterator dimensionListIterator = dimensionList.iterator();
			while (dimensionListIterator.hasNext()) {
				List memberList = (List) dimensionListIterator.next();
				int index = 0;
				Iterator memberIterator = memberList.iterator();
				while (memberIterator.hasNext()) {
					Member member = (Member) memberIterator.next();
		    		if (_logger.isDebugEnabled()) {
		    			_logger.debug("Found the member: " + member);
		    		}
		    		String memberName = member.getName();
		    		String dimensionName = member.getDimension();
		    		Dimension dimension = dimensions.getDimension(dimensionName);
		    		Hierarchy hierarchy = dimension.getHierarchy();
		    		String levelName = member.getLevel();
		    		if (levelName == null) {
		    			member = hierarchy.retrieveMember(memberName);
		    			if (_logger.isDebugEnabled()) {
		    				_logger.debug("..found a better: " + member);
		    			}
		    			levelName = member.getLevel();
		    		}
		    		Level level = hierarchy.getLevel(levelName);
			    	String levelLabel = level.getLabel();
			    	columnHeaderList.add(levelLabel);
					index++;
				}
			}
        }
        columnHeaders = (String[]) 
        	columnHeaderList.toArray(new String[0]);
        return columnHeaders;
    }

    /**
     * Builds result set metadata from the axes in list order and loads the values list's formatted
     * cells into the result set; an OLAPException becomes an ExecutionException.
     */
    private OLAPDataSet buildOLAPDataSet(ValuesList valuesList,
    		List olapAxesList) throws ExecutionException {
    	
    	OLAPDataSet olapDataSet = null;
		try {
			AxisInterface[] olapAxes =  (AxisInterface[]) 
					olapAxesList.toArray(new AxisInterface[0]);
		
			ResultSetMetadata resultSetMetadata = new ResultSetMetadata(olapAxes);
			
			ResultSet resultSet = new ResultSet();
			resultSet.setResultSetMetadata(resultSetMetadata);
			resultSet.setCells(0L, -1L, valuesList.getFormattedCells());
			olapDataSet = new OLAPDataSet(resultSet);
		} catch (OLAPException oE) {
	        throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("EmbeddedOLAPDataReadROM.buildOLAPDataSet.Olap.txt"), oE);
		}		
    	return olapDataSet;
    }
    
    /**
     * Returns null when the axis is absent from the XML, which lets buildCube leave it out.
     */
    private AxisInterface buildAxis(Axis axis,
    		Dimensions dimensions, int axisType) throws ExecutionException {
    	
    	com.ralnoro.storage.olap.embedded.Axis returnedAxis = null;
        if (axis != null) {
			List tuples = axis.getTuples();
			TupleInterface[] olapTuples = buildTuples(tuples, dimensions);
	        
	        Tuple tupleWithMostMembers = getTupleWithMostMembers(tuples);
	        String[] dimensionNames = buildDimensionNames(tupleWithMostMembers);
	        
	        String[] headers = buildHeaders(tuples, dimensions);
	        
			String[][] levelNamesAndLabels = buildUniqueLevelNamesAndLabels(dimensions, dimensionNames);
			String[] uniqueLevelNames = levelNamesAndLabels[0];
			String[] levelLabels = levelNamesAndLabels[1];

			try {
				// The axis gets per-member headers from the first tuple and dimension names from
				// the tuple with most members. Its hierarchy names, unique level names and
				// level-label axis headers list every level of each distinct dimension.
				returnedAxis = new com.ralnoro.storage.olap.embedded.Axis(axisType, headers, olapTuples);
				returnedAxis.setDimensionNames(dimensionNames);
				returnedAxis.setHierarchyNames((String[]) hierarchyNameList.toArray(new String[0]));
				returnedAxis.setUniqueLevelNames(uniqueLevelNames);
				returnedAxis.setAxisHeaders(levelLabels);
			} catch (OLAPException oE) {
				throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("EmbeddedOLAPDataReadROM.buildAxis.Olap.txt"), oE);
			}
        }
        return returnedAxis;
    }

    /**
     * Returns a two-row array: row 0 holds the unique names and row 1 the labels of every level in
     * each distinct dimension's hierarchy, in first-seen dimension order. One hierarchy name per
     * level is also appended to hierarchyNameList. For names [Time, Time, Geo], with three Time
     * levels and two Geo levels, both rows have length five.
     */
    private String[][] buildUniqueLevelNamesAndLabels(Dimensions dimensions, String[] dimensionNamesArray) {
    	
    	List levelUniqueNames = new ArrayList();
    	List levelLabels = new ArrayList();
    	
    	// Distinct dimension names
    	Collection dimensionNames = distinctValues(dimensionNamesArray);
    	Iterator dimensionNamesIt = dimensionNames.iterator();
    	while (dimensionNamesIt.hasNext()) {
    		String dimName = (String) dimensionNamesIt.next();
    		Dimension dim = dimensions.getDimension(dimName);
    		Hierarchy hierarchy = dim.getHierarchy();
    		Iterator levelsIt = hierarchy.getLevels().iterator();
    		while (levelsIt.hasNext()) {
    			Level level = (Level) levelsIt.next();
   				// Read as stored: buildTuples fills this only for levels its tuples reference, so
   				// other levels keep whatever the XML supplied.
   				String levelUniqueName = level.getUniqueName();
   				levelUniqueNames.add(levelUniqueName);
   				levelLabels.add(level.getLabel());
   				hierarchyNameList.add(dim.getHierarchy().getName());
   			}
    	}		
    	
    	// Both rows are sized from the unique-name list, which always has as many entries as the
    	// label list.
    	String[][] returnArray = new String[2][levelUniqueNames.size()];
    	levelUniqueNames.toArray(returnArray[0]);
    	levelLabels.toArray(returnArray[1]);
    	return returnArray; 
    }
    
    /**
     * Builds a bracketed name: dimension Time, hierarchy Calendar and level Year give
     * [Time].[Calendar].[Year]. For the Measures dimension the hierarchy part is left out, so
     * level Sales gives [Measures].[Sales].
     */
    private String buildLevelUniqueName(String dimensionName, String hierarchyName, String levelName) {
    	StringBuffer levelUniqueNameSB =new StringBuffer();
    	levelUniqueNameSB.append("[").append(dimensionName).append("].[");
    	if (!dimensionName.equals("Measures"))
    		levelUniqueNameSB.append(hierarchyName).append("].[");
    	levelUniqueNameSB.append(levelName).append("]");
    	String levelUniqueName = levelUniqueNameSB.toString();
    	return levelUniqueName;
    }
    
    /**
     * Keeps the first occurrence of each value in input order; matches are found with
     * List.contains, which compares by String.equals.
     */
    private List distinctValues(String[] inputArray) {
    	
        //Find distinct values
    	List distinctValues = new ArrayList();
        for(int i = 0; i < inputArray.length; i++) {
            String value = inputArray[i];
            if(!distinctValues.contains(value))
            	distinctValues.add(value);
        }        
        return distinctValues;
    }

    /**
     * Axes are added in the order column, row, slice, with types 0, 1 and -1, and absent ones are
     * skipped, so each axis's position in the metadata depends on which axes exist.
     */
    private void buildCube(Axes axes, Dimensions dimensions, ValuesList valuesList) throws ExecutionException {
        List olapAxesList = new ArrayList();
        
		AxisInterface olapColumnAxis = buildAxis(
				axes.getAxis("ColumnAxis"), dimensions, 0);
        if (olapColumnAxis != null) {
        	olapAxesList.add(olapColumnAxis);
        }
		AxisInterface olapRowAxis = buildAxis(
				axes.getAxis("RowAxis"), dimensions, 1);
        if (olapRowAxis != null) {
			olapAxesList.add(olapRowAxis);
        }
		AxisInterface olapSlicerAxis = buildAxis(
				axes.getAxis("SliceAxis"), dimensions, -1);
        if (olapSlicerAxis != null) {
        	olapAxesList.add(olapSlicerAxis);
        }

        OLAPDataSet olapDataSet = buildOLAPDataSet(valuesList, olapAxesList);
		setOLAPDataSet(olapDataSet);
    }
	
	/**
	 * A private helper method to perform the details of parsing the XML
	 * @param rootElement element representing EmbeddedData
	 * @throws ExecutionException if there is an error parsing the XML
	 */
	private void parseXML(Element rootElement) throws ExecutionException {

        // Searches all descendants, not only direct children, and uses the first Date element
        // found.
        NodeList nodeList = rootElement.getElementsByTagName("Date");
        Element dateElement = (Element) nodeList.item(0);
        if (dateElement != null) {
        	String formattedDate = dateElement.getAttribute("value");

        	Locale xmlLocale = LocaleUtilities.getDefaultPersistenceLocale();
        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSSSZ", xmlLocale);
        	Date date = null;
        	try
        	{
        	    // A parse failure is only logged; the date is then stored as null and parsing goes
        	    // on.
        	    date = df.parse(formattedDate);
        	}
        	catch(ParseException parseEx)
        	{
        	    if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
        		{
        		    // Prepare error information and log it.
        		    StringBuilder errBuffer = new StringBuilder();
        		    errBuffer.append("Error:  could not parse date information ");
        		    errBuffer.append("for attribute named 'value' with value= '").append(formattedDate);
        		    errBuffer.append("' using expected format= '").append("yyyy-MM-dd'T'HH:mm:ss:SSSSZ");
        		    errBuffer.append("'");	    
        			_logger.error(errBuffer.toString(), parseEx);
        		}
        	}
        	setResultSetDate(date);
        }
        // Each section is read by AbstractDataElement into an object of the class named here.
        setDimensions(
        		AbstractDataElement.readSubElement(rootElement, "Dimensions", Dimensions.class));
        setAxes(
        		AbstractDataElement.readSubElement(rootElement, "Axes", Axes.class));
        setValuesList(
        		AbstractDataElement.readSubElement(rootElement, "ValuesList", ValuesList.class));
        
	}

	/**
	 * This public static method can be used to determine if a report-xml embedded data element is a valid OLAP data element.
	 * @param embeddedDataElement the embedded data element to check
	 * @return true if the element has Axes, Dimensions and ValuesList children
	 */
	public static boolean isValidEmbeddedDataElement(Element embeddedDataElement) {
        // Only direct children are checked, and the element counts as valid only when all three
        // tags appear; extra or repeated children do not change the result.
        NodeList nodeList = embeddedDataElement.getChildNodes();
        
        boolean hasValuesListTag = false;
        boolean hasAxesTag = false; 
        boolean hasDimensionsTag = false;
        for(int nodeNumber = 0; nodeNumber < nodeList.getLength(); nodeNumber++) {
        	String tagName = nodeList.item(nodeNumber).getNodeName();
        	if(tagName.equals("ValuesList")) {
        		hasValuesListTag = true;
        	} 
        	else
        	if(tagName.equals("Dimensions")) {
        		hasDimensionsTag = true;
        	} 
        	else
        	if(tagName.equals("Axes")) {
        		hasAxesTag = true;
        	} 
      	}
        boolean isEmbeddedValid = false;
        if (hasAxesTag
        & hasDimensionsTag
        & hasValuesListTag) {
        	isEmbeddedValid = true;
        }
        return isEmbeddedValid;
	}
	
    /**
     * This public method returns the date read from the Date element
     * of the embedded data, or null if none was found or it could not be parsed.
	 */
	public Date getResultSetDate() {
		return _resultSetDate;
	}

	public void setResultSetDate(Date date) {
		_resultSetDate = date;
	}

}
