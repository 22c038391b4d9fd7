/*
 * Wraps an MDX set expression in a TopCount, TopPercent, TopSum, BottomCount, BottomPercent or
 * BottomSum call, built from a rank filter's order, type, value and optional qualifiers.
 * getMDXExpression does the assembly and turns each qualifier into MDX text. It uses
 * buildCoreExpression for expression objects, which calls getMeasureExpression for measures. When
 * a setting or qualifier cannot be turned into MDX, the error is logged and the incoming query
 * string is returned unchanged instead of an exception being thrown.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public class BusinessQueryFilterRank {
	
	/**
	 * Builds text such as TopCount({q}, 10, [Measures].[Sales], TRUE) for order Top, type Count,
	 * value 10, one measure qualifier and ties included; the value is appended as
	 * filter.getValue() returns it, with no quoting.
	 */
	public static String getMDXExpression(String query,
			BusinessQueryRankFilter filter) {
		
		String logName = "com.ralnoro.iquery.generation.step.olap"; //NLS
		String msg1 = IQDataServicesResourceBundle.getStringResource("RankFilterIncludeTiesError.txt"); //NLS
		String msg2 = IQDataServicesResourceBundle.getStringResource("RankFilterRankOrderError.txt"); //NLS
		String msg3 = IQDataServicesResourceBundle.getStringResource("RankFilterRankTypeError.txt"); //NLS
		// Ties are only accepted with rank type Count, and this test matches Count in any letter
		// case.
		if( filter.isIncludeTies() && ! filter.getRankType().equalsIgnoreCase("Count") ){ //NLS
			Logger.error(msg1,logName);
			
			// silent error - just return what we got
			return(query);
		}
		
		StringBuffer rankSB = new StringBuffer();

		// Order and type must match their exact spelling; the two pieces join into the MDX
		// function name, so Bottom plus Percent gives BottomPercent.
		if (filter.getRankOrder().equals("Top")) //NLS
		{
			rankSB.append("Top"); //NLS
		} else if (filter.getRankOrder().equals("Bottom")) //NLS
		{
			rankSB.append("Bottom"); //NLS
		} else
		{
			Logger.error(msg2,logName); 
			// silent error
			return query;
		}

		if (filter.getRankType().equals("Count")) //NLS
		{
			rankSB.append("Count("); //NLS
		} else if (filter.getRankType().equals("Percent")) //NLS
		{
			rankSB.append("Percent("); //NLS
		} else if (filter.getRankType().equals("Sum")) //NLS
		{
			rankSB.append("Sum("); //NLS
		} else {	
			Logger.error(msg3,logName);
			// silent error
			return query;
		}

		// The incoming set expression goes into braces unchanged as the first argument.
		rankSB.append("{");
		rankSB.append(query);
		rankSB.append("}");
		
		rankSB.append(", ");

        List calcBy = null;
        List tempCalc = null;
        // A null qualifier list leaves tempCalc null, so the call gets only the set and the value;
        // an empty list gives an empty tempCalc instead.
        calcBy = filter.getRankQualifiers();
        if (calcBy != null)
        {
            tempCalc = new ArrayList();
            for (int i=0; i<calcBy.size();i++)
            {
                // Elements that are neither a StringExpression nor an ExpressionInterface are
                // skipped without any error.
                Object aObject = calcBy.get(i);

                // String Expression
				if (aObject instanceof StringExpression)
				{
					StringExpression baseStringExpr = (StringExpression) aObject;
					
					try {
						String aString=null;

						aString = baseStringExpr.getText();
						// Null text is dropped, so tempCalc only ever holds non-null strings.
						if (aString != null) tempCalc.add(aString);
					}
					catch (MetadataException ex)
					{
						// A failure converting one qualifier abandons the whole rank filter, not
						// just that qualifier.
						Logger.error(ex.getMessage(),logName);
						// silent error
						return query;
					}

				}

				// DataItem/ExpressionInterface
				else if (aObject instanceof ExpressionInterface)
				{
					ExpressionInterface baseDataExpression = (ExpressionInterface) aObject;
				
					String coreExpression=null;
				
					try {
						coreExpression = buildCoreExpression(baseDataExpression);
						
					}
					catch (Exception ex)
					{
						Logger.error(ex.getMessage(),logName);
						// silent error
						return query;
					}
					if (coreExpression != null) tempCalc.add(coreExpression);
					
				}

			}
        }
                
        rankSB.append(filter.getValue());
        
        if (tempCalc==null)
        {
            if (filter.isIncludeTies())
            {
                rankSB.append(", TRUE"); //NLS
            }            
            
            rankSB.append(")");
            return rankSB.toString();
        }

        // This branch handles zero or several qualifiers; with zero the loop adds nothing, so the
        // output matches the null-list case.
        if (tempCalc.size() != 1)
        {
            StringBuffer tempSB = new StringBuffer();
        
            int removedTotal=0;
            for (int k=0;k<tempCalc.size();k++)
            {
            
                // The separator before the qualifier argument is written once, ahead of the first
                // entry.
                if (k==0) rankSB.append(", ");
            
                if (((String) tempCalc.get(k)) == null)
                {
                    // a null entry ends the list
                    k = tempCalc.size();
                }
                
                else
                {
                                    
                    if (k>0) tempSB.append(", ");
                    tempSB.append((String) tempCalc.get(k));
                    removedTotal++;
                }
            }
       
            // Several qualifiers are grouped as one parenthesized tuple, so A and B give
            // ([Measures].[A], [Measures].[B]).
            if (removedTotal>1) rankSB.append("(");
            
            rankSB.append(tempSB.toString());
            
            if (removedTotal>1) rankSB.append(")");
        } 
        else
        {
            // A single qualifier is written bare, with no surrounding parentheses.
            Object tempObject = tempCalc.get(0);
            String tempStr = tempObject.toString();
            
            if (tempStr != null)
            {
                rankSB.append(", ");
                rankSB.append(tempStr);    
            }
        }
        
        // When ties are included, a trailing TRUE argument is added after the value and any
        // qualifiers.
        if (filter.isIncludeTies())
        {
            rankSB.append(", TRUE"); //NLS
        }
		rankSB.append(")");

		return rankSB.toString();
	}
	
	/**
	 * Accepts a Measure directly, or a DataItem whose structure is a measure; anything else throws
	 * an Exception with a localized message, which getMDXExpression logs before returning the
	 * query unchanged.
	 */
	private static String buildCoreExpression(ExpressionInterface baseDataExpression) throws Exception
	{
	
		StringBuffer aSB = new StringBuffer();
		
		// check the type of the expressionInterface
		if (baseDataExpression instanceof Measure)
		{
			// A null name here means getUniqueName failed and getMeasureExpression has already
			// logged it.
			String measureExpr = getMeasureExpression((Measure) baseDataExpression);
			if (measureExpr == null)
			{
				throw new Exception(IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"));
			}
			aSB.append(measureExpr);
		}
		else if (baseDataExpression instanceof DataItem)
		{

			DataItem tempDataItem = (DataItem) baseDataExpression;
			
			ExpressionInterface tempDataExpression = tempDataItem.getExpression();
			
			StructureOfDataItem structure = tempDataItem.getStructure();
			
			if (structure == StructureOfDataItem.STRUCTURE_MEASURE)
			{

				if (tempDataExpression instanceof Measure)
				{
					String measureExpr = getMeasureExpression((Measure)tempDataExpression);
					if (measureExpr == null)
					{
						throw new Exception(IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"));
					}
					aSB.append(measureExpr);
				}

				else if (tempDataExpression instanceof ResourceAwareStringExpression)
				{
					// the string indeed needs to be aliased.
					
					String label = tempDataItem.getLabel();		
					// String-based measures are referenced by their label under [Measures] with
					// the &1 prefix, so the label Profit gives [Measures].[&1Profit].
					StringBuffer aStringBuffer = new StringBuffer();
					aStringBuffer.append ("[Measures].[&1");
					aStringBuffer.append(label); 
					aStringBuffer.append ("]");
					
					aSB.append(aStringBuffer.toString());			
				}
				
				else if (tempDataExpression instanceof StringExpression)
				{
					// the string indeed needs to be aliased.
					
					String label = tempDataItem.getLabel();		
					StringBuffer aStringBuffer = new StringBuffer();
					aStringBuffer.append ("[Measures].[&1");
					aStringBuffer.append(label); 
					aStringBuffer.append ("]");
					
					aSB.append(aStringBuffer.toString());

				}
				
				else
				{
				   throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadStringTypeForDataItem.txt"));
				}

			}

			else
			{
			     throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedDataItemMustBeMeasure.txt"));
			}

		}
		
		else
		{
			throw new Exception (IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadTypeForDataItem.txt"));
		}
		
		return aSB.toString();
	
    }
	
	/**
	 * Returns the measure's unique name, or null when the metadata lookup fails; the error is
	 * logged under the MDXGeneration class, and the log call is skipped silently if that class
	 * cannot be loaded.
	 */
	private static String getMeasureExpression (Measure tempMeasure)
	{
	
		StringBuffer aSB = new StringBuffer();
		String nameForM = null;
					try {
						nameForM = tempMeasure.getUniqueName();
					}
					catch (MetadataException ex)
					{
					 String bundleName = "MDXGenerationMeasureLevelNameException.txt"; //NLS 
					 try {
						 Logger.error(IQDataServicesResourceBundle.getStringResource(bundleName), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
					 }  catch (ClassNotFoundException e) {
						//ignore
					 }
					 
					 return null;
					}

					aSB.append(nameForM);
		
		return aSB.toString();
		
	
    }
	
}
