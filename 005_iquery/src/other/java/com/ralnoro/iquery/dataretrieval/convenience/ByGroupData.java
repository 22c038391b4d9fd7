package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.MissingValues;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Iterator over rows that are all read when the object is built. Each element is a ByGroupRowData,
 * and _row is the index of the next row to return.
 */
public class ByGroupData implements Iterator
{
	private int               _row = 0;
	private ByGroupRowData [] _byGroupRowData = null;

	private static final Logger _logger = Logger.getLogger( ByGroupData.class );


	/**
	 * Constructor for data from OLAP. Reads all tuples of the data set into
	 * rows and closes the data set afterwards.
	 * @param dataItems list of DataItems which represent the data elements
	 * @param olapDataSet the OLAP data set to read
	 * @throws DataRetrievalException represents an error.
	 */
	public ByGroupData( List                 dataItems,
	                    OLAPDataSetInterface olapDataSet
	                  ) throws DataRetrievalException
	{
		ResultSetMetadataInterface resultSetMeta  = null;
		boolean tuplesRead = false;
		try
		{
			resultSetMeta          = olapDataSet.getResultSetMetadata();

			TupleInterface [] tuples = resultSetMeta.getTuples( 0, 0, -1 );
			_byGroupRowData = new ByGroupRowData[ tuples.length ];
			int numberOfColumns = dataItems.size();

			for( int i = 0; i < tuples.length; i++ )
			{
				_byGroupRowData[ i ] = new ByGroupRowData( numberOfColumns );

				TupleElementInterface [] tupleElement = tuples[i].getElements( 0, -1 );
				// column counts only non-contextual elements. Contextual elements still add to the
				// labels but take no column.
				int column = 0;
				// lastCheck and labelMap start fresh for every tuple, so labels never carry over
				// between rows.
				String lastCheck="";
				Map labelMap = new HashMap();
				for( int elementNumber = 0;
				     elementNumber < tupleElement.length; elementNumber++ )
				{
					String uniqueLevelName=tupleElement[ elementNumber ].getUniqueLevelName();
					String elementName=tupleElement[ elementNumber ].getName();
					// The parent key is the unique level name up to the first "].". For
					// "[Geo].[Country]", indexOf gives 4, so the key is "[Geo]". Without "]." the
					// index is 0 and the key is "".
					int uniqueParentEnd=uniqueLevelName.indexOf("].")+1;
					// Takes the last bracketed segment. For "[Geo].[Country]", the start is 5+2=7
					// and the end is 14, giving "Country". Both names must contain "]" or
					// substring throws.
					int nameValueStart=elementName.lastIndexOf(".[") + 2;
					int nameValueEnd=elementName.lastIndexOf("]");
					int uniqueValueStart=uniqueLevelName.lastIndexOf(".[")+2;
					int uniqueValueEnd=uniqueLevelName.lastIndexOf("]");
					String nameValue=elementName.substring(nameValueStart, nameValueEnd);
					String uniqueValue=uniqueLevelName.substring(uniqueValueStart, uniqueValueEnd);
					String parentLevelKey=uniqueLevelName.substring(0,uniqueParentEnd);
					// Build a dotted label from the names of the levels seen so far for this parent
					StringBuffer buffer=new StringBuffer();
					// A label grows only when this parent key was already seen and the unique
					// value differs, ignoring case, from the previous element's. Elements ending
					// in [USA] then [NC] under "[Geo]" give "USA", then "USA.NC". A repeated value
					// restarts the label at nameValue.
					Object existingLabel=labelMap.get(parentLevelKey);
					if (existingLabel!=null) {
						if (!uniqueValue.equalsIgnoreCase(lastCheck))
						{
							String strExistingLabel=labelMap.get(parentLevelKey).toString();
							buffer.append(strExistingLabel);
							buffer.append(".");
						}
					}
					buffer.append(nameValue);
					lastCheck=uniqueValue;
					labelMap.put(parentLevelKey,buffer.toString());

					// Each non-contextual element fills the next column. There must be no more of
					// them than dataItems, or dataItems.get throws.
					if( !tupleElement[ elementNumber ].isContextual() )
					{
						String startingLevel = null;
						// Items that are neither a DataItemReference nor a DataItem keep
						// startingLevel null, so the element's own label is used.
						Object item = dataItems.get(column);
						if (item instanceof DataItemReference) {
							DataItemReference reference = (DataItemReference) item;
							try
							{
								// Fall back to the base data item's starting level
								startingLevel = reference.getStartingLevelName();
								if(startingLevel == null) {
									DataItem tempBase = reference.getBaseDataItem();
									startingLevel = tempBase.getStartingLevelName();
								}
							}
							catch( MetadataException e )
							{
								throw new DataRetrievalException( e,
																  IQDataServicesResourceBundle
																		   .getStringResource( "ByGroupData.ByGroupData.OLAP.txt")
																);
							}
						} else if (item instanceof DataItem) {
							DataItem dataItem = (DataItem) item;
							try
							{
								startingLevel = dataItem.getStartingLevelName();
							}
							catch( MetadataException e )
							{
								throw new DataRetrievalException( e,
																  IQDataServicesResourceBundle
																		   .getStringResource( "ByGroupData.ByGroupData.OLAP.txt")
																);
							}
						}
						// Without a starting level the element's own label is used; with one, the
						// dotted path built above.
						if (startingLevel==null) {
							String labelElement=tupleElement[ elementNumber ].getLabel();
							_byGroupRowData[i].setLabel(labelElement, column);
						} else {
							_byGroupRowData[i].setLabel(buffer.toString(), column);
						}

						// The value is the whole trimmed element name, not the last segment used
						// in the label.
						_byGroupRowData[ i ].setValue(tupleElement[ elementNumber ].getName().trim(), column );
						column++;
					}
				}
			}
			tuplesRead = true;
		}
		catch( OLAPException e )
		{
			throw new DataRetrievalException( e,
			                                  IQDataServicesResourceBundle
					                                   .getStringResource( "ByGroupData.ByGroupData.OLAP.txt")
			                                );
		}
		finally
		{
			// On the error path the data set is closed here; otherwise it is closed below.
			if( !tuplesRead )
			{
				try
				{
					olapDataSet.close();
				}
				catch( OLAPException e )
				{
					// An error while closing must not hide the original one.
				}
			}
		}
		// Reached only after every tuple is read. A failed close is reported under the extractor's
		// execution message key.
		try
		{
			olapDataSet.close();
		}
		catch( OLAPException e )
		{
			throw new DataRetrievalException( e,
			                                  IQDataServicesResourceBundle
					                                  .getStringResource( "ByGroupDataExtractor.prepareOLAP.Execution.txt" )
			                                );
		}
	}

