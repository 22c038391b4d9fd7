/*
 * Builds the WITH-clause text for fraction-of-total data items in MDX generation. The constructor
 * splits the row and column result items into category nesting lists. For each fraction item it
 * picks a nesting list and a list of totaled member strings from the denominator type and roles,
 * and passes them to generateMDXExpression. That method writes a numerator/(numerator,members)
 * division, using getOrphanNumerator to choose between a measure unique name and a label. Each
 * non-empty result is placed, by position, into the matching pair of AS templates.
 * getFractionTotalExpression only returns the assembled text.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.expr;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.physical.Measure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FractionTotalExpression
{
	/**
	 * Stays null if the constructor throws.
	 */
	String FractionalExpression;
	/**
	 * Set by the constructor together with bmModel; getOrphanNumerator reads both, so it depends
	 * on the constructor having run this far.
	 */
	List resultItems;
	BusinessModel bmModel;

    private static final Logger _logger = LogManager.getLogger(FractionTotalExpression.class);


	/**
	 * Builds the WITH clause members for the fraction-of-total data items.
	 */	
	@Deprecated
	public FractionTotalExpression(DataSelection model, List totalPercentTemp, List columnTotal, List rowTotal, List totalPercentASList, List totalPercentAS2List) throws GenerationException
	{
		// Collects the AS text and filled template for every item that yields an expression, in
		// input order.
		StringBuffer WITHClause = new StringBuffer();
		bmModel = model.getBusinessModel();
		resultItems = model.getResultItems();
		
		try{		
			Iterator iTPercent = totalPercentTemp.iterator();
			List rowsTP = null;
			List colsTP = null;
			
			rowsTP = model.getResultItems(Role.ROW);
			colsTP = model.getResultItems(Role.COLUMN);
			Iterator rowsTPI = rowsTP.iterator();
			Iterator colsTPI = colsTP.iterator();
			DataItem dTP;
			ExpressionInterface e;
			Role rTP;
			List rowTP = new ArrayList();
			List colTP = new ArrayList();		
			Role rDenom;
			int colCount = 0;
			int rowCount = 0;
			int iTPCnt = 0;
			// Only hierarchy, dimension or level items go into the nesting lists, so measures on
			// an axis never take part in the totals tuple.
			while (rowsTPI.hasNext())
			{
				dTP = (DataItem)rowsTPI.next();
				if (dTP.getStructure() == StructureOfDataItem.STRUCTURE_HIERARCHY || dTP.getStructure() == StructureOfDataItem.STRUCTURE_DIMENSION || dTP.getStructure() == StructureOfDataItem.STRUCTURE_LEVEL)
				{
					rowTP.add(dTP);
					rowCount++;
				}
			}
			while (colsTPI.hasNext())
			{
				dTP = (DataItem)colsTPI.next();
				if (dTP.getStructure() == StructureOfDataItem.STRUCTURE_HIERARCHY || dTP.getStructure() == StructureOfDataItem.STRUCTURE_DIMENSION || dTP.getStructure() == StructureOfDataItem.STRUCTURE_LEVEL)
				{
					colTP.add(dTP);
					colCount++;
				}
			}
		
			iTPCnt = 0;
			// iTPCnt matches each fraction item to entries of the two AS lists by position. It
			// advances only for items whose expression is a FractionOfTotalExpression, so other
			// items in totalPercentTemp do not use up an AS slot.
			while (iTPercent.hasNext())
			{
				String FractionExpressionStr = "";
				DataItem denominator = null;
				dTP = (DataItem)iTPercent.next();
				
				e = dTP.getExpression();
				
				if(e instanceof FractionOfTotalExpression)
				{
					FractionOfTotalExpression fE = (FractionOfTotalExpression)e;
					denominator = fE.getDenominator();
					int denominatorType = fE.getDenominatorType();
					
					if (denominatorType == FractionOfTotalExpression.DENOMINATOR_IS_GRAND_TOTAL)
					{
						// A grand-total denominator needs totals on both axes; if either axis has
						// none, only an error is logged and the string stays empty.
						if ((model.getTotalType(Role.COLUMN).equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) || (model.getTotalType(Role.ROW).equalsIgnoreCase(BusinessQuery.TOTAL_NONE)))	
						{
							if(_logger.isEnabled(Level.ERROR)){_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpressionNotTotaling.txt"));}
						}
						else
						{						
							// Column totals come before row totals and column items before row
							// items, in the totals list and in the nesting list alike.
							List allTotalMap = new ArrayList();
							allTotalMap.addAll(columnTotal);
							allTotalMap.addAll(rowTotal);						
							List allTP = new ArrayList();
							allTP.addAll(colTP);
							allTP.addAll(rowTP);
							FractionExpressionStr = generateMDXExpression(allTP, allTotalMap, fE, denominator, denominatorType);
						}
					}
					else if (denominatorType == FractionOfTotalExpression.DENOMINATOR_IS_COLUMN_TOTAL)
					{
						// An axis with no nesting items leaves the string empty, so only this item
						// is skipped; iTPCnt still advances.
						if (!rowTP.isEmpty())
						{
							// A column-total denominator uses the row-axis nesting and row totals;
							// the row-total case below uses the column axis and column totals.
							FractionExpressionStr = generateMDXExpression(rowTP, rowTotal, fE, denominator, denominatorType);
						}
					}
					else if (denominatorType == FractionOfTotalExpression.DENOMINATOR_IS_ROW_TOTAL)
					{
						if (!colTP.isEmpty())
						{
							FractionExpressionStr = generateMDXExpression(colTP, columnTotal, fE, denominator, denominatorType);
						}
					}
					else if (dTP != null)
					{
						// Any other denominator type is resolved from where the fraction item and
						// its denominator sit in the query.
						rTP = model.getResultItemRole(dTP);
						rDenom = model.getResultItemRole(denominator);
						
						
						if ((rDenom != null) && (rTP != null))
						{
							// True when either the item or its denominator is on neither the row
							// nor the column axis.
							if  (!((rTP == Role.COLUMN) || (rTP == Role.ROW)) || !((rDenom == Role.COLUMN) || (rDenom == Role.ROW)))
							{
								if (rDenom == Role.BACKGROUND)
								{
									List allTotalMap = new ArrayList();
									allTotalMap.addAll(columnTotal);
									allTotalMap.addAll(rowTotal);
									
									List allTP = new ArrayList();
									allTP.addAll(colTP);
									allTP.addAll(rowTP);
									// The literal 1 is passed here as the type instead of this
									// item's denominatorType.
									FractionExpressionStr = generateMDXExpression(allTP, allTotalMap, fE, denominator, 1);
								}
								else
								{
									if(_logger.isEnabled(Level.ERROR)){_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpressionBadRole.txt"));}
								}
								
							}
							else
							{
								// When the denominator's axis is not totaled, the string stays
								// empty and this item adds nothing to the clause.
								if (model.getTotalType(rDenom).equalsIgnoreCase(BusinessQuery.TOTAL_NONE))
								{
									// do not generate expression 
								}
								else
								{
									
									if (rDenom == Role.COLUMN)
									{
										FractionExpressionStr = generateMDXExpression(colTP, columnTotal, fE, denominator, denominatorType);
									}
									else
									{
										FractionExpressionStr = generateMDXExpression(rowTP, rowTotal, fE, denominator, denominatorType);
									}
								}
							}
						}
						else
						{
							if(_logger.isEnabled(Level.ERROR)){_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpressionBadRole.txt"));}
						}
					}
				

					// An empty string means the item was skipped, but it still consumes its AS
					// index below.
					if (FractionExpressionStr.length() > 0)
					{
						int endOfAs = totalPercentASList.size() - 1;
						// Items past the end of totalPercentASList are dropped.
						// totalPercentAS2List must be at least as long, or get throws and the
						// catch below turns that into a GenerationException.
						if(iTPCnt <= endOfAs)
						{
							String tAS = totalPercentASList.get(iTPCnt).toString();
							WITHClause.append(tAS);
							String tA = totalPercentAS2List.get(iTPCnt).toString();
							// Only the first ##Fraction##Total marker is replaced.
							// The generated MDX is quoted before appendReplacement, so $ and
							// backslash are inserted as literal text.
							Pattern p = Pattern.compile("##Fraction##Total");
							StringBuffer sb = new StringBuffer();
							Matcher m = p.matcher(tA);
							boolean found = m.find();
							// With no marker in the template, appendTail copies the template
							// unchanged.
							if (found)
							{
								m.appendReplacement(sb, Matcher.quoteReplacement(FractionExpressionStr));
							}
							m.appendTail(sb);
							WITHClause.append(sb.toString());
						}
					}
					iTPCnt++;		
				}
			}
			// Assigned only after every item has been processed.
			FractionalExpression = WITHClause.toString();
		}
		catch(Exception ex)
		{
			// Failures from helpers, including the IllegalStateException from getOrphanNumerator,
			// are logged here and rethrown wrapped.
			if(_logger.isEnabled(Level.ERROR)){_logger.error(ex.getLocalizedMessage(), ex);}
			throw (new GenerationException(ex));
		}
		
	}
	
	/**
	 * Returns the numerator's measure unique name only when the numerator is absent from the
	 * result items but is a business model item whose expression is a Measure. Otherwise it
	 * returns null, and the caller then refers to the numerator by label. A failed unique-name
	 * lookup throws.
	 */
	public String getOrphanNumerator(FractionOfTotalExpression expression)
	{
		DataItem dA;
		dA = expression.getNumerator();
		List<DataItem> businessItems = bmModel.getResources(DataItem.class);
		Iterator<DataItem> resultIterator = businessItems.iterator();	
		Iterator resultIterator2 = resultItems.iterator();	
		boolean foundNumerator = false;
		// Membership uses DataItem.equals. The scan runs to the end even after a match, which
		// leaves the result unchanged.
		while (resultIterator2.hasNext())
		{
			DataItem resultItem = (DataItem)resultIterator2.next();
			if (resultItem.equals(dA))
			{
				foundNumerator = true;
			}
		}
		if (!foundNumerator)
		{
			// Look at all the business items
			resultIterator = businessItems.iterator();	
			StringBuffer mExpression = new StringBuffer();
			// If an equal business item's expression is not a Measure, the scan keeps going and a
			// later equal item can still match.
			while (resultIterator.hasNext())
			{
				DataItem resultItem = resultIterator.next();
				if (resultItem.equals(dA))
				{
					ExpressionInterface expressiona = resultItem.getExpression();;				
					if (expressiona instanceof Measure)
					{
						String measureName = null;
						Measure meas = (Measure)expressiona;
						try
						{
							measureName = meas.getUniqueName();
						}
						catch (MetadataException e)
						{
							if(_logger.isEnabled(Level.ERROR)){_logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"));}
							// The lookup failure is rethrown unchecked, so callers inside the
							// constructor reach its catch block.
							throw new IllegalStateException(e.getMessage(), e);
						}
						mExpression.append(measureName);			
						return mExpression.toString();
					}
				}
			}
		}
		return null;
	}
	
	public String getFractionTotalExpression()
	{
		return this.FractionalExpression;
	}
	
	/**
	 * Returns "numerator/(numerator,member1,...,memberN)". Example: numerator label Sales with the
	 * single member [Time].[All] gives [Measures].[&1Sales]/([Measures].[&1Sales],[Time].[All]).
	 * The nest list matters only for the subtotal type.
	 */
	private String generateMDXExpression(List nest, List totaledMembers, FractionOfTotalExpression expression, DataItem denominator, int denominatorType)
	{
		StringBuffer percentTotalStr = new StringBuffer();
		Iterator nested = nest.iterator();
		Iterator members = totaledMembers.iterator();		
		DataItem dA;
		String daLabel;
		dA = expression.getNumerator();
		daLabel = dA.getLabel();
		
		// A measure unique name is used as-is; without one, the numerator is referenced by its
		// label with the [Measures].[&1 prefix.
		String otherLabel = getOrphanNumerator(expression);
		if (otherLabel != null)
		{
			percentTotalStr.append(otherLabel);
			percentTotalStr.append("/(");
			percentTotalStr.append(otherLabel);
			percentTotalStr.append(",");
		}
		else
		{
			percentTotalStr.append("[Measures].[&1");
			percentTotalStr.append(daLabel);
			percentTotalStr.append("]/([Measures].[&1");
			percentTotalStr.append(daLabel);
			percentTotalStr.append("],");
		}
		
		// For a category subtotal, only a leading run of totaled members is written, and its
		// length depends on where the denominator sits in the nesting list.
		if (denominatorType == FractionOfTotalExpression.DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM)
		{
			String definition;
			int ct = 0;
			while (nested.hasNext())
			{
				DataItem daI = (DataItem)nested.next();
				String labDaI = daI.getLabel();
				String denoLabel = denominator.getLabel();
				// Labels compare case-insensitively. If the match is the last nesting item, every
				// totaled member is used. Otherwise ct is its index plus one, and the loop below
				// writes the first ct members. Example: nesting A,B,C with denominator A gives
				// ct 1, so member 0 is written. With no match, ct equals the nesting size.
				if (labDaI.equalsIgnoreCase(denoLabel))
				{
					if (nested.hasNext())
					{
						ct++;
						break;
					}
					else
					{
						while(members.hasNext())
						{
							definition = (String)members.next();
							percentTotalStr.append(definition);
							if (members.hasNext())
							{
								percentTotalStr.append(",");
							}
							else
							{
								percentTotalStr.append(")");
							}
						}
						return percentTotalStr.toString();
					}
				}				
				ct++;				
			}
			// When ct is 0, which happens only with an empty nesting list, the first member is
			// still written and closed, because ctt + 1 < 0 is never true.
			int ctt = 0;
			while(members.hasNext())
			{
				definition = (String)members.next();
				percentTotalStr.append(definition);
				if (ctt + 1 < ct)
				{
					percentTotalStr.append(",");
				}
				else
				{
					percentTotalStr.append(")");
					break;
				}
				ctt++;
			}
			// If the members run out before ct is reached, or none exist, the text ends in a
			// comma, which becomes the closing parenthesis.
			if (percentTotalStr.charAt(percentTotalStr.length() - 1) == ',')
			{
				percentTotalStr.setCharAt(percentTotalStr.length() - 1, ')');
			}
			return percentTotalStr.toString();
		}
		else
		{
			String definition;				
			// Every other type uses all totaled members in order, separated by commas.
			while(members.hasNext())
			{
				definition = (String)members.next();
				percentTotalStr.append(definition);
				if (members.hasNext())
				{
					percentTotalStr.append(",");
				}
				else
				{
					percentTotalStr.append(")");
				}
			}
	
			return percentTotalStr.toString();
		}
	}
}
