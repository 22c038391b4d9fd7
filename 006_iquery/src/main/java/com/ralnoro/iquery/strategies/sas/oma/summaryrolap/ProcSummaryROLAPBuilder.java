/*
 * Builds an in-memory OLAP data set from a summary table and per-axis tuple tables, running each
 * query through the SAS workspace held by the execution context. buildOLAPDataSet first builds
 * metadata: it reads the summary table's column definitions, maps each selected data item to an
 * aggregation code, and reads each axis's tuple table into a NamedNode tree. ROLAPMetadataFactory
 * then turns these into a cube and its axes. A cell query against the summary table follows; each
 * row's column and row values are looked up as leaves in those same trees, and the measure values
 * are written into the cells they address. Every query is appended to one shared StringBuffer that
 * becomes the data set's query statement, and SQL or OLAP failures are rethrown as
 * ExecutionException with SAS log text attached.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.SASLogReader;
import com.ralnoro.iquery.execution.instructions.SASOperations;
import com.ralnoro.iquery.execution.util.ArrayUtils;
import com.ralnoro.iquery.execution.util.NamedNode;
import com.ralnoro.iquery.execution.util.ResultColumnDef;
import com.ralnoro.iquery.execution.util.TreeUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder.ROLAPUtil;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder.ResultSetUtil;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ROLAPDataSet;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ROLAPMetadataFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ROLAPResultSet;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ResultSetMetadata;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.StringMessageFormatter;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.text.SASFormat;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance fields; all working state of a build lives in locals and in the parameters the
 * private methods pass to one another.
 */
public class ProcSummaryROLAPBuilder implements ROLAPDataSetBuilderInterface {
    /** Constant for getting configuration property. */
    public static final String MAX_TUPLE_COUNT_PROPERTY_NAME = "com.ralnoro.iquery.dataservices.ProcSummaryROLAPBuilder.MAX_TUPLE_COUNT";
    public static final Logger _logger = LogManager.getLogger(ProcSummaryROLAPBuilder.class);

    /**
     * Builds an in-memory OLAPDataSet by executing queries against the summary and tuple tables.
     */
    @Override
    public OLAPDataSetInterface buildOLAPDataSet(
        ExecutionContext executionContext,
        ROLAPBuilderInformation rolapInfo,
        String summaryTableName,
        String[] tupleTableNames,
        String tableNameTemplate) throws ExecutionException {

        try {
            // This one temporary name serves as the cube name, as the source of the schema name,
            // and as the replacement for tableNameTemplate in the recorded query text.
            String tempTableName = executionContext.getTemporaryTableName();
            StringBuffer queryText = new StringBuffer();
            // Filled by buildResultSetMetadata with one tuple tree per axis index, then read again
            // by fillCells, which needs these same trees so that leaf offsets used as cell
            // coordinates agree with the axis members built from them.
            Map<Integer, NamedNode> namedNodesByAxis = new LinkedHashMap<Integer, NamedNode>();

            ROLAPMetadataFactory dbMetadataFactory = new ROLAPMetadataFactory();
            ResultSetMetadata resultSetMetadata = buildResultSetMetadata(
                rolapInfo,
                namedNodesByAxis,
                summaryTableName,
                tupleTableNames,
                tableNameTemplate,
                tempTableName,
                executionContext,
                dbMetadataFactory,
                queryText);

            // The result set and data set are created from the finished metadata, so every axis
            // must already be built before fillCells writes any cell.
            ROLAPResultSet rolapResultSet = dbMetadataFactory.newRolapResultSet(resultSetMetadata, rolapInfo.isDual());
            ROLAPDataSet olapDataSet = dbMetadataFactory.newRolapDataSet(rolapResultSet);
            if (olapDataSet != null) {
                fillCells(
                    olapDataSet,
                    rolapInfo,
                    namedNodesByAxis,
                    summaryTableName,
                    tableNameTemplate,
                    tempTableName,
                    executionContext,
                    queryText);

                // tableNameTemplate is used as a regular expression, and each match in the
                // collected text is replaced by the temporary name; with template TPL and name T1,
                // 'select * from TPL_0' becomes 'select * from T1_0'.
                String queryInfoText = queryText.toString().replaceAll(tableNameTemplate, tempTableName);
                olapDataSet.setQueryStatement(queryInfoText);
            }
            // pageOut is called on the result set behind the data set only after all cells have
            // been written.
            rolapResultSet.pageOut();
            if (_logger.isInfoEnabled()) {
                _logger.info("Built in-memory OLAPDataSet with " + olapDataSet.getCellCount() + " cells");
            }
            return olapDataSet;
        } catch (SQLException e) {
            // Both catch branches build the same message and wrapper; readLogForException attaches
            // SAS log errors to the wrapper before it is thrown, so the caller sees the
            // server-side cause as well as the Java one.
            MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter("ProcSummaryROLAPBuilder.buildOLAPDataSet.buildingFailed.txt");
            ExecutionException e2 = new ExecutionException(errorMsg, e);
            readLogForException(executionContext, summaryTableName, e, errorMsg, e2);
            throw e2;
        }
        catch (OLAPException e) {
            MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter("ProcSummaryROLAPBuilder.buildOLAPDataSet.buildingFailed.txt");
            ExecutionException e2 = new ExecutionException(errorMsg, e);
            readLogForException(executionContext, summaryTableName, e, errorMsg, e2);
            throw e2;
        }
    }

