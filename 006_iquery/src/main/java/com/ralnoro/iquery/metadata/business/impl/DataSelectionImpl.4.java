package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("rawtypes")
public class DataSelectionImpl extends AbstractBusinessModel implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport, EffectiveObjectsCacheSupport
{

	private List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();

	/**
	 * Each value is an Object[] whose element at index 1 holds the List<DataItem> for that role,
	 * as read by getResultItems; it must be rebuilt whenever a selected item's role changes.
	 */
	private Map cachedSelectedItemsByRole = new HashMap();


	private List<FilterItem> filters = new ArrayList<FilterItem>();

	private static final Logger _logger = LogManager.getLogger(DataSelectionImpl.class);

	@SuppressWarnings("unchecked")
	@Override
	public <T extends BusinessRule> List<T> getEffectiveRules(@Nonnull Class<T> type)
	{
		List<T> returnList = new ArrayList<T>();
		BusinessModel businessModel = getBusinessModel();

		// For these three rule types only a single rule is returned: the last one defined on the
		// nearest model that defines any.
		if (Governing.class.isAssignableFrom(type) || DrillThroughToDetail.class.isAssignableFrom(type)
				|| RequiredDataSources.class.isAssignableFrom(type))
		{
			List<T> tmpList = businessModel.getObjects(false, type);

			// walk up the parent models until one of them defines a rule of this type
			BusinessModel parentModel = businessModel.getParentBusinessModel();
			// Starts with this query's own model and stops at the first model whose list is not
			// empty; if none has one, the returned list is empty.
			while(parentModel != null && tmpList.size() == 0)
			{
				businessModel = parentModel;
				tmpList = businessModel.getObjects(false, type);
				parentModel = businessModel.getParentBusinessModel();
			}

			int len = tmpList.size();
			if (len > 0)
			{
				// Takes the last entry; for example, a model defining three rules of the type
				// returns the third.
				returnList.add(tmpList.get(len-1));
			}
		}
		else
		{
			// All other rule types come straight from getObjects with the flag set to true.
			returnList = businessModel.getObjects(true, type);
		}

		return returnList;
	}

	@Override
	public Role getResultItemRole(DataItem dataItem) throws MetadataException
	{
		// A selected item yields its own role, an unselected effective result item yields HIDDEN,
		// and anything else yields null.
		Role returnValue = null;
		SelectedItem item = null;
		int indexOf = getIndexOfSelectedItemFor(dataItem);
		if (indexOf != -1)
			item = selectedItems.get(indexOf);
		if (item != null)
			returnValue = item.getRole();
		else if (getEffectiveResultItems().contains(dataItem))
			returnValue = Role.HIDDEN;
		return returnValue;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setResultItemRole(DataItem dataItem, Role role) throws MetadataException
	{
		if (dataItem == null)
		{
			throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplMapItemNull.txt")); //$NON-NLS-1$
		}

		// Support for the action is checked before looking the item up, so an unsupported query
		// fails even for an unknown item.
		if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM))
		{
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt")); //$NON-NLS-1$
		}

		SelectedItem selectedItem = null;

