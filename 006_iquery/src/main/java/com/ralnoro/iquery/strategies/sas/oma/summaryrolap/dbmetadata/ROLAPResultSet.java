/*
 * Holds a cube result's cell values as flat lists indexed by cell ordinal, with a second list of
 * formatted values only when built as dual; otherwise both fields point at the same list. Readers
 * and writers turn a start and end ordinal into tuple coordinates through the metadata axes, then
 * into the set of cell ordinals inside that coordinate box, so the metadata must be set before
 * cells are read or written. Missing cells are padded with "." placeholders. pageOut swaps the
 * in-memory lists for file-backed ones, and close releases them and the metadata.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.util.BasicFileBackedList;
import com.ralnoro.iquery.execution.util.FileBackedListInterface;
import com.ralnoro.iquery.execution.util.SmartFileBackedList;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPOptions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ResultSetInterface implementation that holds the cell values, and optionally
 * separate formatted cell values, in lists that can be paged out to file-backed lists.
 */
public class ROLAPResultSet implements ResultSetInterface {

	
	/**
	 * Prefix for resource bundle message keys; the invalid ordinal message is looked up as RB_KEY
	 * + "invalidOrdinal.txt".
	 */
	public static final String RB_KEY = "ResultSet.";

	private String rolapQuery;
	private List<Object> _cellValues;
	private List<Object> _formattedCellValues;
	private ResultSetMetadataInterface resultSetMetadata;
	/**
	 * When false, _formattedCellValues is the same list object as _cellValues, so formatted writes
	 * overwrite raw values.
	 */
	private boolean _isDual;
	
    private static final Logger _logger = LogManager.getLogger(ROLAPResultSet.class);

	
	public ROLAPResultSet(ResultSetMetadataInterface rsm, boolean isDual) throws OLAPException {
	    _isDual = isDual;
        // A missing metadata object is replaced by a fresh ResultSetMetadata, so resultSetMetadata
        // is non-null after construction.
        resultSetMetadata = (rsm == null) ? new ResultSetMetadata() : rsm;   
	    _cellValues = new ArrayList<Object>();	 
	    _formattedCellValues = _cellValues;
	    if (_isDual) {
	        _formattedCellValues = new ArrayList<Object>();
	    }
	}
	
	/**
	 * Returns the ResultSetMetaData for the current ResultSet.
	 * @return ResultSetMetadataInterface.
	 */
	@Override
	public final ResultSetMetadataInterface getResultSetMetadata() throws OLAPException {
		return resultSetMetadata;
	}


  /**
	 * Gets the query (as text) that can be used to re-run the query.
	 * 
	 * @return Query statement to re-run the query
	 */


	public final String getQueryStatement() throws OLAPException {
		return rolapQuery;
	}

	/**
	 * QueryStatement of this Resultset
	 * 
	 */

	public final void setQueryStatement(String queryStatement)
			throws OLAPException {
        rolapQuery = queryStatement;
	}

	/**
	 * Returns the number of cells in the ResultSet, the product of the tuple
	 * counts of the first two axes.
	 * 
	 * @return the number of cells in the ResultSet
	 */
	@Override
	public long getCellCount() throws OLAPException {
		AxisInterface[] oaxes = resultSetMetadata.getAxes(0, -1);
		// Only axes 0 and 1 are multiplied, so at least two axes are needed; the long cast is
		// applied before multiplying so large tuple counts do not overflow int arithmetic, for
		// example 100000 x 100000 gives 10000000000.
		return (long) oaxes[0].getTupleCount() * oaxes[1].getTupleCount();
	}

	
	/**
	 * Retrieves the contents of the cells from the ResultSet. The cell
	 * ordinals are from zero to one less than the total cell count.
	 * 
	 * @param startCell
	 *            the starting cell ordinal, usually this is zero
	 * @param endCell
	 *            the ending cell ordinal, or -1 for the last cell
	 * @return the contents of the cells requested
	 */
	@Override
	public Object[] getCells(long startCell, long endCell)
			throws OLAPException {
		return extractCells(startCell, endCell, _cellValues);

	}

	@Override
	public String[] getFormattedCells(long startCell, long endCell)
			throws OLAPException {
		Object[] cells = extractCells(startCell, endCell, _formattedCellValues);
		String[] strCells = new String[cells.length];
		for (int i = 0; i < cells.length; i++) {
			// Each cell must be non-null here, because its string form is taken with toString.
			strCells[i] = cells[i].toString();
		}
		return strCells;

	}

