package com.ralnoro.iquery.execution.relational.offline;

import java.io.Serializable;

/**
 * MemoryBuffer class - Cache blocks that are held memory
 */
public class MemoryBuffer implements Serializable {
	/**
	 * Constructor
	 * @param rows Number of rows
	 * @param cols Number of columns
	 */
	public MemoryBuffer(final int rows, final int cols) {
		// Holds rows by cols cells. PageFile sizes rows to the memory block size and doubles cols
		// for dual result sets.
		super();
		_data = new Object[rows][cols];
		_nulls = new boolean[rows][cols];
	}

	/**
	 * Set the value/wasNull for the given row
	 * @param row Row Index
	 * @param col Column Index
	 * @param value Object value for that row
	 * @param wasNull was the underlying value null
	 */
	public void setValue(final int row, final int col, final Object value, boolean wasNull) {
		// Indexes are 1-based like JDBC, so row 1, column 1 is [0][0]. An index of 0 is out of
		// range.
		_data[row - 1][col - 1] = value;
		_nulls[row - 1][col - 1] = wasNull; 
	}

	/**
	 * Return a string representation of the MemoryBuffer
	 */
	public String toString() {
		// Each cell prints as ":value", with "; " between cells and a newline between rows but
		// none at the end. A null cell prints as "null".
		final StringBuffer outBuffer = new StringBuffer();
		for(int i = 0; i < _data.length; i++) {
			for(int j = 0; j < _data[i].length; j++) {
				Object value = _data[i][j]; 
				outBuffer.append(":");
			  	outBuffer.append(value);
				if(j+1 < _data[i].length) {
					outBuffer.append("; ");
				}
			}
			if(i+1 < _data.length) {
				outBuffer.append("\n");
			}
		}
		return(outBuffer.toString());
	}
	
	/**
	 * Get the internal data values
	 * @return Object[][] 2-D array containing the data values
	 */
	public Object[][] getData() {
		// Returns the live array, so changes made by the caller alter the buffer.
		return(_data);
	}


	/**
	 * Get the internal wasNull values
	 * @return boolean[][] 2-D array containing the wasNull values
	 */
	public boolean[][] getNulls() {
		return(_nulls);
	}
	
	/**
	 * Clear all values in the MemoryBuffer
	 */
	public void clear() {
		// The dimensions are kept, and every null flag is reset to false.
		for(int i = 0; i < _data.length; i++) {
			for(int j = 0; j < _data[i].length; j++) {
			  	_data[i][j] = null;
				_nulls[i][j] = false;
			}
		}
		
	}

	/*
	 * Internal data representation
	 * First Dimension is Row
	 * Second Dimension is Column
	 */
	private Object[][] _data = null;

	/*
	 * Internal wasNull representation
	 * First Dimension is Row
	 * Second Dimension is Column
	 */
	private boolean[][] _nulls = null;

	/**
	 * Kept fixed so that serialized blocks read back as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1;
}
