/*
 * Builds an MDX condition that filters the members of one hierarchy by a member property value,
 * appended directly after the incoming expression. getMDXExpression finds the hierarchy from the
 * last hierarchy data item, either directly or through a named set's owning hierarchy. It then
 * emits one nested iif per level in listOfLevels, each testing whether the current member is at
 * that level and comparing its property with the first right-hand value. The innermost false
 * branch is 0, and one closing parenthesis is added per iif. Metadata failures are logged and
 * rethrown as GenerationException.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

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
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles MDX generation for a MemberPropertyFilter step
 */
public class MemberPropertyFilter {
    private static final Logger _logger = LogManager.getLogger(MemberPropertyFilter.class);

    /**
     * Metadata failures are reported under the MDXGeneration logger category rather than this
     * class's own logger.
     */
    private static final Logger _mdxLogger = LogManager.getLogger(MDXGeneration.class);

    /**
     * @param dataSelection dataSelection
     * @param currentExpression currentExpression
     * @param step step
     * @param InputType data type of the member property
     * @param lastHierarchyDataItem data item whose hierarchy is filtered
     * @param listOfLevels listOfLevels
     * @return String
     * @throws GenerationException GenerationException
     */
    public static String getMDXExpression(
        DataSelection dataSelection, 
        final String currentExpression,
        final DataItemMemberPropertiesFilter step,
        final Class<?> InputType,
        DataItem lastHierarchyDataItem,
        final List<String> listOfLevels) throws GenerationException{
        try {
            List<NonCalculatedValue> memberPropertyValues = step.getRightExpression();
            // Counts the iif calls opened in the loop, because each one is closed only after the
            // final false branch is written.
            int openParenthesesCount = 0;

                // An empty right-hand list is rejected up front; later only element 0 is read, so
                // any further values have no effect on the output.
                if (memberPropertyValues.size() == 0) {
                    MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("MemberPropertyFilterNoRight.txt");
                    throw new GenerationException(mft);
                }
                
                ExpressionInterface expression = lastHierarchyDataItem.getExpression();
                // The hierarchy is written into the MDX through StringBuilder.append(Object), so
                // the bracketed name comes from the Hierarchy object's string form.
                Hierarchy hierOfExpression = null;
                if(expression instanceof Hierarchy){
                    hierOfExpression = (Hierarchy)expression;
                }
                else if(expression instanceof NamedSet){
                    NamedSet namedSet = (NamedSet)expression;
                    try {
                        // Resolving a named set's owning hierarchy can throw MetadataException,
                        // which is wrapped here instead of reaching the outer catch.
                        hierOfExpression = namedSet.getOwningHierarchy();
                    } catch (MetadataException e) {
                        throw new GenerationException(e);
                    }
                }
                
                //build string like
                //iif([hierarchyname].currentmember.level is [hierarchyname].[levelname], [hierarchyname].currentmember.properties("Sale Price", TRUE) > 222.1
                StringBuilder MDXExpression = new StringBuilder();
                MDXExpression.append(currentExpression);
                
                Iterator<String> iter = listOfLevels.iterator();
                // When InputType is String, the properties call gets no ", TRUE" argument and the
                // value is quoted. For any other type ", TRUE" is added and the value is written
                // unquoted. Example: level Year, property Sale Price, a non-String type, an
                // operator rendering as > and value 222.1 give iif([H].currentmember.level is
                // [H].[Year],[H].currentmember.properties("Sale Price", TRUE) > 222.1, 0).
                Class<?> dataClass = String.class;
                while (iter.hasNext()) {
                    String levelName = iter.next();
                    openParenthesesCount++;
                    MDXExpression.append(" iif([").append(hierOfExpression).append("].currentmember.level is [").append(hierOfExpression).append("].[")
                    .append(levelName).append("],[").append(hierOfExpression).append("].currentmember.properties(").append('"').append(step.getMemberPropertyName()).append('"');                                 
                    if(!InputType.equals(dataClass)) {
                        MDXExpression.append(", TRUE");
                    }
                    MDXExpression.append(") ");

                    MDXExpression.append(step.getOperator().toString()).append(" ");
                
                    // The same first value is compared at every level, so all levels share one
                    // threshold.
                    ExpressionInterface value = (ExpressionInterface) memberPropertyValues.get(0);
                
                    if(value instanceof StringExpression) {
                        String stringExpressionValue = ((StringExpression)value).getText();
                        
                        // String-typed values are quoted. The value uses single quotes when it
                        // contains a double quote and double quotes otherwise. Single quotes
                        // inside are doubled only in single quotes, so a'b becomes "a'b".
                        if(InputType.equals(dataClass)) {
                            // quotePosition2 records whether a double quote is present. That
                            // choice fixes the opening quote, and the closing quote is chosen
                            // again after any replacement.
                            int quotePosition2 = stringExpressionValue.indexOf('"');
                            if(quotePosition2 > -1){
                                MDXExpression.append("'");
                            }else{
                                MDXExpression.append('"');
                            }

                            int quotePosition = stringExpressionValue.indexOf("'");
                            if(quotePosition > -1 && quotePosition2 > -1){
                                // replaceAll treats "'" as a regex, but an apostrophe has no
                                // special meaning there, so every single quote is doubled
                                // literally.
                                stringExpressionValue = stringExpressionValue.replaceAll("'","''");
                            }
                            
                            MDXExpression.append(stringExpressionValue);
                            
                            // Doubling single quotes adds no double quote, so this re-check picks
                            // the same character as the opening quote. For example, a"b'c is
                            // written as 'a"b''c'.
                            quotePosition2 = stringExpressionValue.indexOf('"');
                            if(quotePosition2 > -1){
                                MDXExpression.append("'");
                            }else{
                                MDXExpression.append('"');
                            }   

                        }else{
                            MDXExpression.append(stringExpressionValue);
                        }
                    } else if(value instanceof ConstantExpression) {
                        String stringExpressionValue = ((ConstantExpression)value).getValue();
                                         
                        // Uses the same quote choice as the StringExpression branch. Single
                        // quotes inside are doubled when the value is wrapped in single quotes.
                        if(InputType.equals(dataClass)) {
                            int quotePosition2 = stringExpressionValue.indexOf('"');
                            if(quotePosition2 > -1){
                                MDXExpression.append("'");
                                // In this branch the doubling depends only on whether a double
                                // quote is present, so single quotes are doubled whenever the
                                // value is wrapped in single quotes.
                                stringExpressionValue = stringExpressionValue.replace("'", "''");
                            }else{
                                MDXExpression.append('"');
                            }
               
                            MDXExpression.append(stringExpressionValue);
                            
                            quotePosition2 = stringExpressionValue.indexOf('"');
                            if(quotePosition2 > -1){
                                MDXExpression.append("'");
                            }else{
                                MDXExpression.append('"');
                            }   
                        }else {
                            MDXExpression.append(stringExpressionValue);
                        }

                        
                    }
                    else {
                        // Any right-hand value that is neither a StringExpression nor a
                        // ConstantExpression stops generation, and the message names its runtime
                        // class.
                        MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("DataBasedFilter.getMDXExpression.BadValueType.fmt.txt", 
                                                    value.getClass().getName());
                        _logger.error(mft);
                        throw new GenerationException(mft);
                    }
                    
                    // The comma ends the current iif's true branch, so the next iif becomes its
                    // false branch. Two levels give iif(test1, cond1, iif(test2, cond2, 0)).
                    if(iter.hasNext()) {
                        MDXExpression.append(",");
                    }
                }
                // The trailing 0 is the false branch of the last iif, so members at none of the
                // listed levels yield 0. With an empty listOfLevels no iif is opened, and only ",
                // 0" follows the current expression.
                MDXExpression.append(", 0");
                StringBuilder closeParentheses = new StringBuilder();
                for(int i = 0; i < openParenthesesCount; i++){
                    closeParentheses.append(")");
                }
                MDXExpression.append(closeParentheses.toString());
                

            return MDXExpression.toString();

        
        } catch (MetadataException ex) {
            // The incoming expression is logged one item per line with the cause. The thrown
            // exception carries only that expression in its message, not the original
            // MetadataException.
            if (_mdxLogger.isEnabled(Level.ERROR)) {
                ArrayMessageFormatter msF = new ArrayMessageFormatter(
                        ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        new Object[] { currentExpression });
                _mdxLogger.error(msF.toString(), ex);
            }
            throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter(
                                "MemberPropertyMeEx.txt", currentExpression));
        }
    }
}
