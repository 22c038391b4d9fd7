package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.NonCalculatedValue;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MDX expression corresponding to a member property filter.
 *
*/
@Deprecated
public class MemberPropertyFilter
{

    /**
     * Logger for this class
     */
    private static final Logger _logger =
        LogManager.getLogger(MemberPropertyFilter.class);

    /**
     * Build the MDX expression corresponding to a member property filter.
     * @param dataSelection The data selection
     * @param currentExpression The expression prior to the "where"
     * @param step The data item member properties filter step containing
     * the information needed to build the MDX string
     * @param dataType data type of the member property column in the step
     * @param dataItem the data item whose expression is the hierarchy involved
     * @param listOfLevels the names of the levels involved
     * @return An MDX string equivalent to the step
     * @throws GenerationException an exception thrown if the MDX string cannot be built
     */
    public static String getMDXExpression(DataSelection dataSelection, String currentExpression, DataItemMemberPropertiesFilter step,
                                  Class dataType, DataItem dataItem, List listOfLevels)
                                  throws GenerationException
    {
        try
        {
            StringBuffer mdxExpression = new StringBuffer();
            List<NonCalculatedValue> memberPropertyValues = step.getRightExpression();
            int openParenthesesCount = 0;
            if (memberPropertyValues.size() == 0)
            {
                MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter(
                        "MemberPropertyFilterNoRight.txt");
                throw new GenerationException(mft);
            }
            ExpressionInterface expression = dataItem.getExpression();
            Hierarchy hierarchy = null;
            if(expression instanceof Hierarchy)
            {
                hierarchy = (Hierarchy)expression;
            }
            mdxExpression.append(currentExpression);
            Iterator iter = listOfLevels.iterator();
            Class stringClass = String.class;
            while (iter.hasNext())
            {
                String levelName = (String)iter.next();

                mdxExpression.append(" iif([");
                //For each level add an open parenthesis to be closed later
                openParenthesesCount++;
                mdxExpression.append(hierarchy);
                mdxExpression.append("].currentmember.level is [");
                mdxExpression.append(hierarchy);
                mdxExpression.append("].[");
                mdxExpression.append(levelName);
                mdxExpression.append("],");

                //Compare the member property of the current member
                mdxExpression.append("[");
                mdxExpression.append(hierarchy);
                mdxExpression.append("].currentmember.properties(");
                mdxExpression.append('\"');
                mdxExpression.append(step.getmemberPropertyNameExpression());
                mdxExpression.append('\"');
                if (!dataType.equals(stringClass))
                {
                    mdxExpression.append(", TRUE");
                }
                mdxExpression.append(")");
                mdxExpression.append(" ");
                mdxExpression.append(step.getOperator().toString()); // operator
                mdxExpression.append(" ");

                // value
                // (only the first value of the step is used)

                // Case 1: String Expression

                ExpressionInterface value = (ExpressionInterface) memberPropertyValues.get(0);
                if (value instanceof StringExpression)
                {
                    StringExpression stringExpr = (StringExpression) value;
                    String text = stringExpr.getText();

                    if(dataType.equals(stringClass))
                    {
                        int doubleQuotePos = text.indexOf('\"');
                        if(doubleQuotePos > -1)
                            mdxExpression.append("\'\'");
                        else
                            mdxExpression.append('\"');
                        int singleQuotePos = text.indexOf("'");
                        if(singleQuotePos > -1)
                            text = text.replaceAll("'", "''");
                        mdxExpression.append(text);
                        doubleQuotePos = text.indexOf('\"');
                        if(doubleQuotePos > -1)
                            mdxExpression.append("\'\'");
                        else
                            mdxExpression.append('\"');
                    }
                    else
                        mdxExpression.append(text);
                }
                // Case 2: Constant Expression
                else if (value instanceof ConstantExpression)
                {
                    String text = ((ConstantExpression) value).getValue();
                    if(dataType.equals(stringClass))
                    {
                        int doubleQuotePos = text.indexOf('\"');
                        if(doubleQuotePos > -1)
                            mdxExpression.append("\'\'");
                        else
                            mdxExpression.append('\"');
                        int singleQuotePos = text.indexOf("'");
                        if(singleQuotePos > -1)
                            text = text.replaceAll("'", "''");
                        mdxExpression.append(text);
                        doubleQuotePos = text.indexOf('\"');
                        if(doubleQuotePos > -1)
                            mdxExpression.append("\'\'");
                        else
                            mdxExpression.append('\"');
                    }
                    else
                        mdxExpression.append(text);
                }
                else
                {
                    MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("DataBasedFilter.getMDXExpression.BadValueType.fmt.txt", value.getClass().getName());
                    _logger.error(mft);
                    throw new GenerationException(mft);
                }

                //Add a comma if more levels need to appended
                if( iter.hasNext() )
                {
                    mdxExpression.append(",");
                }
            }//end while - further iterations
            //Add 0 as the final else value of the innermost iif
            mdxExpression.append(", 0");

            //Close parentheses for each level
            StringBuffer closeParentheses = new StringBuffer();
            for(int i=0;i<openParenthesesCount;i++)
            {
                closeParentheses.append(")");
            }
            mdxExpression.append(closeParentheses.toString());
            return mdxExpression.toString();
        }
        catch (MetadataException ex)
        {
            throw new GenerationException(ex);
        }
    }
}
