/*
 * Converts grid cell values between a DOM "ValuesList" and a flat, row-major list of strings. read
 * walks the "Values" children, one per row, and collects the text of their "Value" children into
 * _cellValues. getFormattedCells and toString expose that list. write builds the XML from the
 * dataset: for each row-axis tuple it fetches that row's formatted cells as one contiguous range
 * and emits a "Values" element with one "Value" per column-axis tuple.
 */
package com.ralnoro.iquery.strategies.sas.report.xml.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ValuesList extends AbstractDataElement
{
	// ~ Static fields/initializers -------------------------------------------

	/**
	 * Node Name
	 */
	public static final String NODE_NAME = "ValuesList";

	// ~ Member variables -----------------------------------------------------

	// The Cell Values
	public List<String> _cellValues = null;

	/**
	 * The logger
	 */
	private static final Logger _logger = LogManager.getLogger(ValuesList.class);

	// ~ Methods --------------------------------------------------------------

	/**
	 * @return formatted values Cell array
	 */
	public String[] getFormattedCells()
	{
		// _cellValues stays null until read runs, so calling this first throws
		// NullPointerException.
		return _cellValues.toArray(new String[0]);
	}

	@Override
	public void read(Node domNode) throws ExecutionException
	{
		_cellValues = new ArrayList<String>();

		int columnValueCount = 0;

		List<Values> valuesList = AbstractDataElement.readSubElements(
				(Element) domNode,
				"Values", Values.class);

		if (valuesList.size() > 0)
		{
			// The first row's size sets the column count for every row. With no "Values" children
			// it stays 0 and nothing is collected.
			columnValueCount = valuesList.get(0).getValues().size();

		}

		if (_logger.isDebugEnabled())
		{
			_logger.debug("ColumnValueCount : " + columnValueCount); //$NON-NLS-1$

		}

		// Populate the complete set of cells
		for (Iterator iterator = valuesList.iterator(); iterator.hasNext();)
		{
			Values values = (Values) iterator.next();
			List<Value> valueList = values.getValues();

			// Longer rows are cut to the first row's width, and shorter rows add only what they
			// have. For example, rows of 3, 2 and 4 values give a count of 3 and add 3 + 2 + 3 = 8
			// cells.
			for (int i = 0; i < columnValueCount; i++)
			{
				if (valueList.size() > i)
				{
					Value value = valueList.get(i);
					_cellValues.add(value.getValue());
				}
			}
		}

		return;
	}

	@Override
	public String toString()
	{
		String[] values = getFormattedCells();

		StringBuffer output = new StringBuffer();

		output.append("Total Number of Values : "); //$NON-NLS-1$
		output.append(values.length);
		output.append("\n"); //$NON-NLS-1$

		for (String value : values)
		{
			output.append(value);
			output.append("\n"); //$NON-NLS-1$
		}

		return output.toString();
	}

	@Override
	public void write(Element element) throws ExecutionException
	{
		try
		{
			Document doc = element.getOwnerDocument();

			ResultSetMetadataInterface rsmd = _olapDataSetInterface.getResultSetMetadata();
			AxisInterface[] axes = rsmd.getAxes(0, -1);

			// Axis 0 supplies the columns and axis 1 the rows. A result set with fewer than two
			// axes throws ArrayIndexOutOfBoundsException here.
			AxisInterface colAxis = axes[0];
			AxisInterface rowAxis = axes[1];

			int columnCount = colAxis.getTupleCount();
			int rowCount = rowAxis.getTupleCount();

			// The valuesCount attribute records the number of rows, which is also the number of
			// "Values" elements, not the total number of cells.
			element.setAttribute("valuesCount", Integer.toString(rowCount)); //$NON-NLS-1$

			int cellPosition = 0;

			for (int row = 0; row < rowCount; row++)
			{
				Element valuesElm = doc.createElement("Values");
				element.appendChild(valuesElm);

				// This asks for positions cellPosition through cellPosition + columnCount - 1, one
				// row's worth. For example, with 4 columns, row 2 requests cells 8 to 11.
				String[] rowCells = _olapDataSetInterface.getFormattedCells(cellPosition, cellPosition + columnCount - 1);

				for (int col = 0; col < columnCount; col++)
				{
					Element valueElm = doc.createElement("Value");
					valuesElm.appendChild(valueElm);

					Text formattedValueText = doc.createTextNode(rowCells[col]);
					valueElm.appendChild(formattedValueText);
				}

				// Advancing by the row width keeps the flat cell index in row-major order,
				// matching the order that read rebuilds.
				cellPosition = cellPosition + columnCount;
			}
		}
		catch (OLAPException e)
		{
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR))
			{
				_logger.error(
						IQDataServicesResourceBundle.getStringResource("ValuesList.write.OLAPException.txt"), e); //$NON-NLS-1$
			}

			throw new ExecutionException(
					IQDataServicesResourceBundle.getMessageFormatter("ValuesList.write.OLAPException.txt"), e); //$NON-NLS-1$
		}

		return;
	}
}
