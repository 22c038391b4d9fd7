package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.TupleFilterMemberQualifier;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains methods that will generate MDX for a Business Query
 * tuple Filter step.
 */
public class BusinessQueryFilterTuple {

    /** Class variable of Log4j Logger */
    private final static Logger _logger = LogManager.getLogger(BusinessQueryFilterTuple.class);

    /**
     * Creates the part of the tuple filter expression that corresponds to the
     * simple tuple filter set.
     * 
     * @param model model
     * @param role role in model used in step
     * @param step simple tuple filter step
     * @param olapValues olap values for model
     * @return string containing tuple filter expression corresponding to the
     *         simple tuple filter set
     * @throws GenerationException GenerationException
     */
    public static String createSingleBusinessQueryFilterTupleExpression(
        final DataSelection model,
        final Role role,
        final BusinessQueryTupleFilter step,
        final OLAPValues olapValues) throws GenerationException {

        // memberQualifiers must not be null. When there are no member qualifiers and no measure,
        // the method returns null rather than an empty string.
        List<TupleFilterMemberQualifier> memberQualifiers = step.getMemberQualifiers();
        DataItem measure = step.getMeasuresQualifier();
        MDXVariable mdxVariable = null;
        if (memberQualifiers.isEmpty() && measure == null) {
            MDXGenerationUtil.applyDebugStatement(
                "There is nothing inside this BusinessQueryTupleFilter",
                BusinessQueryFilterTuple.class);
            return null;
        }

        StringBuilder temporaryQueryString = new StringBuilder();

        // Step0: We need to collect all member qualifiers to avoid possible
        // duplicate member qualifiers in the output MDX statements
        Map<String,String> tupleSyncResults = new HashMap<String,String>();
        // The map is keyed by data item ID, so a second qualifier on the same item overwrites the
        // first and the last one wins.
        for (TupleFilterMemberQualifier memberQualifier : memberQualifiers) {
            // Null qualifiers are skipped. A qualifier without a data item fails generation.
            if (memberQualifier != null) {
                DataItem item = memberQualifier.getMemberItem();
                if (item != null) {
                    try {
                        // Each member item maps to the text of its member expression. That text is
                        // emitted as a crossjoin argument.
                        tupleSyncResults.put(memberQualifier.getMemberItem().getID(),
                            memberQualifier.getMemberExpression().getText());
                    }
                    catch (InvalidIDException e) {
                        if (_logger.isEnabled(Level.ERROR)) {
                            _logger.error(memberQualifier.toString());
                        }
                        throw new GenerationException(e);
                    }
                    catch (MetadataException e) {
                        if (_logger.isEnabled(Level.ERROR)) {
                            _logger.error(memberQualifier.toString());
                        }
                        throw new GenerationException(e);
                    }
                } 
                else {
                    MessageFormatter formatter =
                        IQDataServicesResourceBundle.getMessageFormatter("BusinessQueryFilterTupleNoDataItem.txt");
                    throw new GenerationException(formatter);
                }
            }
        }

        // The measure is stored under its own ID with its MDX variable label. If a member
        // qualifier uses the same ID, the measure replaces that qualifier's text. A measure with
        // no MDX variable is an error.
        if (measure != null) {
            Object objectMDX = olapValues.getOLAPValue(measure, OLAPItemType.MDXVARIABLE);

            if (objectMDX == null) {
                MessageFormatter formatter =
                    IQDataServicesResourceBundle.getMessageFormatter("BusinessQueryFilterTupleNoMDXCreated.txt", measure.getIdentityString());
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(formatter);
                }
                throw new GenerationException(formatter);
            }

            mdxVariable = (MDXVariable)objectMDX;
            try {
                tupleSyncResults.put(measure.getID(), mdxVariable.getLabel());
            }
            catch (InvalidIDException e) {
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(measure.getIdentityString());
                }
                throw new GenerationException(e);
            }
        }

