/*
 * Builds execution instructions for aggregated queries whose measures come from more than one
 * table, and hands every other query to RelationalStrategy unchanged. For such a multi-table query
 * it separates having filters from where filters, builds a fresh outer data selection, and groups
 * the measures by source table. Each group becomes one UQuery sub-selection, and the groups are
 * joined by an inline UNION ALL set operation when there is more than one. The result is attached
 * to the outer query as a DataSourceRelationalQuery. Calculated measures and having filters are
 * then rebuilt against that source's columns, helper items are removed, and the caller's column
 * order is restored. The fields hold per-call state: createInstructions sets _businessQuery first,
 * and the private helpers read it and the filter lists in a fixed order, so they are only
 * meaningful when called from that flow.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.LookThroughDataSelectionImpl;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.strategies.sas.oma.AbstractStrategy;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFilterExaminerAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Strategy class for "relational multi-fact" queries.
 */
public class AssociationStrategy extends AbstractStrategy implements StrategyInterface {
    /**
     * The selection being analysed. For a CreateTableDataSelection it is the wrapped inner
     * selection, not the wrapper. It is set at the start of createInstructions and read by nearly
     * every helper, and several helpers also overwrite its selected items through setSelectedItems
     * while the outer query is assembled.
     */
    private DataSelection _businessQuery;
    /**
     * Filled only by separateFilters from the SQL filter examiner. The having list drives both
     * processPostAggFilters and generatePostAggFilters, and the where list is only exposed through
     * getWhereFilters.
     */
    private List<FilterItem> _havingFilters;
    private List<FilterItem> _whereFilters;
    /**
     * Set by buildUQueries to the number of sub-selections it built. convertToAssociationDataModel
     * reads it to choose between a UNION ALL wrapper and the single sub-selection. It is never
     * reset, so with no measure lists it keeps its previous value.
     */
    private int _UQueryCount = 0;

    private static final Logger _logger = LogManager.getLogger(AssociationStrategy.class);

    /**
     * The different reasons a "shapeshifter" query could not be sent to the Association Strategy
     */

    static final int MULTIPLE_MEASURE_TABLES_IN_SAME_UQUERY = 0;
    /**
     * Reason codes used as switch labels in createReasonNotValid and reasonObjectListToString, and
     * passed to throwExceptionWithReason. They are plain ints, so any other value yields no Reason
     * from createReasonNotValid.
     */
    static final int EXPRESSION_NOT_SUPPORTED_IN_THIS_JOIN_MODEL = 1;
    static final int OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL = 2;
    static final int NESTED_CALCULATED_MEASURES_NOT_CURRENTLY_IMPLEMENTED = 3;

    /**
     * The constructor does nothing beyond the superclass and declares the superclass's
     * DataRetrievalException.
     */
    public AssociationStrategy() throws DataRetrievalException {
        super();
    }

    /**
     * Entry point. It unwraps a create-table request, validates joins unless the query exports an
     * OMA table, then decides between plain relational generation and the multi-table model. On
     * the multi-table path the rebuilt model, wrapped again in a CreateTableDataSelection when
     * needed, is passed to a new RelationalStrategy, which produces the returned instructions.
     * Model and wrapper are registered as auxiliary data selections before generation.
     */
    @Override
    public ExecutionInstructionInterface createInstructions(DataSelection businessQuery, EntityInterface entity) throws IQueryServicesException {

        boolean createTable = false;
        RelationalSchema createTableRelationalSchema = null;
        List<Join> effectiveJoins = null;

        // Capture if a create table is desired
        if (businessQuery instanceof CreateTableDataSelection) {
            // The schema and the flag are captured here because _businessQuery is replaced by the
            // inner selection below, and the wrapper's ID, name and schema are needed later to
            // rebuild an equivalent wrapper around the new model.
            createTable = true;
            createTableRelationalSchema = ((CreateTableDataSelection) businessQuery).getRelationalSchemaForCreation();
            // Replace original with contained CTDS data selection to analyze
            this._businessQuery = ((CreateTableDataSelection) businessQuery).getDataSelection();
        } else {
            this._businessQuery = businessQuery;
        }

        // Captured before any rewriting. It is used for the multi-table decision and, at the end,
        // as the reference order that restoreOriginalDataSelectionOrder applies to the outer
        // query.
        List<SelectedItem> originalSelectedItems = _businessQuery.getSelectedItems();

        // Unless the query exports an OMA table, validate the effective joins
        if (!isExportOMATable()) {
            // effectiveJoins stays null on the OMA export path and is passed on as null to
            // convertToAssociationDataModel and the UQueries. Any non-inner join here stops the
            // whole call with a GenerationException before any model is built.
            effectiveJoins = _businessQuery.getEffectiveJoinPath();
            checkForPreMFTValid(effectiveJoins);
        }

        ExecutionInstructionInterface instructions;

        // If query is relational in nature and does not have more than one measure table in it passed in, use the standard Strategy
        if (!MFTDataSelection(originalSelectedItems)) {
            RelationalStrategy relStrategy = new RelationalStrategy();
            instructions = relStrategy.createInstructions(businessQuery, entity);
            // Keeps the delegated strategy's auxiliary selections reachable through this strategy
            // as well.
            this.addAuxDataSelections(relStrategy.getAuxDataSelections());
        } else {

            // A failure here is passed on to the caller.
            /*
             * Separate filters into where/having filters but don't modify filters yet
             */
            this.separateFilters();

            /**
             * The model created will be reused in both the CreateTableDS case
             * and the non-CreateTableDS case, unchanged. If CreateTableDS, then
             * model will be wrapped in RelStrat one more time. Otherwise it
             * will be used as is and model will be sent to RelStrat.
             */
            DataSelection model = DataSelectionFactory.newDataSelection(businessQuery);
            // The new model is registered as auxiliary before it is filled in, so it is tracked
            // even though the rewrite below mutates it in place.
            addAuxDataSelection(model);
            // Rewrites model in place into outer query over union or single sub-selection.
            // Effective joins and the unmodified original item list are passed so the UQueries can
            // reuse the joins and the outer query can restore the caller's order.
            convertToAssociationDataModel(model, effectiveJoins, originalSelectedItems);

            CreateTableDataSelection createTableDataSelection = null;
            if (createTable) {
                // The rebuilt model takes the place of the caller's inner selection. The original
                // wrapper's ID and name are copied onto the new wrapper so the create-table
                // request keeps its identity.
                createTableDataSelection = DataSelectionFactory.getInstance().newCreateTableDataSelection(model);
                addAuxDataSelection(createTableDataSelection);
                createTableDataSelection.setRelationalSchemaForCreation(createTableRelationalSchema);
                createTableDataSelection.setID(((CreateTableDataSelection) businessQuery).getID());
                createTableDataSelection.setName(((CreateTableDataSelection) businessQuery).getName());
                RelationalStrategy relStrategy = new RelationalStrategy();
                instructions = relStrategy.createInstructions(createTableDataSelection, entity);
            } else {
                RelationalStrategy relStrategy = new RelationalStrategy();
                instructions = relStrategy.createInstructions(model, entity);
                this.addAuxDataSelections(relStrategy.getAuxDataSelections());
            }
        }

        return instructions;
    }

    /**
     * Only the first effective ExportRule is looked at. With no rules, or a rule without an
     * export, the answer is false, so join validation runs.
     */
    private boolean isExportOMATable() {
        // Override for LASR/OMA APPMODE if an Output Table has been declared on this query
        List<ExportRule> rules = _businessQuery.getEffectiveRules(ExportRule.class);
        Export export = rules.isEmpty() ? null : rules.get(0).getExport();
        boolean isOmaTable = (export == null) ? false : (export.getUsage() == ExportType.LASR_OMA_TABLE);
        return isOmaTable;
    }

