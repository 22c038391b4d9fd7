package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetInterface;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.RB;
import com.ralnoro.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of the ResultSetMetadataInterface that is used to describe metadata for a result set file.
 * 
 */

public class ResultSetMetadata implements ResultSetMetadataInterface {
	/**
	 * Caches the result of getAxes(0, -1) when there is no slicer. addAxis and removeAxis clear
	 * it.
	 */
	private AxisInterface[] _commonAxes;

	/** The resource bundle key to be used with for message retrieval */
	public static final String RB_KEY = "ResultSetMetadata.";

	/**
	 * Axis numbers equal list positions. The slicer is not in the list.
	 */
	private ArrayList axes = new ArrayList(3);
	private ResultSetInterface resultSet;
	/**
	 * The slicer axis, held apart from the axes list.
	 */
	private AxisInterface slicerAxis;

	/**
	 * Creates an instance with no axes.
	 * 
	 * @throws OLAPException if an error occurs
	 */
	public ResultSetMetadata() throws OLAPException {
		this(null);
	}

	public ResultSetMetadata(AxisInterface[] axes) throws OLAPException {
		if (axes != null) {
			for (int i = 0; i < axes.length; i++) {
				addAxis(axes[i]);
			}
		}
	}

	public void setSlicerAxis(AxisInterface axis) throws OLAPException {
		// Axis number -1 marks the slicer, which is held apart from the axes list.
		if (axis.getAxisNumber() != -1) {
			((Axis) axis).setAxisNumber(-1);
		}
		slicerAxis = axis;
		if (axis instanceof Axis) {
			((Axis) slicerAxis).setResultSetMetadata(this);
		}
	}

	AxisInterface getSlicerAxis() throws OLAPException {
		return this.slicerAxis;
	}

	/**
	 * Sets the dataset associated with this metadata.
	 * 
	 * @param set the <code>ResultSetInterface</code> object that is associated with this metadata
	 * @throws OLAPException if an error occurs
	 */
	public void setResultSet(ResultSetInterface set) throws OLAPException {
		// The inequality check ends the mutual call with ROLAPResultSet.setResultSetMetadata,
		// which calls back here with this same object.
		if (Util.unequal(resultSet, set)) {
			resultSet = set;
			if (resultSet instanceof ROLAPResultSet) {
				((ROLAPResultSet) resultSet).setResultSetMetadata(this);
			}
		}
	}

	/**
	 * Adds the specified <code>AxisInterface</code> object to this object according to the axis number indicated by the
	 * {@link AxisInterface#setAxisNumber} and {@link AxisInterface#getAxisNumber} methods.
	 * 
	 * @param axis the <code>AxisInterface</code> object corresponding to the axis to be added.
	 * @throws OLAPException if an error occurs
	 */

	public void addAxis(AxisInterface axis) throws OLAPException {
		_commonAxes = null;

		if (axis == null) {
			throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidAxis.ex.txt"));
		}

		int axisNumber = axis.getAxisNumber();
		if (axisNumber == -1) {
			setSlicerAxis(axis);
		} else {
			// Axes must arrive without gaps. With axes 0 and 1 present, number 2 appends, 0 or 1
			// replaces, and 3 is rejected.
			if (axisNumber < 0 || axisNumber > axes.size()) {
				throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "skipAxis.ex.txt"));
			}

