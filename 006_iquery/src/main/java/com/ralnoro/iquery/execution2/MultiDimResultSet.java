package com.ralnoro.iquery.execution2;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSetInterface;
import com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedOLAPDataWriteROM;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Hold the MultiDimensional result set. <p>
 */
@SASScope
public class MultiDimResultSet extends AbstractResultSet
{
	/**
	 * Stays null after the default constructor until setResultSet is called. Close calls it
	 * directly and so requires it to be set.
	 */
	private OLAPDataSetInterface _mdDataSet = null;
	/**
	 * Built on the first getIQMetaData call and cached. Neither setResultSet nor a later call
	 * rebuilds it, so it stays tied to the data set and query present when it was built.
	 */
	private IQOlapResultSetMetaData _iqRsmd;
	private static final Logger _logger = LogManager.getLogger ( MultiDimResultSet.class );
	/**
	 * Default constructor for MultiDimResultSet
	 *
	 */
	public MultiDimResultSet()
	{
	}

	/**
	 * This constructor is used to create a MultiDimResultSet with the specified OLAPDataSetInterface object.
	 * @param olapDataSet An object of OLAPDataSetInterface which represents a MultiDimensional result set.
	 */
	public MultiDimResultSet(OLAPDataSetInterface olapDataSet)
	{
		_mdDataSet = olapDataSet;
	}

	/**
	 * Close the result set.
	 * @exception ExecutionException Throws an ExecutionException if any OLAPException occurs.
	 */
	public void close() throws ExecutionException
	{
		// The base class closes first, so it has already run even if closing the data set then
		// fails.
		super.close();
		try
		{
			_mdDataSet.close();
			// Release happens only after a successful close; an OLAPException from close skips it.
			if (_mdDataSet instanceof IQOLAPDataSetInterface) {
				IQOLAPDataSetInterface iqOLAPDataSet = (IQOLAPDataSetInterface)_mdDataSet;
				// Release the IQOLAPDataSet
				BusinessQueryOLAPUtil.releaseOLAPDataSet(iqOLAPDataSet);

			}
			if ( _logger.isDebugEnabled() )
			{
				_logger.debug( IQDataServicesResourceBundle.getStringResource ("MultiDimResultSetClose.txt" ) );
			}
		}
		catch ( OLAPException e )
		{
			if ( _logger.isEnabled(Level.ERROR ) )
			{
				_logger.error( IQDataServicesResourceBundle.getStringResource ("MultiDimResultSetMetaEClose.txt" ) );
			}
			// Throw an ExecutionException.
			throw new ExecutionException( e );
		}
	}