    /**
     * Turns a reason code and its objects into a Reason, logs it at error level if enabled, and
     * throws a GenerationException whose message is the checkValid text followed by that single
     * reason. Callers use it as a non-returning check.
     */
    public void throwExceptionWithReason(int subreason, List textableObjects) throws GenerationException {
        Reason reason = createReasonNotValid(subreason, textableObjects);
        if (_logger.isEnabled(Level.ERROR)) {
            _logger.error(" ... reasons are: " + reason.toString());
        }
        MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter("SQLGeneration.checkValid.invalid.txt");
        MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, java.util.Collections.singletonList(reason), false);
        GenerationException e = new GenerationException(reasonListFormatter, java.util.Collections.singletonList(reason));
        throw e;
    }

    /*
     * This method checks whether the query needs the Multi-Fact Table model
     */

    private boolean MFTDataSelection(List<SelectedItem> selectedItems) {
        // relational aggregation query
        if (!allSelectedItemsAreCategories(selectedItems) && !anySelectedItemIsDetail(selectedItems)) {
            // if not all calculated measures are on the same table - then must be shapeshifter case
            if (!allCalculatedMeasuresInSameTable(selectedItems)) {
                // Calculated measures whose columns span more than one table force the multi-table
                // model. For example, SUM(T1.a)+SUM(T2.b) gets here even when all plain measures
                // share a table.
                return true;
            }
            // A null result means the aggregate items resolved to different tables, such as
            // SUM(Sales.amount) and SUM(Returns.qty), so one query cannot aggregate them without
            // fanning out rows.
            DataSourceTable singleMeasureTable = allMeasuresInSameTable(selectedItems);
            if (singleMeasureTable == null) {
                // multiple measure tables - shapeshifter
                return true;
            }
            // Even with one measure table, a filter that reaches another table through an
            // aggregate item or a bare column makes the query multi-table, since that filter would
            // otherwise join extra rows into the single aggregation.
            try {
                // single measure table and no filters found of different tables - is NOT a shape shifter
                if (allMeasureFiltersReferenceSingleTable(singleMeasureTable)) {
                    return false;
                }
                // else it's a shape shifter
                return true;
            } catch (MetadataException e) {
                // A metadata failure while checking filters is printed and treated as "not
                // multi-table", so the query falls back to ordinary relational generation instead
                // of failing.
                e.printStackTrace();
                return false;
            }

        } else {
            // query NOT aggregated at all - use old style relational association

            return false;
        }
    }

    /**
     * Checks whether any selected item has detail usage.
     */
    private boolean anySelectedItemIsDetail(List<SelectedItem> selectedItems) {
        // True as soon as one item has detail usage. An empty list gives false. A detail item
        // sends the query down the non-multi-table path in MFTDataSelection.
        Iterator iter = selectedItems.iterator();
        while (iter.hasNext()) {
            SelectedItem selectedItem = (SelectedItem) iter.next();
            DataItem dataItem = selectedItem.getItem();
            if (dataItem.getUsage() == DataItemActionType.USAGE_DETAIL) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an empty list as well, so a selection with no items never takes the multi-table
     * path.
     */
    private boolean allSelectedItemsAreCategories(List<SelectedItem> selectedItems) {
        Iterator iter = selectedItems.iterator();
        while (iter.hasNext()) {
            SelectedItem selectedItem = (SelectedItem) iter.next();
            DataItem dataItem = selectedItem.getItem();
            if (dataItem.getUsage() != DataItemActionType.USAGE_CATEGORY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks every effective filter, both where and having kinds. For data items in a filter only
     * aggregate ones are checked, and their direct columns must belong to the given table by
     * identity. A filter with no data items at all is checked through its own direct columns
     * instead. No filters gives true.
     */
    private boolean allMeasureFiltersReferenceSingleTable(DataSourceTable singleMeasureTable) throws MetadataException {
        List<FilterItem> filterItems = _businessQuery.getEffectiveFilters();
        Iterator iter = filterItems.iterator();
        while (iter.hasNext()) {
            boolean filterHasDataItems = false;
            FilterItem filterItem = (FilterItem) iter.next();
            List<DataItem> dataItemsForThisFilter = filterItem.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
            Iterator iter2 = dataItemsForThisFilter.iterator();
            while (iter2.hasNext()) {
                filterHasDataItems = true;
                DataItem filterDataItem = (DataItem) iter2.next();
                if (filterDataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                    List<QualifiedColumn> qualifiedColumnList = filterDataItem.getResources(QualifiedColumn.class, BusinessModel.SEARCH_NONRECURSIVELY);
                    Iterator iter3 = qualifiedColumnList.iterator();
                    while (iter3.hasNext()) {
                        QualifiedColumn qualifiedColumn = (QualifiedColumn) iter3.next();
                        if (qualifiedColumn.getDataSource() != singleMeasureTable) {
                            return false;
                        }
                    }
                }
            }
            if (!filterHasDataItems) {
                // check for columns in the filter that point to another table
                List<QualifiedColumn> filterColumnList = filterItem.getResources(QualifiedColumn.class, BusinessModel.SEARCH_NONRECURSIVELY);
                Iterator iter4 = filterColumnList.iterator();
                while (iter4.hasNext()) {
                    QualifiedColumn filterColumn = (QualifiedColumn) iter4.next();
                    if (filterColumn.getDataSource() != singleMeasureTable) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The first column found in any calculated aggregate sets the baseline table, and each later
     * column must be the identical table object. Non-calculated or non-aggregate items are
     * skipped, columns whose table lookup throws are ignored, and calculated measures made only of
     * data items contribute nothing, so they cannot make this false.
     */
    private boolean allCalculatedMeasuresInSameTable(List<SelectedItem> selectedItems) {
        DataSourceTable dataSourceTable = null;
        DataSourceTable lastDataSourceTable = null;

        Iterator iter = selectedItems.iterator();
        while (iter.hasNext()) {
            SelectedItem selectedItem = (SelectedItem) iter.next();
            DataItem dataItem = selectedItem.getItem();
            if (dataItem.getUsage() != DataItemActionType.USAGE_AGGREGATE) {
                continue;
            }
            if (!dataItem.isCalculatedItem()) {
                continue;
            }
            List<QualifiedColumn> measureColumnList = findQualifiedColumnsInCalculatedMeasure(dataItem.getExpression());
            Iterator iterMC = measureColumnList.iterator();
            while (iterMC.hasNext()) {
                QualifiedColumn measureColumn = (QualifiedColumn) iterMC.next();
                try {
                    dataSourceTable = measureColumn.getDataSource();
                    if (lastDataSourceTable == null) {
                        lastDataSourceTable = dataSourceTable;
                        continue;
                    }
                    if (dataSourceTable != lastDataSourceTable) {
                        return false;
                    }
                    lastDataSourceTable = dataSourceTable;
                } catch (MetadataException e) {
                    _logger.debug(e.getMessage(), e);
                }
            }
        }
        return true;
    }

    /**
     * Returns the one table shared by all aggregate items, or null when two differ by identity.
     * Example: measures on T1, T1 return T1, while T1, T2 return null at the second item. With no
     * aggregate items the result is also null. Lookup failures are logged and skipped.
     */
    private DataSourceTable allMeasuresInSameTable(List<SelectedItem> selectedItems) {
        DataSourceTable dataSourceTable = null;
        DataSourceTable lastDataSourceTable = null;

        Iterator<SelectedItem> iter = selectedItems.iterator();
        while (iter.hasNext()) {
            SelectedItem selectedItem = iter.next();
            DataItem dataItem = selectedItem.getItem();
            if (dataItem.getUsage() != DataItemActionType.USAGE_AGGREGATE) {
                continue;
            }
            try {
                dataSourceTable = findDataSourceTable(dataItem);
                if (lastDataSourceTable == null) {
                    lastDataSourceTable = dataSourceTable;
                    continue;
                }
                if (dataSourceTable != lastDataSourceTable) {
                    return null;
                }
                lastDataSourceTable = dataSourceTable;
            } catch (MetadataException e) {
                _logger.debug(e.getMessage(), e);
            }
        }
        return dataSourceTable;
    }

    /*
     * Separate filters into PPF and PAF
     */

    private void separateFilters() throws GenerationException {

        // A temporary SAS SQL factory's filter examiner classifies the current selection's
        // filters. examineFilters must run before the two getters are read, and its
        // GenerationException propagates out of createInstructions.
        SQLSASFactory tempSQLFactory = new SQLSASFactory();
        SQLFilterExaminerAbstract tempFilterExaminer = (SQLFilterExaminerAbstract) tempSQLFactory.createSQLFilterExaminer();
        tempFilterExaminer.setDataSelection(_businessQuery);
        tempFilterExaminer.examineFilters();

        _whereFilters = tempFilterExaminer.getWhereFilters();
        _havingFilters = tempFilterExaminer.getHavingFilters();

    }

    /*
     * Handle PAFs by determining if the appropriate Data Item exists. If it doesn't, create a temp item that can later be removed from the outer query
     */
    private void processPostAggFilters(DataSelection outerQuery, List<SelectedItem> selectedItems,
            ArrayList<DataItem> tempDataItemsToRemoveFromOuterQuery, LinkedHashMap<DataItem, Integer> havingMap) {
        // For every data item in every having filter, finds a selected item that produces the same
        // comparable SQL and records its 1-based position in havingMap. generatePostAggFilters
        // later uses that position to pick the replacement from the outer query's selected items.
        // Unmatched items get a temporary reference appended to selectedItems and listed for later
        // removal.
        DataItem tempDataItem = null;
        SQLExpressionAbstract sqlExpression = null;

        SQLSASFactory tempSQLFactory = new SQLSASFactory();

        // The join generator and the SQL expression generator are both bound to the new outer
        // query, so comparable SQL is produced in that query's context for both sides of each
        // comparison.
        JoinGeneration joinGeneration = new JoinGeneration();
        joinGeneration.setDataSelectionProcessor(new RelationalDataSelectionProcessor(outerQuery));
        joinGeneration.setDataSelection(outerQuery);

        try {
            sqlExpression = tempSQLFactory.createSQLExpression();
            sqlExpression.setDataSelection(outerQuery);
            sqlExpression.setDataSelectionProcessor(new RelationalDataSelectionProcessor(outerQuery));
            sqlExpression.setJoinGenerator(joinGeneration);
        } catch (GenerationException e) {
            // If the SQL expression cannot be created, sqlExpression stays null, the matching loop
            // below never runs, and every having-filter data item is treated as unmatched and gets
            // a temporary item.
            _logger.debug(e.getMessage(), e);
        }

        Iterator iter = _havingFilters.iterator();
        while (iter.hasNext()) {
            FilterItem originalFilterItem = (FilterItem) iter.next();
            List<DataItem> dataItemsForThisFilter = originalFilterItem.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
            Iterator iter2 = dataItemsForThisFilter.iterator();
            while (iter2.hasNext()) {
                boolean found = false;
                DataItem filterDataItem = (DataItem) iter2.next();
                int i = 0;
                Iterator iter3 = selectedItems.iterator();
                // Position i counts from 1 over the reordered list, categories first. For example,
                // with two categories, a having filter on the first measure records position 3.
                while (sqlExpression != null && iter3.hasNext()) {
                    SelectedItem selectedItem = (SelectedItem) iter3.next();
                    DataItem originalDataItem = selectedItem.getItem();
                    i++;
                    try {
                        // Two items match when their generated SQL text is identical. A filter on
                        // SUM of a column matches a selected SUM of the same column even if they
                        // are different objects. A generation error on either side just skips that
                        // candidate.
                        String sql1 = sqlExpression.generateComparableExpressionSQL(originalDataItem, null);
                        String sql2 = sqlExpression.generateComparableExpressionSQL(filterDataItem, null);
                        if (sql1.equals(sql2)) {
                            havingMap.put(filterDataItem, i);
                            found = true; // found a match
                            break; // break out of while and keep looking at filters
                        }
                    } catch (GenerationException e) {
                        _logger.debug(e.getMessage(), e);
                    }
                }

                if (!found) {
                    tempDataItem = generateNewDataItem(filterDataItem, _businessQuery, selectedItems);
                    // Positions are 1-based, and generateNewDataItem has already appended the temp
                    // item to selectedItems. The size is therefore its own position: with 3
                    // selected items before, the first unmatched item is recorded as 4.
                    havingMap.put(filterDataItem, selectedItems.size());
                    tempDataItemsToRemoveFromOuterQuery.add(tempDataItem);
                }
            }
        }
    }

    /**
     * Creates and returns a Reason object for a given subreason code
     *
     * @param subreason - an int representing a reason
     * @param textableObjects - the list of textable objects to populate the reason MessageFormatter's parameters with
     * @return Reason - a Reason object for this subreason
     */
    private Reason createReasonNotValid(int subreason, List textableObjects) {
        // Maps a code to a Reason with its message key and arguments. Codes 0 and 2 format the
        // given tables as one comma-separated argument, code 1 has no argument, and code 3 uses
        // the label of the first object, which must therefore be a DataItem. Any other code
        // returns null.
        Reason reason;

        String args;
        switch (subreason) {
        case MULTIPLE_MEASURE_TABLES_IN_SAME_UQUERY:
            args = reasonObjectListToString(textableObjects, MULTIPLE_MEASURE_TABLES_IN_SAME_UQUERY);
            reason = new Reason(this, 11, 244, "DataSelectionImpl.JoinModel.MultipleMxTablesInUQuery.fmt.txt", new Object[] { args });
            break;
        case EXPRESSION_NOT_SUPPORTED_IN_THIS_JOIN_MODEL:
            reason = new Reason(this, 11, 245, "DataSelectionImpl.JoinModel.ExpressionNotImplementedInMFT.txt");
            break;
        case OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL:
            String reasonObjectsText = reasonObjectListToString(textableObjects, OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL);
            reason = new Reason(this, 11, 246, "DataSelectionImpl.JoinModel.OuterJoinsNotImplementedInMFT.fmt.txt",
                    new Object[] { reasonObjectsText });
            break;
        case NESTED_CALCULATED_MEASURES_NOT_CURRENTLY_IMPLEMENTED:
            // The cast assumes callers pass the offending calculated DataItem first, as
            // processCalculatedMeasuresBasedOnAggregates does with a singleton list.
            DataItem calcDataItem = (DataItem) textableObjects.get(0);
            reason = new Reason(this, 11, 247, "DataSelectionImpl.JoinModel.NestedCalcMeasuresNotImplementedInMFT.fmt.txt",
                    new Object[] { calcDataItem.getLabel() });
            break;
        default:
            reason = null;
        }

        return reason;
    }

    /**
     * The outer-join check is the only pre-validation performed, so any other multi-table
     * restriction is caught later during the rewrite.
     */
    private void checkForPreMFTValid(List<Join> effectiveJoins) throws MetadataException, GenerationException {
        // PRE MFT VALIDATION:
        // OUTER JOINS: if not all joins are INNER, then fail with reason OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL
        checkForOuterJoins(effectiveJoins);
    }

    /**
     * The first join whose type is not INNER stops validation and throws, naming its left and
     * right tables in that order. An empty join list passes.
     */
    private void checkForOuterJoins(List<Join> effectiveJoins) throws MetadataException, GenerationException {
        Iterator iter = effectiveJoins.iterator();
        while (iter.hasNext()) {
            Join join = (Join) iter.next();
            if (join.getType() != JoinType.INNER) {
                List<DataSourceTable> joinTables = new ArrayList<DataSourceTable>();
                joinTables.add(join.getLeftDataSource());
                joinTables.add(join.getRightDataSource());
                throwExceptionWithReason(OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL, joinTables);
            }
        }
    }

    /**
     * Joins the tables' toString forms with ", " and no trailing separator. For example, [A, B]
     * becomes "A, B". Codes other than 0 and 2 yield an empty string.
     */
    private String reasonObjectListToString(List<DataSourceTable> textableObjects, int which) {
        StringBuffer sb = new StringBuffer();
        switch (which) {
        case MULTIPLE_MEASURE_TABLES_IN_SAME_UQUERY:
        case OUTER_JOINS_NOT_IMPLEMENTED_IN_THIS_JOIN_MODEL:
            Iterator<DataSourceTable> iter = textableObjects.iterator();
            while (iter.hasNext()) {
                DataSourceTable dataSourceTable = iter.next();
                sb.append(iter.hasNext() ? dataSourceTable + ", " : dataSourceTable);
            }
            break;
        }
        return sb.toString();
    }

    /**
     * Steps run in a fixed order: copy query properties, reorder items with categories first, map
     * having-filter items, split calculated measures into aggregate-based and column-based parts,
     * group measures into UQueries, wrap them in a union when there are several, then finish the
     * outer query. Each later step relies on the temporary items and maps filled by the earlier
     * ones.
     */
    private void convertToAssociationDataModel(DataSelection outerQuery, List<Join> effectiveJoins, List<SelectedItem> originalSelectedItems)
            throws MetadataException, GenerationException {

        ArrayList<UQuery> UQueries = new ArrayList<UQuery>();

        // The outer query's properties are replaced, not merged, by the original's. A look-through
        // selection's overridden properties are applied on top, so they win on conflicting keys.
        // If either side is not a DataSelectionImpl, nothing is copied and only a debug message is
        // logged.
        if ((_businessQuery instanceof DataSelectionImpl) && outerQuery instanceof DataSelectionImpl) {
            Map<BusinessQueryProperty, Boolean> fromProperties = ((DataSelectionImpl) _businessQuery).getProperties(); // properties of the original query
            Map<BusinessQueryProperty, Boolean> toProperties = ((DataSelectionImpl) outerQuery).getProperties();
            toProperties.clear();
            toProperties.putAll(fromProperties);
            if (_businessQuery instanceof LookThroughDataSelectionImpl) {
                toProperties.putAll(((LookThroughDataSelectionImpl) _businessQuery).getOverriddenQueryProperties());
            }
        } else {
            _logger.debug(
                    "Was not able to preserve query properties because the original or outer query are not a DataSelectionImpl object");
        }

        // RELATIONAL AGGREGATION DATA MODEL: UNIONQUERY > DSRQ_UNIONQUERY > [ POTENTIAL INNERJOINDS ] + AGGREGATION EXISTS
        SetOperationDataSelection unionQuery = DataSelectionFactory.getInstance().newSetOperationDataSelection(outerQuery);

        // Reorder the selected items of the original query's Data Selection order so categories are first, and aggs are last. - For UQuery Generation
        ArrayList<SelectedItem> selectedItems = reorderOriginalDataSelection(originalSelectedItems);

        // Helper items that exist only so the sub-selections compute needed values. They are added
        // to selectedItems and later removed from both the outer query and selectedItems by
        // position.
        ArrayList<DataItem> tempDataItemsToRemoveFromOuterQuery = new ArrayList<DataItem>();
        // Both maps key an original calculated SelectedItem to its components. Keys are component
        // data items and values are result set IDs, filled in where known. Linked maps keep
        // insertion order, which later index pairing depends on.
        LinkedHashMap<SelectedItem, Map<DataItem, String>> tempColumnCalcMeasuresToAddToOuterQuery = new LinkedHashMap<SelectedItem, Map<DataItem, String>>();
        LinkedHashMap<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery = new LinkedHashMap<SelectedItem, Map<DataItem, String>>();
        // Maps each having-filter data item to a 1-based position in the selected items, consumed
        // by generatePostAggFilters.
        LinkedHashMap<DataItem, Integer> havingMap = new LinkedHashMap<DataItem, Integer>();

        /*
         * handle post agg filters before talking about calculated items!!
         */
        processPostAggFilters(outerQuery, selectedItems, tempDataItemsToRemoveFromOuterQuery, havingMap);

        // Aggregate-based calculated measures are split before column-based ones. Each step
        // appends its helper items to selectedItems and removes the split calculated items, and
        // the next steps see that list.
        processCalculatedMeasuresBasedOnAggregates(selectedItems, tempDataItemsToRemoveFromOuterQuery, tempCalcMeasuresToAddToOuterQuery);

        processCalculatedMeasuresBasedOnColumns(selectedItems, tempDataItemsToRemoveFromOuterQuery, tempColumnCalcMeasuresToAddToOuterQuery);

        // Build the actual UQueries. The UQuery generator will take each set of meaures for each table.
        List<DataSelection> unionSelections = buildUQueryModel(outerQuery, selectedItems, UQueries, effectiveJoins,
                tempColumnCalcMeasuresToAddToOuterQuery);
        DataSelection outerQuerySelection = null;

        // The assert only fires when assertions are enabled. Otherwise a zero count goes to the
        // single-selection branch, which reads the first list element.
        assert _UQueryCount > 0 : "AssociationStrategy was incorrectly chosen - no measures associated with data selection"; // should never be 0
        // Example: measures on Sales and Returns build two sub-selections, so they are combined
        // with an inline UNION ALL. With measures on one table the single sub-selection is used
        // directly with no set operation.
        if (_UQueryCount > 1) {
            unionQuery.setLabel("UnionQuery");
            unionQuery.setQueryProperty(BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION, true);
            unionQuery.setSetOperation(SetOperationType.UNION_ALL);
            unionQuery.setDataSelections(unionSelections); // set the previously collected list of union queries
            outerQuerySelection = unionQuery;
        } else {
            // if only one union selection was created ... what's the point of a union query?
            outerQuerySelection = unionSelections.get(0);
        }

        // The chosen selection, union or single, becomes a relational query source of the outer
        // query. Its columns are what buildOuterQuery pairs with the selected items.
        DataSourceRelationalQuery dsrq = outerQuery.newDataSourceRelationalQuery(outerQuerySelection);

        // attach the union query to the outer query as a DataSourceRelationalQuery with reference to query name "UnionQuery" (new or original)
        buildOuterQuery(outerQuery, selectedItems, originalSelectedItems, dsrq, tempDataItemsToRemoveFromOuterQuery,
                tempColumnCalcMeasuresToAddToOuterQuery, tempCalcMeasuresToAddToOuterQuery, havingMap);
    }

    /**
     * For each calculated aggregate that references columns directly, records it in
     * tempColumnCalcMeasuresToAddToOuterQuery and drops it from selectedItems. Each referenced
     * column is then matched by SAS name against non-calculated, non-category selected items,
     * searching through sub data items. A matching item's result set ID is stored. An unmatched
     * column gets a new aggregate helper item, created after the scan.
     */
    private void processCalculatedMeasuresBasedOnColumns(List<SelectedItem> selectedItems,
            ArrayList<DataItem> tempDataItemsToRemoveFromOuterQuery,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempColumnCalcMeasuresToAddToOuterQuery) throws MetadataException {
        List<SelectedItem> calcMeasureRemoveList = new ArrayList<SelectedItem>();
        List<QualifiedColumn> createDIFromQualifiedColumn = new ArrayList<QualifiedColumn>();
        // Kept index-aligned with createDIFromQualifiedColumn: each unmatched column adds one
        // entry to both lists, so entry k of one belongs with entry k of the other.
        List<Map<DataItem, String>> calcMeasureMap = new ArrayList<Map<DataItem, String>>();
        DataItem tempDataItem = null;

        Iterator<SelectedItem> calcMeasureIter = selectedItems.iterator();
        while (calcMeasureIter.hasNext()) {
            SelectedItem originalItem = calcMeasureIter.next();

            if (originalItem.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                DataItem originalMeasureDataItem = originalItem.getItem();
                if (originalMeasureDataItem.isCalculatedItem()) {

                    List<QualifiedColumn> measureColumnList = findQualifiedColumnsInCalculatedMeasure(
                            originalMeasureDataItem.getExpression());
                    Map<DataItem, String> measureColumnDIList = new LinkedHashMap<DataItem, String>();
                    // A calculated measure with no direct columns is neither recorded nor removed
                    // here. Its data-item components were already handled by
                    // processCalculatedMeasuresBasedOnAggregates.
                    if (!measureColumnList.isEmpty()) {
                        tempColumnCalcMeasuresToAddToOuterQuery.put(originalItem, measureColumnDIList);
                        calcMeasureRemoveList.add(originalItem);
                    }
                    Iterator<QualifiedColumn> iter3 = measureColumnList.iterator();
                    while (iter3.hasNext()) {
                        QualifiedColumn measureColumn = iter3.next();
                        boolean found = false;
                        Iterator iter = selectedItems.iterator();
                        while (iter.hasNext()) {
                            SelectedItem selectedItem = (SelectedItem) iter.next();
                            DataItem selectedDataItem = selectedItem.getItem(); // currently conducted for non-calculated
                            // items.

                            if (!selectedDataItem.isCalculatedItem()) {
                                if (selectedDataItem.getUsage() != DataItemActionType.USAGE_CATEGORY) {
                                    List<QualifiedColumn> DIColumnList = selectedDataItem.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_SUBDATAITEMS);
                                    Iterator<QualifiedColumn> iter4 = DIColumnList.iterator();
                                    while (iter4.hasNext()) {
                                        QualifiedColumn DIColumn = iter4.next();
                                        try {
                                            // Matching is by SAS name only, not by table. The
                                            // first selected item with a same-named column
                                            // supplies the result set ID.
                                            if (measureColumn.getSasName().equals(DIColumn.getSasName())) {
                                                measureColumnDIList.put(selectedDataItem, selectedDataItem.getResultSetID());
                                                found = true;
                                                break;
                                            }
                                        } catch (MetadataException e) {
                                            _logger.debug(e.getMessage(), e);
                                        }

                                    }
                                }
                            }

                        }
                        if (!found) {
                            // we need to create that equivDataItem based on qualified column and add it to territory
                            createDIFromQualifiedColumn.add(measureColumn);
                            calcMeasureMap.add(measureColumnDIList);
                        }
                    }
                }
            }
        }

        // Removal happens after the scan because removing from selectedItems while its iterator is
        // open would throw ConcurrentModificationException.
        Iterator<SelectedItem> iter5 = calcMeasureRemoveList.iterator();
        while (iter5.hasNext()) {
            SelectedItem selectedCalcItemToRemove = iter5.next();
            selectedItems.remove(selectedCalcItemToRemove);
        }

        // j pairs the k-th unmatched column with the k-th recorded map. For example, unmatched
        // columns c1 of measure A and c2 of measure B put c1's helper into A's map at j=1 and c2's
        // helper into B's map at j=2.
        int j = 0;
        // generate the new equiv data items!
        Iterator iter = createDIFromQualifiedColumn.iterator();
        while (iter.hasNext()) {
            QualifiedColumn measureColumn = (QualifiedColumn) iter.next();
            j++;
            // The helper is added to _businessQuery and appended to selectedItems. Its result set
            // ID is the column's SAS name with no U prefix.
            tempDataItem = generateNewDataItem(measureColumn, _businessQuery, selectedItems);
            calcMeasureMap.get(j - 1).put(tempDataItem, tempDataItem.getResultSetID());
            tempDataItemsToRemoveFromOuterQuery.add(tempDataItem);
        }
    }

    /**
     * Returns a new list holding the direct, non-recursive QualifiedColumn resources of the
     * expression, in the order getResources gives them. Callers can modify the list without
     * touching the expression.
     */
    private List<QualifiedColumn> findQualifiedColumnsInCalculatedMeasure(ExpressionInterface calcMeasureExpr) {

        List<QualifiedColumn> resources = calcMeasureExpr.getResources(QualifiedColumn.class, BusinessModel.SEARCH_NONRECURSIVELY);
        List<QualifiedColumn> columnList = new ArrayList<QualifiedColumn>();

        Iterator<QualifiedColumn> iter = resources.iterator();
        while (iter.hasNext()) {
            QualifiedColumn embeddedItem = iter.next();
            columnList.add(embeddedItem);
        }

        return columnList;
    }

    /**
     * For each calculated aggregate built from other data items, maps every component to the
     * result set ID of the selected item that holds it, unwrapping DataItemReference to compare
     * base items by identity. A component not in the selection gets a helper reference with a
     * U-prefixed ID. Calculated measures with components are removed from selectedItems, and
     * helpers are appended at the end.
     */
    private void processCalculatedMeasuresBasedOnAggregates(List<SelectedItem> selectedItems,
            ArrayList<DataItem> tempDataItemsToRemoveFromOuterQuery,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery) throws GenerationException {
        List<SelectedItem> calcMeasureRemoveList = new ArrayList<SelectedItem>(0);
        DataItem tempDataItem = null;
        List<SelectedItem> newSelectedItems = new ArrayList<SelectedItem>(0);

        Iterator iter = selectedItems.iterator();
        while (iter.hasNext()) {
            SelectedItem originalItem = (SelectedItem) iter.next();

            if (originalItem.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                DataItem originalMeasureDataItem = originalItem.getItem();
                if (originalMeasureDataItem.isCalculatedItem()) {

                    // for each calculated measure DI, look at the embedded data items
                    // find all Data Item's they are composed of
                    Map<DataItem, String> calcMeasureComponentList = findDataItemsInCalculatedMeasure(originalMeasureDataItem.getExpression());

                    // A calculated measure with no data-item components stays in selectedItems
                    // untouched here.
                    if (!calcMeasureComponentList.isEmpty()) {
                        tempCalcMeasuresToAddToOuterQuery.put(originalItem, calcMeasureComponentList);
                        calcMeasureRemoveList.add(originalItem);

                    }
                    // for each embedded Data Item, find the match in the SELECT list of the original query
                    // if no match is found, create a new Data Item

                    Iterator iter3 = calcMeasureComponentList.keySet().iterator();
                    while (iter3.hasNext()) {
                        boolean found = false;
                        DataItem componentDataItem = (DataItem) iter3.next();

                        // A component that is itself calculated aborts the whole request with
                        // reason code 3, naming the outer measure.
                        if (componentDataItem.isCalculatedItem()) {
                            throwExceptionWithReason(NESTED_CALCULATED_MEASURES_NOT_CURRENTLY_IMPLEMENTED,
                                    Collections.singletonList(originalMeasureDataItem));
                        }

                        Iterator iter2 = selectedItems.iterator();
                        while (iter2.hasNext()) {
                            SelectedItem c2SelectedItem = (SelectedItem) iter2.next();
                            DataItem selectedDataItem = c2SelectedItem.getItem();
                            DataItem sItem = null;

                            if (selectedDataItem instanceof DataItemReference) {
                                sItem = ((DataItemReference) selectedDataItem).getBaseDataItem();
                            } else {
                                sItem = selectedDataItem;
                            }

                            if (componentDataItem == sItem) {
                                // Replacing the value of an existing key in a LinkedHashMap is not
                                // a structural change, so the keySet iterator that is still open
                                // stays valid.
                                calcMeasureComponentList.put(componentDataItem, selectedDataItem.getResultSetID());
                                found = true;
                                break;
                            }

                        }

                        if (!found) {
                            // Helpers go into newSelectedItems rather than selectedItems because
                            // selectedItems is being iterated. They carry "U" plus the component's
                            // ID, for example "USALES" for "SALES".
                            tempDataItem = generateNewDataItem(componentDataItem, _businessQuery, newSelectedItems);
                            calcMeasureComponentList.put(componentDataItem, tempDataItem.getResultSetID());
                            tempDataItemsToRemoveFromOuterQuery.add(tempDataItem);
                        }
                    }

                }
            }
        }
        // Helpers are appended before the calculated measures are removed. removeAll removes by
        // equals, so any equal SelectedItem in the list is dropped too.
        selectedItems.addAll(newSelectedItems);
        selectedItems.removeAll(calcMeasureRemoveList);
    }

    /**
     * Keys keep the order the non-recursive search returns them in, and a component used twice
     * appears once. All values start as null and are filled in by the caller once the component's
     * result set ID is known.
     */
    private Map<DataItem, String> findDataItemsInCalculatedMeasure(ExpressionInterface calcMeasureExpr) {

        List<DataItem> resources = calcMeasureExpr.getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY);
        Map<DataItem, String> calcMeasureComponentList = new LinkedHashMap<DataItem, String>();

        Iterator<DataItem> iter = resources.iterator();
        while (iter.hasNext()) {
            DataItem embeddedItem = iter.next();
            calcMeasureComponentList.put(embeddedItem, null);
        }

        return calcMeasureComponentList;
    }

    /**
     * Find DataSourceTable for dataItem.
     */
    DataSourceTable findDataSourceTable(DataItem dataItem) throws MetadataException {
        // A plain column expression gives its table directly. Any other expression gives the table
        // of the first column found through sub data items, so SUM(T.a)+SUM(U.b) reports the table
        // of whichever column is listed first. No expression or no column gives null, with a debug
        // log.
        ExpressionInterface expr = dataItem.getExpression();
        DataSourceTable dataSourceTable = null;
        if (expr instanceof QualifiedColumn) {
            QualifiedColumn qc = (QualifiedColumn) expr;
            dataSourceTable = qc.getDataSource();
        } else if (expr != null) {
            List<QualifiedColumn> qcs = expr.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_SUBDATAITEMS);
            if (qcs != null && qcs.size() > 0) {
                dataSourceTable = qcs.get(0).getDataSource();
            }
        }
        if (dataSourceTable == null) {
            _logger.debug("Table not found for data item " + dataItem.getLabel());
        }
        return dataSourceTable;
    }

    /**
     * Fill in the Data Model from the original Selection
     */
    private ArrayList<DataSelection> buildUQueryModel(DataSelection outerQuery, ArrayList<SelectedItem> selectedItems,
            ArrayList<UQuery> UQueries, List<Join> effectiveJoins,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempColumnCalcMeasuresToAddToOuterQuery)
            throws MetadataException, GenerationException {

        // Each inner list becomes one UQuery. Column-based calculated groups are added first, then
        // the grouped plain measures.
        List<List<SelectedItem>> measureListArray = new ArrayList<List<SelectedItem>>();
        List<SelectedItem> remainingSingleMeasureSelectedItems = new ArrayList<SelectedItem>();
        // Working copy, so grouping can remove measures already placed without changing
        // selectedItems, which is still needed in full to build the UQueries.
        remainingSingleMeasureSelectedItems.addAll(selectedItems);

        // the table used to create the calculated measure takes precedence over the table that would be
        // found automatically. It will be placed into a UQuery.
        consolidateCalcMeasuresBasedOnColumns(remainingSingleMeasureSelectedItems, selectedItems, measureListArray,
                tempColumnCalcMeasuresToAddToOuterQuery);

        // given the measures found in selection, organize the measures into as few Uqueries as possible
        consolidateMeasures(remainingSingleMeasureSelectedItems, measureListArray);

        // run through all measure lists and build the query objects for each, place them in union list
        return buildUQueries(measureListArray, UQueries, selectedItems, outerQuery, effectiveJoins);
    }

    /**
     * For every column-based calculated measure, walks its component items in map order. A new
     * measure list is started at the first component and whenever a component's table differs from
     * the previous one. Example: components a on T1 and c on T2 give two lists: a plus the
     * remaining T1 aggregates, and c plus the remaining T2 aggregates.
     */
    private void consolidateCalcMeasuresBasedOnColumns(List<SelectedItem> remainingSingleMeasureSelectedItems,
            List<SelectedItem> selectedItems, List<List<SelectedItem>> measureListArray,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempColumnCalcMeasuresToAddToOuterQuery) throws MetadataException {
        List<SelectedItem> measureList = null;
        // this is the master list of the calculated measures based on columns
        Iterator calcIter2 = tempColumnCalcMeasuresToAddToOuterQuery.keySet().iterator();
        while (calcIter2.hasNext()) {
            SelectedItem originalCalcMeasureItem = (SelectedItem) calcIter2.next();
            DataSourceTable previousDataSourceTable = null;
            DataSourceTable dataSourceTable = null;

            Map<DataItem, String> mapping = tempColumnCalcMeasuresToAddToOuterQuery.get(originalCalcMeasureItem);

            if (mapping != null) {
                Iterator calcIter = mapping.keySet().iterator();
                while (calcIter.hasNext()) {
                    DataItem dataItem = (DataItem) calcIter.next();
                    dataSourceTable = findDataSourceTable(dataItem);

                    // Tables are compared with equals here, unlike the identity checks elsewhere.
                    // The first component always starts a list, so measureList is never null when
                    // items are added below.
                    if ((previousDataSourceTable == null) || (!dataSourceTable.equals(previousDataSourceTable))) {
                        measureList = new ArrayList<SelectedItem>();
                        measureListArray.add(measureList);
                    }
                    Iterator iter3 = selectedItems.iterator();
                    while (iter3.hasNext()) {
                        SelectedItem selectedItem = (SelectedItem) iter3.next();
                        DataItem selectedDataItem = selectedItem.getItem();
                        // The component is located in the full selectedItems by identity. That is
                        // the helper or matched item recorded earlier, so it lands in the group
                        // for its own table.
                        if (selectedDataItem == dataItem) {
                            measureList.add(selectedItem);
                            remainingSingleMeasureSelectedItems.remove(selectedItem);
                            break;
                        }
                    }

                    // add all measures referenced from the same table as if they were present directly.
                    // don't want to change the original list, so copy remainder to an array so measures can be removed without affecting search
                    SelectedItem[] items = remainingSingleMeasureSelectedItems.toArray(new SelectedItem[remainingSingleMeasureSelectedItems.size()]);

                    for (SelectedItem selectedItem : items) {
                        // Only aggregates are pulled into the group. Category items stay in the
                        // remaining list because every UQuery needs them.
                        if (selectedItem.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                            DataSourceTable origItemDataSourceTable = findDataSourceTable(selectedItem.getItem());
                            if (origItemDataSourceTable.equals(dataSourceTable)) {
                                // add to current measure list
                                measureList.add(selectedItem);
                                // remove from original list only to check dupes
                                remainingSingleMeasureSelectedItems.remove(selectedItem);
                            }
                        }
                    }
                    previousDataSourceTable = dataSourceTable; // now looping next one through
                }
            }
        }
    }

    /*
     * Group the remaining measures into lists of measures that reference the same table.
     */

    private void consolidateMeasures(List<SelectedItem> remainingSingleMeasureSelectedItems, List<List<SelectedItem>> measureListArray)
            throws MetadataException {
        // Measures already grouped with an earlier measure are tracked in a second list
        // instead of being removed from the list being scanned
        List<SelectedItem> dontSearchList = new ArrayList<SelectedItem>();

        // Greedy grouping in selection order: each not-yet-grouped aggregate starts a list and
        // pulls in every later-scanned aggregate on the identical table object. Example: [cat, m1
        // on T1, m2 on T2, m3 on T1] gives [m1, m3] then [m2], and m3 is skipped when the outer
        // loop reaches it.
        for (SelectedItem remainingItem : remainingSingleMeasureSelectedItems) {
            if (remainingItem.getItem().getUsage() != DataItemActionType.USAGE_AGGREGATE) {
                continue; // only aggregates are grouped
            }
            if (dontSearchList.contains(remainingItem)) {
                continue;
            }
            // get data source for the 'first' selection aggregation
            // find a match for it and continue until no more matches.
            DataSourceTable dataSourceTable1 = findDataSourceTable(remainingItem.getItem());
            List<SelectedItem> measureList = new ArrayList<SelectedItem>();
            measureList.add(remainingItem); // add measures in the same order as selection.

            for (SelectedItem copyOfRemainingItem : remainingSingleMeasureSelectedItems) {
                if (copyOfRemainingItem.getItem().getUsage() != DataItemActionType.USAGE_AGGREGATE) {
                    continue;
                }
                if (copyOfRemainingItem == remainingItem) {
                    continue;
                }
                if (dontSearchList.contains(copyOfRemainingItem)) {
                    continue;
                }

                // Tables are compared by identity, so two aggregates whose table lookup returns
                // null are also grouped together.
                DataSourceTable dataSourceTable2 = findDataSourceTable(copyOfRemainingItem.getItem());

                if (dataSourceTable1 == dataSourceTable2) {
                    // add measure to the current measure list
                    measureList.add(copyOfRemainingItem);
                    // keep it from matching up again with the original master list, which is still being scanned
                    dontSearchList.add(copyOfRemainingItem);
                }
            }
            // place the list of measures found to use the same table in one union query...
            measureListArray.add(measureList);
        }
    }

    /**
     * Walk the set of separate lists of measures, build Uquery and attach.
     *
     * @param measureListArray
     * @param UQueries
     * @param selectedItems
     * @param outerQuery
     * @param effectiveJoins
     * @return the data selections of the built UQueries
     * @throws MetadataException
     * @throws GenerationException
     */
    private ArrayList<DataSelection> buildUQueries(List<List<SelectedItem>> measureListArray, List<UQuery> UQueries,
            ArrayList<SelectedItem> selectedItems, DataSelection outerQuery, List<Join> effectiveJoins)
            throws MetadataException, GenerationException {

        // unionSelections is used to build each set of unions off of dataSourceTables
        int uqueryCount = 0;
        // Per-group list of distinct tables, rebuilt for each measure list before it is given to
        // that UQuery.
        ArrayList<DataSourceTable> dataSourceTables = new ArrayList<DataSourceTable>();
        ArrayList<DataSelection> unionSelections = new ArrayList<DataSelection>();
        AssociationMatrix matrix = null;

        // Only the first effective AssociationMatrix rule is used. With none, null is passed to
        // every UQuery.
        List<AssociationMatrix> returnList = _businessQuery.getEffectiveRules(AssociationMatrix.class);
        if (!returnList.isEmpty()) {
            matrix = returnList.get(0);
        }

        // now attach all of those measures with table references, organized by table, to union selections
        Iterator<List<SelectedItem>> iter = measureListArray.iterator();
        while (iter.hasNext()) {
            List<SelectedItem> measureList = iter.next();
            DataSourceTable lastDataSourceTable = null;
            dataSourceTables.clear();
            Iterator<SelectedItem> iter2 = measureList.iterator();
            while (iter2.hasNext()) {
                SelectedItem si = iter2.next();
                DataItem measure = si.getItem();
                DataSourceTable dataSourceTable = findDataSourceTable(measure);
                // Only changes from the previous measure's table are recorded, so a list whose
                // tables run T1, T1, T2, T1 yields [T1, T2, T1].
                if (lastDataSourceTable == null) {
                    dataSourceTables.add(dataSourceTable);
                    lastDataSourceTable = dataSourceTable;
                } else if (dataSourceTable != lastDataSourceTable) {
                    dataSourceTables.add(dataSourceTable);
                    lastDataSourceTable = dataSourceTable;
                }
            }
            // UQuery numbers start at 1 and follow measureListArray order. After the loop
            // _UQueryCount equals the number of lists, and the returned selections line up with
            // that numbering.
            uqueryCount++;
            _UQueryCount = uqueryCount;
            UQuery uQuery = new UQuery(measureList, dataSourceTables, uqueryCount, this);
            DataSelection uQueryDS = uQuery.buildDataModel(selectedItems, outerQuery, effectiveJoins, matrix);
            unionSelections.add(uQueryDS);
            UQueries.add(uQuery);
        }
        // the outer query is always on top of the set operation for queries with more than one UQuery
        // otherwise it's on top of the one UQuery
        return unionSelections;
    }

    /**
     * Fill in remaining constructs for the Outer Query
     *
     * @param dsrq
     * @param originalSelectedItems
     * @param selectedItems
     * @param outerQuery
     * @param tempDataItemsToRemoveFromOuterQuery
     * @throws MetadataException
     */
    private void buildOuterQuery(DataSelection outerQuery, List<SelectedItem> selectedItems, List<SelectedItem> originalSelectedItems,
            DataSourceRelationalQuery dsrq, ArrayList<DataItem> tempDataItemsToRemoveFromOuterQuery,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempColumnCalcMeasuresToAddToOuterQuery,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery,
            LinkedHashMap<DataItem, Integer> havingMap) throws MetadataException {

        // attach the union query to the outer query as a DataSourceRelationalQuery with reference to query name "UnionQuery" (new or
        // original)
        dsrq.setLabel("DSRQ_UnionQuery");

        // outerquery > unionquery > dsrq_unionquery > [innerjoinds] + aggregation exists
        outerQuery.setLabel("OuterQuery");
        // The outer query's effective result items ignore parent items, so only the items built
        // here become its result.
        outerQuery.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS, true);
        outerQuery.addDataSource(dsrq);

        // The i-th column of the relational source is paired with the i-th entry of selectedItems.
        // This relies on the sub-selections producing columns in that list's order, with
        // categories first, then measures and helpers.
        List<Column> dsrqColumns = dsrq.getColumns(); // look up columns of DSRQ_Union_Query to attach appropriate resultsetID to facts

        DataItemReference outDir = null;
        int i = 0;
        Iterator iter = dsrqColumns.iterator();
        while (iter.hasNext()) {
            Column column = (Column) iter.next();
            i++;
            DataItem dataItem = selectedItems.get(i - 1).getItem();

            // The new outer item reads the source column and keeps the original's label, usage,
            // format and, for aggregates, aggregation type.
            DataItem outItemColumn = newOuterItem(outerQuery, dataItem, column);

            outDir = outerQuery.newDataItemReference(outItemColumn);
            // The reference carries the original item's result set ID.
            // restoreOriginalDataSelectionOrder and the caller match on that ID, not on the
            // combined ID of the new item.
            outDir.setResultSetID(dataItem.getResultSetID());
            outerQuery.addBusinessItem(outDir);
            outerQuery.addResultItem(outDir, Role.COLUMN);

        }

        // Calculated measures are appended to the outer query before filters are built and helpers
        // removed, so their positions come after the column-derived items.
        addTempCalcMeasuresToOuterQuery(outerQuery, selectedItems, dsrq, tempColumnCalcMeasuresToAddToOuterQuery,
                tempCalcMeasuresToAddToOuterQuery);

        generatePostAggFilters(outerQuery, havingMap);

        // will be removing the DI's created for PAFs and MDFs from the outer query layer
        removeTempDataItemsFromOuterQuery(outerQuery, selectedItems, tempDataItemsToRemoveFromOuterQuery);

        // restore the original selection order on the outer query
        restoreOriginalDataSelectionOrder(outerQuery, originalSelectedItems);

    }

    /**
     * dsTable is the union source attached to the outer query. Aggregate-based calculated measures
     * are rebuilt from equivalent outer items. For column-based ones, each column of a cloned
     * expression is replaced by the source column named "U1" plus the matching component's result
     * set ID. Each rebuilt item is exposed through a reference carrying the original result set
     * ID.
     */
    private void addTempCalcMeasuresToOuterQuery(DataSelection outerQuery, List<SelectedItem> selectedItems, DataSourceTable dsTable,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempColumnCalcMeasuresToAddToOuterQuery,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery) throws MetadataException {

        Iterator iter = tempCalcMeasuresToAddToOuterQuery.keySet().iterator();

        while (iter.hasNext()) {
            SelectedItem calcMeasureSelectedItem = (SelectedItem) iter.next();

            selectedItems.add(calcMeasureSelectedItem);
            // Each re-added calculated item is also pushed into _businessQuery's selection, so
            // that selection grows as the outer query is built.
            _businessQuery.setSelectedItems(selectedItems);
            generateNewDataItemForOuterQuery(outerQuery, calcMeasureSelectedItem.getItem(), dsTable,
                    tempCalcMeasuresToAddToOuterQuery);

        }

        iter = tempColumnCalcMeasuresToAddToOuterQuery.keySet().iterator();

        while (iter.hasNext()) {
            SelectedItem columnCalcMeasureSelectedItem = (SelectedItem) iter.next();
            selectedItems.add(columnCalcMeasureSelectedItem);
            _businessQuery.setSelectedItems(selectedItems);
            DataItem thisDataItem = columnCalcMeasureSelectedItem.getItem();
            List<QualifiedColumn> columnList = thisDataItem.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_SUBDATAITEMS);

            // uquery id, DI column, outerquery column

            Map<DataItem, String> mapping = tempColumnCalcMeasuresToAddToOuterQuery.get(columnCalcMeasureSelectedItem);

            ResourceAwareStringExpression newRASE = null;

            try {
                // The clone is edited so the original calculated item's expression is not changed.
                // The cast assumes column-based calculated measures hold a
                // ResourceAwareStringExpression.
                newRASE = (ResourceAwareStringExpression) thisDataItem.getExpression().clone();
            } catch (CloneNotSupportedException e) {
                throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
            }

            // The k-th mapping key is paired with the k-th column of the measure. For an
            // expression over columns a then b, the mapping holds a's item then b's, so a is
            // replaced by the source column matching the first key.
            Iterator i = mapping.keySet().iterator(); // i goes DI - i + 1 = qc
            int ii = 0;
            // the placement of 'i' and 'ii' is very iter order specific

            while (i.hasNext()) {
                DataItem DIFromQC = (DataItem) i.next();

                // Only UQuery 1's prefix is searched. For a component with result set ID "AMT" the
                // source column must have SAS name "U1AMT", otherwise that column of the
                // expression is left unreplaced.
                String matchU1SasName = getUqueryResultSetId(DIFromQC, 1);
                ii++;

                Iterator iterdsrqcolumn = dsTable.getQualifiedColumns().iterator();
                while (iterdsrqcolumn.hasNext()) {

                    QualifiedColumn dsrqColumn = (QualifiedColumn) iterdsrqcolumn.next();
                    if (matchU1SasName.equals(dsrqColumn.getSasName())) {

                        newRASE.replaceResource(columnList.get(ii - 1), dsrqColumn, outerQuery.getBusinessModel(),
                                false); // outerquery gets replacement with aggregation intact

                        break;
                    }
                }
            }

            DataItem newDataItem = newOuterItem(outerQuery, thisDataItem, newRASE);

            DataItemReference outDir = null;
            outerQuery.addBusinessItem(newDataItem);
            outDir = outerQuery.newDataItemReference(newDataItem);
            // As with the plain columns, the reference gets the original ID so the final
            // reordering can find it.
            outDir.setResultSetID(thisDataItem.getResultSetID());
            outerQuery.addBusinessItem(outDir);
            outerQuery.addResultItem(outDir, Role.COLUMN);
        }
    }

    /**
     * Builds or finds the outer equivalent of an aggregate-based calculated measure and exposes it
     * as a column result under the original result set ID.
     */
    private void generateNewDataItemForOuterQuery(DataSelection outerQuery, DataItem item, DataSourceTable dsTable,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery) throws MetadataException {
        DataItemReference outDir = null;
        DataItem outItemColumn = getEquivDataItem(outerQuery, item, tempCalcMeasuresToAddToOuterQuery);

        outerQuery.addBusinessItem(outItemColumn);
        outDir = outerQuery.newDataItemReference(outItemColumn);
        outDir.setResultSetID(item.getResultSetID());
        outerQuery.addBusinessItem(outDir);
        outerQuery.addResultItem(outDir, Role.COLUMN);

    }

    /**
     * Get DataItem that is equivalent to the one in original query (which could be calculated items).
     *
     * @param outerQuery Outtermost query in the string of queries
     * @param item Item to find equivalent for
     * @param tempCalcMeasuresToAddToOuterQuery
     * @return Equivalent item
     * @throws MetadataException MetadataException
     */
    private DataItem getEquivDataItem(DataSelection outerQuery, DataItem item,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery) throws MetadataException {
        // First see if we can find (and return) a result item that we can use as a newItem
        DataItem newItem = getEquivalentResultItem(outerQuery, item, tempCalcMeasuresToAddToOuterQuery);
        // When no source column carries this item's U1 result set ID, a new outer item is built
        // from an equivalent copy of its expression, recursing into nested items and columns.
        if (newItem == null) {
            // Need to make the DataItem new entirely.
            ExpressionInterface oldExpression = item.getExpression();
            ExpressionInterface newExpression = getEquivalentExpression(outerQuery, oldExpression, tempCalcMeasuresToAddToOuterQuery);
            newItem = newOuterItem(outerQuery, item, newExpression);
        }
        return newItem;
    }

    /**
     * Clone a new outer item
     *
     * @param outerQuery Parent query
     * @param item Item to clone
     * @param newExpression
     * @return clone
     * @throws MetadataException
     */
    private DataItem newOuterItem(DataSelection outerQuery, DataItem item, ExpressionInterface newExpression) throws MetadataException {
        // Creates a root item in the outer query with the given expression and copies label, usage
        // and format from the original, plus aggregation type for aggregates. The result set ID
        // joins both IDs: a new default D and original S give "D_S". The cast assumes newDataItem
        // returns a RootDataItem.
        DataItem newItem = outerQuery.newDataItem();
        outerQuery.addBusinessItem(newItem);
        ((RootDataItem) newItem).setExpression(newExpression);
        newItem.setLabel(item.getLabel());
        if (item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
            newItem.setAggregationType(item.getAggregationType());
        }
        newItem.setUsage(item.getUsage());
        newItem.setFormat(item.getFormat());
        newItem.setResultSetID(newItem.getResultSetID() + "_" + item.getResultSetID());
        return newItem;
    }

    /**
     * Returns a new outer query DataItem based on the column of the relational query source whose sasName
     * matches the "U1"-prefixed result set ID recorded for the item.
     *
     * @param outerQuery Parent query
     * @param item Item to find equivalent for
     * @param tempCalcMeasuresToAddToOuterQuery
     * @return Matching item
     * @throws MetadataException
     */
    private DataItem getEquivalentResultItem(DataSelection outerQuery, DataItem item,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery) throws MetadataException {
        DataItem returnDataItem = null;
        if (_logger.isDebugEnabled()) {
            _logger.debug("Match item=" + item.getIdentityString());
        }

        // Get resultSetID of 'item' as it exists in the subQuery.
        String resultSetID = null;
        // Scans the calculated-measure maps in insertion order and stops at the first one that
        // holds a non-null ID for the item. A map that contains the item with a null value does
        // not stop the search.
        Iterator iter = tempCalcMeasuresToAddToOuterQuery.keySet().iterator();
        while (resultSetID == null) {
            if (!iter.hasNext()) {
                break;
            }
            SelectedItem selectedItem = (SelectedItem) iter.next();
            Map<DataItem, String> mapping = tempCalcMeasuresToAddToOuterQuery.get(selectedItem);
            if (mapping != null && mapping.containsKey(item)) {
                resultSetID = mapping.get(item); // get the RSID it was *originally* going to have
                if (resultSetID == null) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("    *** item's child in U queries has not yet been created ***");
                    }
                }
            }
        }

        if (resultSetID != null) { // scan all the DSRQ for the column with the matching ID and link it
            // Only UQuery 1's names are matched. An item recorded as "SALES" is looked for as
            // column "U1SALES".
            String matchU1SasName = "U1" + resultSetID;
            if (_logger.isDebugEnabled()) {
                _logger.debug("    matchU1SasName=[" + matchU1SasName + "]");
            }
            // Every DataSourceRelationalQuery reachable from the outer query is searched, and the
            // first column with a matching SAS name ends both loops.
            List<DataSourceRelationalQuery> tables = outerQuery.getObjects(true, DataSourceRelationalQuery.class);
            Iterator<DataSourceRelationalQuery> tableIt = tables.iterator();
            while (tableIt.hasNext() && (returnDataItem == null)) {
                DataSourceRelationalQuery dsrq = tableIt.next();
                if (_logger.isDebugEnabled()) {
                    _logger.debug("TABLE=" + dsrq.getIdentityString());
                }
                List<QualifiedColumn> columns = dsrq.getQualifiedColumns();
                Iterator<QualifiedColumn> iterator = columns.iterator();
                while (returnDataItem == null && iterator.hasNext()) {
                    QualifiedColumn qualifiedColumn = iterator.next();
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("  COLUMN=" + qualifiedColumn.getIdentityString());
                        _logger.debug("    getSasName=[" + qualifiedColumn.getSasName() + "]");
                        _logger.debug("    getDbmsName=[" + qualifiedColumn.getDbmsName() + "]");
                    }

                    if ((qualifiedColumn.getSasName()).equals(matchU1SasName)) {
                        returnDataItem = newOuterItem(outerQuery, item, qualifiedColumn);
                    }
                }
            }
        }
        if (returnDataItem != null && _logger.isDebugEnabled()) {
            _logger.debug("*** FOUND: " + returnDataItem.getIdentityString() + ", rsid=" + returnDataItem.getResultSetID() + " ***");
        }
        return returnDataItem;
    }

    /**
     * Clone a new expression
     *
     * @param selection Parent query
     * @param oldExpression Expression to find a match for
     * @param tempCalcMeasuresToAddToOuterQuery
     * @return New expression
     * @throws MetadataException
     * @throws InvalidIDException
     */
    private ExpressionInterface getEquivalentExpression(DataSelection selection, ExpressionInterface oldExpression,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery) throws MetadataException, InvalidIDException {
        ExpressionInterface newExpression = null;

        // Rebuilds an expression for the outer query by kind: data items recurse through
        // getEquivDataItem, constants are shared as is, and function calls are cloned. A column is
        // mapped to the same-named column of the same table. A string expression with columns is
        // rebuilt item by item. Any other kind throws a MetadataException naming its class.
        if (oldExpression instanceof DataItem) {
            newExpression = getEquivDataItem(selection, (DataItem) oldExpression, tempCalcMeasuresToAddToOuterQuery);
        } else if (oldExpression instanceof ConstantExpression) {
            newExpression = oldExpression;
        } else if (oldExpression instanceof FunctionCall) {
            FunctionCall func = (FunctionCall) oldExpression;
            FunctionCall newFunc = null;
            try {
                newFunc = (FunctionCall) func.clone();
            } catch (CloneNotSupportedException e) {
                throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"),
                        e);
            }
            newExpression = newFunc;
        } else if (oldExpression instanceof QualifiedColumn) {
            BusinessModel businessModel = selection.getBusinessModel();
            // The search covers the business model's tables plus both ends of every join, added
            // only when not already listed, so a table reachable only through a join is still
            // found.
            List<DataSourceTable> tables = businessModel.getObjects(true, DataSourceTable.class);
            List<Join> joins = businessModel.getObjects(true, Join.class);
            List<DataSourceTable> joinSources = new ArrayList<DataSourceTable>();
            Iterator<Join> joinIt = joins.iterator();
            while (joinIt.hasNext()) {
                Join join = joinIt.next();
                DataSourceTable leftTable = join.getLeftDataSource();
                DataSourceTable rightTable = join.getRightDataSource();
                joinSources.add(leftTable);
                joinSources.add(rightTable);
            }
            addButNoDuplicates(tables, joinSources);

            QualifiedColumn qualifiedColumnFromItem = (QualifiedColumn) oldExpression;

            Iterator<DataSourceTable> tableIt = tables.iterator();
            while (tableIt.hasNext() && newExpression == null) {
                DataSourceTable table = tableIt.next();
                // Tables are matched by ID, so a different object for the same table still counts.
                // Only then are its columns compared by SAS name.
                if (!table.getID().equals(qualifiedColumnFromItem.getDataSource().getID())) {
                    // Table must match for there to be a match
                    continue;
                }
                // Attempt to find a matching QualifiedColumn from one of the table's columns

                ExpressionInterface newExpression1 = null;

                List<QualifiedColumn> columns = table.getQualifiedColumns();

                Iterator<QualifiedColumn> columnIt = columns.iterator();
                while (columnIt.hasNext()) {

                    QualifiedColumn qualifiedColumnFromSelection = columnIt.next();
                    QualifiedColumn found = getInnerQueryColumn(qualifiedColumnFromItem, qualifiedColumnFromSelection);
                    if (found != null) {
                        newExpression1 = found;
                        break;
                    }
                }

                // If this table had no same-named column, newExpression stays null and the search
                // moves on to the next table with the same ID.
                newExpression = newExpression1;
            }

            if (newExpression == null) {
                Object[] msgArgs = { oldExpression.toString() };
                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("DataSelectionUtilitiesCantFindExpression.fmt.txt",
                        msgArgs);
                throw new MetadataException(msg);
            }
        } else if (oldExpression instanceof ResourceAwareStringExpression) {
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression) oldExpression;

            List<QualifiedColumn> resources = rase.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);

            // A rebuilt copy is made only when the search finds qualified columns. Otherwise the
            // same expression object is shared by the outer item.
            if (resources != null && !resources.isEmpty()) {
                newExpression = createRASEExpression(selection, (ResourceAwareStringExpression) oldExpression,
                        tempCalcMeasuresToAddToOuterQuery);
            } else {
                newExpression = oldExpression;
            }
        } else {
            Object[] args = { oldExpression.getClass().getName(), oldExpression };
            MessageFormatter message = IQMetadataResourceBundle.getMessageFormatter("DataSelectionUtilitiesSortSimpleExpression.fmt.txt",
                    args);
            throw new MetadataException(message);
        }
        return newExpression;
    }

    /**
     * Returns the source column when its SAS name equals the item column's SAS name, compared
     * case-sensitively with String.equals, and null otherwise.
     */
    private static QualifiedColumn getInnerQueryColumn(QualifiedColumn outerItemQualifiedColumn, QualifiedColumn dsrqQualfiedColumn)
            throws MetadataException {
        QualifiedColumn found = null;
        String qcFromSelectionName = dsrqQualfiedColumn.getSasName();
        String qcFromItemName = outerItemQualifiedColumn.getSasName();
        boolean match = qcFromSelectionName.equals(qcFromItemName);
        if (match) {
            found = dsrqQualfiedColumn;
        }
        return found;
    }

    /**
     * Add elements of one list to another, but no duplicates
     *
     * @param targetList The list to add to
     * @param sourceList The list from which to obtain the new elements
     */
    protected static void addButNoDuplicates(List<DataSourceTable> targetList, List<DataSourceTable> sourceList) {
        // Either list null leaves the target untouched. Membership uses equals, and because the
        // target grows while the source is read, repeats within the source are skipped too. Target
        // [A, B] with source [B, C, C] becomes [A, B, C].
        if ((targetList == null) || (sourceList == null)) {
            return;
        }
        Iterator<DataSourceTable> it = sourceList.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (!targetList.contains(obj)) {
                targetList.add((DataSourceTable) obj);
            }
        }
    }

    private ResourceAwareStringExpression createRASEExpression(DataSelection selection, ResourceAwareStringExpression oldExpression,
            LinkedHashMap<SelectedItem, Map<DataItem, String>> tempCalcMeasuresToAddToOuterQuery) throws MetadataException {
        // Only data items directly in the expression are replaced. Each one's equivalent comes
        // from getEquivalentExpression, which can recurse back here for nested string expressions,
        // so the recursion follows the depth of the expression.
        List<DataItem> oldDataItems = oldExpression.getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY);

        ResourceAwareStringExpression newRASE = null;
        try {
            // Clone the RASE so each embedded DataItem can be replaced by its equivalent
            newRASE = (ResourceAwareStringExpression) oldExpression.clone();
        } catch (CloneNotSupportedException e) {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"),
                    e);
        }

        BusinessModel model = selection.getBusinessModel();

        Iterator<DataItem> iter = oldDataItems.iterator();
        while (iter.hasNext()) {
            DataItem oldDataItem = iter.next();
            DataItem newDataItem = (DataItem) getEquivalentExpression(selection, oldDataItem, tempCalcMeasuresToAddToOuterQuery);
            newRASE.replaceResource(oldDataItem, newDataItem, model, false);
        }
        return newRASE;
    }

    /**
     * A helper's position in selectedItems is used to pick the outer query item at the same
     * position, because the outer items were built in that order. For example, a helper fifth in
     * selectedItems removes the fifth outer query item. Removals are collected first and applied
     * after the scan so the positions stay valid.
     */
    private void removeTempDataItemsFromOuterQuery(DataSelection outerQuery, List<SelectedItem> selectedItems,
            ArrayList<DataItem> tempDataItemsToRemoveFromOuterQuery) throws MetadataException {
        List<SelectedItem> outerQuerySelectedItems = outerQuery.getSelectedItems();
        List<SelectedItem> outerQueryRemoveList = new ArrayList<SelectedItem>();
        List<SelectedItem> originalQueryRemoveList = new ArrayList<SelectedItem>();
        Iterator iter2 = tempDataItemsToRemoveFromOuterQuery.iterator();
        while (iter2.hasNext()) {
            int i = 0;
            DataItem tempDataItem = (DataItem) iter2.next();
            Iterator iter = selectedItems.iterator();
            while (iter.hasNext()) {
                SelectedItem selectedItem = (SelectedItem) iter.next();
                i++;
                if (selectedItem.getItem() == tempDataItem) {
                    outerQueryRemoveList.add(outerQuerySelectedItems.get(i - 1));
                    originalQueryRemoveList.add(selectedItem);
                    break;
                }
            }
        }
        iter2 = outerQueryRemoveList.iterator();
        while (iter2.hasNext()) {
            SelectedItem selectedItemToRemove = (SelectedItem) iter2.next();
            outerQuerySelectedItems.remove(selectedItemToRemove);
            _businessQuery.setSelectedItems(outerQuerySelectedItems);

        }
        iter2 = originalQueryRemoveList.iterator();
        while (iter2.hasNext()) {
            SelectedItem selectedItemToRemove = (SelectedItem) iter2.next();
            selectedItems.remove(selectedItemToRemove);
            _businessQuery.setSelectedItems(selectedItems);
        }
    }

    /**
     * Rebuilds each having filter on the outer query. The filter expression is cloned, and each of
     * its data items is replaced by the outer query item at the position recorded in havingMap.
     * setFilters then replaces the outer query's filter list with these rebuilt having filters
     * only.
     */
    private void generatePostAggFilters(DataSelection outerQuery, LinkedHashMap<DataItem, Integer> havingMap) throws MetadataException {
        List<FilterItem> filterItems = new ArrayList<FilterItem>();
        DataItem newDataItem = null;
        ExpressionInterface newExpression = null;
        Integer i = Integer.valueOf(0);

        Iterator iter = _havingFilters.iterator();
        while (iter.hasNext()) {
            FilterItem originalFilterItem = (FilterItem) iter.next();
            FilterItem newFI = outerQuery.newFilterItem();
            newExpression = null;
            try {
                newExpression = (ExpressionInterface) originalFilterItem.getExpression().clone();
            } catch (CloneNotSupportedException e1) {
                e1.printStackTrace();
            }
            List<DataItem> dataItemsForThisFilter = originalFilterItem.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);

            Iterator iter2 = dataItemsForThisFilter.iterator();
            while (iter2.hasNext()) {
                DataItem filterDataItem = (DataItem) iter2.next();

                // replace the filter's data item with the matching outer query selected item
                if (havingMap.containsKey(filterDataItem)) {
                    i = havingMap.get(filterDataItem);
                    // Positions are 1-based, so a recorded position of 4 reads index 3. This runs
                    // before helpers are removed and the order restored, so the positions still
                    // refer to the list built from the source columns.
                    newDataItem = outerQuery.getSelectedItems().get(i - 1).getItem();
                }

                newExpression.replaceResource(filterDataItem, newDataItem, outerQuery.getBusinessModel(), true);
            }

            newFI.setExpression(newExpression);
            outerQuery.addBusinessItem(newFI);
            filterItems.add(newFI);
        }
        outerQuery.setFilters(filterItems);
    }

    /**
     * Wraps the original in a reference inside dataSelection with a U-prefixed result set ID, for
     * example "USALES" for "SALES". It registers the reference as a column result and appends a
     * SelectedItem for it to the given list. Only aggregate and category usage is copied. On
     * MetadataException the error is printed and whatever was built so far, possibly null, is
     * returned.
     */
    private DataItem generateNewDataItem(DataItem originalDataItem, DataSelection dataSelection, List<SelectedItem> selectedItems) {
        DataItem dir = null;

        try {
            dir = dataSelection.newDataItemReference(originalDataItem);
            dir.setLabel(originalDataItem.getLabel());
            String UQueryResultSetID = newNonUqueryResultSetID(originalDataItem);
            dir.setResultSetID(UQueryResultSetID);
            if (originalDataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                dir.setUsage(DataItemActionType.USAGE_AGGREGATE);
            } else {
                if (originalDataItem.getUsage() == DataItemActionType.USAGE_CATEGORY) {
                    dir.setUsage(DataItemActionType.USAGE_CATEGORY);
                }
            }
            dataSelection.addBusinessItem(dir);
            dataSelection.addResultItem(dir, Role.COLUMN);
            SelectedItem selectedItem = new SelectedItem(dir, Role.COLUMN);
            selectedItems.add(selectedItem);
        } catch (MetadataException e) {
            e.printStackTrace();
        }

        return dir;
    }

    /**
     * Creates an aggregate root item over the column, labelled with its SAS name, and exposes it
     * through a registered reference that is appended to the given list. A metadata error is
     * printed and may leave the result null.
     */
    private DataItem generateNewDataItem(QualifiedColumn qualifiedColumn, DataSelection dataSelection, List<SelectedItem> selectedItems) {
        DataItem dir = null;
        try {
            RootDataItem item = dataSelection.newDataItem();
            item.setExpression(qualifiedColumn);
            item.setLabel(qualifiedColumn.getSasName());
            item.setUsage(DataItemActionType.USAGE_AGGREGATE);
            dataSelection.addBusinessItem(item);

            dir = dataSelection.newDataItemReference(item);

            dir.setResultSetID(qualifiedColumn.getSasName()); // no U prefix
            dataSelection.addBusinessItem(dir);
            dataSelection.addResultItem(dir, Role.COLUMN);
            SelectedItem selectedItem = new SelectedItem(dir, Role.COLUMN);
            selectedItems.add(selectedItem);

        } catch (MetadataException e) {
            e.printStackTrace();
        }
        return dir;
    }

    /**
     * For each original item in order, keeps the first outer query item whose result set ID is
     * equal. Originals without a match are dropped, and outer items matching no original, such as
     * leftover helpers, are left out. This works because the outer references were given the
     * original IDs.
     */
    private void restoreOriginalDataSelectionOrder(DataSelection outerQuery, List<SelectedItem> originalSelectedItems)
            throws MetadataException {
        List<SelectedItem> outerQuerySelectedItems = outerQuery.getSelectedItems();
        List<SelectedItem> tempSelectedItems = new ArrayList<SelectedItem>();

        Iterator iter = originalSelectedItems.iterator();
        while (iter.hasNext()) {
            SelectedItem originalItem = (SelectedItem) iter.next();
            Iterator iter2 = outerQuerySelectedItems.iterator();
            while (iter2.hasNext()) {
                SelectedItem outerQueryItem = (SelectedItem) iter2.next();
                if (originalItem.getItem().getResultSetID().equals(outerQueryItem.getItem().getResultSetID())) {
                    tempSelectedItems.add(outerQueryItem);
                    break;
                }
            }
        }
        outerQuery.setSelectedItems(tempSelectedItems);

    }

    /**
     * Builds a new list with all category items first, then all aggregate items, each group
     * keeping its original relative order. Example: [M1, C1, M2, C2] becomes [C1, C2, M1, M2].
     * Items of any other usage are left out.
     */
    private ArrayList<SelectedItem> reorderOriginalDataSelection(List<SelectedItem> originalSelectedItems) {
        ArrayList<SelectedItem> reorderedSelectionList = new ArrayList<SelectedItem>();

        Iterator iter = originalSelectedItems.iterator();
        while (iter.hasNext()) {
            SelectedItem originalItem = (SelectedItem) iter.next();
            if (originalItem.getItem().getUsage() == DataItemActionType.USAGE_CATEGORY) {
                reorderedSelectionList.add(originalItem);
            }
        }
        iter = originalSelectedItems.iterator();
        while (iter.hasNext()) {
            SelectedItem originalItem = (SelectedItem) iter.next();
            if (originalItem.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                reorderedSelectionList.add(originalItem);
            }
        }
        return reorderedSelectionList;

    }

    /**
     * The structure is reported as "Tabular" whatever the query or policy.
     */
    @Override
    public String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy) throws IntelligentQueryException {
        return "Tabular";
    }

    /**
     * Method to create unique resultSetIDs for Non U1 items
     *
     * @param originalDataItem
     */
    private String newNonUqueryResultSetID(DataItem originalDataItem) {
        // Adds only "U" to the original ID, with no UQuery number, so helper IDs differ from the
        // original's. "SALES" becomes "USALES".
        return "U" + originalDataItem.getResultSetID();
    }

    /**
     * Method to create the resultSetID of an item in the given UQuery
     *
     * @param originalDataItem
     * @param listNum
     */
    public String getUqueryResultSetId(DataItem originalDataItem, int listNum) {
        // Prefixes "U" and the UQuery number, so item "AMT" in UQuery 1 is "U1AMT".
        // addTempCalcMeasuresToOuterQuery calls it with 1 to find source columns by SAS name.
        return "U" + listNum + originalDataItem.getResultSetID();
    }

    /**
     * Returns null until separateFilters has run, which only happens on the multi-table path of
     * createInstructions.
     */
    public List<FilterItem> getWhereFilters() {
        return _whereFilters;
    }
}
