/* Stand-in for the vendor's storage client library: ResultSetMetadata, the axes of an OLAP cell set (in-memory). Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.List;

public class ResultSetMetadata implements ResultSetMetadataInterface {
	private final List<AxisInterface> _axes = new ArrayList<AxisInterface>();
	private ResultSetInterface _resultSet;

	public ResultSetMetadata() {}

	public ResultSetMetadata(AxisInterface[] axes) throws OLAPException {
		if (axes != null) for (AxisInterface a : axes) addAxis(a);
	}

	/** Adds the next axis; axes come in order of their numbers (0 = columns, 1 = rows, ...). */
	public void addAxis(AxisInterface axis) throws OLAPException {
		if (axis == null) throw new IllegalArgumentException(RB.getStringResource("ResultSetMetadata", "invalidAxis.ex.txt"));
		if (axis.getAxisNumber() != _axes.size()) throw new IllegalArgumentException(RB.getStringResource("ResultSetMetadata", "skipAxis.ex.txt"));
		_axes.add(axis);
		if (axis instanceof Axis) ((Axis) axis).setResultSetMetadata(this);
	}

	public AxisInterface[] getAxes(int first, int count) throws OLAPException {
		return Range.of(_axes.toArray(new AxisInterface[_axes.size()]), first, count, "ResultSetMetadata");
	}

	public AxisInterface getAxis(int axisNumber) throws OLAPException {
		if (axisNumber < 0 || axisNumber >= _axes.size()) throw new IllegalArgumentException(RB.getStringResource("ResultSetMetadata", "invalidAxis.ex.txt"));
		return _axes.get(axisNumber);
	}

	public TupleInterface[] getTuples(int axisNumber, int start, int count) throws OLAPException {
		return getAxis(axisNumber).getTuples(start, count);
	}

	public ResultSetInterface getResultSet() { return _resultSet; }

	public void setResultSet(ResultSetInterface resultSet) { _resultSet = resultSet; }

	/** Number of cells: the product of the tuple counts of the axes (0 without axes). */
	long cellCount() throws OLAPException {
		if (_axes.isEmpty()) return 0;
		long n = 1;
		for (AxisInterface a : _axes) n *= a.getTupleCount();
		return n;
	}
}
