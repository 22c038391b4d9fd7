package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds <Top|Bottom><Count|Percent|Sum>. Rank order 0 is Top and 1 is Bottom; rank type 0 is
 * Count, 1 is Percent and 2 is Sum. Any other order or type logs an error and returns
 * currentExpression unchanged, so that filter is skipped.
 */
public class RankFilter {
	
	private static final Logger _logger = LogManager.getLogger(RankFilter.class);
	
	/**
	 * Return the rank filter expression for the query tree.
	 * @param currentExpression
	 * @param step
	 * @param olapValues
	 * @return String the MDX string for the rank filter of query tree step.
	 * @throws GenerationException 
	 */
	public static String getMDXExpression(String currentExpression, 
			DataItemRankFilter step, OLAPValues olapValues) throws GenerationException {
		// If "includeTies" is true and rankType is not "Count", then an error is logged
		// and the rank filter is skipped, since including ties is only supported for "Count".
		if(step.isIncludeTies() && step.getRankType()!=DataItemRankFilter.COUNT) {
			if(_logger.isEnabled(Level.ERROR)){
				_logger.error(IQDataServicesResourceBundle.getStringResource("RankFilterIncludeTiesError.txt"));
			}
			// Ties are emitted only for Count. Asking for ties with Percent or Sum skips the whole
			// filter instead of dropping the flag.
			return currentExpression;
		}
		
		StringBuilder MDXExpression = new StringBuilder();
		
		// The generated format is:
		// <Top|Bottom><Count|Percent|Sum>({set}, value[, rank-qualifiers][, TRUE])
		switch(step.getRankOrder()) {
		// "top" order which is the most common one
		case DataItemRankFilter.TOP:
			MDXExpression.append("Top");
			// Different types depend on how we rank
			switch(step.getRankType()) {
			case DataItemRankFilter.COUNT:
				MDXExpression.append("Count("); break;
			case DataItemRankFilter.PERCENT:
				MDXExpression.append("Percent("); break;
			case DataItemRankFilter.SUM:
				MDXExpression.append("Sum("); break;
			default:
				if(_logger.isEnabled(Level.ERROR)){
					_logger.error(IQDataServicesResourceBundle.getStringResource("RankFilterRankTypeError.txt"));
				}
				// In case of error, skip the rank filter
				return currentExpression;
			}
			break;
			// "bottom" order
		case DataItemRankFilter.BOTTOM:
			MDXExpression.append("Bottom");
			// Different types depend on how we rank
			switch(step.getRankType()) {
			case DataItemRankFilter.COUNT:
				MDXExpression.append("Count("); break;
			case DataItemRankFilter.PERCENT:
				MDXExpression.append("Percent("); break;
			case DataItemRankFilter.SUM:
				MDXExpression.append("Sum("); break;
			default:
				if(_logger.isEnabled(Level.ERROR)){
					_logger.error(IQDataServicesResourceBundle.getStringResource("RankFilterRankTypeError.txt"));
				}
				// In case of error, skip the rank filter
				return currentExpression;
			}
			break;
		default:
			if(_logger.isEnabled(Level.ERROR)){
				_logger.error(IQDataServicesResourceBundle.getStringResource("RankFilterRankOrderError.txt"));
			}
			// In case of error, skip the rank filter
			return currentExpression;
		}
	
		// Append the filter node's name
		MDXExpression.append("{").append(currentExpression).append("}").append(", ");
		
		// Append the rank qualifiers
		// By rank names and rank qualifiers are mutually exclusive
		String[] byRankNames = null;
		List<String> byNames = null;
		// A non-null byRankNames array takes precedence over the rank qualifiers, even when the
		// array is empty; an empty array falls back to CURRENTMEMBER.
		byRankNames = step.getbyRankNames();
		// If the byRankNames are not null, we'll use the name strings.
		// Otherwise, we'll check the expression parts. 
		if(byRankNames==null) {
			List<ExpressionInterface> byRankQualifier = step.getRankQualifiers();
			if(byRankQualifier!=null && byRankQualifier.size()>0){
				Iterator<ExpressionInterface> iter = byRankQualifier.iterator();
				byNames = new ArrayList<String>();
				while(iter.hasNext()){
					ExpressionInterface object = iter.next();
					// Call buildCoreExpression() to get a measure part of the rank qualifier
					// If the expression is null, then we skip it
					String core  = MDXGenerationUtil.buildCoreExpression(object,olapValues);
					// Qualifiers whose core expression is null are dropped. If all of them are
					// null, the list ends up empty and the CURRENTMEMBER form is used.
					if(core!=null){
						byNames.add(core);
					}
				}
			}
		} else {
			byNames = new ArrayList<String>();
			for(int i=0; i<byRankNames.length; i++){
				String rankName = byRankNames[i];
				byNames.add(rankName);
			}
		}
		
		// The value is inserted verbatim. For example, value 10 with no names gives "TopCount({s},
		// 10,[Measures].CURRENTMEMBER)".
		String value = String.valueOf(step.getValue());
		MDXExpression.append(value);
		
		// If there are no rank names, then we'll print the [Measures].CURRENTMEMBER
		if(byNames==null){
			MDXExpression.append(",[Measures].CURRENTMEMBER");
			// Add the "includeties" if necessary
			if(step.isIncludeTies()){
				MDXExpression.append(", TRUE");
			}
			MDXExpression.append(")");
			return MDXExpression.toString();
		} 
		
		// An empty list produces the same output as a null list.
		if(byNames.size()==0){
			MDXExpression.append(",[Measures].CURRENTMEMBER");
			// Add the "includeties" if necessary
			if(step.isIncludeTies()){
				MDXExpression.append(", TRUE");
			}
			MDXExpression.append(")");
			return MDXExpression.toString();
		} 
		// Now we have at least one rank qualifier, let's print them out.
		MDXExpression.append(", ");

		// For a single rank qualifier name, then we'll print it out directly
		if(byNames.size()==1){
			MDXExpression.append(byNames.get(0));
		} else {
			StringBuilder RankNameBuf = new StringBuilder();
			// For more than one name, join them with commas into a tuple
			int numOfRankNames = 0;
			for(int i=0; i<byNames.size(); i++){
				String rankName = byNames.get(i);
				// Moving i past the end stops the loop, so every name after the first null is
				// ignored.
				if(rankName==null){
					// Stop at the first null name
					i = byNames.size();
				} else {
					if(i>0){
						RankNameBuf.append(", ");
					}
					RankNameBuf.append(byNames.get(i));
					numOfRankNames++;
				}				
			}
			// Parentheses are added only when at least two names were kept. For example, names [A]
			// and [B] with value 5 give "TopCount({s}, 5, ([A], [B]))".
			if(numOfRankNames>1) {
				MDXExpression.append("(");
			}
			MDXExpression.append(RankNameBuf.toString());
			if(numOfRankNames>1) {
				MDXExpression.append(")");
			}
		}
		
		// Add the "includeties" if necessary
		if(step.isIncludeTies()){
			MDXExpression.append(", TRUE");
		}
		// Finally, we add the close parentheses ")"
		MDXExpression.append(")");

		return MDXExpression.toString();
	}
	
}
