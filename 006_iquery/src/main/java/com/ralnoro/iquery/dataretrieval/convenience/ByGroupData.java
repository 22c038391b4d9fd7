package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.MissingValues;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.ChainedException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class encapsulating by group data, that could have been created with an
 * OLAP object as well as a result set containing a label
 * as well as a value for each column.
 */
@SASScope
public class ByGroupData implements Iterator<ByGroupRowData> {
    /**
     * Current row  
     */
    private int _row = 0;

    /**
     * the rows of by group data
     */
    private ByGroupRowData[] _byGroupRowData = null;

    private static final Logger _logger = LogManager.getLogger(ByGroupData.class);

    /**
     * Constructor .
     * @param dataItems data items used to decide how the labels are built
     * @param olapDataSet olapDataSet
     * @throws DataRetrievalException error retrieving by group data
     */
    public ByGroupData(List<DataItem> dataItems, 
        OLAPDataSetInterface olapDataSet) 
        throws DataRetrievalException 
    {
        ResultSetMetadataInterface resultSetMeta = null;

        try {
            resultSetMeta = olapDataSet.getResultSetMetadata();
            // One ByGroupRowData is created per tuple. All rows are built here in the constructor,
            // and the iterator only walks the array.
            TupleInterface tuples[] = resultSetMeta.getTuples(0, 0, -1); //tuple contains set of by group values
            _byGroupRowData = new ByGroupRowData[tuples.length];
            int numberOfColumns = dataItems.size();

            //build individual by group rows
            for (int i = 0; i < tuples.length; i++) {
                _byGroupRowData[i] = new ByGroupRowData(numberOfColumns);
                //Element contains a set of data that corresponds to the column name and label
                TupleElementInterface[] tupleElement = tuples[i].getElements(0, -1); 
                // Counts only non-contextual elements, so dataItems must hold exactly one item per
                // non-contextual element, in element order. Too few items makes dataItems.get
                // throw IndexOutOfBoundsException.
                int column = 0;
                // The level value of the previous element, whatever its parent. A new level under
                // a parent that already has a label is appended with a dot.
                String lastCheck = "";
                // Built fresh for every tuple, so labels never carry over between rows.
                Map<String, String> labelMap = new HashMap<String, String>();
                for (int elementNumber = 0;
                    elementNumber < tupleElement.length;
                    elementNumber++) 
                {
                
                    String uniqueLevelName = tupleElement[elementNumber].getUniqueLevelName();
                    String name = tupleElement[elementNumber].getName();
                    // For example, with unique level name "[Geo].[Country]", the "]." match is at
                    // 4, so parentEnd is 5 and parentName is "[Geo]". The last ".[" is at 5, so
                    // valueStart is 7, valueEnd is 14, and levelValue is "Country".
                    int parentEnd = uniqueLevelName.indexOf("].") + 1;
                    int nameStart = name.lastIndexOf(".[") + 2;
                    int nameEnd = name.lastIndexOf("]"); 
                    int valueStart = uniqueLevelName.lastIndexOf(".[") + 2;
                    int valueEnd = uniqueLevelName.lastIndexOf("]");
                    String nameValue = name.substring(nameStart, nameEnd);
                    String levelValue = uniqueLevelName.substring(valueStart, valueEnd);
                    String parentName = uniqueLevelName.substring(0, parentEnd);
                    StringBuffer buffer = new StringBuffer();
                    Object existingLabel = labelMap.get(parentName);
                    // For example, the name "[Geo].[Country].[France]" gives "France". A later
                    // element under "[Geo]" at level "City" named "...[Paris]" then turns the
                    // "[Geo]" label into "France.Paris". A repeat of the same level value replaces
                    // the label instead of appending.
                    if(existingLabel != null && !levelValue.equalsIgnoreCase(lastCheck)) {
                        String appended = labelMap.get(parentName);
                        buffer.append(appended);
                        buffer.append(".");
                    } 
                    buffer.append(nameValue);
                    lastCheck = levelValue;
                    labelMap.put(parentName, buffer.toString());
                  
                
              
                    //Checks for the elements that would be considered a contextual element 
                    //(an element that doesn't have an associated data item and would just be an extra cell on the 
                    //cell set
                    if (tupleElement[elementNumber].isContextual() == false) {
                        Object item = dataItems.get(column);
                        String startingLevel = null;

                        // A reference's own starting level takes precedence; its base data item's
                        // level is used only when the reference has none.
                        if (item instanceof DataItemReference) {
                            DataItemReference itemReference = (DataItemReference) item;
                            try {
                                startingLevel = itemReference.getStartingLevelName();
                                if(startingLevel==null) {
                                    DataItem baseDataItem = itemReference.getBaseDataItem();
                                    startingLevel = baseDataItem.getStartingLevelName();
                                }
                            } catch (MetadataException e) {
                                throw new DataRetrievalException(
                                IQDataServicesResourceBundle.getMessageFormatter("ByGroupData.ByGroupData.OLAP.txt"),
                                e);
                            }
                        } 
                        else if (item instanceof DataItem) {
                            DataItem dataItem = (DataItem) item;
                            try {
                                startingLevel = dataItem.getStartingLevelName();
                            } catch (MetadataException e) {
                                throw new DataRetrievalException(
                                IQDataServicesResourceBundle.getMessageFormatter("ByGroupData.ByGroupData.OLAP.txt"),
                                e);
                            }
                        } 
                        //no starting level: use the element's own label
                        if (startingLevel == null) {
                            String labelElement = tupleElement[elementNumber].getLabel();
                            _byGroupRowData[i].setLabel(labelElement, column);
                        }//otherwise use the label built up from the levels
                        else {
                            _byGroupRowData[i].setLabel(buffer.toString(), column);                           
                        } 
                        //sets the column data information that would be used to build a by group value
                        _byGroupRowData[i].setValue(
                            tupleElement[elementNumber].getName().trim(), column);                            
                        column++;
                    }
                }// end for elementNumber
            } //end for tuples
        } 
        catch (OLAPException e) {
            throw new DataRetrievalException(
            IQDataServicesResourceBundle.getMessageFormatter("ByGroupData.ByGroupData.OLAP.txt"),
            e);
        }
    }
    
