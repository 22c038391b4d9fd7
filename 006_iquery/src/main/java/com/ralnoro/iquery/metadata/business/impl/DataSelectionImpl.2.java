package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds per-axis sort criteria, sort directions, totaling types and total labels, plus total
 * location, total mode and boolean query properties. Throughout, a null Role is handled exactly
 * like Role.COLUMN.
 */
public class DataSelectionImpl extends AbstractBusinessModel implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport, EffectiveObjectsCacheSupport {

//	--------------------------------------------------------------------------------
//	Local Data Members
//	--------------------------------------------------------------------------------
    
	private QueryProperties queryProperties = new QueryProperties();

	//	The dataitems that were used for sorting along each axis
	private List sortRowCriteria 		= new ArrayList();
	private List sortColumnCriteria 	= new ArrayList();

	//  The direction of the sort on each axis
	private BusinessQueryActionType sortRowDirection 	= BusinessQueryActionType.SORT_NONE;
	private BusinessQueryActionType sortColumnDirection = BusinessQueryActionType.SORT_NONE;

	private BusinessQueryTotalLocationType totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
	/**
	 * Defaults are bottom/right placement and VISUAL_VALUES mode. The null reset in
	 * setTotalLocation uses the same default placement.
	 */
	private BusinessQueryTotalModeType totalMode = BusinessQueryTotalModeType.VISUAL_VALUES;

	// The label to use on "grand" and "sub" total dimensions to identify the value
	private String grandTotalRowLabel;
	/**
	 * A null label means the default message text is used when the label is read.
	 */
	private String grandTotalColumnLabel;
	private String subTotalRowLabel;
	private String subTotalColumnLabel;

	//	The type of total on each axis
	private TotalingType totalRowType 	  = TotalingType.TOTAL_NONE;
	private TotalingType totalColumnType 	= TotalingType.TOTAL_NONE;

	 //  Indicates whether axis values (dimensions values) are to be coalesced.
  private boolean coalescedIndicator = true;

	private static final Logger _logger = LogManager.getLogger(DataSelectionImpl.class);


