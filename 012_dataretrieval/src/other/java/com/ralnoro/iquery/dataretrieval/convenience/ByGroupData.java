package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.MissingValues;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSet;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/***************************************************************
 *This class is a helper class to ByGroupDataExtractor
 **************************************************************/
@SASScope
public class ByGroupData implements Iterator {

	/**
	 * Index of the row that next() will return; it only moves forward.
	 */
	private int _row = 0;
	private ByGroupRowData[] _byGroupRowData = null;

	private static final Logger _logger = Logger.getLogger( ByGroupData.class );

	/**
	 * Constructor using an OLAP data set
	 * 
	 * @param dataItems
	 *            the list of DataItem from the filter
	 * @param olapDataSet
	 *            An OLAP data set from the extract
	 */

	public ByGroupData( List dataItems, OLAPDataSetInterface olapDataSet ) throws DataRetrievalException {
		ResultSetMetadataInterface resultSetMeta = null;

		try {
			resultSetMeta = olapDataSet.getResultSetMetadata();
			// One ByGroupRowData is built per tuple.
			TupleInterface[] tuples = resultSetMeta.getTuples( 0, 0, -1 );

			_byGroupRowData = new ByGroupRowData[ tuples.length ];
			int numberOfColumns = dataItems.size();

			// loop through the tuple looking for rows not column headers
			for ( int i = 0; i < tuples.length; i++ ) {

				_byGroupRowData[ i ] = new ByGroupRowData( numberOfColumns ); // need a new row
				// The column index advances only on non-contextual elements, and each of those
				// takes the data item at that index. The count of such elements must therefore not
				// exceed dataItems.size().
				TupleElementInterface[] tupleElement = tuples[ i ].getElements( 0, -1 );
				// loop though all the tuple element in the row including the
				// contextual attributes and record data in _byGroupRowData
                // column counter
                int column = 0;
                // helper attribute to detect duplicate labels to be used together with the parent
                String lastCheck = "";
                // the labels map
                Map getLabelMap = new HashMap();
				for ( int elementNumber = 0; elementNumber < tupleElement.length; elementNumber++ ) {

					String uniqueLevelName = tupleElement[ elementNumber ].getUniqueLevelName(); // key
					String elementName = tupleElement[ elementNumber ].getName(); // value
					// parent level and label parts
                    int parentEnd = uniqueLevelName.indexOf( "].") + 1;
                    int nameStart = elementName.lastIndexOf( ".[") + 2;
                    int nameEnd = elementName.lastIndexOf("]");
                    int uniqueStart = uniqueLevelName.lastIndexOf(".[") + 2;
                    int uniqueEnd = uniqueLevelName.lastIndexOf("]");
                    String labelPart = elementName.substring(nameStart, nameEnd);
                    String uniqueValue = uniqueLevelName.substring(uniqueStart, uniqueEnd);
                    String parentKey = uniqueLevelName.substring(0, parentEnd);
                    StringBuffer buffer = new StringBuffer();
                    Object existingLabel = getLabelMap.get(parentKey);
                    // A label joins onto the earlier label under the same parent, unless its value
                    // equals the previous element's value, compared without case. For example,
                    // "Total" then "F" under "*[Gender]" gives "Total.F".
                    if (existingLabel != null && !uniqueValue.equalsIgnoreCase(lastCheck)) {
                        String appended = getLabelMap.get(parentKey).toString();
                        buffer.append(appended);
                        buffer.append(".");
                    }
                    buffer.append(labelPart);
                    lastCheck = uniqueValue;
                    getLabelMap.put(parentKey, buffer.toString());
                    // get uniqueLevelName:*[Gender].[Total].[F]
					// get elementName: Gender.[Total].[F]
					if ( !tupleElement[ elementNumber ].isContextual() ) { // skip contextual attributes
						Object dataItemObject = dataItems.get( column );
						String startingLevel = null;
						if ( dataItemObject instanceof DataItemReference ) {
							DataItemReference dR = (DataItemReference) dataItemObject;
							try {
								startingLevel = dR.getStartingLevelName();
								// if the reference has no starting level then go to the base data item
								if ( startingLevel == null ) {
									DataItem baseDataItem = dR.getBaseDataItem();
									startingLevel = baseDataItem.getStartingLevelName();
								}
							} catch ( MetadataException e ) {
								throw new DataRetrievalException( e, IQDataServicesResourceBundle
									.getStringResource( "ByGroupData.ByGroupData.OLAP.txt" ) );
							}
						} else if ( dataItemObject instanceof DataItem ) {
							DataItem dI = (DataItem)dataItemObject;
							try {
								startingLevel = dI.getStartingLevelName();
							} catch ( MetadataException e ) {
								throw new DataRetrievalException( e, IQDataServicesResourceBundle
									.getStringResource( "ByGroupData.ByGroupData.OLAP.txt" ) );
							}
						}
						// With no starting level, the element's own label is used; otherwise the
						// joined parent-path label is used.
						if ( startingLevel == null ) {
							String labelElement = tupleElement[ elementNumber ].getLabel();
							_byGroupRowData[ i ].setLabel( labelElement, column );
						} else {
						    _byGroupRowData[ i ].setLabel(buffer.toString(), column);
                        }
						// value still need to get from elementName
						_byGroupRowData[ i ].setValue( tupleElement[ elementNumber ].getName().trim(), column );
						column++;
					} // end contextual attributes check
				}
			}
		} catch ( OLAPException e ) {
			releaseDataSet( olapDataSet );
			throw new DataRetrievalException( e, IQDataServicesResourceBundle
				.getStringResource( "ByGroupData.ByGroupData.OLAP.txt" ) );
		} catch ( DataRetrievalException e ) {
			releaseDataSet( olapDataSet );
			throw e;
		}
		// clean up the dataset and release the connection
		try {
			olapDataSet.close();
			// Only an IQOLAPDataSet is released from its session connection; other data sets are
			// just closed.
			if ( olapDataSet instanceof IQOLAPDataSet ) {
				IQOLAPDataSet olapDS = (IQOLAPDataSet)olapDataSet;
				OLAPConnectionResource olapConn = olapDS.getRelatedConnection();
				olapConn.releaseOLAPDataSetFromISession( olapDS );
			}
		} catch ( OLAPException e1 ) {
			throw new DataRetrievalException( e1, IQDataServicesResourceBundle
				.getStringResource( "ByGroupDataExtractor.prepareOLAP.Execution.txt" ) );

		}
	}

