/*
 * Generates the ordered list of code components for a query that needs work after extraction.
 * First it runs a PROC SQL CREATE ... AS step that wraps the SQL produced by this composite's
 * children and writes the result to a temporary table or view. After that it adds, each only when
 * needed, steps for ranking, distinct rows, non-visual totals, fraction of grand total, sorting, a
 * totals row and its merge, forced formatting, a total label and exports. Every one of these steps
 * reads and rewrites the same table name. The _sortAdded flag is passed from step to step so that
 * a later step sorts only when no earlier one has left the data in order.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.builder.DisabledTotalsBuilder;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderByAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.rank.ProcRankStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.ApplyForcedFormattingStep;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.DistinctDataStep;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.ChainedException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Composite whose children produce the extraction SELECT. Its five constructor flags decide which
 * post-processing steps prepareSQL appends after that SELECT.
 */
public class RelationalPostProcessComposite extends SQLSASComposite {
    /**
     * Flags fixed at construction. Rankings, fractions of total, sorts on hidden aggregates and
     * totals each switch on their own step, and each of them also forces the extract to be a table
     * rather than a view.
     */
    private final boolean _hasRankings;
    private final boolean _hasFoTs;
    private final boolean _hasSortsOnHiddenAggregates;
    /**
     * Drives the totals calculation, the merge of totals into the results and the total label
     * step.
     */
    private final boolean _hasTotals;
    /**
     * Only forwarded to NonVisualTotalsSQLFactory. No step in this class reads it directly.
     */
    private final boolean _hasDetails;

    /**
     * True once some emitted step has left the table sorted. prepareSQL resets it, and it is
     * updated by _generateOrderBy, the rank step, the fraction-of-total step and the sort step.
     */
    private boolean _sortAdded = false; 

    /**
     * Used only to decide, at debug level, whether a description of the whole query is written as
     * a comment into the generated code.
     */
    private static final Logger _logger = 
        LogManager.getLogger (RelationalPostProcessComposite.class);


    /**
     * Only stores the flags. Nothing is generated until prepareSQL runs.
     */
    public RelationalPostProcessComposite (
            boolean hasRankings,
            boolean hasFoTs,
            boolean hasSortsOnHiddenAggregates,
            boolean hasTotals,
            boolean hasDetails) {
        _hasRankings = hasRankings;
        _hasFoTs = hasFoTs;
        _hasSortsOnHiddenAggregates = hasSortsOnHiddenAggregates;
        _hasTotals = hasTotals;
        _hasDetails = hasDetails;
    }

    /** 
     * Over-rides super implementation to record whether the ORDER BY was applied
     * here or delayed to a later sort step.
     */
    @Override
    protected SQLComponentAbstract _generateOrderBy() throws GenerationException {
        // The superclass result is used as an SQLOrderByAbstract so that its delayedSort flag can
        // be read.
        SQLOrderByAbstract sqlOrderBy = 
            (SQLOrderByAbstract) super._generateOrderBy();

        // When the ORDER BY goes into the extraction SQL, the table is already sorted and later
        // steps need not sort again. A delayed sort leaves the flag false, so the sort step in
        // prepareSQL emits its own sort.
        _sortAdded = !sqlOrderBy.delayedSort ();
        return sqlOrderBy;
    }

