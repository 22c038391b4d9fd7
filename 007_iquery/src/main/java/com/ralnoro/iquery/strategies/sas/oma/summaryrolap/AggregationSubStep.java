package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.builder.DisabledTotalsBuilder;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPExpression;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This step contains Sql which represents the concept of aggregation to the GRAND TOTAL level.
 *
 */
public class AggregationSubStep {

    /**
     * Generates the code needed for Aggregating the specified source result set to the given summary view/table name.
     * The aggregation depends on the leaf level data items. Once that work is done it consolidates the summary into the final view/table.
     * Finally it deletes the summary view/table name.
     * @param dataSelectionProcessor Has the references to the leaf hierarchy/Expression Map.
     * @param summarizedSourceResultSet An actual table or a view containing only the leaf level data items.
     * @param summaryViewOrTable The summarized data set before the consolidation
     * @param finalViewOrTableName The final consolidation summarized data set
     * @return Sql.
     */
    public static String generate (
        RolapDataSelectionProcessor dataSelectionProcessor,
        String summarizedSourceResultSet,
        String summaryViewOrTable,
        String finalViewOrTableName)
        throws GenerationException
    {
        return generate(dataSelectionProcessor, summarizedSourceResultSet, summaryViewOrTable, finalViewOrTableName, true);
    }

    /**
     * Adds the code of {@link #generate} to the code list.
     * @param ignoreDisabledTotals if false, the measures whose totals are disabled get no value in
     *        the total rows (the rows whose _TYPE_ is below that of the full crossing)
     */
    public static void addCode (
        List<SQLComponentAbstract> code,
        RolapDataSelectionProcessor dataSelectionProcessor,
        String summarizedSourceResultSet,
        String summaryViewOrTable,
        String finalViewOrTableName,
        boolean ignoreDisabledTotals)
        throws GenerationException
    {
        SQLStatementFactory.addText(code, generate(dataSelectionProcessor, summarizedSourceResultSet,
            summaryViewOrTable, finalViewOrTableName, ignoreDisabledTotals));
    }

    private static String generate (
        RolapDataSelectionProcessor dataSelectionProcessor,
        String summarizedSourceResultSet,
        String summaryViewOrTable,
        String finalViewOrTableName,
        boolean ignoreDisabledTotals)
        throws GenerationException
    {
        // The order is fixed: the consolidation reads summaryViewOrTable, so that table must be
        // created first and dropped only after the consolidation.
        StringBuffer allCode = new StringBuffer();

        //generates aggregation/summary information.
        allCode.append(generateAggregation( dataSelectionProcessor, summarizedSourceResultSet,summaryViewOrTable));

        //Generates the consolidation of the type variable.
        allCode.append(generateConsolidationCode(dataSelectionProcessor, summaryViewOrTable, finalViewOrTableName, ignoreDisabledTotals));

        //generates table deletion code.
        allCode.append(generateDropTableCode(summaryViewOrTable));

        return allCode.toString();
    }
    /**
     * Generates the aggregation ( summary ) code on the specified Source Result Set and sends it to the summary view/ table name.
     * @param dataSelectionProcessor Has the references to the leaf hierarchy/Expression Map.
     * @param summarizedSourceResultSet An actual table or a view containing only the leaf level data items.
     * @param summaryViewOrTable The summarized data set before the consolidation
     * @return sql ( PROC SUMMARY code)
     */
    private static String generateAggregation(
        RolapDataSelectionProcessor dataSelectionProcessor,
        String summarizedSourceResultSet,
        String summaryViewOrTable)
    throws GenerationException {
        // Aggregation is built from the leaf-level data selection. The consolidation below uses
        // the merged data selection instead, so the two may list different items.
        DataSelection leafLevelSelection = dataSelectionProcessor.getLeafDataItemsDataSelection();
        ROLAPBuilderInformation info = new ROLAPBuilderInformation(leafLevelSelection);
        ProcSummaryROLAPStatement summary = new ProcSummaryROLAPStatement(leafLevelSelection, info, summarizedSourceResultSet, summaryViewOrTable);
        summary.prepareSQL();
        return summary.writeSQL();
    }