	private Object[] extractCells(long startCell, long endCell, List<Object> cellValuesList) throws OLAPException {
        long cnt = getCellCount();
        // An empty result returns no cells before the range check, so any start and end are
        // accepted when the count is zero.
        if (cnt == 0) {
            return new Object[0];
        }

        if (endCell == -1) {
            // Example: with 6 cells and endCell -1, endCell becomes 5 and the range covers
            // ordinals 0 to 5.
            endCell = cnt - 1;
        }
        if (startCell < 0 || endCell > cnt - 1 || endCell < startCell) {
            MessageFormatter msg = IQDataServicesResourceBundle
                    .getMessageFormatter(RB_KEY + "invalidOrdinal.txt");
            final IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        }
        long[] returnkeys = getCellOrdinals(startCell, endCell);
        // Pads the list with "." up to the highest requested ordinal so the subList below stays in
        // bounds; for example a list of size 3 asked for ordinal 5 gets "." at 3, 4 and 5.
        for (int i = 0; i < returnkeys.length; i++) {
            int size = cellValuesList.size();
            if ( returnkeys[i] >= size ) {
                for ( int k = size; k <= returnkeys[i]; k++ ) {
                    cellValuesList.add(k, ".");
                }
            }
        }
        // The slice is taken by the linear start and end positions, not by the ordinals computed
        // above, which are used only to size the padding.
        Object[] retObjects = cellValuesList.subList((int) startCell, (int) endCell + 1).toArray();
        return retObjects;
	}


	/**
	 * Indicates whether the result set is readonly.
	 * 
	 * @return true if the result set is readonly; false otherwise
	 */
	public boolean isReadOnly() throws OLAPException {
		return false;
	}

	public void setResultSetMetadata(ResultSetMetadataInterface rsm)
			throws OLAPException {
        // The back link to this result set is set only when the metadata object actually changes.
        if (Util.unequal(resultSetMetadata, rsm)) {
            resultSetMetadata = rsm;

            if(rsm instanceof ResultSetMetadata){
                ResultSetMetadata krsm = (ResultSetMetadata) rsm;
                krsm.setResultSet(this);
            }
        }
	}

	@Override
	public void setFormattedCells(long startCell, long endCell, String[] values) throws OLAPException {
		// For a non-dual result set this writes into the raw cell list, since both fields share
		// one list.
		insertCells(startCell, endCell, values, _formattedCellValues);
	}

	@Override
	public void setCells(long startCell, long endCell, Object[] values)
			throws OLAPException {
        insertCells(startCell, endCell, values, _cellValues);
        
	}
	
    private void insertCells(long startCell, long endCell, Object[] values, List<Object> cellValuesList) throws OLAPException  {
        if (values == null || values.length <= 0)
            return;
        int k = 0;
        // An inverted range means "all of values", written from startCell on.
        if (endCell < startCell) {
            // Example: startCell 4, endCell 0 and three values gives endCell 6, so the values fill
            // ordinals 4 to 6.
            endCell = startCell + values.length - 1;
        }
        if (startCell < 0 || endCell < 0 || startCell > endCell) {
            MessageFormatter msg = IQDataServicesResourceBundle
                    .getMessageFormatter(RB_KEY + "invalidOrdinal.txt");
            final IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        }
        long[] returnkeys = getCellOrdinals(startCell, endCell);
        for (int i = 0; i < returnkeys.length; i++) {
            // Ordinals that already exist in the list are overwritten in order; any ordinal beyond
            // the current size is appended at the end of the list rather than placed at that
            // ordinal.
            if ( returnkeys[i] < cellValuesList.size() && k < values.length ) {
                cellValuesList.set((int)returnkeys[i], values[k++]);
            } else {
                cellValuesList.add(values[k++]);
            }
        }
        
	}

	public void setCell(long cellIdx, Object cellValue) {
        inserCell(cellIdx, cellValue, _cellValues);
	}

    public void setFormattedCell(long cellIdx, Object cellValue) {
        inserCell(cellIdx, cellValue, _formattedCellValues);
    }

    private void inserCell(long cellIdx, Object cellValue, List<Object> cellValuesList) {
        // An index equal to the size appends; any other index replaces an existing element, so an
        // index past the size is not padded.
        if ( cellIdx == cellValuesList.size() ) {
            cellValuesList.add(cellValue);
        } else {
            cellValuesList.set((int)cellIdx, cellValue);
        }

    }

	
	public void addCells(long startCell, long endCell, Object[] values)
			throws OLAPException {
	    setCells(startCell, endCell, values);
	}

