package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder;

import com.ralnoro.iquery.execution.util.NamedNode;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Tuple;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Utility functions that have multiple uses.
 * 
 * 
 */
public class ROLAPUtil {
    /**
     * Label for subtotal positions when an axis has grand totals but no subtotals.
     */
    private static final String EMPTY_GRAND_TOTAL_LABEL = "";
    private static final String TYPE_FIELD_NAME = "_TYPE_";

    /**
     * Print an array of tuples
     * 
     * @param tupleList
     * @throws OLAPException
     */
    public static void printTuples(List tupleList) throws OLAPException {
        Iterator iter = tupleList.iterator();
        while (iter.hasNext()) {
            Tuple tuple = (Tuple) iter.next();
            printTuple(tuple);
        }
    }

    /**
     * Print a single Tuple
     * 
     * @param tuple
     * @throws OLAPException
     */
    public static void printTuple(Tuple tuple) throws OLAPException {
        String coordLabels = "Tuple: depth=" + tuple.getTupleDepth() + ", index=" + tuple.getTupleIndex() + ", coord="
                + tuple.getTupleCoordinate() + " { ";
        TupleElementInterface[] elements = tuple.getElements(0, tuple.getTupleDepth());
        for (int i = 0; i < elements.length; i++) {
            TupleElementInterface element = elements[i];
            if (i > 0) {
                coordLabels += ", ";
            }
            coordLabels += element.getName();
        }
        coordLabels += " }";
        // The class is loaded on first use and cached in the static field below. A failed lookup
        // surfaces as NoClassDefFoundError.
        Logger.debug(coordLabels, procSummaryRolapBuilderClass == null ? procSummaryRolapBuilderClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ProcSummaryROLAPBuilder")
                : procSummaryRolapBuilderClass);
    }

    static Class procSummaryRolapBuilderClass;

    /**
     * return true (if an only if) the columnIndex was not used in creating the typeValue, according to the total type creation rules in hierarchical rolaps
     * 
     * @param selectColumnNum -
     *            Column index (starting from left, 1 based)
     * @param typeValue
     * @param numCategories
     * @return true if the column was absent from the type value, false otherwise
     */
    public static boolean isAbsentColumn(int selectColumnNum, int typeValue, int numCategories) {
        // Bits run from the left, with column 1 taking the highest bit. For example, with
        // numCategories = 3, column 1 tests bit 4 and column 3 tests bit 1. A typeValue of 6
        // (binary 110) keeps columns 1 and 2 and leaves column 3 absent.
        return ((1 << (numCategories - selectColumnNum)) & typeValue) == 0;
    }

    /**
     * Calculate a type value given an array with category index to include
     * 
     * @param categoryIndices 
     * @param numCategories
     * @return typeValue 
     */
    public static int calculateTypeValue(int[] categoryIndices, int numCategories) {
        int typeValue = 0;
        for (int i = 0; i < categoryIndices.length; i++) {
            // This is the inverse of isAbsentColumn. Indices {1, 3} with 3 categories give 4 | 1 =
            // 5. A repeated index sets the same bit again, so it has no further effect.
            typeValue |= 1 << (numCategories - categoryIndices[i]);
        }
        return typeValue;
    }

    /**
     * Checks whether a node is a leaf node on an axis that has measures.
     * 
     * @param leafNode
     * @param axisInformation
     * @return true if the axis has measures and the node has no children
     */
    public static boolean isMeasureLeafNode(NamedNode leafNode, ROLAPBuilderInformation.AxisInformation axisInformation) {
        return (axisInformation.getMeasureCount() > 0 && !leafNode.hasChildren());
    }

