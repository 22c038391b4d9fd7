/*
 * Maps a "Tuples" element to a list of Tuple objects and back. read parses each child "Tuple"
 * element into the list. write ignores that list: it takes the tuples from the calling element,
 * which must be an axis, and appends one "Tuple" sub-element per tuple. The shared state inherited
 * from AbstractDataElement (dataset, used dimension, level and member sets, measure elements,
 * member and level maps) is handed to each Tuple writer. OLAP failures are logged and rethrown as
 * ExecutionException.
 */
package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Tuples extends AbstractDataElement
{
	// ~ Static fields/initializers -------------------------------------------

	/**
	 * Node Name
	 */
	public static final String NODE_NAME = "Tuples";

	// ~ Member variables -----------------------------------------------------

	// The list of Tuple Objects
	private List<Tuple> _tupleList = null;

	/**
	 * The logger
	 */
	private static final Logger _logger = LogManager.getLogger(Tuples.class);

	// ~ Methods --------------------------------------------------------------

	/**
	 * @return List of Tuples
	 */
	public List<Tuple> getTupleList()
	{
		return _tupleList;
	}

	/**
	 * Sets _tupleList.
	 * 
	 * @param tupleList The _tupleList to set.
	 */
	public void setTupleList(List<Tuple> tupleList)
	{
		this._tupleList = tupleList;
	}

	@Override
	public void read(Node domNode) throws ExecutionException
	{
		setTupleList(AbstractDataElement.readSubElements(
				(Element) domNode,
				"Tuple", Tuple.class));

		return;
	}

	@Override
	public void write(Element element) throws ExecutionException
	{
		try
		{
			// Precondition for write: _callingElement must be an AxisInterface, or this cast
			// throws ClassCastException before any output is written.
			AxisInterface axis = (AxisInterface) _callingElement;

			TupleInterface[] tuples = axis.getTuples(0, -1);

			for (int tuplesArrayElement = 0; tuplesArrayElement < tuples.length; tuplesArrayElement++)
			{
				// Tuples are written in array order. Each call receives the same set and map
				// instances, so every Tuple writer works against one shared collection of used
				// dimensions, levels and members.
				AbstractDataElement.writeSubElement(
						element,
						"Tuple", Tuple.class, tuples[tuplesArrayElement],
						_olapDataSetInterface,
						_usedDimensionsSet,
						_usedLevelsSet,
						_usedMembersSet,
						_measureDocElements,
						_membersMap,
						_levelsMap);
			}
		}
		catch (OLAPException e)
		{
			// The error is logged before wrapping, so it reaches the log even if a caller catches
			// the ExecutionException and carries on.
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
			{
				_logger.error(
						IQDataServicesResourceBundle.getStringResource("Tuples.write.OLAPException.txt"), e); //$NON-NLS-1$
			}

			throw new ExecutionException(
					IQDataServicesResourceBundle.getMessageFormatter("Tuples.write.OLAPException.txt"), e); //$NON-NLS-1$
		}

		return;
	}
}
