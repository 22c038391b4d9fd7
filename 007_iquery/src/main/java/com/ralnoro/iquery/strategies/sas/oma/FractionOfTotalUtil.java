package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility methods for processing Fraction of Total expressions.
 */
public class FractionOfTotalUtil {

    /**
     * Get all DataItems in the DataSelection that have a Percent of Total.
     * The returned List contains DataItems.
     */
    public static List getFractionOfTotalItems(DataSelection dataSelection) {
        List fractionOfTotalItems = new ArrayList();
        
        Iterator resultItems = dataSelection.getResultItems().iterator();
        while (resultItems.hasNext()) {
            DataItem dataItem = (DataItem)resultItems.next();
            
            // isFractionOfTotalItem also validates, so this loop can throw
            // IllegalArgumentException on a malformed item. Result item order is kept.
            if (isFractionOfTotalItem(dataItem)) {
                fractionOfTotalItems.add(dataItem);
            }
        }

        return fractionOfTotalItems;
    }

    /**
     * Check if the passed in DataItem is a Fraction of Total.
     *
     * Also verifies that the FractionOfTotal was specified and processed
     * correctly.
     */
    public static boolean isFractionOfTotalItem(DataItem dataItem) {
        // Null counts as "not a fraction of total" rather than as an error.
        if (dataItem == null) {
            return false;
        }

        boolean fractionOfTotal = false;

        ExpressionInterface expression = dataItem.getExpression();
        
        if (expression instanceof FractionOfTotalExpression) {
            // Checking has a side effect: a FractionOfTotalExpression that fails validation throws
            // here instead of returning false.
            verifyFractionOfTotal(dataItem);
            fractionOfTotal = true;
        }
        
        return fractionOfTotal;
    }
    
    /**
     * Verify that the values on the FractionOfTotal are valid.  Throws an
     * IllegalArgumentException if a problem is detected.
     */
    private static void verifyFractionOfTotal(DataItem dataItem) {
        
        FractionOfTotalExpression expression =
                                  (FractionOfTotalExpression)dataItem.getExpression();
        
        // Verify Numerator
        DataItem numerator = expression.getNumerator();
        if (numerator == null) {
            throw new IllegalArgumentException(
                IQDataServicesResourceBundle.getMessageString(
                    "FractionOfTotalUtil.verifyFractionOfTotal.NullNumerator.fmt.txt",
                    new String[] { dataItem.getLabel() }));
        }
        
        // The numerator must be an aggregate or detail item; any other usage is rejected.
        if (!numerator.getUsage().equals(DataItemActionType.USAGE_AGGREGATE) &&
            !numerator.getUsage().equals(DataItemActionType.USAGE_DETAIL)) {
            throw new IllegalArgumentException(
                IQDataServicesResourceBundle.getMessageString(
                    "FractionOfTotalUtil.verifyFractionOfTotal.InvalidNumerator.fmt.txt",
                    new String[] {
                        numerator.getLabel(),
                        dataItem.getLabel()
                    }));
        }
        
        // This recursive call validates the numerator first. A malformed nested fraction can
        // therefore fail with the numerator's own message before the nesting message below is
        // reached.
        if (isFractionOfTotalItem(numerator)) {
            throw new IllegalArgumentException(
                IQDataServicesResourceBundle.getMessageString(
                    "FractionOfTotalUtil.verifyFractionOfTotal.NestedNumerator.fmt.txt",
                    new String[] {
                        numerator.getLabel(),
                        dataItem.getLabel()
                    }));
        }
        
        // Verify Denominator
        DataItem denominator = expression.getDenominator();
        // The denominator is optional, but when present it must be a category item.
        if (denominator != null &&
            !denominator.getUsage().equals(DataItemActionType.USAGE_CATEGORY)) {
            throw new IllegalArgumentException(
                IQDataServicesResourceBundle.getMessageString(
                    "FractionOfTotalUtil.verifyFractionOfTotal.InvalidDenominator.fmt.txt",
                    new String[] {
                        denominator.getLabel(),
                        dataItem.getLabel()
                    }));
        }
    }
    
    /**
     * Determine whether this DataItem contains a grand total comparison,
     * otherwise assume it is a category percent comparison.
     */
    public static boolean isFractionOfGrandTotalItem(DataItem dataItem) {

        // Returns false for null and for non-fraction items, and throws for an invalid fraction.
        if (!isFractionOfTotalItem(dataItem)) {
            return false;
        }

        FractionOfTotalExpression expression =
                                  (FractionOfTotalExpression)dataItem.getExpression();
                                  
        // Denominator type 1 is the grand total
        if (expression.getDenominatorType() == FractionOfTotalExpression.DENOMINATOR_IS_GRAND_TOTAL) {
            return true;
        }
        
        return false;
        
    }

    /**
     * Verify that the grand total comparison items were specified and
     * processed correctly.
     */
    public static boolean checkGrandTotalComparisonItems(DataSelection dataSelection) {
        
        // Keep track if there are any Fraction of Grand Total calculations.
        boolean usesFractionOfGrandTotal = false;

        List fractionOfTotalItems = getFractionOfTotalItems(dataSelection);

        Iterator fotIter = fractionOfTotalItems.iterator();
        while (fotIter.hasNext()) {
            DataItem dataItem = (DataItem)fotIter.next();

			// One fraction of total that is not a grand-total comparison makes the whole selection
			// fail.
			if (!isFractionOfGrandTotalItem(dataItem)) { 
				throw new IllegalArgumentException(
				    IQDataServicesResourceBundle.getMessageString(
				        "FractionOfTotalUtil.checkGrandTotalComparisonItems.NotGrandTotal.fmt.txt",
					    new String[] { dataItem.getLabel() }));
			}
			
			verifyFractionOfGrandTotalItem(dataItem);			
			usesFractionOfGrandTotal = true;
        }
	
		// False when the selection has no fraction-of-total items at all.
		return usesFractionOfGrandTotal;
    }
    
    /**
     * Verify the construction of a Fraction Of Grand Total item.  Throws an
     * IllegalArgumentException if the numerator is not an item to summarize.
     */
    private static void verifyFractionOfGrandTotalItem(DataItem dataItem) {
        
        // Repeats the general checks so this method is complete when called on its own.
        verifyFractionOfTotal(dataItem);

        FractionOfTotalExpression expression =
                                  (FractionOfTotalExpression)dataItem.getExpression();

        // Verify Numerator
        DataItem numerator = expression.getNumerator();

		// Grand-total comparisons also need a numerator that DataRetrievalUtil treats as an item
		// to summarize.
		if (! DataRetrievalUtil.isItemToSummarize(numerator)) {
	        throw new IllegalArgumentException(
	            IQDataServicesResourceBundle.getMessageString(
	                "FractionOfTotalUtil.verifyFractionOfGrandTotalItem.UnsupportedNumeratorAggr.fmt.txt",
	                new String[] {
	                    numerator.getLabel(),
	                    dataItem.getLabel()
	                }));
		}
	}

}
