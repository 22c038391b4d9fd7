package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.PersistenceUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSelectionImpl extends AbstractBusinessModel implements DataSelection,
        CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport, EffectiveObjectsCacheSupport {

    /**
     * holds the collection of {@link SelectedItem} managed by the business query.
     */
    private List<SelectedItem> selectedItems = new ArrayList<>();

    /**
     * cached collection of {@link SelectedItem} by Role.
     */
    private Map cachedSelectedItemsByRole = new HashMap<>();

    /**
     * cached collection of result items
     */
    private List cachedResultItems = ListUtils.newCOWList();

    /**
     * holds a string to be applied to data items that do not return data.
     */
    private String emptyDataFormat = "";

    private static final Logger _logger = LogManager.getLogger(DataSelectionImpl.class);


    /**
     * The method throws a MetadataException if a given BusinessQueryProperty is not
     * supported by this concrete type of DataSelection.
     *
     * @param key the query property being set
     * @param value the value of the query property being set
     *
     * @throws MetadataException
     */
    protected void setQueryPropertyCheck(BusinessQueryProperty key, boolean value) throws MetadataException {
        // A null key raises an argument exception rather than a MetadataException. Keys not listed
        // below are accepted without any check.
        if (key == null) {
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplQueryPropertyNoNull.txt"));
        }
        if (key == BusinessQueryProperty.RETURN_DISTINCT_VALUES) {
            if (!isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES)) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplPROPERTY_RETURN_DISTINCT_VALUESNotSupported.txt"));
            }
        } else if(key == BusinessQueryProperty.EXCLUDE_EMPTY_DATA) {
            if (!isActionSupported(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA)) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplPROPERTY_EXCLUDE_EMPTY_DATANotSupported.txt"));
            }
        } else if (key == BusinessQueryProperty.RETURN_UNFORMATTED_DATA) {
   	        if (!isActionSupported(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA)) {
              throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplPROPERTY_RETURN_UNFORMATTED_DATANotSupported.txt"));
            }
        } else if (key == BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION) {
            if (!isActionSupported(BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION)) {
               throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplPROPERTY_INLINE_SETOPERATIONDATASELECTION.txt"));
            }
        } else if (key == BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS) {
            if (!isActionSupported(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS)) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplPROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS.txt"));
            }
        } else if (key == BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED) {
           if (!isActionSupported(BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED)) {
              throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImpl.PROPERTY_JOIN_PATH_OPIMIZATIONS_DISABLED.NotSupported.txt"));
           }
       }
    }

    /**
     * Returns the string that is output in place of data values that do not return information
     * from the data source.
     *
     * @return the string to use in place of no data.
     */
    public String getEmptyDataFormat() {
        return emptyDataFormat;
    }

    /**
     * Sets the string that is used in the output when a data value does not return information
     * from the data source.
     *
     * @param replacementString the string to use in place of no data
     *
     * @throws MetadataException if this query does not support formatting empty data.
     */
    public void setEmptyDataFormat(String replacementString) throws MetadataException {
        // Null is rejected before the support check, so it raises an argument exception even on
        // queries that do not support formatting empty data.
        if (replacementString == null) {
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplNullEmptyData.txt"));
        }
        if (!isActionSupported(BusinessQueryActionType.FORMAT_EMPTY)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplFORMAT_EMPTYNotSupported.txt"));
        }
        emptyDataFormat = replacementString;
        fireChangeEvent("The empty data format has changed");
    }

     /**
     * A list of events that would cause the query definition to be considered
     * as changed from the definition used when the query was submitted.
     */
    private static final List<String> EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE = Collections.unmodifiableList(Arrays.asList(new String[]{"The role of a result item has changed", "The list of result items has changed", "The list of filters has changed", "The sort order list has changed", "The totaling of result items has changed", "The total label of result items has changed", "Olap sort direction has changed", "Olap sort criteria has changed", "The solve order has changed", "The step list has changed", "A query property has changed", "The empty data format has changed", "An object referenced by the BusinessQuery has changed"}));




    /**
     * Returns a list of events that would cause the query definition to be considered
     * as changed from the definition used when the query was submitted.
     *
     * @return the list of events
     */
    protected List<String> getEventsThatCauseQueryDefinitionToChange() {
        // Subclasses may override this to change which events count as a definition change.
        return EVENTS_THAT_CAUSE_QUERY_DEFINITION_CHANGE;
    }

    /**
     * Fires the given event and, if that event changes the query definition,
     * also fires the event that the query's definition has changed.
     */
    @Override
    protected void fireChangeEvent(String eventID) {
        // The definition-change event fires after the original event and only when the ID is in
        // the list. The match is on the exact string, so event texts used elsewhere in this class
        // must stay identical to the list entries.
        super.fireChangeEvent(eventID);
        List<String> events = getEventsThatCauseQueryDefinitionToChange();
        if (events.contains(eventID)) {
            super.fireChangeEvent("The query's definition has changed and may cause different resultset results since prior to the definition change.");
        }
    }

    /**
     * Adds a result item into this query.
     * <P>
     *
     * @param dataItem the data item to add as a result item.
     * @param role the role to place the dataItem in (Role.ROW, Role.COLUMN, etc.)
     *
     * @throws MetadataException if an error occurs while adding a result item.
     *
     */
    public void addResultItem(@Nonnull DataItem dataItem, Role role) throws MetadataException {
        // A null data item is rejected before the support check, so it fails the same way whether
        // or not result items are enabled.
        Preconditions.ensureNonNull(dataItem, _logger);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        warnOfPotentialIllegalModelUsage(dataItem);
        addDataItemToSelectedItems(dataItem, role);
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }


    /**
     * Adds a list of result items into this query.
     *
     * @param dataItems the data items to add as result items.
     * @param role The role to place the dataItem in (Role.ROW, Role.COLUMN, etc.)
     * <b>Note:</b> The role is not a role of a single result item, but the role of all
     *         result items.  If the role parameter differs from the role of all or some of the
     *         result items, all result items will be forced into the new role without notice.
     *
     * @throws MetadataException Thrown if an error occurs while processing the request or if
     *         an internal metadata error occurs.
     *
     */

     public void addResultItems(List<? extends DataItem> dataItems, Role role) throws MetadataException {
        Preconditions.ensureNonNull(dataItems, _logger);
        // Every element must be a non-null DataItem before any support check or change is made.
        Preconditions.ensureNonNullTypedElements(dataItems, DataItem.class, _logger);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        // Items are added in list order, and a later repeat of a data item replaces the earlier
        // entry. The caches are rebuilt and the event is fired once, after all items are added.
        warnOfPotentialIllegalModelUsage(dataItems);
        Iterator i = dataItems.iterator();
        while (i.hasNext()) {
            DataItem dataItem = (DataItem) i.next();
            addDataItemToSelectedItems(dataItem, role);
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
       }

    /**
     * Add the DataItem to the SelectedItems List.
     *
     * @param dataItem
     * @param role
     */
    private void addDataItemToSelectedItems(DataItem dataItem, Role role) {
        // A data item that is already selected is replaced in place, so it keeps its position but
        // takes the new role. A new data item goes to the end of the list.
        SelectedItem newItem = new SelectedItem(dataItem, role);
        // Registering as a listener lets changes made inside the selected item reach this query.
        newItem.addListener(this);
        int index = getIndexOfSelectedItemFor(dataItem);
        if (index != -1) {
            selectedItems.set(index, newItem);
        } else {
            selectedItems.add(newItem);
        }
    }

    /**
     * Checks the placement of a relative time measure.
     * Role Placement for time should always be higher than the measure.
     *
     * @return true if role order is valid, false otherwise
     */
    private boolean checkRelativeTimeMeasure() {
        boolean isTimePresent = false;
        boolean isValid = true;
        TimeExpressionMeasure timeExpressionMeasure = null;
        Role role = null;
        Role roleOfTimeMeasure = null;
        for (SelectedItem si : selectedItems) {
            DataItem dataItem = si.getItem();
            ExpressionInterface dataItemExpression = dataItem.getExpression();
            // The start value is anything but 0, so an item that is not a time hierarchy or
            // calculated time item is never counted as time. A calculated item of type 1 is folded
            // into 0 and is treated like a time dimension.
            int dimType = 3;
            try {
                // Check Dimension type only if dataItem is Valid
                if (dataItem.getReasonsUnusable().size() == 0) {
                    if (dataItemExpression instanceof TimeExpressionMeasure) {
                        timeExpressionMeasure = (TimeExpressionMeasure) dataItemExpression;
                        roleOfTimeMeasure = getResultItemRole(dataItem);
                    } else if (dataItemExpression instanceof Hierarchy) {
                        Dimension omaDimension = ((Hierarchy) dataItemExpression).getOwningDimension();
                        dimType = omaDimension.getDimensionType();
                    } else if ((dataItemExpression instanceof ResourceAwareStringExpression)
                            && (!dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE))) {
                        //Calculated dimension item
                        dimType = BusinessQueryOLAPUtil.getDimensionType(dataItem, dataItemExpression);
                        if (dimType == 1) {
                            dimType = 0;
                        }
                    }

                    // Set flag to true and set role of Time dimension.
                    if (dimType == 0) {
                        isTimePresent = true;
                        role = getResultItemRole(dataItem);
                    }
                }
            } catch (MetadataException e) {
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(IQDataServicesResourceBundle.getStringResource("DataSelectionImplTimeMeasureCheckFailure.txt"),e);
                }
                // Any metadata failure stops the scan and reports the placement as invalid instead
                // of passing.
                isValid = false;
                break;
            }
        }

        // Without a relative time measure the placement is always valid. A time measure is invalid
        // with no time dimension selected, or when the measure is in an output role while the time
        // dimension is not.
        if (isValid && (roleOfTimeMeasure != null)) {
            if ((timeExpressionMeasure != null) && (!isTimePresent)) {
                isValid = false;
            } else if (!Role.isOutputResultRole(this, role) && Role.isOutputResultRole(this, roleOfTimeMeasure)) {
                isValid = false;
            }
        }

        return isValid;
    }

    public void insertResultItemsAt(DataItem dataItem, Role role, int index) throws MetadataException {
        if (dataItem == null) {
            throw new  IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplMapItemNull.txt"));
        }
        // Only negative indexes are rejected; 0 inserts at the front.
        if (index < 0) {
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplIndexValueZero.txt"));
        }
        if(!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        SelectedItem selectedItem = new SelectedItem(dataItem, role);
        insertSelectedItemAt(selectedItem, index);
    }

    public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException {
        if (item == null) {
            throw new  IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplMapItemNull.txt"));
        }

        if (index < 0) {
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplIndexValueZero.txt"));
        }

        if(!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        DataItem dataItem = item.getItem();
        // Unlike addResultItem, which replaces an existing entry, inserting a data item that is
        // already selected throws and leaves the list unchanged. An index past the end appends:
        // with 3 items, index 7 adds at position 3.
        int indexOf = getIndexOfSelectedItemFor(dataItem);
        if (indexOf == -1){
            int numOfItems = selectedItems.size();
            if (index <= numOfItems){
                selectedItems.add(index, item);
            } else {
               // if index > numOfItems, just add to the last
                selectedItems.add(item);
            }
            // add listener
            item.addListener(this);
            rebuildCachedItems();
            fireChangeEvent("The list of result items has changed");
            return;
        }
        MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("BusinessQueryImplDataItemExist.fmt.txt",dataItem.getIdentityString());
        throw new MetadataException(messageFormatter);
    }


    /**
     * Removes a result item from this query.
     *
     * @param dataItem the data item to remove.
     *
     * @throws MetadataException thrown if the data item cannot be removed or if a metadata access error occurs.
     */
    public void removeResultItem(@Nonnull DataItem dataItem) throws MetadataException {
        Preconditions.ensureNonNull(dataItem);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        removeSelectedItem(dataItem);
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Removes a list of result items from this query.
     *
     * @param dataItems The result items to remove from this <CODE>BusinessQuery</CODE> object.
     *
     * @throws MetadataException thrown if the data items cannot be removed or if a metadata access error occurs.
     *
     *
     */
    public void removeResultItems(List<? extends DataItem> dataItems) throws MetadataException {
        dataItems = ListUtils.newList(dataItems);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        Iterator i = dataItems.iterator();
        while (i.hasNext()) {
            DataItem di = (DataItem) i.next();
            removeSelectedItem(di);
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Removes a result item from this query.
     *
     * @param item the selecteditem to remove.
     *
     * @throws MetadataException thrown if the special item cannot be removed or if a metadata access error occurs.
     */
    public void removeSelectedItem(@Nonnull SelectedItem item) throws MetadataException {
       Preconditions.ensureNonNull(item);
        // Removal is by the wrapped data item, so whichever selected item holds that data item is
        // removed, not necessarily this instance.
        removeSelectedItem(item.getItem());
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * This runs while the item is still selected, so the role lookup for its steps still finds it.
     * A data item that is not selected is skipped without error, yet callers still rebuild the
     * caches and fire the change event.
     */
    private void removeSelectedItem(DataItem dataItem) {
        // check relative resources in steps of the same role.
        checkDataItemToBeDeletedForSteps(dataItem);

        int indexOf = getIndexOfSelectedItemFor(dataItem);
        if (indexOf != -1) {
            SelectedItem item = (SelectedItem) selectedItems.get(indexOf);
            item.removeListener(this);
            selectedItems.remove(indexOf);
        }
    }

    /**
    *
    * Checks for dependencies in steps and removes the steps that refer to the data item
    *
    * @param dataItem  data item
    */

    private void checkDataItemToBeDeletedForSteps(DataItem dataItem) {
        Role role = null;
        List<StepInterface> steps = null;
        //Get the role of the dataitem
        try {
            role = getResultItemRole(dataItem);
            // Only items in the ROW or COLUMN roles can have dependent steps. For any other role,
            // or when the role lookup fails, no step is touched.
            if (role == Role.ROW || role == Role.COLUMN) {
                //get the steps in the same role
                steps = getSteps(role);
            }

        } catch(MetadataException ee) {
            steps = null;
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(IQModelImplUtilities.getMessage("DataSelectionImplResultItemCantRemove.txt"),ee);
            }
        }

        if (steps == null || steps.isEmpty()) {
            // nothing to do
            return;
        }
        // Steps are only pruned for unresolved or calculated data items. Other items are removed
        // without changing the steps.
        if (PersistenceUtilities.isUnresolved(dataItem, true) || dataItem.isCalculatedItem()) {
            //Check the steps for this dataitem
            try {
                String diId = dataItem.getID();
                ListIterator iStep = steps.listIterator();
                while (iStep.hasNext()) {
                    StepInterface step = (StepInterface)iStep.next();
                    List<DataItem> dataItemsInStep = step.getResources(DataItem.class, 65535);
                    Iterator dataI = dataItemsInStep.iterator();
                    while (dataI.hasNext()) {
                        DataItem stepdi = (DataItem) dataI.next();
                        String stepDiId = stepdi.getID();
                        // A step is dropped at its first reference to the item, and the break
                        // moves on to the next step. ListIterator.remove keeps the walk over the
                        // steps valid.
                        if (diId.equals(stepDiId)) {
                            iStep.remove();
                            break;
                        }
                    }
                }
                // Reset the steps on this datasection
                setSteps(steps, role);
            } catch(MetadataException ee) {
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(IQModelImplUtilities.getMessage("DataSelectionImplResultItemCantRemove.txt"),ee);
                }
            }
        }
    }

    /**
     * Sets the list of result items for this query.
     *
     * <p>If you wish to set a single result item then pass
     * a List with one element.
     *
     * @param dataItems the list of DataItem objects that represent
     * the intended result.
     *
     * @exception MetadataException thrown if the result item list cannot
     * be successfully generated and assigned to the BusinessQuery.
     *
     */

    public void setResultItems(List<? extends DataItem> dataItems) throws MetadataException {
        dataItems = ListUtils.newList(dataItems);
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }
        Iterator i = selectedItems.iterator();
        while (i.hasNext()) {
            // remove the listener
            SelectedItem item = (SelectedItem) i.next();
            // Listeners are detached before clearing, so discarded items stop notifying this
            // query.
            item.removeListener(this);
        }
        selectedItems.clear();
        SelectedItem selectedItem;
        Iterator j = dataItems.iterator();
        while (j.hasNext()) {
            DataItem dataItem = (DataItem) j.next();
            // Each data item is wrapped without a role, and repeated data items are not checked
            // here, unlike setSelectedItems.
            selectedItem = new SelectedItem(dataItem);
            selectedItem.addListener(this);
            selectedItems.add(selectedItem);
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Set the list of selected items for this query.
     * <p> If you wish to set a single special item, then pass
     * a List with one element.
     *
     * @param newSelectedItems the list of SelectedItem object that represent
     * the intended result.
     *
     * @exception MetadataException thrown if the special item list cannot
     * be successfully generated and assigned to the BusinessQuery.
     *
     * <p>If the newSelectedItems passed in refer to the same data item more then once,
     * MetadataException will be thrown and the input list will be thrown away.
     *
     */
    public void setSelectedItems(List<? extends SelectedItem> newSelectedItems) throws MetadataException {
        if (!isActionSupported(BusinessQueryActionType.RESULT_ITEM)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplAddResultItemNotEnabled.txt"));
        }

        //check for duplication
        if (newSelectedItems != null) {
            LinkedHashSet<DataItem> dataItemSet = new LinkedHashSet<>();
            for (SelectedItem selectedItem : newSelectedItems) {
                DataItem di = selectedItem.getItem();
                // The whole new list is checked for repeated data items before anything is
                // changed, so a rejected list leaves the current selection and its listeners
                // untouched. Duplicates are found through the data items' equals, and a null list
                // passes this check and simply clears the selection.
                if (dataItemSet.add(di) == false) {
                    MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("DataSelectionImpl.SetSelectedItems.DuplicateItem.fmt", di);
                    throw new MetadataException(messageFormatter);
                }
            }
        }

        // remove listeners from old items
        for (SelectedItem item : selectedItems) {
            // remove the listener
            item.removeListener(this);
        }
        selectedItems.clear();

        if (newSelectedItems != null) {
            for (SelectedItem selectedItem : newSelectedItems) {
                selectedItem.addListener(this);
                selectedItems.add(selectedItem);
            }
        }
        rebuildCachedItems();
        fireChangeEvent("The list of result items has changed");
    }

    /**
     * Returns a List of selected items for this
     * DataSelection.
     *
     * @return 'List' of objects that implement the 'SelectedItem' interface that comprise this
     *          <code>DataSelection</code>
     *
     */
    public List<SelectedItem> getSelectedItems() {
        // The list is a new ArrayList, so callers can reorder or trim it without changing the
        // query. The SelectedItem objects themselves are shared.
        return new ArrayList<>(this.selectedItems);
    }

    /**
     * Returns a List of selected items that have the role passed in.
     *
     * @param withThisRole
     * @return 'List' of objects that implement the 'SelectedItem' interface that comprise this
     *         <code>DataSelection</code> with a role the matches withThisRole
     *
     * @throws MetadataException if an error occurs while retrieving the information
     */

    public List<SelectedItem> getSelectedItems(Role withThisRole) throws MetadataException {
        List<SelectedItem> results;
        // Each cache entry is an array whose first element holds the list for that role. A role
        // with no entry yields a new empty list, never null.
        Object[] selectedItemsWithRole = (Object[])cachedSelectedItemsByRole.get(withThisRole);

        if (null != selectedItemsWithRole)
        {
            results = ListUtils.<SelectedItem>newCOWList((List<SelectedItem>)selectedItemsWithRole[0]);
        }
        else
        {
            results = new ArrayList<>();
        }

        return results;
    }

    /**
     * Returns the list of <CODE>DataItem</CODE> objects that comprise this
     * <CODE>BusinessQuery</CODE>'s result.
     *
     * @return java.util.List list of <CODE>DataItem</CODE> objects that are contained in this <CODE>BusinessQuery</CODE>.
     *
     */
    public List<DataItem> getResultItems() {
        return ListUtils.newCOWList(cachedResultItems);
    }

    public List<DataItem> getEffectiveResultItems(){
        // Caching EffectiveBusinessModels needs at least
        // an EffectiveObjectsCache at its root
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
        // A new cache is used for each call and cleared in finally, even when the lookup throws.
        // The result is copied into a new ArrayList first, so clearing the cache cannot alter the
        // list handed back.
        try {
            List<DataItem> effectiveDataSources = effectiveObjectCache.getEffectiveResultItems(this);
            return new ArrayList<>(effectiveDataSources);

        }finally{
            effectiveObjectCache.clear();
        }
    }

    /**
     * With no parent query, or with EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS set, only this
     * query's own result items are returned. Parent items are fetched through the shared cache, so
     * a chain of parents is resolved once per cache.
     */
    public List<DataItem> getEffectiveResultItems(EffectiveObjectsCache effectiveObjectCache){
        BusinessQuery parentQuery = getParentQuery();
        boolean ignoreParentEffectiveItems = getQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
        List<DataItem> returnValue;
        if (parentQuery != null && !ignoreParentEffectiveItems) {
            List<DataItem> resultItems = getResultItems();
            returnValue = ListUtils.newList(resultItems);
            List<DataItem> parentResultItems = effectiveObjectCache.getEffectiveResultItems(parentQuery);
            // Parent items are appended after this query's own result items, keeping the parent's
            // order. An item is skipped if it is already present by equals, or if one of this
            // query's items is a DataItemReference whose base is that same instance. With own [A,
            // R(base P1)] and parent [A, P1, P2] the result is [A, R, P2].
            for (DataItem item : parentResultItems) {
                if (!returnValue.contains(item)) {
                    boolean found = false;
                    for (DataItem resultItem : resultItems) {
                        if (resultItem instanceof DataItemReference) {
                            if (((DataItemReference) resultItem).getBaseDataItem() == item) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        returnValue.add(item);
                    }
                }
            }
        } else {
            returnValue = getResultItems();
        }
        return returnValue;
     }

     /**
      * Relevant rules are the effective rules of the requested type.
      */
     public <T extends BusinessRule> List<T> getRelevantRules(@Nonnull Class<T> type) {
        return getEffectiveRules(type);
     }


}
