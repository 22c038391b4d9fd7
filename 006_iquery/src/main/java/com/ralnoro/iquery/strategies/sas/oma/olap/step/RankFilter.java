/*
 * Builds an MDX Top or Bottom ranking call (Count, Percent or Sum) around an incoming set
 * expression, using the order, type, value, tie flag and rank measures read from a rank filter
 * step. getMDXExpression chooses the function name, wraps the set in braces and appends the value.
 * It then appends any rank measures and the tie flag. Rank measures come from the step's explicit
 * name array if it has one, otherwise from its qualifiers, which are resolved through
 * buildCoreExpression and getMeasureExpression. On any unsupported setting the method logs an
 * error and returns the input expression unchanged, so the caller keeps the unfiltered set.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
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

@Deprecated
public class RankFilter {
	private static final Logger _logger = LogManager.getLogger(RankFilter.class);
	
	
	public static String getMDXExpression(String currentExpression,
			DataItemRankFilter step) {
		String packageName = "com.ralnoro.iquery.generation.step.olap";
		//includeTies is only supported with the count rank type
		 if(step.isIncludeTies()&& step.getRankType()!= DataItemRankFilter.COUNT){
			 	if (_logger.isEnabled(Level.ERROR)) {
			 		 String includeTiesError = IQDataServicesResourceBundle.getStringResource("RankFilterIncludeTiesError.txt");
					_logger.error(includeTiesError);
				}
				return currentExpression;
		 }
		 
		 StringBuffer MDXExpression = new StringBuffer();
		 // The function name is rank order followed by rank type; for example TOP with PERCENT
		 // gives "TopPercent(".
		 switch(step.getRankOrder()){
		   //top
		 	case DataItemRankFilter.TOP: 
		 		MDXExpression.append("Top");
		 		switch(step.getRankType()){
		 		  //count
		 			case DataItemRankFilter.COUNT: 
		 				MDXExpression.append("Count(");
		 				break;
		 			  //percent
		 			case DataItemRankFilter.PERCENT:
		 				MDXExpression.append("Percent(");
		 				break;
		 			  //sum
		 			case DataItemRankFilter.SUM:
		 				MDXExpression.append("Sum(");
		 				break;
		 			// An unknown rank type abandons the partly built buffer and returns the input
		 			// set as it was.
		 			default:
		 				if (_logger.isEnabled(Level.ERROR)) {
		 		 			String rankTypeError = IQDataServicesResourceBundle.getStringResource("RankFilterRankTypeError.txt");
		 					_logger.error(rankTypeError);
		 				}
		 				return currentExpression;
		 	    }
		 		break;
		     //bottom
		 	case DataItemRankFilter.BOTTOM:
		 		MDXExpression.append("Bottom");
		 		switch(step.getRankType()){
		 		  //count
		 			case DataItemRankFilter.COUNT: 
		 				MDXExpression.append("Count(");
		 				break;
		 			  //percent
		 			case DataItemRankFilter.PERCENT:
		 				MDXExpression.append("Percent(");
		 				break;
		 			  //sum
		 			case DataItemRankFilter.SUM:
		 				MDXExpression.append("Sum(");
		 				break;
		 			default:
		 				if (_logger.isEnabled(Level.ERROR)) {
		 		 			String rankTypeError = IQDataServicesResourceBundle.getStringResource("RankFilterRankTypeError.txt");
		 					_logger.error(rankTypeError);
		 				}
		 				return currentExpression;
		 		}
		 		break;
		     default:
		    	 if (_logger.isEnabled(Level.ERROR)) {
		 			String rankOrderError = IQDataServicesResourceBundle.getStringResource("RankFilterRankOrderError.txt");
		 			_logger.error(rankOrderError);
		 		}
		    	 return currentExpression;
		 }
		
		 // Braces turn any set expression into a set argument; for example "X" becomes
		 // "TopCount({X}, ".
		 MDXExpression.append("{");
		 MDXExpression.append(currentExpression);
		 MDXExpression.append("}");
		 MDXExpression.append(", ");
		 
		 
		 //Get rank measures MDXs if they are there
		 String[] byRankNames = null;
		 List byNames = null;
		 // The explicit name array takes precedence, and qualifiers are read only when it is null.
		 // An empty array leaves byNames empty, so no measure argument is written.
		 byRankNames = step.getbyRankNames();
		 if (byRankNames == null)
		 {
		    List byRankQualifier = step.getRankQualifiers();
		    if ((byRankQualifier != null) && (byRankQualifier.size() > 0))
		    {
		      byNames = new ArrayList();
		      for (int i = 0; i < byRankQualifier.size(); ++i)
		      {
		        // A qualifier whose text cannot be resolved is skipped without logging. One whose
		        // measure expression cannot be resolved is logged and skipped. Entries of other
		        // types are ignored.
		        Object obj = byRankQualifier.get(i);
		        if (obj instanceof StringExpression){
		        	StringExpression s = (StringExpression)obj;
		        	 String ss = null;
		        	try{
		        		 ss = s.getText();
		        	} catch (MetadataException e) {}
		        	if (ss != null)
		        		byNames.add(ss);
		        }else if (obj instanceof ExpressionInterface){
		        		ExpressionInterface da = (ExpressionInterface) obj;
		        		
		        		 String daCore = null;
		        		try{
		        			daCore = buildCoreExpression(da);
		        		}catch (Exception e) {
		        			if (_logger.isEnabled(Level.ERROR)) {
		        				_logger.error(e.getMessage(), e);
		        			}
		        		}
		        		if(daCore != null)
		        			byNames.add(daCore);
		        }
		      }
		    }
		 }
		 else
		 {
		    byNames = new ArrayList();
		    for (int i = 0; i < byRankNames.length; ++i)
		    {
		      String rankName = byRankNames[i];
		      byNames.add(rankName);
		    }
		 }
		 
		 // The step value is appended as given, as the second argument after the set.
		 MDXExpression.append(step.getValue());
		 
		 //if there are no rank measure names
		 if(byNames == null || byNames.isEmpty()){
			 if(step.isIncludeTies() ){
				 MDXExpression.append(", TRUE");
			 }
			 MDXExpression.append(")");
			 return MDXExpression.toString();
		 }
		 
		 MDXExpression.append(", ");
		 
		 //if there are rank measure names
		
		 if((byNames.size()) ==1){
			 
			 // A single measure is appended bare, without parentheses.
			 MDXExpression.append(byNames.get(0));
		 }else{ 
			 StringBuffer RankNameBuf = new StringBuffer();
			 int numOfRankNames = 0;
			 // Several names are joined with ", " so they can be wrapped as a tuple, for example A
			 // and B become "(A, B)". A null name ends the loop by moving i past the end, and
			 // every name after it is dropped. Only the explicit name array can supply nulls,
			 // because the qualifier path adds non-null names only.
			 for (int i = 0; i < byNames.size(); i++)
		     {
			   String rankName = (String) byNames.get(i);
			   if (rankName == null) {
				   i =  byNames.size();
			  }else{
				 if (i > 0)
			      RankNameBuf.append(", ");
                 RankNameBuf.append((String)byNames.get(i));
                 numOfRankNames++;
			  }
			   
		      }
			 // Parentheses depend on how many names were actually appended, not on the list size.
			 // For example, [A, null, B] appends only A and so writes "A" without parentheses.
			 if (numOfRankNames > 1) {
		         MDXExpression.append("(");
			 }
		     MDXExpression.append(RankNameBuf.toString());
		  
		     if (numOfRankNames > 1) {
		         MDXExpression.append(")");
		     }
		}
		 
		// The tie flag is the last argument; for example TOP, COUNT, value 10, one measure M and
		// ties give "TopCount({X}, 10, M, TRUE)".
		if(step.isIncludeTies() ){
		 	MDXExpression.append(", TRUE");
		}
		MDXExpression.append(")");
		 
		return MDXExpression.toString();
		
	}
	
	/**
	   * Gets the core MDX expression of a measure or of a measure data item.
	   * Throws an exception if the expression is not a measure, or is a data item
	   * that is not a measure or has an unsupported expression type.
	   */
	  private static String buildCoreExpression(ExpressionInterface expression) throws Exception
	  {
		    // A null result means a measure's unique name could not be resolved; the qualifier
		    // loop then skips that entry without adding a name.
		    StringBuffer coreExpression = new StringBuffer();
		    if ((expression instanceof Measure))
		    {
		      Measure measure = (Measure)expression;
		      String measureExpression = getMeasureExpression(measure);
		      if (measureExpression == null)
		        return null;
		      coreExpression.append(measureExpression);
		    } else if ((expression instanceof DataItem))
		    {
		      DataItem da = (DataItem)expression;
		      // The structure is checked before the expression type, so a data item whose
		      // structure is not a measure throws even when its expression is a Measure.
		      expression = da.getExpression();
		      StructureOfDataItem struct = da.getStructure();
		      if (struct != StructureOfDataItem.STRUCTURE_MEASURE)
		      {
		    	  throw new Exception(IQDataServicesResourceBundle.getStringResource("DataItemDataBasedDataItemMustBeMeasure.txt"));
		      }
		      if ((expression instanceof Measure))
		      {
		        Measure measure = (Measure)expression;
		        String measureExpression = getMeasureExpression(measure);
		        if (measureExpression == null)
		          return null;
		        coreExpression.append(measureExpression);
		      }
		      else if (((expression instanceof ResourceAwareStringExpression)) || ((expression instanceof StringExpression)) || ((expression instanceof TimeExpressionMeasure)))
		      {
		        // For string-based or time measure expressions, the data item's label, not its
		        // expression text, goes inside the fixed measure prefix and the closing bracket.
		        String Exp = da.getLabel();
		        coreExpression.append("[Measures].[&1");
		        coreExpression.append(Exp);
		        coreExpression.append("]");
		      }
		      else
		      {
		    	  throw new Exception(IQDataServicesResourceBundle.getStringResource("DataItemDataBasedBadStringTypeForDataItem.txt"));
		      }
		    }
		    else{
		    	throw new Exception(IQDataServicesResourceBundle.getStringResource("DataItemDataBasedBadTypeForDataItem.txt"));
		    }
		    return coreExpression.toString();
	  }
	  /**
	   * Get the measure expression as the unique name of the measure
	   * @param measure		The measure
	   * @return    The measure expression or null
	   */
	  private static String getMeasureExpression(Measure measure)
	  {
		    StringBuffer buildExpression = new StringBuffer();
		    String measureName = null;
		    try
		    {
		      // The unique name is used unchanged as the measure expression. If it cannot be read,
		      // the error is logged and null is returned, and buildCoreExpression passes that null
		      // on to its caller.
		      measureName = measure.getUniqueName();
		    }
		    catch (MetadataException e)
		    {
		    	if (_logger.isEnabled(Level.ERROR)){
		    		String exceptionError = IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt");
					_logger.error(exceptionError, e);
				}
		      return null;
		    }
		    
		    buildExpression.append(measureName);
		    return buildExpression.toString();
	  }
	  

}
