/*
 * Builds the MDX text for a time-based measure function (difference or percent change against the
 * previous period or year, or a cumulative total) over the query's time hierarchy. generateMDX
 * first requires a time hierarchy in OLAPValues, then scans the result items for a time hierarchy
 * whose first level is an AllLevel, resolves the source measure to an MDX reference, and finally
 * writes the function text around that reference. The caller's cummulate builder is cleared on
 * entry and then receives any member definitions the expression depends on, while the return value
 * is the expression itself. OLAPValues is shared state: an MDXVariable registered here for a data
 * item is reused by later calls for the same item.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.expr;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeMeasureExpression {
	private static final Logger _logger = LogManager.getLogger(TimeMeasureExpression.class);
	/**
	 * Errors found while scanning result items or resolving core expressions are logged under the
	 * MDXGenerationUtil logger, not this class's own logger.
	 */
	private static final Logger _mdxLogger = LogManager.getLogger(MDXGenerationUtil.class);

	/**
	 * Returns only the expression; definitions it refers to are left in cummulate, so the caller
	 * must read cummulate after this call and before the next one.
	 */
	public static String generateMDX(List<? extends DataItem> resultItems, DataSelection model, 
			TimeExpressionMeasure tcmExpress, DataItem tcmDataItem,
			StringBuilder cummulate, boolean checkMeasureInResultItem, OLAPValues olapValues) throws GenerationException {
		String hierUName = null;
		Level topLevel = null;
		
		// Clearing here drops anything left from a previous call, so each call's cummulate holds
		// only its own definitions.
		cummulate.delete(0, cummulate.length());
		String orphanMeasure = null; 
		String hierName = null;
		StringBuilder MDXExpression = new StringBuilder();
		
		// ATTEMPT TO TRY FOR TCM FUNCTIONS WITH TC ATTRIBUTE
		boolean isTimeDimension = olapValues.isTimeDimensionPresent();
		// Without a time hierarchy none of the functions below can be written, so generation stops
		// before any work is done.
		if (!isTimeDimension) {
			MessageFormatter mft =	IQDataServicesResourceBundle.getMessageFormatter("TimeMeasureExpressionNoTimeHierarchy.txt");
             throw new  GenerationException(mft);
		}
		
		// Default reference to the hierarchy's first level; when no AllLevel is found below, the
		// cumulative branch prefixes it with the hierarchy name, giving hierName.Levels(0).
		String allLevelName = "Levels(0)"; 
		
		hierName = olapValues.getTimeHierName();
				
		hierUName = olapValues.getTimeHierUniqueName();

		/* This loop is to obtain the all level members for a time dimension
		 * Used in cumulative function when no period attribute is specified. 
		 */
		
		for (DataItem item : resultItems) {
			// Only result items of dimension type 1 whose expression is a Hierarchy are examined;
			// the first one whose first level is an AllLevel sets topLevel and a bracketed name (a
			// level named All Time gives [All Time]) and ends the loop, while other hierarchies
			// reset topLevel to null so the default name stays.
			try {
				// Get the expression of the result item
				ExpressionInterface itemExpression = item.getExpression();
				int dimType = BusinessQueryOLAPUtil.getDimensionType(item, itemExpression);
				if (dimType != 1) 
					continue;
				if(itemExpression instanceof Hierarchy){
					Hierarchy timeHiearchy = (Hierarchy) itemExpression;
					//Get the levels from this hierarchy
					List<Level> levels = timeHiearchy.getLevels();
					if (levels.isEmpty())
						continue;
					topLevel = levels.get(0);
					if (topLevel instanceof AllLevel) {
						allLevelName = "[" + topLevel.getLevelName() + "]";
					}
					else {
						topLevel = null;
						continue;
					}
					break;	
					
				}
			} catch (MetadataException e) {
				// A metadata failure on one item is logged and the scan moves on to the next item
				// instead of failing generation.
				_mdxLogger.error(e);
			}
		}
		
		String function = tcmExpress.getFunction();
		
		// The *source dataitem* (measure) used in the time function
		DataItem nDataItem = tcmExpress.getMeasure();

		
		// Stays true unless the source item is a result item, because only then does OLAPValues
		// hold its measure flag.
		boolean isTimeValueAMeasure = true;
		// Determine if the *source dataitem* (measure) used in the time function is a result item
		boolean measureInResultItem = MDXGenerationUtil.isResultItemInList(resultItems, nDataItem);
		
		if( measureInResultItem ){	
			isTimeValueAMeasure = olapValues.isMeasure(nDataItem);
		}
		
		ExpressionInterface expression = nDataItem.getExpression();
		
		// The time function item's own label names the cumulative member defined when a period is
		// given.
		String nameOfExp = tcmDataItem.getLabel();
		String labelOfDataItem = null;
		
		boolean isCalculatedMeasure = nDataItem.isCalculatedItem();
		// A source measure that is a result item but has no output role, or no role at all, is
		// treated as not in the result so that its definition is written here.
		try {
			// Check whether the measure is omitted from the output.
			if (measureInResultItem && !isCalculatedMeasure) {
				Role role = model.getResultItemRole(nDataItem);
				if (!Role.isOutputResultRole(model, role)) {
					measureInResultItem = false;
				} else if (role == null) {
					measureInResultItem = false;
				}
			}
			// Measure not output by the query: a physical Measure is referenced by its unique
			// name, while a string expression is turned into readable text and handled as a
			// calculated measure.
			if (!measureInResultItem) {
				// Occurs only when the *source dataitem is not in the result columns of query used in TC attribute*
				if (expression instanceof Measure) {
					Measure measure = (Measure) expression;
					orphanMeasure = measure.getUniqueName();
				} else if (expression instanceof ResourceAwareStringExpression || expression instanceof StringExpression ) {
					StringExpressionUtil stringExprUtil = StringExpressionUtil.getInstance();
					orphanMeasure = stringExprUtil.getReadableText(expression);
					isCalculatedMeasure = true;
				} else {
					MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("TimeMeasureExpressionNoMeasure.fmt.txt", nDataItem.getLabel() );
					_logger.error(mft);
					throw new GenerationException(mft);
				}
				// For example the text <Sales> becomes Sales, so the text carries no angle
				// brackets into the MDX.
				if (orphanMeasure != null) {		// strip angle brackets from the measure text
					orphanMeasure = orphanMeasure.replaceAll(">", "");
					orphanMeasure = orphanMeasure.replaceAll("<", "");
				}
			
				// it's possible for a measure expression to not have any measures in it
				if( orphanMeasure != null && !measureInResultItem && isCalculatedMeasure ){
					StringBuilder tempLabMeas = new StringBuilder();
					String dataItemLabelForMeasure = nDataItem.getLabel();
					tempLabMeas.append(olapValues.getMeasureCaption()).append(".[").append(dataItemLabelForMeasure).append("]");	
					labelOfDataItem = tempLabMeas.toString();
					boolean hasOLAPValue = olapValues.hasOLAPValue(nDataItem);
					if( !hasOLAPValue ) {
						MDXVariable mdxVariable = new MDXVariable(olapValues.getMetadataInterface(), nDataItem, false, model);
						mdxVariable.setLabel(olapValues.getMeasureCaption());
						mdxVariable.setCounter(1);
						mdxVariable.setMDXExpression(orphanMeasure);
						cummulate.append(mdxVariable.getMDXPhrase());
						olapValues.setOLAPValue(nDataItem, OLAPItemType.MDXVARIABLE, mdxVariable);
						olapValues.setOLAPValue(nDataItem, OLAPItemType.ISMEASURE, Boolean.TRUE);
					}
					else {
						MDXVariable mdxVar = (MDXVariable) olapValues.getOLAPValue(nDataItem, OLAPItemType.MDXVARIABLE);
						mdxVar.setCounter(mdxVar.getCounter());
						labelOfDataItem = mdxVar.getLabel();
					}
				} else if (orphanMeasure != null && ! measureInResultItem) {
					labelOfDataItem = orphanMeasure;
				}
			} else {
				// A result item that OLAPValues does not mark as a measure cannot be a time
				// function source; the error lists the expression text and the item's label.
				if (!isTimeValueAMeasure) {
					Object msgArgs2[] = new Object[] {
							expression.toString(),
							IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionNoMeasure.fmt.txt", nDataItem.getLabel()) };
					ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
					GenerationException ge = new GenerationException(msF);
					throw ge;
				} else {
					// The source item is in the result and is a measure, so its reference comes
					// from buildCoreExpression, which takes the DataItem branch for it.
					labelOfDataItem = buildCoreExpression(nDataItem, olapValues);
				}
			}
		} catch (MetadataException e) {
			// Metadata failures from any branch above are reported with the source expression's
			// text and keep the original exception as the cause.
			Object msgArgs2[] = new Object[] {
					expression.toString(),
					IQDataServicesResourceBundle.getStringResource("TimeMeasureExpressionMetaE.txt")
			};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
			throw new GenerationException (msF, e);
		}	// catch
		
		// With hierarchy H and measure M, the previous period form is iif(H.PREVMEMBER is NULL,
		// NULL, (M, H.CURRENTMEMBER) - (M, H.PREVMEMBER)); the year form tests PARALLELPERIOD on
		// the top level name but subtracts (M, ParallelPeriod(U,1,H.CURRENTMEMBER)) with U the
		// hierarchy's unique name.
		if (function.equals("DIFFERENCE_PREVIOUS_YEAR") || function.equals("DIFFERENCE_PREVIOUS_PERIOD")) {
			StringBuilder differenceMDX = new StringBuilder();
			if (function.equals("DIFFERENCE_PREVIOUS_YEAR"))  
				differenceMDX.append("iif(PARALLELPERIOD(").append(olapValues.getTimeTopLevelName()).append(", 1, ").append(hierName).append(".CURRENTMEMBER) is ");
			else				
				differenceMDX.append("iif(").append(hierName).append(".PREVMEMBER is ");
			
			differenceMDX.append( "NULL, NULL, ");

			differenceMDX.append("(").append(labelOfDataItem);
			differenceMDX.append(", ").append(hierName).append(".CURRENTMEMBER)");
			differenceMDX.append(" - (").append(labelOfDataItem).append(", " );
			if (function.equals("DIFFERENCE_PREVIOUS_YEAR"))  
				differenceMDX.append ("ParallelPeriod(").append(hierUName).append(",1,").append(hierName).append(".CURRENTMEMBER");
			else 
				differenceMDX.append(hierName).append(".PREVMEMBER)");
			
			// The year form leaves ParallelPeriod and its tuple open above, so two closing
			// brackets are added here before the final one closes the iif.
			if (function.equals("DIFFERENCE_PREVIOUS_YEAR"))  
				differenceMDX.append ("))");
			
			differenceMDX.append(")");
			
			MDXExpression.append(differenceMDX);
		}
		else if (function.equals("PERCENTCHANGE_PREVIOUS_PERIOD") || function.equals("PERCENTCHANGE_PREVIOUS_YEAR")) {
			StringBuilder percentMDX = new StringBuilder();
			StringBuilder dMDX = new StringBuilder();
			if(function.equals("PERCENTCHANGE_PREVIOUS_YEAR"))  
				percentMDX.append("iif(PARALLELPERIOD(").append(olapValues.getTimeTopLevelName()).append(", 1, ").append(hierName).append(".CURRENTMEMBER) is ");
			else 
				percentMDX.append("iif(").append(hierName).append(".PREVMEMBER is ");
			percentMDX.append("NULL, NULL, ");

			dMDX.append("(").append(labelOfDataItem);
			if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR"))
				dMDX.append(")");
			else 
				dMDX.append(", ").append(hierName).append(".CURRENTMEMBER)");
			dMDX.append(" - (").append(labelOfDataItem).append(", " );
			if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR"))  
				dMDX.append ("ParallelPeriod(").append(hierUName).append(",1,").append(hierName).append(".CURRENTMEMBER");
			else {
				dMDX.append(hierName).append(".PREVMEMBER)");
			}
			if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR"))  
				dMDX.append ("))");
			// This bracket closes the inner group opened by the ( ( prefix, and the ) / that
			// follows closes the outer group.
			dMDX.append(")");
			percentMDX.append( "( ( ").append(dMDX.toString()).append(") / (").append(labelOfDataItem).append(", ");
			if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR"))
				percentMDX.append ("ParallelPeriod(").append(hierUName).append(",1,").append(hierName).append(".CURRENTMEMBER");
			else {
				percentMDX.append(hierName);
				percentMDX.append(".PREVMEMBER)");
			}
			if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR"))  
				percentMDX.append ("))");
			percentMDX.append(")");
			MDXExpression.append(percentMDX);
		} else if(function.equals("CUMULATIVE")) {
			// With no period, the running total is an iif on H.CURRENTMEMBER.level.ordinal > 1:
			// above level 1 it aggregates PeriodsToDate over the hierarchy's unique name,
			// otherwise it returns NULL for an empty M or aggregates PeriodsToDate from the all
			// level found earlier.
			if (tcmExpress.getPeriod() == null ) {
				StringBuilder cumulativeMDX = new StringBuilder();
				boolean addParen1 = false;
				boolean addParen2 = false;
				cumulativeMDX.append("iif(").append(hierName).append(".CURRENTMEMBER.level.ordinal > 1 ")
						.append(", AGGREGATE( CROSSJOIN( {PeriodsToDate(").append(hierUName).append(", ").append(hierName).append(".CURRENTMEMBER)}, {")
						.append(labelOfDataItem).append("} ) )")
						.append(", ")
						.append("iif(isempty(").append(labelOfDataItem).append("), NULL, ")
						.append("AGGREGATE( CROSSJOIN( {PeriodsToDate( ");
				// If the scan found no AllLevel, the default Levels(0) is qualified with the
				// hierarchy name; a found level name is already bracketed and is used as it is.
				if(topLevel == null){
					cumulativeMDX.append(hierName).append(".").append(allLevelName).append(",");
				}
				else{
					cumulativeMDX.append(allLevelName).append(",");
				}
				cumulativeMDX.append(hierName).append(".CURRENTMEMBER)}, {")
				.append(labelOfDataItem).append("} ) )")
				.append(" ))");
				
				if( addParen1 ){	
					cumulativeMDX.append(" )");
				}
				if( addParen2 ){
					cumulativeMDX.append(" )");
				}
				MDXExpression.append(cumulativeMDX);
			} else {
				// MDX formatting
				cummulate.append(MDXGenerationUtil.NEWLINE).append("MEMBER ").append(olapValues.getMeasureCaption()).append(".[&#&").append(nameOfExp).append("] AS").append(MDXGenerationUtil.NEWLINE + "     ")
						.append("'iif(").append(tcmExpress.getPeriod()).append(".Level.Ordinal < ").append(hierName).append(".CURRENTMEMBER.level.Ordinal, ").append("AGGREGATE(Head(Descendants(").append(tcmExpress.getPeriod()).append(", ").append(hierName).append(".CURRENTMEMBER.Level,SELF),1).Item(0):").append(hierName).append(".CURRENTMEMBER,")
						.append(labelOfDataItem).append("), ")
						.append("AGGREGATE(")
						.append(tcmExpress.getPeriod()).append(": Tail(Ancestors(").append(hierName).append(".CURRENTMEMBER, ").append(tcmExpress.getPeriod()).append(".Level,SELF),1).Item(0),")
						.append(labelOfDataItem).append("))'");

				// When a period is given, cummulate already holds a member named with the &#&
				// prefix and the item's label: if the period's level is above the current member's
				// level, it aggregates from the first descendant of the period at the current
				// level up to the current member, otherwise from the period to the current
				// member's ancestor at the period's level. The returned expression gives NULL for
				// an empty measure and otherwise refers to that member.
				StringBuilder cumulativeMDX = new StringBuilder();
				cumulativeMDX.append("iif(")
				.append("ISEMPTY(").append(labelOfDataItem).append("), NULL,")
				.append(olapValues.getMeasureCaption()).append(".[&#&").append(nameOfExp).append("])");	
				MDXExpression.append(cumulativeMDX);	
				
			}
		} else {
			// Any other function name is rejected with the same no-measure message, naming the
			// source item.
			MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("TimeMeasureExpressionNoMeasure.fmt.txt", nDataItem.getLabel() );
			_logger.error(mft);
			throw new GenerationException(mft);
		}
		return MDXExpression.toString();
	}
	
	/**
	 * Convert expression to a string or MDX statement.
	 * 
	 * @param expression the expression to convert
	 * @param olapValues the OLAP values of the current generation
	 * @return the string or MDX statement for the expression
	 * @throws GenerationException if the expression cannot be converted
	 */
	private static String buildCoreExpression( ExpressionInterface expression, OLAPValues olapValues) throws GenerationException {
		
		String returnValue = "";
		
		try {

			// A physical measure is used directly by its unique name.
			if (expression instanceof Measure) {
				String measureName = null; 
				measureName = ((Measure)expression).getUniqueName();
				returnValue = measureName;
			} else if (expression instanceof ConstantExpression || expression instanceof StringExpression || expression instanceof Prompt) {
				// Constants, string expressions and prompts are turned into their value against
				// the current data selection.
				returnValue = MDXGenerationUtil.getExpressionValue(expression, olapValues.getDataSelection(), null);
			} else if (expression instanceof DataItem) {
				
				// A data item must have measure structure; anything else is logged and rejected.
				if( ((DataItem)expression).getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
					Object msgArgs2[] = new Object[] { IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt") };
		    		_mdxLogger.error(((DataItem)expression).getStructure());
		    		ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
					throw new GenerationException(msF);
				}
				ExpressionInterface expr = ((DataItem)expression).getExpression();
				
				// Nested string or time function expressions are resolved by MDXGenerationUtil's
				// own buildCoreExpression, which is given the enclosing data item.
				if (expr instanceof ResourceAwareStringExpression || expr instanceof TimeExpressionMeasure) {
					returnValue = MDXGenerationUtil.buildCoreExpression( (DataItem)expression, olapValues);
				} else if (expr instanceof Measure) {
					// A measure wrapped in a data item gets its unique name followed by a space.
					String measureName = ((Measure)expr).getUniqueName();
					returnValue = measureName + " ";
				} else {
					Object msgArgs2[] = new Object[] { IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt") }; 
		    		_mdxLogger.error(expr);
		    		ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
		    		throw new GenerationException(msF);
				}
			} else {
				// Any other expression type has no MDX form here, so it is logged and rejected.
				Object msgArgs2[] = new Object[] { IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt") }; 
				_mdxLogger.error(expression);
	    		ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
				throw new GenerationException(msF);
			}
		} catch (MetadataException e) {
			// Metadata failures are logged with the expression and rethrown with the original
			// exception kept as the cause.
			Object msgArgs2[] = new Object[] { IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt") }; 
			_mdxLogger.error(expression);
    		ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
			_logger.error(msF);
			throw new GenerationException(msF, e);
		}
		
		return returnValue;

	}

}