    /**
     * Does not throw; it only enriches e2 and logs, leaving the throw to the caller so that both
     * catch branches end the same way.
     */
    private void readLogForException(
        ExecutionContext executionContext,
        String summaryTableName,
        Exception e,
        MessageFormatter errorMsg,
        ExecutionException e2) {

        StringBuffer statementErrors = new StringBuffer();
        // The flush fills the buffer that prepException then receives as text, so this order
        // cannot be swapped.
        SASLogReader.flushLogForError(executionContext, statementErrors);
        SASLogReader.prepException(e2, errorMsg, executionContext, statementErrors.toString());
        if (_logger.isEnabled(Level.ERROR)) {
            _logger.error(
                "An exception occurred while attempting to execute a query.  reading summary table: " +
                    summaryTableName +
                    "\n" +
                    statementErrors,
                e);
        }
    }

    // BEGIN BUILDING METADATA

    // build the dimension members & axes metadata
    private ResultSetMetadata buildResultSetMetadata(
        ROLAPBuilderInformation rolapInfo,
        Map<Integer, NamedNode> namedNodesByAxis,
        String summaryTableName,
        String[] tupleTableNames,
        String tableNameTemplate,
        String tempFileName,
        ExecutionContext executionContext,
        ROLAPMetadataFactory dbMetadataFactory,
        StringBuffer queryText) throws OLAPException, ExecutionException, SQLException {

        // Build the metadata
        IWorkspace workspace = executionContext.getWorkspace();
        // The cube is named after the temporary table, so each build gets the fresh name the
        // context hands out.
        String cubeName = tempFileName;
        String catalogName = workspace.Name();
        String schemaName;

        // The template is resolved before the split, so the schema is the library prefix of the
        // real name; e.g. 'LIB.TPL_S' with template TPL and temp name T1 gives 'LIB.T1_S' and
        // schema 'LIB'.
        String text = summaryTableName.replaceAll(tableNameTemplate, tempFileName);
        int dot = text.indexOf('.');
        if (dot != -1) {
            schemaName = text.substring(0, dot);
        } else {
            // A one-level name has no prefix, so the workspace's unique identifier stands in as
            // the schema.
            schemaName = workspace.UniqueIdentifier();
        }

        DataSelection dataSelection = rolapInfo.getDataSelection();

        Locale effectiveComputationLocale = GenerationUtil.getEffectiveComputationalLocale(dataSelection, executionContext);
        String cubeLabel = dataSelection.getLabel();
        // A blank or null label falls back to the selection ID plus cube name, e.g. ID 'DS1' and
        // cube 'T1' give 'DS1: cube T1'.
        if (cubeLabel == null || cubeLabel.trim().length() == 0) {
            cubeLabel = dataSelection.getID() + ": " + "cube " + cubeName;
        }

        // header comment describing the cube
        queryText
            .append("/* ROLAP Query ")
            .append(dataSelection.getIdentityString())
            .append("\n")
            .append(" * Cube Name = '" + cubeName + "'\n")
            .append(" * Schema Name = '" + schemaName + "'\n")
            .append(" * Catalog Name = '" + catalogName + "'\n")
            .append(
                " * Data Output Locale = "
                    + (effectiveComputationLocale == null ? null : "'" + effectiveComputationLocale + "'")
                    + "\n").append(" */\n");

        boolean isDual = rolapInfo.isDual();
        dbMetadataFactory.buildCube(catalogName, schemaName, cubeName, cubeLabel);

        // Column definitions come from running a select over the whole summary table; they are
        // keyed by column name and handed to every buildAxis and buildAxisMembers call below.
        Map<String, ResultColumnDef> resultsColumnDefs = getResultColumnDefs(
            executionContext,
            summaryTableName,
            tableNameTemplate);
        // Aggregation codes are keyed by each data item's result set ID and are likewise passed to
        // every axis build.
        Map<String, Integer> dataItemAggregationMap = getDataItemAggregations(dataSelection);

        // get the tuples from the data selection definition resulting from the buildNamedNodeFromTuples
        buildNamedNodeFromTuples(
            rolapInfo,
            namedNodesByAxis,
            tupleTableNames,
            tableNameTemplate,
            executionContext,
            dataSelection,
            isDual,
            queryText);

        MetadataInterface metadata = dbMetadataFactory.getMetadata();
        // Connection and locale are set on the factory's metadata after the tuple trees exist and
        // before any axis is built from them.
        metadata.setConnection(executionContext.getConnection());
        // Pass the locale down.
        metadata.setLocale(effectiveComputationLocale);

        // build the axes metadata, including the axes members
        ResultSetMetadata rolapRsmd = dbMetadataFactory.newRolapMetadata();
        // Axes are tried in index order 0 to 4, and the loop stops at the first index lacking axis
        // information or a tuple tree, so an axis after a gap is never added.
        int[] axisOrder = {0, 1, 2, 3, 4};

        // do one axis at a time, since metadata is cumulative
        // build order is foundational for cell data -> column count, row count
        for (int i = 0; i < axisOrder.length; ++i) {
            int axisIndex = axisOrder[i];

            ROLAPBuilderInformation.AxisInformation axisInfo = rolapInfo.getAxisInformation(axisIndex);
            NamedNode namedNodes = namedNodesByAxis.get(axisIndex);
            if (axisInfo == null || namedNodes == null) {
                break;
            }
            if (_logger.isDebugEnabled()) {
                print(axisInfo, namedNodes, "");
            }

            // calling buildAxis before calling buildAxisMembers is ordering sensitive
            AxisInterface axis = dbMetadataFactory.buildAxis(
                axisInfo,
                catalogName,
                schemaName,
                cubeName,
                namedNodes,
                dataItemAggregationMap,
                resultsColumnDefs);
            dbMetadataFactory.buildAxisMembers(
                axisInfo,
                catalogName,
                schemaName,
                cubeName,
                namedNodes,
                dataItemAggregationMap,
                resultsColumnDefs);

            if (axisInfo == null || namedNodes == null) {
                break;
            }

            rolapRsmd.addAxis(axis);
        }

        return rolapRsmd;
    }

