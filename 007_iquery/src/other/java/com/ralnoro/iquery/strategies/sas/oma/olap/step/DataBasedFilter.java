/*
 * Builds an MDX call of the form functionName(left operator right) from a data-item data-based
 * filter. The function name comes from the caller. getMDXExpression writes the parts in order into
 * one buffer. It passes non-string left items to buildCoreExpression, which accepts only measures
 * and uses getMeasureExpression for unique names. Only the first right-hand item is used: a
 * string, which may be rewritten as a measure reference, a constant, or a prompt value read from
 * the selection's entity. A static DataItem class, loaded once by classForName, drives the
 * resource lookup on string right-hand sides.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.util.Logger;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

public class DataBasedFilter {

    /**
     * Returns the MDX text. For example, functionName "TopCount", a left DataItem measure with
     * unique name U, operator ">" and constant 5 give "TopCount(U > 5)". Any failure, including
     * bad input types, surfaces as a GenerationException.
     */
    public static String getMDXExpression(
        DataSelection dataSelection,
        String functionName,
        DataItemDataBasedFilter dataBasedFilter
    )
        throws GenerationException {

        try {
            final String LOG_SRC = "com.ralnoro.iquery.generation.step.olap";

            StringBuffer expression = new StringBuffer();

            List leftExpressions = dataBasedFilter.getLeftExpression();
            List rightExpressions = dataBasedFilter.getRightExpression();

            // An empty left or right list is rejected before any text is built.
            if (leftExpressions.size() == 0) {
                throw new GenerationException(
                    IQDataServicesResourceBundle.getStringResource("DataBasedFilterNoLeft.txt")
                );
            }

            if (rightExpressions.size() == 0) {
                throw new GenerationException(
                    IQDataServicesResourceBundle.getStringResource("DataBasedFilterNoRight.txt")
                );
            }

            // The function name is written unchanged and directly followed by the opening
            // parenthesis. Nothing separates it from the left expression.
            expression.append(functionName);
            expression.append("(");

            // Several left items are joined with ", " inside an extra pair of parentheses, for
            // example "(a, b)". A single item is written without them.
            if (leftExpressions.size()!=1)
            {
                expression.append("(");
                Iterator iLeft = leftExpressions.iterator();
                while(iLeft.hasNext())
                {
                    Object oLeft = iLeft.next();
                    // String expressions are copied verbatim. Other expressions go through
                    // buildCoreExpression, and its exception is rewrapped with only its message.
                    // Items that are neither add no text, but the separator check still follows.
                    if (oLeft instanceof StringExpression)
                    {
                        expression.append(((StringExpression)oLeft).getText());
                    }
                    else
                    if (oLeft instanceof ExpressionInterface)
                    {
                        ExpressionInterface eLeft = (ExpressionInterface)oLeft;
                        String sLeft = null;
                        try {
                            sLeft = buildCoreExpression( eLeft );
                        }
                        catch (Exception eBadExpression)
                        {
                            throw new GenerationException(eBadExpression.getMessage());
                        }
                        expression.append(sLeft);
                    }
                    if (iLeft.hasNext()) {
                        expression.append(", ");
                    }
                }
                expression.append(")");
            }
            else
            {
                // Single-item left side, with the same dispatch as the loop.
                Object oLeft = leftExpressions.get(0);
                if (oLeft instanceof StringExpression)
                {
                    expression.append(((StringExpression)leftExpressions.get(0)).getText());
                }
                else
                if (oLeft instanceof ExpressionInterface)
                {
                    ExpressionInterface eLeft = (ExpressionInterface)leftExpressions.get(0);
                    String sLeft = null;
                    try {
                        sLeft = buildCoreExpression( eLeft );
                    }
                    catch (Exception eBadExpression)
                    {
                        throw new GenerationException(eBadExpression.getMessage());
                    }
                    expression.append(sLeft);
                }
            }

            // Writes the operator's toString value with one space on each side.
            expression.append(" ");
            expression.append(dataBasedFilter.getOperator().toString());
            expression.append(" ");

            // Only the first right-hand entry is used. The cast requires it to implement
            // ExpressionInterface.
            ExpressionInterface expressionRight = (ExpressionInterface)rightExpressions.get(0);

            if (expressionRight
                instanceof StringExpression) {
                String stringRight = ((StringExpression) expressionRight).getText();


                {
                    // Check if the string right is a measure

                    // Get data definitions; only the first one is considered
                    List dataItems = expressionRight.getResources(dataItemClass==null? (dataItemClass = classForName("com.ralnoro.iquery.metadata.business.DataItem")): dataItemClass,0);
                    // With no DataItem resources, or a first resource that is not a measure, the
                    // original string text is kept.
                    if (dataItems.size()>0)
                    {
                        // Found any
                        DataItem dataItem = (DataItem)dataItems.get(0);
                        // If data definition is a measure
                        if (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
                        {
                            // Calculate the measure name
                            String measureName = dataItem.getExpression().toString();
                            // For example, a measure whose expression prints as Sales becomes
                            // "[Measures].[Sales]".
                            StringBuffer realRight = new StringBuffer();

                            realRight.append("[Measures].[");

                            realRight.append(measureName);
                            realRight.append("]");

                            // Set the 'real' right part
                            stringRight = realRight.toString();
                        }
                    }
                }
                expression.append(stringRight);
            } else if (expressionRight instanceof ConstantExpression) {
                // A constant's value is appended as it is, with no quoting.
                expression.append(
                    ((ConstantExpression) expressionRight).getValue()
                );
            } else if (expressionRight instanceof Prompt) {
                // A prompt reads the entity attribute named by its descriptor. The resulting value
                // is written directly into the MDX.
                EntityInterface objEntity = dataSelection.getEntity();
                AttributeDescriptorInterface ad = ((Prompt) expressionRight).getAttributeDescriptor();
                String paramName = ad.getName();

                Object value = null;
                String strValue = null;

                try {
                    value = objEntity.getAttribute(paramName);
                    if (value != null) {
                        strValue = value.toString();
                    }
                } catch (RemoteException e) {
                    // A remote failure while reading the attribute is wrapped with a fixed,
                    // parameter-specific message.
                    throw new GenerationException(
                        e,
                        IQDataServicesResourceBundle.getStringResource("DataBasedFilterCantGetParam.txt")
                    );
                }

                // This branch covers both a missing attribute and one whose value is null. The
                // default value must be a String, or the cast fails.
                if (strValue == null) {
                    // Set default value
                    value = ad.getDefault();
                    strValue = (String) value;
                }

                expression.append(strValue);
            } else {
                // Unsupported right-hand types are logged with their class name before generation
                // fails with an empty GenerationException.
                Logger.error(
                    IQDataServicesResourceBundle.getMessageString(
                        "DataBasedFilter.getMDXExpression.BadValueType.fmt.txt",
                        new Object[] { expressionRight.getClass().getName()}
                    ),
                    LOG_SRC
                );

                throw new GenerationException();
            }

            // Closes the parenthesis written after the function name. If there were several left
            // items, their own parentheses were already closed earlier.
            expression.append(")");

            return expression.toString();
        } catch (MetadataException e) {
            // Metadata errors from anywhere in the body are rewrapped, keeping the original as the
            // cause.
            throw new GenerationException(e, e.getMessage());
        }
    }

    /**
     * Renders one left-hand expression. A Measure, or a measure-structured DataItem backed by a
     * Measure, gives the unique name. A measure-structured DataItem backed by a string expression
     * gives "[Measures].[&1" + label + "]". Everything else throws an Exception whose message the
     * caller keeps.
     */
    private static String buildCoreExpression(ExpressionInterface eLeft) throws Exception
    {
        StringBuffer sbExpression = new StringBuffer();

        if (eLeft instanceof Measure) {
            Measure oMeasure = (Measure)eLeft;
            sbExpression.append(getMeasureExpression(oMeasure));
        } else
        if (eLeft instanceof DataItem) {
            DataItem oDataItem = (DataItem)eLeft;
            ExpressionInterface eDataItem = oDataItem.getExpression();
            // The structure check comes before the expression-type check, so a non-measure
            // DataItem is always rejected with the "must be measure" message.
            if (oDataItem.getStructure()==StructureOfDataItem.STRUCTURE_MEASURE )
            {
                if (eDataItem instanceof Measure)
                {
                    Measure oMeasure = (Measure)eDataItem;
                    sbExpression.append(getMeasureExpression(oMeasure));
                } else
                if (eDataItem instanceof ResourceAwareStringExpression)
                {
                    // The resource-aware branch and the plain string branch emit the same text,
                    // taken from the item's label rather than its expression.
                    String measureLabel = oDataItem.getLabel();
                    sbExpression.append("[Measures].[");
                    sbExpression.append("&1");
                    sbExpression.append(measureLabel);
                    sbExpression.append("]");
                } else
                if (eDataItem instanceof StringExpression)
                {
                    String measureLabel = oDataItem.getLabel();
                    sbExpression.append("[Measures].[");
                    sbExpression.append("&1");
                    sbExpression.append(measureLabel);
                    sbExpression.append("]");
                }
                else
                {
                    throw new Exception( IQDataServicesResourceBundle.getStringResource("DataItemDataBasedBadStringTypeForDataItem.txt"));
                }
            }
            else
                // Must be a measure data item
                throw new Exception( IQDataServicesResourceBundle.getStringResource("DataItemDataBasedDataItemMustBeMeasure.txt"));
        }
        else
            throw new Exception( IQDataServicesResourceBundle.getStringResource("DataItemDataBasedBadTypeForDataItem.txt"));
        // Holds exactly one fragment, because each branch either appends once or throws.
        return sbExpression.toString();
    }

    // Helper to build a valid MDX measure name
    private static String getMeasureExpression(Measure oMeasure)
    {
        // Build the name of the measure itself
        StringBuffer sbMeasureName = new StringBuffer();
        String measureQualifiedMetadataName = null;

        try
        {
            // The unique name is used as the complete measure reference, without any added
            // brackets.
            measureQualifiedMetadataName = oMeasure.getUniqueName();
        }
        catch (com.ralnoro.iquery.metadata.MetadataException me1)
        {
            try {
                // If the log source class cannot be loaded, the logging step is skipped and the
                // exception below is still thrown.
                Logger.error(
                    IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"),
                    Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")
                );
            } catch (ClassNotFoundException cnfe) {}
            // Unchecked, so it reaches buildCoreExpression's caller, where catch (Exception)
            // converts it into a GenerationException.
            throw new RuntimeException(IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"));
        }

        sbMeasureName.append(measureQualifiedMetadataName);

        return sbMeasureName.toString();
    }

    // Loads a class by name, turning a missing class into an error
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Raised as an Error, so the handlers in getMDXExpression do not intercept it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Cached DataItem class used for resource lookup
    static Class dataItemClass;
}