    /**
     * Appends every step in a fixed order. A step that may leave a PROC SQL block open reports
     * that through inProcSQL, and the block is closed at once so the next step starts outside PROC
     * SQL.
     */
    @Override
    public void prepareSQL() throws GenerationException {
        DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();
        // Tracks whether a PROC SQL block is open in the generated code at this point.
        boolean inProcSQL = false;

        // tracks whether the data has already been sorted; later steps
        // (rankings, fraction of total) may change it

        _sortAdded = false;

        // Nothing is added to the list before this check, so a missing data selection fails with a
        // resource-bundle message and leaves no partial code.
        if (_dataSelection == null) { 
            MessageFormatter formatter = 
                IQDataServicesResourceBundle
                .getMessageFormatter ("RelationalRankAndTotalComposite.prepareSQL" +
                        ".NoDataSelection.txt");



                throw new GenerationException (formatter);
        }

        // Verbose proc comments decide whether banner comments and explanatory comment text appear
        // in the output. The code itself is the same either way.
        boolean isInfo = IQSystemProperties.isVerboseProcCommentsEnabled (this);

        boolean procExport = false;
        boolean procLasr = false;
        boolean procMetalib = false;

        // see if we need a CSV, JSON or LASR export statement
        Export export = null;
        // Only the first effective export rule is used. With no rules, export stays null and all
        // three flags stay false, so the export steps at the end never touch it.
        List<ExportRule> exportRules = _dataSelection.getEffectiveRules (ExportRule.class);
        if (!exportRules.isEmpty ()) {
            export = exportRules.get (0).getExport ();

            // CSV and JSON go to the export step, and the three LASR usages go to the LASR step.
            // The metalib flag is checked on its own, so it can combine with either one.
            if ((export.getUsage () == ExportType.CSV) || (export.getUsage () == ExportType.JSON)) {
                procExport = true;
            } else if ((export.getUsage () == ExportType.LASR_RESULT_SET)
                    || (export.getUsage () == ExportType.EXPORT_AND_LASR_SAS_LIBNAME)
                    || (export.getUsage () == ExportType.EXPORT_AND_LASR_SAS_OMALIB)) {
                procLasr = true;
            }

            if (export.isMetalibInEffect ()) {
                procMetalib = true;
            }
        }

        // Components are appended to this list in the order they run in the generated code.
        List<SQLComponentAbstract> compositeList = getCompositeList(); 

        // The full query description is written only when verbose comments and debug logging are
        // both on.
        if (isInfo && _logger.isDebugEnabled ()) {
            CommentStatement commentBlock = new CommentStatement (" Query ");
            commentBlock.commentOnDataSelection (_dataSelection);
            compositeList.add (commentBlock);
        }

        // SQL Step 1: extract data
        if (isInfo) {
            // Each numbered step gets a banner comment only in verbose mode. The banner is added
            // even when the step itself emits nothing.
            CommentStatement commentBlock = new CommentStatement (1, 1);
            commentBlock.append (" SQL STEP 1. Extract Data ");
            compositeList.add (commentBlock);
        }

        String inputTableName = null;
        boolean isView = false;
        // A create-table selection writes into its own named table. With libref "mylib" and
        // identifier "sales", the name would be "mylib.sales".
        if (_dataSelection instanceof CreateTableDataSelection) {
            CreateTableDataSelection parentDataSelection = 
                (CreateTableDataSelection) _dataSelection;

            RelationalSchema schema = 
                parentDataSelection.getRelationalSchemaForCreation();

            // Only a SASLibrary has a libref to qualify the table name, so any other schema is
            // rejected.
            if (!(schema instanceof SASLibrary)) {
                MessageFormatter formatter = 
                    IQDataServicesResourceBundle
                    .getMessageFormatter ("RelationalSASComposite.prepareSQL." +
                            "NonSAS.txt");

                    throw new GenerationException (formatter);
            }
            SASLibrary tempSasLibrary = (SASLibrary) schema;

            String libname = null;
            // A failure to read the libref becomes a GenerationException that keeps the
            // MetadataException as its cause.
            try {
                libname = tempSasLibrary.getLibref();
            } catch (MetadataException e) {
                MessageFormatter formatter = 
                    IQDataServicesResourceBundle
                    .getMessageFormatter ("RelationalSASComposite" +
                            ".prepareSQL.MetadataException.txt");

                    throw new GenerationException (formatter, e);
            }

            inputTableName = 
                libname
                + "."
                + dsProcessor.generateTableIdentifier (
                        parentDataSelection.getName());

            isView = parentDataSelection.isView ();

            // Registering the name and the view flag with the processor lets later lookups for
            // this selection, through getTempTableName and getTempTableIsView, return the same
            // values.
            dsProcessor.putTempTableName (_dataSelection, inputTableName);
            dsProcessor.setTempTableIsView (_dataSelection, isView);
        } else {
            // Other selections use the temporary table name and view flag the processor already
            // holds for them.
            inputTableName = dsProcessor.getTempTableName (_dataSelection);
            isView = dsProcessor.getTempTableIsView (_dataSelection);
        }

        // A selection counts as a child query when the processor lists it among its subqueries. A
        // child query never counts as post-processed, even when forced formatting or distinct rows
        // are needed.
        boolean isChildQuery = dsProcessor.getAllSubqueries().contains (_dataSelection);

        boolean hasFFs = ApplyForcedFormattingStep.isNeeded (_dataSelection, isChildQuery);
        boolean isDistinctNeeded = DistinctDataStep.isNeeded (_dataSelection, isChildQuery);

        boolean postProcessed = !isChildQuery && (hasFFs || isDistinctNeeded); 

        // some libraries can not create views, so downgrade to a table
        // when needed.
        boolean disallowsViews = !dsProcessor.isTempViewAllowed ();

        // post-processing steps need a table rather than a view
        if (isView 
                && (_hasRankings 
                        || _hasFoTs 
                        || _hasSortsOnHiddenAggregates 
                        || _hasTotals 
                        || postProcessed
                        || disallowsViews)) {

            // Later steps read and rewrite inputTableName in place, so the extract must be a real
            // table. The reason goes into the generated code as a comment, and the processor is
            // told too, so getTempTableIsView reports a table from here on.
            addWhyNoViewComment (compositeList,
                _dataSelection, postProcessed, disallowsViews);

            dsProcessor.setTempTableIsView (_dataSelection, false);
            isView = false;
        }

        // TS SQL mode changes the PROC SQL options and also adds a ProcSQLDecorator after the
        // extraction.
        boolean useTsSql = dsProcessor.isTSSQL ();
        String options = SQLStatementFactory.getProcSqlOptions (useTsSql, _dataSelection);

        // SQL Step 1: start proc sql
        SQLStatementFactory.addStartProcSql (
            compositeList, dsProcessor, true, options);
        inProcSQL = true;

        // The CREATE ... AS header is written before super.prepareSQL, so the children's SELECT
        // becomes the body of this create statement.
        SQLStatementFactory.addStartSqlStatement (
                compositeList, dsProcessor);
        SQLStatementFactory.addCreateAs (
            compositeList, dsProcessor, inputTableName, isView);

        // let all of our "children" finish their proc sql steps
        super.prepareSQL();

        // The statement and the PROC SQL block are closed only after all children have added their
        // SQL.
        SQLStatementFactory.addEndSqlStatement (compositeList, dsProcessor);
        SQLStatementFactory.addEndProcSql (compositeList, dsProcessor); 

        inProcSQL = false;

        // sorting items for the post-processing steps
        List<RelationalItem> postProcessSortingItems =
            RelationalSortingStep.getRelationalSortingItems (_dataSelection, false);
            
            
        // In TS SQL mode a ProcSQLDecorator is prepared over the freshly created table, using this
        // composite's columns, and placed right after the extraction.
        if (dsProcessor.isTSSQL()) {
            ProcSQLDecorator tsSqlFixup = 
                new ProcSQLDecorator (_dataSelection, inputTableName);
                
            List<SQLColumnAbstract> sqlColumns = 
                getSQLColumns();
                
            tsSqlFixup.setSQLColumns (sqlColumns);
            tsSqlFixup.setDataSelectionProcessor (dsProcessor);
            tsSqlFixup.setSQLFactory (getSQLFactory());
            tsSqlFixup.prepareSQL();
                
            compositeList.add (tsSqlFixup);
        }


        // SQL Step 2: rank results if needed
        if (isInfo) {
            CommentStatement commentBlock = new CommentStatement (1, 1);
            commentBlock.append (" SQL STEP 2. Rank Statement ");
            compositeList.add (commentBlock);
        }

        // Example: with rankings but no fractions of total and no hidden-aggregate sorts,
        // doSortHere is true, so the rank step sorts and the fraction and sort steps skip sorting.
        if (_hasRankings) {
            // the rank step sorts its output only if no later step
            // (fraction of total, sort on hidden aggregates) sorts again
            boolean doSortHere = !_hasFoTs && !_hasSortsOnHiddenAggregates;

            // Input and output are both inputTableName, so ranking rewrites the extracted table in
            // place.
            ProcRankStatement rank = 
                new ProcRankStatement (_dataSelection, 
                    inputTableName, inputTableName, postProcessSortingItems,
                    doSortHere);

            rank.setDataSelectionProcessor (dsProcessor);

            rank.setSQLFactory (getSQLFactory());
            rank.setJoinGenerator (m_joinGenerator);

            rank.prepareSQL ();
            compositeList.add (rank);

            // sorting items the rank step leaves for later steps
            List<RelationalItem> rankSortingItems = rank.getRankSortingItems ();

            // When the rank step sorts, the data is in order. Otherwise its ranking sort items are
            // added to the post-processing items, so the later fraction or sort step orders by
            // both.
            if (doSortHere) {
                _sortAdded = true;
            } else {
                postProcessSortingItems.addAll (rankSortingItems);
                // This is cleared even if the extraction ORDER BY had set it, so a later step
                // sorts with the combined items.
                _sortAdded = false;
            }
        }

        // SQL Step 3: generate distinct data step code if we need it
        if (isInfo) {
            CommentStatement commentBlock = new CommentStatement (1, 1);
            commentBlock.append (" SQL STEP 3. Distinct Statement ");
            addComponent (commentBlock);
        }

        // Distinct rows are written back to the same table. The returned flag says whether PROC
        // SQL was left open, and if so it is closed here.
        if (isDistinctNeeded) {
            inProcSQL = DistinctDataStep.addCode (
                compositeList, dsProcessor,  _dataSelection, isChildQuery, 
                inputTableName, inputTableName, inProcSQL);

            if (inProcSQL) {
                SQLStatementFactory.addEndProcSql (compositeList, getDataSelectionProcessor());
                inProcSQL = false;
            }
        }

        // SQL Step 4: non-visual totals
        if (isInfo) {
            CommentStatement commentBlock = new CommentStatement (1, 1);
            commentBlock.append (" SQL STEP 4. Non-Visual Totals Step ");
            addComponent (commentBlock);
        }

        // For "mylib.sales" this gives "mylib.sales_nvt". The name is shared by the non-visual
        // totals step and the totals-row update in step 7.
        String nvtResultsTableName = inputTableName + "_nvt";
        boolean usesNonVisualtotals =
            NonVisualTotalsComposite.isNonVisualTotalsCalcNeeded(_dataSelection);

        boolean isModelDetailed = DataRetrievalUtil.isModelDetailed(_dataSelection);

        // The same condition guards the update in step 7, so that update only reads an _nvt table
        // this step created.
        if (usesNonVisualtotals && !isModelDetailed) {
            NonVisualTotalsSQLFactory nvtSQLFactory = 
                new NonVisualTotalsSQLFactory(_hasRankings, _hasDetails);
            NonVisualTotalsComposite nvtSQLComposite =
            	nvtSQLFactory.createSQLComposite (_dataSelection);
            
            nvtSQLComposite.setDataSelectionProcessor (dsProcessor);
            nvtSQLComposite.setResultsTableName (nvtResultsTableName);
            nvtSQLComposite.setInputTableName (inputTableName);
            
            // Any HAVING filters mean the aggregates were already filtered, and the non-visual
            // totals composite is told so.
            List<FilterItem> havingFilters =
                _sqlFilterExaminer.getHavingFilters();
                
            boolean hasAggFilters = !havingFilters.isEmpty();
            
            nvtSQLComposite.setIsAggPreFiltered (hasAggFilters);  
            nvtSQLComposite.prepareSQL ();
            addComponent (nvtSQLComposite);
        }

        // SQL Step 5: add fraction-of-total stuff if needed
        if (isInfo) {
            CommentStatement commentBlock = new CommentStatement (1, 1);
            commentBlock.append (" SQL STEP 5. Fraction of Grand Total Step");
            addComponent (commentBlock);
        }


        // Example: rankings plus fractions of total leave _sortAdded false. Without
        // hidden-aggregate sorts the fraction step sorts. With them it ignores order and leaves
        // sorting to step 6. If an earlier step sorted, it keeps that order.
        if (_hasFoTs) {
            // - sort here if no earlier step has sorted
            // - if already sorted, preserve that order
            // - if sorting is on hidden aggregates, order is ignored here

            int applySort = FractionOfGrandTotalStep.GEN_FOT_WITH_SORTING;
            if (_sortAdded) {
                applySort = FractionOfGrandTotalStep.GEN_FOT_PERSERVING_ORDER;
            } else if (_hasSortsOnHiddenAggregates) {
                applySort = FractionOfGrandTotalStep.GEN_FOT_IGNORING_ORDER;
            }

            FractionOfGrandTotalStep.addCode (
                compositeList, dsProcessor, _dataSelection, 
                getSQLFactory(), inputTableName, 
                postProcessSortingItems, applySort);

            // Only the sorting mode leaves new order behind. The preserving mode keeps a flag that
            // is already true, and the ignoring mode leaves it false for step 6.
            if (applySort == FractionOfGrandTotalStep.GEN_FOT_WITH_SORTING) {
                _sortAdded = true;
            }
        }

        // SQL Step 6: sorting
        if (isInfo) {
            CommentStatement commentBlock = new CommentStatement (1, 1);
            commentBlock.append (" SQL STEP 6. Sort Step ");
            addComponent (commentBlock);
        }
        
        // if no earlier step sorted, sort all data here
        if (!_sortAdded) {
            // Runs only when no earlier step sorted. It orders the table by the post-processing
            // items, including any ranking items added above.
            String sortCode = 
                RelationalSortingStep.generate (
                    dsProcessor, _dataSelection, inputTableName, 
                    postProcessSortingItems);

            addComponent (new CodeStringAdapterComponent (sortCode));									   

            // From here on the table is in its final row order, which the totals merge then builds
            // on.
            _sortAdded = true;
        }

        // SQL Step 7: grand total calculation
        if (isInfo) {
            CommentStatement commentBlock = new CommentStatement (1, 1);
            commentBlock.append (" SQL STEP 7. Grand Total Calculation Step ");
            addComponent (commentBlock);
        }

        // Read by both the merge step and the total label step.
        boolean totalsAtTop = _dataSelection.getTotalLocation ()
            == BusinessQueryTotalLocationType.
               TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT;

        String sumTableName = null;

        if (_hasTotals) {
            // Decides whether a summary step can compute totals. Errors raised inside the check
            // come back as a GenerationException.
            boolean hasSummarizableItems = hasSummarizeableItems (_dataSelection);
            // with nothing to summarize, an empty totals row is created by a data step
            if (hasSummarizableItems) {
                // The summary step names its own output table, which the merge and the non-visual
                // totals update then use.
                ProcSummaryStatement summary = 
                    new ProcSummaryStatement (
                        _dataSelection, inputTableName);

                summary.setDataSelectionProcessor (dsProcessor);
                summary.setSQLFactory (getSQLFactory());

                summary.prepareSQL ();
                addComponent (summary);
                sumTableName = summary.getOutputTableName();

            } else {
                // set sumTableName to the empty row value
                EmptyDataStep emptyRow = 
                    new EmptyDataStep (
                        _dataSelection, inputTableName);

                // With nothing to summarize, a one-row table still gives the merge step something
                // to append, so the totals row exists either way.
                emptyRow.setSQLFactory (getSQLFactory());
                emptyRow.setDataSelectionProcessor (dsProcessor);
                emptyRow.prepareSQL();

                addComponent (emptyRow);
                sumTableName = emptyRow.getOutputTableName();
            }

            // update the totals row with the non-visual totals
            if (usesNonVisualtotals && !isModelDetailed) {
                    // Overwrites values in the totals row with the non-visual totals computed in
                    // step 4.
                    addNvtUpdateCode (compositeList, nvtResultsTableName, sumTableName); 
            }
        }

        // SQL Step 8: merge totals into table results
        if (isInfo) {
            CommentStatement commentBlock = new CommentStatement (1, 1);
            commentBlock.append (" SQL STEP 8. Merging Totals Into Results Step");
            addComponent (commentBlock);
        }

        if (_hasTotals) {
            // Totals at the top are placed through a rebuilt table. Otherwise PROC APPEND with
            // FORCE adds the totals row after the results; FORCE lets the append run even when the
            // two tables' columns differ.
            if (totalsAtTop) {

                // For "mylib.sales" this gives "mylib.sales_pdv", a scratch table that ends up
                // renamed to the input name.
                String pdvTableName = inputTableName + "_pdv";
                StringBuffer code = 
                    generateTotalsAtTopDataStep (
                        inputTableName, sumTableName, pdvTableName);

                addComponent (new CodeStringAdapterComponent (code));
            } else {
                // append the totals after the results
                addComponent (new CodeStringAdapterComponent ("proc append base="
                    + inputTableName + " data=" + sumTableName + " force;run;\n"));
            }

            // trailing empty line
            addComponent (new CodeStringAdapterComponent ("\n"));
        }

        // SQL Step 9: apply forced formatting if needed
        if (isInfo) {
            CommentStatement commentBlock = new CommentStatement (1, 1);
            commentBlock.append (" SQL STEP 9. Apply Forced Formatting Step");
            addComponent (commentBlock);
        }

        // The comment says whether a child or main query is formatted. The class name is added
        // only in verbose mode.
        if (hasFFs) {
            SQLStatementFactory.addText (
                compositeList, "\n/* creating formatted output for " +
                (isChildQuery ? "child" : "main") + " query" +
                (IQSystemProperties.isVerboseProcCommentsEnabled (this)
                    ? " (" + this.getClass().getSimpleName() + ")" : "") + 
                " */\n");

            // Formatting also rewrites the same table. Any PROC SQL block it leaves open is closed
            // right away.
            inProcSQL = ApplyForcedFormattingStep.addCode (
                compositeList, dsProcessor, _dataSelection, isChildQuery,  
                inputTableName, inputTableName, inProcSQL, false);

            if (inProcSQL) {
                SQLStatementFactory.addEndProcSql (compositeList, getDataSelectionProcessor());
                inProcSQL = false;
            }
        }

        // SQL Step 10: apply the total label if needed
        if (isInfo) {
            CommentStatement commentBlock = new CommentStatement (1, 1);
            commentBlock.append (" SQL STEP 10. Apply 'Total' Label Step");
            addComponent (commentBlock);
        }

        // The label step runs only with totals, a non-empty grand total label and an item to carry
        // it.
        if (_hasTotals && isTotalLabelApplicable ()) {
            DataStepTotalLabel dataStep = 
                    new DataStepTotalLabel (_dataSelection,
                            inputTableName, null, totalsAtTop);

            dataStep.setSQLFactory (getSQLFactory());
            dataStep.setDataSelectionProcessor (dsProcessor);
            dataStep.prepareSQL ();

            addComponent (dataStep);
        }

        // SQL Step 11: process exports as needed
        if (isInfo) {
            CommentStatement commentBlock = new CommentStatement (1, 1);
            commentBlock.append (" SQL STEP 11. JDBC Accesses follow ");
            addComponent (commentBlock);
        }

        // The LASR statement reads the final table. A DataRetrievalException is wrapped as the
        // cause of a GenerationException.
        if (procLasr) {
            StringBuffer lasrCode = null;
            try {
                lasrCode = export.generateLasrStatement (inputTableName);
            } catch (DataRetrievalException e) {
                throw new GenerationException (e);
            }
            addComponent (new CodeStringAdapterComponent (lasrCode));
        } 

        // CSV and JSON export code is generated from the finished table. The usage was checked
        // when procExport was set, so exactly one branch applies.
        if (procExport) {
          if (export.getUsage() == ExportType.CSV) { 
            StringBuffer exportToCSVCode = null;
            try {
                exportToCSVCode = export.generateExportStatementForCSV (inputTableName);
            } catch (DataRetrievalException e) {
                throw new GenerationException (e);
            }
            addComponent (new CodeStringAdapterComponent (exportToCSVCode));
          } else if (export.getUsage() == ExportType.JSON) {
            StringBuffer exportToJSONCode = null;
            try {
                exportToJSONCode = export.generateJSONStatement (inputTableName);
            } catch (DataRetrievalException e) {
                throw new GenerationException (e);
            }
            addComponent (new CodeStringAdapterComponent (exportToJSONCode));
          }
        }

        // The metalib step comes after any LASR or file export and may appear together with
        // either.
        if (procMetalib) {
            StringBuffer procMetalibText = null;
            try {
                procMetalibText = export.generateProcMetalib (inputTableName);
            } catch (DataRetrievalException e) {
                throw new GenerationException (e);
            }
            addComponent (new CodeStringAdapterComponent (procMetalibText));
        }
    }
    
