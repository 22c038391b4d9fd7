package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.execution.util.BasicFileBackedList;
import com.ralnoro.iquery.execution.util.FileBackedListInterface;
import com.ralnoro.iquery.execution.util.SmartFileBackedList;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPOptions;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.embedded.RB;
import com.ralnoro.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of ResultSetInterface supporting a virtual ROLAP storage model.
 * The ResultSet maps to a list of cell values that may have originated from
 * query execution or from a stored ResultSet file and are addressed by their
 * ordinal value.
 * 
 */
public class ROLAPResultSet implements ResultSetInterface {
	/**
	 * Constant to be used for ResourceBundle message retrieval.
	 */
	public static final String RB_KEY = "ResultSet.";

	/** The original MDX query */
	private String mdxQuery;

	/** The list of values */
	private List _cellValues;

	/** The list of formatted values */
	private List _formattedCellValues;

	/** The metadata associated with this ResultSet */
	private ResultSetMetadataInterface resultSetMetadata;

	/** indicates whether both formatted and raw values should be retrieved from the query result */
	private boolean _isDual;

	/**
	 * The only constructor for this implementation of the result set interface
	 * 
	 * @param metadata the <code>ResultSetMetadataInterface</code> object associated with this <code>ResultSet</code>
	 * @param isDual whether formatted values are kept apart from the raw values
	 * @throws OLAPException if an error occurs
	 */
	public ROLAPResultSet(ResultSetMetadataInterface metadata, boolean isDual) throws OLAPException {
		_isDual = isDual;
		// A missing metadata object is replaced by an empty one
		this.resultSetMetadata = metadata == null ? new ResultSetMetadata() : metadata;
		this._cellValues = new ArrayList();
		// When not dual, raw and formatted values share one list, so writing a formatted cell also
		// replaces the raw cell at that ordinal, and the reverse.
		this._formattedCellValues = _cellValues;
		if (_isDual) {
			this._formattedCellValues = new ArrayList();
		}
	}

	/** {@inheritDoc} */
	public final ResultSetMetadataInterface getResultSetMetadata() throws OLAPException {
		return resultSetMetadata;
	}

	/** {@inheritDoc} */
	public final String getQueryStatement() throws OLAPException {
		return this.mdxQuery;
	}

	/** {@inheritDoc} */
	public long getCellCount() throws OLAPException {
		AxisInterface[] axes = resultSetMetadata.getAxes(0, -1);
		// The cell count is the tuple count of axis 0 times that of axis 1. The cast to long comes
		// before the multiply, so 100000 × 100000 gives 10000000000 instead of overflowing int.
		return (long) axes[0].getTupleCount() * axes[1].getTupleCount();
	}

	/** {@inheritDoc} */
	public Object[] getCells(long startOrdinal, long endOrdinal) throws OLAPException {
		return extractCells(startOrdinal, endOrdinal, this._cellValues);
	}

	/** {@inheritDoc} */
	public String[] getFormattedCells(long startOrdinal, long endOrdinal) throws OLAPException {
		Object[] cells = extractCells(startOrdinal, endOrdinal, this._formattedCellValues);
		String[] result = new String[cells.length];
		for (int i = 0; i < cells.length; i++) {
			result[i] = cells[i].toString();
		}
		return result;
	}

	/**
	 * Extracts and returns the values of the cells at ordinals <code>startOrdinal</code> to <code>endOrdinal</code>,
	 * inclusive.<br>
	 * 
	 * @param startOrdinal the first ordinal of the range for which cells are to be retrieved.
	 * @param endOrdinal the last ordinal of the range for which cells are to be retrieved. If this argument equals -1
	 *        all cells values starting from that given by <code>startOrdinal</code> will be returned.
	 * @return Object[] the list of cell values
	 * @throws OLAPException if an error occurs
	 */
	private Object[] extractCells(long startOrdinal, long endOrdinal, List list) throws OLAPException {
		long cellCount = getCellCount();
		// An empty result returns an empty array before the range check, so any ordinals are
		// accepted when there are no cells.
		if (cellCount == 0) {
			return new Object[0];
		}
		// -1 means through the last cell. For example, with 12 cells, (4, -1) reads ordinals 4 to
		// 11.
		if (endOrdinal == -1) {
			endOrdinal = cellCount - 1;
		}
		if (startOrdinal < 0 || endOrdinal > (cellCount - 1) || endOrdinal < startOrdinal) {
			throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidOrdinal.ex.txt"));
		}
		long ordinals[] = getCellOrdinals(startOrdinal, endOrdinal);

		// Cells never set are padded with "." up to the highest requested ordinal, so the subList
		// below has enough elements. The padding stays in the list.
		for (int i = 0; i < ordinals.length; i++) {
			int elementCount = list.size();
			long currentOrdinal = ordinals[i];
			if (currentOrdinal >= elementCount) {
				for (int j = elementCount; j <= currentOrdinal; j++) {
					list.add(j, ".");
				}
			}
		}
		// The result holds every list position from start to end inclusive. For example, (3, 5)
		// gives three values.
		return list.subList((int) startOrdinal, (int) endOrdinal + 1).toArray();
	}