    // create the tuple structure (names and labels) for each axis defined in the definition info
    private Map<Integer, NamedNode> buildNamedNodeFromTuples(
        ROLAPBuilderInformation rolapInfo,
        Map<Integer, NamedNode> namedNodesByAxis,
        String[] tupleTableNames,
        String tableNameTemplate,
        ExecutionContext executionContext,
        DataSelection dataSelection,
        boolean isDual,
        StringBuffer queryText) throws SQLException, ExecutionException, OLAPException {

        // Axes are visited in the order getAxesIndices returns them; a repeated index replaces the
        // tree stored earlier for it.
        Iterator<Integer> axesIndices = rolapInfo.getAxesIndices().iterator();
        while (axesIndices.hasNext()) {
            Integer axisIndex = axesIndices.next();
            if (axisIndex.intValue() == -1) {
                continue; // no tuples are built for axis index -1
            }

            ROLAPBuilderInformation.AxisInformation axisInfo = rolapInfo.getAxisInformation(axisIndex.intValue());
            NamedNode tupleNodes = buildTupleNodes(
                axisInfo,
                tableNameTemplate,
                tupleTableNames,
                executionContext,
                dataSelection,
                isDual,
                queryText);
            namedNodesByAxis.put(axisIndex, tupleNodes);
        }
        return namedNodesByAxis;
    }

    /**
     * Returns a tree whose root-to-leaf paths are this axis's tuples, with one extra level for
     * measures when the axis has any; each tuple row is added once per measure, so 4 rows and 2
     * measures mean 8 calls to addNameNodes.
     */
    private NamedNode buildTupleNodes(
        ROLAPBuilderInformation.AxisInformation axisInfo,
        String tableNameTemplate,
        String[] tupleTableNames,
        ExecutionContext executionContext,
        DataSelection dataSelection,
        boolean isDual,
        StringBuffer queryText) throws ExecutionException, OLAPException {

        int axisIndex = axisInfo.getAxisIndex();
        // Suffixing the axis index gives names such as TPL_0 and TPL_1; this name is used only in
        // the recorded text and as the target table for ResultSetUtil.execute.
        String toTableName = tableNameTemplate + "_" + axisIndex;
        // A negative axis index counts back from the end of tupleTableNames, e.g. index -2 with
        // three names selects tupleTableNames[1].
        String tupleTableName = tupleTableNames[axisIndex < 0 ? tupleTableNames.length + axisIndex : axisIndex];
        String axisTuplesQuery = "select * from " + tupleTableName;
        NamedNode elementNameTree = new NamedNode("root", "root");

        String[] measureIds = axisInfo.getMeasureIds();
        String[] measureLabels = axisInfo.getMeasureLabels();
        int categoryCount = axisInfo.getCategoryCount();
        // Depth counts one level per category plus a single level shared by all measures, so 2
        // categories and 3 measures give depth 3.
        int tupleDepth = categoryCount;
        if (axisInfo.getMeasureCount() > 0) {
            tupleDepth += 1; // measureCount may be one or more
        }
        // These arrays are reused for every row and measure; addNameNodes is called on their
        // current contents before the next row or measure overwrites them.
        String[] elementNames = new String[tupleDepth];
        String[] elementLabels = new String[tupleDepth];
        TupleElementType[] elementTypes = new TupleElementType[tupleDepth];

        if (categoryCount > 0) { // read tuples from the axis tuple table
            queryText
                .append("\n/* " + axisInfo.getAxisRole() + " Axis Tuples Query: ")
                .append(toTableName)
                .append(" = */\n")
                .append(axisTuplesQuery)
                .append(";\n");

            ResultSetInterface result = ResultSetUtil.execute(
                axisTuplesQuery,
                executionContext,
                toTableName,
                tableNameTemplate,
                isDual,
                false,
                dataSelection);
            ResultSet rs = (ResultSet) result.getResultSet();
            try {
                // Rewinding with beforeFirst needs a scrollable JDBC result set; a forward-only
                // one makes it throw, which beforeFirstRs rethrows as ExecutionException.
                beforeFirstRs(rs, result);
                while (nextRs(rs, result)) {
                    // update count of how many tuples you have
                    // measureIds.length may be zero if no measures were included on the axis
                    axisInfo.updateTupleCount(measureIds.length == 0 ? 1 : measureIds.length);

                    // The total-type value read from the row is returned and passed straight on to
                    // useTotalLabels together with the arrays just filled.
                    int totalTypeValue = readTupleValuesRs(rs, axisInfo, categoryCount, elementNames, elementLabels, result);
                    ROLAPUtil.useTotalLabels(elementNames, elementLabels, elementTypes, categoryCount, totalTypeValue, axisInfo);

                    if (measureIds.length == 0) {
                        // no measures: the category values alone form the tuple
                        TreeUtils.addNameNodes(elementNameTree, elementNames, elementLabels, elementTypes, 0);
                        continue;
                    }
                    int measureInsertionIndex = axisInfo.getROLAPBuilderInformation().getMeasureInsertionIndex(axisIndex);
                    // An index of -1 puts the measure level last, in the slot that the depth
                    // calculation reserved for it, so no shifting is needed.
                    if (measureInsertionIndex == -1) {
                        measureInsertionIndex = elementNames.length - 1;
                    } else {
                        // Slots move one place right, starting at the second-to-last and working
                        // down to the insertion index so nothing is overwritten before it moves;
                        // with depth 3 and insertion index 0, slot 1 goes to 2, then slot 0 to 1,
                        // freeing slot 0.
                        for (int i = elementNames.length - 2; i >= measureInsertionIndex; i--) {
                            String name = elementNames[i];
                            elementNames[i + 1] = name;
                            String label = elementLabels[i];
                            elementLabels[i + 1] = label;
                        }
                        // Types are shifted by the same rule so that each type stays aligned with
                        // its name and label.
                        for (int i = elementTypes.length - 2; i >= measureInsertionIndex; i--) {
                            TupleElementType type = elementTypes[i];
                            elementTypes[i + 1] = type;
                        }
                    }

                    // there is no need to put the leaf NamedNodes into a separate hashtable
                    // since you can obtain that from the root of the tree.
                    for (int m = 0; m < measureIds.length; m++) {
                        // Only the insertion slot changes between measures, so all measures of one
                        // row share the same category values and differ in one level.
                        String id = measureIds[m];
                        String label = measureLabels[m];
                        elementLabels[measureInsertionIndex] = label;
                        elementNames[measureInsertionIndex] = id;

                        elementTypes[measureInsertionIndex] = TupleElementType.MEASURE;
                        // build NamedNode tree that keeps track of the visited tuple combinations
                        TreeUtils.addNameNodes(elementNameTree, elementNames, elementLabels, elementTypes, 0);
                    }
                }
            } finally {
                if (rs != null) {
                    // Closing in finally releases the cursor even when reading a row fails;
                    // closeRs swallows close errors so they cannot replace the original exception.
                    closeRs(rs, result);
                }
            }
        } else {
            // With no categories there is no tuple table to read; only a comment line is recorded.
            queryText
                .append("\n/* " + axisInfo.getAxisRole() + " Axis Tuples: ")
                .append(toTableName)
                .append(" */\n");
            // each measure is a tuple by itself
            for (int m = 0; m < measureIds.length; m++) {
                String id = measureIds[m];
                String label = measureLabels[m];
                // Without categories the arrays have length 1 when measures exist, so each measure
                // fills slot 0 and forms a one-level path.
                int tupleMeasureIndex = elementNames.length - 1;
                elementNames[tupleMeasureIndex] = id;
                elementLabels[tupleMeasureIndex] = label;
                TreeUtils.addNameNodes(elementNameTree, elementNames, elementLabels, new TupleElementType[] {TupleElementType.MEASURE}, 0);
            }
        }

        // Runs once every tuple has been added, so the counts it computes cover the whole tree;
        // fillCells later uses getLeafOffset on these leaves as cell coordinates.
        elementNameTree.updateLeafCount(0);
        return elementNameTree;
    }

