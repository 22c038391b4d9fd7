/* Stand-in for the vendor's storage client library: Tuple, one position of an axis of an OLAP cell set (in-memory). Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.Arrays;

public class Tuple implements TupleInterface {
	private final TupleElementInterface[] _elements;
	private AxisInterface _axis;
	private int _index;

	public Tuple(TupleElementInterface[] elements) throws OLAPException {
		_elements = elements == null ? new TupleElementInterface[0] : elements;
		for (int i = 0; i < _elements.length; i++) {
			if (_elements[i] instanceof TupleElement) ((TupleElement) _elements[i]).setTuple(this, i);
		}
	}

	/** Called by the axis that takes the tuple in. */
	void setAxis(AxisInterface axis, int index) {
		_axis = axis;
		_index = index;
	}

	public int getTupleIndex() { return _index; }

	public AxisInterface getAxis() { return _axis; }

	public int getTupleDepth() { return _elements.length; }

	public TupleElementInterface getElement(int index) throws OLAPException {
		if (index < 0 || index >= _elements.length) throw new OLAPException(RB.getStringResource("Tuple", "invalidIndex.ex.txt"));
		return _elements[index];
	}

	/** The elements from start on, count of them (all when count is negative). */
	public TupleElementInterface[] getElements(int start, int count) throws OLAPException {
		return Range.of(_elements, start, count, "Tuple");
	}

	@Override
	public String toString() { return Arrays.toString(_elements); }
}