	private static final String MISSING_VALUE_CHAR = MissingValues.toQueryString(MissingValues._BLANK_);
	private static final String MISSING_VALUE_NUMERIC = MissingValues.toQueryString(MissingValues.Dot);
	
	/**
	 * Constructor using ResultSet which is pre-computed SQL
	 * 
	 * @param dataItems
	 *            the list of DataItem from the filter
	 * @param resultSet
	 *            A ResultSet from the extract
	 */

	public ByGroupData( List dataItems, ResultSet resultSet ) throws DataRetrievalException {
		// Reset the cursor so that all rows are read, even if the result set was read before
		try
		{
			// JDBC throws on beforeFirst for a forward-only result set, so the caller must supply
			// a scrollable one.
			resultSet.beforeFirst();
		}
		catch (SQLException e)
		{
			Throwable t = ChainedException.getRootException(e);
			if (t == null)
			{
				t = e;
			}
			if (_logger.isEnabledFor(Level.ERROR)) {
				_logger.error(e.getMessage(), t);
			}
			closeResultSet(resultSet);
			throw new DataRetrievalException(e, IQDataServicesResourceBundle
					.getStringResource("ByGroupData.ByGroupData.SQL.txt"));
		}
		
		List<ByGroupRowData> allRows = new ArrayList<ByGroupRowData>();
		int numberOfColumns = dataItems.size();
			
		try {
			ResultSetMetaData metaData = resultSet.getMetaData();
						
			while (resultSet.next())
			{
				ByGroupRowData rowData = new ByGroupRowData( numberOfColumns );
				
				// Only the first dataItems.size() columns are read. JDBC columns start at 1, hence
				// column + 1.
				for ( int column = 0; column < numberOfColumns; column++ )
				{
					// See if null value
					String label = resultSet.getString(column + 1);
					// wasNull reports on the most recent read, so it must directly follow
					// getString.
					boolean wasNull = resultSet.wasNull();
					
					// Get the column label and find the matching data item
					String columnName = metaData.getColumnName(column + 1);				
					DataItem dataItem = getMatchingDataItem(dataItems, columnName);
					
					// Determine if label or value should be used.
					boolean useFormattedValue = true;	//default to true. Next line will determine if this is correct.
					// When no data item matches the column name, the formatted string is kept.
					if (dataItem != null) {
						useFormattedValue = GenerationUtil.useFormattedValueForReference(dataItem);
					}
					
					// Formatted values and character columns (expression type 3) are treated as character values
					boolean isCharValue = useFormattedValue
							|| ExpressionUtil.getExprType(metaData.getColumnType(column + 1)) == 3;
					
					// Substitute the SAS missing value for null results
					if (wasNull && label == null)
					{
						// The missing value takes its character or numeric form from the column
						// kind.
						label = isCharValue ? MISSING_VALUE_CHAR : MISSING_VALUE_NUMERIC;
					}
					Object value = label;
					
					if ( !useFormattedValue )
					{						
						// The raw object replaces the formatted string only as the value; the
						// label stays the formatted string.
						value = resultSet.getObject( column+1 );
						if (_logger.isDebugEnabled())
						{
							_logger.debug("   for " + GenerationUtil.toString(dataItem)
									+ "\n"
									+ "    useFormattedValue=" + useFormattedValue + ", wasNull=" + wasNull);
							_logger.debug("    String=" + resultSet.getString(column + 1)
									+ ", label='" + label + "'" );
						}
						// see if the Object is still NULL
						if ( wasNull && value == null ) {	
							value = isCharValue ? MISSING_VALUE_CHAR : MISSING_VALUE_NUMERIC;
							if (_logger.isDebugEnabled())
							{
								_logger.debug("    Object=" + value + " *FORCED TO MISSING VALUE*");
							}						
						}
						if (_logger.isDebugEnabled())
						{
							_logger.debug("    Object=" + value + (value == null ? "" : "(" + value.getClass().getName() + ")" ));
						}
					}
					// end value lookup

					rowData.setValue( String.valueOf(value), column );	
					rowData.setLabel( label, column );
				}
				allRows.add( rowData );
			}
			// The result set is closed only after every row has been read successfully.
			resultSet.close();
		} catch ( SQLException e ) {
			Throwable t = ChainedException.getRootException( e );
			if ( t == null ) { t = e; }
			if ( _logger.isEnabledFor( Level.ERROR ) ) {_logger.error( e.getMessage(), t );}
			closeResultSet( resultSet );
			throw new DataRetrievalException( e, IQDataServicesResourceBundle
				.getStringResource( "ByGroupData.ByGroupData.ErrorReadingElement.txt" ) );
		}
		// convert the ArrayList to an array of ByGroupRowData
		_byGroupRowData = new ByGroupRowData[ allRows.size() ];
		_byGroupRowData = (ByGroupRowData[])allRows.toArray( _byGroupRowData );

	}
	
	
	private DataItem getMatchingDataItem(List dataItems, String columnName)
	{
		DataItem dataItem = null;
		// Every element is cast to DataItem. The first item whose result set ID equals the column
		// name wins.
		Iterator iterator = dataItems.iterator();
		while (dataItem == null && iterator.hasNext())
		{
			DataItem item = (DataItem)iterator.next();
			if (columnName.equals(item.getResultSetID()))
				dataItem = item;
		}
		return dataItem;
	}
	