	/**
	 * Returns <code>false</code> since the values returned by calls to the <code>getCells()</code> and
	 * <code>getFormattedCells()</code> methods may be modified.
	 * 
	 * @return boolean <code>false</code> indicating that the contents of this instance can be modified
	 * @throws OLAPException if an error occurs
	 */
	public boolean isReadOnly() throws OLAPException {
		return false;
	}

	/** {@inheritDoc} */
	public void setResultSetMetadata(ResultSetMetadataInterface metadata) throws OLAPException {
		// The inequality check ends the mutual call: the metadata calls back here with this same
		// object, finds it equal and stops.
		if (Util.unequal(resultSetMetadata, metadata)) {
			resultSetMetadata = metadata;
			if (metadata instanceof ResultSetMetadata) {
				((ResultSetMetadata) resultSetMetadata).setResultSet(this);
			}
		}
	}

	/** {@inheritDoc} */
	public void setFormattedCells(long startOrdinal, long endOrdinal, String[] values) throws OLAPException {
		insertCells(startOrdinal, endOrdinal, values, this._formattedCellValues);
	}

	/** {@inheritDoc} */
	public void setCells(long startOrdinal, long endOrdinal, Object[] values) throws OLAPException {
		insertCells(startOrdinal, endOrdinal, values, this._cellValues);
	}

	/**
	 * This method sets a value for every cell from ordinal <code>startOrdinal</code> to ordinal <code>endOrdinal</code>,
	 * inclusive. If startOrdinal equals endOrdinal then that cell will have the value given in <code>values[0]</code>.
	 * Otherwise, the values of cells from ordinal <code>startOrdinal</code> to ordinal <code>endOrdinal</code> are taken
	 * in order from values.<br>
	 * Cells whose ordinal lies beyond the end of the list are appended to it.<br>
	 * If the range of cells is smaller than the array length, only the first <code>valuesCount</code> values are used,
	 * where <code>valuesCount</code> is the range count.
	 * 
	 * @param startOrdinal the start location of this data set
	 * @param endOrdinal the limit of the data set
	 * @param values the values associated with each cell
	 * @throws OLAPException if an error occurs
	 */
	private void insertCells(long startOrdinal, long endOrdinal, Object[] values, List list) throws OLAPException {
		int valueOrdinal = 0;
		if (values == null || values.length <= 0) {
			return;
		}

		// A reversed range is replaced by one sized by the values from the start: start 2, end -1
		// and 4 values become 2..5.
		if (endOrdinal < startOrdinal) {
			// Using the number of values since they will be inserted at startOrdinal and endOrdinal will be lost
			endOrdinal = startOrdinal + values.length - 1;
		}

		if (startOrdinal < 0 || endOrdinal < 0 || startOrdinal > endOrdinal) {
			throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidOrdinal.ex.txt"));
		}
		long ordinals[] = getCellOrdinals(startOrdinal, endOrdinal);
		for (int i = 0; i < ordinals.length; i++) {
			// Ordinals inside the list are overwritten in place. Any ordinal past the end is
			// appended at the current list size, not at its own ordinal. With 2 elements, ordinals
			// 2 and 3 land at 2 and 3. Values must hold one entry per ordinal in the range, or the
			// append reads past the array.
			if (ordinals[i] < list.size() && valueOrdinal < values.length) {
				list.set((int) ordinals[i], values[valueOrdinal++]);
			} else {
				list.add(values[valueOrdinal++]);
			}
		}
		return;
	}

	/** {@inheritDoc} */
	public void setCell(long ordinal, Object value) {
		inserCell(ordinal, value, this._cellValues);
	}

	/** {@inheritDoc} */
	public void setFormattedCell(long ordinal, Object value) {
		inserCell(ordinal, value, this._formattedCellValues);
	}

	private void inserCell(long ordinal, Object value, List list) {
		// An ordinal equal to the size appends. Any larger ordinal makes List.set throw
		// IndexOutOfBoundsException.
		if (ordinal == list.size()) {
			// The ordinal is just after the last parsed element
			list.add(value);
		} else {
			list.set((int) ordinal, value);
		}
	}

	/** {@inheritDoc} */
	public void addCells(long startOrdinal, long endOrdinal, Object[] values) throws OLAPException {
		this.setCells(startOrdinal, endOrdinal, values);
	}