	public void removeCells(long startCell, long endCell)
			throws OLAPException {
        // Removing from an empty result set is reported as an invalid ordinal even when the range
        // itself is valid.
        if (_cellValues == null || _cellValues.size() == 0) {
            MessageFormatter msg = IQDataServicesResourceBundle
                    .getMessageFormatter(RB_KEY + "invalidOrdinal.txt");
            final IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        }
        if ( endCell == -1 ) {
            endCell = getCellCount()-1;
        }
        long[] returnkeys = getCellOrdinals(startCell, endCell);
        for (int i = 0; i < returnkeys.length; i++) {
            // Cells are not deleted but replaced with the "." placeholder in both lists, keeping
            // later ordinals in place; in the non-dual case the same slot is written twice.
            _cellValues.set(Long.valueOf(returnkeys[i]).intValue(), ".");
            _formattedCellValues.set(Long.valueOf(returnkeys[i]).intValue(), ".");
        }
	}

    
    @Override
    public void close() throws OLAPException {
        
        if (_cellValues instanceof FileBackedListInterface){
       
        try
        {
            ((FileBackedListInterface)_cellValues).close();
        }
        catch (IOException e)
        {
          throw new OLAPException(e);
        }
           
        
        }
        // The formatted list is closed only when dual, because otherwise it is the cell list that
        // was just closed.
        if (_isDual && _formattedCellValues instanceof FileBackedListInterface) {
           
          try
          {
              ((FileBackedListInterface)_formattedCellValues).close();
          }
          catch (IOException e)
          {
            throw new OLAPException(e);
          }
             
          
          }
        if(resultSetMetadata instanceof ResultSetMetadata)
            ((ResultSetMetadata)resultSetMetadata).close();
    }

    
    private long[] getCellOrdinals(long startCell, long endCell) throws OLAPException {
        if (null == resultSetMetadata)
            return new long[0];
        // Ordinals are narrowed to int, so results with more cells than an int can hold are not
        // addressed correctly here.
        int startOrdinal = Long.valueOf(startCell).intValue();
        int endOrdinal = Long.valueOf(endCell).intValue();
        final int startCoordinates[] = OLAPUtil.calculateTupleCoordinates( resultSetMetadata, startOrdinal);
        final int endCoordinates[] = OLAPUtil.calculateTupleCoordinates( resultSetMetadata, endOrdinal);
        final int[] currentCoordinates = new int[startCoordinates.length];
        // With one axis the count is the plain ordinal span; with more axes it is recomputed as
        // the product of the coordinate span on every axis, for example start (1,0) and end (2,1)
        // give 2 x 2 = 4 ordinals.
        int nCellsRequested = (endOrdinal - startOrdinal) + 1;
        for (int i = 1; i<startCoordinates.length; i++){
            if (i==1)
                nCellsRequested = (endCoordinates[0] - startCoordinates[0]) + 1;
            
            nCellsRequested *= (endCoordinates[i]-startCoordinates[i]) + 1;
        }
        final long[] returnkeys = new long[nCellsRequested];
        // Recursion starts at the highest axis, so axis 0 varies fastest and ordinals are produced
        // in that order.
        calculateOrdinals(startCoordinates.length-1, startCoordinates, endCoordinates, currentCoordinates, returnkeys, 0);
        return returnkeys;
    }
   

   /**
    * Recursive method to calculate all the ordinals for the requested range.
    * 
    * @return the next free index in returnKeys
    * @throws OLAPException
    */
    private int calculateOrdinals(int axisNumber, int[] startingCoordinates, int[] endingCoordinates,
              int[] currentCoordinates, long[] returnKeys, int index) throws OLAPException {
        
        // Walks this axis's coordinate from its start to its end value, fixing it in
        // currentCoordinates before descending.
        for(int i = startingCoordinates[axisNumber]; i <= endingCoordinates[axisNumber]; i++) {
            currentCoordinates[axisNumber] = i;
            
            if(axisNumber == 0) {
                 // The guard stops writing once the array is full, which matters when the
                 // single-axis count is smaller than the coordinate span.
                 if (index < returnKeys.length)
                     returnKeys[index++] = OLAPUtil.calculateCellOrdinal(resultSetMetadata, currentCoordinates);
                 
             } else {
                 // The axis number is lowered for the nested call and restored afterwards so the
                 // loop continues on the same axis.
                 axisNumber--;
                 index = calculateOrdinals(axisNumber, startingCoordinates, endingCoordinates, currentCoordinates, returnKeys, index);
                 axisNumber++;
             }
        }
       
        // The returned index lets the caller continue filling returnKeys after this subtree.
        return index;
    }
    

    /**
     * Moves the cell values (and formatted cell values) into file-backed lists.
     */
    public void pageOut() throws OLAPException {
       _logger.debug("Paging out cell values...");
        ROLAPOptions rolapOatCls = new ROLAPOptions();
        // Chunk size and page-out threshold come from a fresh ROLAPOptions object, so each call
        // reads the current option values.
        int chunkSize = rolapOatCls.getCellChunkSize();
        int pageOutThreshold = rolapOatCls.getCellPageOutThreshold();
        try {
            FileBackedListInterface fbl = new BasicFileBackedList<>(chunkSize);
            List<Object> newCellValuesList = new SmartFileBackedList<Object>(fbl, pageOutThreshold);
            // All current values are copied in order, so ordinals keep pointing at the same cells
            // after paging out.
            newCellValuesList.addAll(_cellValues);
            // release cells array
            _cellValues = newCellValuesList;
            if (!_isDual) {
                // Re-linking keeps the shared-list rule for non-dual results; without it formatted
                // reads would still use the old in-memory list.
                _formattedCellValues = _cellValues;
            } else {
                FileBackedListInterface fblformatted = new BasicFileBackedList<>(chunkSize);
                List<Object> newFormattedCellValuesList = new SmartFileBackedList<Object>(
                        fblformatted, pageOutThreshold);
                // Dual results get their own file-backed list for formatted values, copied the
                // same way as the raw cells.
                newFormattedCellValuesList.addAll(_formattedCellValues);
                // release formatted Cells array
                
                _formattedCellValues = newFormattedCellValuesList;
            }
            
        } catch (IOException e) {
            // Any I/O failure while creating or filling the file-backed lists is wrapped as an
            // OLAPException.
            throw new OLAPException(e);
        }
        
    }


}