//        Substitute the following tuple into first parenthesis
//        { [Rep].[Rep].[Member],
//          CROSSJOIN(DESCENDANTS([Retail Store].[Retail Store].[USA]),
//                    DESCENDANTS([Season].[Season].[Summer]) ) },

        temporaryQueryString.append("     ").append("     ").append(MDXGenerationUtil.NEWLINE);

        temporaryQueryString.append("{");

        /*
         * The non-nested crossjoin is the default. Set the system property
         * below to false to generate the nested crossjoin instead.
         */
        boolean isUseNonNestedCJ =
            Boolean.valueOf(System.getProperty("SASQueryServices.useNonNestedCrossJoin", "true")).booleanValue();

        // The property is read on every call. Unset or "true" (case-insensitive) selects the flat
        // crossjoin; any other value selects the nested form.
        String crossjoin = "";
        if (isUseNonNestedCJ) {
            crossjoin = buildNonNestedCrossjoin(model, role, measure, tupleSyncResults);
        }
        else {
            crossjoin = buildNestedCrossjoin(model, role, measure, tupleSyncResults);
        }

        temporaryQueryString.append(crossjoin);
        // The returned text always starts with an indent and a newline and is wrapped in braces,
        // even when it holds a single argument.
        temporaryQueryString.append("     ").append("     ").append("     ").append("}");

        MDXGenerationUtil.applyDebugStatement("Filter Tuple: " + temporaryQueryString.toString(),
            BusinessQueryFilterTuple.class);

        // return the entire new expression
        return temporaryQueryString.toString();
    }

    /**
     * This method builds a nested crossjoin expression. The output MDX
     * looks like:
     * 
     * <code>
     * CROSSJOIN({[customer].[customer].[United States]},
     *      CROSSJOIN({[furniture].[furniture].[Sofas]},
     *                {[product].[product].[Hand walkers]}
     *     )
     * )
     * </code>
     * 
     * @param model model
     * @param role role used
     * @param measure measure used
     * @param tupleSyncResults map of tuple sync results
     * 
     * @return string containing part of the tuple filter expression
     * 
     * @throws GenerationException GenerationException
     */
    private static String buildNestedCrossjoin(DataSelection model, Role role, DataItem measure,
        Map<String, String> tupleSyncResults) throws GenerationException {
        
        // This is the number of map entries, used as a countdown of remaining arguments. Arguments
        // are emitted in the order of model.getResultItems(role), not in map order. Result items
        // with no map entry are skipped.
        int numberOfCrossjoin = tupleSyncResults.values().size();
        int crossjoinParen = 0;
        StringBuilder temporaryQueryString = new StringBuilder();
        try {
            Iterator<DataItem> it = model.getResultItems(role).iterator();
            while (it.hasNext()) {
                DataItem dataItem = it.next();
                String value = null;
                boolean isMeasure = false;

                if (measure != null && measure.getID().equals(dataItem.getID())) {
                    isMeasure = true;
                }

                // A non-measure item that has any steps is wrapped in DESCENDANTS. The measure is
                // never wrapped.
                boolean addDescendants = false;
                List<StepInterface> steps = dataItem.getSteps();
                if(steps.size() > 0) {
                    addDescendants = true;
                }
                value = tupleSyncResults.get(dataItem.getID());

                if (value != null) {
                    // build CROSSJOIN
                    // check number of CROSSJOINs
                    if (numberOfCrossjoin > 1) {
                       // Every argument except the last opens its own CROSSJOIN. Three entries
                       // give "CROSSJOIN( {a}, CROSSJOIN( {b}, {c} ) )": two opened and two
                       // closed.
                       temporaryQueryString.append(MDXGenerationUtil.NEWLINE).append("     ").append("CROSSJOIN( ");
                    }
                    if (isMeasure) {
                        temporaryQueryString.append("{").append(value).append("}");
                    } else {
                        if (addDescendants) {
                            temporaryQueryString.append("{DESCENDANTS(").append(value).append(")}");
                        } else {
                            temporaryQueryString.append("{").append(value).append("}");
                        }
                    }

                    // A comma and one pending closing parenthesis are added after every argument
                    // except the last.
                    numberOfCrossjoin = numberOfCrossjoin - 1;
                    if (numberOfCrossjoin > 0) {
                        crossjoinParen = crossjoinParen + 1;
                        temporaryQueryString.append(", ");
                    }
                }
            }
        }
        catch (MetadataException mdEx) {
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(model.getIdentityString());
            }
            throw new GenerationException(mdEx, mdEx.getLocalizedMessage());
        }

        // add closing parens
        for (int i = 0; i < crossjoinParen; i++) {
            // Closes one parenthesis for each CROSSJOIN opened above.
            temporaryQueryString.append(" )").append(MDXGenerationUtil.NEWLINE);
        }

        return temporaryQueryString.toString();
    }

    /**
     * This method builds a non-nested crossjoin expression. The output MDX
     * looks like:
     * 
     * <code>
     * CROSSJOIN({[customer].[customer].[United States]},
     *           {[furniture].[furniture].[Sofas]},
     *           {[product].[product].[Hand walkers]},
     *           3
     * )
     * </code>
     * 
     * @param model model
     * @param role role used
     * @param measure measure used
     * @param tupleSyncResults map of tuple sync results
     * 
     * @return string containing part of the tuple filter expression
     * 
     * @throws GenerationException GenerationException
     */
    private static String buildNonNestedCrossjoin(DataSelection model, Role role, DataItem measure,
        Map<String, String> tupleSyncResults) throws GenerationException {

        StringBuilder temporaryQueryString = new StringBuilder();
        // A single CROSSJOIN is opened only when there are two or more entries. A single entry is
        // returned as a bare braced set.
        int numberOfCrossjoin = tupleSyncResults.values().size();

        try {
            Iterator<DataItem> it = model.getResultItems(role).iterator();
            if (numberOfCrossjoin > 1) {
                temporaryQueryString.append(MDXGenerationUtil.NEWLINE).append("     ").append("CROSSJOIN( ");
            }

            while (it.hasNext()) {
                DataItem dataItem = it.next();
                String value = null;
                boolean isMeasure = false;

                if (measure != null && measure.getID().equals(dataItem.getID())) {
                    isMeasure = true;
                }

                // A non-measure item with any steps is wrapped in DESCENDANTS. The measure is
                // always a plain braced set.
                boolean addDescendants = false;
                List<StepInterface> steps = dataItem.getSteps();
                if(steps.size() > 0) {
                    addDescendants = true;
                }
                value = tupleSyncResults.get(dataItem.getID());

                if (value != null) {
                    // build CROSSJOIN argument
                    if (isMeasure) {
                        temporaryQueryString.append("{").append(value).append("}");
                    } else {
                        if (addDescendants) {
                            temporaryQueryString.append("{DESCENDANTS(").append(value).append(")}");
                        } else {
                            temporaryQueryString.append("{").append(value).append("}");
                        }
                    }
                    // Every argument is followed by ", ". The trailing separator is cut off after
                    // the loop.
                    temporaryQueryString.append(", ");
                    
                }
            }

            // Truncating at the last comma removes the ", " written after the final argument.
            int lastCommaIndex = temporaryQueryString.lastIndexOf(",");
            temporaryQueryString.setLength(lastCommaIndex);
            if (numberOfCrossjoin > 1) {
                // With three or more arguments, the count is appended as the final CROSSJOIN
                // argument. For example, 3 arguments give "CROSSJOIN( {a}, {b}, {c}, 3 )". Two
                // arguments get no count.
                if (numberOfCrossjoin > 2) {
                    temporaryQueryString.append(", ");
                    temporaryQueryString.append(numberOfCrossjoin);
                }

                temporaryQueryString.append(" )").append(MDXGenerationUtil.NEWLINE);
            }

        }
        catch (MetadataException mdEx) {
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(model.getIdentityString());
            }
            throw new GenerationException(mdEx, mdEx.getLocalizedMessage());
        }

        return temporaryQueryString.toString();
    }

    /**
     * This method merges each tuple created for a BusinessQueryFilterTupleElement
     * with other BusinessQueryFilterTupleElements to create the an expression
     * of the following form:
     * 
     * <code>
     * EXCEPT( {currentExpression}, { 
     * UNION( CROSSJOIN(DESCENDANTS([Retail Store].[Retail Store].[USA]),
     *                  DESCENDANTS([Season].[Season].[Summer]) ), ...)
     * UNION( tuple1, ...), tuple2, ...)})
     * </code>
     * 
     * @param currentExpression currentExpression
     * @param listOfBQTupleExpression list of BusinessQueryFilterTupleElement generated
     *        expressions
     * @param measures measures used
     * @param areMeasuresOnTop true if measures will appear last in the crossjoin
     * @return string containing all the individual tuples separated by UNION types they
     *         belong to
     * @throws GenerationException GenerationException
     */
    public static String mergeEachTupleExceptExpression(
        final String currentExpression,
        final List listOfBQTupleExpression,
        final String measures,                               
        final boolean areMeasuresOnTop) throws GenerationException {

        /**
         * Output:
         * 
         * EXCEPT( {currentExpression},
         * {
         * UNION( CROSSJOIN(DESCENDANTS([Retail Store].[Retail Store].[USA]),
         * DESCENDANTS([Season].[Season].[Summer]) ), ...)
         * UNION( tuple1, ...), tuple2, ...)
         * })
         */

        int numberOfUnions = listOfBQTupleExpression.size();
        int unionParen = 0;
        // An empty list leaves the current expression untouched and returns it without the EXCEPT
        // wrapper.
        if (numberOfUnions == 0) {
            return currentExpression;
        }
        StringBuilder returnBuffer = new StringBuilder();
        StringBuilder clause = new StringBuilder();

        // When measures are given, the current set is crossjoined with them. areMeasuresOnTop true
        // puts the measures second; false puts them first.
        if (measures != null) {
            clause.append(MDXGenerationUtil.NEWLINE).append("     ").append("CROSSJOIN").append("( ");
            if (!areMeasuresOnTop) {
                clause.append(measures).append(", ").append(MDXGenerationUtil.NEWLINE).append(currentExpression).append(" )");
            } else {
                clause.append(currentExpression).append(",").append(MDXGenerationUtil.NEWLINE).append(measures).append(" )");
            }

        } else {       
            clause.append(currentExpression);
        }

        Iterator it = listOfBQTupleExpression.iterator();
        // EXCEPT removes every tuple built from the filter elements from the (possibly
        // crossjoined) current set.
        returnBuffer.append("EXCEPT({").append(clause).append("}, ").append(MDXGenerationUtil.NEWLINE).append(" {");
        while (it.hasNext()) {
            // Every list element must be a String, or the cast fails.
            String singleExpression = (String)it.next();
            // UNIONs nest the same way as the nested crossjoin. Three expressions give "UNION(e1,
            // UNION(e2, e3 ) )", with two parentheses closed below.
            if (numberOfUnions > 1) {
                returnBuffer.append(MDXGenerationUtil.NEWLINE).append("UNION(");
            }
            returnBuffer.append(singleExpression).append(MDXGenerationUtil.NEWLINE);
            numberOfUnions = numberOfUnions - 1;
            if (numberOfUnions > 0) {
                unionParen = unionParen + 1;
                returnBuffer.append(", ");
            }
        }

        // add closing parens
        for (int i = 0; i < unionParen; i++) {
            returnBuffer.append(" )").append(MDXGenerationUtil.NEWLINE);
        }

        // add closing parens
        returnBuffer.append("}  ").append("     ").append(")");

        return returnBuffer.toString();
    }

}
