package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.execution.util.StringUtils;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.RB;
import com.ralnoro.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the TupleInterface that describes metadata for individual tuples.
 * 
 */

public class Tuple implements TupleInterface, Externalizable {

	/**
	 * Constant to be used for ResourceBundle message retrieval.
	 */
	public static final String RB_KEY = "Tuple.";
	private int _tupleIndex;
	private AxisInterface _axis;

	private ArrayList _tupleElements;

	/**
	 * Externalizable needs this public no-argument constructor to rebuild the object before
	 * readExternal.
	 */
	public Tuple() throws OLAPException {
		this(null);
	}

	/**
	 * Constructor for the Tuple class.
	 * 
	 * @param tupleElements the array of <code>TupleElementInterface</code> objects that are to be associated with the
	 *        tuple
	 * @throws OLAPException if an error occurs
	 */
	public Tuple(TupleElementInterface[] tupleElements) throws OLAPException {
		_tupleElements = new ArrayList(3);
		if (tupleElements != null) {
			for (int i = 0; i < tupleElements.length; i++) {
				addElement(tupleElements[i]);
			}
		}
		// -1 marks a tuple that has not yet been given an index along its axis.
		_tupleIndex = -1;
	}

	/**
	 * Returns the index of the tuple along the axis that contains the tuple.
	 * 
	 * @return int the logical coordinate of this tuple along the axis that contains it
	 * @throws OLAPException if an error occurs
	 */
	public int getTupleIndex() throws OLAPException {
		return _tupleIndex;
	}

	/**
	 * Returns the index of the tuple along the axis that contains the tuple.
	 * 
	 * @return int the logical coordinate of this tuple along the axis that contains it
	 * @throws OLAPException if an error occurs
	 */
	public int getTupleCoordinate() throws OLAPException {
		return getTupleIndex();
	}

	void setTupleIndex(int tupleIndex) throws OLAPException {
		_tupleIndex = tupleIndex;
	}

	/**
	 * Returns the specified tuple element from the tuple.
	 * 
	 * @param elementIndex the index corresponding to the position of the desired tuple element where 0 indicates the
	 *        top of the hierarchy
	 * @return TupleElementInterface the <code>TupleElementInterface</code> object located at the specified index
	 *         position
	 * @throws OLAPException if an error occurs
	 */
	public TupleElementInterface getElement(int elementIndex) throws OLAPException {
		if (elementIndex < 0 || elementIndex >= this.getTupleDepth()) {
			throw new OLAPException(RB.getStringResource(Tuple.RB_KEY, "invalidIndex.ex.txt"));
		}
		return (TupleElementInterface) _tupleElements.get(elementIndex);
	}

	/**
	 * Returns an array of tuple elements from the tuple starting at the specified index and for the specified number of
	 * elements.
	 * 
	 * @param elementIndex the index corresponding to the starting index position in the hierarchy
	 * @param elementCount the number of tuple elements to return
	 * @return TupleElementInterface the <code>TupleElementInterface</code> object corresponding to the specified
	 *         elements
	 * @throws OLAPException if an error occurs
	 */
	public TupleElementInterface[] getElements(int elementIndex, int elementCount) throws OLAPException {
		int count = this.getTupleDepth();
		// A count of -1 means through the last element. elementIndex may equal the depth, giving
		// an empty array: with depth 3, (1, -1) gives elements 1 and 2, and (3, 0) gives none.
		int last = elementCount == -1 ? count : elementIndex + elementCount;
		if (elementIndex < 0 || elementIndex > count || last < 0 || last > count) {
			throw new OLAPException(RB.getStringResource(Tuple.RB_KEY, "invalidIndex.ex.txt"));
		}
		List elements = _tupleElements.subList(elementIndex, last);
		return (TupleElementInterface[]) elements.toArray(new TupleElementInterface[0]);
	}

	/**
	 * TupleElements are added to the Tuple in a 'nesting' order. In other words, the first TupleElement that is added
	 * (index = 0) will be the top level of the hierarchy, and the last TupleElement will be the bottom level of the
	 * hierarchy.
	 * 
	 * @param element the <code>TupleElementInterface</code> object consisting of an ordered list that describes a tuple
	 * @throws OLAPException if an error occurs
	 */
	public void addElement(TupleElementInterface element) throws OLAPException {
		addElement(-1, element);
	}

	/**
	 * This method allows for a <code>TupleElementInterface</code> object to be added at the specified position in the
	 * hierarchy.
	 * 
	 * @param elementIndex the index of the tuple element
	 * @param element the <code>TupleElementInterface</code> object to be inserted in the tuple
	 * @throws OLAPException if an error occurs
	 */
	public void addElement(int elementIndex, TupleElementInterface element) throws OLAPException {
		// -1 appends. Otherwise the index may run from 0 to the depth inclusive. The element must
		// be a TupleElement, and its index is set to its position counted from the top.
		if (elementIndex == -1) {
			elementIndex = this.getTupleDepth();
		}
		if (elementIndex > this.getTupleDepth() || elementIndex < 0) {
			throw new OLAPException(RB.getStringResource(Tuple.RB_KEY, "invalidIndex.ex.txt"));
		}
		_tupleElements.add(elementIndex, element);
		((TupleElement) element).setTupleElementIndex(elementIndex);
		for (int i = elementIndex + 1; i < _tupleElements.size(); i++) {
			((TupleElement) _tupleElements.get(i)).setTupleElementIndex(i);
		}
		((TupleElement) element).setTuple(this);
	}

