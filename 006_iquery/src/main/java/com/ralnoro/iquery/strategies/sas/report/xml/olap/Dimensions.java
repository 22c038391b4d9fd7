/*
 * Holds the dimensions of an OLAP result in XML form. read collects the Dimension children into a
 * map keyed by dimension name. write sorts the shared set of used dimensions by unique name and
 * writes one Dimension child for each.
 */
package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class
Dimensions extends AbstractDataElement
{

	public static final String
	NODE_NAME = "Dimensions";

	/**
	 * Keyed by Dimension.getName, so for duplicate names the last one read wins, and a Dimension
	 * without a name attribute is stored under a null key.
	 */
	private final HashMap<String, Dimension>
    _dimensionMap = new HashMap<String, Dimension>();

	private static final Logger
	_logger = LogManager.getLogger(Dimensions.class);

	public Dimension
	getDimension(final String name_)
	{
		return(_dimensionMap.get(name_));
	}

	private DimensionInterface[]
	getDimensions() throws OLAPException
	{
		// sort the used dimensions by unique name so the output order is stable
		List membersList = new ArrayList(_usedDimensionsSet);
		// Sorting a new list leaves _usedDimensionsSet as it was; for example, unique names
		// "[Time]" and "[Geo]" come out as [Geo] then [Time], following String.compareTo.
		Collections.sort(membersList,
			new Comparator()
			{
				@Override
				public int
				compare(Object o1, Object o2)
				{
					DimensionInterface dim1 = (DimensionInterface)o1;
					DimensionInterface dim2 = (DimensionInterface)o2;
					int greaterThan = 0;
					try
					{
						// If reading either unique name fails, the pair counts as equal, and
						// because Collections.sort is stable such pairs keep their order from the
						// set.
						greaterThan = dim1.getUniqueName().compareTo(dim2.getUniqueName());
					}
					catch	(	OLAPException olapException)
					{
						if (_logger.isEnabled(Level.ERROR))
						{ _logger.error(olapException.getLocalizedMessage(), olapException); }
					}

					return(greaterThan);
				}
			}
		);
		// The typed zero-length array makes toArray return a DimensionInterface[] sized to fit the
		// list.
		return((DimensionInterface[])membersList.toArray(new DimensionInterface[0]));
	}

	@Override
	public void
	read(final Node domNode_) throws ExecutionException
	{
		List<Dimension> dimensionList =
			readSubElements((Element)domNode_, Dimension.NODE_NAME, Dimension.class);
		for (Dimension dimension : dimensionList)
		{ _dimensionMap.put(dimension.getName(), dimension); }
	}

	@Override
	public void
	write(final Element element_) throws ExecutionException
	{
		try
		{
			DimensionInterface[] dimensions = getDimensions();
			for (DimensionInterface dimension : dimensions)
			{
				// Every used dimension gets a Dimension child, though Dimension.write may give it
				// no Hierarchy children.
				writeSubElement(element_, Dimension.NODE_NAME, Dimension.class, dimension,
					_olapDataSetInterface, _usedDimensionsSet, _usedLevelsSet, _usedMembersSet,
					_measureDocElements, _membersMap, _levelsMap);
			}
		}
		catch	(	OLAPException olapException)
		{
			if (_logger.isEnabled(Level.ERROR))
			{
				_logger.error(IQDataServicesResourceBundle.
				getStringResource("Dimensions.write.OLAPException.txt"), olapException);}
			throw(
				new ExecutionException(
				IQDataServicesResourceBundle.getMessageFormatter(
				"Dimensions.write.OLAPException.txt"), olapException));
		}
	}

}
