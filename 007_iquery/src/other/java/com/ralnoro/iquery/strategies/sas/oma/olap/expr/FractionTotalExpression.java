package com.ralnoro.iquery.strategies.sas.oma.olap.expr;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class generates the nested MDX segment for fraction of total.
 */
public class FractionTotalExpression {
	
	String FractionalExpression;

	BusinessModel bmModel = null; // this holds the entire business model 

	List resultItems = null;

	static Class dataItemClass;

	/**
	 * This constructs the nested MDX segment for fraction of total.
	 * 
	 * @param selection
	 *            The data selection being generated.
	 * @throws GenerationException 
	 */

	public FractionTotalExpression(DataSelection selection, List fracTotalExprs, List aggregateRowInds,
			List aggregateColInds, List frameInds, List frameExpressions) throws GenerationException {

		StringBuffer expressions = new StringBuffer();
		
		// resource bundle key
		String bundleName;
		
		bmModel = selection.getBusinessModel();
		
		resultItems = selection.getResultItems();
		

		try {

			// These variables are for accessing result items
			Iterator aDataItem;
			List rowDimensionsTemp;
			List columnDimensionsTemp;
			List columnItems;
			List rowItems;
			int rows = 0;
			int columns = 0;
			

			aDataItem = fracTotalExprs.iterator();

			rowItems = selection.getResultItems(Role.ROW);
				
			columnItems = selection.getResultItems(Role.COLUMN);
				 
				Iterator tempItr = rowItems.iterator();
								
				Iterator tempItrColumn = columnItems.iterator();
								
				rowDimensionsTemp = new ArrayList(); 
				columnDimensionsTemp = new ArrayList();
				
				// add all dimensions to a new list
				
				while (tempItr.hasNext())
				{
					DataItem dimItem = (DataItem) tempItr.next();	
									
					if ((dimItem.getStructure() == StructureOfDataItem.STRUCTURE_HIERARCHY) ||
						 (dimItem.getStructure() == StructureOfDataItem.STRUCTURE_DIMENSION) ||
						 (dimItem.getStructure() == StructureOfDataItem.STRUCTURE_LEVEL)		)
					{
						rowDimensionsTemp.add(dimItem);
						rows++;
					}

				}
				
				while (tempItrColumn.hasNext())
				{
					DataItem dimItem = (DataItem) tempItrColumn.next();	
									
					if ((dimItem.getStructure() == StructureOfDataItem.STRUCTURE_HIERARCHY) ||
						 (dimItem.getStructure() == StructureOfDataItem.STRUCTURE_DIMENSION) ||
						 (dimItem.getStructure() == StructureOfDataItem.STRUCTURE_LEVEL)		)
					{
						columnDimensionsTemp.add(dimItem);
						columns++;
					}

				}
				

				// now our dimensionsTemp has all of our dimensions in it
				

			int pairedIndex = 0;
			while (true) {
				String scriptToAccess;

				
				scriptToAccess = "";
				if (!aDataItem.hasNext())
					break;

				DataItem fracTotal = (DataItem) aDataItem.next();

				// The expression tells us the direction of the denominator.

				ExpressionInterface denominatorExpression = fracTotal
						.getExpression();

				if (denominatorExpression instanceof FractionOfTotalExpression)
				{
					// first we want to check that we have the row or
					// column dimensions needed to build our
					// MDX Fraction Denominator expression
					FractionOfTotalExpression fractionExpr = (FractionOfTotalExpression) denominatorExpression;
					DataItem emptyItem = fractionExpr.getDenominator();

					int fractionDenominatorType = fractionExpr
							.getDenominatorType();

					// if we have no row dimensions, there is nothing to generate
					if ((fractionDenominatorType == 3)
							&& (rows == 0)) {
						pairedIndex++;
						continue;
					}
					// if we have no col dimensions, there is nothing to generate
					else if ((fractionDenominatorType == 2)
							&& (columns == 0)) {
						
						pairedIndex++;
						continue;
					}

					// build our aggregate
					// Denominator type 1 needs totals on both rows and columns
					if (fractionDenominatorType == 1) {
						if (selection.getTotalType(Role.COLUMN)
								.equalsIgnoreCase("TOTAL_NONE")
								|| selection.getTotalType(Role.ROW)
										.equalsIgnoreCase("TOTAL_NONE")) {

							bundleName = "MDXGenerationFractionOfTotalExpressionNotTotaling.txt";
							Logger
									.error(
											IQDataServicesResourceBundle
													.getStringResource(bundleName),
											this);
						}

						else {
							// first copy lists of row and column aggregates
							
							List fractionTotalColumns=new ArrayList();
							fractionTotalColumns.addAll(aggregateRowInds);
							fractionTotalColumns.addAll(aggregateColInds);

							List rowsAndCols = new ArrayList();

							rowsAndCols.addAll(columnDimensionsTemp);
							rowsAndCols.addAll(rowDimensionsTemp);
							
							scriptToAccess = generateMDXExpression(rowsAndCols, 
									fractionTotalColumns, fractionExpr, emptyItem,
									fractionDenominatorType);
							
						}

					}

					// Denominator type 3: row dimensions
					

						else if (fractionDenominatorType == 3) {
							
							scriptToAccess = generateMDXExpression(rowDimensionsTemp, aggregateColInds, fractionExpr,
									emptyItem, fractionDenominatorType);
							
						}

						// Denominator type 2: column dimensions
						

						else if (fractionDenominatorType == 2) {
							scriptToAccess = generateMDXExpression(columnDimensionsTemp, aggregateRowInds, fractionExpr,
									emptyItem, fractionDenominatorType);
						}

						// otherwise the denominator's role decides the direction
						else if (fracTotal != null) {

							Role roleToLookFor = selection
									.getResultItemRole(emptyItem);
							Role fracTotalItemRole = selection.getResultItemRole(fracTotal);

							if (roleToLookFor != null
									&& fracTotalItemRole != null) {
								if (fracTotalItemRole.equals(Role.COLUMN)
										|| fracTotalItemRole.equals(Role.ROW)) {
									if (roleToLookFor.equals(Role.COLUMN)
											|| roleToLookFor
													.equals(Role.ROW)) {
										// only when the denominator's axis is totaled
										if (!selection.getTotalType(
												roleToLookFor)
												.equalsIgnoreCase("TOTAL_NONE")) 
										{

											if (roleToLookFor == Role.COLUMN) {
												
												 scriptToAccess = generateMDXExpression(columnDimensionsTemp,
												 aggregateRowInds, fractionExpr, emptyItem,
												 fractionDenominatorType);
												 
											} else {
												
												scriptToAccess = generateMDXExpression(rowDimensionsTemp,
														aggregateColInds, fractionExpr, emptyItem,
														fractionDenominatorType);
											}

										}
									}

									// the denominator has an invalid role
									else {
										bundleName = "MDXGenerationFractionOfTotalExpressionBadRole.txt"; // NLS
										Logger
												.error(
														IQDataServicesResourceBundle
																.getStringResource(bundleName),
														this);
									}
								}

								// the fraction item has an invalid role
								else {
									bundleName = "MDXGenerationFractionOfTotalExpressionBadRole.txt"; // NLS
									Logger.error(
											IQDataServicesResourceBundle
													.getStringResource(bundleName),
											this);
								}
							} else {
								// one of the items is not among the result items
								bundleName = "MDXGenerationFractionOfTotalExpressionBadRole.txt"; // NLS
								Logger.error(
										IQDataServicesResourceBundle
												.getStringResource(bundleName),
										this);  
							}
						}
					
					
					
					if (scriptToAccess.length() > 0 && pairedIndex <= frameInds.size() - 1) {
						expressions.append(frameInds.get(pairedIndex).toString());
						Pattern aPattern = Pattern
								.compile("##Fraction##Total");
						StringBuffer aErrorBuffer = new StringBuffer();
						// must access a list to get the expression;
						String expressBefore = frameExpressions
								.get(pairedIndex).toString();
						Matcher aMatcher = aPattern.matcher(expressBefore);

						if (aMatcher.find()) {
							aMatcher.appendReplacement(aErrorBuffer, Matcher.quoteReplacement(scriptToAccess));
						}
						aMatcher.appendTail(aErrorBuffer);
						expressions.append(aErrorBuffer.toString());
					}

					pairedIndex++;

				} // end check for whether or not fractionOfTotalExpression

			}

			FractionalExpression = expressions.toString();

		        } catch (Exception e) {
		    	Logger.error(e.getLocalizedMessage(), this, e);
		    	throw new GenerationException(e, e.getMessage());
		        }
			
		}
		