	/**
	 * This method maps the virtual sort order onto the nearest equivalent result item
	 * If a result item is not found to map on to the virtual item then the virtual item is ignored
	 * Any remaining result items that have a sort direction are appended to the effective sort order
	 *
	 * @param virtualSortOrder the virtual sort order from the original query
	 * @return the sort order for the effective query
	 */
	protected List<DataItem> getEffectiveSortOrderPrecedence( List<? extends DataItem> virtualSortOrder ){

		if (_logger.isDebugEnabled()){
			_logger.debug("<< DataSelectionImpl.getEffectiveSortOrderPrecedence()");
			_logger.debug("Virtual sort order found: " + IQModelImplUtilities.toString(virtualSortOrder));
		}

		//The first step is to build a map of the nearest equivalent result item to each sort item in the virtual query
		HashMap<DataItem,SelectedItem> virtualDataItemToSelectedItemMap = new HashMap();
		// The same selected-item list is walked twice, so the order of appended items below
		// follows selected-item order. Example: virtual order [A, B], selected [X→B, Y, Z→A], all
		// sorted. The result is [Z, X, Y].
		List<SelectedItem> selectedItemsList = getSelectedItems();
		for (SelectedItem selectedItem:selectedItemsList){
			DataItem resultItem = selectedItem.getItem();
			DataItemActionType sortDirection = null;
			try {
				// An unresolved item counts as having no sort direction, so it is neither matched
				// nor appended.
				sortDirection = resultItem.getSortDirection();
			} catch (MetadataUnresolvedException e) {
				//Ignore this - we'll treat the sort direction as null
			}
			//Only match items that have an actual sort direction
			if (sortDirection!=null && !sortDirection.equals(DataItemActionType.SORT_NONE)){
				//if this item does not equal any of the virtual items check the "type" of reference
				DataItem di = resultItem;
				boolean done = false;
				// Climb from a result item through DataItemReferenceImpl parents while each
				// reports isEquivalentToParent, stopping at a virtual sort item, a null base item,
				// a non-equivalent reference or any other item type. If result item Z refers
				// equivalently to virtual item A, Z stands in for A.
				while(!virtualSortOrder.contains(di) && !done){
					if (di instanceof DataItemReferenceImpl){
						DataItemReferenceImpl diri = (DataItemReferenceImpl) di;
						if (diri.isEquivalentToParent()){
							//Set di equal to the parent of this item and try again.
							di = diri.getBaseDataItem();
							if (di==null){
								//If this is null then we stop processing
								done = true;
							}
						}else{
							//If this is not an equivalnet parent then we stop processing
							done = true;
						}
					}else{
						//This must be some other kind of data item and so we'll stop processing
						done = true;
					}
				}
				//If we found a virtual item that matches this result item then add this mapping
				if (virtualSortOrder.contains(di)){
					// The map is keyed by virtual item, so when two sorted result items reach the
					// same virtual item, the later one in selected-item order replaces the
					// earlier. The earlier one is still picked up by the append pass below.
					virtualDataItemToSelectedItemMap.put(di, selectedItem);
				}
			}
		}

		ArrayList<DataItem> sortOnTheseItems = new ArrayList();

		//Step through the virtual sort order and add the result item that represents the virtual
		//item to the list of sort on these items. If no result item can be found ignore that virtual item
		for (DataItem vdi: virtualSortOrder){
			// Virtual items with no matching result item are dropped rather than failing, so the
			// result can be shorter than virtualSortOrder.
			SelectedItem mappedItem = virtualDataItemToSelectedItemMap.get(vdi);
			if (mappedItem!=null){
				sortOnTheseItems.add(mappedItem.getItem());
			}else{
				if (_logger.isDebugEnabled()){
					_logger.debug("Did not find an equivalent result item for : " + vdi.getIdentityString());
				}
			}
		}

		//In this step we will are picking up any result items that have sort directions but are not virtual items and appending them
		//to the list of items to sort on.
		for (SelectedItem si:selectedItemsList){
			// The same unresolved-means-unsorted rule as the first pass applies here. Both passes
			// must agree, or an item could be matched in one pass and skipped in the other.
			DataItem di = si.getItem();
			DataItemActionType sortDirection = null;
			try {
				sortDirection = di.getSortDirection();
			} catch (MetadataUnresolvedException e) {
				//Ignore this and treat the direction as null
			}

			if (sortDirection!=null && !sortDirection.equals(DataItemActionType.SORT_NONE)){
				// This check keeps an item already placed by the virtual order from being added a
				// second time.
				if (!sortOnTheseItems.contains(di)){
					sortOnTheseItems.add(di);
				}
			}
		}
		
		if (_logger.isDebugEnabled()){
			_logger.debug("Actual sort order: " + Utils.toString(sortOnTheseItems));
		}

		return sortOnTheseItems;

	}

	/**
	 * Sets the sort criteria.
	 *
	 * @param criteria A {@link List} of {@link Object}s that identify the criteria by which
	 *                 to sort.
	 * @param businessSortRole The {@link Role} for this sort grouping.
	 * @throws MetadataException if "this" does not support sorting
	 * @throws IllegalArgumentException if businessSortRole is NOT ROW, COLUMN or null
	 */
	@Override
	public void setSortCriteria(List<? extends Object> criteria, Role businessSortRole) throws MetadataException {
		// The support check runs before the role is examined, so an unsupported query throws
		// MetadataException even for a valid role.
		if (!isActionSupported(BusinessQueryActionType.SORT_CRITERIA))
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplSortCriteriaNotSupported.txt"));

		// A null criteria list clears that axis instead of failing.
		if (criteria == null) {
			criteria = new ArrayList();
		}

		if (businessSortRole == Role.COLUMN) {
			sortColumnCriteria = ListUtils.newList(criteria);
		} else if (businessSortRole == Role.ROW) {
			sortRowCriteria = ListUtils.newList(criteria);
		} else if (businessSortRole == null) {
			sortColumnCriteria = ListUtils.newList(criteria);
		} else {
			MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplSortCriteriaRoleError.txt");
			_logger.error(msg);
		    throw new IQueryServicesIllegalArgumentException(msg);
		}
		fireChangeEvent("Olap sort criteria has changed");
	}