	/**
	 * This method is used to set the values of a sequence of TupleElements at the given indices of the Tuple.
	 * 
	 * @param startTElementIndex the start index of the tuple element
	 * @param endTElementIndex the end index of the tuple element
	 * @param values this array of <code>TupleElementInterface</code> objects contain the values to be set
	 * @throws OLAPException if an error occurs
	 */
	public void setElements(int startTElementIndex, int endTElementIndex, TupleElementInterface[] values)
			throws OLAPException {
		// The loop runs over values.length, not the end index. startTElementIndex plus
		// values.length must not exceed the depth, or the get below throws.
		if (values == null || startTElementIndex < 0 || startTElementIndex >= this.getTupleDepth()
				|| endTElementIndex < startTElementIndex || endTElementIndex > this.getTupleDepth()) {
			throw new OLAPException(RB.getStringResource(Tuple.RB_KEY, "invalidIndex.ex.txt"));
		}
		// Each new element takes over the coordinates of the element it replaces
		int coord = startTElementIndex;
		for (int i = 0; i < values.length; i++) {
			// Coordinates are copied from the element being replaced before the set, so the new
			// element keeps the old one's position range.
			values[i].setMinimumCoordinate(((TupleElementInterface) _tupleElements.get(coord)).getMinimumCoordinate());
			values[i].setMaximumCoordinate(((TupleElementInterface) _tupleElements.get(coord)).getMaximumCoordinate());
			_tupleElements.set(coord, values[i]);
			if (values[i] instanceof TupleElement) {
				((TupleElement) values[i]).setTuple(this);
			}
			coord++;
		}

		// Calculate the index of the tuple element
		calculateTupleElementIndex();
	}

	/**
	 * Recalculates the TupleElement indices, so that each index matches the element's position.
	 * 
	 * @throws OLAPException if an error occurs
	 */
	private void calculateTupleElementIndex() throws OLAPException {
		int Count = _tupleElements.size();
		// As in addElement, indices count from the top: with 3 elements, positions 0, 1 and 2 get
		// 0, 1 and 2.
		for (int i = 0; i < Count; i++) {
			((TupleElement) _tupleElements.get(i)).setTupleElementIndex(i);
		}
	}

	/**
	 * Returns the associated axis that corresponds to a particular tuple.
	 * 
	 * @return AxisInterface the <code>AxisInterface</code> object associated with the tuple
	 */
	public AxisInterface getAxis() throws OLAPException {
		return this._axis;
	}

	/**
	 * Sets the axis associated with a particular tuple.
	 * 
	 * @param axis the <code>AxisInterface</code> object that is associated with the tuple
	 * @throws OLAPException if an error occurs
	 */
	public void setAxis(AxisInterface axis) throws OLAPException {
		if (Util.unequal(axis, _axis)) {
			this._axis = axis;
		}
	}

	/**
	 * Returns the number of levels for a given presentation space.
	 * 
	 * @return int the number of levels described by a tuple element
	 * @throws OLAPException if an error occurs
	 */
	public int getTupleDepth() throws OLAPException {
		return this._tupleElements.size();
	}

	/** {@inheritDoc} */
	public String toString() {
		String result;
		try {
			// An OLAPException is turned into "N/A", so toString never throws it.
			result = StringUtils.toString(getElements(0, -1));
		} catch (OLAPException e) {
			result = "N/A";
		}
		return "(Tuple " + result + ")";

	}

	/**
	 * Output data to an ObjectOutput in order to store it in a file.
	 * 
	 * @param output The ObjectOutput to write data to.
	 * @exception IOException
	 */
	public void writeExternal(ObjectOutput output) throws IOException {

		// version - one byte to support writeExternal/readExternal version awareness
		output.writeByte(1);

		// Fields are read back in this order: version byte, index, element list. The axis is not
		// written, so a tuple read from a file returns null from getAxis until setAxis is called.
		output.writeInt(_tupleIndex);
		output.writeObject(_tupleElements);
	}

	/**
	 * Input data from a stored file. Data from an ObjectOutput is stored to a file the objects are read from this file
	 * using an ObjectInput.
	 * 
	 * @param input The ObjectInput to read data from.
	 * @exception ClassNotFoundException
	 * @exception IOException
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// version
		input.readByte();

		// The version byte is read and not checked.
		this._tupleIndex = input.readInt();
		// Replaces the list built by the constructor with the stored one.
		this._tupleElements = (ArrayList) input.readObject();
	}
}
