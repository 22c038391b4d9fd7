/*
 * Builds an MDX filter fragment by appending to the incoming expression a parenthesized
 * comparison: the step's left-hand member names, its operator, then the first right-hand value.
 * getMDXExpression checks that both sides are non-empty. It writes each left item either as string
 * text or through buildCoreExpression, which uses getMeasureExpression to turn a measure, or a
 * measure-structured data item, into a measure name or a calculated-measure reference. The right
 * value is rendered by its type: string, constant, prompt answer read from the data selection, or
 * time measure. Metadata failures, failures from buildCoreExpression and unsupported value types
 * surface as GenerationException; the class keeps no state beyond its logger.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MDX expression corresponding to a data-based filter.
 *
*/
@Deprecated
public class DataBasedFilter
{

    /**
     * The component package for translation.
     */
    private static final String COMPONENT_PACKAGE = "com.ralnoro.iquery.generation.step.olap";

    /**
     * Logger for this class
     */
    private static final Logger _logger =
        LogManager.getLogger(DataBasedFilter.class);

    /**
     * Builds the MDX expression corresponding to a data-based filter.
     *
     * @param dataSelection The data selection supplying prompt values
     *
     * @param currentExpression The expression to which the filter is appended
     *
     * @param step The step from which the expression should be built
     *
     * @return The expression
     *
     * @throws GenerationException if an expression can not be built
     */
    public static String getMDXExpression(DataSelection dataSelection, String currentExpression, DataItemDataBasedFilter step)
                                   throws GenerationException
    {
        // The outer try turns any MetadataException raised while reading texts, resources or
        // structures into a GenerationException, so callers only handle one checked type.
        try
        {
            StringBuffer mdxExpression = new StringBuffer();
            List memberNames = step.getLeftExpression();
            List memberValues = step.getRightExpression();

            // Both sides are validated before anything is appended, so a failing step never yields
            // a half-built expression.
            if (memberNames.size() == 0)
            {
                MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter( "DataBasedFilterNoLeft.txt");
                throw new GenerationException(formatter);
            }

            if (memberValues.size() == 0)
            {
                MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter( "DataBasedFilterNoRight.txt");
                throw new GenerationException(formatter);
            }

            // The current expression is prefixed with no separator, so the caller must already
            // supply whatever function name or comma should precede the comparison.
            mdxExpression.append( currentExpression);
            mdxExpression.append("(");

            // member names
            if (memberNames.size() == 1)
            {
                // A single name is written bare, e.g. "X([Measures].[Sales] > 100)" if the
                // operator renders as ">" and the value is the constant 100.
                Object obj = memberNames.get(0);
                if (obj instanceof StringExpression)
                {
                    StringExpression memberName = (StringExpression) memberNames.get(0);
                    mdxExpression.append(memberName.getText());
                }
                else if (obj instanceof ExpressionInterface)
                {
                    ExpressionInterface expressionItem = (ExpressionInterface) memberNames.get(0);
                    String coreText = null;
                    try
                    {
                        coreText = buildCoreExpression(expressionItem);
                    }
                    catch (Exception e)
                    {
                        // Any exception from buildCoreExpression is wrapped, including the
                        // IllegalStateException that getMeasureExpression throws when a unique
                        // name can't be read.
                        throw new GenerationException(e);
                    }
                    mdxExpression.append(coreText);
                }
            }
            else
            {
                // Several names are written as a tuple, e.g. "X((a, b) > v)", with the extra
                // parentheses opened here and closed after the loop.
                mdxExpression.append("(");
                Iterator iterator = memberNames.iterator();
                while (iterator.hasNext())
                {
                    Object obj = iterator.next();

                    if (obj instanceof StringExpression)
                    {
                        StringExpression memberName = (StringExpression) obj;
                        mdxExpression.append(memberName.getText());
                    }
                    else if (obj instanceof ExpressionInterface)
                    {
                        ExpressionInterface expressionItem = (ExpressionInterface) obj;
                        String coreText = null;
                        try
                        {
                            coreText = buildCoreExpression(expressionItem);
                        }
                        catch (Exception e)
                        {
                            throw new GenerationException(e);
                        }
                        mdxExpression.append(coreText);
                    }

                    // The comma goes only between items, so the tuple never ends with a trailing
                    // separator.
                    if (iterator.hasNext())
                    {
                        mdxExpression.append(", ");
                    }
                }
                mdxExpression.append(")");
            }

            mdxExpression.append(" ");
            // The operator is written as its toString form, surrounded by single spaces.
            mdxExpression.append(step.getOperator().toString()); // operator
            mdxExpression.append(" ");

            // value
            // (only the first value of the step is used)

            // Case 1: String Expression

            ExpressionInterface value = (ExpressionInterface) memberValues.get(0);
            // A string value is used as its text unless it references data items; if the first
            // referenced data item has measure structure, the text is replaced by "[Measures].["
            // plus that item's expression string plus "]".
            if (value instanceof StringExpression)
            {
                StringExpression stringExpr = (StringExpression) value;
                String text = stringExpr.getText();

                // Only direct references are searched, and only the first returned data item
                // decides whether the text is replaced.
                List resources = value.getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY);
                if (resources.size() > 0)
                {
                    DataItem dataItem = (DataItem) resources.get(0);
                    StructureOfDataItem structure = dataItem.getStructure();
                    if (structure == StructureOfDataItem.STRUCTURE_MEASURE)
                    {
                        ExpressionInterface measureExpression = dataItem.getExpression();
                        String itemName = measureExpression.toString();

                        StringBuffer measureBuf = new StringBuffer();
                        measureBuf.append( "[Measures].[");
                        measureBuf.append( itemName);
                        measureBuf.append( "]");
                        text = measureBuf.toString();
                    }
                }

                // Whichever text was chosen is appended without quoting, so string values must
                // already be valid MDX.
                mdxExpression.append(text);
            }
            // Case 2: Constant Expression
            else if (value instanceof ConstantExpression)
            {
                // Constants are appended as their raw value, also without quoting.
                mdxExpression.append(((ConstantExpression) value).getValue());
            }
            // Case 3: Prompt. If there is a value, return it,
            // otherwise return the default value
            else if (value instanceof Prompt)
            {
                // A prompt value is looked up in the data selection's prompt values by the
                // prompt's definition; a missing entry raises PromptValueNotFoundException, which
                // is reported with its own message.
                PromptValuesInterface promptValues = dataSelection.getPromptValues();
                PromptDefinitionInterface promptDefinition = ((Prompt) value).getPromptDefinition();

                String promptValue = null;
                try
                {
                    Object promptObject = promptValues.getPromptValue(promptDefinition);

                    if ( null != promptObject)
                    {
                        promptValue = promptObject.toString();
                    }

                }
                catch ( PromptValueNotFoundException e)  // Report an appropriate exception
                {
                    throw new GenerationException( e,
                            IQDataServicesResourceBundle.getStringResource("DataBasedFilterCantGetParam.txt"));
                }

                // If there is no prompt value specified, use the default
                if (promptValue == null)
                {
                    // A prompt that resolves to null falls back to the definition's default value,
                    // which must therefore be non-null here.
                    promptValue = promptDefinition.getDefaultValue().toString();
                }

                mdxExpression.append(promptValue);
            }
            else if (value instanceof TimeExpressionMeasure)
            {
                // The cast requires the time expression measure to also be a DataItem; its label
                // is then referenced as a calculated measure with the same "&1" prefix used in
                // buildCoreExpression.
                DataItem dataItem = (DataItem)value;
                String label = dataItem.getLabel();
                mdxExpression.append( "[Measures].[&1");
                mdxExpression.append(label);
                mdxExpression.append("]");
            } else
            {
                // Any other value type is logged with its class name and stops generation.
                MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("DataBasedFilter.getMDXExpression.BadValueType.fmt.txt", value.getClass().getName());
                _logger.error(mft);
                throw new GenerationException(mft);
            }

            // Closes the parenthesis opened right after the current expression.
            mdxExpression.append(")");

            return mdxExpression.toString();
        }
        catch (MetadataException ex)
        {
            throw new GenerationException(ex);
        }
    }


    // Build the core expression from an ExpressionInterface item
    private static String buildCoreExpression(ExpressionInterface expression) throws Exception
    {
        // Resolves one left-hand item into MDX text in three cases: a bare measure, a data item
        // wrapping a measure, or a data item holding a calculation; anything else throws.
        StringBuffer coreExpression = new StringBuffer();


        // A bare measure is rendered as its unique name.
        if (expression instanceof Measure)
        {

            // First case - we do not have a data item expression - the whole item is a Measure
            String measure = getMeasureExpression( (Measure) expression);
            coreExpression.append(measure);

        }
        else if (expression instanceof DataItem)
        {

            DataItem dataItem = (DataItem) expression;
            // From here expression holds the data item's inner expression, while the structure
            // check below still inspects the data item itself.
            expression = dataItem.getExpression(); // we retrieve the measure inside the dataItem expression

            // The data item must be a measure
            StructureOfDataItem struct = dataItem.getStructure();
            // Only data items with measure structure are accepted, whichever inner expression they
            // hold.
            if (struct != StructureOfDataItem.STRUCTURE_MEASURE)
            {
                throw new Exception(IQDataServicesResourceBundle.getStringResource(
                        "DataItemDataBasedDataItemMustBeMeasure.txt"));
            }

            // Does it have a measure inside the dataItem expression?
            if (expression instanceof Measure)
            {

                // Second case - The measure is inside the data item expression
                String measure = getMeasureExpression( (Measure) expression);
                // A measure wrapped in a data item is rendered the same way as a bare one.
                coreExpression.append(measure);
            }//end-if second case
            else
            //third case - a calculation
            // Must be a string type - resource-aware expression, a non-resource aware string expression or a time expression measure
            if (expression instanceof ResourceAwareStringExpression || expression instanceof StringExpression || expression instanceof TimeExpressionMeasure)
            {
                // Case three: a calc - the item is referenced by its label as a calculated measure
                String label = dataItem.getLabel();

                // A calculated item has no physical measure name, so it is referenced through its
                // label, e.g. label "Margin" gives "[Measures].[&1Margin]".
                coreExpression.append("[Measures].[&1");
                coreExpression.append(label);
                coreExpression.append("]");
            //end - if handling a calculation
            }
            else throw new Exception(IQDataServicesResourceBundle.getStringResource(
                    "DataItemDataBasedBadStringTypeForDataItem.txt"));
        }
        else throw new Exception(IQDataServicesResourceBundle.getStringResource(
                "DataItemDataBasedBadTypeForDataItem.txt"));

        // The buffer holds exactly one of the three renderings.
        return coreExpression.toString();
    } // buildCoreExpression


    /**
     * Returns the measure's unique name; on a MetadataException it logs the error and throws
     * IllegalStateException rather than returning null, so callers never append a null name.
     */
    private static String getMeasureExpression(Measure measure)
    {
        StringBuffer buildExpression = new StringBuffer();
        String measureName = null;
        try
        {
            measureName = measure.getUniqueName();
        }
        catch (MetadataException e)
        {
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQDataServicesResourceBundle.getStringResource(
                        "MDXGenerationMeasureLevelNameException.txt"), e);
            }
            throw new IllegalStateException(e);
        }

        buildExpression.append(measureName);
        return buildExpression.toString();
    }

}