    private int readTupleValuesRs(
        ResultSet rs,
        ROLAPBuilderInformation.AxisInformation axisInfo,
        int categoryCount,
        String[] elementNames,
        String[] elementLabels,
        ResultSetInterface result) throws ExecutionException {

        // The type value is read first because readTupleValues takes it as input; an SQLException
        // from either call is dumped at trace level and rethrown with the SAS log attached.
        try {
            int totalTypeValue = ResultSetUtil.readTypeValue(rs, categoryCount);
            ResultSetUtil.readTupleValues(rs, elementNames, elementLabels, categoryCount, totalTypeValue, axisInfo);
            return totalTypeValue;
        } catch (java.sql.SQLException e) {
            logTrace(result, e);
            ExecutionException ee = new ExecutionException(e);
            ee.setSASLog(result.getSASLog());
            throw ee;
        }
    }

    // BEGIN BUILDING DATA

    private void fillCells(
        ROLAPDataSet olapDataSet,
        ROLAPBuilderInformation rolapInfo,
        Map<Integer, NamedNode> namedNodesByAxis,
        String summaryTableName,
        String tableNameTemplate,
        String tempTableName,
        ExecutionContext executionContext,
        StringBuffer queryText) throws OLAPException, ExecutionException {

        // Axes 0 and 1 are used without null checks below, so both must have axis information and
        // a tuple tree by the time this runs.
        boolean isDual = rolapInfo.isDual();
        DataSelection dataSelection = rolapInfo.getDataSelection();
        NamedNode columnTupleNodes = namedNodesByAxis.get(0);
        NamedNode rowTupleNodes = namedNodesByAxis.get(1);

        // Put missing values in all cells, so cells without data stay missing.
        long cellCount = olapDataSet.getCellCount();
        // Prefilling both value and formatted arrays leaves every cell that no summary row
        // reaches, and every formatted cell when isDual is false, holding MISSING_VALUE.
        for (long i = 0; i < cellCount; i++) {
            olapDataSet.setCell(i, ResultSetUtil.MISSING_VALUE);
            olapDataSet.setFormattedCell(i, ResultSetUtil.MISSING_VALUE);
        }

        ResultSetMetadataInterface olapRSMD = olapDataSet.getResultSetMetadata();

        int[] measureIndices = rolapInfo.getMeasureIndices();
        String[] measureIds = rolapInfo.getMeasureIds();
        // Measures sit on exactly one axis: if axis 0 has any, the measure ID becomes part of the
        // column key, otherwise it becomes part of the row key.
        boolean areMeasuresOnColumns = (rolapInfo.getAxisInformation(0).getMeasureCount() > 0);

        // The cell query gets the fixed suffix _2, next to the _0 and _1 names built per axis in
        // buildTupleNodes.
        String cellTableName = tableNameTemplate + "_2";
        String cellQuery = buildCellValueQuery(rolapInfo, summaryTableName);
        queryText
            .append("\n/* Cell Values Query: ")
            .append(cellTableName)
            .append(" = */\n")
            .append(cellQuery)
            .append(";\n");

        ResultSetInterface result = ResultSetUtil.execute(
            cellQuery,
            executionContext,
            cellTableName,
            tableNameTemplate,
            isDual,
            false,
            dataSelection);

        ResultSet rs = (ResultSet) result.getResultSet();
        try {
            beforeFirstRs(rs, result);
            // Each summary row is visited once and yields one cell per measure, provided both its
            // column and row keys match tree leaves.
            while (nextRs(rs, result)) {
                // measureIndices and measureIds are parallel arrays; each index is the JDBC column
                // holding that measure's value in this row.
                for (int i = 0; i < measureIndices.length; i++) {
                    int measureIndex = measureIndices[i];
                    String measureId = measureIds[i];
                    // Passing null means readAxisValues builds a key of category values only, with
                    // no measure slot.
                    String colMeasureId = areMeasuresOnColumns ? measureId : null;
                    String[] columnCategoryValues = readAxisValuesRs(
                        colMeasureId,
                        rs,
                        0,
                        rolapInfo,
                        result);

                    // A null leaf means this row's column combination is not among the axis
                    // tuples, so the row is skipped for this measure and its cell stays missing.
                    NamedNode columnTupleLeafNode = columnTupleNodes.getLeaf(columnCategoryValues);
                    if (columnTupleLeafNode != null) {
                        int columnCoord = columnTupleLeafNode.getLeafOffset();

                        String rowMeasureId = areMeasuresOnColumns ? null : measureId;
                        // The row key is read only after the column key matched, which skips the
                        // second read for rows that cannot place a cell.
                        String[] rowCategoryValues = readAxisValuesRs(
                            rowMeasureId,
                            rs,
                            1,
                            rolapInfo,
                            result);

                        NamedNode rowTupleLeafNode = rowTupleNodes.getLeaf(rowCategoryValues);
                        if (rowTupleLeafNode != null) {
                            int rowCoord = rowTupleLeafNode.getLeafOffset();

                            // The ordinal is computed from the coordinate pair {column, row}
                            // against the metadata built earlier.
                            int cellIdx = OLAPUtil.calculateCellOrdinal(olapRSMD, new int[] {columnCoord, rowCoord});

                            Object cellValue = getRsObject(rs, measureIndex, result);
                            // A SQL NULL is stored as MISSING_VALUE, the same value used by the
                            // prefill.
                            if (cellValue == null) {
                                cellValue = ResultSetUtil.MISSING_VALUE;
                            }
                            olapDataSet.setCell(cellIdx, cellValue);
                            // Formatted text is read from the same column via getString only in
                            // dual mode; otherwise the prefill value remains.
                            if (isDual) {
                                String formattedCellValue = getRsString(rs, measureIndex, result);
                                if (formattedCellValue == null) {
                                    formattedCellValue = ResultSetUtil.MISSING_VALUE;
                                }
                                olapDataSet.setFormattedCell(cellIdx, formattedCellValue);
                            }
                        }
                    }
                }
            }
        } finally {
            if (rs != null) {
                closeRs(rs, result);
            }
        }
    }

