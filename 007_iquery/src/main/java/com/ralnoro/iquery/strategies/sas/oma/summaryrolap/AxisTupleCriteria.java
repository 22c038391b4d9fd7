/*
 * Turns a qualifier list into criteria for one axis tuple. The last element of the list must be a
 * data item, which becomes the measure; all earlier elements are criteria values, given as strings
 * or string expressions and stored as text. The axis role is the role the data selection gives the
 * measure. A value whose last bracketed part starts with "&T" or "&S" counts as a total or
 * subtotal. getNonTotalCriteriaValues drops those values, and makeRowColumnType and
 * getCategoriesWithNonTotalValueCriteria reach it through hasCriteriaExceptForTotalOrSubtotal.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.StringExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AxisTupleCriteria
{

	private List _criteriaValues;

	private Role _criteriaAxisRole;

	private ROLAPBuilderInformation _rolapInfo;

	private DataItem _measure;

	/**
	 * Throws GenerationException for an empty list too, because lastElement then returns null,
	 * which is not a DataItem. A one-element list yields no criteria values, because exceptLast
	 * returns an empty list.
	 */
	public AxisTupleCriteria(final ROLAPBuilderInformation rolapInfo, final List qualifiers) throws MetadataException, GenerationException
	{
		_rolapInfo = rolapInfo;
		final Object o = CollectionUtil.lastElement(qualifiers);
		if (!(o instanceof DataItem))
		{
			throw new GenerationException("Qualifier list must contain a data item as the last element. Last element is currently '" + o + "'");
		}
		_measure = (DataItem) o;
		_criteriaAxisRole = rolapInfo.getDataSelection().getResultItemRole(_measure);
		_criteriaValues = convertStringExpressions(CollectionUtil.exceptLast(qualifiers));
	}

	public Role getAxisRole()
	{
		return _criteriaAxisRole;
	}

	/**
	 * Returns a list of the normal 'non-total' criteria values.
	 */
	public List getNonTotalCriteriaValues()
	{
		final List list = new ArrayList();
		// The list is rebuilt on every call. The cast holds because the constructor stores only
		// String values.
		for (final Iterator iterator = _criteriaValues.listIterator(); iterator.hasNext();)
		{
			final String s = (String) iterator.next();
			if (!isSubtotalOrTotalCriteria(s))
			{
				list.add(s);
			}
		}
		return list;
	}

	/**
	 * Returns a bit mask over the category data items: a bit is set for items
	 * on the other axis and for items on the criteria axis that have a
	 * non-total criteria value.
	 */
	public int makeRowColumnType() throws MetadataException
	{
		final DataSelection dataSelection = _rolapInfo.getDataSelection();
		int i = 0;
		for (final Iterator iterator = _rolapInfo.getCategoryItems().iterator(); iterator.hasNext();)
		{
			final DataItem dataItem = (DataItem) iterator.next();
			final Role resultItemRole = dataSelection.getResultItemRole(dataItem);
			if (_criteriaAxisRole.equals(resultItemRole))
			{
				if (hasCriteriaExceptForTotalOrSubtotal(dataItem))
				{
					// The bits fill from the right and shift left for each later item, so the
					// first category ends on the highest bit. For example, with items on the other
					// axis, the criteria axis with criteria, and the criteria axis without: 1,
					// then binary 11 = 3, then 110 = 6.
					i = (i << 1) + 1;
				}
				else
				{
					i <<= 1;
				}
			}
			else
			{
				i = (i << 1) + 1;
			}
		}
		return i;
	}

	public List getCategoriesWithNonTotalValueCriteria() throws GenerationException, MetadataException
	{
		final List list = new ArrayList();
		// The column role reads axis information 0; any other role reads axis 1.
		final int i = Role.COLUMN.equals(_criteriaAxisRole) ? 0 : 1;
		for (final Iterator iterator = _rolapInfo.getAxisInformation(i).getCategoryDataItems().iterator(); iterator.hasNext();)
		{
			final DataItem dataItem = (DataItem) iterator.next();
			if (hasCriteriaExceptForTotalOrSubtotal(dataItem))
			{
				list.add(dataItem);
			}
		}
		return list;
	}

	public DataItem getMeasure()
	{
		return _measure;
	}

	/**
	 * Returns the index of the measure, the first data item, in a qualifier list, or -1 when the
	 * list holds no data item.
	 */
	public static int findMeasure(final List qualifiers)
	{
		for (int i = 0; i < qualifiers.size(); i++)
		{
			if (qualifiers.get(i) instanceof DataItem)
			{
				return i;
			}
		}
		return -1;
	}

	public static boolean isSubtotalOrTotalCriteria(final String s)
	{
		// Reads the text between the last "[" and the last "]". For example, "[A].[&T1]" gives
		// "&T1", which is true. A value with no brackets makes substring throw
		// StringIndexOutOfBoundsException.
		final String s1 = s.substring(s.lastIndexOf("[") + 1, s.lastIndexOf("]"));
		return s1.startsWith("&T") || s1.startsWith("&S");
	}

	private boolean hasCriteriaExceptForTotalOrSubtotal(final DataItem dataItem) throws MetadataException
	{
		final String resultSetID = dataItem.getResultSetID();
		for (final Iterator iterator = getNonTotalCriteriaValues().iterator(); iterator.hasNext();)
		{
			final String s = (String) iterator.next();
			// The item ID is taken as the characters from index 3 up to the first "]", so each
			// non-total value must carry three characters ahead of the ID.
			if (resultSetID.equals(s.substring(3, s.indexOf("]"))))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Strings pass through unchanged, and string expressions contribute their text. Any other
	 * element aborts with a GenerationException.
	 */
	private List convertStringExpressions(final Collection collection) throws MetadataException, GenerationException
	{
		final List list = new ArrayList();
		for (final Iterator iterator = collection.iterator(); iterator.hasNext();)
		{
			final Object next = iterator.next();
			if (next instanceof String)
			{
				list.add(next);
			}
			else if ((next instanceof StringExpression))
			{
				list.add(((StringExpression) next).getText());
			}
			else
			{
				throw new GenerationException(IQDataServicesResourceBundle
						.getStringResource("AxisBuildingAndSortingStep.initializeMeasureSortInfo.InvalidSortSpecification.txt"));
			}
		}
		return list;
	}
}
