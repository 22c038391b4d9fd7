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

    void addResultItems(List<? extends DataItem> dataItems, Role role) throws MetadataException;

    void addStep(StepInterface newStep, Role role) throws MetadataException;

    List getChildren();

    String getEmptyDataFormat();

    EntityInterface getEntity();

    <T extends BusinessModelResource> List<T> getQueryResources(Class<T> type, int flags);

    List getReasonsNotPersistable();

    <T extends BusinessRule> List<T> getRelevantRules(Class<T> type);

    int getResultSetIndex(String resourceID);

    List<SelectedItem> getSelectedItems(Role role) throws MetadataException;

    List<Object> getSortCriteria(Role role);

    List<DataItem> getSortItems();

    List<DataItem> getSortOrderPrecedence();

    StepInterface getStep(int index, Role role);

    BusinessQueryTotalLocationType getTotalLocation();

    List<BusinessQueryActionType> getValidActions();

    void insertResultItemsAt(DataItem resultItem, Role role, int index) throws MetadataException;

    void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException;

    boolean isActionSupported(BusinessQueryActionType value);

    boolean isPersistable();

    boolean isValid();

    void removeResultItems(List<? extends DataItem> dataItems) throws MetadataException;

    void removeSelectedItem(SelectedItem item) throws MetadataException;

    void removeStep(int index, Role role) throws MetadataException;

    void setActionSupported(BusinessQueryActionType value, boolean canSupport) throws MetadataException;

    void setEmptyDataFormat(String format) throws MetadataException;

    void setID(String id) throws MetadataException;

    void setResultItems(List<? extends DataItem> dataItems) throws MetadataException;

    void setSelectedItems(List<? extends SelectedItem> newSelectedItems) throws MetadataException;

    void setSortCriteria(List<? extends Object> criteria, Role businessSortRole) throws MetadataException;

    void setSortDirection(BusinessQueryActionType direction, Role role) throws MetadataException;

    void setSortOrderPrecedence(List<? extends DataItem> sortOrderPrecedence) throws MetadataException;

    void setTotalLabel(String value, Role role, String label) throws IllegalArgumentException, MetadataException;

    void setTotalType(String value, Role role) throws MetadataException;

    List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi, BusinessGroup.Type type);

    void setAxisValuesCoalesced(boolean coalescedIndicator);

    void setTotalLocation(BusinessQueryTotalLocationType totalLocation) throws IllegalArgumentException;

    void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException;

    void setTotalingType(TotalingType totalingType, Role businessTotalRole) throws MetadataException;

    void setSolveOrderPrecedence(List<? extends DataItem> solveOrderPrecedence) throws MetadataException;

    void setSteps(List<StepInterface> steps, Role stepRole) throws MetadataException;

    String retrieveStrategyClassName();

    Map<String, Object> write(Element element, Map<QueryWriteOption, Object> writeOptions) throws MetadataException;

    void setGroups(List<BusinessGroup> groupsList) throws MetadataException;

    List<BusinessGroup> getGroups();

    List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type type);

    List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi);
}
