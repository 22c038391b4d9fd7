/*
 * Converts one OLAP axis between XML and objects. read takes the type attribute, with a fallback
 * to the column axis, and loads the tuples from the first Tuples element below it. write maps the
 * calling axis's number to a type name and passes the tuples on to a Tuples child.
 */
package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class
Axis extends AbstractDataElement
{

	public static final String
	NODE_NAME = "Axis";

	public static final String
	COLUMN_AXIS = "ColumnAxis";

	public static final String 
	ROW_AXIS = "RowAxis";

	public static final String
	SLICE_AXIS = "SliceAxis";

	private String
	_type = null;

	private List<Tuple>
	_tupleList = null;

	private static final Logger
	_logger = LogManager.getLogger(Axis.class);

    public String
    getType()
	{ return(_type); }

    public void
    setType(final String type_)
	{ _type = type_; }

	public List<Tuple>
	getTuples()
		{ return(_tupleList); }

	public void
	setTuples(final List<Tuple> tuples_)
		{ _tupleList = tuples_; }

	@Override
	public void
	read(final Node domNode_) throws ExecutionException
	{
		Map<String, String> attributeMap = readNodeAttributes(domNode_);
		String
		attributeNameType	= attributeMap.get(ATTRIBUTE_NAME_TYPE);

		if (_logger.isDebugEnabled())
		{ _logger.debug("Axis type=" + attributeNameType); }

		// A missing or empty type attribute is taken to mean the column axis, so an Axis element
		// written without a type reads back as ColumnAxis.
		if ((attributeNameType == null) || (attributeNameType.length() == 0))
		{
			attributeNameType = COLUMN_AXIS;
			if (_logger.isDebugEnabled())
			{ _logger.debug("change to=" + attributeNameType); }
		}
		setType(attributeNameType);

		// The first Tuples element anywhere below this node supplies the tuple list.
		Tuples tuples = readSubElement((Element)domNode_, "Tuples", Tuples.class);
		setTuples(tuples.getTupleList());
	}

	@Override
	public void
	write(final Element element_) throws ExecutionException
	{
		try
		{
			AxisInterface axis = (AxisInterface)_callingElement;
        	int axisNumber = axis.getAxisNumber();
        	String axisType = null;

			// Axis numbers map as follows: -1 to SliceAxis, 0 to ColumnAxis and 1 to RowAxis. For
			// example, an axis numbered 1 is written with type="RowAxis". Any other number is
			// logged and thrown as an OLAPException, which the catch below turns into an
			// ExecutionException.
			switch (axisNumber) {
				case -1 :
				axisType = SLICE_AXIS;
				break;

				case 0 :
				axisType = COLUMN_AXIS;
				break;

				case 1 :
				axisType = ROW_AXIS;
				break;

				default :
				if (_logger.isEnabled(Level.ERROR))
				{
					_logger.error(IQDataServicesResourceBundle.getMessageString(
					"Axis.write.Default.fmt.txt",
					Integer.valueOf(axisNumber).toString(), axis.toString()));
				}
				throw(new OLAPException(
				IQDataServicesResourceBundle.getMessageString(
				"Axis.write.Default.fmt.txt",
				Integer.valueOf(axisNumber).toString(), axis.toString())));
			}
			if (_logger.isDebugEnabled())
			{ _logger.debug("Axis Type : " +  axisType); }
			// The type attribute is set before the Tuples child is written, and the same axis
			// object becomes that child's calling element.
			element_.setAttribute(ATTRIBUTE_NAME_TYPE, axisType);
			writeSubElement(element_, "Tuples", Tuples.class, axis,
				_olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
				_measureDocElements, _membersMap, _levelsMap);
		}
		catch	(	OLAPException olapException)
		{
			MessageFormatter mf =
			IQDataServicesResourceBundle.getMessageFormatter("Axes.write.OLAPException.txt");
			if (_logger.isEnabled(Level.ERROR))
			{ _logger.error(mf, olapException); }
			throw(new ExecutionException(mf, olapException));
		}
	}

}
