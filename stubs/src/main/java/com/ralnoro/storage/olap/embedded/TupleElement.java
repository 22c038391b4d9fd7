/* Stand-in for the vendor's storage client library: TupleElement, one member of a tuple of an OLAP cell set (in-memory). Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.HashMap;
import java.util.Map;

public class TupleElement implements TupleElementInterface {
	private String _name;
	private String _label;
	private String _uniqueLevelName;
	private TupleElementType _type = TupleElementType.UNSPECIFIED;
	private int _levelDepth;
	private boolean _continued;
	private boolean _drilledDown;
	private int _childCount;
	private Map _properties = new HashMap();
	private int _minimumCoordinate;
	private int _maximumCoordinate;
	private TupleInterface _tuple;
	private int _index;

	public TupleElement() {}

	public TupleElement(String name) {
		_name = name;
		_label = name;
	}

	public String getName() { return _name; }
	public void setName(String name) throws OLAPException { _name = name; }
	public String getLabel() { return _label; }
	public void setLabel(String label) throws OLAPException { _label = label; }
	public String getUniqueLevelName() { return _uniqueLevelName; }
	public void setUniqueLevelName(String name) throws OLAPException { _uniqueLevelName = name; }
	public TupleElementType getType() { return _type; }
	public void setType(TupleElementType type) throws OLAPException { _type = type; }
	public int getLevelDepth() { return _levelDepth; }
	public void setLevelDepth(int depth) throws OLAPException { _levelDepth = depth; }
	/** Elements of a cell set built here are never context (slicer) members. */
	public boolean isContextual() { return false; }
	public boolean isContinued() { return _continued; }
	public void setContinued(boolean continued) throws OLAPException { _continued = continued; }
	public boolean isDrilledDown() { return _drilledDown; }
	public void setDrilledDown(boolean drilledDown) throws OLAPException { _drilledDown = drilledDown; }
	public int getChildCount() { return _childCount; }
	public void setChildCount(int count) throws OLAPException { _childCount = count; }
	public Map getProperties() { return _properties; }
	public void setProperties(Map properties) throws OLAPException { _properties = properties; }
	/** Each element spans its own tuple. */
	public int getSpan() { return 1; }
	public int getMinimumCoordinate() { return _minimumCoordinate; }
	public void setMinimumCoordinate(int c) throws OLAPException { _minimumCoordinate = c; }
	public int getMaximumCoordinate() { return _maximumCoordinate; }
	public void setMaximumCoordinate(int c) throws OLAPException { _maximumCoordinate = c; }
	public TupleInterface getTuple() { return _tuple; }

	public void setTuple(TupleInterface tuple) throws OLAPException {
		_tuple = tuple;
	}

	/** Called by the tuple that takes the element in. */
	void setTuple(TupleInterface tuple, int index) {
		_tuple = tuple;
		_index = index;
	}

	public int getTupleElementIndex() { return _index; }

	@Override
	public String toString() { return _name; }
}
