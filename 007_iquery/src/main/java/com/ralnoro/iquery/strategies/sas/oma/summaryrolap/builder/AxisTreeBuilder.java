package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder;

import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.util.NamedNode;
import com.ralnoro.iquery.execution.util.TreeUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.storage.olap.TupleElementType;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class that builds a symbol tree of nodes representing axis elements and its values, most of the information are obtained from
 * sql queries result sets.
 * 
 * 
 */
public class AxisTreeBuilder {
    private ExecutionContext _executionContext = null;

    /**
     * Instance is tied to an execution context
     * 
     * @param executionContext
     */
    public AxisTreeBuilder(ExecutionContext executionContext) {
        super();
        _executionContext = executionContext;
    }

    /**
     * Creates a tree of string elements for a rolap axis, uses data sets to retrieve index associated to elements.
     * 
     * @param axisInformation
     * @param nestingLevel
     * @return root node of the tuple element name tree for the axis
     * @throws SQLException
     * @throws ExecutionException
     */
    public NamedNode buildAxisTupleElementNames(ROLAPBuilderInformation.AxisInformation axisInformation, int nestingLevel)
            throws SQLException, ExecutionException {
        // Passed to executeSQL as its debug argument, so the query runs with that flag off.
        boolean suppressTotals = false;
        NamedNode node = new NamedNode("root");

        String[] measureDataItemIds = axisInformation.getMeasureIds();
        String[] measureDataItemLabels = axisInformation.getMeasureLabels();

        int numCategories = axisInformation.getCategoryCount();
        // One slot per category, plus a trailing slot for the measure label when the axis has
        // measures. For example, 2 categories with measures give arrays of length 3, and the
        // measure label goes at index 2.
        int lastIndex = numCategories;
        if (axisInformation.getMeasureCount() > 0) { // this axis has measures
            lastIndex++;
        }
        String[] tupleElements = new String[lastIndex];
        String[] tupleElementLabels = new String[lastIndex];
        TupleElementType[] tupleElementTypes = new TupleElementType[lastIndex];
        // With no categories, no query is run. Each path is a single measure label, and it is
        // typed MEASURE by a one-element type array.
        if (numCategories <= 0) { // no categories for this axis
            for (int i = 0; i < measureDataItemIds.length; i++) {

                tupleElements[tupleElements.length - 1] = measureDataItemLabels[i];
                TreeUtils.addNameNodes(node, tupleElements, new TupleElementType[]{TupleElementType.MEASURE}, 0); // add the set of tuple element name to the list
            }
            return node;
        }
        // build the query
        String tupleDatasetName = _executionContext.getTemporaryTableName() + "Axis" + axisInformation.getAxisIndex() + "Tuples";
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append(tupleDatasetName);
        ResultSet resultSet = ResultSetUtil.executeSQL(sql.toString(), _executionContext, nestingLevel, suppressTotals);

        try {
            while (resultSet.next()) {
                // Each row counts once per measure, or once when the axis has no measures.
                axisInformation.updateTupleCount(measureDataItemIds.length == 0 ? 1 : measureDataItemIds.length);

                int typeValue = ResultSetUtil.readTypeValue(resultSet, numCategories);
                ResultSetUtil.readTupleValues(resultSet, tupleElements, tupleElementLabels, numCategories, typeValue, axisInformation);
                // Must follow the reads of the values and the type, so that total rows carry their
                // labels and types before any node is added.
                ROLAPUtil.useTotalLabels(tupleElements, tupleElementLabels, tupleElementTypes, numCategories, typeValue, axisInformation);
                if (measureDataItemIds.length == 0) {
                    TreeUtils.addNameNodes(node, tupleElements, tupleElementTypes, 0); // add the set of tuple element name to the list
                } else {
                    for (int i = 0; i < measureDataItemIds.length; i++) {
                        // The category values stay fixed for the row and only the trailing slot
                        // changes, so one row adds one path per measure.
                        tupleElements[tupleElements.length - 1] = measureDataItemLabels[i];
                        tupleElementTypes[tupleElementTypes.length - 1] = TupleElementType.MEASURE;
                        TreeUtils.addNameNodes(node, tupleElements, tupleElementTypes, 0); // add the set of tuple element name to the list
                    }
                }

            }
        } finally {
            // Closed even when a read or a tree insert throws.
            resultSet.close();
        }
        return node;
    }

}