	/**
	 * Gets the sort criteria.
	 *
	 * @param businessSortRole The {@link Role} for this sort grouping.
	 * @return A {@link List} of {@link Object} that identify the criteria by which
	 *         to sort, or an empty list if businessSortRole is NOT ROW, COLUMN or null.
	 */
	@Override
	public List<Object> getSortCriteria(Role businessSortRole) {
		if (businessSortRole == Role.COLUMN) {
			return ListUtils.newList(sortColumnCriteria);
		} else if (businessSortRole == Role.ROW) {
			return ListUtils.newList(sortRowCriteria);
		} else if (businessSortRole == null) {
			return ListUtils.newList(sortColumnCriteria);
		} else {
			// Unlike the setters, an unknown role here only logs and returns an empty list. It
			// does not throw.
			if (_logger.isEnabled(Level.ERROR)) {
			_logger.error(IQModelImplUtilities.getMessage("BusinessQueryImplSortCriteriaRoleError.txt"));
		}
			return new ArrayList();
		}
	}

	/**
	 * Gets the sort direction.
	 *
	 * @param businessSortRole The {@link Role} for this sort grouping.
	 * @return The {@link BusinessQueryActionType} that indicates the direction of the sort,
	 *         or SORT_NONE if businessSortRole is NOT ROW, COLUMN or null.
	 */
	@Override
	public BusinessQueryActionType getSortDirection(Role businessSortRole) {
		if (businessSortRole == Role.COLUMN) {
			return sortColumnDirection;
		} else if (businessSortRole == Role.ROW) {
			return sortRowDirection;
		} else if (businessSortRole == null) {
			return sortColumnDirection;
		} else {
			// Here too an unknown role only logs and returns SORT_NONE.
			if (_logger.isEnabled(Level.ERROR)) {
			     _logger.error(IQModelImplUtilities.getMessage("BusinessQueryImplSortCriteriaRoleError.txt"));
		    }
			return BusinessQueryActionType.SORT_NONE;
		}
	}

	/**
	 * Sets the sort direction.
	 *
	 * @param sortDirection The direction of the sort.
	 * @param businessSortRole The {@link Role} for this sort grouping.
	 * @throws MetadataException if "this" does not support the sort direction
	 * @throws IllegalArgumentException if businessSortRole is NOT ROW, COLUMN or null
	 */
	@Override
	public void setSortDirection(BusinessQueryActionType sortDirection, Role businessSortRole) throws MetadataException {
		// Support is checked against the requested direction itself, so a direction this query
		// does not allow is rejected before the role is validated.
		if (!isActionSupported(sortDirection))
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplSortDirectionNotSupported.txt"));

		if (businessSortRole == Role.COLUMN) {
			sortColumnDirection = sortDirection;
		} else if (businessSortRole == Role.ROW) {
			sortRowDirection = sortDirection;
		} else if (businessSortRole == null) {
			sortColumnDirection = sortDirection;
		} else {
			MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplSortCriteriaRoleError.txt");
			_logger.error(msg);
		    throw new IQueryServicesIllegalArgumentException(msg);
		}
		// The change event fires only after a valid role has taken the new value. Failed calls
		// leave state unchanged and fire nothing.
		fireChangeEvent("Olap sort direction has changed");
	}

	/**
	 * Sets the totaling type.
	 *
	 * @param totalingType Type of total to produce
	 * @param businessTotalRole The {@link Role} for this totaling function.
	 * @throws IllegalArgumentException if businessTotalRole is NOT ROW, COLUMN or null
	 */
	@Override
	public void setTotalType(String totalingType, Role businessTotalRole) throws MetadataException {
        // The string is converted through TotalingType.fromValue and then follows the same checks
        // as setTotalingType.
        TotalingType totalingTypeEnum = TotalingType.fromValue(totalingType);
        this.setTotalingType(totalingTypeEnum, businessTotalRole);
    }
    