    /**
     * Writes only the first matching reason, in this order: ranking, totals, fraction of total,
     * hidden-aggregate sorts, post-processing, then no view support. A query with both totals and
     * fractions of total gets only the totals text. When the query property asked for a view, the
     * text says that request is being ignored.
     */
    private void addWhyNoViewComment (
            List<SQLComponentAbstract> compositeList, 
            DataSelection dataSelection,
            boolean postProcessed, boolean disallowsViews) {

        String what = null;
        if (dataSelection != null
            && dataSelection.getQueryProperty (BusinessQueryProperty.TEMP_IS_VIEW)) {
            what = "ignoring query property 'TEMP_IS_VIEW'";
        } else {  
            what = "cannot create view";
        }

        if (_hasRankings) {
            SQLStatementFactory.addText (
                compositeList,
                "/* query has ranking, " + what + " */\n");
        } else if (_hasTotals) {
            SQLStatementFactory.addText (
                compositeList,
                "/* query has totalling calculations, " + what + " */\n");
        } else if (_hasFoTs) {
            SQLStatementFactory.addText (
                compositeList,
                "/* query has percent of total calculations, "
                + what + " */\n");
        } else if (_hasSortsOnHiddenAggregates) {
            SQLStatementFactory.addText (
                compositeList,
                "/* query has sorting by hidden aggregates, " + what + " */\n");
        } else if (postProcessed) {
            SQLStatementFactory.addText (
                compositeList,
                "/* query has processed output, " + what + " */\n");
        } else if (disallowsViews) {
            SQLStatementFactory.addText (
                compositeList,
                "/* output library does not support views, " + what + " */\n");
        } else {
            SQLStatementFactory.addText (
                compositeList, "/* " + what + " */\n");
        }
    }

