package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.execution.util.FileBackedListInterface;
import com.ralnoro.iquery.execution.util.SmartFileBackedList;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.FileBackedAxisTupleList;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPOptions;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.RB;
import com.ralnoro.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the AxisInterface whose tuples are kept in a file backed list.
 */
public class Axis implements AxisInterface {
	/* maximum depth of all tuples added to this axis */
	private int _maximumTupleDepth = 0;

	//  Accessor for resource bundle items
    public final static String RB_KEY = "Axis.";

	//  Instance variables
	private ArrayList _dimensionNames;
    private ArrayList _hierarchyNames;
    private ArrayList _uniqueLevelNames;
    private List _tuples;
	private int _axisNumber;
	private ArrayList _labels;
	private ResultSetMetadataInterface _resultSetMetadata;


	/**
	 *  Constructor.
	 *
	 *  @param axisNum - the axis number
	 */
	public Axis(int axisNum) throws OLAPException {

		//  Initialize instance variables
		_axisNumber = axisNum;
		
		//  Store information needed to obtain and release resources (e.g. files)
		try {
			// ROLAPOptions supplies the chunk size and page-out threshold for the tuple list. An
			// IOException while creating the file-backed list is rethrown as an OLAPException, so
			// a failed constructor never yields an axis.
			ROLAPOptions options = new ROLAPOptions();
	    	int tupleChunkSize = options.getTupleChunkSize();
			int tuplePageOutThreshold = options.getTuplePageOutThreshold();
	        // The file-backed list receives this axis before the constructor returns, so it must
	        // not rely on fields that are set later.
	        FileBackedAxisTupleList fb = new FileBackedAxisTupleList(tupleChunkSize, this);
	        // All tuples go through this list. close() releases its resources only when the list
	        // implements FileBackedListInterface.
	        _tuples = new SmartFileBackedList(fb, tuplePageOutThreshold);
			
		} catch (IOException e) {
			throw new OLAPException(e);
		}
	}

	
	/**
	 * Sets the names of the dimensions, to be returned by getDimensionNames()
	 *
	 *  @param dimensionNames - array of dimension names
    */
	public void setDimensionNames(String[] dimensionNames) throws OLAPException {

		// A null array leaves the previously set names in place. If names were never set,
		// getDimensionNames returns an empty array.
		if (dimensionNames != null) {

			//  Initialize instance variables
			_dimensionNames = new ArrayList(dimensionNames.length);

			//  Load the array list with dimensionName elements
			for (int ndx=0; ndx<dimensionNames.length; ndx++)
				_dimensionNames.add(dimensionNames[ndx]);
		}
	}

	/**
	 * Sets the ResultSetMetadata associated with this axis.
	 *
	 * @param resultSetMetadata - the ResultSetMetadata to set
	 */
	public void setResultSetMetadata(ResultSetMetadataInterface resultSetMetadata) throws OLAPException {
		// Setting metadata that compares equal to the current one does nothing, so repeated calls
		// do not re-register the axis.
		if (Util.unequal(_resultSetMetadata, resultSetMetadata)) {
			_resultSetMetadata = resultSetMetadata;
			// Only embedded ResultSetMetadata gets this axis added. It is added only when no axis
			// is found at this axis number, which avoids adding a duplicate entry.
			if (resultSetMetadata instanceof com.ralnoro.storage.olap.embedded.ResultSetMetadata) {
				AxisInterface[] axes = resultSetMetadata.getAxes(_axisNumber, 1);
				if (axes == null || axes.length == 0) {
					((com.ralnoro.storage.olap.embedded.ResultSetMetadata) _resultSetMetadata).addAxis(this);
				}
			}
		}
	}

	/**
	 * Returns the dimensionNames.
	 *
	 * @see com.ralnoro.storage.olap.AxisInterface#getDimensionNames()
	 */
	public String[] getDimensionNames() throws OLAPException {
	
		return (_dimensionNames == null) 
			? new String[0] : (String[]) _dimensionNames.toArray(new String[0]);
	}

	
	/**
	 * Returns the tuples associated with this axis.
	 *
	 * @param offset - index to begin at (inclusive)
	 * @param limit - maximum number of tuples to return, -1 for all
	 * @see com.ralnoro.storage.olap.AxisInterface#getTuples(int,int)
	 */
	public TupleInterface[] getTuples(int offset, int limit) throws OLAPException {
		// Limit -1 means up to the last tuple. Limit 0 or an empty axis returns an empty array
		// before any index check. Example: 10 tuples, offset 2, limit 3 gives endIndex 5 and
		// tuples 2, 3 and 4.
		int tupleCount = getTupleCount();
		if (limit == 0 || tupleCount == 0)
			return new TupleInterface[0];
		int endIndex = (limit == -1) ? tupleCount : offset + limit;
		if (!(offset >= 0 && offset <= tupleCount 
			&& endIndex > 0 && endIndex <= tupleCount))
			throw new OLAPException(RB.getStringResource(RB_KEY, "invalidIndex.ex.txt"));
		ArrayList tmp = new ArrayList(endIndex - offset);
		TupleInterface[] subset = (TupleInterface[]) _tuples.subList(offset, endIndex).toArray(new TupleInterface[0]);
		return subset;
	}

	/**
	 * Returns the tuple associated with this particular index.
	 *
	 * @param index - index of tuple
	 * @see com.ralnoro.storage.olap.AxisInterface#getTuple(int)
	 */
	public TupleInterface getTuple(int index) throws OLAPException {
		// Valid indexes run from 0 to getTupleCount() - 1.
		if (!(index >= 0 && index < getTupleCount()))
			throw new OLAPException(RB.getStringResource(RB_KEY, "invalidIndex.ex.txt"));
		return (TupleInterface) _tuples.get(index);
	}
	
