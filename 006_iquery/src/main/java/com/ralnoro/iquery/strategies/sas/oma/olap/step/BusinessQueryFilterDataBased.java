/*
 * Turns a data-based filter step into an MDX Filter call around the current set expression.
 * getMDXExpression writes Filter(current,(left operator right)). The left side is one expression,
 * or a parenthesised, comma-separated group when there are several. Each left entry is either raw
 * string text or a measure reference built by buildCoreExpression and getMeasureExpression. The
 * right side comes from the first right-hand value only, by its type: a string (upgraded to a
 * measure reference when it names a measure data item), a constant, a prompt value, or a time
 * measure label. Missing operands, unsupported types and metadata failures all end in a
 * GenerationException.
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
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.NonCalculatedValue;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public class BusinessQueryFilterDataBased
    {

    private static final Logger _logger = LogManager.getLogger(BusinessQueryFilterDataBased.class);

    /**
     * Example: current [Geo].Members, a single left measure [Measures].[Sales], an operator
     * printing as > and a constant 100 give Filter([Geo].Members,([Measures].[Sales] > 100)).
     */
    public static String getMDXExpression(DataSelection dataSelection,
		    String currentExpression, BusinessQueryDataBasedFilter step) throws GenerationException
	{
		try
		{
			StringBuffer MDXExpression = new StringBuffer();
			List<ExpressionInterface> memberNames = step.getLeftExpression();
			List<NonCalculatedValue> memberValues = step.getRightExpression();
			// Both sides must hold at least one entry, or generation stops with a resource-bundle
			// message before any text is built.
			if (memberNames.size() == 0)
			{
				MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("DataBasedFilterNoLeft.txt");
				throw new GenerationException(formatter);
			}
			if (memberValues.size() == 0)
			{
				MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("DataBasedFilterNoRight.txt");
				throw new GenerationException(formatter);
			}
			MDXExpression.append("Filter(");
			MDXExpression.append(currentExpression);
			MDXExpression.append(",(");
			if (memberNames.size() == 1)
			{
			    Object obj = memberNames.get(0);
			    if(obj instanceof StringExpression)
			    {
			        StringExpression memberName = (StringExpression) memberNames.get(0);
			        MDXExpression.append(memberName.getText());
			    }
			    else if(obj instanceof ExpressionInterface)
			    {
			    	ExpressionInterface da = memberNames.get(0);
			        String daCore = buildCoreExpression(da);
			        MDXExpression.append(daCore);
			    }
			}
			else
			{
				// Several left entries form one tuple, for example ([Measures].[A],
				// [Measures].[B]), before the operator is added.
				MDXExpression.append("(");
				Iterator<ExpressionInterface> iterator = memberNames.iterator();
				while (iterator.hasNext())
				{
				    ExpressionInterface expr = iterator.next();
                    if(expr instanceof StringExpression)
                    {
                        StringExpression memberName = (StringExpression) expr;
                        MDXExpression.append(memberName.getText());
                    }
                    else if(expr instanceof ExpressionInterface)
                    {
                        ExpressionInterface da = expr;
                        String daCore = null;
                        try
                        {
                            daCore = buildCoreExpression(da);
                        }
                        catch(Exception e)
                        {
                            // Any failure while building one entry of the group becomes a
                            // GenerationException.
                            throw new GenerationException(e);
                        }
                        MDXExpression.append(daCore);
                    }
				    
					if (iterator.hasNext())
					{
						// we are still in the middle of the arguments here
						MDXExpression.append(", ");
					}
				}
				MDXExpression.append(")");
			}
			MDXExpression.append(" ");
			MDXExpression.append(step.getOperator().toString());
			MDXExpression.append(" ");
			
			// Only the first right-hand value is used; any further values are ignored.
			ExpressionInterface value = (ExpressionInterface) memberValues.get(0);

			// The type checks run in this order, so a value matching an earlier type never reaches
			// a later branch.
			if (value instanceof StringExpression)
			{
				StringExpression s = (StringExpression)value;
				String eo = s.getText();
				
				// Only data items referenced directly by the string are searched, not nested ones;
				// the first found decides.
				List<DataItem> daList = value.getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY);
				
				if(daList.size()>0){// est-il une metrique ?
								
					DataItem da = daList.get(0);
					StructureOfDataItem st = da.getStructure();
					
					// A measure data item replaces the string text with [Measures].[ plus its
					// expression's toString() plus ], without the &1 prefix used in other
					// branches.
					if(st == StructureOfDataItem.STRUCTURE_MEASURE)
					{
						ExpressionInterface v = da.getExpression(); // alors on a l'expression
                        String i = v.toString();   
						StringBuffer exC = new StringBuffer();
						exC.append("[Measures].[");
						exC.append(i);
						exC.append("]");
						eo=exC.toString();
					}		
				}
				
				MDXExpression.append(eo);
		
			}
			else if (value instanceof ConstantExpression)
			{
				MDXExpression.append(((ConstantExpression)value).getValue());
			}
			else if (value instanceof Prompt)
			{
			    PromptValuesInterface promptValues = dataSelection.getPromptValues();
			    PromptDefinitionInterface promptDefinition = ((Prompt) value).getPromptDefinition();
			    String promptValue = null;
			    try
				{
				    // A missing prompt definition fails generation; a found but null value falls
				    // back to the definition's default below.
				    Object o =promptValues.getPromptValue(promptDefinition); 
				    if (o != null)
				        promptValue = o.toString();
				}
				catch (PromptValueNotFoundException e)
				{
				    MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("BusinessQueryDataBasedFilterCantGetParam.txt");
				    throw new GenerationException(mft, e);
				}
			    if(promptValue == null)
			    {
			        promptValue = promptDefinition.getDefaultValue().toString();
			    }
			    MDXExpression.append(promptValue);
			}
			else if (value instanceof TimeExpressionMeasure)
			{
				// The cast means this branch needs the time measure value to be a DataItem as
				// well, since its label names the measure.
				DataItem da = (DataItem)value;
				String Exp = da.getLabel();
				MDXExpression.append("[Measures].[&1");
				MDXExpression.append(Exp);
				MDXExpression.append("]");
			}
			else
			{
			    // The message names the unsupported runtime class of the value.
			    MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("BusinessQueryDataBasedFilterBadLeftExpression.fmt.txt",value.getClass().getName());
			    _logger.error(mft);
			    throw new GenerationException(mft);
			}
			// Closes the inner comparison group and then the Filter call.
			MDXExpression.append("))");
			return MDXExpression.toString();
		}
	    catch(MetadataException ex)
	    {
		// Only MetadataException is wrapped here; GenerationExceptions thrown above pass through
		// as they are.
		throw new GenerationException(ex);
	    }
	}
    
	
    /**
     * Turns one left-hand expression into a measure reference. A Measure gives its unique name. A
     * DataItem must have measure structure: a Measure expression gives the unique name, and a
     * string or time expression gives the [Measures].[&1 label] form. Anything else throws.
     */
    private static String buildCoreExpression(ExpressionInterface expression) throws GenerationException
    {
        StringBuffer coreExpression= new StringBuffer();

        if(expression instanceof Measure)
        {
            String measure = getMeasureExpression((Measure) expression);
            coreExpression.append(measure);
        }
        else if(expression instanceof DataItem)
        {
        	DataItem da = (DataItem) expression;
        	expression = da.getExpression();
        	StructureOfDataItem struct = da.getStructure();
        	// The structure check runs before the expression type is examined, so a non-measure
        	// item fails even if its expression is a Measure.
        	if( struct !=  StructureOfDataItem.STRUCTURE_MEASURE)
        	{
                MessageFormatter mft = IQDataServicesResourceBundle.
                                        getMessageFormatter("DataItemDataBasedDataItemMustBeMeasure.txt");
                throw new GenerationException(mft);       		
        	}
            if(expression instanceof Measure)
            {
                String measure = getMeasureExpression((Measure) expression);
                coreExpression.append(measure);
            }
            else if( (expression instanceof ResourceAwareStringExpression)  ||  (expression instanceof StringExpression) || (expression instanceof TimeExpressionMeasure))
            {
				// The reference is built from the data item's label, not from its expression text.
				String Exp = da.getLabel();
				coreExpression.append("[Measures].[&1");
				coreExpression.append(Exp);
				coreExpression.append("]");
            }
        
            else
            {
                MessageFormatter mft = IQDataServicesResourceBundle.
                                        getMessageFormatter("BusinessQueryDataBasedBadStringTypeForDataItem.txt");
                throw new GenerationException(mft);
            }
        }
        else
        {
            MessageFormatter mft = IQDataServicesResourceBundle.
                                    getMessageFormatter("BusinessQueryDataBasedBadStringTypeForDataItem.txt");
            throw new GenerationException(mft);
        }
        return coreExpression.toString();
    }

    /**
     * On a MetadataException this logs and fails generation.
     */
    private static String getMeasureExpression(Measure measure) throws GenerationException
    {
        StringBuffer buildExpression = new StringBuffer();
        String measureName = null;
        try
        {
            measureName = measure.getUniqueName();
        }
        catch (MetadataException e)
        {
            MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationMeasureLevelNameException.txt");
            _logger.error(mft, e);
            throw new GenerationException(mft);
        }
        
        buildExpression.append(measureName);
        return buildExpression.toString();
    }
}
