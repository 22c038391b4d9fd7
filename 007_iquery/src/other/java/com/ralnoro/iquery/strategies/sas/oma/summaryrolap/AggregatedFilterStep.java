package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;

import java.util.Iterator;
import java.util.List;

/**
 * Generates SAS code for filters applied after aggregation: subtotal filters first, then
 * row/column filters. Each kind writes into the same aggregated table names.
 */
public class AggregatedFilterStep {
    /**
     * The %RESULT_TABLE_NAME% token is kept literally in the generated text; every table name
     * built in this class starts with it.
     */
    private static final String AGGR_FILTERED_SUMMARY = "%RESULT_TABLE_NAME%_AGGR_FILTERED_SUMMARY";
    private static final String TEMP_AGGR_FILTERED_SUMMARY = "%RESULT_TABLE_NAME%_AGGR_FILTERED_SUMMARY_TMP";

    /**
     * Returns an empty string when there are neither subtotal nor row/column post-aggregation
     * filters. A MetadataException is rethrown as a GenerationException that keeps the original as
     * its cause.
     */
    public static String generate(final RolapDataSelectionProcessor processor) throws GenerationException {
        StringBuffer code = new StringBuffer();

        try {

            code.append(generateSubtotalFilter(processor));
            code.append(generateRowColumnFilter(processor));

        }catch (MetadataException ex) {
            throw new GenerationException(ex, ex.getMessage());
        }
        return code.toString();
    }

    /**
     * @param processor
     */
    private static String generateSubtotalFilter(RolapDataSelectionProcessor processor) throws GenerationException {
        StringBuffer code = new StringBuffer();
        //we are calcing this twice now.
        DataSelection merged = processor.getDataSelection();

        ROLAPFilterAndRankExaminer filterInfo = new ROLAPFilterAndRankExaminer(merged);

        if (filterInfo.hasPostAggregatedSubtotalFilters()) {

            ROLAPBuilderInformation info = new ROLAPBuilderInformation(merged);
            //Aggregate the temp table and consolidate
            code.append(AggregationSubStep.generate(processor,"%RESULT_TABLE_NAME%", TEMP_AGGR_FILTERED_SUMMARY, AGGR_FILTERED_SUMMARY));
            code.append(generateSQLStepsForSubtotalFilter(filterInfo, info));

        }
        return code.toString();
    }

    /**
     * @param processor
     */
    private static String generateRowColumnFilter(RolapDataSelectionProcessor processor) throws MetadataException, GenerationException {
        StringBuffer code = new StringBuffer();
        DataSelection merged = processor.getDataSelection();

        ROLAPFilterAndRankExaminer filterInfo = new ROLAPFilterAndRankExaminer(merged);

        if (filterInfo.hasPostAggregatedRowColumnFilters()) {

            ROLAPBuilderInformation info = new ROLAPBuilderInformation(merged);
            //Aggregate the temp table and consolidate
            code.append(AggregationSubStep.generate(processor, "%RESULT_TABLE_NAME%", TEMP_AGGR_FILTERED_SUMMARY, AGGR_FILTERED_SUMMARY));
            code.append(generateSQlStepsForRowColumnFilter(filterInfo, info));

        }
        return code.toString();

    }

    /**
     * One pass per distinct category named by the subtotal filters. Each pass writes a CAT_COMB
     * table and a FILTERED table numbered by the pass: CAT_COMB1 and FILTERED1, then CAT_COMB2 and
     * FILTERED2. Only the newest FILTERED table is kept.
     */
    private static String generateSQLStepsForSubtotalFilter(ROLAPFilterAndRankExaminer filterInfo, ROLAPBuilderInformation info ) throws GenerationException {
        final String tableBaseName = "%RESULT_TABLE_NAME%_CAT_COMB";

        StringBuffer code = new StringBuffer();
        //step for subtotal filters
        int stepCounter = 1;
        List distinctRightHandCategoryDataItems = filterInfo.getCategoriesFromSubtotalFilters();
        List filters = filterInfo.getPostAggregationSubtotalFilters();
        for ( Iterator catIterator = distinctRightHandCategoryDataItems.iterator(); catIterator.hasNext(); ) {
            DataItem categoryDataItem = (DataItem)catIterator.next();
            //Select only the categories of the hierarchy ABOVE the category of the filter
            List collSide = info.getPartialCategoryHierarchyAbove(categoryDataItem);
            // The _type_ value is computed from the categories above the filtered category, not
            // from the filtered category itself.
            int totalsTypeFlag = ROLAPStepGenerationUtil.getSumOfTotalTypeForCategories(collSide, info);
            //create a temp table (CAT_COMB) with the categories shown above
            code.append(generateSelectCategories(collSide,tableBaseName+stepCounter));
            //use a where statement to select only rows matching the _TYPE_ variable and the filters on this category
            code.append(generateFilterWhere(categoryDataItem, filters,totalsTypeFlag));
            //filter the data with the CAT_COMB table giving a new temp table ( FILTERED )
            code.append(generateFilteredData(collSide, tableBaseName, stepCounter));
            //result becomes %RESULT_TABLE_NAME%_FILTERED
            code.append(ROLAPStepGenerationUtil.generateView("%RESULT_TABLE_NAME%" + "_FILTERED" + stepCounter));

            //drop the previous temp table if there was one
            if (stepCounter > 1) {
                // On pass n, the FILTERED table from pass n-1 is dropped, so pass 3 drops
                // FILTERED2.
                code.append(ROLAPStepGenerationUtil.generateDropTable("%RESULT_TABLE_NAME%" + "_FILTERED" + (stepCounter-1)));
            }

            stepCounter++;

        }
        return code.toString();
    }