	/**
	 * Sets the totaling type.
	 *
	 * @param totalingType Type of total to produce
	 * @throws MetadataException if "this" does not support totals.
	 * @param businessTotalRole The {@link Role} for this totaling function.
	 */
	@Override
	public void setTotalingType(TotalingType totalingType, Role businessTotalRole) throws MetadataException {
		
		// Totaling as a whole must be supported before either axis can be changed.
		if (!isActionSupported(BusinessQueryActionType.TOTAL))
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplTotalingNotSupported.txt"));

		if (businessTotalRole == Role.COLUMN) {
			totalColumnType = totalingType;
		} else if (businessTotalRole == Role.ROW) {
			totalRowType = totalingType;
		} else if (businessTotalRole == null) {
			totalColumnType = totalingType;
		} else {
			MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplTotalingRoleError.txt");
			_logger.error(msg);
		    throw new IQueryServicesIllegalArgumentException(msg);
		}
		fireChangeEvent("The totaling of result items has changed");
	}

	/**
	 * Gets the totaling type.
	 *
	 * @param businessTotalRole The {@link Role} for this totaling function.
	 * @return Type of total produced, or null if no totaling type is set.
	 */
	@Override
	public String getTotalType(Role businessTotalRole) {
		TotalingType totallingType = getTotalingType(businessTotalRole);
        // A null type is passed through as null. This can only come from a null having been stored
        // by setTotalingType.
        return totallingType == null ? null : totallingType.getTotalType();
    }
    
	/**
	 * Gets the totaling type.
	 *
	 * @param businessTotalRole The {@link Role} for this totaling function.
	 * @return Type of total produced, or TotalingType:TOTAL_NONE if errors occur.
	 */
	@Override
	public TotalingType getTotalingType(Role businessTotalRole) {        
		if (businessTotalRole == Role.COLUMN) {
	        return totalColumnType;
        } else if (businessTotalRole == Role.ROW) {
	        return totalRowType;
        } else if (businessTotalRole == null) {
	        return totalColumnType;
        } else {
	        // An unknown role yields TOTAL_NONE without logging or throwing.
	        return TotalingType.TOTAL_NONE;
    }
    }