    // cached since many missing values may be returned in one result set
    private static final String MISSING_VALUE_CHAR = 
        MissingValues.toQueryString(MissingValues._BLANK_);
    private static final String MISSING_VALUE_NUMERIC = 
        MissingValues.toQueryString(MissingValues.Dot);
    
    /**
     * Constructor .
     * @param dataItems data items matched to the result set columns
     * @param resultSet ResultSet that contains the by group data
     * @throws DataRetrievalException error retrieving by group data
     */
    public ByGroupData(List<DataItem> dataItems, 
        ResultSet resultSet) throws DataRetrievalException 
    {
        try {
            // Rewinds so every row is read even if the result set was consumed before. On a
            // forward-only JDBC result set this throws SQLException, which is wrapped below.
            resultSet.beforeFirst();
        } catch (SQLException e) {
            Throwable t = ChainedException.getRootException(e);
            // Falls back to the SQLException itself when no root cause is found.
            if (null == t) t = e;
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getMessage(), t);
            }
            throw new DataRetrievalException(
                IQDataServicesResourceBundle.getMessageFormatter("ByGroupData.ByGroupData.SQL.txt"), e);
        }
        List<ByGroupRowData> allRows = new ArrayList<ByGroupRowData>();
        int numberOfColumns = dataItems.size();

        try {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                ByGroupRowData rowData = new ByGroupRowData(numberOfColumns);

                // Loop positions are 0-based, while JDBC columns are 1-based, hence column + 1.
                // The result set needs at least as many columns as there are data items.
                for (int column = 0; column < numberOfColumns; column++) {
                    String label = resultSet.getString(column + 1);
                    boolean wasNull = resultSet.wasNull();
                    String columnName = metaData.getColumnName(column+1);
                    // Items are matched by column name against each item's result-set ID, not by
                    // position. With no match, the formatted string is used.
                    DataItem dataItem = getMatchingDataItem(dataItems, columnName);
                    boolean useFormattedValue = true; // if metadata obj not present default to string val behavior
                    if(dataItem != null) {
                        useFormattedValue = GenerationUtil.useFormattedValueForReference(dataItem);
                    }
                    // expression type 3 is a character value
                    boolean isCharValue = useFormattedValue || 
                        ExpressionUtil.getExprType(metaData.getColumnType(column+1)) == 3;
                    
                    // A SQL NULL becomes the query-string form of a missing value: blank for
                    // character data, dot for numeric data.
                    if(wasNull && label == null) {
                        label = isCharValue ? MISSING_VALUE_CHAR : MISSING_VALUE_NUMERIC;
                    }

                    Object value = label;
    
                    // Unformatted items keep the typed object as the value, while the label
                    // remains the string form read above.
                    if(!useFormattedValue) {
                        value = resultSet.getObject(column + 1);						
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("   for " + GenerationUtil.toString(dataItem)+ "\n" +
                                "    useFormattedValue=" + useFormattedValue + ", wasNull=" + wasNull);
                            _logger.debug("    String=" + resultSet.getString(column + 1) + 
                                ", label='" + label + "'");
                        }
                        // Missing values are substituted the same way as for the label, so value
                        // and label agree on what missing looks like.
                        if(wasNull && value == null) {
                            value = isCharValue ? MISSING_VALUE_CHAR : MISSING_VALUE_NUMERIC;
                            if (_logger.isDebugEnabled()) {
                                _logger.debug("    Object=" + value + " *FORCED TO MISSING VALUE*");
                            }
                        } 
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("    Object=" + value + 
                                ((value == null) ? "" : ("(" + value.getClass().getName() + ")")));
                        }
                    }
                    

                    // Values are always stored as text, so typed objects are reduced to their
                    // String.valueOf form.
                    rowData.setValue(String.valueOf(value), column);                           
                    
                    rowData.setLabel(label, column);
                }
                allRows.add(rowData);
            }
        } 
        catch (SQLException e) {
            Throwable t = ChainedException.getRootException(e);
            if (null == t) t = e;
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getMessage(), t);
            }
            throw new DataRetrievalException(
                IQDataServicesResourceBundle.
                getMessageFormatter("ByGroupData.ByGroupData.ErrorReadingElement.txt"), e);
        }
        _byGroupRowData = allRows.toArray(new ByGroupRowData[allRows.size()]);
    }

    /**
     * @param dataItems
     * @param columnName
     * @return the matching data item, or <code>null</code> if there is no match.
     */
    private DataItem getMatchingDataItem(List<DataItem> dataItems, String columnName) {
        DataItem dataItem = null;
        for(DataItem item : dataItems) {
            if(columnName.equals(item.getResultSetID())) {
                dataItem = item;
                break;
            }
        }
        return dataItem;
    }

    /**
     * returns if there are any more rows to read.
     * @return if there are more rows to read.
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        boolean hasMore = false;

        // Becomes false once _row reaches the row count. An empty result set yields no rows at
        // all.
        if (_row < _byGroupRowData.length) {
            hasMore = true;
        }
        return hasMore;
    }

    /**
     * Not implemented. Only here to provide a complete implementation of iterator
     * interface.
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
    }

    /**
     * returns by group row data
     * @return by group row data
     * @throws NoSuchElementException 
     * @see java.util.Iterator#next()
     */
    @Override
    public ByGroupRowData next() {
        if (_row >= _byGroupRowData.length) {
            String errMsg =
                IQDataServicesResourceBundle.getStringResource(
                    "ByGroupData.ByGroupData.NoMoreElements.txt"); //$NON-NLS-1$

            throw new NoSuchElementException(errMsg);
        }
        else {
            // Post-increment returns the current row and then advances. Rows are handed out once
            // and never reset.
            return _byGroupRowData[_row++];
        }
    }

}
