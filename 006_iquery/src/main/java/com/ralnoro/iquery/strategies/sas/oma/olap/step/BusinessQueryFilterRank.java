package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Measure;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MDX expression corresponding to a Business Query filter rank
 *
 */
@Deprecated
public class BusinessQueryFilterRank {

    /**
     * The component package for translation.
     */
    private static final String COMPONENT_PACKAGE = "com.ralnoro.iquery.generation.step.olap";

    /**
     * Logger for this class
     */
    private static final Logger _logger = LogManager.getLogger(BusinessQueryFilterRank.class);

    public static String getMDXExpression(String currentExpression, BusinessQueryRankFilter step) {
        // Check that if include ties is true, that it is only being done on top/bottom-count
        if (step.isIncludeTies() && !step.getRankType().equalsIgnoreCase("Count")) {
            if (_logger.isEnabled(Level.ERROR)) {
                String includeTiesError = IQDataServicesResourceBundle.getStringResource("RankFilterIncludeTiesError.txt");
                _logger.error(includeTiesError);
            }
            return currentExpression; // return the current expression without modification
        }
        StringBuffer mdxExpression = new StringBuffer();

        // Build the front half ----------------------------------------------------
        // rank order will be: Top or Bottom
        if (step.getRankOrder().equals("Top")) {
            mdxExpression.append("Top");
        } else if (step.getRankOrder().equals("Bottom")) {
            mdxExpression.append("Bottom");
        } else {
            // Unrecognized rank order, print error and return
            if (_logger.isEnabled(Level.ERROR)) {
                String rankOrderError = IQDataServicesResourceBundle.getStringResource("RankFilterRankOrderError.txt");
                _logger.error(rankOrderError);
            }
            return currentExpression; // return the current expression without modification
        }

        // rank type will be: count or percent or sum
        if (step.getRankType().equals("Count")) {
            mdxExpression.append("Count(");
        } else if (step.getRankType().equals("Percent")) {
            mdxExpression.append("Percent(");
        } else if (step.getRankType().equals("Sum")) {
            mdxExpression.append("Sum(");
        } else {
            // Unrecognized rank type, print error and return
            if (_logger.isEnabled(Level.ERROR)) {
                String rankTypeError = IQDataServicesResourceBundle.getStringResource("RankFilterRankTypeError.txt");
                _logger.error(rankTypeError);
            }
            return currentExpression; // return the current expression without modification
        }

        // Add the left expression's current expression
        mdxExpression.append("{");
        mdxExpression.append(currentExpression);
        mdxExpression.append("}");

        // separate the current expression with comma
        mdxExpression.append(", ");

        // Set up the 'by' names to be added after the value
        List byNames = null;
        List rankQualifiers = step.getRankQualifiers();
        if (rankQualifiers != null) {
            byNames = new ArrayList();

            // Rank qualifiers are either string expressions or other expressions
            for (int i = 0; i < rankQualifiers.size(); i++) {
                Object obj = rankQualifiers.get(i);

                if (obj instanceof StringExpression) {
                    StringExpression stringExpr = (StringExpression) obj;

                    String text = null;
                    try {
                        text = stringExpr.getText();
                    } catch (MetadataException e) {
                        if (_logger.isEnabled(Level.ERROR)) {
                            _logger.error(e.getMessage(), e);
                        }
                    }

                    if (text != null) {
                        byNames.add(text);
                    }

                } else if (obj instanceof ExpressionInterface) // expression
                {
                    ExpressionInterface expressionItem = (ExpressionInterface) obj;
                    String coreText = null;
                    try {
                        coreText = buildCoreExpression(expressionItem);

                    } catch (Exception e) {
                        // unsupported qualifiers are logged and skipped
                        if (_logger.isEnabled(Level.ERROR)) {
                            _logger.error(e.getMessage(), e);
                        }
                    }

                    if (coreText != null) {
                        byNames.add(coreText);
                    }
                }
            }
        }

        // Add the value
        mdxExpression.append(step.getValue());

        // We create the other half of the mdx expression here
        if (byNames == null) {
            if (step.isIncludeTies()) {
                mdxExpression.append(", TRUE");
            }
            mdxExpression.append(")"); // this wraps up the whole thing
            return mdxExpression.toString();
        }

        if (byNames.size() == 1) {
            String itemByNames = byNames.get(0).toString();
            // Only add the by names if they're not null
            if (itemByNames != null) {
                mdxExpression.append(", ");
                mdxExpression.append(itemByNames);
            }
        } else // not exactly 1 byname
        {
            // put parentheses around the names list

            StringBuffer rankNamesBuf = new StringBuffer();
            int numOfRankNames = 0;
            for (int i = 0; i < byNames.size(); i++) {
                if (i == 0) {
                    mdxExpression.append(", ");
                }

                String rankName = (String) byNames.get(i);
                // stop at the first null name
                if (rankName == null) {
                    i = byNames.size(); // leave the loop
                } else {
                    // add commas
                    if (i > 0) {
                        rankNamesBuf.append(", "); // separate names with comma
                    }

                    rankNamesBuf.append((String) byNames.get(i));
                    numOfRankNames++;
                }
            }

            // Add ( and ) when more than one name was added
            if (numOfRankNames > 1) {
                mdxExpression.append("(");
            }

            mdxExpression.append(rankNamesBuf.toString());

            if (numOfRankNames > 1) {
                mdxExpression.append(")");
            }
        }//else - not exactly one by

        if (step.isIncludeTies()) {
            mdxExpression.append(", TRUE");
        }

        mdxExpression.append(")"); // this wraps up the whole thing

        return mdxExpression.toString();
    }

    // Build the core expression from an ExpressionInterface item
    private static String buildCoreExpression(ExpressionInterface expression) throws Exception {
        StringBuffer coreExpression = new StringBuffer();

        if (expression instanceof Measure) {

            // First case - we do not have a data item expression - the whole item is a Measure
            String measure = getMeasureExpression((Measure) expression);
            if (measure == null) {
                return null;
            }
            coreExpression.append(measure);

        } else if (expression instanceof DataItem) {

            DataItem dataItem = (DataItem) expression;
            expression = dataItem.getExpression(); // we retrieve the measure inside the dataItem expression

            // The data item must be a measure
            StructureOfDataItem struct = dataItem.getStructure();
            if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
                throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedDataItemMustBeMeasure.txt"));
            }

            // Does it have a measure inside the dataItem expression?
            if (expression instanceof Measure) {

                // Second case - The measure is inside the data item expression
                String measure = getMeasureExpression((Measure) expression);
                if (measure == null) {
                    return null;
                }
                coreExpression.append(measure);
            } else //third case - a calculation
            // Must be a string type - resource-aware expression, a non-resource aware string expression or a time expression measure
            if (expression instanceof ResourceAwareStringExpression || expression instanceof StringExpression || expression instanceof TimeExpressionMeasure) {
                // Case three: a calc - the item is referenced by its label as a calculated measure
                String label = dataItem.getLabel();

                coreExpression.append("[Measures].[&1");
                coreExpression.append(label);
                coreExpression.append("]");
            } else {
                throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadStringTypeForDataItem.txt"));
            }
        } else {
            throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadTypeForDataItem.txt"));
        }

        return coreExpression.toString();
    }

    private static String getMeasureExpression(Measure measure) {
        StringBuffer buildExpression = new StringBuffer();
        String measureName = null;
        try {
            measureName = measure.getUniqueName();
        } catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"), e);
            }
            return null;
        }

        buildExpression.append(measureName);
        return buildExpression.toString();
    }//getMeasureExpression
}
