/* Stand-in for the vendor's storage client library: ResultSet, the cells of an OLAP cell set (in-memory). Cell ranges are (start, end) with end inclusive; end -1 means the last cell. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

public class ResultSet implements ResultSetInterface {
	private ResultSetMetadataInterface _metadata;
	private Object[] _cells = new Object[0];
	private String[] _formatted = new String[0];

	public ResultSet() {}

	public void setResultSetMetadata(ResultSetMetadataInterface metadata) throws OLAPException {
		_metadata = metadata;
		if (metadata instanceof ResultSetMetadata) {
			((ResultSetMetadata) metadata).setResultSet(this);
			int n = (int) ((ResultSetMetadata) metadata).cellCount();
			_cells = new Object[n];
			_formatted = new String[n];
		}
	}

	public ResultSetMetadataInterface getResultSetMetadata() { return _metadata; }

	public long getCellCount() { return _cells.length; }

	private int end(long start, long end, int length) throws OLAPException {
		int e = end < 0 ? length - 1 : (int) end;
		if (start < 0 || (length > 0 && start >= length && e >= start) || e >= length) throw new OLAPException(RB.getStringResource("ResultSet", "invalidIndex.ex.txt"));
		return e;
	}

	public Object[] getCells(long start, long end) throws OLAPException {
		int e = end(start, end, _cells.length);
		Object[] out = new Object[Math.max(0, e - (int) start + 1)];
		System.arraycopy(_cells, (int) start, out, 0, out.length);
		return out;
	}

	public String[] getFormattedCells(long start, long end) throws OLAPException {
		int e = end(start, end, _formatted.length);
		String[] out = new String[Math.max(0, e - (int) start + 1)];
		System.arraycopy(_formatted, (int) start, out, 0, out.length);
		return out;
	}

	/** Sets cells from start on; the array grows when the values reach past its end. */
	public void setCells(long start, long end, Object[] values) {
		_cells = put(_cells, start, values);
	}

	public void setFormattedCells(long start, long end, String[] values) {
		_formatted = put(_formatted, start, values);
	}

	private static <T> T[] put(T[] to, long start, T[] values) {
		int s = (int) Math.max(0, start);
		if (s + values.length > to.length) to = java.util.Arrays.copyOf(to, s + values.length);
		System.arraycopy(values, 0, to, s, values.length);
		return to;
	}

	public void close() {
		_cells = new Object[0];
		_formatted = new String[0];
	}
}
