/*
 * Generates SAS code that ranks summarised query results and keeps only the top rows, first for a
 * subtotal rank filter and then for a row/column rank filter. Each filter summarises the detail
 * table into a ranking summary table and selects the rows of one _TYPE_ level; row/column ranking
 * also tests category values. It then ranks those rows either by count or by running percentage of
 * a total. PROC RANK is used when ties are kept and PROC SQL with outobs otherwise. The ranked
 * rows are used to write filtered detail data and a view over it. All table names are written with
 * a placeholder token, which addCode swaps for real names only after the whole text is built.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.TemplateFormatter;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RankingStep
{

    /**
     * Placeholder for the detail table; every other table name below is this token followed by an
     * underscore, which is how addCode tells work tables apart from the detail table.
     */
    private final static String DETAIL_TABLE = "%RESULT_TABLE_NAME%";

    private final static String RANKING_SUMMARY = "%RESULT_TABLE_NAME%_RANKING_SUMMARY";

    private final static String TEMP_RANKING_SUMMARY = "%RESULT_TABLE_NAME%_RANKING_SUMMARY_TMP";

    private final static String RANKED = "%RESULT_TABLE_NAME%_RANKED";

    private final static String TOTAL = "%RESULT_TABLE_NAME%_TOTAL";

    /**
     * Rows are sorted by the measure, and each row's share of the total is added to a running sum.
     * The tables are qualified by aliases, since their names may carry a library.
     * Rows are output until the sum reaches {value}, and the row that crosses it is kept too. For
     * example, with value 0.25 and shares 0.1, 0.1, 0.1, three rows are kept.
     */
    private static String rankOnPercentageTemplate = "\nproc sql;\n"
            + "create table {summaryTmp} as\n"
            + "select S.*, \n"
            + "	S.{measure}/G.{measure} as pct\n"
            + "	from {RANKING_SUMMARY} S, {gt} G\n"
            + "	where {whereStatement}\n"
            + "	order by {measure}{desc};\n" + "quit;\n\n" + "data {RANKED};\n"
            + "set {summaryTmp};\n" + "	cummulativepct + pct;\n"
            + "	if(cummulativepct >= {value}) then\n" + "		do;\n"
            + "			output;\n" + "			stop;\n" + "		end;\n"
            + "	output;\n" + "run;\n";

    /**
     * PROC RANK with ties=low gives tied values the lowest of their ranks, so all of them pass
     * DII_R<={count}. For example, count 3 and descending values 10, 9, 9, 9, 8 get ranks 1, 2, 2,
     * 2, 5, and four rows are kept.
     */
    private static String rankCountTemplateWithTies = "\nPROC RANK{desc} data={RANKING_SUMMARY}{wheretype}\n"
            + "	out={RANKED}\n"
            + "	(where=(DII_R<={count})) ties=low;\n"
            + "	var {measure};\n" + "	ranks DII_R;\n" + "run;\n";

    /**
     * With outobs and an order by, PROC SQL stops after the first {count} sorted rows, so rows
     * tied at the cut-off may be dropped; the view form keeps every matching row unsorted.
     */
    private static String rankCountSQLTemplate = "\nproc sql{outobs};\n"
            + "create {table} {RANKED} as\n" + "	select *\n"
            + "	from {RANKING_SUMMARY}\n" + "	where {whereStatement}{orderBy};\n"
            + "quit;\n";

    /**
     * Either filter's code is empty when its filter is absent, so the result can be an empty
     * string. Metadata errors are rethrown as GenerationException with the same message.
     */
    public static String generate(RolapDataSelectionProcessor processor)
            throws GenerationException
    {

        StringBuffer sb = new StringBuffer();

        DataSelection dataSelection = processor.getDataSelection();
        ROLAPFilterAndRankExaminer examiner = new ROLAPFilterAndRankExaminer(
                dataSelection);
        ROLAPBuilderInformation info = new ROLAPBuilderInformation(
                dataSelection);

        try
        {
            // The subtotal rank filter is generated before the row/column rank filter
            sb.append(generateSubtotalRankFilter(processor, examiner, info));
            sb.append(generateRowColumnRankFilter(processor, examiner, info));
        }
        catch (MetadataException e)
        {
            throw new GenerationException(e, e.getMessage());
        }

        return sb.toString();
    }

    /**
     * Adds the ranking code of {@link #generate} with the work tables named after the query's
     * tables: the detail data is read from and replaced in detailTable, and the work tables are
     * named tempTableStem followed by their role (for example RANKING_SUMMARY).
     *
     * @param summaryFinalTable the final summary table, which later steps build from the ranked
     *        detail data; ranking does not read it
     */
    public static void addCode(List<SQLComponentAbstract> code, RolapDataSelectionProcessor processor,
            String detailTable, String summaryFinalTable, String tempTableStem)
            throws GenerationException
    {
        // The text still holds placeholder tokens at this point; an empty result adds no statement
        // to code.
        String text = generate(processor);
        if (text.length() > 0)
        {
            // One pass, since the names given may hold the token themselves
            Matcher matcher = Pattern.compile(Pattern.quote(DETAIL_TABLE) + "(_?)").matcher(text);
            StringBuffer named = new StringBuffer();
            while (matcher.find())
            {
                // quoteReplacement keeps any $ or backslash in the names literal instead of
                // reading them as group references.
                matcher.appendReplacement(named, Matcher.quoteReplacement(
                        matcher.group(1).length() > 0 ? tempTableStem : detailTable));
            }
            matcher.appendTail(named);
            SQLStatementFactory.addText(code, named);
        }
    }

    /**
     * Returns an empty string unless the examiner reports both a subtotal rank filter and its
     * category. Otherwise it ranks the summary rows at that category's _TYPE_ level and builds the
     * _FILTERED data from RANKED over the rank category.
     */
    private static String generateSubtotalRankFilter(
            RolapDataSelectionProcessor processor,
            ROLAPFilterAndRankExaminer examiner,
            ROLAPBuilderInformation info) throws GenerationException
    {

        StringBuffer sb = new StringBuffer();
        DataItemRankFilter subTotalRankFilter = examiner
                .getSubtotalRankFilter();
        DataItem rankCategory = examiner.getSubtotalRankCategory(null);

        if (rankCategory == null || subTotalRankFilter == null)
            return sb.toString();

        // Summarise data by categories
        String summaryTmp = TEMP_RANKING_SUMMARY;
        sb.append(AggregationSubStep.generate(processor, DETAIL_TABLE,
                summaryTmp, RANKING_SUMMARY));

        DataItem measure = examiner.getMeasureInRank();
        boolean descending = examiner.isSortDescending();
        // For a PERCENT filter this value is a percentage, which generateRankPctFilter turns into
        // a fraction.
        int count = subTotalRankFilter.getValue();

        List rankCategoryWrapper = new ArrayList();
        rankCategoryWrapper.add(rankCategory);
        // The _TYPE_ value of summary rows grouped by this one category, computed from a
        // single-item list; the where clause then ranks only those rows.
        int summaryValue = ROLAPStepGenerationUtil
                .getSumOfTotalTypeForCategories(rankCategoryWrapper, info);
        String wheretype = "_type_=" + summaryValue;

        // Generate the rank code
        if (subTotalRankFilter.getRankType() == DataItemRankFilter.COUNT)
        {
            if (subTotalRankFilter.isIncludeTies())
                sb.append(generateRankCountFilterWithTies(descending, count,
                        wheretype, measure, RANKING_SUMMARY));
            else
                sb.append(generateRankCountSQLsubStep(descending, count, false,
                        measure, RANKED, RANKING_SUMMARY, wheretype));
        }
        else if (subTotalRankFilter.getRankType() == DataItemRankFilter.PERCENT)
        {
            // The total table must exist before the percentage step, which joins it as the
            // denominator; here it holds the _type_=0 rows.
            sb.append(generateTotalTable(measure, "_type_=0"));
            sb.append(generateRankPctFilter(descending, count, measure,
                    wheretype));
        }
        else
            throw new GenerationException(
                    IQDataServicesResourceBundle
                            .getStringResource("RankingStep.UnsupportedRank.txt"));
        // Only RANKED is read from here on, so the summary table can be dropped before the
        // filtered data is built.
        sb.append(ROLAPStepGenerationUtil.generateDropTable(RANKING_SUMMARY));
        sb.append(ROLAPStepGenerationUtil.generateFilteredData(
                rankCategoryWrapper, DETAIL_TABLE + "_FILTERED", RANKED));
        sb.append(ROLAPStepGenerationUtil.generateView(DETAIL_TABLE + "_FILTERED"));

        return sb.toString();
    }

    /**
     * Works like the subtotal path, but the rows ranked are chosen by the rank qualifiers: a
     * _TYPE_ level plus equality tests on category values. Afterwards the detail data is filtered
     * on the categories of the other axis.
     */
    private static String generateRowColumnRankFilter(
            RolapDataSelectionProcessor processor,
            ROLAPFilterAndRankExaminer examiner,
            ROLAPBuilderInformation info) throws GenerationException,
            MetadataException
    {

        StringBuffer sb = new StringBuffer();
        BusinessQueryRankFilter rowColumnRankFilter = examiner
                .getRowColumnRankFilter();
        if (rowColumnRankFilter != null)
        {
            // Summarise data by categories
            String summaryTmp = TEMP_RANKING_SUMMARY;
            sb.append(AggregationSubStep.generate(processor, DETAIL_TABLE,
                    summaryTmp, RANKING_SUMMARY));
            int count = rowColumnRankFilter.getValue();
            DataItem measure = examiner.getMeasureInRank();
            boolean descending = examiner.isSortDescending();
            // Build the tuple criteria from the rank qualifiers
            AxisTupleCriteria tempSelection = new AxisTupleCriteria(info,
                    rowColumnRankFilter.getRankQualifiers());
            int summaryValue = tempSelection.makeRowColumnType();
            String categoryFilter = ROLAPStepGenerationUtil
                    .generateCategoriesEqualValues(tempSelection
                            .getCategoriesWithNonTotalValueCriteria(),
                            tempSelection.getNonTotalCriteriaValues());
            // wheretype is fixed here from the qualifiers' _TYPE_ value, before summaryValue is
            // reassigned for the percentage total below, so the ranked rows and the total rows can
            // be at different levels.
            String wheretype = "_type_=" + summaryValue + categoryFilter;

            // Generate the rank code
            if ("Count".equals(rowColumnRankFilter.getRankType()))
            {
                if (rowColumnRankFilter.isIncludeTies())
                    sb.append(generateRankCountFilterWithTies(descending,
                            count, wheretype, measure, RANKING_SUMMARY));
                else
                    sb.append(generateRankCountSQLsubStep(descending, count,
                            false, measure, RANKED, RANKING_SUMMARY, wheretype));
            }
            else if ("Percent".equals(rowColumnRankFilter.getRankType()))
            {
                // The total uses the _TYPE_ of only the categories with non-total criteria, with
                // the same category tests, so shares are taken of a total at that level rather
                // than at the ranked rows' level.
                summaryValue = ROLAPStepGenerationUtil
                        .getSumOfTotalTypeForCategories(
                                tempSelection
                                        .getCategoriesWithNonTotalValueCriteria(),
                                info);
                sb.append(generateTotalTable(measure, "_type_=" + summaryValue
                        + categoryFilter));
                sb.append(generateRankPctFilter(descending, count, measure,
                        wheretype));
            }
            else
                throw new GenerationException(
                        IQDataServicesResourceBundle
                                .getStringResource("RankingStep.UnsupportedRank.txt"));
            // Filter on the categories of the axis that is not ranked
            sb.append(ROLAPStepGenerationUtil.generateFilteredData(info
                    .getCategoriesOnTheOtherAxis(measure),
                    DETAIL_TABLE + "_FILTERED", RANKED));
            // Drop the previous tables
            if (rowColumnRankFilter.isIncludeTies())
                sb.append(ROLAPStepGenerationUtil.generateDropViewsAndTables(new String[] { "view",
                        TEMP_RANKING_SUMMARY, "table", RANKING_SUMMARY }));
            else
                sb.append(ROLAPStepGenerationUtil.generateDropTable(RANKING_SUMMARY));
            // Recreate the view on the filtered data
            sb.append(ROLAPStepGenerationUtil.generateView(DETAIL_TABLE + "_FILTERED"));
        }
        return sb.toString();
    }

    /**
     * Both callers pass isSql false, which writes a table limited to count rows in measure order.
     * For example, count 5, descending and measure SALES give outobs=5 and order by SALES desc.
     * isSql true writes a view instead.
     */
    private static String generateRankCountSQLsubStep(boolean descending,
            int count, boolean isSql, DataItem measure, String ranked,
            String temp, String wheretype)
    {
        StringBuffer sb = new StringBuffer();
        Map values = new HashMap();
        values.put("RANKED", ranked);
        values.put("RANKING_SUMMARY", temp);
        values.put("whereStatement", wheretype);
        values.put("measure", measure.getResultSetID());

        String orderBy = "";
        if (!isSql)
        {
            orderBy = "\n	order by " + measure.getResultSetID();
            if (descending)
                orderBy += " desc";
            values.put("table", "table");
            values.put("outobs", " outobs=" + count);
        }
        else
        {
            values.put("table", "view");
            values.put("outobs", "");
        }
        values.put("orderBy", orderBy);
        sb.append(TemplateFormatter.format(rankCountSQLTemplate, values));
        return sb.toString();
    }

    /**
     * Only rows matching wheretype are read, through a where= data set option on the input. The
     * rank goes into DII_R and the output always goes to RANKED.
     */
    private static String generateRankCountFilterWithTies(boolean descending,
            int count, String wheretype, DataItem measure, String ranking_summary)
    {
        StringBuffer sb = new StringBuffer();
        Map rankingTemplates = new HashMap();
        rankingTemplates.put("RANKING_SUMMARY", ranking_summary);
        if (descending)
            rankingTemplates.put("desc", " DESCENDING");
        else
            rankingTemplates.put("desc", "");
        rankingTemplates.put("wheretype", "\n	(where=(" + wheretype + "))");
        rankingTemplates.put("RANKED", RANKED);
        rankingTemplates.put("count", Integer.toString(count));
        rankingTemplates.put("measure", measure.getResultSetID());
        sb.append(TemplateFormatter.format(rankCountTemplateWithTies,
                rankingTemplates));
        return sb.toString();
    }

    private static String generateRankPctFilter(boolean descending, int count,
            DataItem measure, String wheretype)
    {
        StringBuffer sb = new StringBuffer();
        Map rankingTemplates = new HashMap();
        rankingTemplates.put("RANKING_SUMMARY", RANKING_SUMMARY);
        rankingTemplates.put("summaryTmp", TEMP_RANKING_SUMMARY);
        rankingTemplates.put("measure", measure.getResultSetID());
        rankingTemplates.put("gt", TOTAL);
        rankingTemplates.put("whereStatement", wheretype);
        rankingTemplates.put("RANKED", RANKED);
        // The double cast avoids integer division: 25 gives 0.25, while 25/100 in int arithmetic
        // would give 0 and keep just one row.
        rankingTemplates.put("value", Double.toString(count / (double) 100));
        if (descending)
            rankingTemplates.put("desc", " desc");
        else
            rankingTemplates.put("desc", "");
        sb.append(TemplateFormatter.format(rankOnPercentageTemplate,
                rankingTemplates));
        return sb.toString();
    }

    /**
     * Creates TOTAL with only the measure column from the summary rows matching wheretype. The
     * percentage template joins every summary row to every TOTAL row, so the condition should
     * match one row; more rows would repeat each summary row.
     */
    private static String generateTotalTable(DataItem measure, String wheretype)
    {

        StringBuffer sb = new StringBuffer();
        sb.append("\nproc sql;");
        sb.append("\n	create table ");
        sb.append(TOTAL);
        sb.append(" as");
        sb.append("\n	select " + measure.getResultSetID());
        sb.append("\n	from ");
        sb.append(RANKING_SUMMARY);
        sb.append("\n	where ");
        sb.append(wheretype);
        sb.append(";\nquit;\n");
        return sb.toString();
    }
}