    // BEGIN HELPER METHODS

    private String[] readAxisValuesRs(String measureId, ResultSet rs, int axis, ROLAPBuilderInformation rolapInfo, ResultSetInterface result)
        throws ExecutionException {
        // Turns an SQLException from readAxisValues into an ExecutionException carrying the SAS
        // log, after the trace dump.
        try {
            String[] categoryValuesOnAxis = readAxisValues(rolapInfo, axis, rs, measureId);
            return categoryValuesOnAxis;
        } catch (java.sql.SQLException e) {
            logTrace(result, e);
            ExecutionException ee = new ExecutionException(e);
            ee.setSASLog(result.getSASLog());
            throw ee;
        }
    }

    /**
     * This is called in an exceptional state. Dumps out the query and logs of the result set interface on
     * the trace level.
     */
    protected void logTrace(ResultSetInterface result, Throwable t) throws ExecutionException {

        // Each line is written at trace level, so nothing appears unless trace logging is enabled;
        // no exception is thrown despite the declaration.
        _logger.trace("==========================================================");
        _logger.trace("Query:");
        _logger.trace(result.getQuery());
        _logger.trace("Stored Process Log:");
        _logger.trace(result.getStoredProcessLog());
        _logger.trace("SAS Log:");
        _logger.trace(result.getSASLog());
        _logger.trace("==========================================================");
        _logger.trace("Cause Failure:", t);

    }

    /**
     * The JDBC wrappers below share one pattern: dump query and logs at trace level, then rethrow
     * the SQLException wrapped with the SAS log attached.
     */
    private boolean nextRs(ResultSet rs, ResultSetInterface result) throws ExecutionException {
        try {
            return rs.next();
        } catch (SQLException e) {
            logTrace(result, e);
            ExecutionException ee = new ExecutionException(e);
            ee.setSASLog(result.getSASLog());
            throw ee;
        }
    }

    private void beforeFirstRs(ResultSet rs, ResultSetInterface result) throws ExecutionException {
        try {
            rs.beforeFirst();
        } catch (SQLException e) {
            logTrace(result, e);
            ExecutionException ee = new ExecutionException(e);
            ee.setSASLog(result.getSASLog());
            throw ee;
        }
    }

    /**
     * measureIndex is a 1-based JDBC column number, and the error message quotes it so the failing
     * column can be found.
     */
    private Object getRsObject(ResultSet rs, int measureIndex, ResultSetInterface result) throws ExecutionException {
        try {
            Object cellValue = rs.getObject(measureIndex);
            return cellValue;
        } catch (SQLException e) {
            MessageFormatter msg = new StringMessageFormatter("Error reading object from column {0}.", measureIndex);
            _logger.trace(msg);
            logTrace(result, e);
            ExecutionException ee = new ExecutionException(msg, e);
            ee.setSASLog(result.getSASLog());
            throw ee;
        }
    }