		int indexOf = getIndexOfSelectedItemFor(dataItem);
		if (indexOf != -1)
			selectedItem = selectedItems.get(indexOf);
		if (selectedItem != null)
		{
			selectedItem.setRole(role);
			// Without the rebuild, getResultItems would keep returning the item under its old
			// role.
			rebuildCachedItems();
		}
		else
		{
			// Only items already selected can take a role; this method never adds one.
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplDataItemNotResult.txt")); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<DataItem> getResultItems(Role withThisRole)
	{
		List<DataItem> results = null;
		Object[] selectedItemsWithRole = (Object[]) cachedSelectedItemsByRole.get(withThisRole);
		if (selectedItemsWithRole != null)
			results = ListUtils.newCOWList((List<DataItem>) selectedItemsWithRole[1]);
		else
			results = new ArrayList<DataItem>();
		return results;
	}

	private int getIndexOfSelectedItemFor(DataItem dataItem)
	{
		int index = -1;

		int numOfItems = selectedItems.size();
		// Stops at the first selected item whose data item equals the argument; -1 means none.
		// Every selected item must hold a non-null data item.
		for (int lIndex = 0; lIndex < numOfItems && index == -1; lIndex++)
		{
			SelectedItem item = selectedItems.get(lIndex);
			DataItem selectedDataItem = item.getItem();
			if (selectedDataItem.equals(dataItem))
				index = lIndex;
		}
		return index;
	}


	/**
	 * Returns the query's structure of data.
	 *
	 * @return the query's structure of data
	 */
	@Override
	public StructureOfData getInputStructure()
	{
		return super.getStructure();
	}

	/**
	 * Checks the filters of this query.
	 * <p>
	 * Filters that contain fractions of totals are reported. For OLAP data, the reasons why a filter's
	 * data items are unusable are reported, and a selected data item may have only one member or time filter.
	 *
	 * @param     reasons   the list of reasons to add relevant errors to.
	 * @param     inputStructure   the structure of data of this query.
	 */
	private void getReasonsFilterAssignmentsNotValid(List<Reason> reasons, StructureOfData inputStructure)
	{
		for (FilterItem filter : filters)
		{
			List<FractionOfTotalExpression> exprs = filter.getResources(FractionOfTotalExpression.class, 65535);
			for (FractionOfTotalExpression fote : exprs)
			{
				String filterText = filter.getIdentityString();
				// These texts are fallbacks for when the readable text cannot be built;
				// concatenation gives "null" instead of throwing for a null expression.
				String filterExpressionText = "" + filter.getExpression(); //$NON-NLS-1$
				String offendingFoTText = "" + fote; //$NON-NLS-1$
				try {
					filterExpressionText = StringExpressionUtil.getInstance().getReadableText(filter.getExpression());
				} catch (MetadataException e) {
					_logger.warn("MetadataException encountered getting StringExpression for FOT."); //$NON-NLS-1$
				}
				// One reason per fraction of total, so a filter holding two of them reports twice.
				Reason reason = new Reason(filter, 4, 112, "DataSelectionImpl.Filters.FractionOfTotal.fmt.txt", filterText, filterExpressionText, offendingFoTText); //$NON-NLS-1$
				reasons.add(reason);
			}
		}

		if (inputStructure.isOLAP())
		{
			IdentityList filterBySelectedItem = new IdentityList();
			for (FilterItem filter : filters)
			{
				boolean foundMatchingDataItem = false;
				List<DataItem> filterDataItems = filter.getDataItems(0);
				for (DataItem filterDataItem : filterDataItems)
				{
					List<Reason> dataItemReasons = filterDataItem.getReasonsUnusable();
					if (!dataItemReasons.isEmpty())
					{
						// An unusable data item contributes its own reasons and is not checked
						// further.
						reasons.addAll(dataItemReasons);
						continue;
					}

					// compare the base data items, not the references to them
					while (filterDataItem instanceof DataItemReference)
					{
						filterDataItem = ((DataItemReference) filterDataItem).getBaseDataItem();
					}

					List<SelectedItem> sItems = getSelectedItems();
					Iterator<SelectedItem> resultIterator = sItems.iterator();
					while (resultIterator.hasNext() && !foundMatchingDataItem)
					{
						SelectedItem resultItem = resultIterator.next();
						DataItem resultDataItem = resultItem.getItem();
						while (resultDataItem instanceof DataItemReference)
						{
							resultDataItem = ((DataItemReference) resultDataItem).getBaseDataItem();
						}
						// Base items are matched by reference after all reference layers are
						// removed on both sides.
						if (resultDataItem == filterDataItem)
						{
							foundMatchingDataItem = true;
						}
					}

					if (!foundMatchingDataItem)
					{
						continue;
					}

					// Only one member or time filter per selected data item
					ExpressionInterface filterExpression = filter.getExpression();
					// Business group member filters are not counted, so they may sit next to
					// another member or time filter on the same item.
					if ((filterExpression instanceof MemberFilterExpression && !(filterExpression instanceof BusinessGroupMemberFilterExpression))
							|| filterExpression instanceof TimeFilterFirstLastPeriodsExpression
							|| filterExpression instanceof TimeFilterNParallelPeriodsExpression
							|| filterExpression instanceof TimeFilterNPeriodsExpression
							|| filterExpression instanceof TimeRangeFilterExpression)
					{
						// The first qualifying filter on a base item is recorded, and each later
						// one adds its own reason. For example, three time filters on one item
						// give two reasons.
						if (!filterBySelectedItem.contains(filterDataItem))
						{
							filterBySelectedItem.add(filterDataItem);
						}
						else
						{
							Reason reason = new Reason(filterDataItem, 4, 232, "DataSelectionImplOneFilterPerDataItem.fmt.txt", filterDataItem.getLabel()); //$NON-NLS-1$
							reasons.add(reason);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks the datasource-specific requirements on item role assignments.
	 * <p>
	 * <b>Relational</b>
	 * <ul>
	 *   <li>Only the COLUMN, ROW, BACKGROUND and HIDDEN roles are supported.</li>
	 *   <li>Measures assigned to an active role other than HIDDEN must all be assigned to the same role.</li>
	 *   <li>If a ROW role is present, there <b>MUST</b> be a COLUMN role and a measure assigned to an output result role.</li>
	 * </ul>
	 * <b>OLAP</b>
	 * <ul>
	 *   <li>The PAGE role is not supported.</li>
	 *   <li>Only one item of a dimension other than the measure dimension can be used.</li>
	 *   <li>Measures must all be assigned to the same role, and only one of them can be in the BACKGROUND role.</li>
	 *   <li>There <b>MUST</b> be a COLUMN role if a ROW role is present.</li>
	 * </ul>
	 *
	 * @param     reasons   the list of reasons to add relevant errors to.
	 * @param     inputStructure   the structure of data of this query.
	 */
	private void getReasonsRoleAssignmentsNotValid(List<Reason> reasons, StructureOfData inputStructure)
	{

		List<SelectedItem> selectedItemsList = getSelectedItems();
		Iterator<SelectedItem> iterator = selectedItemsList.iterator();
		if (inputStructure.isRelational())
		{
			Role commonMeasureRole = null;
			int rowCount = 0;
			int columnCount = 0;

			while (iterator.hasNext())
			{
				SelectedItem selectedItem = iterator.next();
				Role role = selectedItem.getRole();
				DataItem dataItem = selectedItem.getItem();

				boolean isMeasure = (dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE);
				// Only aggregate-usage items with a non-null, active role take part in the common
				// measure role check.
				boolean testForMeasureRoleDiff = (isMeasure && (role != null) && (Role.isInactiveRole(this, role) == false));

				// Check that the role is supported
				if ((role != null) && (role != Role.COLUMN) && (role != Role.ROW) && (role != Role.BACKGROUND) && (role != Role.HIDDEN))
				{
					Reason reason = new Reason(selectedItem.getItem(), 3, 10, "BusinessQueryImplRoleError.txt"); //$NON-NLS-1$
					reasons.add(reason);
				}
				// All measures must share one role
				else if (testForMeasureRoleDiff && (role != null))
				{
					// A HIDDEN or unset common role is replaced by the next active measure role.
					// For example, measures HIDDEN, COLUMN, ROW set the common role to HIDDEN,
					// then COLUMN, and then report ROW.
					if ((commonMeasureRole == Role.HIDDEN) || (commonMeasureRole == null))
					{
						commonMeasureRole = role;
					}
					else if ((role != Role.HIDDEN) && (role != commonMeasureRole))
					{
						Reason reason = new Reason(dataItem, 3, 11,
								"BusinessQueryImplRoleToRoleError.txt", (Object[])null); //$NON-NLS-1$
						reasons.add(reason);
					}
				}

				// Make sure there is a column role if there is a row role
				if (role == Role.COLUMN)
				{
					columnCount++;
				}
				else if (role == Role.ROW)
				{
					rowCount++;
				}
			}

			// An item with neither role set and no measure produces no reason.
			if (rowCount > 0)
			{
				if (columnCount == 0) // are we missing a column?
				{
					Reason reason = new Reason(null, 3, 17, "BusinessQueryImplRoleOrderError.txt", (Object[])null); //$NON-NLS-1$
					reasons.add(reason);
				}

				// With a ROW role, the shared measure role must also be an output result role, not
				// just present.
				if ((commonMeasureRole == null) || (Role.isOutputResultRole(this, commonMeasureRole) == false)) // are we missing a measure?
				{
					Reason reason = new Reason(null, 3, 204, "DataSelectionImpl.NoROLAPMeasure.txt", (Object[])null); //$NON-NLS-1$
					reasons.add(reason);
				}
			}
		}
		else if (inputStructure.isOLAP())
		{
			DataItem dataItem = null;
			Role role = null;
			String dimensionName = null;
			boolean inMeasureDimension = false;
			Map<String, Role> dimensionMap = new HashMap<String, Role>();
			Map<String, DataItemsReasonsHolder> dataItemDimMap = new HashMap<String, DataItemsReasonsHolder>();
			try
			{
				// If building the map fails, the warning is logged and the empty map created above
				// is used instead.
				dataItemDimMap = getDataItemDimMap(selectedItemsList);
			}
			catch (final MetadataException e1)
			{
				if (_logger.isEnabled(Level.WARN))
				{
					_logger.warn(e1.getLocalizedMessage(), e1);
				}
			}

			int columnCount = 0;
			int rowCount = 0;
			while (iterator.hasNext())
			{
				SelectedItem selectedItem = iterator.next();
				dataItem = selectedItem.getItem();
				role = selectedItem.getRole();


				if (role == Role.COLUMN)
				{
					columnCount++;
				}
				else if (role == Role.ROW)
				{
					rowCount++;
				}
				else if (role == Role.PAGE)
				{
					// The PAGE role is not supported here
					Reason reason = new Reason(dataItem, 3, 97, "BusinessQueryImplPageRoleError.txt", (Object[])null); //$NON-NLS-1$
					reasons.add(reason);
				}

				try
				{
					dimensionName = BusinessQueryOLAPUtil.getDimensionName(this, dataItem);
					inMeasureDimension = BusinessQueryOLAPUtil.isInMeasureDimension(this, dataItem);

					// Check that the items assigned to each dimension are on the correct axis.
					// If items in the same dimension are on different axis, report an error
					if (dimensionMap.containsKey(dimensionName))
					{
						// In a non-measure dimension any second item is an error, whatever its
						// role. The continue also skips the map update below, so the dimension
						// keeps the first item's role.
						if (!inMeasureDimension)
						{
							// Each sub-reason is raised at most once per dimension. For example,
							// three items of one dimension give a single reason 12 whose text
							// lists all three labels.
							boolean isReasonCreated = isReasonCreated(dataItem, dimensionName, 12, dataItemDimMap);

							if(!isReasonCreated)
							{
								String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
								Reason reason = new Reason(dataItem, 3, 12, "BusinessQueryImplRoleMeasureError.fmt.txt", itemLabels); //$NON-NLS-1$
								reasons.add(reason);
								addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
							}
							continue;	// next iteration
						}

						Role existingRole = dimensionMap.get(dimensionName);
						// Only 1 measure per query can be in the Background
						if ((existingRole == Role.BACKGROUND) || (role == Role.BACKGROUND))
						{
							if ((role != Role.HIDDEN) )
							{
								boolean isReasonCreated = isReasonCreated(dataItem, dimensionName, 14, dataItemDimMap);
								if(!isReasonCreated)
								{
									String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
									Reason reason = new Reason(dataItem, 3, 14, "BusinessQueryImplRoleOneMeasureError.fmt.txt", itemLabels); //$NON-NLS-1$
									reasons.add(reason);
									addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
								}
							}
						}
						// A measure cannot be on 2 different roles if both are not Hidden.
						if (((role != null) || (existingRole != null)) && (role != Role.HIDDEN) && (role != existingRole))
						{
								boolean isReasonCreated = isReasonCreated(dataItem, dimensionName, 11, dataItemDimMap);
								if(!isReasonCreated)
								{
									String itemLabels = getDataItemLabels(dimensionName, dataItemDimMap);
									Reason reason = new Reason(dataItem, 3, 11, "BusinessQueryImplRoleToRoleError.fmt.txt", itemLabels); //$NON-NLS-1$
									reasons.add(reason);
									addReasonToMap(reason, dataItem, dimensionName, dataItemDimMap);
								}
						}
						// Fills in a role for a dimension whose first item had none.
						if ((role != null) && (existingRole == null))
							dimensionMap.put(dimensionName, role);
					}
				}
				catch (MetadataException e)
				{
					// A lookup failure becomes a reason with sub-reason 0, and checking moves on
					// to the next item.
					Reason reason = new Reason(dataItem, 3, 0, e);
					reasons.add(reason);
				}

				// Add the DataItem and Role to the map so that we can compare roles of items in the same dimension
				if (role != Role.HIDDEN)
				{
					dimensionMap.put(dimensionName, role);
				}
			}

			// Unlike the relational check, OLAP does not also require a measure in an output
			// result role.
			if ((rowCount > 0) && (columnCount == 0)) // are we missing a column?
			{
				Reason reason = new Reason(null, 3, 17, "BusinessQueryImplRoleOrderError.txt", (Object[])null); //$NON-NLS-1$
				reasons.add(reason);
			}
		}
	}

	/**
	 * Joins the labels of every item in the dimension, not only the offending one. For example,
	 * items A, B and C give "A, B, C".
	 */
	private String getDataItemLabels(String dimensionName, Map<String, DataItemsReasonsHolder> dataItemDimMap)
	{
		StringBuffer sb = new StringBuffer();
		Iterator<DataItem> iter;
		DataItemsReasonsHolder drh = dataItemDimMap.get(dimensionName);
		List<DataItem> dataItems = drh.getDataItems();
		for(iter=dataItems.iterator(); iter.hasNext();)
		{
			DataItem item = iter.next();

			sb.append(iter.hasNext() ? item.getLabel() + ", " : item.getLabel()); //$NON-NLS-1$
		}
		return sb.toString();
	}

	private void addReasonToMap(Reason reason, DataItem dataItem, String dimensionName, Map<String, DataItemsReasonsHolder> dataItemDimMap)
	{
		//also need to update the Reason in the DataItemsReasonsHolder object
		DataItemsReasonsHolder drh = dataItemDimMap.get(dimensionName);
		List<Reason> reasonList = drh.getReasons();
		reasonList.add(reason);
	}

	/**
	 * True only when this item is recorded under the dimension and a reason with the same
	 * sub-reason already exists there.
	 */
	private boolean isReasonCreated(DataItem dataItem, String dimensionName, int subReason, Map<String, DataItemsReasonsHolder> dataItemDimMap)
	{
		boolean isReasonCreated = false;
		Iterator<Reason> iter;
		if (dataItemDimMap.containsKey(dimensionName))
		{
			//verify that the same subReason hasn't been created for another DataItem in the same dimension

			DataItemsReasonsHolder drh = dataItemDimMap.get(dimensionName);
			List<DataItem> dataItems = drh.getDataItems();
			List<Reason> reasons = drh.getReasons();
			if (dataItems.contains(dataItem))
			{
				for(iter = reasons.iterator(); iter.hasNext();)
				{
					Reason reason = iter.next();
					if (subReason == reason.getSubReason())
					{
						isReasonCreated = true;
						break;
					}
				}
			}
		}
		return isReasonCreated;
	}

	//key is the name of the dimension
	//value is a list of DataItems in the same dimension
	private Map<String, DataItemsReasonsHolder> getDataItemDimMap(List<? extends SelectedItem> selectedItemsList) throws MetadataException
	{
		// Groups selected items by dimension name in selection order; the dimension name is taken
		// from each item's own business model.
		Map<String, DataItemsReasonsHolder> dataItemDimMap = new HashMap<String, DataItemsReasonsHolder>();
		for (SelectedItem selectedItem : selectedItemsList)
		{
			DataItem dataItem = selectedItem.getItem();
			String dimName = BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem);
			if (dataItemDimMap.containsKey(dimName))
			{
				DataItemsReasonsHolder drh = dataItemDimMap.get(dimName);
				List<DataItem> dataItems = drh.getDataItems();
				dataItems.add(dataItem);
			}
			else
			{
				// this is the first item for the dimension
				DataItemsReasonsHolder drh = new DataItemsReasonsHolder(); // returns an empty set of lists
				List<DataItem> dataItems = drh.getDataItems();
				dataItems.add(dataItem);
				dataItemDimMap.put(dimName, drh);
			}
		}
		return dataItemDimMap;
	}

	/**
	 * Per dimension, holds the selected data items and the reasons already raised for it, so each
	 * sub-reason is reported only once per dimension.
	 */
	private static class DataItemsReasonsHolder
	{
		ArrayList<DataItem> _dataItems = new ArrayList<DataItem>();
		List<Reason> _reasons = new ArrayList<Reason>();

		public DataItemsReasonsHolder()
		{
		}

		private List<DataItem> getDataItems()
		{
			return _dataItems;
		}

		private List<Reason> getReasons()
		{
			return _reasons;
		}
	}

	/**
	 * Checks the fractions of totals used by the selected items of a relational query.
	 * <p>
	 * If a ROW role is present, a fraction of total of a data item requires that data item to be a
	 * result item with a role assigned. Otherwise only fractions of grand totals are allowed.
	 *
	 * @param     reasons   the list of reasons to add relevant errors to.
	 * @param     inputStructure   the structure of data of this query.
	 */
	private void getReasonsFractionOfTotalsNotValid(List<Reason> reasons, StructureOfData inputStructure)
	{
		List<DataItem> resultItemsList = getResultItems();
		List<SelectedItem> selectedItemsList = getSelectedItems();
		Iterator<SelectedItem> iterator = selectedItemsList.iterator();
		if (inputStructure.isRelational())
		{
			boolean isRolap = false;
			Map<SelectedItem, List<FractionOfTotalExpression>> fractionOfTotalItems = null;

			// collect the fraction of total items, and see if we have a rolap here
			while (iterator.hasNext())
			{
				SelectedItem selectedItem = iterator.next();
				Role role = selectedItem.getRole();
				// The ROW role is detected across all selected items before any denominator is
				// checked, which is why collecting and checking are two passes; a ROW item after a
				// fraction of total still changes the rules for it.
				if ((role == Role.ROW) && (! isRolap))
				{
					isRolap = true;
				}

				// Items in the BACKGROUND role or in inactive roles are not checked for fractions
				// of totals.
				if (! (role == Role.BACKGROUND || Role.isInactiveRole(this, role)))
				{
					DataItem dataItem = selectedItem.getItem();
					List<FractionOfTotalExpression> foteList = getFractionOfTotalItems(dataItem);
					if (foteList != null)
					{
						if (fractionOfTotalItems == null)
						{
							// Created only when a fraction of total is found, so the second pass
							// is skipped entirely when none exist. Being a HashMap, reasons come
							// out in hash order, not selection order.
							fractionOfTotalItems  = new HashMap<SelectedItem, List<FractionOfTotalExpression>>();
						}
						fractionOfTotalItems.put(selectedItem, foteList);
					}
				}
			}

			// check the denominators of the collected fraction of total items
			if (fractionOfTotalItems != null)
			{
				for(Map.Entry<SelectedItem, List<FractionOfTotalExpression>> entry : fractionOfTotalItems.entrySet())
				{
					SelectedItem foteSelectedItem = entry.getKey();
					DataItem dataItem = foteSelectedItem.getItem();
					List<FractionOfTotalExpression> foteList = entry.getValue();

					String dataitemText = dataItem.getIdentityString();
					String expressionText = null;
					try {
						expressionText = StringExpressionUtil.getInstance().getReadableText(dataItem.getExpression());
					} catch (MetadataException e) {
						expressionText = "" + dataItem.getExpression(); //$NON-NLS-1$
					}

					for(Iterator<FractionOfTotalExpression> iter2 = foteList.iterator(); iter2.hasNext();)
					{
						FractionOfTotalExpression fote = iter2.next();
						DataItem denominator = fote.getDenominator();
						int denominatorType = fote.getDenominatorType();

						if (isRolap)
						{
							// the denominator data item must be a result item with a role assigned
							if (denominatorType == 0)
							{
								if (denominator != null)
								{
									// A denominator that is not a result item is reported with a
									// different first argument (8) from the no-role case (3).
									if (resultItemsList.contains(denominator))
									{
										Role denRole = getSelectedItemRole(selectedItems, denominator);
										if (denRole == null)
										{
											String offendingFoTText = denominator.getIdentityString();
											Reason reason = new Reason(dataItem, 3, 111, "DataSelectionImpl.FractionOfTotal.NoRoleAssigned.fmt.txt",  dataitemText, expressionText, offendingFoTText);  //$NON-NLS-1$
											reasons.add(reason);
										}
									}
									else
									{
										String offendingFoTText = denominator.getIdentityString();
										Reason reason = new Reason(dataItem, 8, 111, "DataSelectionImpl.FractionOfTotal.MissingDependency.fmt.txt", dataitemText, expressionText, offendingFoTText); //$NON-NLS-1$
										reasons.add(reason);
									}
								}
							}
						}
						else
						{
							// Without a ROW role, every denominator type other than 1 is reported,
							// whatever the denominator item is.
							if (denominatorType != 1)
							{
								// without a ROW role only fractions of grand totals are allowed
								Reason reason = new Reason(dataItem, 3, 111, "DataSelectionImpl.FractionOfTotal.OnlyFractionOfGrandTotalsAllowed.fmt.txt", dataitemText, expressionText);  //$NON-NLS-1$
								reasons.add(reason);
							}
						}
					}
				}
			}
		}
	}

}
