package com.ralnoro.iquery.metadata.business;

import java.util.Map;
import org.w3c.dom.Element;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.step.StepInterface;

import java.util.List;

/**
 * A selection of data from an information map.
 */
public interface DataSelection
    extends BusinessModel, BusinessQuery
{
    void addResultItems(List<? extends DataItem> dataItems, Role role) throws MetadataException;

    void addStep(StepInterface newStep, Role role) throws MetadataException;

    DataSelection copy() throws MetadataException;

    void dispose();

    String getEmptyDataFormat();

    EntityInterface getEntity();

    DataSelection getParentDataSelection();

    List getQueryResources(Class clazz, int value);

    <T extends BusinessRule> List<T> getRelevantRules(Class<T> type);

    int getResultSetIndex(String resourceID);

    List getSelectedItems(Role role) throws MetadataException;

    List getSortCriteria(Role role);

    List getSortItems();

    List getSortOrderPrecedence();

    StepInterface getStep(int index, Role role);

    BusinessQueryTotalLocationType getTotalLocation();

    List getValidActions();

    void initialize(BusinessModel parent);

    LookThroughDataSelection insertNewChild(List validActionsForUnsatisfiedSteps) throws MetadataException;

    void insertResultItemsAt(DataItem resultItem, Role role, int index) throws MetadataException;

    void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException;

    boolean isActionSupported(BusinessQueryActionType value);

    boolean isValid();

    void removeChildAndCollapse(LookThroughDataSelection child) throws MetadataException;

    void removeResultItems(List<? extends DataItem> dataItems) throws MetadataException;

    void removeSelectedItem(SelectedItem item) throws MetadataException;

    void removeStep(int index, Role role) throws MetadataException;

    void setActionSupported(BusinessQueryActionType value, boolean canSupport) throws MetadataException;

    void setEmptyDataFormat(String format) throws MetadataException;

    void setResultItems(List<? extends DataItem> dataItems) throws MetadataException;

    void setSelectedItems(List<? extends SelectedItem> newSelectedItems) throws MetadataException;

    void setSortCriteria(List<? extends Object> criteria, Role businessSortRole) throws MetadataException;

    void setSortDirection(BusinessQueryActionType direction, Role role) throws MetadataException;

    void setSortOrderPrecedence(List sortOrderPrecedence) throws MetadataException;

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

    Map write(Element element, Map<QueryWriteOption, Object> writeOptions) throws MetadataException;

    void setGroups(List<BusinessGroup> groupsList) throws MetadataException;

    List<BusinessGroup> getGroups();

    List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type type);

    List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi);
}
