package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataretrieval.QueryConnectorInterface;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalSASFactory;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the distinct values of every filter in one elastic filter group, split per filter into
 * included and excluded values. Refreshing one filter re-queries the others so their value lists
 * follow its selection.
 */
@SASScope
public class RelationalGroupedFilterDataProviderImpl implements
    GroupedFilterDataProvider {

  // Single group passed to this filter
  BusinessGroup _thisGroup = null;

  // DataSelection for this filter
  DataSelection _dataSelection = null;

  // ElasticItem list which defines each element of the group
  List<ElasticItem> _elasticItems = new ArrayList<ElasticItem>();

  // ElasticItem list used for logic control over distinct queries
  List<ElasticItem> _resultSetElasticItems = new ArrayList<ElasticItem>();

  // retrievalPolicy for needed parameters when queries are
  // executed through the QueryConnector class
  RetrievalPolicy _retrievalPolicy = new RetrievalPolicy();

  // Filter mapping
  Map<FilterItem, ElasticItem> _filterMap = new LinkedHashMap<FilterItem, ElasticItem>();

  // Identifies if the element's list values combined (included/excluded)
  // matches the original set of included values as defined upon data load
  boolean _fullValueSet = true;

  private static final Logger _logger = LogManager.getLogger(RelationalGroupedFilterDataProviderImpl.class);

  /**
   * Throws MetadataException unless the group type is ELASTIC_FILTER. Every item of the group must
   * be a FilterItem, or the cast below throws ClassCastException.
   */
  public RelationalGroupedFilterDataProviderImpl(DataSelection ds, BusinessGroup group)
      throws MetadataException, IntelligentQueryException,
      ExecutionException, SQLException {
    // Check to see if the group is elastic
    // This is done in case we get this class called inappropriately
    if (group.getType() != BusinessGroup.Type.ELASTIC_FILTER) {
      // throw the following MessageFormatter exception if it's not
      MessageFormatter message = null;
      throw new MetadataException(message);
    }
    _thisGroup = group;
    _dataSelection = ds;

    _retrievalPolicy.setPolicyValue(0);
    // Go through the group's list of FilterItems and create
    // an ElasticItem for each one
    List<BusinessModelObject> groupItems = group.getItems();
    // A filter item listed twice gets two ElasticItems in the list, but the map keeps only the
    // last one.
    for (BusinessModelObject groupItem : groupItems) {
      // First, cast it to the Filter class
      FilterItem filterItem = (FilterItem) groupItem;

      // Create the ElasticItem to go with the FilterItem
      ElasticItem elasticItem = new ElasticItem(filterItem);

      // Add the ElasticItem to the global list
      _elasticItems.add(elasticItem);

      // Add both to the filter map
      _filterMap.put(filterItem, elasticItem);
    }

    // Build the first query and apply to each of the Filter items
    buildQueryAll();

    // The included values loaded here are copied as the original set. Excluded values are later
    // computed against this set, and it is restored when a prompt resolves to all values.
    for (ElasticItem elasticItem : _elasticItems) {
      makeIncludedItemsDistinct(elasticItem);

      // Store the original passed in values
      // in the case a prompted or apriori filter is encountered

      elasticItem.getOriginalIncludedItems().putAll(
          elasticItem.getIncludedItems());
    }

    // Must stay after the first buildQueryAll. While this flag is true, no group filters are added
    // to the query, so the first load sees the full value range. Every later query carries all the
    // group's filters.
    _fullValueSet = false;
  }

  // Distinct query will be issued on supplied element ID
  private void buildQuery(ElasticItem elasticItem, int index)
      throws MetadataException, IntelligentQueryException,
      ExecutionException, SQLException {

    // Initialize the new stuff
    // Start with all of the old elements preserved
    DataSelection newDataSelection = (DataSelection) (ExplicitJoinPathSupport) DataSelectionFactory.newDataSelection(_dataSelection);

    // Request distinct values only
    newDataSelection.setQueryProperty(
        BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);

    // Ignore all column body items selected; use only the items in the
    // business group
    newDataSelection.setQueryProperty(
        BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS,
        true);

    // Set the new DataSelection ID to ensure distinction
    newDataSelection.setID("newDS" + index);

    // --------- step 1 -----------
    // Modify selected items from old list, and add to the new dataSelection
    // object
    generateSelectedItems(newDataSelection, elasticItem);

    // --------- step 2 -----------
    // Apply elastic filters to the new DataSelection
    List<FilterItem> filtersToApply = applyElasticFilters(newDataSelection,
        elasticItem);

    // Add the effective filters of the original selection
    filtersToApply.addAll(_dataSelection.getEffectiveFilters());

    // Set filters for the new query
    newDataSelection.setFilters(filtersToApply);

    // Use the effective join path of the original selection
    ((ExplicitJoinPathSupport) newDataSelection).setExplicitJoinPath(_dataSelection.getEffectiveJoinPath());

    // Add to array of queries to execute
    elasticItem.getQueryList().add(newDataSelection);

    // Get the ResultSet from the Query Connector
    SessionContextInterface session = _dataSelection.getSession();
    // The connector is closed in the finally block even when retrieval throws, in which case
    // results is still null.
    QueryConnectorInterface queryConnector = IQDataServices.newQueryConnector(
        session, -1, -1);
    Map results = null;
    try {
      results = queryConnector.retrieveQueryResultMap(
          elasticItem.getQueryList(), _retrievalPolicy);

      // Only the first column is read. generateSelectedItems adds the filter column before any
      // other item, so that column holds this filter's values.
      populateElasticItemWithResults(results, newDataSelection, elasticItem);
    } finally {
      IQDataServices.closeQueryConnector(queryConnector, session, results);
    }

  }

  // Distinct query will be issued for all inactive elements
  private void buildQueryAll() throws MetadataException,
      IntelligentQueryException, ExecutionException, SQLException {
    // generateSelectedItemsAll appends to this list, so it must be emptied first. Its order must
    // match the result column order.
    _resultSetElasticItems.clear();

    List<DataSelection> queryList = new ArrayList<DataSelection>();

    // Initialize the new stuff
    // Start with all of the old elements preserved
    DataSelection newDataSelection = (DataSelection) (ExplicitJoinPathSupport) DataSelectionFactory.newDataSelection(_dataSelection);

    // Request distinct values only
    newDataSelection.setQueryProperty(
        BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);

    // Ignore all column body items selected; use only the items in the
    // business group
    newDataSelection.setQueryProperty(
        BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS,
        true);

    // Set the new DataSelection ID to ensure distinction
    newDataSelection.setID("newDS");

    // --------- step 1 -----------
    // Modify selected items from old list, and add to the new dataSelection
    // object
    generateSelectedItemsAll(newDataSelection);

    // --------- step 2 -----------
    // Apply elastic filters to the new DataSelection
    List<FilterItem> filtersToApply = applyElasticFilters(newDataSelection);

    // Add the effective filters of the original selection
    filtersToApply.addAll(_dataSelection.getEffectiveFilters());

    // Set filters for the new query
    newDataSelection.setFilters(filtersToApply);

    // Use the effective join path of the original selection
    ((ExplicitJoinPathSupport) newDataSelection).setExplicitJoinPath(_dataSelection.getEffectiveJoinPath());

    // Add to array of queries to execute
    queryList.add(newDataSelection);

    // Get the ResultSet from the Query Connector
    SessionContextInterface session = _dataSelection.getSession();
    QueryConnectorInterface queryConnector = IQDataServices.newQueryConnector(
        session, -1, -1);
    Map results = null;
    try {
      results = queryConnector.retrieveQueryResultMap(queryList,
          _retrievalPolicy);

      // Results are looked up by data selection ID, so they are found under "newDS".
      populateAllElasticItemsWithResults(results, newDataSelection);
    } finally {
      IQDataServices.closeQueryConnector(queryConnector, session, results);
    }

  }

  // Place the appropriate filters from the expanded group value range
  // back into the DataSelection object for query execution
  private List<FilterItem> applyElasticFilters(
      DataSelection newDataSelection, ElasticItem thisElasticItem)
      throws MetadataException {

    List<FilterItem> elasticFiltersToApply = new ArrayList<FilterItem>();

    // If the full set is intact, then no filters are applied
    if (_fullValueSet) {
      return elasticFiltersToApply;
    }

    // For every item in the group
    for (ElasticItem elasticItem : _elasticItems) {
      // Use the Filter items that the elastic items were derived from
      elasticFiltersToApply.add(elasticItem.getThisFilter());
    }

    return elasticFiltersToApply;
  }

  // Place the appropriate filters from the expanded group value range
  // back into the DataSelection object for query execution
  private List<FilterItem> applyElasticFilters(DataSelection newDataSelection)
      throws MetadataException {

    List<FilterItem> elasticFiltersToApply = new ArrayList<FilterItem>();

    // If the full set is intact, then no filters are applied
    if (_fullValueSet) {
      return elasticFiltersToApply;
    }

    // For every item in the group
    for (ElasticItem elasticItem : _elasticItems) {
      // Use the Filter items that the elastic items were derived from
      elasticFiltersToApply.add(elasticItem.getThisFilter());
    }

    return elasticFiltersToApply;
  }

  // Generate the needed SelectedItems for the DataSelection query
  // from the appropriate existing ElasticItem object
  private void generateSelectedItems(DataSelection newDataSelection,
      ElasticItem elasticItem) throws MetadataException {

    // return all original selected items from original dataSelection
    List<SelectedItem> oldSelectedItems = _dataSelection.getSelectedItems();

    QualifiedColumn filterColumn = elasticItem.getFilterColumn();

    // An elastic query requires a single filter item to be added
    // at this point
    generateNewDataItem(filterColumn, elasticItem.getFilterDataItem(),
        newDataSelection);

    // Created the previous select statement items at this point
    for (SelectedItem oldSelectedItem : oldSelectedItems) {
      // Skip category items

      if (oldSelectedItem.getItem().getUsage() != DataItemActionType.USAGE_CATEGORY) {
        generateNewDataItem(oldSelectedItem.getItem(), newDataSelection);
      }
    }
  }

  // Generate the needed SelectedItems for the DataSelection query
  // from the appropriate existing ElasticItem object
  private void generateSelectedItemsAll(DataSelection newDataSelection)
      throws MetadataException {

    // return all original selected items from original dataSelection
    List<SelectedItem> originalSelectedItems = _dataSelection.getSelectedItems();

    List<DataItem> originalDataItems = new ArrayList<DataItem>();

    for (SelectedItem originalSelectedItem : originalSelectedItems) {
      // Assumes every selected item is a DataItemReference; any other kind throws
      // ClassCastException.
      originalDataItems.add(((DataItemReference) originalSelectedItem.getItem()).getBaseDataItem());
    }

    List<DataItem> originalDataItemsMinusElastic = new ArrayList<DataItem>();
    originalDataItemsMinusElastic.addAll(originalDataItems);

    for (ElasticItem elasticItem : _elasticItems) {
      // Only inactive filters get a result column. An active filter keeps the values its prompts
      // supplied.
      if (!elasticItem.isFilterActive()) {
        QualifiedColumn filterColumn = elasticItem.getFilterColumn();

        // An elastic query requires a single filter item to be added
        // at this point
        generateNewDataItem(filterColumn, elasticItem.getFilterDataItem(),
            newDataSelection);

        // add filter item in new query
        _resultSetElasticItems.add(elasticItem);

        // Drops the filter's own data item from the remaining items so the same column is not
        // selected twice.
        originalDataItemsMinusElastic.remove(elasticItem._filterDataItem);
      }
    }

    // Created the previous select statement items at this point
    for (DataItem remainingDataItem : originalDataItemsMinusElastic) {
      generateNewDataItem(remainingDataItem, newDataSelection);
    }
  }

  /**
   * Copies an existing item into the new selection as a hidden result item. The aggregation type
   * is copied only for aggregate usage.
   */
  private void generateNewDataItem(DataItem oldItem,
      DataSelection newDataSelection) throws MetadataException {

    DataItem newItem;
    newItem = newDataSelection.newDataItem();
    newDataSelection.addBusinessItem(newItem);
    DataItemReference newDir = null;

    // Return the expression from the old item and set it here
    ((RootDataItem) newItem).setExpression(oldItem.getExpression());

    newItem.setLabel(oldItem.getLabel());

    if (oldItem.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
      newItem.setAggregationType(oldItem.getAggregationType());
    }

    newItem.setUsage(oldItem.getUsage());
    newItem.setFormat(oldItem.getFormat());
    newDir = newDataSelection.newDataItemReference(newItem);
    newDir.setResultSetID(oldItem.getResultSetID());

    newDataSelection.addBusinessItem(newDir);

    newDataSelection.addResultItem(newDir, Role.HIDDEN);

    // Add selected item to the data selection object
    new SelectedItem(newDir, Role.HIDDEN);
  }

  private void populateElasticItemWithResults(Map results,
      DataSelection dataSelection, ElasticItem elasticItem)
      throws ExecutionException, SQLException {

    // Results are keyed by data selection ID, which is why each built query gets its own ID.
    ResultSetInterface rs = (ResultSetInterface) results.get(dataSelection.getID());

    int row = 0;
    try {

      ResultSet jrs = (ResultSet) rs.getResultSet();
      ResultSetMetaData md = jrs.getMetaData();
      md.getColumnCount();
      // Per JDBC, this needs a scrollable result set; a forward-only one throws SQLException.
      jrs.beforeFirst();
      while (jrs.next()) {
        row++;
        String value = jrs.getString(1);
        // Inserting into Map guarantees distinction
        elasticItem.getIncludedItems().put(value, value);
      }
    } catch (ExecutionException e) {
      throw e;
    } catch (SQLException e) {
      throw e;
    }
  }

  /**
   * Column n of the result feeds the n-th entry of _resultSetElasticItems. This relies on
   * generateSelectedItemsAll adding the inactive filter columns first, in list order.
   */
  private void populateAllElasticItemsWithResults(Map results,
      DataSelection dataSelection) throws ExecutionException, SQLException {

    ResultSetInterface rs = (ResultSetInterface) results.get(dataSelection.getID());

    int row = 0;
    try {

      ResultSet jrs = (ResultSet) rs.getResultSet();
      ResultSetMetaData md = jrs.getMetaData();
      int columnCount = md.getColumnCount();
      jrs.beforeFirst();
      while (jrs.next()) {
        row++;
        for (int count = 1; count <= columnCount
            && count <= _resultSetElasticItems.size(); count++) {
          String value = jrs.getString(count);

          // Inserting into Map guarantees distinction
          _resultSetElasticItems.get(count - 1).getIncludedItems().put(value,
              value);
        }

      }
    } catch (ExecutionException e) {
      throw e;
    } catch (SQLException e) {
      throw e;
    }
  }

  /**
   * Excluded values are the original values minus the included ones. For example, original {"A ",
   * "B", "C"} and included {"A"} give excluded {"B", "C"}. With no included values, every original
   * value becomes excluded.
   */
  private void processExcludedItems(ElasticItem elasticItem) {
    Map<String, String> originalItemsMinusIncluded = new HashMap<String, String>();

    originalItemsMinusIncluded.putAll(elasticItem.getOriginalIncludedItems());

    Iterator i = elasticItem.getIncludedItems().entrySet().iterator();

    while (i.hasNext()) {
      Map.Entry includedEntry = (Map.Entry) i.next();
      String includedItem = (String) includedEntry.getValue();

      Iterator i2 = elasticItem.getOriginalIncludedItems().entrySet().iterator();

      while (i2.hasNext()) {
        Map.Entry originalEntry = (Map.Entry) i2.next();
        String originalItem = (String) originalEntry.getValue();

        // Compare trimmed versions
        if (originalItem.trim().compareTo(includedItem.trim()) == 0) {
          // Remove the included item values from the original list
          originalItemsMinusIncluded.remove(originalItem);
          // Leave the loop after the correct value is found
          break;
        }
      }
    }

    // Remaining items in the original list are then transferred
    // into the correct ElasticItem entry
    elasticItem.getExcludedItems().putAll(originalItemsMinusIncluded);
  }

  // Adds a result column for the supplied physical column to the data selection
  private void generateNewDataItem(QualifiedColumn qualifiedColumn,
      DataItem filterDataItem, DataSelection dataSelection) {

    try {
      // Adds the physical column as a visible result column named by its SAS name. A
      // MetadataException is only logged at debug level and leaves the query without this column.
      RootDataItem item = dataSelection.newDataItem();
      item.setExpression(qualifiedColumn);
      item.setUsage(filterDataItem.getUsage());
      dataSelection.addBusinessItem(item);

      DataItem dir = dataSelection.newDataItemReference(item);
      dir.setResultSetID(qualifiedColumn.getSasName());
      dataSelection.addBusinessItem(dir);

      dataSelection.addResultItem(dir, Role.COLUMN);

      // Add selected item to the data selection object
      new SelectedItem(dir, Role.COLUMN);
    } catch (MetadataException e) {
      _logger.debug(e.getMessage(), e);
    }
  }

  @Override
  public Map<String, String> getExcludedValues(FilterItem filterItem) {
    // A filter item not in this group gives a null entry here and a NullPointerException on the
    // next call.
    ElasticItem elasticItem = _filterMap.get(filterItem);
    return elasticItem.getExcludedItems();
  }

  @Override
  public String getFilterLabel(FilterItem filterItem) {
    ElasticItem elasticItem = _filterMap.get(filterItem);
    return elasticItem.getFilterLabel();
  }

  @Override
  public List<FilterItem> getGroupedFilters(BusinessGroup group) {
    return null;
  }

  public BusinessGroup getGroups(Level level) {
    return null;
  }

  // Return the included items as a Map
  @Override
  public Map<String, String> getIncludedValues(FilterItem filterItem) {
    ElasticItem elasticItem = _filterMap.get(filterItem);
    return elasticItem.getIncludedItems();
  }

  public List<Level> getLevelsInGroup(BusinessGroup group) {
    return null;
  }

  @Override
  public void refresh(FilterItem filter) throws MetadataException,
      ExecutionException, IntelligentQueryException, SQLException,
      GenerationException {

    // Retrieve the element matching the filter item in the parameter
    ElasticItem selectedElasticItem = _filterMap.get(filter);

    // Process changes for the active element based on filter values
    processValuesFromActiveFilter(filter, selectedElasticItem);

    // make a copy of the elasticItem list
    List<ElasticItem> passiveElasticItems = new ArrayList<ElasticItem>();
    // Works on a copy so the refreshed item can be dropped without changing _elasticItems.
    passiveElasticItems.addAll(_elasticItems);

    // remove the item that refresh was called against
    passiveElasticItems.remove(selectedElasticItem);

    // Passive items are cleared and marked inactive so that buildQueryAll selects a column only
    // for them. The refreshed item keeps the values set from its prompts.
    int counter = 0;
    for (ElasticItem thisElasticItem : passiveElasticItems) {
      counter++;
      // Remove all old values
      thisElasticItem.getIncludedItems().clear();
      thisElasticItem.getExcludedItems().clear();
      thisElasticItem.getQueryList().clear();
      // Set inactive since it's now passive
      thisElasticItem.setFilterActive(false);
    }

    // Execute queries
    buildQueryAll();

    // Excluded values of passive items are computed against the originals captured at load or
    // reset.
    for (ElasticItem thisElasticItem : passiveElasticItems) {
      makeIncludedItemsDistinct(thisElasticItem);
      processExcludedItems(thisElasticItem);
    }
  }

  private void makeIncludedItemsDistinct(ElasticItem thisElasticItem) {
    // LinkedHashSet keeps the first-seen order while dropping duplicate values stored under
    // different keys.
    Set<String> distinctIncludedItems = new LinkedHashSet<String>(thisElasticItem.getIncludedItems().values());

    // Remove all current included values
    thisElasticItem.getIncludedItems().clear();

    for (String distinctIncludedItem : distinctIncludedItems) {
      // Insert into distinct map
      thisElasticItem.getIncludedItems().put(distinctIncludedItem,
          distinctIncludedItem);
    }
  }

  private void processValuesFromActiveFilter(FilterItem filter,
      ElasticItem selectedElasticItem) throws GenerationException,
      MetadataException {

    // Remove all old values
    selectedElasticItem.getIncludedItems().clear();
    selectedElasticItem.getExcludedItems().clear();
    selectedElasticItem.getQueryList().clear();

    // Make the refreshed filter active
    selectedElasticItem.setFilterActive(true);

    SQLExpressionAbstract sqlExpression = new RelationalSASFactory().createSQLExpression();
    sqlExpression.setDataSelection(_dataSelection);
    sqlExpression.setDataSelectionProcessor(new RelationalDataSelectionProcessor(
        _dataSelection));
    sqlExpression.setExecuteMacroExpressions(false);
    sqlExpression.setUseAltSyntaxForRelDate(false);

    // Get all prompts out of the filter item
    List<Prompt> pl = filter.getResources(Prompt.class, BusinessModel.SEARCH_NONRECURSIVELY);
    // Included values are the union over all prompts of the filter. A filter without prompts ends
    // with no included values, so every original value becomes excluded.
    for (Prompt p : pl) {
      // check if values of prompt are set to All then all the original included items are transferred to included items.
      if (!ExpressionUtil.returnsSpecialValuesALL(p, _dataSelection)) {
        List<String> pSelectedValues = sqlExpression.extractString(p, false);
        // For each FilterItem prompt value
        List<String> singleQuotedIncludedValues = new ArrayList<String>();
        singleQuotedIncludedValues.addAll(pSelectedValues);
        for (String singleQuotedValue : singleQuotedIncludedValues) {
          // Strip off quotes to avoid double quoting later
          String includedItemWithoutQuotes = singleQuotedValue.substring(1,
              singleQuotedValue.length() - 1);
          selectedElasticItem.getIncludedItems().put(includedItemWithoutQuotes,
              includedItemWithoutQuotes);
        }
      } else {
        // A prompt set to all values restores the full original set.
        selectedElasticItem.getIncludedItems().putAll(selectedElasticItem.getOriginalIncludedItems());
      }
    }

    // Set excluded items
    processExcludedItems(selectedElasticItem);
  }

  @Override
  public void reset() throws MetadataException, ExecutionException,
      IntelligentQueryException, SQLException, GenerationException {
    int counter = 0;
    // Unlike refresh, this also clears the original values, so they are rebuilt from the next
    // query. _fullValueSet stays false, so that query still carries the group's filters.
    for (ElasticItem thisElasticItem : _elasticItems) {
      counter++;

      // Remove all old values
      thisElasticItem.getIncludedItems().clear();
      thisElasticItem.getExcludedItems().clear();
      thisElasticItem.getQueryList().clear();

      // Set inactive since it's now passive
      thisElasticItem.setFilterActive(false);

      // Remove all old values
      thisElasticItem.getOriginalIncludedItems().clear();
    }

    // Execute queries
    buildQueryAll();

    for (ElasticItem elasticItem : _elasticItems) {
      makeIncludedItemsDistinct(elasticItem);

      // Store the original passed in values
      // in the case a prompted or apriori filter is encountered
      elasticItem.getOriginalIncludedItems().putAll(
          elasticItem.getIncludedItems());
    }
  }

  public void refresh(List<FilterItem> filterList) throws MetadataException,
      ExecutionException, IntelligentQueryException, SQLException,
      GenerationException {

  }

  @Override
  public void dispose() {

  }

  @Override
  public void setCurrentLevel(FilterItem filterItem, String level) {

  }

  public List<String> getLevels(FilterItem filterItem) {
    return null;
  }

  @Override
  public List<String> getLevelLabels(FilterItem filterItem) {
    return null;
  }

  @Override
  public String getCurrentLevelLabel(FilterItem filterItem) {
    return null;
  }
}
