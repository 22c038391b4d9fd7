package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;

import java.util.List;

/**
 * Fraction of Total utilities for code generation. The checks are FractionOfTotalUtil's; here an
 * invalid Fraction of Total is reported as a GenerationException, and the lookups between a
 * Fraction of Total item and its numerator within a query are added.
 */
public final class FractionOfTotalUtilImpl {

    private FractionOfTotalUtilImpl() {
    }

    /**
     * Whether the item is a (valid) Fraction of Total.
     * @throws GenerationException if it is a Fraction of Total that is not valid.
     */
    public static boolean isFractionOfTotalItem(DataItem item) throws GenerationException {
        try {
            return FractionOfTotalUtil.isFractionOfTotalItem(item);
        } catch (IllegalArgumentException e) {
            throw new GenerationException(e, e.getMessage());
        }
    }

    /**
     * The Fraction of Total items among the result items of the query, in their order.
     * @throws GenerationException if one of them is not valid.
     */
    public static List<DataItem> getFractionOfTotalItems(DataSelection dataSelection) throws GenerationException {
        try {
            return FractionOfTotalUtil.getFractionOfTotalItems(dataSelection);
        } catch (IllegalArgumentException e) {
            throw new GenerationException(e, e.getMessage());
        }
    }

    /**
     * Whether the item compares with the grand total (a Fraction of Total without denominator).
     */
    public static boolean isFractionOfGrandTotalItem(DataItem item) {
        return FractionOfTotalUtil.isFractionOfGrandTotalItem(item);
    }

    /**
     * Whether the query has Fraction of Total items, all of them grand total comparisons.
     * @throws IllegalArgumentException if one of them is not a grand total comparison.
     */
    public static boolean checkGrandTotalComparisonItems(DataSelection dataSelection) {
        return FractionOfTotalUtil.checkGrandTotalComparisonItems(dataSelection);
    }

    /**
     * Returns the numerator of a Fraction of Total item.
     * @throws IllegalArgumentException if the item is not a Fraction of Total.
     */
    public static DataItem getFractionOfTotalNumerator(DataItem item) {
        ExpressionInterface expression = (item == null) ? null : item.getExpression();
        if (!(expression instanceof FractionOfTotalExpression)) {
            throw new IllegalArgumentException("not a fraction of total item: " //$NON-NLS-1$
                + ((item == null) ? null : item.getResultSetID()));
        }
        return ((FractionOfTotalExpression) expression).getNumerator();
    }

    /**
     * Returns the role in which the query selects the numerator of the Fraction of Total item, or
     * null if the query does not select it.
     */
    public static Role getNumeratorRoleInQuery(DataSelection dataSelection, DataItem fotItem) {
        DataItem numerator = getFractionOfTotalNumerator(fotItem);
        for (SelectedItem selectedItem : dataSelection.getSelectedItems()) {
            if (selectedItem.getItem() == numerator) {
                return selectedItem.getRole();
            }
        }
        return null;
    }

    /**
     * Whether the item is the numerator of a Fraction of Total item the query selects.
     */
    public static boolean isUsedByFractionOfTotalInQuery(DataSelection dataSelection, DataItem item)
        throws GenerationException {
        for (SelectedItem selectedItem : dataSelection.getSelectedItems()) {
            DataItem selected = selectedItem.getItem();
            if (selected != item && isFractionOfTotalItem(selected)
                && getFractionOfTotalNumerator(selected) == item) {
                return true;
            }
        }
        return false;
    }
}
