/*
 * Turns post-aggregation filters into generated SQL components that keep only the detail rows
 * whose category combinations pass a condition on an aggregated measure. Subtotal filters are
 * handled first and row/column tuple filters second, and each pass starts by re-aggregating the
 * detail table into the summary table. For each filter, a pass builds a table of qualifying
 * category values from the summary rows of one _type_. It then inner-joins the detail table to
 * that table to make a numbered filtered table, and redefines the detail table as a view over it.
 * Both passes share one table counter and one view name, so each pass, and each step within a
 * pass, reads the rows left by the one before it. Visual-total code for the filter measures is
 * placed before each pass's block of filter statements.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPExpression;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static-only generator. It keeps no state between calls, and everything shared between the two
 * filter passes lives in local variables of addCode.
 */
public class AggregatedFilterStep
{
    static final boolean allowTsSqlInAggregatedFilterStep = true;


    /**
     * Appends to code and appends nothing when the selection has neither kind of post-aggregated
     * filter. The detailTable name must refer to a view, because each filter step drops it with a
     * drop view and recreates it. The numbered temp tables come from tempTableStem, so the stem
     * must differ between calls whose output runs in the same session.
     */
    public static void addCode(
                List<SQLComponentAbstract> code, 
                RolapDataSelectionProcessor dsProcessor, 
                String detailTable, 
                String tempTableStem)
            throws GenerationException, MetadataException 
    {
        // Every work table is named from the stem. For example, the stem "T_" gives
        // T_AGGR_FILTERED_SUMMARY here, and the loops below add the counter to get names such as
        // T_CAT_COMB1, T_CAT_COMB_TUPLE2 and T_FILTERED3.
        String aggrFilteredSummaryTable = tempTableStem + "AGGR_FILTERED_SUMMARY"; // output for [tempTableStem]AGGR_FILTERED_SUMMARY
        String tempSummaryTable = tempTableStem + "AGGR_TMP";
        String filterTempTables = tempTableStem + "FILTERED";
        String catCombineTables = tempTableStem + "CAT_COMB";
        String catTupleTables = tempTableStem + "CAT_COMB_TUPLE";
        String vtTempTable = tempTableStem + "AGGR_vt";
        
        DataSelection dataSelection = dsProcessor.getDataSelection();

        ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(dataSelection);
        boolean hasPostAggregatedSubtotalFilters = filterExaminer.hasPostAggregatedSubtotalFilters();
        boolean hasPostAggregatedRowColumnFilters = filterExaminer.hasPostAggregatedRowColumnFilters();
        // Neither kind of filter means no aggregation is generated at all, so the caller's code
        // list is left untouched.
        if(hasPostAggregatedSubtotalFilters || hasPostAggregatedRowColumnFilters)
        {
            // One builder information object serves both passes. Hierarchy lookups, total types
            // and axis categories therefore all come from the same view of the data selection.
            ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(dataSelection);
            // One counter for both filter passes, so the row/column pass numbers its tables after
            // the subtotal pass's and never reuses their names.
            int tableIndex = 1;
    
            if(hasPostAggregatedSubtotalFilters)
            {
                // Apply Post-Aggregated subtotal filters.
                
                boolean ignoreDisabledTotals = true;
                // Aggregates the current detail view into aggrFilteredSummaryTable, which holds
                // the _type_-tagged subtotal rows that the distinct-category queries read.
                // Disabled totals are ignored here.
                AggregationSubStep.addCode(code, dsProcessor, detailTable, tempSummaryTable, aggrFilteredSummaryTable, ignoreDisabledTotals);


                /*---------------------------------------------------------------------------+
                | For each category in the subtotal-based filters (measures and aggregations 
                | have already been copied into the aggregation table), generate logic:
                |   1) distinct Summary tempTem:A for the appropriate category subtotals 
                |   2) filtered tempTem:B that are the filtered detail rows matching the category
                |   3) replace the detail table name with a view of tempTem:B
                +---------------------------------------------------------------------------*/
                List<DataItem> filteredCategories = filterExaminer.getCategoriesFromSubtotalFilters();
                // These filter items are searched again, once per category, both when gathering
                // measures and when building each category's where clause.
                List<FilterItem> postAggregationCategoryFilters = filterExaminer.getPostAggregationSubtotalFilters();
                
                // A linked set collapses a measure that is used by filters on several categories
                // into one visual-total calculation, while keeping the order in which measures
                // were first met.
                LinkedHashSet<DataItem> measureItems = new LinkedHashSet<DataItem>();
                
                List<SQLComponentAbstract> codeSegments = new ArrayList<SQLComponentAbstract>();
                
                Iterator<DataItem> iter = filteredCategories.iterator();
                while (iter.hasNext())
                {
                    // Puts a blank line between the statement groups of successive categories but
                    // not before the first one. This works because the counter is still 1 on the
                    // first category of this pass.
                    if(tableIndex > 1)
                    {
                        SQLStatementFactory.addNewLine(codeSegments);
                    }
                
                    DataItem category = iter.next();
                    
                    // The hierarchy doubles as the select list and as the join columns for this
                    // category, so an empty result is reported as a generation error. It could
                    // never produce a valid query.
                    List<DataItem> categoryHierarchy = rolapInfo.getPartialCategoryHierarchyAbove(category);
                    if(categoryHierarchy.isEmpty())
                    {
                        MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("AggregatedFilterStep.generateFilteredData.NoFilteredCategoriesList.txt");
                        throw new GenerationException(formatter);
                    }
                    
                    // The summed total type picks which summary rows the distinct query reads
                    // (_type_ = type). Measures are handed to the visual-total step only when this
                    // type differs from the builder's maximum total type.
                    int type = ROLAPStepGenerationUtil.getSumOfTotalTypeForCategories(categoryHierarchy, rolapInfo);
                    if(type != rolapInfo.getMaxTotalTypes())
                        gatherMeasures( measureItems, postAggregationCategoryFilters, category );
                    
                    /*---------------------------------------------------------------------------+
                    | (1) generate tempTem:A table for the category _type_= 
                    +---------------------------------------------------------------------------*/
                    String catCombineTableN = catCombineTables + tableIndex;
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    // Step (1) creates CAT_COMB<n>, which holds the distinct hierarchy value
                    // combinations whose subtotal rows satisfy every filter condition on this
                    // category.
                    SQLStatementFactory.addCreateTableAs(codeSegments,dsProcessor, catCombineTableN);
    
                    StringBuffer generateDistinctCategoryQuery 
                            = generateDistinctCategoryQuery(dsProcessor, aggrFilteredSummaryTable, category, categoryHierarchy, type, postAggregationCategoryFilters);                    
                    SQLStatementFactory.addText(codeSegments, generateDistinctCategoryQuery );
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);
                    

                    /*---------------------------------------------------------------------------+
                    | (2) generate filtered table 
                    +---------------------------------------------------------------------------*/
                    String filteredTableN = filterTempTables + tableIndex;
                    SQLStatementFactory.addNewLine(codeSegments);
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    SQLStatementFactory.addCreateTableAs(codeSegments,dsProcessor, filteredTableN);

                    // Step (2) reads detailTable while it still names the previous view. So on the
                    // second and later categories, the rows are already narrowed by the earlier
                    // categories' filters.
                    StringBuffer generateFilteredDataQuery 
                            = generateFilteredDataQuery( dsProcessor, detailTable, categoryHierarchy, catCombineTableN );
                    SQLStatementFactory.addText(codeSegments, generateFilteredDataQuery );
                    
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);

    
                    /*---------------------------------------------------------------------------+
                    | (3) replace the detail table with a view of the filtered table 
                    +---------------------------------------------------------------------------*/
                    String filteredViewN = filterTempTables + tableIndex;
                    // The view is dropped only after step (2) has read it, and then recreated over
                    // the new filtered table. Every later statement that uses detailTable then
                    // sees only the rows that survived all filters so far.
                    SQLStatementFactory.addDropViewByName(codeSegments, dsProcessor, detailTable);
                    SQLStatementFactory.addNewLine(codeSegments);
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    SQLStatementFactory.addCreateViewAs(codeSegments,dsProcessor, detailTable);
                    SQLStatementFactory.addText(codeSegments, "  select * from "+filteredViewN);                    
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);


                    // drop the filtered table from the previous filter step
                    if(tableIndex>1)
                    {
                        // The previous filtered table is dropped only after the view has been
                        // redefined away from it. For example, at counter 3 the view now reads
                        // FILTERED3, so FILTERED2 can go. The last filtered table is never dropped
                        // here, because the view still depends on it.
                        String prevFilteredViewN = filterTempTables + (tableIndex-1);
                        SQLStatementFactory.addDropTableByName(codeSegments, dsProcessor, prevFilteredViewN);
                    }
                    ++tableIndex;
                }