    /**
     * Unlike the subtotal variant, this loops once per filter, not once per category. It selects
     * all category items of the axis opposite the one holding the filter's tuple.
     */
    private static String generateSQlStepsForRowColumnFilter(ROLAPFilterAndRankExaminer filterInfo, ROLAPBuilderInformation info) throws MetadataException, GenerationException {
        final String tableBaseName = "%RESULT_TABLE_NAME%_CAT_COMB_TUPLE";
        StringBuffer code = new StringBuffer();

        //step for row/column filters go here.
        int stepCounter = 1;
        List rowColumnFilters = filterInfo.getPostAggregationRowColumnFilters();
        for ( Iterator filterIterator = rowColumnFilters.iterator(); filterIterator.hasNext(); ) {
            BusinessQueryDataBasedFilter filter = (BusinessQueryDataBasedFilter)filterIterator.next();

            //For a row/column filter, take the categories of the axis opposing the filter's tuple
            AxisTupleCriteria t = new AxisTupleCriteria(info, filter.getLeftExpression());
            int axisRole = ROLAPBuilderInformation.getOpposingRole(t.getAxisRole());
            List leavesCollSide = info.getAxisInformation(axisRole).getCategoryDataItems();
            //Generate the CAT_COMB_TUPLE table with the categories shown above
            code.append(generateSelectCategories(leavesCollSide,tableBaseName + stepCounter));
            //Filter on right side tuple.
            code.append(generateFilterWhere(filter,info));
            //Merge
            code.append(generateFilteredData(leavesCollSide, tableBaseName, stepCounter));
            //Create View to %RESULT_TABLE_NAME%_FILTERED
            code.append(ROLAPStepGenerationUtil.generateView("%RESULT_TABLE_NAME%" + "_FILTERED"+ stepCounter));

            //drop the previous temp table if there was one
            if (stepCounter > 1) {
                code.append(ROLAPStepGenerationUtil.generateDropTable("%RESULT_TABLE_NAME%" + "_FILTERED" + (stepCounter-1)));
            }

            stepCounter++;

        }
        return code.toString();
    }


    /**
     * Sql snippet about the row/column filter.
     * @param filter the Given filter.
     * @param info the ROLAP builder information.
     * Selects the rows of the _type_ of the filter's tuple, matching the tuple's category values and the measure condition.
     * @return generated sql
     */
    private static String generateFilterWhere(BusinessQueryDataBasedFilter filter, ROLAPBuilderInformation info) throws MetadataException, GenerationException {
        // The last item of the left expression is the measure being compared. The first element of
        // the right expression must be a StringExpression, or the cast fails.
        DataItem di = (DataItem)CollectionUtil.lastElement(filter.getLeftExpression());
        AxisTupleCriteria t = new AxisTupleCriteria(info, filter.getLeftExpression());
        List categoriesForEachTuple = t.getNonTotalCriteriaValues();
        int type = t.makeRowColumnType();

        // Produces "where _type_=<type>", then the tuple's category equalities, then "and
        // <measure><op><value> ;" and finally "quit;". This closes the statement that
        // generateSelectCategories opened.
        StringBuffer allCode = new StringBuffer("\n\twhere ");
        allCode.append("_type_=");
        allCode.append(type);

        //Add the category1 category2 onto the filter ( these produce a tuple)
        String strCodeEqualCategoryValues = ROLAPStepGenerationUtil.generateCategoriesEqualValues(t.getCategoriesWithNonTotalValueCriteria(), categoriesForEachTuple);
        allCode.append(strCodeEqualCategoryValues);

        allCode.append("\n\t\tand ");
        StringExpression value = (StringExpression)filter.getRightExpression().get(0);
        final String strCode = generateMeasureFilter(di, filter.getOperator(), value);
        allCode.append(strCode);
        allCode.append(";\n");
        allCode.append("quit;\n");
        return allCode.toString();
    }

