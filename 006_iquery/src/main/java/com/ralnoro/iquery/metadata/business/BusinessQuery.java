package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.prompts.PromptValuesInterface;

import java.beans.PropertyChangeListener;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A query over a business model: result items, roles, sorting, totals and query properties.
 */
public interface BusinessQuery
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
}