    // builds the code that puts the totals row before the results rows
    private StringBuffer generateTotalsAtTopDataStep (
            String inputTableName, String sumTableName, String pdvTableName) {

        // Builds the totals-at-top result. The first DATA step creates an empty table with the
        // input's columns, because the set never executes and stop ends the step. The totals rows
        // are appended first and the results second. The input is then deleted, and the scratch
        // table is renamed to the input name.
        StringBuffer code = new StringBuffer ();
        code.append (
            "DATA " + pdvTableName + "; if 0 then set "
            + inputTableName + ";stop;\n");

        code.append ("proc append base=" + pdvTableName + " data=" + sumTableName + " force;run;\n");
        code.append ("proc append base=" + pdvTableName + " data=" + inputTableName + " force;run;\n");
        code.append ("PROC Delete data = " + inputTableName + ";run;\n");
        code.append (ProcDataSets.generateRename (pdvTableName, inputTableName));

        return code;
    }

    // the total label step applies only with a non-empty grand total label
    // and an item to put it on
    private boolean isTotalLabelApplicable() {

        // an empty column label (for the total column/row) means that this
        // step does not apply
        String label =
            _dataSelection.getTotalLabel (Role.COLUMN, BusinessQuery.GRANDTOTAL);

        // An empty grand total label for the column role means there is no text to write, so the
        // step is skipped.
        if (label == null || label.equals ("")) {
            return false;
        }

        // Without an item to carry the label, the label step would have nowhere to write it.
        if (DataStepTotalLabel.getTotalLabelItem (_dataSelection) == null){
            return false;
        }

        return true;
    }