	private static void releaseDataSet( OLAPDataSetInterface olapDataSet ) {
		try {
			olapDataSet.close();
			if ( olapDataSet instanceof IQOLAPDataSet ) {
				IQOLAPDataSet olapDS = (IQOLAPDataSet)olapDataSet;
				olapDS.getRelatedConnection().releaseOLAPDataSetFromISession( olapDS );
			}
		} catch ( OLAPException e ) {
			_logger.warn( e.getMessage(), e );
		}
	}

	private static void closeResultSet( ResultSet resultSet ) {
		try {
			resultSet.close();
		} catch ( SQLException e ) {
			_logger.warn( e.getMessage(), e );
		}
	}

	/**
	 * @return true if there are more rows, otherwise false.
	 */
	public boolean hasNext() {
		boolean hasMore = false;

		if ( _row < _byGroupRowData.length ) {
			hasMore = true;
		}
		return hasMore;
	}

	public void remove() {
		// do nothing
	}

	/**
	 * @return ByGroupRowData object with the values for a single row.
	 */
	public Object next() {
		if ( _row >= _byGroupRowData.length ) {
			// no more values
			String errMsg = IQDataServicesResourceBundle.getStringResource( "ByGroupData.ByGroupData.NoMoreElements.txt" );
			throw new NoSuchElementException( errMsg );
		}

		// Returns the current row and then advances; past the last row, a NoSuchElementException
		// is thrown instead.
		return _byGroupRowData[ _row++ ];
	}
}