    /**
     * Replace total index by total text values
     * 
     * @param tupleElements
     * @param tupleElementTypes
     * @param numCategories
     * @param typeValue
     * @param axisInformation
     */
    public static void useTotalLabels(String[] tupleElements, TupleElementType[] tupleElementTypes, int numCategories, int typeValue,
            ROLAPBuilderInformation.AxisInformation axisInformation) {

        // Entries line up with tupleElements by position, so the list needs at least numCategories
        // items.
        List categoryItems = axisInformation.getCategoryDataItems();

        // Returns before touching the arrays when the axis has no categories.
        if (numCategories < 1) {
            return;
        }
        // A total in the first position is the grand total. Totals in later positions are
        // subtotals.
        if (isTotalValue(tupleElements[0], typeValue, (DataItem) categoryItems.get(0), axisInformation)) {
            tupleElements[0] = axisInformation.getGrandTotalLabel();
            tupleElementTypes[0] = TupleElementType.TOTAL;
        } else {
            tupleElementTypes[0] = TupleElementType.UNSPECIFIED;
        }
        for (int i = 1; i < numCategories; i++) {
            if (isTotalValue(tupleElements[i], typeValue, (DataItem) categoryItems.get(i), axisInformation)) {
                // With grand totals only, subtotal positions get an empty label but are still
                // typed SUBTOTAL.
                if (axisInformation.hasGrandTotals() && !axisInformation.hasSubTotals()) {
                    tupleElements[i] = EMPTY_GRAND_TOTAL_LABEL;
                    tupleElementTypes[i] = TupleElementType.SUBTOTAL;
                } else {
                    tupleElements[i] = axisInformation.getSubTotalLabel();
                    tupleElementTypes[i] = TupleElementType.SUBTOTAL;
                }
            } else {
                tupleElementTypes[i] = TupleElementType.UNSPECIFIED;
            }
        }
    }

    private static boolean isTotalValue(String tupleElementValue, int typeValue, DataItem categoryItem,
            ROLAPBuilderInformation.AxisInformation axisInformation) {
        // A null value is never a total.
        if (tupleElementValue == null) {
            return false;
        }
        List totalTypesToExclude = axisInformation.getROLAPBuilderInformation().getExcludedTotalTypesForCategory(categoryItem);

        for (Iterator i = totalTypesToExclude.iterator(); i.hasNext();) {
            Integer integerTypeValue = (Integer) i.next();
            // total is missing value or empty string
            if ((typeValue == integerTypeValue.intValue() && tupleElementValue.equals(ResultSetUtil.MISSING_VALUE))
                    || (typeValue == integerTypeValue.intValue() && tupleElementValue.trim().equals(""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param ROLAPBuilderInformation -
     *            provides context information
     * @param axisIndex -
     *            axis index to read from
     * @param resultSet
     * @param measureDataItemId --
     *            if null then don't insert measure, otherwise insert measure label into appropriate position
     * @return array of ITuple names
     * @throws SQLException
     */
    public static String[] readAxisValues(ROLAPBuilderInformation ROLAPBuilderInformation, int axisIndex, ResultSet resultSet,
            String measureDataItemId) throws SQLException {
        ROLAPBuilderInformation.AxisInformation axisInformation = ROLAPBuilderInformation.getAxisInformation(axisIndex);
        int[] categoryIndices = axisInformation.getCategoryIndices();
        int numElements = categoryIndices.length;
        if (measureDataItemId != null) {
            numElements++;
        }
        // Here the type is read by column name, while readTypeValue reads it by position.
        int typeValue = resultSet.getInt(TYPE_FIELD_NAME);
        // Uses the overall category count, not the axis count, because the column indices below
        // are positions in the full result set.
        int numCategories = ROLAPBuilderInformation.getCategoryCount();
        String[] valueNames = new String[numElements];
        for (int i = 0; i < categoryIndices.length; i++) {
            int resultSetColumnIndex = categoryIndices[i];
            String columnValue;
            // A column that is absent from the type is a total position. The first position gets
            // the grand total label; the others get the subtotal label, or an empty label when the
            // axis has neither subtotals nor all totals.
            if (isAbsentColumn(resultSetColumnIndex, typeValue, numCategories)) {
                if (i == 0) {
                    columnValue = axisInformation.getGrandTotalLabel();
                } else {
                    if (axisInformation.hasSubTotals() || axisInformation.hasAllTotals()) {
                        columnValue = axisInformation.getSubTotalLabel();
                    } else {
                        columnValue = EMPTY_GRAND_TOTAL_LABEL;
                    }
                }
            } else {
                columnValue = ResultSetUtil.handleMissing(resultSet.getString(resultSetColumnIndex));
            }
            valueNames[i] = columnValue;
        }
        if (measureDataItemId != null) {
            // The measure label takes the trailing slot reserved above.
            valueNames[numElements - 1] = ROLAPBuilderInformation.getDataItemLabel(measureDataItemId);
        }
        return valueNames;
    }

    /**
     * Turns the checked exception into an Error, so callers need no throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