                // Adds visual-total code for the gathered measures into the summary table, using
                // vtTempTable as its work table. It goes into code ahead of the filter statements.
                VisualTotalSubStep.addCode(code, dsProcessor, rolapInfo, measureItems, aggrFilteredSummaryTable, vtTempTable, " for filtering by subtotals", true);

                // An empty category list gives no statements, and then no proc SQL wrapper is
                // emitted either.
                if (codeSegments.size() > 0)
                {
                    SQLStatementFactory.addNewLine(code);
                    SQLStatementFactory.addStartProcSql(code, dsProcessor, true, null);
                    code.addAll(codeSegments);
                    SQLStatementFactory.addEndProcSql(code, dsProcessor);
                }
            }
    
    
            if(hasPostAggregatedRowColumnFilters)
            {
                    
                // Apply Post-Aggregated row/column filters.
                boolean ignoreDisabledTotals = true;
                // Runs after the subtotal pass's block has been appended to code. When both kinds
                // of filter exist, the re-aggregation therefore works from the detail view the
                // subtotal pass already narrowed.
                AggregationSubStep.addCode(code, dsProcessor, detailTable, tempSummaryTable, aggrFilteredSummaryTable, ignoreDisabledTotals);
    
    
                List<SQLComponentAbstract> vtCalcCode = new ArrayList<SQLComponentAbstract>(); 
                List<SQLComponentAbstract> vtUpdateCode = new ArrayList<SQLComponentAbstract>();
                StringBuffer reasons = null;
                // reasons stays null unless verbose proc comments are enabled for this class, and
                // every append to it is guarded by a null check.
                if( IQSystemProperties.isVerboseProcCommentsEnabled(AggregatedFilterStep.class) )
                    reasons = new StringBuffer();
    
    
                /*---------------------------------------------------------------------------------------------+
                | For each row/column filter step, generate logic:
                |   0) compute the measure in the filter into the aggregation table
                |   1) distinct Summary tempTem:A for the appropriate category subtotals 
                |   2) filtered tempTem:B that are the filtered detail rows matching the category
                |   3) replace the detail table name with a view of tempTem:B
                +---------------------------------------------------------------------------------------------*/
                List<SQLComponentAbstract> codeSegments = new ArrayList<SQLComponentAbstract>();
                
                // The elements are cast to BusinessQueryDataBasedFilter one by one, so this list
                // must hold only that type.
                List postAggregationTupleFilters = filterExaminer.getPostAggregationRowColumnFilters();
                Iterator filterIter = postAggregationTupleFilters.iterator();
                while (filterIter.hasNext())
                {
                    BusinessQueryDataBasedFilter filter = (BusinessQueryDataBasedFilter)filterIter.next();
                    
                    // The filter's left expression, the tuple of a measure and category criteria,
                    // is parsed once. The result is reused for the measure, the _type_ value and
                    // the non-total value criteria.
                    AxisTupleCriteria axisTupleCriteria = new AxisTupleCriteria(rolapInfo, filter.getLeftExpression());
                    
                    // A categories list is chosen in up to three tries. First, if the filter
                    // measure sits on ROW or COLUMN, the categories of the opposite axis are used;
                    // a measure on COLUMN gives the ROW categories. Failing that, the first other
                    // measure on ROW or COLUMN whose opposite axis has categories is used. Failing
                    // that, ROW and then COLUMN are checked for holding this filter as a step.
                    DataItem filterMeasure = axisTupleCriteria.getMeasure();

                    
                    List<DataItem> categoriesOnTheOtherAxis = new ArrayList<DataItem>();
                    
                    DataSelection ds = rolapInfo.getDataSelection();
                    Role filterMeasureRole = ds.getResultItemRole(filterMeasure);
                    if (filterMeasureRole == Role.COLUMN || filterMeasureRole == Role.ROW)
                    {
                        Role opposingRole = ROLAPBuilderInformation.getOpposingRole(filterMeasureRole);
                        categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
                    }
                
                    if(categoriesOnTheOtherAxis.isEmpty())
                    {
                        Iterator<DataItem> measures = rolapInfo.getMeasureItems().iterator();
                        while(measures.hasNext() && categoriesOnTheOtherAxis.isEmpty())
                        {
                            DataItem measure = measures.next();
                            // Measures are compared by identity, so only the filter's own measure
                            // object is skipped.
                            if (measure != filterMeasure)
                            {
                                Role meaureRole = ds.getResultItemRole(measure);
                                if(meaureRole==Role.COLUMN || meaureRole==Role.ROW)
                                {
                                    Role opposingRole = ROLAPBuilderInformation.getOpposingRole(meaureRole);
                                    categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
                                }
                            }
                        }
                                    
                        if(categoriesOnTheOtherAxis.isEmpty())
                        {
                            Role[] roles = new Role[] { Role.ROW, Role.COLUMN };
                            for(int i=0 ; i<roles.length && categoriesOnTheOtherAxis.isEmpty() ; ++i)
                            {
                                Role checkRole = roles[i];
                                List<StepInterface> steps = ds.getSteps(checkRole);
                                if (steps.contains(filter))
                                {
                                    Role opposingRole = ROLAPBuilderInformation.getOpposingRole(checkRole);
                                    categoriesOnTheOtherAxis = rolapInfo.getCategoriesOnAxis(opposingRole);
                                }
                            }
                        }
                    }
                    
                    
                    // Every try came back empty. With no columns to select or join on, the
                    // statements could not be built, so generation stops.
                    if(categoriesOnTheOtherAxis.isEmpty())
                    {
                        MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("AggregatedFilterStep.generateFilteredData.NoFilteredCategoriesList.txt");
                        throw new GenerationException(formatter);
                    }
                
                
                    /*---------------------------------------------------------------------------+
                    | (0) generate the filter's measure into the summary table
                    +---------------------------------------------------------------------------*/
                    List<ExpressionInterface> filterList = filter.getLeftExpression();
                    
                    // The measure is taken from the filter's own left expression, and its visual
                    // totals are computed in place in the summary table. Each filter gets its own
                    // work table, such as T_AGGR_vt2 for the second table slot.
                    int measureIndex = AxisTupleCriteria.findMeasure(filterList);
                    DataItem measure = null;
                    
                    if( measureIndex >= 0 )
                    {
                        measure = (DataItem)filterList.get(measureIndex);
                        
                        if(reasons != null)
                            reasons.append( "\n *   Tuple Filter: ").append(filter);
                        
                        // This only adds to vtCalcCode and vtUpdateCode, and the reason text is
                        // recorded just before it when verbose comments are on.
                        VisualTotalSubStep.addCode(vtCalcCode, vtUpdateCode, reasons, dsProcessor, rolapInfo, aggrFilteredSummaryTable, aggrFilteredSummaryTable, Collections.singletonList(measure), vtTempTable+tableIndex, true);
                    }
                    
                       
                    /*---------------------------------------------------------------------------+
                    | (1) generate tempTem:B table with distinct values on correct filtered axis                    
                    +---------------------------------------------------------------------------*/
                    String catTupleTempTableN = catTupleTables + tableIndex;
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    SQLStatementFactory.addCreateTableAs(codeSegments,dsProcessor, catTupleTempTableN);


                    // The _type_ value for the tuple's axis is computed here. A metadata failure
                    // is rethrown as a generation error so that addCode keeps its throws contract.
                    int type;
                    try 
                    {
                        type = axisTupleCriteria.makeRowColumnType();
                    }
                    catch (MetadataException e) 
                    {
                        throw new GenerationException(e);
                    }
                    
                    StringBuffer distinctCategoryRowQuery 
                            = generateDistinctCategoryRowQuery(dsProcessor, aggrFilteredSummaryTable, filter, axisTupleCriteria, type, categoriesOnTheOtherAxis );                    
                    SQLStatementFactory.addText(codeSegments, distinctCategoryRowQuery );
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);


                    /*---------------------------------------------------------------------------+
                    | (2) filter detailTable with categories from a filter with filter tempTem:B                    
                    +---------------------------------------------------------------------------*/
                    String filteredViewN = filterTempTables + tableIndex;
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    SQLStatementFactory.addCreateTableAs(codeSegments,dsProcessor, filteredViewN);
    
                    StringBuffer filteredDataQuery 
                            = generateFilteredDataQuery( dsProcessor, detailTable, categoriesOnTheOtherAxis, catTupleTempTableN );
                    SQLStatementFactory.addText(codeSegments, filteredDataQuery );
                    
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);

    
                    /*---------------------------------------------------------------------------+
                    | (3) replace the detail table with a view of the filtered table 
                    +---------------------------------------------------------------------------*/
                    SQLStatementFactory.addDropViewByName(codeSegments, dsProcessor, detailTable);
                    SQLStatementFactory.addNewLine(codeSegments);
                    SQLStatementFactory.addStartSqlStatement(codeSegments, dsProcessor);
                    SQLStatementFactory.addCreateViewAs(codeSegments,dsProcessor, detailTable);
                    SQLStatementFactory.addText(codeSegments, "  select * from "+filteredViewN);                    
                    SQLStatementFactory.addEndSqlStatement(codeSegments, dsProcessor);


                    // drop the filtered table from the previous filter step
                    if(tableIndex>1)
                    {
                        String prevFilteredViewN = filterTempTables + (tableIndex-1);
                        SQLStatementFactory.addDropTableByName(codeSegments, dsProcessor, prevFilteredViewN);
                    }
                    ++tableIndex;
                }

                // The measure code for all filters is written into code before this pass's filter
                // block. The tuple queries then read measure values that have already been
                // computed.
                VisualTotalSubStep.addVtCode(code, aggrFilteredSummaryTable, reasons, vtCalcCode, vtUpdateCode, " for filtering by row/column totals");
                
                
                if (codeSegments.size() > 0)
                {
                    SQLStatementFactory.addNewLine(code);
                    SQLStatementFactory.addStartProcSql(code, dsProcessor, true, null);
                    code.addAll(codeSegments);
                    SQLStatementFactory.addEndProcSql(code, dsProcessor);
                }
            }
        
        }
    }    


    
    /**
     * Adds the measures used by the subtotal filters on the given category.
     */
    private static void gatherMeasures( 
            Set<? super DataItem> measureItems, 
            List<FilterItem> postAggregationCategoryFilters, 
            DataItem category )
        {
            Iterator<FilterItem> i1 = postAggregationCategoryFilters.iterator();
            while(i1.hasNext())
            {
                FilterItem filterItem = i1.next();
                if(filterItem!=null)
                {
                    List<DataBasedFilterExpression> dbfes = filterItem.getResources(DataBasedFilterExpression.class, BusinessModel.SEARCH_THRU_SUBFILTERS);
                    for(DataBasedFilterExpression dbfe : dbfes)
                    {
                        ExpressionInterface categoryInFilter = dbfe.getWhatToFilter();
                        if(category.equals(categoryInFilter))
                        {
                            List<ExpressionInterface> filterCriteria = dbfe.getLeftExpression();
                            int measureIndex = (filterCriteria==null) ? -1 : AxisTupleCriteria.findMeasure(filterCriteria);
                            
                            DataItem measureForFilter = null;
                            if(measureIndex>=0)
                            {
                                measureForFilter = (DataItem) filterCriteria.get(measureIndex);
                            }
                            if(measureForFilter!= null)
                                measureItems.add(measureForFilter);
                        }
                    }
                }
            }
        }

    /**
     * Builds a select distinct of the hierarchy columns from summary rows of one _type_, then adds
     * one "and" condition for each data-based expression that targets the category. For example,
     * hierarchy [Year, Quarter], type 3 and one filter give "select distinct Y, Q from S where
     * _type_=3 and M>100". Several filters on the same category are ANDed together.
     */
    private static StringBuffer generateDistinctCategoryQuery(
        RolapDataSelectionProcessor dsProcessor, 
        String finalSummaryTable, 
        DataItem category, 
        List<DataItem> categoryHierarchy, 
        int type, 
        List<FilterItem> postAggregationCategoryFilters ) 
    throws GenerationException
    {
        StringBuffer sql = new StringBuffer();
        sql.append("  select distinct ");
        
        Iterator<DataItem> iter = categoryHierarchy.iterator();
        while(iter.hasNext())
        {
            DataItem item = iter.next();
            // The column identifiers come from result-set IDs, which must match the column names
            // used in the summary table.
            String strAlias = dsProcessor.generateColumnIdentifier(item.getResultSetID());
            sql.append(strAlias);
            if (iter.hasNext())
                sql.append(",\n      ");
            else
                sql.append("\n");
        }
        sql.append("    from ").append(finalSummaryTable).append("\n");
        
        // With no matching filter expression, the query keeps every combination at that _type_.
        sql.append("   where _type_=").append(type);
        
        
        Iterator<FilterItem> iter1 = postAggregationCategoryFilters.iterator();
        while(iter1.hasNext())
        {
            FilterItem filter = iter1.next();
            
            List<DataBasedFilterExpression> dbfes = filter.getResources(DataBasedFilterExpression.class,BusinessModel.SEARCH_THRU_SUBFILTERS);
            
            for(DataBasedFilterExpression dbfe : dbfes)
            {
                ExpressionInterface categoryInFilter = dbfe.getWhatToFilter();
                ComparisonOperator operator = dbfe.getComparisonOperator();
    
                // Expressions that target other categories are skipped here and handled in their
                // own iteration of the category loop.
                if(category.equals(categoryInFilter))
                {
                    sql.append("\n     and ");
                    
                    List<ExpressionInterface> filterCriteria = dbfe.getLeftExpression();
                    
                    int measureIndex = (filterCriteria==null) ? -1 : AxisTupleCriteria.findMeasure(filterCriteria);
                    DataItem measureForFilter = null;
                    if(measureIndex>=0)
                        measureForFilter = (DataItem) filterCriteria.get(measureIndex);
                    if(measureForFilter == null)
                    {
                        // A condition needs an aggregated measure column on its left side, so a
                        // left expression with no measure, or a null one, aborts generation.
                        throw new GenerationException( IQDataServicesResourceBundle.getMessageFormatter( "AggregatedFilterStep.generateFilterCodeForCategory.ExpectedDataItem.fmt.txt", filterCriteria ) );
                    }
    
                    
                    List<ExpressionInterface> filterValues = dbfe.getRightExpression();

                    // Exactly one non-null comparison value is accepted; a missing list, an empty
                    // list, several values or a null entry all raise an error.
                    if( filterValues == null || filterValues.size() != 1 || ! (filterValues.get(0) instanceof ExpressionInterface) )
                    {
                        throw new GenerationException( IQDataServicesResourceBundle.getMessageFormatter( "AggregatedFilterStep.generateFilterCodeForCategory.ExpectedStringOrConstant.fmt.txt", filterValues ) );                
                    }
                    ExpressionInterface value = filterValues.get(0);
                    
                    // Each value gets a freshly configured expression generator and an empty alias
                    // map, so no aliases carry over between conditions.
                    HashMap<ExpressionInterface, String> aliasMap = new HashMap<ExpressionInterface, String>();
                    SQLSASROLAPExpression expression = new SQLSASROLAPExpression();
                    expression.setDataSelectionProcessor(dsProcessor);
                    expression.setDataSelection(dsProcessor.getDataSelection());
                    expression.setJoinGenerator(dsProcessor.getJoinGenerator());
                    expression.setSQLFactory(new SQLSASROLAPViewFactory(dsProcessor.getDataSelection()));
                    String sqlExpr = expression.generateExpressionSQL(value, SQLComponentAbstract.EXP_GEN_DECLARATION_SHORT, aliasMap);
                    
                    sql.append(dsProcessor.generateColumnIdentifier(measureForFilter.getResultSetID()));
                    // The operator's string form is concatenated with no spacing, so the generated
                    // SQL depends on toString returning the operator text itself.
                    sql.append(operator.toString());
                    sql.append(sqlExpr);
                    sql.append(' ');
                }
            }
        }
        return sql;
    }

    
    
    
    /**
     * The on clause ANDs one equality per category column. An empty category list would leave a
     * bare "on", but both callers stop with an error before that can happen. Two plain categories
     * A and B give "data.A=filter.A and data.B=filter.B".
     */
    private static StringBuffer generateFilteredDataQuery(
            RolapDataSelectionProcessor dsProcessor,
            String detailTable,
            List<DataItem> categoriesOnTheOtherAxis, 
            String catTupleTempTableN )
        throws GenerationException
    {
        StringBuffer sql = new StringBuffer();
        
        sql.append("  select data.*\n");
        sql.append("    from ").append(detailTable).append(" data\n");
        sql.append("   inner join ").append(catTupleTempTableN).append(" filter\n");
        sql.append("      on ");
            
        // Join the detail rows to the filter table on each category column,
        //   comparing formatted values with put() when the category has a format.
        int i1 = 0;
        Iterator<DataItem> iter = categoriesOnTheOtherAxis.iterator();
        while (iter.hasNext())
        {
            if(i1>0)
                sql.append("\n     and ");
            DataItem categoryWithFilter = iter.next();
            
            String categoryAlias = dsProcessor.generateColumnIdentifier(categoryWithFilter.getResultSetID());
            String format = GenerationUtil.generateFormat(categoryWithFilter);
            // Formatted comparison is skipped for a missing or blank format and for "$.". Any
            // other format compares the put() output of both sides, so values with the same
            // formatted text join.
            boolean useFormat = (format!=null && format.trim().length()>0 && !format.equals("$."));

            if(useFormat)
            {
                String putSqlLeft  = GenerationUtil.generatePut(dsProcessor, "data." + categoryAlias, format);
                String putSqlRight = GenerationUtil.generatePut(dsProcessor, "filter." + categoryAlias, format);
                sql.append(putSqlLeft);
                sql.append("=");
                sql.append(putSqlRight);
            }
            else
            {
                sql.append("data.").append(categoryAlias);
                sql.append("=");
                sql.append("filter.").append(categoryAlias);
            }
            
            ++i1;
        }
        return sql;
    }



    /**
     * Selects distinct other-axis category combinations from summary rows of the tuple's _type_.
     * It narrows them by the tuple's non-total category values and then by the measure compared
     * with the first right-hand value.
     */
    private static StringBuffer generateDistinctCategoryRowQuery(
        RolapDataSelectionProcessor dsProcessor, 
        String finalSummaryTable, 
        BusinessQueryDataBasedFilter filter,
        AxisTupleCriteria axisTupleCriteria,
        int type, 
        List<DataItem> categoriesOnTheOtherAxis ) 
    throws GenerationException
    {
        StringBuffer sql = new StringBuffer();
        sql.append("  select distinct ");
        
        Iterator<DataItem> iter = categoriesOnTheOtherAxis.iterator();
        while(iter.hasNext())
        {
            DataItem category = iter.next();
            
            String strAlias = dsProcessor.generateColumnIdentifier(category.getResultSetID());
            sql.append(strAlias);
            
            if (iter.hasNext())
                sql.append(",\n\t");
            else
                sql.append("\n");
        }
        
        sql.append("    from ").append(finalSummaryTable).append("\n");
        sql.append("   where _type_=").append(type);
        
        
        // Finds the measure in the filter's left expression again, because its column forms the
        // left side of the final condition.
        List<ExpressionInterface> filterList = filter.getLeftExpression();
        
        int measureIndex1 = AxisTupleCriteria.findMeasure(filterList);
        DataItem measure = null;
        if( measureIndex1 >= 0 )
            measure = (DataItem)filterList.get(measureIndex1);

        // The non-total criteria values and the categories they apply to are paired into
        // outputCats and outputValues. They are then written as SQL conditions onto the where
        // clause before the measure test is added.
        List<String> tupleValueCriteria = axisTupleCriteria.getNonTotalCriteriaValues();
        List<DataItem> categoriesOnCriteriaAxis;
        try
        {
            categoriesOnCriteriaAxis = axisTupleCriteria.getCategoriesWithNonTotalValueCriteria();
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e);
        }
            

        List<DataItem> outputCats = new ArrayList<DataItem>();
        List<String> outputValues = new ArrayList<String>();
        
        ROLAPStepGenerationUtil.getTupleCriteria( categoriesOnCriteriaAxis, tupleValueCriteria, outputCats, outputValues );
        
        ROLAPStepGenerationUtil.appendSqlTupleFilters(sql, dsProcessor, outputCats, outputValues);

                
        // This "and" is always appended, because the where clause already starts with the _type_
        // test.
        sql.append("\n     and ");
        
        // Only the first right-hand value is used, and it is cast to ExpressionInterface for SQL
        // generation.
        Object value = filter.getRightExpression().get(0);
        
        HashMap<ExpressionInterface, String> aliasMap = new HashMap<ExpressionInterface, String>();
        SQLSASROLAPExpression expression = new SQLSASROLAPExpression();
        expression.setDataSelectionProcessor(dsProcessor);
        expression.setDataSelection(dsProcessor.getDataSelection());
        expression.setJoinGenerator(dsProcessor.getJoinGenerator());
        expression.setSQLFactory(new SQLSASROLAPViewFactory(dsProcessor.getDataSelection()));
        String sqlText = expression.generateExpressionSQL((ExpressionInterface)value, SQLComponentAbstract.EXP_GEN_DECLARATION_SHORT, aliasMap);
        
        sql.append(dsProcessor.generateColumnIdentifier(measure.getResultSetID()));
        sql.append(filter.getOperator().toString());
        sql.append(sqlText);
        
        return sql;
    }


}