    /**
     * Same as getRsObject but reads the column as text, which fillCells stores as the formatted
     * cell.
     */
    private String getRsString(ResultSet rs, int measureIndex, ResultSetInterface result) throws ExecutionException {
        try {
            String formattedCellValue = rs.getString(measureIndex);
            return formattedCellValue;
        } catch (SQLException e) {
            MessageFormatter msg = new StringMessageFormatter("Error reading string from column {0}.", measureIndex);
            _logger.trace(msg);
            logTrace(result, e);
            ExecutionException ee = new ExecutionException(msg, e);
            ee.setSASLog(result.getSASLog());
            throw ee;
        }
    }

    /**
     * A failed close is only traced, never rethrown, because this runs in finally blocks where
     * throwing would hide the original exception.
     */
    private void closeRs(ResultSet rs, ResultSetInterface result) throws ExecutionException {
        try {
            rs.close();
        } catch (SQLException e) {
            logTrace(result, e);
        }
    }

    /*
     * Build the cell value query against the summary table
     */
    private String buildCellValueQuery(ROLAPBuilderInformation rolapInfo, String summaryTableName) {

        // Starts as an unfiltered select of the whole summary table; the branches below may add
        // one WHERE clause.
        String sql = "SELECT * FROM " + summaryTableName;

        // Axes 0 and 1 are dereferenced without checks, so both must have axis information.
        int allCategoryCount = rolapInfo.getCategoryCount();
        ROLAPBuilderInformation.AxisInformation columnsInfo = rolapInfo
            .getAxisInformation(0);
        ROLAPBuilderInformation.AxisInformation rowsInfo = rolapInfo.getAxisInformation(1);

        // check if there are row/ column totals, hidden categories
        boolean hasRowTotals = rowsInfo.hasTotals();
        boolean hasColumnTotals = columnsInfo.hasTotals();
        boolean hasHiddenCategories = rolapInfo.getHiddenCategoryItems().size() > 0;

        // With no totals on either axis, only rows for the exact combination of both axes'
        // categories are needed, so one _TYPE_ value is enough.
        if (!hasRowTotals && !hasColumnTotals) {
            int[] columnAxisCategoryIndices = columnsInfo.getCategoryIndices();
            int[] rowAxisCategoryIndices = rowsInfo.getCategoryIndices();

            // Column categories come first, then row categories, in the list from which the type
            // value is computed.
            int[] allAxisCategoryIndices = ArrayUtils.concatenate(columnAxisCategoryIndices, rowAxisCategoryIndices);

            // get the _TYPE_ value of this category combination in the summary dataset
            int typeMatch = ROLAPUtil.calculateTypeValue(allAxisCategoryIndices, allCategoryCount);
            sql += " WHERE _TYPE_ = " + typeMatch;
        } else {
            // With totals and no hidden categories the query keeps every row, leaving fillCells to
            // place only those whose keys match tuple leaves.
            if (hasHiddenCategories) {

                // handle hidden categories
                List<Integer> hiddenCategoryIndicesList = rolapInfo.getHiddenCategoryIndices();
                int[] hiddenCategoryIndices = ArrayUtils.makeIntArray(hiddenCategoryIndicesList);

                int typeMask = ROLAPUtil.calculateTypeValue(hiddenCategoryIndices, allCategoryCount);
                // BAnd is a bitwise AND, so this keeps only rows whose _TYPE_ shares no bit with
                // the mask computed from the hidden categories.
                sql += " WHERE BAnd( _TYPE_, " + typeMask + " ) = 0";
            }
        }

        return sql;
    }

    // reads the axis category values of the current row from the result set
    public static String[] readAxisValues(
        ROLAPBuilderInformation rolapInfo,
        int axisIndex,
        ResultSet rs,
        String measureId) throws java.sql.SQLException, ExecutionException {

        // Builds a lookup key in the same shape as a path in the axis tree: one value per category
        // on the axis, plus the measure ID at its insertion slot when measureId is not null.
        ROLAPBuilderInformation.AxisInformation axisInfo = rolapInfo.getAxisInformation(axisIndex);
        int[] categoryIndices = axisInfo.getCategoryIndices();
        int valueCount = categoryIndices.length;
        // -1 means no measure slot; with a measure, -1 from getMeasureInsertionIndex is changed to
        // the last slot, e.g. 2 categories give valueCount 3 and slot 2.
        int measureInsertionIndex = -1;
        if (measureId != null) {
            valueCount++;
            measureInsertionIndex = rolapInfo.getMeasureInsertionIndex(axisIndex);
            if (measureInsertionIndex == -1) {
                measureInsertionIndex = valueCount - 1;
            }
        }

        // _TYPE_ of the current row tells isAbsentColumn which categories were summarized away in
        // it.
        int type = rs.getInt("_TYPE_");
        int totalCategoryCount = rolapInfo.getCategoryCount();
        String[] axisValues = new String[valueCount];
        int index = 0;
        String val;
        // Each category index is also the 1-based column number passed to getString.
        for (int i = 0; i < categoryIndices.length; i++) {
            int c = categoryIndices[i];
            val = ""; // default value
            // For an absent category the first position takes the grand total label, later
            // positions the subtotal label only when subtotals or all totals are on, and otherwise
            // stay empty.
            if (ROLAPUtil.isAbsentColumn(c, type, totalCategoryCount)) {
                if (i == 0) {
                    val = axisInfo.getGrandTotalLabel();
                } else if ((axisInfo.hasSubTotals() || axisInfo.hasAllTotals())) {
                    val = axisInfo.getSubTotalLabel();
                }
            } else {
                val = ResultSetUtil.handleMissing(rs.getString(c));
            }
            // An interior slot is filled before the category value and pushes it one place right,
            // e.g. slot 0 with categories a and b gives [measure, a, b].
            if (index == measureInsertionIndex) {
                String measureLabel = rolapInfo.getDataItemLabel(measureId);
                // The slot holds the measure ID only when a label exists for it; otherwise it
                // holds null.
                axisValues[index] = measureLabel == null ? null : measureId;
                index += 1;
            }
            axisValues[index] = val;
            index += 1;
        }
        // The last slot is filled after the loop because the index never reaches valueCount - 1
        // inside it, e.g. categories a and b give [a, b, measure].
        if ((measureId != null) && (measureInsertionIndex == valueCount - 1)) {
            String measureLabel = rolapInfo.getDataItemLabel(measureId);
            axisValues[valueCount - 1] = measureLabel == null ? null : measureId;
        }
        return axisValues;
    }