	/**
	 * Text columns get the blank missing value and numeric columns the dot, both in query-string
	 * form.
	 */
	private static final String MISSING_VALUE_CHAR    = MissingValues.toQueryString(MissingValues._BLANK_);
	private static final String MISSING_VALUE_NUMERIC = MissingValues.toQueryString(MissingValues.Dot);
	/**
	 * Constructor for SQL related data. Takes a resultset and creates the
	 * entire Iterator of data. This constructor will throw a DataRetrievalException in
	 * case of an exception.
	 * @param dataItems contains a list of DataItems which represent the data
	 * elements
	 * @param resultSet the relational result/dataset.  The constructor closes the result
	 *								set afterwards.
	 * @throws DataRetrievalException represents an error.
	 */
	public ByGroupData( List dataItems, ResultSet resultSet ) throws DataRetrievalException
	{
		// JDBC throws here for a forward-only result set, so the set must be scrollable.
		try
		{
			// Rewind so that all rows are read.
			resultSet.beforeFirst();
		}
		catch( SQLException e )
		{
			// The root cause is logged, but the exception as caught is what gets wrapped.
			Throwable t = ChainedException.getRootException(e);
			if(t == null) t = e;
			if( _logger.isEnabledFor(Level.ERROR) )
				_logger.error(e.getMessage(), t);
			closeQuietly( resultSet );
			throw new DataRetrievalException( e, IQDataServicesResourceBundle
							  						   .getStringResource( "ByGroupData.ByGroupData.SQL.txt") );
		}

		List allRows = new ArrayList();
		int numberOfColumns = dataItems.size();
		try
		{
			ResultSetMetaData meta = resultSet.getMetaData();

			// Loop through all the rows and fill up the collection with ByGroupRowData
			while( resultSet.next() )
			{
				ByGroupRowData rowData = new ByGroupRowData( numberOfColumns );
				// Result set columns must be in the same order as dataItems. JDBC columns are
				// 1-based, hence i+1.
				for ( int i = 0; i < numberOfColumns; i++ )
				{
					// This returns the formatted string
					String label = resultSet.getString(i+1);
					// wasNull refers to the last column read, so it must be called right after
					// getString, before any other getter.
					boolean wasNull = resultSet.wasNull();

					String columnLabel = meta.getColumnName(i+1);
					// When no data item matches, useFormattedValue stays true and the column is
					// treated as text.
					DataItem dataItem = getMatchingDataItem(dataItems, columnLabel);

					boolean useFormattedValue = true;
					if(dataItem != null) {
						useFormattedValue = GenerationUtil.useFormattedValueForReference(dataItem);
					}
					// Formatted values are always text, whatever the column's SQL type.
					boolean isCharValue = useFormattedValue || ExpressionUtil.getExprType(meta.getColumnType(i+1)) == 3;

					// Show a "missing value" if the driver returns a null.  The exact
					// kind of missing value is not reported; only whether it was
					// text or numeric is guessed.
					if(wasNull && label == null) label = isCharValue ? MISSING_VALUE_CHAR : MISSING_VALUE_NUMERIC;

					// For formatted columns, value and label end up as the same string.
					Object value = label;

					// Get the raw, unformatted value only when it is asked for.
					if( !useFormattedValue )
					{
						value = resultSet.getObject( i+1 );
						if(_logger.isDebugEnabled())
						{
		                    _logger.debug("   for " + GenerationUtil.toString(dataItem) + "\n"
		                    			+ "    useFormattedValue=" + useFormattedValue
		                    			+ ", wasNull=" + wasNull);
		                    _logger.debug("    String=" + resultSet.getString(i+1) + ", label='" + label + "'");
						}

						// If the JDBC/SAS driver *does not* support missing value
						// conversion in getObject() then reset now
						if(wasNull && value == null)
						{
							value = isCharValue	? MISSING_VALUE_CHAR : MISSING_VALUE_NUMERIC;

							if(_logger.isDebugEnabled())
							{
								_logger.debug("    Object=" + value + " *FORCED TO MISSING VALUE*");
							}
						}
						if(_logger.isDebugEnabled())
						{
							_logger.debug("    Object=" + value + (value == null ? "" : "(" + value.getClass().getName() + ")"));
						}
					}

					// Raw values are stored in their string form, e.g. a Double 3.0 becomes "3.0".
					rowData.setValue( String.valueOf(value), i );

					rowData.setLabel( label, i );
				}

				allRows.add( rowData );
			}
			resultSet.close();
		}
		catch( SQLException e )
		{
			Throwable t = ChainedException.getRootException(e);
			if(t == null) t = e;
			if( _logger.isEnabledFor(Level.ERROR) )
				_logger.error(e.getMessage(), t);
			throw new DataRetrievalException( e, IQDataServicesResourceBundle
							  						   .getStringResource( "ByGroupData.ByGroupData.ErrorReadingElement.txt"));
		}
		finally
		{
			closeQuietly( resultSet );
		}

		_byGroupRowData = (ByGroupRowData [])allRows.toArray( new ByGroupRowData[ allRows.size() ] );
	}
	/**
	 * This method iterates through the given list of DataItems and returns
	 * the DataItem which matches the given column label.  This uses the
	 * {@link DataItem#getResultSetID} method to determine a match.  If
	 * all reflects the original DataItem then the resultSetID should match
	 * the query label passed in from the resultSetMetaData.
	 *  Null is returned if there is no match.
	 * @param dataItems list of DataItems for the currently executed select
	 * @param columnLabel column label from the resultSetMetaData
	 * @return DataItem or null if no match was found.
	 */
	private DataItem getMatchingDataItem(List dataItems, String columnLabel)
	{
		// The first item whose result set ID equals the label, case-sensitively, wins. Every
		// element must be a DataItem, or the cast throws.
		DataItem dataItem = null;
		Iterator iter = dataItems.iterator();

		while(dataItem == null && iter.hasNext()) {
			DataItem item = (DataItem) iter.next();
			if(columnLabel.equals(item.getResultSetID())) dataItem = item;
		}

		return dataItem;
	}
	private static void closeQuietly( ResultSet resultSet )
	{
		try
		{
			resultSet.close();
		}
		catch( SQLException e )
		{
			// An error while closing must not hide the original one.
		}
	}
	/** From Iterator */
	public boolean hasNext() {
		boolean hasMore = false;

		if(_row < _byGroupRowData.length) hasMore = true;

		return hasMore;
	}
	/** From Iterator - not implemented here */
	public void remove() {}
	/**
	 * This returns the next object in the iterator.  It will be of type ByGroupRowData.
	 * @return ByGroupRowData The next object.
	 * @throws NoSuchElementException if no more objects are left.
	**/
	public Object next() {
		// The row is returned before _row advances, so each row comes back exactly once.
		if ( _row >= _byGroupRowData.length )
		{
			String errMsg = IQDataServicesResourceBundle.getStringResource( "ByGroupData.ByGroupData.NoMoreElements.txt" );
			throw new NoSuchElementException( errMsg );
		}
		return _byGroupRowData[ _row++ ];
	}
}
