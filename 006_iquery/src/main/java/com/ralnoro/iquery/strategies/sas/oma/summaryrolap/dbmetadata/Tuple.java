package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents a Tuple in a multi-dimensional dataset's axes.
 * <p>
 * A <code>Tuple</code> represents a member of an axis. Each tuple contains an
 * ordered list of <code>TupleElement</code>'s.
 * </p>
 */
public class Tuple implements TupleInterface, Externalizable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Index of the tuple in this axis
	 */
	private int _tupleIndex;

	/**
	 * Reference to the axis this tuple is a part of
	 */
	private AxisInterface _axis;

	/**
	 * List of elements which represent this tuple.
	 */
	private ArrayList<TupleElementInterface> _tupleElements = new ArrayList<TupleElementInterface>(3);

	/**
	 * Default constructor
	 */
	public Tuple() throws OLAPException
	{
		// Externalizable needs this public no-argument constructor to rebuild a tuple before
		// readExternal fills it in.
		this(null);
	}

	/**
	 * Creates a tuple with the specified tuple elements.
	 * 
	 * @param tupleElements
	 *        Array of <code>TupleElement</code> objects which make up this tuple.
	 */
	public Tuple(TupleElementInterface[] tupleElements) throws OLAPException
	{
		// A null array gives an empty tuple, and an index of -1 marks a tuple that has no position
		// in an axis yet.
		if (tupleElements != null)
		{
			for (int i = 0; i < tupleElements.length; i++)
			{
				this.addElement(tupleElements[i]);
			}
		}
		_tupleIndex = -1;
	}

	/**
	 * Gets the index of this tuple in the axis it belongs.
	 * 
	 * @return index of this tuple in the axis
	 */
	@Override
	public int getTupleIndex() throws OLAPException
	{
		return _tupleIndex;
	}

	/**
	 * Sets the index of this tuple in the axis.
	 * 
	 * @param tupleOrdinal
	 *        set the index of this tuple in the axis to be the specified value
	 */
	void setTupleIndex(int tupleOrdinal) throws OLAPException
	{
		_tupleIndex = tupleOrdinal;
	}

	/**
	 * Gets the tuple element at the specified index in this tuple. The method {@link #getElements(int, int)} 
	 * can be used to get an array of sequential tuple elements.
	 * 
	 * @param index
	 *        index of the tuple element to get
	 * @return the tuple element
	 * @throws OLAPException
	 *         if the index is out of range.
	 */
	@Override
	public TupleElementInterface getElement(int index) throws OLAPException
	{

		if (index >= 0 && index < this.getTupleDepth())
		{
			return (_tupleElements.get(index));
		}
		else
		{
			throw new OLAPException( new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("Tuple.invalidIndex.txt")));
		}

	}

	/**
	 * Returns an array of consecutive tuple elements starting from the specified index in this order. 
	 * The number of items returned in the array is indicated by the elementCount parameter.
	 * If the elementCount parameter is -1, then all the remaining tuple elements are returned to the end of the tuple.
	 * <pre><code>
	 * <i>Tuple tuple;</i>
	 * <i>TupleElementInterface[] elements;</i>
	 * 
	 * elements = tuple.getElements(1, 1);  //gets the tuple element at order 1 in the tuple.
	 * elements = tuple.getElements(1, -1); //gets the tuple elements starting from order 1 until the end of the tuple.
	 * </code></pre>
	 * 
	 * @param startIndex
	 *        the order of the first tuple element to return.
	 * @param elementCount
	 *        Number of tuple elements to return starting from the specified order in the tuple. If -1 is specified, then
	 *        items from startIndex to the end of the tuple are returned.
	 * @return an array of the tuple elements.
	 * @throws OLAPException
	 *         if the requested range is out of bounds.
	 */
	@Override
	public @Nonnull TupleElementInterface[] getElements(int startIndex, int elementCount) throws OLAPException
	{

		int tupleDepth = this.getTupleDepth();
		// A count of -1 runs to the end. For depth 3, (1, -1) gives the range [1, 3), which is two
		// elements. (3, 0) is accepted and returns an empty array.
		int endingIndex = elementCount == -1 ? tupleDepth : startIndex + elementCount;
		if (startIndex >= 0 && startIndex <= tupleDepth && endingIndex >= 0 && endingIndex <= tupleDepth)
		{
			List<TupleElementInterface> values = _tupleElements.subList(startIndex, endingIndex);
			// The sub-list view is copied into a new array, so changes to the returned array do
			// not touch this tuple.
			return values.toArray(new TupleElementInterface[0]);

		}
		else
		{
			throw new OLAPException( new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("Tuple.invalidIndex.txt")));
		}

	}

	/**
	 * Adds an element to the end of this tuple.
	 * 
	 * @param element
	 *        element to add to the end of this tuple
	 * @throws OLAPException
	 *         if the element cannot be added.
	 */
	public void addElement(TupleElementInterface element) throws OLAPException
	{
		this.addElement(-1, element);
	}

	/**
	 * Adds the specified element to this tuple at the specified order.
	 * 
	 * @param index
	 *        order to insert the specified element at. If order is -1, then the element is inserted
	 *        at the end of the tuple.
	 * @param element
	 *        element to insert at the specified order
	 * @throws OLAPException
	 *         if the index is out of range.
	 */
	public void addElement(int index, TupleElementInterface element) throws OLAPException
	{

		// -1 is turned into the current depth, so it always appends. Any other negative value is
		// rejected.
		if (index == -1)
			index = this.getTupleDepth();

		if (index <= this.getTupleDepth() && index >= 0)
		{
			// The element is already in the list before the cast. An element of another type
			// stays added and a ClassCastException is thrown. All elements, this one included,
			// are then renumbered to match their positions.
			_tupleElements.add(index, element);
			((TupleElement) element).setTuple(this);
			calculateTupleElementIndex();

		}
		else
		{
			throw new OLAPException( new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("Tuple.invalidIndex.txt")));
		}

	}

	/**
	 * Replaces tuple elements starting from the specified index with the specified values.
	 * This method does not shift any tuple elements. Each new element takes over the minimum and
	 * maximum coordinates of the element it replaces, and the element indexes are recalculated afterwards.
	 * 
	 * @param startIndex
	 *        a 0 based index with the elements from the startIndex of the tuple being replaced with the new elements.
	 * @param endIndex
	 *        upper bound that is checked against the start index and the tuple depth
	 * @param tupleElements
	 *        an array of new tuple elements which replace elements starting at startIndex.
	 * @throws OLAPException
	 *         if the array is null or the indexes are out of range.
	 */
	public void setElements(int startIndex, int endIndex, TupleElementInterface[] tupleElements) throws OLAPException
	{

		// The array length alone sets how many elements are replaced; endIndex is only checked
		// against the bounds. An empty tuple always fails because startIndex must be below the
		// depth. An empty array passes the check and only renumbers the elements.
		if (tupleElements != null && startIndex >= 0 && startIndex < this.getTupleDepth() && endIndex >= startIndex && (endIndex <= this.getTupleDepth()))
		{
			int j = startIndex;
			//loop through tupleElements array and set the relevant elements.
			for (int i = 0; i < tupleElements.length; i++)
			{
				// The coordinates must be read from the element at j before the set below
				// overwrites it.
				tupleElements[i].setMinimumCoordinate(_tupleElements.get(j).getMinimumCoordinate());
				tupleElements[i].setMaximumCoordinate(_tupleElements.get(j).getMaximumCoordinate());
				_tupleElements.set(j, tupleElements[i]);
				// Only TupleElement instances get their back-reference, but the renumbering later
				// casts every element to TupleElement.
				if (tupleElements[i] instanceof TupleElement)
				{
					((TupleElement) tupleElements[i]).setTuple(this);
				}
				j++;
			}
			calculateTupleElementIndex();
		}
		else
		{
			throw new OLAPException( new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("Tuple.invalidIndex.txt")));
		}
	}

	/**
	 * Renumbers the tuple elements so that each element's index matches its position.
	 */
	private void calculateTupleElementIndex() throws OLAPException
	{
		// The numbering follows the positions, so the first element gets index 0. With 3
		// elements the indexes become 0, 1, 2, matching addElement and getElement.
		int cnt = _tupleElements.size();
		for (int i = 0; i < cnt; i++)
		{
			Object object = _tupleElements.get(i);
			TupleElement tupleElement = (TupleElement) object;
			tupleElement.setTupleElementIndex(i);
		}
	}

	/**
	 * Returns the axis this tuple is a member of.
	 */
	@Override
	public AxisInterface getAxis() throws OLAPException
	{
		return _axis;
	}

	/**
	 * Sets the axis object which this tuple is a part of.
	 * 
	 * @param axis
	 *        the axis that this tuple is <i>part of</i>.
	 */
	public void setAxis(AxisInterface axis) throws OLAPException
	{
		if (Util.unequal(axis, _axis))
		{
			_axis = axis;
		}
	}

	/**
	 * Returns the number of tuple elements which make up this tuple.
	 */
	@Override
	public int getTupleDepth() throws OLAPException
	{
		return _tupleElements.size();
	}

	/**
	 * Overridden toString method.
	 * 
	 * @return Returns the name of this tuple, which corresponds to the names of the tuple elements
	 *         that compose the tuple.
	 */
	@Override
	public String toString()
	{
		//makes a toString call on each element.
		TupleElementInterface[] tupleElements;
		String elementsString;
		try
		{
			// A range of (0, -1) is always within bounds, so the catch only covers the declared
			// exception.
			tupleElements = getElements(0, -1);
			elementsString = Arrays.toString(tupleElements);
		}
		catch (OLAPException e)
		{
			elementsString = "N/A";
		}
		return "(Tuple " + elementsString + ")";
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The version byte and the field order must match readExternal. The axis is not written,
		// so a read tuple has no axis until setAxis is called.
		out.writeByte(1); // version
		out.writeInt(_tupleIndex);
		out.writeObject(_tupleElements);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The version byte is read so the stream stays aligned, but its value is not checked.
		in.readByte(); // version
		_tupleIndex = in.readInt();
		_tupleElements = (ArrayList<TupleElementInterface>) in.readObject();
	}
}
