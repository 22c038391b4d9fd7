/*
 * Builds an MDX expression that compares a member property of the data item's current member with
 * the filter's first right-hand value. It opens one nested iif per level in levelList, so each
 * comparison applies only when the current member sits on that level. The function name comes
 * first, while the property name and operator come from the filter. valueType decides both how the
 * value is quoted and whether properties() gets a TRUE argument. Metadata errors are rethrown as
 * GenerationException.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.util.Logger;

import java.util.Iterator;
import java.util.List;

public class MemberPropertyFilter {

    /**
     * For levels A and B the result reads functionName iif(test A, comparison, iif(test B,
     * comparison, 0)). An empty levelList yields only functionName followed by ", 0".
     */
    public static String getMDXExpression(
        DataSelection dataSelection,
        String functionName,
        DataItemMemberPropertiesFilter dataBasedFilter,
        Class valueType,
        DataItem dataItem,
        List levelList)
        throws GenerationException {

        try {
            final String LOG_SRC = "com.ralnoro.iquery.generation.step.olap";

            StringBuffer expression = new StringBuffer();

            List rightExpressions = dataBasedFilter.getRightExpression();

            int filterLevelNumber = 0;

            // A filter with no right-hand value cannot form a comparison, so generation stops
            // here.
            if (rightExpressions.size() == 0) {
                throw new GenerationException(
                    IQDataServicesResourceBundle.getStringResource("MemberPropertyFilterNoRight.txt")
                );
            }

             // Retrieve dataItem Label
             String dataItemLabel = dataItem.getLabel();

            expression.append(functionName);

            Iterator iterator = levelList.iterator();

            // The Class object for String is compared with valueType to choose between quoted and
            // unquoted handling.
            Class clasString = null;
            try {
                clasString = Class.forName("java.lang.String");
            }
            catch (ClassNotFoundException cnfe)
            {
                throw new GenerationException(
                    IQDataServicesResourceBundle.getStringResource("MemberPropertyFilterNoRight.txt")
                );
            }

            while(iterator.hasNext())
            {
                String levelName = (String) iterator.next();

                // Add filter for this level
                expression.append(" iif([");
                // Counts the opened iif calls so the matching closing parentheses can be appended
                // after the loop.
                ++filterLevelNumber;

                expression.append(dataItemLabel);
                expression.append("].currentmember.level is [");
                expression.append(dataItemLabel);
                expression.append("].[");
                expression.append(levelName);
                expression.append("],");
                expression.append("[");
                expression.append(dataItemLabel);
                expression.append("].currentmember.properties(");
                expression.append('"');
                expression.append( dataBasedFilter.getmemberPropertyNameExpression() );
                expression.append('"');
                // For non-string value types, TRUE is passed as an extra argument to properties(),
                // and the right-hand value is appended unquoted.
                if (!valueType.equals(clasString))
                {
                    expression.append(", TRUE");
                }
                expression.append(")");
                expression.append(" ");
                expression.append(dataBasedFilter.getOperator().toString());
                expression.append(" ");

                // Only the first right-hand expression is used, and the same one serves every
                // level.
                ExpressionInterface expressionRight = (ExpressionInterface)rightExpressions.get(0);

                if (expressionRight
                    instanceof StringExpression) {
                    String stringRight = ((StringExpression) expressionRight).getText();

                    if (valueType.equals(clasString))
                    {
                        // A string value is wrapped in double quotes unless it contains a double
                        // quote. In that case single quotes are used and embedded single quotes
                        // are doubled, so ab"c'd becomes 'ab"c''d'.
                        if (stringRight.indexOf('"')>-1)
                        {
                            expression.append("'");
                        }
                        else
                        {
                            expression.append('"');
                        }

                        if (stringRight.indexOf('"')>-1)
                        {
                            // Doubling single quotes leaves the double quote in place, so the
                            // closing check below still picks the single-quote path.
                            stringRight = stringRight.replaceAll("'", "''");
                        }
                        expression.append(stringRight);

                        if (stringRight.indexOf('"')>-1)
                        {
                            expression.append("'");
                        }
                        else
                        {
                            expression.append('"');
                        }
                    }
                    else
                    {
                        expression.append(stringRight);
                    }
                } else if (expressionRight instanceof ConstantExpression) {
                   // Constant values get the same quoting rules as string expressions.
                   String constantRight = ((ConstantExpression) expressionRight).getValue();

                   if (valueType.equals(clasString))
                   {
                       if (constantRight.indexOf('"')>-1)
                       {
                           expression.append("'");
                       }
                       else
                       {
                           expression.append('"');
                       }

                       if (constantRight.indexOf('"')>-1)
                       {
                           constantRight = constantRight.replaceAll("'", "''");
                       }
                       expression.append(constantRight);

                       if (constantRight.indexOf('"')>-1)
                       {
                           expression.append("'");
                       }
                       else
                       {
                           expression.append('"');
                       }
                   }
                   else
                   {
                       expression.append(constantRight);
                   }
                }
                else {
                    // Any other right-hand expression type is logged with its class name and
                    // aborts generation.
                    Logger.error(
                        IQDataServicesResourceBundle.getMessageString(
                            "DataBasedFilter.getMDXExpression.BadValueType.fmt.txt",
                            new Object[] { expressionRight.getClass().getName()}
                        ),
                        LOG_SRC
                    );

                    throw new GenerationException();
                }

                // Add potentially the next filter
                if (iterator.hasNext())
                {
                    expression.append(",");
                }
            }

            // The default value 0 is the last parameter of the innermost iif
            expression.append(", 0");

            // and then add the matching count of parenthesis to close the iif function
            StringBuffer sb = new StringBuffer();
            // Appends one ")" per opened iif; two levels give "))".
            for (int i=0;i<filterLevelNumber;i++)
            {
                sb.append(")");
            }
            expression.append(sb.toString());

            return expression.toString();
        } catch (MetadataException e) {
            // Any MetadataException from the body is rethrown as a GenerationException carrying
            // the original message.
            throw new GenerationException(e, e.getMessage());
        }
    }
}