    // map each data item's result set id to an aggregation code
    private Map<String, Integer> getDataItemAggregations(DataSelection dataSelection) {

        // Insertion order follows the selected items; a later item with the same result set ID
        // overwrites the earlier code.
        Map<String, Integer> dataItemAggregationMap = new LinkedHashMap<String, Integer>();

        @SuppressWarnings("unchecked")
        List<SelectedItem> selectedItems = dataSelection.getSelectedItems();

        for (SelectedItem selectedItem : selectedItems) {
            DataItem dataItem = selectedItem.getItem();
            String rsid = dataItem.getResultSetID();
            Function aggregationType = dataItem.getAggregationType();
            // A data item with no aggregation function gets code 9, the same code as an unmatched
            // function below.
            if (aggregationType == null) {
                dataItemAggregationMap.put(rsid, 9);
                continue;
            }
            FunctionNameID funcId = aggregationType.getFunctionNameID();
            // Internal and user-defined functions get code 8 and skip the syntax token checks.
            if (funcId == FunctionNameID.INTERNAL_AGGREGATION
                || funcId.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE)
                || funcId.equals(FunctionNameID.USER_FN)
                || funcId.equals(FunctionNameID.USER_FN_DISTINCT)) {
                // internal and user defined aggregations
                dataItemAggregationMap.put(rsid, 8);
                continue;
            }

            // Each branch matches either the function ID or, case-insensitively, the syntax token;
            // the first match decides: SUM 1, count family 2, MIN 3, MAX 4, average 5, VAR 6, STD
            // 7, anything else 9.
            String syntaxToken = aggregationType.getSyntaxToken();
            if (funcId.equals(FunctionNameID.SUM)
                || funcId.equals(FunctionNameID.SUM_DISTINCT)
                || syntaxToken.equalsIgnoreCase("SUM")) {
                dataItemAggregationMap.put(rsid, 1);
            } else if (funcId.equals(FunctionNameID.COUNT)
                || funcId.equals(FunctionNameID.KCOUNT)
                || funcId.equals(FunctionNameID.COUNT_DISTINCT)
                || funcId.equals(FunctionNameID.COUNT_PLUS_NMISS)
                || funcId.equals(FunctionNameID.COUNT_PLUS_NMISS_DISTINCT)
                || funcId.equals(FunctionNameID.COUNT_STAR)
                || funcId.equals(FunctionNameID.N)
                || funcId.equals(FunctionNameID.N_DISTINCT)
                || funcId.equals(FunctionNameID.NMISS)
                || funcId.equals(FunctionNameID.NMISS_DISTINCT)
                || syntaxToken.equalsIgnoreCase("COUNT")
                || syntaxToken.equalsIgnoreCase("N")
                || syntaxToken.equalsIgnoreCase("NMISS")) {
                dataItemAggregationMap.put(rsid, 2);
            } else if (funcId.equals(FunctionNameID.MAX)
                || funcId.equals(FunctionNameID.MAX_DISTINCT)
                || syntaxToken.equalsIgnoreCase("MAX")) {
                dataItemAggregationMap.put(rsid, 4);
            } else if (funcId.equals(FunctionNameID.MIN)
                || funcId.equals(FunctionNameID.MIN_DISTINCT)
                || syntaxToken.equalsIgnoreCase("MIN")) {
                dataItemAggregationMap.put(rsid, 3);
            } else if (funcId.equals(FunctionNameID.AVG)
                || funcId.equals(FunctionNameID.AVG_DISTINCT)
                || funcId.equals(FunctionNameID.MEAN)
                || funcId.equals(FunctionNameID.MEAN_DISTINCT)
                || syntaxToken.equalsIgnoreCase("AVG")) {
                dataItemAggregationMap.put(rsid, 5);
            } else if (funcId.equals(FunctionNameID.VAR)
                || funcId.equals(FunctionNameID.VAR_DISTINCT)
                || syntaxToken.equalsIgnoreCase("VAR")) {
                dataItemAggregationMap.put(rsid, 6);
            } else if (funcId.equals(FunctionNameID.STD)
                || funcId.equals(FunctionNameID.STD_DISTINCT)
                || syntaxToken.equalsIgnoreCase("STD")) {
                dataItemAggregationMap.put(rsid, 7);
            } else {
                dataItemAggregationMap.put(rsid, 9);
            }
        }

