/*
 * Holds the axes of an OLAP result in XML form. read collects the Axis children into a map keyed
 * by axis type, and write emits one Axis child for each axis in the result-set metadata, sharing
 * this element's populated state with each child.
 */
package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class
Axes extends AbstractDataElement
{

	public static final String
	NODE_NAME = "Axes";

	/**
	 * Keyed by Axis.getType, so when two Axis elements have the same type, only the last one read
	 * is kept.
	 */
	private final Map<String, Axis>
    _axisMap = new HashMap<String, Axis>();

	private static final Logger
	_logger = LogManager.getLogger(Axes.class);


	public Axis
	getAxis(final String axisName_)
	{
		return(_axisMap.get(axisName_));
	}

	@Override
	public void
	read(final Node domNode_) throws ExecutionException
	{
		List<Axis> axisList =
			readSubElements((Element)domNode_, Axis.NODE_NAME, Axis.class);
		for (Axis axis : axisList)
		{ _axisMap.put(axis.getType(), axis); }
	}

	@Override
	public void
	write(final Element element_) throws ExecutionException
	{
		try
		{
			ResultSetMetadataInterface resultSetMetadataInterface =
				_olapDataSetInterface.getResultSetMetadata();
			// all axes, from the first through the last
			AxisInterface[] axes = 
				resultSetMetadataInterface.getAxes(0, -1);

			// Each axis object becomes the calling element of its Axis child, which works out the
			// type attribute from the axis number.
			for (AxisInterface axe : axes)
			{
				writeSubElement(element_, Axis.NODE_NAME, Axis.class, axe,
					_olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
					_measureDocElements, _membersMap, _levelsMap);
			}
		}
		catch	(	OLAPException olapException)
		{
			// Any metadata failure stops the whole write; it is logged and then rethrown as an
			// ExecutionException carrying the same message.
			MessageFormatter mf =
				IQDataServicesResourceBundle.
				getMessageFormatter("Axes.write.OLAPException.txt");
			_logger.error(mf.toString(), olapException);
			throw(new ExecutionException(mf, olapException));
		}

	}
}