	/**
	 * Appends a tuple to this axis.
	 *
	 * @param tuple  the tuple to append
	 * @throws OLAPException
	 */
	public void addTuple(Tuple tuple) throws OLAPException {
		// The axis, index and depth are recorded before the tuple enters the list. The index is
		// the count before the add, so tuples are numbered 0, 1, 2 in append order.
		tuple.setAxis(this);
		tuple.setTupleIndex(getTupleCount());
		updateMaximumTupleDepth(tuple);
		_tuples.add(tuple);
	}

	
	/**
	 * Examines the tuple and update the maximum tuple depth if necessary.
	 * @param tuple
	 * @throws OLAPException
	 */
	private void updateMaximumTupleDepth(Tuple tuple) throws OLAPException {
		// The maximum only grows. This class never removes tuples, so the stored maximum stays
		// correct.
		int depth = tuple.getTupleDepth();
		if (depth > _maximumTupleDepth) 
			_maximumTupleDepth = depth;
	}
	 
	
	/**
	 * Returns the tuple count.
	 *
	 * @see com.ralnoro.storage.olap.AxisInterface#getTupleCount()
	 */
	public int getTupleCount() {
	
		return _tuples.size();
	}

	/**
	 * Returns the maximum depth of all tuples added to this axis.
	 * 
	 * @see com.ralnoro.storage.olap.AxisInterface#getMaximumTupleDepth()
	 */
	public int getMaximumTupleDepth() throws OLAPException {

		// This is 0 for an axis that has no tuples.
		return _maximumTupleDepth;
	}

	/**
	 * Returns the axisHeaders.
	 *
	 * @see com.ralnoro.storage.olap.AxisInterface#getAxisHeaders()
	 */	
	public String[] getAxisHeaders() throws OLAPException {

		return (_labels == null) 
			? new String[0] : (String[]) _labels.toArray(new String[0]);
	}

	/**
	 * Sets the axisHeaders, to be returned by getAxisHeaders()
	 *
	 */
	public void setAxisHeaders(String[] labels) throws OLAPException {
		// A null array keeps the previous headers. If headers were never set, getAxisHeaders
		// returns an empty array.
		if (labels != null) {
			//  Initialize instance variables
			_labels = new ArrayList(labels.length);

			//  Load the array list with label elements
			for (int ndx=0; ndx<labels.length; ndx++)
				_labels.add(labels[ndx]);
		}
	}

	/**
 	 * Returns the hierarchyNames.
 	 *
 	 * @see com.ralnoro.storage.olap.AxisInterface#getHierarchyNames()
 	 */
	public String[] getHierarchyNames() throws OLAPException {
	
		return (_hierarchyNames == null) 
			? new String[0] : (String[]) _hierarchyNames.toArray(new String[0]);
	}
	
	/**
	 * Sets the hierarchyNames, to be returned by getHierarchyNames()
	 *
	 * @param hierarchyNames - array of hierarchy names
	 * @exception OLAPException - base exception for OLAP
	 */
	public void setHierarchyNames(String[] hierarchyNames) throws OLAPException {

		if (hierarchyNames != null) {

			//  Initialize instance variables
			_hierarchyNames = new ArrayList(hierarchyNames.length);

			//  Load the array list with hierarchy elements
			for (int ndx=0; ndx<hierarchyNames.length; ndx++)
				_hierarchyNames.add(hierarchyNames[ndx]);
		}
	}

	/**
	 * Returns the uniqueLevelNames.
	 *
	 * @see com.ralnoro.storage.olap.AxisInterface#getUniqueLevelNames()
	 */
	public String[] getUniqueLevelNames() throws OLAPException {
	
		return (_uniqueLevelNames == null) 
			? new String[0] : (String[]) _uniqueLevelNames.toArray(new String[0]);
	}

	/**
	 * Sets the uniqueLevelNames, to be returned by getUniqueLevelNames()
	 *
	 * @param uniqueLevelNames - array of unique level names
	 * @exception OLAPException - base exception for OLAP
	 */
	public void setUniqueLevelNames(String[] uniqueLevelNames) throws OLAPException {

		if (uniqueLevelNames != null) {

			//  Initialize instance variables
			_uniqueLevelNames = new ArrayList(uniqueLevelNames.length);

			//  Load the array list with unique level elements
			for (int ndx=0; ndx<uniqueLevelNames.length; ndx++)
				_uniqueLevelNames.add(uniqueLevelNames[ndx]);
		}
	}
	
	/**
	 * Returns the ResultSetMetadata associated with this axis.
	 *
	 * @see com.ralnoro.storage.olap.AxisInterface#getResultSetMetadata()
	 */
	public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException {
	
		return _resultSetMetadata;
	}

	
	/**
	 * Returns the axisNumber for this axis.
	 *
	 * @see com.ralnoro.storage.olap.AxisInterface#getAxisNumber()
	 */
	public int getAxisNumber() throws OLAPException {
		return _axisNumber;
	}
	
	/**
	 * Sets the axisNumber for this axis.
	 *
	 * @see com.ralnoro.storage.olap.AxisInterface#getAxisNumber()
	 */
	void setAxisNumber(int axisNumber) {
		// Changing the number does not re-register the axis with its result set metadata, which
		// looked it up by the number in effect at that time.
		_axisNumber = axisNumber;
	}

    /**
     * Closing releases the file resources of the tuple list. An IOException is rethrown as an
     * OLAPException.
     */
    public void close() throws OLAPException {
    	if (_tuples instanceof FileBackedListInterface) {
    		try {
				((FileBackedListInterface) _tuples).close();
			}
			catch(IOException ioe) {
				throw new OLAPException(ioe);
			}
    	}
    }

}
