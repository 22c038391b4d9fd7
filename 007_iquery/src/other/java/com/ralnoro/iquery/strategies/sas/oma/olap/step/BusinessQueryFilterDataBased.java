/*
 * Turns a business-query data-based filter into an MDX string of the form Filter(query,(left
 * operator right)), where query is the caller's set expression. getMDXExpression writes each part
 * into one buffer in order. Left items pass through buildCoreExpression, which accepts only
 * measures, and that method calls getMeasureExpression for unique names. The right side is taken
 * from its first element only. The class shares one static field with the rest of the file: a
 * lazily loaded DataItem class used to look up resources on the right expression.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.util.Logger;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

public class BusinessQueryFilterDataBased {

	/**
	 * Holds the DataItem class once loadClass has filled it on first use, so later calls skip the
	 * Class.forName lookup.
	 */
	static Class dataItemClass;

	/**
	 * Returns the full MDX text. For example, query "Q", left [Measures].[Sales], operator ">" and
	 * constant 100 give "Filter(Q,([Measures].[Sales] > 100))".
	 */
	public static String getMDXExpression(DataSelection selection, String query,
			BusinessQueryDataBasedFilter filter) throws GenerationException {

		try {
			String loggerName = "com.ralnoro.iquery.generation.step.olap";
			StringBuffer filterExpr = new StringBuffer();

			// the left expression is a List that can contain StringExpressions
			// and
			// DataItems. These could be either dimensions or measures, so we
			// have to deal with this appropriately.

			List leftExpr = filter.getLeftExpression();

			List rightExpr = filter.getRightExpression();

			// Both sides must have at least one entry. An empty side fails here, before anything
			// is written to the buffer.
			if (leftExpr.size() == 0) {
				throw new GenerationException(IQDataServicesResourceBundle
						.getStringResource("DataBasedFilterNoLeft.txt"));

			}

			if (rightExpr.size() == 0) {
				throw new GenerationException(IQDataServicesResourceBundle
						.getStringResource("DataBasedFilterNoRight.txt"));
			}

			// This writes an opening parenthesis after the query, and an extra one after "Filter".
			// The final append of "))" closes both of them.
			filterExpr.append("Filter(");
			filterExpr.append(query);
			filterExpr.append(",(" + "");

			// A left side with several items is wrapped in parentheses and joined with ", ". For
			// example, two items give "(a, b)". A single item is written bare.
			if (leftExpr.size() != 1) {
				filterExpr.append("(");

				Iterator leftItr = leftExpr.iterator();

				while (leftItr.hasNext()) {
					Object leftItem = leftItr.next();

					// String expressions are written verbatim. Other expressions must build to a
					// measure reference, or buildCoreExpression's exception is rewrapped with its
					// message only. Items of any other type add no text, but the separator check
					// below still runs for them.
					if (leftItem instanceof StringExpression) {
						filterExpr.append(((StringExpression) leftItem).getText());
					}
					// must use a separate method for dataItems w/ appropriate
					// check because could be either
					// a measure or a dimension
					else if (leftItem instanceof ExpressionInterface) {
						ExpressionInterface aExpressionInterface = (ExpressionInterface) leftItem;

						String expr = null;
						try {
							expr = buildCoreExpression(aExpressionInterface);
						} catch (Exception ex) {
							throw new GenerationException(ex.getMessage());
						}
						filterExpr.append(expr);
					}

					if (leftItr.hasNext()) {
						filterExpr.append(", ");
					}

				}

				filterExpr.append(")");
			}

			else {
				// Single-item case, with the same type dispatch as the loop above.
				Object leftItem = leftExpr.get(0);

				if (leftItem instanceof StringExpression) {
					filterExpr.append(((StringExpression) leftExpr.get(0)).getText());
				}
				// must use a separate method for dataItems w/ appropriate check
				// because could be either
				// a measure or a dimension
				else if (leftItem instanceof ExpressionInterface) {
					ExpressionInterface aExpressionInterface = (ExpressionInterface) leftExpr.get(0);

					String expr = null;

					try {
						expr = buildCoreExpression(aExpressionInterface);

					} catch (Exception ex) {
						throw new GenerationException(ex.getMessage());
					}

					filterExpr.append(expr);

				}
			}

			// The operator is written with its toString value and padded by single spaces.
			filterExpr.append(" ");
			filterExpr.append(filter.getOperator().toString());
			filterExpr.append(" ");

			
			
				// Any right-hand items after the first are ignored. The cast assumes every entry
				// implements ExpressionInterface.
				ExpressionInterface rightExpression = (ExpressionInterface) rightExpr.get(0);

				// Only the first right expression is used: a string
				// expression, a constant or a prompt.
				
				if (rightExpression instanceof StringExpression)
				{
					String exprToAppend = ((StringExpression) rightExpression).getText();
					
					// This looks up the DataItem resources referenced by the string. If the first
					// one is a measure, the raw text is replaced with "[Measures].[" + its
					// expression text + "]". Otherwise the text is written unchanged.
					List measureList = rightExpression
					.getResources(
							(dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass),
							0);

					
					if (measureList.size() > 0)
					{
						DataItem dataItem = (DataItem) measureList.get(0);
						if (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
						{
							String measureToCheck = dataItem.getExpression().toString();
							StringBuffer measureSB = new StringBuffer();
							measureSB.append("[Measures].[");
							measureSB.append(measureToCheck);
							measureSB.append("]");
							exprToAppend = measureSB.toString();
						}
					}
								
					filterExpr.append(exprToAppend);
				}

				else if (rightExpression instanceof ConstantExpression)
				{
					// A constant is written as its value, with no quoting added here.
					filterExpr.append(((ConstantExpression) rightExpression).getValue());
					
				}


				else if (rightExpression instanceof Prompt) {	
					// A prompt is resolved against the selection's entity through the attribute
					// named by the prompt's descriptor. A remote failure becomes a
					// GenerationException with a fixed message.
					EntityInterface theEntity = selection.getEntity();
	        AttributeDescriptorInterface attributeDescriptor = ((Prompt) rightExpression).getAttributeDescriptor();
		    String paramName = attributeDescriptor.getName();
		    String paramValue = null;
			try {
				Object attributeValue = theEntity.getAttribute(paramName);
				if (attributeValue != null) {
				    paramValue = attributeValue.toString();
				}
			} catch (RemoteException e) {
				throw new GenerationException(e,IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedFilterCantGetParam.txt"));
			}
			// If the attribute is missing or null, the descriptor's default is used instead. That
			// default is cast to String.
			if (paramValue == null) paramValue = (String) attributeDescriptor.getDefault();
		    filterExpr.append(paramValue);

			}
				else {
				// unsupported right expression type
				String aString = rightExpression.getClass().getName();
				// Any other right-hand type is logged with its class name, and generation then
				// fails with a GenerationException that carries no message.
				Logger.error(IQDataServicesResourceBundle.getMessageString(
						"BusinessQueryDataBasedFilterBadLeftExpression.fmt.txt", new Object[] { aString }), loggerName);
				throw new GenerationException();
			}

			// This closes the parenthesis opened after the query and the one opened after
			// "Filter".
			filterExpr.append("))");

			String filterDataExpr = filterExpr.toString();

			return filterDataExpr;

		} catch (MetadataException e) {
			// A MetadataException raised anywhere above is rewrapped so that callers only see
			// GenerationException.
			throw new GenerationException(e, e.getMessage());
		}

	}

	/**
	 * This builds the left-side text for one expression. A Measure gives its unique name. A
	 * DataItem must have measure structure, and it then gives either the unique name of its
	 * underlying Measure or "[Measures].[&1" followed by its label and "]". Every other case
	 * throws a plain Exception with a resource-bundle message.
	 */
	private static String buildCoreExpression(ExpressionInterface aExpressionInterface) throws Exception {
		StringBuffer aSB = new StringBuffer();

		if (aExpressionInterface instanceof Measure) {
			aSB.append(getMeasureExpression((Measure) aExpressionInterface));
		} else if (aExpressionInterface instanceof DataItem) {

			DataItem tempDataItem = (DataItem) aExpressionInterface;

			ExpressionInterface tempDataExpression = tempDataItem.getExpression();

			StructureOfDataItem structure = tempDataItem.getStructure();

			// A DataItem whose structure is not measure is rejected, whatever its expression type
			// is.
			if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {

				if (tempDataExpression instanceof Measure) {
					aSB.append(getMeasureExpression((Measure) tempDataExpression));
				} else if (tempDataExpression instanceof ResourceAwareStringExpression) {
					// The string-expression branch and the resource-aware branch produce identical
					// output, which is built from the item's label.
					String label = tempDataItem.getLabel();
					StringBuffer aStringBuffer = new StringBuffer();
					aStringBuffer.append("[Measures].[&1");
					aStringBuffer.append(label);
					aStringBuffer.append("]");
					aSB.append(aStringBuffer.toString());
				}

				else if (tempDataExpression instanceof StringExpression) {
					String label = tempDataItem.getLabel();
					StringBuffer aStringBuffer = new StringBuffer();
					aStringBuffer.append("[Measures].[&1");
					aStringBuffer.append(label);
					aStringBuffer.append("]");
					aSB.append(aStringBuffer.toString());

				}

				else {
					throw new Exception(IQDataServicesResourceBundle
							.getStringResource("BusinessQueryDataBasedBadStringTypeForDataItem.txt"));
				}

			} else {
				throw new Exception(IQDataServicesResourceBundle.getStringResource("DataItemDataBasedDataItemMustBeMeasure.txt"));
			}

		} else {
			// The argument is neither a Measure nor a DataItem.
			throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadTypeForDataItem.txt"));
		}

		return aSB.toString();

	}

	/**
	 * Returns the measure's unique name as it is.
	 */
	private static String getMeasureExpression(Measure tempMeasure) {

		StringBuffer aSB = new StringBuffer();
		String nameForM = null;
		try {
			nameForM = tempMeasure.getUniqueName();
		} catch (MetadataException ex) {

			String bundleName = "MDXGenerationMeasureLevelNameException.txt"; //NLS
			try {
				// The log source is looked up reflectively. If that class cannot be found, the log
				// call is silently skipped.
				Logger.error(IQDataServicesResourceBundle.getStringResource(bundleName), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
			} catch (ClassNotFoundException e) {
				// ignore
			}

			

			// This is an unchecked exception, so it passes through the callers of
			// buildCoreExpression into their catch blocks. There it is turned into a
			// GenerationException.
			throw new IllegalStateException(IQDataServicesResourceBundle.getStringResource(bundleName));
		}

		aSB.append(nameForM);
		return aSB.toString();

	}
	
	 /**
	  * A missing class becomes NoClassDefFoundError. Because that is an Error, the exception
	  * handlers in getMDXExpression do not catch it.
	  */
	 static Class loadClass(String className) {
	        try {
	            return Class.forName(className);
	        } catch (ClassNotFoundException ex) {
	            throw new NoClassDefFoundError(ex.getMessage());
	        }
	 }
}