	/**
	 * Sets the totaling row label for a dimension.
	 *
	 * @param totalLabel The Label to be displayed for the dimension totals.
	 * @param businessTotalRole The {@link Role} for this totaling function.
	 * @param typeOfTotal Type of total for the label
	 * @throws IllegalArgumentException if businessTotalRole is NOT ROW, COLUMN or null
	 */
	@Override
	public void setTotalLabel(String totalLabel, Role businessTotalRole, String typeOfTotal) throws IllegalArgumentException {

	    if (businessTotalRole == Role.COLUMN) {
			// typeOfTotal must not be null, because equals is called on it. ALLTOTAL writes both
			// the grand and the sub label for the axis. GRANDTOTAL and AXISTOTAL share the grand
			// label.
			if (typeOfTotal.equals(BusinessQuery.ALLTOTAL)) {
			    grandTotalColumnLabel = totalLabel;
			    subTotalColumnLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL)) {
				grandTotalColumnLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL)) {
				subTotalColumnLabel = totalLabel;
			} else {
			    MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplInvalidTotalLabel.txt");
			    _logger.error(msg);
		        throw new IQueryServicesIllegalArgumentException(msg);
			}
		} else if (businessTotalRole == Role.ROW) {
			if (typeOfTotal.equals(BusinessQuery.ALLTOTAL)) {
			    grandTotalRowLabel = totalLabel;
			    subTotalRowLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL)) {
				grandTotalRowLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL)) {
				subTotalRowLabel = totalLabel;
			} else {
			    MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplInvalidTotalLabel.txt");
			    _logger.error(msg);
			    throw new IQueryServicesIllegalArgumentException(msg);
			}
		} else if (businessTotalRole == null) {
			// With no role, labels go to the column axis, matching how getTotalLabel reads them
			// back.
			if (typeOfTotal.equals(BusinessQuery.ALLTOTAL)) {
			    grandTotalColumnLabel = totalLabel;
			    subTotalColumnLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL)) {
				grandTotalColumnLabel = totalLabel;
			} else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL)) {
				subTotalColumnLabel = totalLabel;
			} else {
			    MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplInvalidTotalLabel.txt");
			    _logger.error(msg);
			    throw new IQueryServicesIllegalArgumentException(msg);
			}
		} else {
			MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplTotalingRoleError.txt");
			_logger.error(msg);
		    throw new IQueryServicesIllegalArgumentException(msg);
		}
		fireChangeEvent("The total label of result items has changed");
	}

	/**
	 * Sets the location for the totals from "this".
	 *
	 * @param totalLocation The {@link BusinessQueryTotalLocationType} that identifies the
	 *                      location for the totals from "this".
	 * @throws IllegalArgumentException if the total location is invalid
	 */
	@Override
	public void setTotalLocation(BusinessQueryTotalLocationType totalLocation) throws IllegalArgumentException {
		// Null resets the location to the same default the field starts with.
		if (totalLocation == null) {
			totalLocation = BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT;
		}
		if (totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT)
		  ||totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT)
		  ||totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER)) {

    	// The change event fires only when the location actually differs from the stored one.
    	if (this.totalLocation != totalLocation) {
    	    this.totalLocation = totalLocation;
    	    fireChangeEvent("Placement of totals have changed.");
    	}
		} else {
		  MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplTotalingLocationError.txt");
		  _logger.error(msg);
		  throw new IQueryServicesIllegalArgumentException(msg);
		}
	}


	/**
	 * Sets the totaling mode to be used by the query.
	 *
	 * @param totalMode The {@link BusinessQueryTotalModeType} that identifies the
	 *                      value of the mode.
	 */
	@Override
	public void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException {
		// No validation or null check is made here, and the change event fires even when the mode
		// is unchanged.
		this.totalMode = totalMode;
		fireChangeEvent("The totaling mode for query has changed");
	}

 	/**
   * Sets whether to coalesce the grouping dimension values for each axis.
   *
   * @param coalescedIndicator  <code>true</code> if grouping value are to be coalesced; Otherwise, <code>false</code>.
   */
  @Override
  public void setAxisValuesCoalesced(boolean coalescedIndicator) {
  	// No change event is fired for this setting.
  	this.coalescedIndicator  = coalescedIndicator;
  }

	/**
	 * Gets the location for the totals from "this".
	 *
	 * @return totalLocation The {@link BusinessQueryTotalLocationType} that identifies the
	 *                      location for the totals from "this".
	 */
	@Override
	public BusinessQueryTotalLocationType getTotalLocation() {
		return totalLocation;
	}

	/**
	 * Gets the totaling mode used by this query.
	 *
	 * @return totalMode The {@link BusinessQueryTotalModeType} value for the totaling
	 *                       mode for this query.
	 */
	@Override
	public BusinessQueryTotalModeType getTotalMode() {
		return totalMode;
	}
  /**
   * Gets the totaling label for a dimension.
   *
   * @param businessTotalRole The {@link Role} for this totaling function.
   * @param typeOfTotal Type of label desired
   * @return Label to be used, " " for an unknown type of total, or an empty string
   *         if businessTotalRole is NOT ROW, COLUMN or null.
   */
  @Override
  public String getTotalLabel(Role businessTotalRole, String typeOfTotal) {

      // typeOfTotal must not be null. ALLTOTAL reads back only the grand label, so a sub label set
      // separately after an ALLTOTAL call is not visible through ALLTOTAL.
      if (businessTotalRole == Role.COLUMN) {
       if (typeOfTotal.equals(BusinessQuery.ALLTOTAL))
            return getGrandTotalColumnLabel();
        else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL))
            return getGrandTotalColumnLabel();
        else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL))
            return getSubTotalColumnLabel();
        else {
            if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(IQModelImplUtilities.getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
      }
            // An unknown total type returns a single space, which differs from the empty string
            // returned for an unknown role.
            return " ";
        }
    } else if (businessTotalRole == Role.ROW) {
       if (typeOfTotal.equals(BusinessQuery.ALLTOTAL))
      return getGrandTotalRowLabel();
        else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL))
            return getGrandTotalRowLabel();
        else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL))
            return getSubTotalRowLabel();
        else {
            if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(IQModelImplUtilities.getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
      }
            return " ";
    }
    } else if (businessTotalRole == null) {
        if (typeOfTotal.equals(BusinessQuery.ALLTOTAL))
            return getGrandTotalColumnLabel();
        else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL) || typeOfTotal.equals(BusinessQuery.AXISTOTAL))
            return getGrandTotalColumnLabel();
        else if (typeOfTotal.equals(BusinessQuery.SUBTOTAL))
            return getSubTotalColumnLabel();
        else {
            if (_logger.isEnabled(Level.ERROR)) {
              _logger.error(IQModelImplUtilities.getMessage("BusinessQueryImplInvalidTotalLabel.txt"));
            }
            return " ";
            }
        } else {
            // An unknown role returns the empty string without logging.
            return "";
        }
    }

    private String getGrandTotalRowLabel() {
        // An unset label falls back to the shared message text. Storing an explicit label,
        // including an empty one, overrides it.
        return (grandTotalRowLabel != null) ? grandTotalRowLabel : IQModelImplUtilities.getMessage("BusinessQueryImplGrandTotalLabel.txt");
    }

    private String getGrandTotalColumnLabel() {
        return (grandTotalColumnLabel != null) ? grandTotalColumnLabel : IQModelImplUtilities.getMessage("BusinessQueryImplGrandTotalLabel.txt");
    }

    private String getSubTotalRowLabel() {
        return (subTotalRowLabel != null) ? subTotalRowLabel : IQModelImplUtilities.getMessage("BusinessQueryImplSubTotalLabel.txt");
    }

    private String getSubTotalColumnLabel() {
        return (subTotalColumnLabel != null) ? subTotalColumnLabel : IQModelImplUtilities.getMessage("BusinessQueryImplSubTotalLabel.txt");
    }

  /**
   * This feature is not currently supported for this api; it always throws
   * {@link UnsupportedOperationException}.
   *
   * @param solveOrderPrecedence An ordered list of the dataItems that will determine the order
   *                    of solution.
   */
  @Override
  public void setSolveOrderPrecedence(List<? extends DataItem> solveOrderPrecedence) {
    String msg = IQModelImplUtilities.getMessage("DataSelectionImpl.SettingSolveOrderPrecedenceNotImplemented.txt");
    // This always throws UnsupportedOperationException, even for a null or empty list.
    throw new UnsupportedOperationException(msg);
  }

  /**
   * Gets the order in which dataItems are solved.
   *
   * @return An empty list.
   */
  @Override
  public List<DataItem> getSolveOrderPrecedence()
  {
    //Just return an empty list as this feature is not yet supported
    return Collections.emptyList();
  }

	/**
	 * Retrieves a query behavior property that is represented as a boolean value.
	 * If a value has not been explicitly set for the provided key
	 * this call will always return <i>false<i>.
	 * @param key the lookup name for the property
	 * @throws IQueryServicesIllegalArgumentException if the provided key is null
	 */
	@Override
	public boolean getQueryProperty(BusinessQueryProperty key)
	{
		// Unlike the setters, a null key is rejected here with
		// IQueryServicesIllegalArgumentException rather than treated as unknown.
		if ( key != null )
		{
			Boolean value = queryProperties.get( key );
			if ( value == null )
			{			
				// A property that was never set reads as false, so callers cannot tell "unset"
				// from "set to false".
				return false;
			}
			return value.booleanValue();
		}
		else
		{
			MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplkeyNull.txt");
			throw new IQueryServicesIllegalArgumentException(msg);
		}
	}
	
	QueryProperties getQueryProperties() {
		return queryProperties;
	}
		
	public Map<BusinessQueryProperty, Boolean> getProperties()
	{
		return queryProperties.getProperties();
	}

	
	/**
	 * Sets a query behavior property that is represented as a boolean value.
	 * @param key the name being set
	 * @param value the value being set for the property
	 * @throws MetadataException if this object does not support the property key
	 */
	@Override
	public void setQueryProperty( BusinessQueryProperty key, boolean value  ) throws MetadataException
	{	
		// The property check runs before anything is stored, so a rejected key or value leaves the
		// properties unchanged.
		setQueryPropertyCheck(key, value);
		
		// The event fires only when set reports a change, so writing the current value again stays
		// silent.
		if (queryProperties.set(key, value)) { // true if changed from before
			fireChangeEvent("A query property has changed");
		}
		
	}	
	
}