	/** {@inheritDoc} */
	public void removeCells(long startOrdinal, long endOrdinal) throws OLAPException {
		// Removing from an empty result is rejected as an invalid ordinal.
		if (this._cellValues == null || this._cellValues.size() == 0) {
			throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidOrdinal.ex.txt"));

		}
		if (endOrdinal == -1) {
			// Get the last ordinal
			endOrdinal = getCellCount() - 1;
		}
		long ordinals[] = getCellOrdinals(startOrdinal, endOrdinal);

		for (int i = 0; i < ordinals.length; i++) {

			// Cells are not removed but reset to the same "." placeholder used for unfilled cells,
			// so the list sizes and ordinals do not change.
			this._cellValues.set(new Long(ordinals[i]).intValue(), ".");
			this._formattedCellValues.set(new Long(ordinals[i]).intValue(), ".");
		}
	}

	/** {@inheritDoc} */
	public void close() throws OLAPException {
		try {
			if (this._cellValues instanceof FileBackedListInterface) {
				((FileBackedListInterface) this._cellValues).close();
			}
		} catch (IOException e) {
			throw new OLAPException(e);
		}

		try {
			// The formatted list is closed only when dual. Otherwise it is the same object as the
			// raw list, already closed above.
			if (this._isDual && this._formattedCellValues instanceof FileBackedListInterface) {
				((FileBackedListInterface) this._formattedCellValues).close();
			}
		} catch (IOException e) {
			throw new OLAPException(e);
		}

		// Only a ResultSetMetadata has a close method to call; other implementations are left as
		// they are.
		if (resultSetMetadata instanceof ResultSetMetadata) {
			((ResultSetMetadata) resultSetMetadata).close();
		}
	}

	private long[] getCellOrdinals(long startOrdinal, long endOrdinal) throws OLAPException {
		// Null metadata, possible after setResultSetMetadata(null), yields no ordinals.
		if (resultSetMetadata == null) {
			return new long[0];
		}
		long ordinals[];
		int start = new Long(startOrdinal).intValue();
		int end = new Long(endOrdinal).intValue();
		// The ordinals returned are those of the block whose coordinates on each axis lie between
		// the start and end cells' coordinates. This is not every ordinal between the two.
		int startCoords[] = OLAPUtil.calculateTupleCoordinates(resultSetMetadata, start);
		int endCoords[] = OLAPUtil.calculateTupleCoordinates(resultSetMetadata, end);
		int currentCoords[] = new int[startCoords.length];
		int arrayLength = end - start + 1;
		for (int i = 1; i < startCoords.length; i++) {
			if (i == 1)
				arrayLength = endCoords[0] - startCoords[0] + 1;
			arrayLength = arrayLength * (endCoords[i] - startCoords[i] + 1);
		}
		ordinals = new long[arrayLength];
		calculateOrdinals(startCoords.length - 1, startCoords, endCoords, currentCoords, ordinals, 0);
		return ordinals;

	}

	private int calculateOrdinals(int dimension, int startCoords[], int endCoords[], int currentCoords[],
			long ordinals[], int nextPos) throws OLAPException {
		long ordinal;
		// Recursion starts at the highest axis and ends at axis 0, so axis 0 varies fastest.
		// nextPos carries the fill position through the calls, and filling stops once the array is
		// full.
		for (int c = startCoords[dimension]; c <= endCoords[dimension]; c++) {
			currentCoords[dimension] = c;
			if (dimension == 0) {
				if (nextPos < ordinals.length) {
					ordinal = OLAPUtil.calculateCellOrdinal(resultSetMetadata, currentCoords);
					ordinals[nextPos++] = ordinal;
				}
			} else {
				nextPos = calculateOrdinals(dimension - 1, startCoords, endCoords, currentCoords, ordinals, nextPos);
			}
		}

		return nextPos;

	}

	public void pageOut() throws OLAPException {
		if (Logger.isDebugEnabled(this)) {
			Logger.debug("Paging out cell values...", this.getClass());
		}

		// Chunk size and page-out threshold are read fresh from ROLAPOptions on each call.
		ROLAPOptions options = new ROLAPOptions();
		int cellChunkSize = options.getCellChunkSize();
		int cellPageOutThreshold = options.getCellPageOutThreshold();
		try {
			BasicFileBackedList backingCells = new BasicFileBackedList(cellChunkSize);
			SmartFileBackedList smartCells = new SmartFileBackedList(backingCells, cellPageOutThreshold);
			// Values already held are copied into the file-backed list before the field is
			// switched to it.
			smartCells.addAll(_cellValues);
			_cellValues = smartCells;
			if (_isDual) {
				BasicFileBackedList backingFormattedCells = new BasicFileBackedList(cellChunkSize);
				SmartFileBackedList smartFormattedCells = new SmartFileBackedList(backingFormattedCells,
						cellPageOutThreshold);
				smartFormattedCells.addAll(_formattedCellValues);
				_formattedCellValues = smartFormattedCells;
			} else {
				_formattedCellValues = _cellValues;
			}
		} catch (IOException e) {
			throw new OLAPException(e);
		}
	} 
}