			if (axisNumber < axes.size()) {
				axes.set(axisNumber, axis);
			} else if (axisNumber == axes.size()) {
				axes.add(axis);
			}
			// Only Axis instances get a reference back to this metadata.
			if (axis instanceof Axis) {
				((Axis) axis).setResultSetMetadata(this);
			}
		}

	}

	/** {@inheritDoc} */
	public void setAxes(AxisInterface[] axes) throws OLAPException {
		for (int i = 0; i < axes.length; i++) {
			addAxis(axes[i]);
		}

	}

	/**
	 * Removes the object corresponding to the axis specified by the index.
	 * 
	 * @param idx the index of the axis that is to be removed
	 * @return AxisInterface the <code>AxisInterface</code> object located at the specified index
	 * @throws OLAPException in an error occurs
	 */
	public AxisInterface removeAxis(int idx) throws OLAPException {
		_commonAxes = null;

		// Index -1 clears the slicer and returns null instead of an axis.
		if (idx < -1 || idx >= axes.size()) {
			throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidIndex.ex.txt"));
		} else if (idx == -1) {
			slicerAxis = null;
			return null;
		}

		AxisInterface removedAxis = (AxisInterface) axes.get(idx);
		int tempAxesCount = axes.size();
		// Later axes are renumbered down by one so their numbers keep matching list positions. The
		// cast needs every later axis to be an Axis.
		for (int i = idx + 1; i < tempAxesCount; i++) {
			((Axis) axes.get(i)).setAxisNumber(i - 1);
		}

		return ((AxisInterface) axes.remove(idx));
	}

	/**
	 * Returns an array of axes that represent the axes starting at the specified axis number.
	 * 
	 * @param first the first axis to be included in the returned list
	 * @param count the number of axes to be included in the returned list
	 * @throws OLAPException in an error occurs
	 */
	public AxisInterface[] getAxes(int first, int count) throws OLAPException {
		// The common case holds only axes 0 and 1 and returns the same array on every call, so
		// changes a caller makes are seen by later callers.
		if (first == 0 && count == -1 && slicerAxis == null && axes.size() == 2) {
			// The axes of the common case are cached
			if (_commonAxes == null) {
				_commonAxes = new AxisInterface[] { (AxisInterface) axes.get(0),
						(AxisInterface) axes.get(1) };
			}
			return _commonAxes;
		}

		// first may be 0 even with no axes. count may reach the number of axes + 1 to leave room
		// for the slicer.
		if (first < -1 || (first >= axes.size() && first != 0)
				|| count < -1 || count > (axes.size() + 1)) {
			throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidIndex.ex.txt"));
		}

		// An index of -1 with a count of -1 or 1 returns the slicer alone.
		if (first == -1 && (count == -1 || count == 1)) {
			return new AxisInterface[] { slicerAxis };
		}

		if (count == 0) {
			return new AxisInterface[0];
		}

		int last = count == -1 ? axes.size() : Math.min(first + count, axes.size());
		List tmp = new ArrayList(axes.subList(first, last));
		// If all the axes are asked or they are more than the existing axes and there is a slicer axis
		if ((count == -1 || count == axes.size() + 1) && slicerAxis != null) {
			// Only if the slicer axis is not in the list yet
			if (!tmp.contains(slicerAxis))
				tmp.add(slicerAxis);
		}
		return (AxisInterface[]) tmp.toArray(new AxisInterface[0]);
	}

	/**
	 * Returns a reference to the axis indicated by the specified axis number.
	 * 
	 * @param axisNumber the number of the axis to be returned
	 * @return AxisInterface the <code>AxisInterface</code> object corresponding to the specified axis number
	 * @throws OLAPException if an error occurs
	 */
	public AxisInterface getAxis(int axisNumber) throws OLAPException {
		if (axisNumber < -1 || (axisNumber >= axes.size() && axisNumber != 0)) {
			throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidIndex.ex.txt"));
		} else if (axisNumber == -1) {
			return this.slicerAxis;
		} else {
			return (AxisInterface) axes.get(axisNumber);
		}
	}

	/**
	 * Returns a reference to the dataset associated with the metadata.
	 * 
	 * @return ResultSetInterface the <code>ResultSetInterface</code> object associated with the metadata
	 * @throws OLAPException if an error occurs
	 */
	public final ResultSetInterface getResultSet() throws OLAPException {
		return this.resultSet;
	}

	/**
	 * Returns an array of <code>TupleInterface</code> objects described by the metadata for a specific axis and
	 * starting at the tuple coordinates described by the specified start index and count.
	 * 
	 * @param axisNumber the number of the axis to be returned
	 * @param start the start index of the tuple
	 * @param count the number of tuples to be returned
	 * @return TupleInterface[] the array of <code>TupleInterface</code> objects associated with the specified axis
	 * @throws OLAPException if an error occurs
	 */
	public TupleInterface[] getTuples(int axisNumber, int start, int count) throws OLAPException {
		if (axisNumber < 0 || axisNumber >= axes.size()) {
			throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidIndex.ex.txt"));
		}
		return ((AxisInterface) axes.get(axisNumber)).getTuples(start, count);
	}

	/**
	 * Returns a list of elements in the tuple indicated by the tuple index (in the specified axis).
	 * <p>
	 * Note: the first elements of the list are highest level.<br>
	 * For example, for a list of Year, Country, State, the tuple element list for tuple index 0 is "1998; Canada; B.C."
	 * </p>
	 * 
	 * @param axisNumber the number of the axis to be parsed
	 * @param tupleIndex the index of the tuple to be returned
	 * @param startIndex the start tuple element in the tuple
	 * @param count the number of tuple elements from the list to be returned
	 * @throws OLAPException if an error occurs
	 */
	public TupleElementInterface[] getElements(int axisNumber, int tupleIndex, int startIndex, int count)
			throws OLAPException {
		if (axisNumber < 0 || axisNumber >= axes.size()) {
			throw new IllegalArgumentException(RB.getStringResource(RB_KEY, "invalidIndex.ex.txt"));
		}
		// Takes the single tuple at tupleIndex, then the requested range of its elements.
		return ((AxisInterface) axes.get(axisNumber)).getTuples(tupleIndex, 1)[0].getElements(startIndex, count);
	}

	public void close() throws OLAPException {
		Axis ax;
		// Every entry in the list must be an Axis. The slicer is not in the list and is not closed
		// here.
		for (Iterator axisIter = axes.iterator(); axisIter.hasNext();) {
			ax = (Axis) axisIter.next();
			ax.close();
		}
	}
}