        return dataItemAggregationMap;
    }

    /** Gets the result column defs. */
    private Map<String, ResultColumnDef> getResultColumnDefs(
        ExecutionContext executionContext,
        String summaryTableName,
        String tableNameTemplate) throws ExecutionException, SQLException {

        // The select covers the whole summary table, but its result is read only for column
        // metadata.
        String query = "select * from " + summaryTableName;

        // A fresh temporary name is requested for this query, separate from the one
        // buildOLAPDataSet passed down.
        String resultTableName = executionContext.getTemporaryTableName();
        String jdbcStatement = GenerationUtil.replaceTableName(query, tableNameTemplate, resultTableName);

        ExecutionOptions executionOptions = new ExecutionOptions();
        executionOptions.setFormatted(false);

        // Unformatted options are set before the connection is created so that it and the
        // statement both use them.
        Connection sqlConnection = SASOperations.createConnection(executionContext, executionOptions);
        Map<String, ResultColumnDef> resultsColumnDefs;
        try {
            Statement statement = SASOperations.createStatement(executionContext, sqlConnection, executionOptions);
            try {
                ResultSet jdbcResultSet = SASOperations.createTable(executionContext, statement, jdbcStatement);
                try {
                    resultsColumnDefs = getResultColumnDefs(jdbcResultSet);
                } finally {
                    // Result set, statement and connection are closed in reverse order of
                    // creation, each in its own finally, so a failure at one level still closes
                    // the outer ones.
                    if (jdbcResultSet != null) {
                        jdbcResultSet.close();
                    }
                }
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        } finally {
            if (sqlConnection != null) {
                sqlConnection.close();
            }
        }
        return resultsColumnDefs;
    }

    /*
     * Identify the meta data for the build table. Result columns would include: tuples columns, column total, row total measures for category combination
     */
    private Map<String, ResultColumnDef> getResultColumnDefs(ResultSet rs) throws SQLException {

        // Keyed by column name in column order; a duplicate name replaces the earlier definition.
        Map<String, ResultColumnDef> resultsColumnDefs = new LinkedHashMap<String, ResultColumnDef>();

        ResultSetMetaData javaRsmd = rs.getMetaData();

        // columns labels and types
        for (int i = 1; i <= javaRsmd.getColumnCount(); i++) {
            // JDBC column numbers start at 1, hence the loop bounds.
            String columnName = javaRsmd.getColumnName(i);
            String columnTypeName;
            String label;
            columnTypeName = javaRsmd.getColumnTypeName(i);
            label = javaRsmd.getColumnLabel(i);
            int sqlType = javaRsmd.getColumnType(i);
            String jdbcTypeString = JDBCDataTypeInfo.getJDBCTypeString(sqlType);
            Class<?> dataType = JDBCDataTypeInfo.getJavaClass(sqlType);
            int iqType = ExpressionUtil.getExprType(sqlType);
            String format = null;
            String unit = null;
            int precision = -1;
            int scale = -1;
            // The column type name is taken as a format name; if it is blank, format, unit,
            // precision and scale stay null or -1.
            if (columnTypeName != null && columnTypeName.trim().length() > 0) {
                format = columnTypeName.trim();
                // A format that SASFormat recognizes supplies the base name as unit, its decimal
                // width as precision and its width as scale.
                SASFormat instance = SASFormat.getInstance(format);
                if (instance != null) {
                    unit = instance.getBaseFormatName();
                    precision = instance.getDecimalWidth();
                    scale = instance.getWidth();
                } else {
                    // An unrecognized format is parsed by hand around the dot; without a dot only
                    // format is set.
                    int dot = format.indexOf('.');
                    if (dot != -1) {
                        String left = format.substring(0, dot).trim();
                        String right = format.substring(dot + 1).trim();
                        if (right.length() != 0) {
                            try {
                                // Digits after the dot give precision, e.g. 'DOLLAR12.2' gives 2;
                                // an empty or non-numeric part leaves -1.
                                precision = Integer.valueOf(right);
                            } catch (NumberFormatException exp) {
                                precision = -1;
                            }
                        }
                        if (left.length() != 0) {
                            // Trailing digits are stripped from the part before the dot;
                            // 'DOLLAR12' becomes unit 'DOLLAR' with scale 12, while 'ABC' has
                            // none, so unit is 'ABC' and scale stays -1.
                            String leftLeft = left.replaceAll("[\\d]*$", "").trim();
                            if (leftLeft.length() == left.length()) {
                                unit = left;
                            } else {
                                unit = leftLeft;
                                String leftRight = left.substring(leftLeft.length()).trim();
                                if (leftRight.length() != 0) {
                                    try {
                                        scale = Integer.valueOf(leftRight);
                                    } catch (NumberFormatException exp) {
                                        scale = -1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            String desc = label + (format != null ? ", format=" + format : "") + ", jdbcType=" + jdbcTypeString
                + ", sqlType=" + sqlType + ", javaType=" + (dataType == null ? null : dataType.getName());
            // The description joins label, format, JDBC type name, SQL type code and Java class
            // name for display and logging.
            resultsColumnDefs.put(columnName, new ResultColumnDef(label, desc, dataType, format, unit, precision, scale, iqType));
        }

        return resultsColumnDefs;
    }

    /**
     * Debug dump of one tuple tree, one line per node with its label, type, child and leaf counts,
     * and leaf offset range; a '+' marks nodes with children.
     */
    private void print(ROLAPBuilderInformation.AxisInformation axisInfo, NamedNode node, String indent) throws OLAPException {

        _logger.debug(
            " * Axis: " + axisInfo.getAxisIndex() + " - Node: " + indent
                + (node.getChildren().size() > 0 ? "+" : " ")
                + " '" + node.getLabel() + "', name=" + node.getName() + ", type=" + node.getType()
                + ", children=" + node.getChildren().size() + ", leafs=" + node.getLeafCount()
                + ", from/to=(" + node.getLeafOffset() + "-" + node.getLastLeaf().getLeafOffset()
                + "), parent=" + node.getParent());

        // Recursion adds two spaces of indent per level, so depth in the tree shows as indentation
        // in the log.
        for (Iterator<? extends NamedNode> i = node.getChildren().iterator(); i.hasNext();) {
            print(axisInfo, i.next(), indent + "  ");
        }
    }
}