    /**
     * Generates the consolidation code for the type variable.
     * @param processor Has the Data Selection
     * @param summaryViewOrTable The summarized data set before the consolidation
     * @param finalViewOrTableName The final consolidation summarized data set
     * @return Consolidation Sql
     */
    private static String generateConsolidationCode(
        RolapDataSelectionProcessor processor,
        String summaryViewOrTable,
        String finalViewOrTableName,
        boolean ignoreDisabledTotals)
    throws GenerationException {
        DataSelection merged = processor.getDataSelection();
        ROLAPBuilderInformation info = new ROLAPBuilderInformation(merged);
        StringBuffer code = new StringBuffer();
        // Produces "create table <final> as SELECT <categories>, _TYPE_, <measures> FROM <summary>
        // ;quit;".
        code.append("\nPROC SQL;");

        code.append("create table ");
        code.append(finalViewOrTableName);
        code.append(" as");
        code.append("\nSELECT");

        //The consolidation selects the categories, the _type_ variable and all the measures
        String[] ids = info.getCategoryIds();
        // Each category ID is followed by a comma because _TYPE_ always follows. For IDs A and B,
        // this gives "A,", "B,", "_TYPE_,".
        for (int i = 0; i < ids.length; i++) {
            code.append("\n\t");
            code.append(ids[i]);
            code.append(",");
        }
        code.append("\n\t_TYPE_,");

        code.append(generateConsolidatedMeasureColumns(processor, info, ignoreDisabledTotals));
        code.append("\nFROM ");
        code.append(summaryViewOrTable);
        code.append("\n;quit;");

        return code.toString();

    }

    /**
     * Generates the measure columns of the consolidation. Post-aggregation calculated measures are written as
     * their expressions, other measures as their column names; fraction of total items are left out.
     * @param processor
     * @param info
     * @return the measure column list
     * @throws GenerationException
     */
    private static String generateConsolidatedMeasureColumns(
        RolapDataSelectionProcessor processor,
        ROLAPBuilderInformation info,
        boolean ignoreDisabledTotals)
    throws GenerationException {
        //For each measure that is not a fraction of total item:
        Collection filteredDataItems = CollectionUtil.filter(info.getMeasureItems(), new Predicate() {
            public boolean evaluate(Object object) {
                return ! FractionOfTotalUtil.isFractionOfTotalItem((DataItem)object);
            }
        });
        StringBuffer code = new StringBuffer();
        //Make the SQL:
        Map itemMap = processor.getDataItemLeavesMap();  //leaves of each measure, by result set id
        for (Iterator iter = filteredDataItems.iterator(); iter.hasNext(); ) {
            DataItem measure = (DataItem)iter.next();
            code.append("\n\t");

            boolean isPostAggCalculatedMeasure = RolapDataSelectionProcessor.isPostAggregationCalculated(measure);

            //generate formula or just a column name.
            if (isPostAggCalculatedMeasure) {
                // Looks up the leaf names of this measure by its result set ID; these are passed
                // to the expression generator.
                Map nameMap =  (Map)itemMap.get(measure.getResultSetID());
                // A new expression generator is configured for each post-aggregation calculated
                // measure.
                SQLSASROLAPExpression factory = new SQLSASROLAPExpression();
                factory.setDataSelectionProcessor(processor);
                factory.setDataSelection(processor.getDataSelection());
                factory.setJoinGenerator(processor.getJoinGenerator());
                factory.setSQLFactory(new SQLSASROLAPViewFactory(processor.getDataSelection()));
                code.append(factory._generateExpressionSQL(measure, SQLComponentAbstract.EXP_GEN_DECLARATION, nameMap));
            } else if (!ignoreDisabledTotals
                && DisabledTotalsBuilder.isDisabledTotaling(processor.getDataSelection(), measure, TotalingType.AXISTOTAL)) {
                // a measure whose totals are disabled keeps its value in the cells only
                code.append("CASE WHEN _TYPE_ = ").append(info.getMaxTotalTypes()).append(" THEN ")
                    .append(measure.getResultSetID()).append(" ELSE . END AS ").append(measure.getResultSetID());
            } else {
                code.append(measure.getResultSetID());
            }

            //and add in the comma if it is not the last item
            if (iter.hasNext()) {
                code.append(",");
            } else {
                code.append(" ");
            }
        }

        return code.toString();
    }

    /**
     * A drop table statement sql
     * @param viewOrTableName The table this Drop table refers to
     * @return sql
     */
    private static String generateDropTableCode(String viewOrTableName) {
        StringBuffer code = new StringBuffer();
        code.append("\n\nproc sql;\n");
        code.append("\tdrop table ");
        code.append(viewOrTableName);
        code.append(";");
        code.append("\nquit;\n");
        return code.toString();
    }

}
