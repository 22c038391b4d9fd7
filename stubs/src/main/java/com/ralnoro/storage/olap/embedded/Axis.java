/* Stand-in for the vendor's storage client library: Axis, one axis (columns, rows, ...) of an OLAP cell set (in-memory). Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleInterface;

public class Axis implements AxisInterface {
	private final int _number;
	private String[] _headers;
	private final TupleInterface[] _tuples;
	private String[] _dimensionNames = new String[0];
	private String[] _hierarchyNames = new String[0];
	private String[] _uniqueLevelNames = new String[0];
	private ResultSetMetadataInterface _metadata;

	public Axis(int axisNumber, String[] headers, TupleInterface[] tuples) throws OLAPException {
		_number = axisNumber;
		_headers = headers == null ? new String[0] : headers;
		_tuples = tuples == null ? new TupleInterface[0] : tuples;
		for (int i = 0; i < _tuples.length; i++) {
			if (_tuples[i] instanceof Tuple) ((Tuple) _tuples[i]).setAxis(this, i);
		}
	}

	public int getAxisNumber() { return _number; }
	public String[] getAxisHeaders() { return _headers; }
	public void setAxisHeaders(String[] headers) throws OLAPException { _headers = headers; }
	public String[] getDimensionNames() { return _dimensionNames; }
	public void setDimensionNames(String[] names) throws OLAPException { _dimensionNames = names; }
	public String[] getHierarchyNames() { return _hierarchyNames; }
	public void setHierarchyNames(String[] names) throws OLAPException { _hierarchyNames = names; }
	public String[] getUniqueLevelNames() { return _uniqueLevelNames; }
	public void setUniqueLevelNames(String[] names) throws OLAPException { _uniqueLevelNames = names; }
	public ResultSetMetadataInterface getResultSetMetadata() { return _metadata; }
	public void setResultSetMetadata(ResultSetMetadataInterface metadata) throws OLAPException { _metadata = metadata; }

	public int getMaximumTupleDepth() throws OLAPException {
		int max = 0;
		for (TupleInterface t : _tuples) max = Math.max(max, t.getTupleDepth());
		return max;
	}

	public TupleInterface getTuple(int index) throws OLAPException {
		if (index < 0 || index >= _tuples.length) throw new OLAPException(RB.getStringResource("Axis", "invalidIndex.ex.txt"));
		return _tuples[index];
	}

	public int getTupleCount() { return _tuples.length; }

	public TupleInterface[] getTuples(int start, int count) throws OLAPException {
		return Range.of(_tuples, start, count, "Axis");
	}
}