    /**
     * Sql snippet about the subtotal filters.
     * @param di the category the filters apply to.
     * @param withRespectFromList A list of FilterItems; those filtering the given category add a measure condition to the where statement.
     * @param type the _type_ value of the rows to select.
     * @return generated sql
     */
    private static String generateFilterWhere(DataItem di, List withRespectFromList, int type) throws GenerationException {
        // If no filter in the list targets di, the clause is just "where _type_=<type>". If
        // several do, their conditions are joined with "and".
        StringBuffer allCode = new StringBuffer("\n\twhere ");
        allCode.append("_type_=");
        allCode.append(type);
        String strCode = generateFilterCodeForCategory(di, withRespectFromList);
        allCode.append(strCode);
        allCode.append(";\n");
        allCode.append("quit;\n");
        return allCode.toString();
    }

    /**
     * Always reads from AGGR_FILTERED_SUMMARY. The create statement ends without a semicolon so
     * that the caller can append a where clause.
     */
    private static String generateSelectCategories(List collSide,String outputViewOrTableName) {
        StringBuffer code = new StringBuffer();
        code.append("\nproc sql;\n");
        code.append("create table ");
        code.append(outputViewOrTableName);
        code.append(" as\n");
        code.append("\tselect distinct ");
        code.append(generateCategoryList(collSide));
        code.append("\n\tfrom ");
        code.append(AGGR_FILTERED_SUMMARY);
        return code.toString();

    }



    /**
     * Joins result set IDs with ", ": items A, B and C give "A, B, C". An empty list gives an
     * empty string.
     */
    private static String generateCategoryList(List collection) {
        StringBuffer buff = new StringBuffer();

        int counter = 1;
        for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
            DataItem dataItem = (DataItem)iterator.next();
            if (counter > 1) {
                buff.append(", ");
            }
            buff.append(dataItem.getResultSetID());
            counter++;
        }

        return buff.toString();

    }

    /**
     * Only filters whose getWhatToFilter() equals countKey contribute an "and" condition. Every
     * item must hold a DataBasedFilterExpression, or the cast fails. A left side that is not a
     * single DataItem throws only for a matching filter.
     */
    private static String generateFilterCodeForCategory(DataItem countKey, List withRespectFromList) throws GenerationException {
        StringBuffer code = new StringBuffer();
        for ( Iterator iter = withRespectFromList.iterator(); iter.hasNext(); ) {
            FilterItem item = (FilterItem)iter.next();
            DataBasedFilterExpression expr = (DataBasedFilterExpression)item.getExpression();
            DataItem countItem = (DataItem)expr.getWhatToFilter();
            ComparisonOperator comparisonOperator = expr.getComparisonOperator();
            if (countKey.equals(countItem)) {
                code.append("\n\t\tand ");
                List leftItems = expr.getLeftExpression();
                if (leftItems.size() == 1 && leftItems.get(0) instanceof DataItem) {
                    code.append(generateMeasureFilter((DataItem)leftItems.get(0),comparisonOperator, (StringExpression)expr.getRightExpression().get(0)));
                } else {
                    throw new GenerationException("The criteria " + leftItems.toString() + " in a ROLAP DataBasedFilterExpression filter is unsupported. Expected a single DataItem.");
                }

            }
        }
        return code.toString();
    }

    /**
     * No spaces are placed around the operator, and the right-hand text is inserted unquoted and
     * unchanged. For ID SALES, operator text ">" and value text "100", the result is "SALES>100 ".
     * The trailing space separates it from what follows.
     */
    private static String generateMeasureFilter(DataItem leftItem,ComparisonOperator comparisonOperator, StringExpression rightItem) throws GenerationException {
        StringBuffer allCode = new StringBuffer();

        String expressionText = null;
        try {
            expressionText = rightItem.getText();
        } catch (MetadataException me) {
            throw new GenerationException(me, IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.CouldNotGetTextFromStringExpression.txt"));
        }
        allCode.append(leftItem.getResultSetID());
        allCode.append(comparisonOperator.toString());
        allCode.append(expressionText);
        allCode.append(" ");
        return allCode.toString();
    }


    private static String generateFilteredData(List collSide, String tableBaseName, int step) throws GenerationException {
        // For step 2, the output is %RESULT_TABLE_NAME%_FILTERED2 and the matching table is
        // tableBaseName plus "2".
        return ROLAPStepGenerationUtil.generateFilteredData(collSide, "%RESULT_TABLE_NAME%" + "_FILTERED" + step, tableBaseName+step);
    }

}
