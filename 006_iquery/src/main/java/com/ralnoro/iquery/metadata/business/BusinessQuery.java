package com.ralnoro.iquery.metadata.business;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.prompts.PromptValuesInterface;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A query over a business model: result items, roles, sorting, totals and query properties.
 */
public interface BusinessQuery
    extends Base
{
    /** No totals. */
    String TOTAL_NONE = "TOTAL_NONE";

    /** Totals for each group of the outer categories. */
    String SUBTOTAL = "SUBTOTAL";

    /** Totals along each axis. */
    String AXISTOTAL = "AXISTOTAL";

    /** Subtotals and totals. */
    String ALLTOTAL = "ALLTOTAL";

    /** The grand total, the label type of the total of a whole axis. */
    String GRANDTOTAL = "GRANDTOTAL";

    void addListener(PropertyChangeListener listener);

    void addResultItem(DataItem dataItem, Role role) throws MetadataException;

    BusinessModel getBusinessModel();

    CascadeRuleSet getCascadeRuleSet() throws MetadataException;

    List<DataSource> getEffectiveDataSources() throws MetadataException;

    List<FilterItem> getEffectiveFilters();

    List<BusinessGroup> getEffectiveGroups();

    List<Join> getEffectiveJoinPath() throws MetadataException;

    List<DataItem> getEffectiveResultItems();

    <T extends BusinessRule> List<T> getEffectiveRules(Class<T> type);

    List<DataItem> getEffectiveSortOrderPrecedence();

    List<FilterItem> getFilters();

    String getID();

    StructureOfData getInputStructure();

    BusinessQuery getParentQuery();

    PromptValuesInterface getPromptValues();

    boolean getQueryProperty(BusinessQueryProperty property);

    List<Reason> getReasonsNotValid();

    Role getResultItemRole(DataItem dataItem) throws MetadataException;

    List<DataItem> getResultItems();

    List<DataItem> getResultItems(Role role) throws MetadataException;

    List<SelectedItem> getSelectedItems();

    List<DataItem> getSolveOrderPrecedence();

    BusinessQueryActionType getSortDirection(Role role);

    List<StepInterface> getSteps(Role role);

    String getTotalLabel(Role businessTotalRole, String typeOfTotal);

    BusinessQueryTotalModeType getTotalMode();

    String getTotalType(Role businessTotalRole);

    TotalingType getTotalingType(Role businessTotalRole);

    boolean isAxisValuesCoalesced();

    void removeListener(PropertyChangeListener listener);

    void removeResultItem(DataItem dataItem) throws MetadataException;

    void setFilters(List<? extends FilterItem> filters) throws MetadataException;

    void setQueryProperty(BusinessQueryProperty key, boolean value) throws MetadataException;

    void setResultItemRole(DataItem dataItem, Role role) throws MetadataException;

    Element write(Element parentElement) throws MetadataException;

    /** Adds the data items as result items in the given role. */
    void addResultItems(List<? extends DataItem> dataItems, Role role) throws MetadataException;

    /** Appends a step (ranking, filtering, ...) to the steps of the given role. */
    void addStep(StepInterface newStep, Role role) throws MetadataException;

    /** The queries one level down that have this query as their base. */
    List getChildren();

    /** The text shown in the output where a data value returns no information. */
    String getEmptyDataFormat();

    /** The entity-based prompts of the query. */
    EntityInterface getEntity();

    /** The resources of the given type that the query's effective definition uses; flags as in BusinessModel.getObjects. */
    <T extends BusinessModelResource> List<T> getQueryResources(Class<T> type, int flags);

    /** The reasons (Reason objects) why the query cannot be saved; empty if it can. */
    List getReasonsNotPersistable();

    /** The effective business rules of the given type that apply to this query. */
    <T extends BusinessRule> List<T> getRelevantRules(Class<T> type);

    /** The index in the result set of the selected item of the data item with this ID, or -1. */
    int getResultSetIndex(String resourceID);

    /** The selected items that have the given role. */
    List<SelectedItem> getSelectedItems(Role role) throws MetadataException;

    /** The criteria to sort the members of the given role (ROW or COLUMN) by; empty for other roles. */
    List<Object> getSortCriteria(Role role);

    /** The data items the effective sort order uses. */
    List<DataItem> getSortItems();

    /** The data items in the order in which their sorts apply. */
    List<DataItem> getSortOrderPrecedence();

    /** The step at the given index among the steps of the given role. */
    StepInterface getStep(int index, Role role);

    /** Where the totals are placed relative to the values they total. */
    BusinessQueryTotalLocationType getTotalLocation();

    /** The actions that can be applied to this query now. */
    List<BusinessQueryActionType> getValidActions();

    /** Inserts a result item in the given role at the given index. */
    void insertResultItemsAt(DataItem resultItem, Role role, int index) throws MetadataException;

    /** Inserts a selected item at the given index. */
    void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException;

    /** Whether the given action is supported on this query. */
    boolean isActionSupported(BusinessQueryActionType value);

    /** Whether the query can be saved (not whether it is allowed). */
    boolean isPersistable();

    /** Whether the query can be run as defined. */
    boolean isValid();

    /** Removes the data items from the result items. */
    void removeResultItems(List<? extends DataItem> dataItems) throws MetadataException;

    /** Removes a selected item. */
    void removeSelectedItem(SelectedItem item) throws MetadataException;

    /** Removes the step at the given index among the steps of the given role. */
    void removeStep(int index, Role role) throws MetadataException;

    /** Marks the given action as supported or not on this query. */
    void setActionSupported(BusinessQueryActionType value, boolean canSupport) throws MetadataException;

    /** Sets the text shown in the output where a data value returns no information. */
    void setEmptyDataFormat(String format) throws MetadataException;

    /** Sets the query's identifier. */
    void setID(String id) throws MetadataException;

    /** Replaces the result items by the given data items. */
    void setResultItems(List<? extends DataItem> dataItems) throws MetadataException;

    /** Replaces the selected items. */
    void setSelectedItems(List<? extends SelectedItem> newSelectedItems) throws MetadataException;

    /** Sets the criteria to sort the members of the given role (ROW or COLUMN) by. */
    void setSortCriteria(List<? extends Object> criteria, Role businessSortRole) throws MetadataException;

    /** Sets the sort direction of the given role. */
    void setSortDirection(BusinessQueryActionType direction, Role role) throws MetadataException;

    /** Sets the order in which the sorts of the data items apply. */
    void setSortOrderPrecedence(List<? extends DataItem> sortOrderPrecedence) throws MetadataException;

    /** Sets the label of the given type of total for the given role. */
    void setTotalLabel(String value, Role role, String label) throws IllegalArgumentException, MetadataException;

    /** Sets the type of total (TOTAL_NONE, SUBTOTAL, AXISTOTAL, ALLTOTAL) for the given role. */
    void setTotalType(String value, Role role) throws MetadataException;

    /** The effective groups of the given type that contain the object. */
    List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi, BusinessGroup.Type type);

    /** Sets whether repeated axis values are shown once. */
    void setAxisValuesCoalesced(boolean coalescedIndicator);

    /** Sets where the totals are placed relative to the values they total. */
    void setTotalLocation(BusinessQueryTotalLocationType totalLocation) throws IllegalArgumentException;

    /** Sets how totals are computed. */
    void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException;

    /** Sets the totaling function for the given role. */
    void setTotalingType(TotalingType totalingType, Role businessTotalRole) throws MetadataException;

    /** Sets the order in which calculated items are solved. */
    void setSolveOrderPrecedence(List<? extends DataItem> solveOrderPrecedence) throws MetadataException;

    /** Replaces the steps of the given role. */
    void setSteps(List<StepInterface> steps, Role stepRole) throws MetadataException;

    /** The class name of the strategy that generates and runs this query. */
    String retrieveStrategyClassName();

    /** Writes the query under the element with the given options; returns the written element and the referenced maps. */
    Map<String, Object> write(Element element, Map<QueryWriteOption, Object> writeOptions) throws MetadataException;

    /** Replaces the query's business groups. */
    void setGroups(List<BusinessGroup> groupsList) throws MetadataException;

    /** The query's own business groups. */
    List<BusinessGroup> getGroups();

    /** The effective groups of the given type. */
    List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type type);

    /** The effective groups that contain the object. */
    List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi);
}
