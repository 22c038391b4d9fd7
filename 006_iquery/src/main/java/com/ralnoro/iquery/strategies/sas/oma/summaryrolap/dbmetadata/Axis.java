/*
 * Holds one axis of a ROLAP result: an ordered list of tuples, plus dimension, hierarchy and
 * unique-level names and header labels. Tuples go into a SmartFileBackedList built from a
 * FileBackedAxisTupleList, with chunk size and page-out threshold read from ROLAPOptions. addTuple
 * stamps each tuple with this axis and its position and tracks the deepest tuple, and getTuple and
 * getTuples read back by position with bounds checks. setResultSetMetadata registers the axis with
 * an embedded result-set metadata that has no axis at this number yet, and close forwards to the
 * tuple list when it is file-backed.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.util.FileBackedListInterface;
import com.ralnoro.iquery.execution.util.SmartFileBackedList;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.FileBackedAxisTupleList;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPOptions;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Axis implements AxisInterface {

    /**
     * Starts at 0, so an empty axis reports depth 0; the value only grows, because tuples are
     * never removed through this class.
     */
    private int _maximumTupleDepth = 0;
    private List<String> _dimensionNames;
    private List<String> _hierarchyNames;
    private List<String> _uniqueLevelNames;
    private List<TupleInterface> _tuples;

    /**
     * Used as the starting position when setResultSetMetadata asks the result-set metadata whether
     * this axis is already registered.
     */
    private int _axisNumber;

    private List<String> _labels;
    private ResultSetMetadataInterface _resultSetMetadata;


    public Axis(int axisIndex) throws OLAPException {

        _axisNumber = axisIndex;
        
        try{

	        // Both sizing values come from ROLAPOptions, and an IOException raised while building
	        // the file-backed list is rethrown as OLAPException.
	        ROLAPOptions options = new ROLAPOptions();
	        
	        int chunkSize = options.getTupleChunkSize();
	        int pageOutThreshold = options.getTuplePageOutThreshold();
	
	        FileBackedListInterface fbl = new FileBackedAxisTupleList(chunkSize, this);
	
	        this._tuples = newList(pageOutThreshold, fbl);
        }
        catch (IOException e) {
        	throw new  OLAPException(e);
        }
    }
    
    
    private List<TupleInterface> newList(int pageOutThreshold, FileBackedListInterface fbl) throws IOException {
    	        
        return  new SmartFileBackedList<TupleInterface>(fbl, pageOutThreshold);
    }
    

    public void setDimensionNames(String dimensionNames[]) throws OLAPException {

            // A null array keeps any earlier names; a non-null array replaces them with a fresh
            // copy, so later changes to the caller's array do not reach the axis.
            if (dimensionNames != null) {

                _dimensionNames = new ArrayList<String>(dimensionNames.length);

                for (int i = 0; i < dimensionNames.length; i++)
                    _dimensionNames.add(dimensionNames[i]);
            }
    }

    public void setResultSetMetadata(ResultSetMetadataInterface rsm) throws OLAPException {
        
    	if(Util.unequal(_resultSetMetadata, rsm)){
    		_resultSetMetadata = rsm; 
    	 
	    	//The ROLAPDataSet axes are created by the aggregate rows so the embedded code will not have done this for us.
    		if (_resultSetMetadata instanceof com.ralnoro.storage.olap.embedded.ResultSetMetadata){
    		    
    			// Asks for one axis starting at this axis's number; the axis adds itself only when
    			// none is found, so calling again with the same metadata does not register it
    			// twice.
    			AxisInterface axes[] =  rsm.getAxes(_axisNumber,1);
    			
    			if (axes == null || axes.length == 0){
    				((com.ralnoro.storage.olap.embedded.ResultSetMetadata)_resultSetMetadata).addAxis(this);
    	    	}
    		}
    	}
    }

    /* (non-Javadoc)
     * @see com.ralnoro.storage.olap.AxisInterface#getDimensionNames()
     */
    @Override
    public String[] getDimensionNames() throws OLAPException {

        String dimensionNames[];

        // Never returns null: an axis whose names were never set yields an empty array.
        if (_dimensionNames == null)
            dimensionNames = new String[0];

        else
        	dimensionNames = _dimensionNames.toArray(new String[0]);

        return dimensionNames;
    }
    
    /* (non-Javadoc)
	 * @see com.ralnoro.storage.olap.AxisInterface#getTuples(int, int)
	 */
	@Override
	public TupleInterface[] getTuples(int index, int count) throws OLAPException {
		
		TupleInterface[] values;
		int tupleCount = this.getTupleCount();
		
		// A count of 0 or an empty axis returns an empty array before any bounds check, so even an
		// out-of-range index is accepted in that case.
		if (count == 0 || tupleCount == 0 ) {
			values = new TupleInterface[0];
		}
		
		else{
			// a count of -1 means all tuples from index to the end
			int endIndex = (count == -1 ? tupleCount : index + count);
			
			// With 10 tuples: index 8 and count 5 give endIndex 13 and throw, while index 8 and
			// count -1 give endIndex 10 and return 2 tuples; index 10 with count -1 passes and
			// returns an empty array.
			if(index < 0 ||  index > tupleCount || endIndex <= 0|| endIndex > tupleCount){
					throw new OLAPException(new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("Axis.invalidIndex.txt")));
	        }
	    
			
			List<TupleInterface> subList = _tuples.subList(index, endIndex);
			
			// The subList view is copied into an ArrayList and then into an array, so the returned
			// array does not change when tuples are added later.
			List<TupleInterface> values1 = new ArrayList<TupleInterface>(subList);
			
			
			
			values = values1.toArray(new TupleInterface[0]);
		}
		return values;
	}

    @Override
    public TupleInterface getTuple(int index) throws OLAPException {
    	// Unlike getTuples, an index equal to the tuple count is rejected here, because it would
    	// be one past the last tuple.
    	if(index < 0 ||  index >= this.getTupleCount()){
			throw new OLAPException(new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("Axis.invalidIndex.txt")));
        }
        
        return _tuples.get(index);
    }

    public void addTuple(Tuple tuple) throws OLAPException {

        // The index is read from the tuple count before the add, so the first tuple gets 0 and the
        // second gets 1; doing the add first would shift every index by one.
        tuple.setAxis(this);
        tuple.setTupleIndex( getTupleCount());

        updateMaximumTupleDepth( tuple );
        
        _tuples.add( tuple);
    }

    private void updateMaximumTupleDepth( Tuple tuple) throws OLAPException {

        int currentTupleDepth = tuple.getTupleDepth();

        if (currentTupleDepth > _maximumTupleDepth) {
            _maximumTupleDepth = currentTupleDepth;
        }
    }

    @Override
    public int getTupleCount() {
     
        int size = _tuples.size();

        return size;
    }

    @Override
    public int getMaximumTupleDepth() throws OLAPException {
        
    	return _maximumTupleDepth;
    }

    @Override
    public String[] getAxisHeaders() throws OLAPException {

         // Headers are unset when the axis had no tuples in newAxis or when setAxisHeaders got
         // null, and both cases give an empty array.
         return  _labels == null ? new String[0]: _labels.toArray(new String[0]);
    }

    public void setAxisHeaders(String labels[]) throws OLAPException {

            // Same rule as the other setters: null keeps the previous labels, and non-null
            // replaces them with a copy.
            if (labels != null) {

                _labels = new ArrayList<String>(labels.length);

                for (int i = 0; i < labels.length; i++)
                    _labels.add(labels[i]);
            }
    }

    public String[] getHierarchyNames() throws OLAPException {

        return  _hierarchyNames == null ? new String[0]: _hierarchyNames.toArray(new String[0]);
    }

    public void setHierarchyNames(String hierarchyNames[]) throws OLAPException {

        // Null keeps the previous hierarchy names; otherwise they are replaced by a copy of the
        // array.
        if (hierarchyNames != null) {

            _hierarchyNames = new ArrayList<String>(hierarchyNames.length);

            for (int i = 0; i < hierarchyNames.length; i++)
                _hierarchyNames.add(hierarchyNames[i]);
        }
    }

    @Override
    public String[] getUniqueLevelNames() throws OLAPException {

        return _uniqueLevelNames == null ? new String[0]:_uniqueLevelNames.toArray(new String[0]);
    }

    public void setUniqueLevelNames(String levelNames[]) throws OLAPException {

            // Null keeps the previous level names; otherwise they are replaced by a copy of the
            // array.
            if (levelNames != null) {

                _uniqueLevelNames = new ArrayList<String>(levelNames.length);

                for (int i = 0; i < levelNames.length; i++)
                    _uniqueLevelNames.add((levelNames[i]));
            }
    }


    @Override
    public ResultSetMetadataInterface getResultSetMetadata() throws OLAPException {
        return _resultSetMetadata;
    }

    
	@Override
	public int getAxisNumber() throws OLAPException {
		return _axisNumber;
	}
	
	/**
	 * Changes only the number used for result-set lookups; the tuples and their stored indexes
	 * stay as they were.
	 */
	void setAxisNumber(int axisIndex) {
		this._axisNumber = axisIndex;
	}
	
	
	public void close() throws OLAPException{
		// Only a tuple list that implements FileBackedListInterface is closed; any other list
		// leaves close as a no-op.
		if (_tuples instanceof FileBackedListInterface) {
			try {
				((FileBackedListInterface)_tuples).close();			 	
			} 
			catch (IOException e) {
				throw new OLAPException(e);
			}
		}
	}
}
