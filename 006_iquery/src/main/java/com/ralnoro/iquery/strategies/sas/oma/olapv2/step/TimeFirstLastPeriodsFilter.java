/*
 * Builds an MDX LASTPERIODS expression for a time first/last periods filter, reading level, period
 * count and search direction from either a filter step or an expression object; both public entry
 * points pass these to one private builder. The builder resolves level and periods to strings
 * against the data selection, then wraps an OPENINGPERIOD call for forward search or a
 * CLOSINGPERIOD call for backward search. A null or unrecognised direction ends in a
 * GenerationException.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeFirstLastPeriodsFilter {

	private static final Logger _logger = LogManager.getLogger(TimeFirstLastPeriodsFilter.class);
	
	public static String getMDXExpression (DataItemTimeFirstLastPeriodsFilter step, DataSelection dataSelection) throws GenerationException {
		return getExpression(step.getLevel(), step.getPeriods(), step.getSearchDirection(), dataSelection);
	}
	
	public static String getMDXExpression (TimeFilterFirstLastPeriodsExpression expression, DataSelection dataSelection) throws GenerationException {
		return getExpression(expression.getLevel(), expression.getPeriods(), expression.getSearchDirection(), dataSelection);
	}
	
	// Generate the MDX for the time first/last periods filter expression.
	/**
	 * @param level
	 * @param periods
	 * @param searchDirection
	 * @param dataSelection
	 * @return the MDX expression
	 */
	private static String getExpression(ExpressionInterface level, ExpressionInterface periods, String searchDirection, DataSelection dataSelection) throws GenerationException
    {
		StringBuilder MDXExpression = new StringBuilder();
		
        String levelName = MDXGenerationUtil.getExpressionValue(level, dataSelection, null);
        
        // With no periods expression the count is 0, giving "LASTPERIODS(0, ...".
        String periodString = "0"; //string representation if periods == null;
        
        if (periods != null) {
            periodString = MDXGenerationUtil.getExpressionValue(periods, dataSelection, null);
        }
        
        // Integer.parseInt throws NumberFormatException if the resolved value is not a whole
        // number.
        int nPeriods = Integer.parseInt(periodString);
       
        MDXExpression.append("LASTPERIODS(");
        
        if (searchDirection == null) {
        	_logger.debug("No search direction is defined.");
        	throw new GenerationException("No search direction is defined.");
        } else {
        	if(searchDirection.equalsIgnoreCase("FORWARD")) {
                // Only a positive count gets the minus sign, so 3 becomes "LASTPERIODS(-3,
                // OPENINGPERIOD(", while 0 or -2 are written unchanged.
                if (nPeriods > 0) {
                    MDXExpression.append( "-");
                }
                MDXExpression.append(nPeriods).append(", ").append("OPENINGPERIOD(");
            } else if(searchDirection.equalsIgnoreCase("BACKWARD")) {
            	// Backward keeps the count as given, so 3 gives "LASTPERIODS(3, CLOSINGPERIOD(".
            	MDXExpression.append(nPeriods).append(", ").append("CLOSINGPERIOD(");
            } else {
            	throw new GenerationException("Unknown search direction: " + searchDirection);
            }
        }
       
        MDXExpression.append(levelName).append(", ");
       
        // The level name is used twice; for [Time].[Year] the tail is "[Time].[Year],
        // [Time].[Year].HIERARCHY.DEFAULTMEMBER))", closing both the period call and LASTPERIODS.
        MDXExpression.append(levelName).append(".HIERARCHY.DEFAULTMEMBER").append(")").append(")");

        return MDXExpression.toString();
    }
}