    // updates the totals row with the non-visual totals, or sets non-additive
    // fraction-of-total columns to 1
    private void addNvtUpdateCode (
            List<SQLComponentAbstract> code,
            String nvtResultsTableName,  String sumTableName)
            throws GenerationException {
        
        // Sorts every selected item into one of three groups. Items whose totals row is updated
        // from the non-visual totals go to one list. Non-additive fraction-of-total items whose
        // totals-row value is set to 1 go to another. All other items are ignored. The explanation
        // text is collected only in verbose mode.
        DataSelectionProcessorAbstract dsProcessor = 
            getDataSelectionProcessor();

        StringBuffer why = null;
        if (IQSystemProperties.isVerboseProcCommentsEnabled 
                (RelationalPostProcessComposite.class)) {
            why = new StringBuffer ();
        }

        // Both lists hold result-set aliases, the column names used in the generated update.
        ArrayList<String> columnVarUpdateList = new ArrayList<String> ();
        ArrayList<String> columnVarSetOneList = new ArrayList<String> ();

        for (SelectedItem si : _dataSelection.getSelectedItems ()) {
            DataItem resultItem = si.getItem();
            Role role = si.getRole();

            String alias = resultItem.getResultSetID ();

            // The reason is always collected but is copied into the comment only when verbose
            // comments are on.
            StringBuffer reason = new StringBuffer ();
            boolean needsNonVisualTotalsUpdate = 
                isNeededForNvtTotalsUpdate (_dataSelection, resultItem, role, reason);

            if (needsNonVisualTotalsUpdate) {
                // An item whose axis total is disabled keeps its totals-row value even when a
                // non-visual total exists.
                boolean isItemTotalDisabled = 
                    DisabledTotalsBuilder.isDisabledTotaling (
                        _dataSelection, resultItem, TotalingType.AXISTOTAL);

                if (!isItemTotalDisabled) {
                    // fotReason stays null without verbose comments, so the check below skips
                    // writing its explanation.
                    StringBuffer fotReason = (why == null ? null : new StringBuffer());
                        boolean needsFotSetToOne = 
                        FractionOfGrandTotalStep.needsNonVisualTotalCalc (
                            _dataSelection, resultItem, role, fotReason);
                    // A fraction of total over a non-additive numerator reports 100 percent on the
                    // grand total row instead of a recomputed value. aliasGt is used only in the
                    // explanation text.
                    if (needsFotSetToOne) {
                            String aliasGt =
                                FractionOfGrandTotalStep.generateFoTInputVarName (
                                    alias, dsProcessor, _dataSelection, resultItem);

                            columnVarSetOneList.add(alias);
                            if (why != null) {
                                    why.append ("\n *    set to 1 ").append (alias)
                                    .append (" : Setting bottom line Non-Visual total for ")
                                    .append (aliasGt)
                                    .append (" to 100 percent for non-additive Fraction-of-Total measure.");
                            }
                    } else {
                        columnVarUpdateList.add(alias);
                        if (why != null) {
                            why.append ("\n *    updating ").append (alias)
                                .append (" : ").append (reason);
                        }
                    }
                } else {
                    if (why != null) {
                        why.append ("\n *    ignoring ").append (alias)
                            .append (" : disabled total");
                    }
                }
            } else {
                if (why != null) {
                    why.append ("\n *    ignoring ").append (alias)
                        .append (" : ").append (reason);
                }
            }
       }

        // Becomes the comment text passed to the update step, followed by the per-item reasons in
        // verbose mode.
        StringBuffer comment = new StringBuffer();
        comment.append ("during Post Process GrandTotal step");

        if (why != null)
            comment.append (why);

        // The update joins the non-visual totals table into the totals table. If PROC SQL is left
        // open, it is closed before the next step.
        boolean inProcSQL =
            NonVisualTotalsUpdateStep.addCode (
                code, dsProcessor, 
                columnVarUpdateList,
                columnVarSetOneList, 
                nvtResultsTableName, sumTableName, 
                comment.toString(), false);

        if (inProcSQL) {
            SQLStatementFactory.addEndProcSql (code, dsProcessor);
        }
    }

