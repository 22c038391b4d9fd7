package com.ralnoro.iquery.execution.relational.offline;

import java.io.Serializable;

/**
 * A fixed grid of rows by columns plus a matching grid of null flags. Both arrays always have the
 * same shape. The class is Serializable so whole blocks can be written to the page file.
 */
public class MemoryBuffer
    implements Serializable
{
    private Object[][] _data = null;
    private boolean[][] _nulls = null;

    /**
     * Constructs an empty MemoryBuffer.
     * 
     * @param rows
     *            The number of rows to be stored in this buffer.
     * @param columns
     *            The number of columns to be stored in this buffer.
     */
    public MemoryBuffer(int rows, int columns)
    {
        _data = new Object[rows][columns];
        _nulls = new boolean[rows][columns];

    }

    /**
     * Sets the value and its nullity.
     * 
     * @param row
     *            The one-based row to be set.
     * @param column
     *            The one-based column to be set.
     * @param value
     *            The data to be set.
     * @param wasNull
     *            The nullity of the datum to be set.
     */
    public void setValue(int row, int column, Object value, boolean wasNull)
    {
        // Indices are one-based. Row or column 0, or one past the size, throws
        // ArrayIndexOutOfBoundsException.
        _data[row - 1][column - 1] = value;
        _nulls[row - 1][column - 1] = wasNull;
    }

    /**
     * Returns a human-readable representation for the buffer.
     * */
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        for (int row = 0; row < _data.length; row++)
        {
            for (int column = 0; column < _data[row].length; column++)
            {
                Object data = _data[row][column];

                // Every cell is prefixed with ":", cells are joined by "; " and rows by a newline.
                // A 2x2 buffer of a, b, c, d prints ":a; :b" and ":c; :d" on two lines. Null cells
                // print as "null".
                result.append(":");
                result.append(data);
                if (column + 1 < _data[row].length)
                {
                    result.append("; ");
                }
            }
            if (row + 1 < _data.length)
            {
                result.append("\n");
            }
        }

        return result.toString();
    }

    /**
     * Returns the data buffer.
     * 
     * @return the 2-dimensional array representing rows and columns of data
     */
    public Object[][] getData()
    {
        // These are the live zero-based arrays, so writes to them change the buffer.
        return _data;
    }

    /**
     * Returns a list of null values for each data element.
     * 
     * @return one boolean array for each row containing one entry for each column.
     * <code>true</code>, if the the value in the appropriate column was <code>null</code>
     */
    public boolean[][] getNulls()
    {
        return _nulls;
    }

    /**
     * Clears the data from the buffer to allow it to be reused.
     */
    public void clear()
    {
        // The dimensions are kept, so rows not refilled after clearing read as null with the null
        // flag false.
        for (int row = 0; row < _data.length; row++)
        {
            for (int column = 0; column < _data[row].length; column++)
            {
                _data[row][column] = null;
                _nulls[row][column] = false;
            }
        }
    }
}