	/**
	 * Print the data as well as the metadata of the result set.
	 * @exception ExecutionException Throws an ExecutionException if any OLAPException occurs.
	 */
	public void displayResultSet() throws ExecutionException
	{
		// With info logging off this does nothing and never touches the data set.
		if (_logger.isInfoEnabled())
		{
			try
			{
				// The cast holds because getResultSet returns the field typed as
				// OLAPDataSetInterface.
				OLAPDataSetInterface mdDataSet = (OLAPDataSetInterface) getResultSet();
				// Retrieve the cell values
				Object cells[] = mdDataSet.getCells(0, -1);

				_logger.info( IQDataServicesResourceBundle.getStringResource ("MultiDimResultSet.displayResultSet.unformattedcell.txt" ) );
				// Display the cell values
				for (int i=0; i< cells.length; i++) {
					// Each cell must be non-null, as toString is called on it directly.
					_logger.info(i + ": " + cells[i].toString());
				}

				// Retrieve the formatted cell values
				String formattedcells[] = mdDataSet.getFormattedCells(0, -1);

				_logger.info( IQDataServicesResourceBundle.getStringResource ("MultiDimResultSet.displayResultSet.formattedcell.txt" ) );
				// Display the formatted cell values
				for (int i=0; i< formattedcells.length; i++) {
					_logger.info(i + ": " + formattedcells[i]);
				}

				// Retrieve the metadata
				ResultSetMetadataInterface rsm = mdDataSet.getResultSetMetadata();

				int axt;
				// Retrieve the axis objects using the axis metadata object
				AxisInterface axes[] = rsm.getAxes(0, -1);

				_logger.info(  IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.axiscount.fmt.txt", new Object[]{Integer.valueOf(axes.length)} ) );

				// Display results for each axis object
				for (axt=0; axt < axes.length; axt++)
				{

					_logger.info( IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.axisnumber.fmt.txt", new Object[]{Integer.valueOf(axes[axt].getAxisNumber())} ) );

					_logger.info( IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.tuplecount.fmt.txt", new Object[]{Integer.valueOf(axes[axt].getTupleCount())} ) );

					_logger.info( IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.tupledepth.fmt.txt", new Object[]{Integer.valueOf(axes[axt].getMaximumTupleDepth())} ) );

					// Retrieve and display the axis headers
					String axisheaders[] = axes[axt].getAxisHeaders();

					_logger.info( IQDataServicesResourceBundle.getStringResource ("MultiDimResultSet.displayResultSet.axisheader.txt" ) );

					for (int i=0; i< axisheaders.length; i++) {

						_logger.info(axisheaders[i]);
					}

					_logger.info("");

					int tplt;
					// Retrieve the tuple objects of the axis
					TupleInterface tuples[] = axes[axt].getTuples(0, -1);

					_logger.info( IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.tuple1.fmt.txt", new Object[]{Integer.valueOf(tuples.length)} ) );

					// Display results for each tuple object
					for (tplt = 0; tplt < tuples.length; tplt++)
					{
						// Display the tuple index

						_logger.info( IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.tuple2.fmt.txt", new Object[]{Integer.valueOf(tuples[tplt].getTupleIndex())} ) );

						int eltt;
						// Retrieve the TupleElement objects of the tuple
						TupleElementInterface tupleelements[] = tuples[tplt].getElements(0, -1);

						// Display the TupleElement object results for each object
						for (eltt = 0; eltt < tupleelements.length; eltt++)
						{
							// TupleElement label
							_logger.info( IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.tuple3.fmt.txt", new Object[]{tupleelements[eltt].getLabel()} ) );

							// Minimum Coordinate
							_logger.info( IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.tuple4.fmt.txt", new Object[]{Integer.valueOf(tupleelements[eltt].getMinimumCoordinate())} ) );

							// Maximum Coordinate
							_logger.info( IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.tuple5.fmt.txt", new Object[]{Integer.valueOf(tupleelements[eltt].getMaximumCoordinate())} ) );

							// Level Depth
							_logger.info( IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.tuple6.fmt.txt", new Object[]{Integer.valueOf(tupleelements[eltt].getLevelDepth())} ) );

							// TupleElement name
							_logger.info(IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.tuple7.fmt.txt", new Object[]{tupleelements[eltt].getName()}));

							// Tuple of the TupleElement
							TupleInterface tupleelt = tupleelements[eltt].getTuple();
							// An element may have no tuple; its axis number and dimension names
							// are then not shown.
							if (tupleelt == null)
							{
								_logger.info( IQDataServicesResourceBundle.getStringResource ("MultiDimResultSet.displayResultSet.tuplenull.txt" ) );
							}
							else
							{
								// TupleElement axis number
								AxisInterface axist = tupleelt.getAxis();

								_logger.info( IQDataServicesResourceBundle.getMessageString("MultiDimResultSet.displayResultSet.tuple8.fmt.txt", new Object[]{tupleelements[eltt].getLabel(), Integer.valueOf(axist.getAxisNumber())} ) );

								// Display the dimensions of the TupleElement's axis
								_logger.info( IQDataServicesResourceBundle.getStringResource ("MultiDimResultSet.displayResultSet.dimensions.txt" ) );

								String dims[] = axist.getDimensionNames();

								for (int i=0; i<dims.length; i++)
								{
									_logger.info(" "+dims[i]);
								}
							}
						}
					}
				}
			}
			catch ( OLAPException e )
			{
				// Throw an ExecutionException.
				throw new ExecutionException( e );
			}
		}
	}

	/**
	 * Gets the result set.
	 * @return This function returns an OLAPDataSetInterface object
	 */
	public Object getResultSet() throws ExecutionException
	{
		return  _mdDataSet;
	}

	/**
     * Returns type of the result set represented by the query results
     * @return 0, the multidimensional result set type
     */
    public int getType() throws ExecutionException
	{
    	return 0;
    }

	/**
	 * Set the OLAP Result Set.
	 * @param resultSet the object of OLAPDataSetInterface to set.
	 */
	public void setResultSet(OLAPDataSetInterface resultSet)
	{
		// Replacing the data set leaves any cached metadata in place.
		_mdDataSet = resultSet;
	}

	/**
	 * Write the content of result set and its associated metadata as a child element of parentElement
	 * @param parentElement The parent DOM Element object for the result set.
	 * @exception ExecutionException Throws an ExecutionException if the writer runs out of memory.
	 */
	public void write(Element parentElement) throws ExecutionException
	{
		// An OutOfMemoryError from the OLAP writer is logged and turned into an
		// ExecutionException, so only the error reaches the caller.
		try
		{
			EmbeddedOLAPDataWriteROM data = new EmbeddedOLAPDataWriteROM(_mdDataSet);
			data.setResultSetDate(getResultSetDate());
			data.write(parentElement);
		}
		catch( java.lang.OutOfMemoryError oome)
	    {
			if(_logger.isEnabled( Level.ERROR))
	    	{
	    		_logger.error(oome.getLocalizedMessage());
	    	}

	    	throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("MultiDimResultSet.write.outofmemory.txt"));
	    }
		// Runs only after the OLAP data was written; an out-of-memory failure skips the base class
		// write.
		super.write(parentElement);
	}

    /**
     * The first call of either form fixes the cached metadata. A different businessQuery passed
     * later is ignored.
     */
    public IQResultSetMetaData getIQMetaData(BusinessQuery businessQuery) throws ExecutionException
	{
		//Initiate the meta data object.
    	if ( _iqRsmd == null )
		{
    		Object underlyingObject = getResultSet();
    		// A query passed by the caller takes precedence. The data set's own query is used only
    		// when none is passed, and if neither exists the metadata is built with a null query.
    		if ((underlyingObject instanceof BusinessQueryProviderInterface) && (businessQuery == null))
    		{
    			businessQuery = ((BusinessQueryProviderInterface) underlyingObject).getBusinessQuery();
    		}
			_iqRsmd = new IQOlapResultSetMetaData( _mdDataSet, businessQuery );
		}

		return _iqRsmd;
	}

    public IQResultSetMetaData getIQMetaData() throws ExecutionException
	{
		//Initiate the meta data object.
    	if ( _iqRsmd == null )
		{
    		Object underlyingObject = getResultSet();
    		// Only reached when nothing is cached yet. A value cached by the other form is
    		// returned even if the data set offers no business query.
    		if (!(underlyingObject instanceof BusinessQueryProviderInterface))
    		{
    			//Throw an exception:the MultiDimensionResultSet doesn't have a reference to a business query
    			throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("IQOlapResultSetMetadataNoBusinessQuery.txt"));
    		}
    		BusinessQuery businessQuery = ((BusinessQueryProviderInterface) underlyingObject).getBusinessQuery();
			_iqRsmd = new IQOlapResultSetMetaData( _mdDataSet, businessQuery );
		}

		return _iqRsmd;
	}

}