    /**
     * Returns true only when every check passes in turn. The query must output grand totals, the
     * item must be summarizable, the role must be an output result role and a grand role. Finally
     * the item must be non-additive, or, for a fraction-of-total item, its numerator must be. The
     * first check that fails writes its reason, and reason may be null. Example: a fraction of
     * total with an additive numerator returns false with the numerator's aggregation and usage as
     * the reason.
     */
    static boolean isNeededForNvtTotalsUpdate (
            DataSelection dataSelection, 
            DataItem resultItem, Role role, StringBuffer reason)
            throws GenerationException {
        
        boolean needed = false;

        Function aggType = resultItem.getAggregationType ();

        if (DataRetrievalUtil.isGrandTotal (dataSelection)) {
            boolean isItemToSummarize = DataRetrievalUtil.isSummarizableItem (resultItem);
            if (isItemToSummarize) {
                if (Role.isOutputResultRole (dataSelection,role)) {
                    // A null role fails here and gets the not-on-grand-role reason instead of
                    // reaching isGrandRole.
                    if (role != null && DataRetrievalUtil.isGrandRole (role)) {
                        if (FractionOfTotalUtilImpl.isFractionOfTotalItem (resultItem)) {
                            DataItem numerator = 
                                FractionOfTotalUtilImpl.getFractionOfTotalNumerator (resultItem);

                            if (DataRetrievalUtil.isNonAdditiveMeasure (numerator)) {
                                needed = true;
                                if (reason != null) {
                                    reason.append ("Non-visual total needed for Axis or Grand Totals ")
                                          .append ("of numerator.");
                                }
                            } else if (reason != null){
                                Function numAggType = numerator.getAggregationType ();
                                reason.append ("Aggregation for numerator item (")
                                    .append (numAggType).append (") and usage (" +
                                        numerator.getUsage () + ") is additive.");
                            }
                        } else if (DataRetrievalUtil.isNonAdditiveMeasure (resultItem)) {
                            needed = true;
                            if (reason != null) {
                                reason.append ("Non-visual total needed for Axis or Grand Totals.");
                            }
                        } else if (reason != null){
                            reason.append ("Aggregation for item (")
                                .append (aggType).append (") is additive.");
                        }
                    } else if (reason != null){
                        reason.append ("Item role (").append (role)
                            .append (") is not on the Axis or Grand Totals role.");
                    }
                } else if (reason != null) {
                    reason.append ("Item role (").append (role)
                        .append (") is not an output result role.");
                }
            } else if (reason != null) {
                reason.append ("Item will not be summarized in the Axis or Grand Totals.");
            } 
        } else if (reason != null) {
            reason.append ("Query does not output Axis or Grand Totals.");
        }

        return needed;
    }

    // unwraps a GenerationException chained inside an IllegalArgumentException
    private static boolean hasSummarizeableItems (DataSelection ds)
            throws GenerationException {
        // When the IllegalArgumentException chains a GenerationException, that chained exception
        // itself is rethrown. Any other cause is wrapped in a new GenerationException.
        try {
            return DataRetrievalUtil.hasSummarizeableItems (ds);
        } catch (IllegalArgumentException e ) {
            Throwable target = ChainedException.getTargetException (e);
            if (target instanceof GenerationException) {
                throw (GenerationException) target;
            }
            throw new GenerationException(e);
        }
    }
}
