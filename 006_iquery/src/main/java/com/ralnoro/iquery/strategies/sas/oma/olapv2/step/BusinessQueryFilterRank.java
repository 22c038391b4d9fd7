package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains methods that will generate MDX for a Business Query Rank
 * Filter step
 * 
 */
public class BusinessQueryFilterRank {

    /** Class variable of Log4j Logger */
    private static final Logger _logger = LogManager
        .getLogger(BusinessQueryFilterRank.class);

    /**
     * This method generates the MDX needed for a Business Query Rank filter
     * step.
     * 
     * @param currentExpression the current MDX Query string reflecting all steps
     *        written so far
     * @param step step to generate MDX for
     * @param olapValues the olap values for the model
     * @param measureBeingRankedMDXVar MDX variables of the measures being ranked,
     *        keyed by data item label
     * @return string containing the filter expression added to the MDX
     *         expression
     * @throws GenerationException GenerationException
     */
    public static String getMDXExpression(
        String currentExpression,
        BusinessQueryRankFilter step,
        OLAPValues olapValues,
        Map measureBeingRankedMDXVar
        ) throws GenerationException {

        // Include-ties is only honoured for the Count rank type. Any other type combined with ties
        // logs an error and returns the input expression unchanged, so the step is skipped instead
        // of failing generation.
        if (step.isIncludeTies() && !step.getRankType().equalsIgnoreCase("Count")) {
            if (_logger.isEnabled(Level.ERROR)) {
                MessageFormatter formatter = IQDataServicesResourceBundle
                    .getMessageFormatter("RankFilterIncludeTiesError.txt");
                _logger.error(formatter);
            }
            return currentExpression;
        }

        // The finished text has the form "TopCount({<currentExpression>},
        // 5,[Measures].CURRENTMEMBER)", preceded by a newline and indent.
        StringBuilder MDXExpression = new StringBuilder();

        // Rank has been used to determine which members to keep:
        // "TOP 5 Groups by Revenue" translates to the following MDX:
        // ... TOPCOUNT([Orion Club gear].[Orion Club gear].members, 5,
        // ([Measures].[Revenue], [Time].CurrentMember))
        // "TOP 10% Groups by Revenue" translates to the following MDX:
        // ... TOPPERCENT([Orion Club gear].[Orion Club gear].members, 10,
        // ([Measures].[Revenue], [Time].CurrentMember))
        // "BOTTOM 5 Groups by Revenue" translates to the following MDX:
        // ... BOTTOMCOUNT([Orion Club gear].[Orion Club gear].members, 5,
        // ([Measures].[Revenue], [Time].CurrentMember))

        // example1 (use Measure Qualifier):
        // Top 10 [Orion Club gear] by [Revenue]
        // {TopCount({[Orion Club gear].[Orion Club gear].Members, 10,
        // ([Measures].[Revenue])})}

        // example2 (use Measure Qualifier and Hierarchy Qualifier):
        // Top 10 [Orion Club gear] by [Revenue] [Order Type]
        // {TopCount({[Orion Club gear].[Orion Club gear].Members}, 10,
        // ([Measures].[Revenue] , [Order Type].[Order Type].Members))}

        // example3 (use Measure Qualifier and Hierarchy Qualifier):
        // Top 20 [Product] by [Revenue] [Dimension]
        // {TopCount({[Product].[Product].Members} , 20, ([Measures].[Revenue]
        // , [Dimension].[Dimension].Members))}

        // prepare Rank Expression
        MDXExpression.append(MDXGenerationUtil.NEWLINE).append("     ");

        // rank order
        if (step.getRankOrder().equals("Top")) {
            // The order and type words are joined into the MDX function name, so Top + Count gives
            // TopCount and Bottom + Sum gives BottomSum. Both comparisons are case-sensitive.
            MDXExpression.append("Top");
        } else if (step.getRankOrder().equals("Bottom")) {
            MDXExpression.append("Bottom");
        } else {
            // An unknown rank order logs an error and returns the input unchanged, which drops
            // this step.
            if (_logger.isEnabled(Level.ERROR)) {
                MessageFormatter formatter = IQDataServicesResourceBundle
                    .getMessageFormatter("RankFilterRankOrderError.txt");
                _logger.error(formatter);
            }
            return currentExpression;
        }

        // The rank type must be exactly Count, Percent or Sum. Anything else skips the step in the
        // same way as an unknown order.
        if (step.getRankType().equals("Count")) {
            MDXExpression.append("Count").append("(");
        } else if (step.getRankType().equals("Percent")) {
            MDXExpression.append("Percent").append("(");
        } else if (step.getRankType().equals("Sum")) {
            MDXExpression.append("Sum").append("(");
        } else {
            if (_logger.isEnabled(Level.ERROR)) {
                MessageFormatter formatter = IQDataServicesResourceBundle
                    .getMessageFormatter("RankFilterRankTypeError.txt");
                _logger.error(formatter);
            }
            return currentExpression;
        }

        // The current set, wrapped in braces, becomes the first argument of the rank function.
        MDXExpression.append("{").append(currentExpression).append("}").append(", ");
        // Stays null when the step has no qualifier list. The two no-qualifier branches below
        // produce identical text for a null list and an empty list.
        List<String> byNames = null;

        List<Object> byRankQualifier = step.getRankQualifiers();
        if (byRankQualifier != null) {
            // List used to keep the byRankQualifier
            byNames = new ArrayList<>();
            String core;

            for (Object object : byRankQualifier) {
                if (object instanceof ExpressionInterface) {
                    core = MDXGenerationUtil.buildCoreExpression((ExpressionInterface) object, olapValues);

                    // For Bottom ranking only, a DataItem whose label is a key in
                    // measureBeingRankedMDXVar is replaced by the label of that MDX variable. A
                    // non-MDXVariable entry leaves the core expression in place.
                    if (step.getRankOrder().equalsIgnoreCase("Bottom") && object instanceof DataItem) {
                        String key = ((DataItem) object).getLabel();
                        if (measureBeingRankedMDXVar.containsKey(key)) {
                            Object obj = measureBeingRankedMDXVar.get(key);
                            if (obj instanceof MDXVariable) {
                                core = ((MDXVariable) obj).getLabel();
                            }
                        }
                    }

                    // Qualifiers that produce no core expression are silently left out, so byNames
                    // never holds null.
                    if (core != null) {
                        byNames.add(core); // add each rank qualifier into a
                                            // list
                    }
                    continue;
                } else {
                    // A single non-expression qualifier abandons the whole rank step. Everything
                    // built so far is discarded and the input is returned unchanged.
                    if (_logger.isEnabled(Level.ERROR)) {
                        _logger
                            .error("Item in Rank Qualifier list is not a expression interface object. ");
                    }
                    return currentExpression;
                }

            }
        }

        // add rank value to rank expression
        MDXExpression.append(step.getValue());

        // With no qualifiers, the current measure member is used as the ranking value.
        if (byNames == null) {// no rank qualifier
            MDXExpression.append(",[Measures].CURRENTMEMBER");

            if (step.isIncludeTies()) {
                MDXExpression.append(", TRUE");
            }
            MDXExpression.append(")");
            return MDXExpression.toString();
        }

        if (byNames.size() == 0) {// no rank qualifier
            MDXExpression.append(",[Measures].CURRENTMEMBER");
            if (step.isIncludeTies()) {
                MDXExpression.append(", TRUE");
            }
            MDXExpression.append(")");
            return MDXExpression.toString();
        }

        // A single qualifier is passed as the third argument without tuple parentheses.
        if (byNames.size() == 1) {// one rank qualifier

            String itemByNames = byNames.get(0);
            if (itemByNames != null) {
                MDXExpression.append(", ");
                MDXExpression.append(itemByNames);
            }

        } else {
            // several rank qualifiers are combined into one tuple
            StringBuilder RankNameBuf = new StringBuilder();
            int numOfRankNames = 0;

            // Several qualifiers are joined with ", " and wrapped in parentheses as one tuple,
            // e.g. "([Measures].[Revenue], [Order Type].[Order Type].Members)".
            for (int i = 0; i < byNames.size(); i++) {
                if (i == 0) {
                    MDXExpression.append(", ");
                }
                String rankName = byNames.get(i);
                if (rankName == null) {
                    i = byNames.size();
                } else {
                    if (i > 0) {
                        RankNameBuf.append(", ");
                    }
                    RankNameBuf.append(byNames.get(i));
                    numOfRankNames++;
                }

            }
            if (numOfRankNames > 1) {
                MDXExpression.append("(");
            }

            MDXExpression.append(RankNameBuf.toString());
            if (numOfRankNames > 1) {
                MDXExpression.append(")");
            }
        }

        // Reaching this point with ties set means the type is exactly Count. TRUE is appended as
        // the last argument of the function.
        if (step.isIncludeTies()) {// this is available Count only
            MDXExpression.append(", TRUE");
        }

        MDXExpression.append(")");
        return MDXExpression.toString();

    }

}