		public String getOrphanNumerator(FractionOfTotalExpression afracTotal)
		{
			DataItem numerator = afracTotal.getNumerator();
			
			List defineItems = bmModel.getResources((dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass));
			
            Iterator defineIterator = defineItems.iterator();
            
			StringBuffer aSB = new StringBuffer();
			
			boolean foundName = false;
			
			//first check if the item is in the result items
			Iterator resultItr = resultItems.iterator();
			while (resultItr.hasNext())
			{
				DataItem resultItem = (DataItem) resultItr.next();
				
				if (resultItem.equals(numerator))
				{
					//if we found it in the result items, we do not need to use an alias
					foundName = true;
				}
			}
			
			//if we did not find the item in the result items, look it up in the business model
			if (foundName == false)
			{
            while (defineIterator.hasNext()) {
				DataItem tempDataItem = (DataItem) defineIterator.next();
            
				if (tempDataItem.equals(numerator)) {

					ExpressionInterface tempDataExpression = tempDataItem.getExpression();

					if (tempDataExpression instanceof Measure) {
						Measure tempMeasure = (Measure) tempDataExpression;
						String nameForM = null;
						try {
							nameForM = tempMeasure.getUniqueName();
						} catch (MetadataException ex) {
							String bundleName = "MDXGenerationMeasureLevelNameException.txt"; //NLS
							try {
								Logger.error(IQDataServicesResourceBundle.getStringResource(bundleName), Class
										.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
							} catch (ClassNotFoundException e) {
								// ignore
							}
							throw new IllegalStateException(ex.getMessage(), ex);
						}

						aSB.append(nameForM);
						return aSB.toString();
					}

				}

			}
			
			return null;
			}
			
			return null;
		}

		/**
		 * gets the fractional total as a string
		 * 
		 * @return the FractionTotal expression.
		 */
		public String getFractionTotalExpression() {
			return FractionalExpression;
		}


		private String generateMDXExpression(List arowsAndCols,
				List fractionTotalColumns, FractionOfTotalExpression fractionDenominator,
				DataItem emptyItem, int fractionDenominatorType) {
			StringBuffer tempScriptToAccess = new StringBuffer();
			Iterator rowAndColsItr = arowsAndCols.iterator();
			Iterator fractionTotalColItr = fractionTotalColumns.iterator();
			String labelToUse = fractionDenominator.getNumerator().getLabel();
			String fractionOrphanName = getOrphanNumerator(fractionDenominator);
			
			//if we have an aliased item, the measure needs to be referenced differently
			if (fractionOrphanName != null)
			{
				tempScriptToAccess.append(fractionOrphanName);
				tempScriptToAccess.append("/("+fractionOrphanName+",");
			} else
			{
				tempScriptToAccess.append("[Measures].[&1"+labelToUse+"]/([Measures].[&1"+labelToUse+"],");
			}
			
			
			int repeatDimensionCount = 0;	

			// make our denominator - this portion handles the condition
			// where the denominator is a dimension item
			if (fractionDenominatorType == 0) {
				while (rowAndColsItr.hasNext()) {
					// count the dimensions up to and including the denominator
					DataItem columnInfo = (DataItem) rowAndColsItr.next();
					if ((columnInfo.getLabel()).equalsIgnoreCase(emptyItem.getLabel())) {

						// if it's the last dimension, use all of the
						// aggregates.
						if (!rowAndColsItr.hasNext()) {

							// this will aggregate all members
							while (fractionTotalColItr.hasNext()) {
								String tempTemplate = (String) fractionTotalColItr.next();
								tempScriptToAccess.append(tempTemplate);
								if (fractionTotalColItr.hasNext()) {
									tempScriptToAccess.append(",");
								} else {
									tempScriptToAccess.append(")");
								}
							}

							break;
						} else {
							repeatDimensionCount++;
							break;

						}

					}

					repeatDimensionCount++;

				}

				int additionCounter = 0;

				// use only as many aggregates as counted dimensions
				while (fractionTotalColItr.hasNext()) {
					String tempTemplate = (String) fractionTotalColItr.next();
					tempScriptToAccess.append(tempTemplate);

					if (additionCounter + 1 >= repeatDimensionCount) {
						tempScriptToAccess.append(")");
						break;
					}

					else {
						tempScriptToAccess.append(",");
						additionCounter++;
					}
				}

			} else {

				// this will aggregate all members
				while (fractionTotalColItr.hasNext()) {
					String tempTemplate = (String) fractionTotalColItr.next();
					tempScriptToAccess.append(tempTemplate);
					if (fractionTotalColItr.hasNext()) {
						tempScriptToAccess.append(",");
					} else {
						tempScriptToAccess.append(")");
					}
				}

			}
			return tempScriptToAccess.toString();
		}
		
		 
		 static Class loadClass(String className) {
		        try {
		            return Class.forName(className);
		        } catch (ClassNotFoundException ex) {
		            throw new NoClassDefFoundError(ex.getMessage());
		        }
		    }

	}
