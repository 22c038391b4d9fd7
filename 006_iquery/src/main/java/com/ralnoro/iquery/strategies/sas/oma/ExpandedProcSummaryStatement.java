/*
 * Generates the SAS program text that summarizes a base table into a summary table. PROC SUMMARY
 * computes the statistics it supports; when enabled, distinct and character aggregates are
 * computed by PROC SQL views that are appended into a side table and merged back BY _type_ and the
 * class variables. prepareSQL decides which steps are needed and collects them in _compositeList,
 * and writeSQL renders that list, so prepareSQL has to run first. Disabled totaling splits the
 * analysis items into sets by which totals they may show; with ROLAP builder information each set
 * gets its own PROC SUMMARY with a TYPES statement, and the outputs are merged by _TYPE_. Static
 * maps, built lazily behind synchronized getters, translate function IDs into SAS statistic
 * keywords.
 */
package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.MissingValues;
import com.ralnoro.iquery.builder.DisabledTotalsBuilder;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.AbstractSASStatement;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcDataSets;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPStepGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.RolapDataSelectionProcessor;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one summarization request (options, class items and analysis items) and turns it into a
 * list of SQL components. Most generated steps reuse the summary table name as their working table
 * and rewrite it in place.
 */
public class ExpandedProcSummaryStatement extends AbstractSASStatement {

  /**
   * Prefix for the macro variable names that hold server-side formats;
   * generateFormatMacroVariableName appends the result set ID with each non-word character turned
   * into an underscore.
   */
  private static final String SAS_FORMAT_PREFIX = "sasf_";

  private static final String TAB = "\t";
  private static final String NEWLINE = "\n";
  private static final String NEWLINE_TAB = "\n\t";
  private static final String PROC_RUN_QUIT = "run;quit;\n";
  /**
   * Suffixes appended to the summary table name: the TYPES-based path writes one output table per
   * totaling shape (_S, _G, _R, _N), and _M names their merged result, which is then renamed back
   * to the plain summary table name.
   */
  private static final String SUBTOTAL_TABLE      = "_S";
  private static final String GRANDTOTAL_TABLE    = "_G";
  private static final String REGULAR_TABLE       = "_R";
  private static final String NO_TOTAL_TABLE     = "_N";
  private static final String PROCSUMMARY_MERGED  = "_M";





  /**
   * Lazily built lookups from function ID to SAS statistic text; each is created on first use
   * inside a synchronized getter, and the code here reads them only through those getters.
   */
  protected static Map<FunctionNameID, String> _procSummaryFunctionNames = null;
  protected static Map<FunctionNameID, String> _nonProcSummaryFunctionNames = null;
  protected static Map<FunctionNameID, String> _internallyFormattedFunctionNames = null;
  protected static List<FunctionNameID> _procSummaryKeepsFormat = null;

  /**
   * When set, every generated PROC SUMMARY carries the MISSING option, so missing class values
   * form groups of their own.
   */
  private final boolean       _includeMissing;
  /**
   * When set, every generated PROC SUMMARY carries NWAY, which keeps only the full crossing of the
   * class variables.
   */
  private final boolean       _useNWay;
  /**
   * Class items; they feed the CLASS, BY and RETAIN lists and, on the PROC SQL path, supply the
   * grouping bits of _type_.
   */
  private final List<DataItem> _classItems;
  /**
   * Analysis items; extractVars routes each one to PROC SUMMARY, to PROC SQL, or to a
   * missing-value step.
   */
  private final List<DataItem> _varItems;
  private final String        _summaryTableName;
  /**
   * Request to drop _type_ from the summary table. prepareSQL applies it to PROC SUMMARY only when
   * no PROC SQL merge or unsupported-statistic step follows, because the merge runs BY _type_.
   */
  private final boolean       _dropType;
  /**
   * When set, distinct aggregates and character items are sent to the PROC SQL path instead of
   * being treated as unsupported.
   */
  private final boolean       _supportNonProcStats;
  /**
   * When set, unsupported statistics become missing-value columns and a warning is logged;
   * otherwise extractVars throws GenerationException.
   */
  private final boolean       _useMissingForUnsupportedStats;
  /**
   * When set, a performCheck macro placed after PROC SUMMARY removes the summary table if that
   * step failed.
   */
  private final boolean       _deleteOutputOnError;
  /**
   * When set, PROC SUMMARY writes plain sum= statistics for every variable, whatever each item's
   * function is.
   */
  private final boolean       _sumGroupValues;
  /**
   * A non-null value switches disabled totaling to the TYPES-based path. It also supplies the data
   * selection for the crossings and the column order of the merged table.
   */
  private ROLAPBuilderInformation _rolapBuilderInfo  =  null;
  /**
   * With no class items and at least one cells-only item, cells-only and subtotal-only items get
   * missing values instead of statistics. The flag also suppresses the sort of the PROC SQL side
   * table.
   */
  private final boolean       _doOnlyGrandTotal;
  /**
   * When set, disabled totaling is not examined at all, and every item is summarized normally.
   */
  private final boolean       _ignoreDisabledTotals;
  /**
   * When set, fraction-of-total items are taken out of the disabled-total sets, so their totals
   * are still computed.
   */
  private final boolean       _ignoreFotDisabledTotals;

  /**
   * Components built by prepareSQL and rendered by writeSQL; the field stays null until prepareSQL
   * has run.
   */
  private List<SQLComponentAbstract> _compositeList = null;

  private static final Logger _logger = LogManager
      .getLogger(ExpandedProcSummaryStatement.class);


  /**
   * Only stores the configuration and generates no SAS code; everything is produced in prepareSQL.
   * The input table name goes to the superclass.
   */
  public ExpandedProcSummaryStatement(DataSelection dataSelection,
      String intputTableName, boolean includeMissing,
      boolean useNWay, List<DataItem> classItems, List<DataItem> varItems,
      String summaryTableName, boolean dropType, boolean supportNonProcStats,
      boolean useMissingForUnsupportedStats, boolean deleteOutputOnError,
      boolean sumGroupValues, ROLAPBuilderInformation rolapBuilderInfo,
      boolean doOnlyGrandTotal, boolean ignoreDisabledTotals, boolean ignoreFotDisabledTotals)
      throws GenerationException {
    super(dataSelection, intputTableName);
    _includeMissing                 = includeMissing;
    _useNWay                        = useNWay;
    _classItems                     = classItems;
    _varItems                       = varItems;
    _summaryTableName               = summaryTableName;
    _dropType                       = dropType;
    _supportNonProcStats            = supportNonProcStats;
    _useMissingForUnsupportedStats  = useMissingForUnsupportedStats;
    _deleteOutputOnError            = deleteOutputOnError;
    _sumGroupValues                 = sumGroupValues;
    _rolapBuilderInfo               = rolapBuilderInfo;
    _doOnlyGrandTotal               = doOnlyGrandTotal;
    _ignoreDisabledTotals           = ignoreDisabledTotals;
    _ignoreFotDisabledTotals        = ignoreFotDisabledTotals;
  }

  /**
   * Builds the component list in this order: an optional verbose comment, PROC SUMMARY (a single
   * run or one run per totaling shape), an optional failure check, PROC SQL statistics merged into
   * the summary table, missing-value steps, and finally the drop of the side table. Throws
   * GenerationException when an item has no aggregation function, or when an unsupported statistic
   * may not become missing.
   */
  @Override
  public void prepareSQL() throws GenerationException {

    // The presence of ROLAP builder information is the only switch that selects the TYPES-based
    // totaling path.
    boolean useTypesBasedTotaling = _rolapBuilderInfo != null;
    DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();


    List<DataItem>        classItems              = _classItems;
    String                summaryTableName        = _summaryTableName;
    // Side table for the PROC SQL results; it is built from the summary table's structure and
    // dropped at the end. For summary table "sum" it is "sum_dv".
    String                nonProcValueTableName   = _summaryTableName + "_dv";
    boolean               dropType                = _dropType;

    String            baseTableName               = _baseTableName;

    // Keyed by result set ID in insertion order; an item with a duplicate ID replaces the earlier
    // one but keeps its position.
    Map<String, DataItem> missingValueVars        = new LinkedHashMap<String, DataItem>();
    Map<String, DataItem> missingTotalVars        = new LinkedHashMap<String, DataItem>();

    // #1 extract and separate vars used in proc summary and variables with missing value due to unsupported stats
    Map<String, DataItem> nonProcVars           = new LinkedHashMap<String, DataItem>();
    Map<String, DataItem>   summaryVars         = new LinkedHashMap<String, DataItem>();
    // Fills the three maps, and throws when an unsupported statistic may not become a
    // missing-value column.
    extractVars(_varItems, summaryVars, _supportNonProcStats, nonProcVars, _useMissingForUnsupportedStats, missingValueVars);

    // #2 split proc summary by disabled totaling
    Collection<DataItem> procSummaryVarItems        = summaryVars.values();
    Set<DataItem> procSumRegular                    = new LinkedHashSet<DataItem>();
    Set<DataItem> procSumOnlySTs                    = new LinkedHashSet<DataItem>();
    Set<DataItem> procSumOnlyGTs                    = new LinkedHashSet<DataItem>();
    Set<DataItem> procSumCellsOnly                  = new LinkedHashSet<DataItem>();
    // Receives the items the plain (non-TYPES) PROC SUMMARY must compute; split fills it.
    Collection<DataItem> procVars                   = new LinkedHashSet<DataItem>(procSummaryVarItems.size());

    if (_logger.isDebugEnabled()){
      _logger.debug("Splitting summary proc summary totaling items");
    }

    // Returns whether any disabled totals remain. The four sets stay empty when
    // ignoreDisabledTotals is set.
    boolean hasDisabledProcTotals = split(_ignoreDisabledTotals, _ignoreFotDisabledTotals, useTypesBasedTotaling, _dataSelection, procSummaryVarItems, procSumRegular,
                                            procSumOnlySTs, procSumOnlyGTs, procSumCellsOnly, procVars);

    // In grand-total-only mode with no class variables, cells-only and subtotal-only items are put
    // into missingTotalVars. That map later drives a DATA step that sets these items to missing in
    // the summary table.
    if (_doOnlyGrandTotal && (classItems == null || classItems.size() == 0)
                          && procSumCellsOnly.size() > 0) {
      for (DataItem di : procSumCellsOnly) {
        missingTotalVars.put(di.getResultSetID(), di);
      }

      for (DataItem di : procSumOnlySTs) {
        missingTotalVars.put(di.getResultSetID(), di);
      }

      for (DataItem di : procSumOnlySTs) {
        missingTotalVars.put(di.getResultSetID(), di);
      }
    }


    // #3 split proc sql by disabled totaling
    Collection<DataItem> procSqlVarItems          = nonProcVars.values();
    Set<DataItem> procSqlRegular                    = new LinkedHashSet<DataItem>();
    Set<DataItem> procSqlOnlySTs                    = new LinkedHashSet<DataItem>();
    Set<DataItem> procSqlOnlyGTs                    = new LinkedHashSet<DataItem>();
    Set<DataItem> procSqlCellsOnly                  = new LinkedHashSet<DataItem>();
    Collection<DataItem> sqlVars                      = new LinkedHashSet<DataItem>(procSqlVarItems.size());

    if (_logger.isDebugEnabled()){
      _logger.debug("Splitting summary proc summary totaling items");
    }

    // The same split for the PROC SQL items. Its sets choose the measures for each PROC SQL shape,
    // and its output list becomes sqlVars.
    boolean hasDisabledSqlTotals = split(_ignoreDisabledTotals, _ignoreFotDisabledTotals, useTypesBasedTotaling, _dataSelection, procSqlVarItems, procSqlRegular,
                                            procSqlOnlySTs, procSqlOnlyGTs, procSqlCellsOnly, sqlVars);

    // The same missing-value handling as for the PROC SUMMARY items above.
    if (_doOnlyGrandTotal && (classItems == null || classItems.size() == 0)
                          && procSqlCellsOnly.size() > 0) {
      for (DataItem di : procSqlCellsOnly) {
        missingTotalVars.put(di.getResultSetID(), di);
      }

      for (DataItem di : procSqlOnlySTs) {
        missingTotalVars.put(di.getResultSetID(), di);
      }

      for (DataItem di : procSqlOnlySTs) {
        missingTotalVars.put(di.getResultSetID(), di);
      }
    }


    List<SQLComponentAbstract> code     = new ArrayList<SQLComponentAbstract>();
    //generate verbose comments
    if (IQSystemProperties.isVerboseProcCommentsEnabled(this)) {
      StringBuffer comment = generateComment(dsProcessor, classItems, baseTableName,
                                        procSummaryVarItems, procSqlVarItems);
        SQLStatementFactory.addText(code, comment);
    }

    // #4 generate required steps depending upon configuration

    boolean hasNonProcAggs        = !sqlVars.isEmpty();
    // PROC SUMMARY may drop _type_ only when no later step needs it. The PROC SQL merge runs BY
    // _type_, and the unsupported-statistic step applies dropType itself.
    boolean procSumDropsType      = dropType && !hasNonProcAggs && missingValueVars.isEmpty();

    // Marks the generated program with a comment when either split found disabled totals.
    if (hasDisabledProcTotals || hasDisabledSqlTotals) {
      SQLStatementFactory.addText(code, NEWLINE + "/* this query contains disabled totaling */");
    }

    StringBuffer procSummary = null;

    // There are three ways to run PROC SUMMARY. With disabled totals and ROLAP info, there is one
    // run per shape merged by _TYPE_. With disabled totals but no ROLAP info, there is a single
    // run over procVars. Otherwise a single run covers every supported item.
    if (hasDisabledProcTotals) {
      if (useTypesBasedTotaling) {
        SQLStatementFactory.addText(code, NEWLINE + "/* using TYPES to do disabled totaling */");
        procSummary                   = generateProcSummary(summaryTableName, baseTableName,
                                      classItems, procSumDropsType, procSumRegular, procSumOnlySTs, 
                                          procSumOnlyGTs, procSumCellsOnly, _sumGroupValues, dsProcessor, _rolapBuilderInfo);
      }
      else {
        // Without TYPES, split has put into procVars only the items whose grand totals are still
        // enabled, so the other items are left out of PROC SUMMARY.
        procSummary                   = generateProcSummary(summaryTableName, baseTableName,
                                      classItems, procSumDropsType, _sumGroupValues, procVars, dsProcessor);
      }
    } else {
      procSummary                   = generateProcSummary(summaryTableName, baseTableName,
                                      classItems, procSumDropsType, _sumGroupValues, procSummaryVarItems, dsProcessor);
    }

    SQLStatementFactory.addText(code, procSummary);

    // Placed directly after PROC SUMMARY so that the macro tests that step's status.
    if (_deleteOutputOnError) {
      addPerformStepMacro(code, dsProcessor, summaryTableName);
    }

    // PROC SQL path: an empty template table is built first, then one view per totaling shape is
    // appended to it, and the result is merged into the summary table.
    if (hasNonProcAggs) {
      SQLStatementFactory.addText(code, NEWLINE + "/* calculate statistics not supported by PROC SUMMARY */");

      // sqlVars get missing placeholders and procVars are dropped, so the side table holds only
      // the class variables, _type_ and the PROC SQL measures.
      StringBuffer dataStep = generateEmptyBaseFile(nonProcValueTableName,
        summaryTableName, classItems, sqlVars, procVars, dsProcessor);
      SQLStatementFactory.addText(code, dataStep);

      // Runs only after the side table exists; it appends the statistics and merges them into the
      // summary table.
      addMergeNonProcStatisticsVars(code, summaryTableName,
          baseTableName, nonProcValueTableName, classItems, sqlVars,
          procSqlRegular, procSqlOnlySTs, procSqlOnlyGTs, procSqlCellsOnly,
          missingValueVars, _doOnlyGrandTotal, dropType, dsProcessor);

    }

    // Runs after the merge, so these missing columns are added to the final summary table; this
    // step also applies dropType.
    if (!missingValueVars.isEmpty()) {
      StringBuffer dataStep = generateAppendMissingValueVars(
        "/* MissingValues being added for vars with unsupported statistics */",
          summaryTableName, missingValueVars.values(), dropType, dsProcessor);
       SQLStatementFactory.addText(code, dataStep);
    }

    // A second step of the same kind, for items whose totals are disabled in grand-total-only
    // mode.
    if (!missingTotalVars.isEmpty()) {
      StringBuffer dataStep = generateAppendMissingValueVars(
        "/* MissingValues being added for vars with disabled totals */",
          summaryTableName, missingTotalVars.values(), dropType, dsProcessor);
       SQLStatementFactory.addText(code, dataStep);
    }

    // Once merged, the side table is no longer needed, so it is dropped inside its own PROC SQL
    // block.
    if (hasNonProcAggs) {
      SQLStatementFactory.addStartProcSql(code, dsProcessor, false, null);
      SQLStatementFactory.addDropTableByName(code, dsProcessor, nonProcValueTableName);
      SQLStatementFactory.addEndProcSql(code, dsProcessor);
    }

    // Assigned only after every step is built, so a GenerationException leaves the previous list
    // in place.
    _compositeList = code;
  }


  /**
   * Partitions varItems by which totals the data selection disables. regular keeps every total,
   * sts keeps subtotals but loses grand totals, gts keeps grand totals but loses subtotals, and
   * cellsOnly keeps neither. Example: an item disabled only for SUBTOTAL goes to gts, one disabled
   * only for AXISTOTAL goes to sts, and one disabled for ALLTOTAL, or for both SUBTOTAL and
   * AXISTOTAL, goes to cellsOnly. Returns false and fills nothing when varItems is empty; when
   * nothing is disabled, only regular is filled.
   */
  static boolean splitForTotallingTypes(DataSelection ds, final Collection<DataItem> varItems,
                                        boolean ignoreFotDisabledTotals,
                                        Set<DataItem> regular, Set<DataItem> sts, Set<DataItem> gts, Set<DataItem> cellsOnly) {
    boolean hasDisabledTotals = false;
    if (varItems.size() > 0) {
      Map<TotalingType, Set<DataItem>> map = DisabledTotalsBuilder.getDisabledTotalingByType(ds);
      Set<DataItem> stsDisabled = map.get(TotalingType.SUBTOTAL);
      Set<DataItem> gtsDisabled = map.get(TotalingType.AXISTOTAL);
      Set<DataItem> allDisabled = map.get(TotalingType.ALLTOTAL);

      // Missing map entries become empty sets so that the removeAll calls below work.
      if (stsDisabled == null) {
        stsDisabled = new HashSet<DataItem>();
      }

      if (gtsDisabled == null) {
        gtsDisabled = new HashSet<DataItem>();
      }

      if (allDisabled == null) {
        allDisabled = new HashSet<DataItem>();
      }

      // Fraction-of-total items are removed from all three disabled sets; an item whose check
      // throws stays disabled.
      if (ignoreFotDisabledTotals) {
        Set<DataItem> fotsIgnore = new HashSet<DataItem>();
        for (DataItem di : varItems) {
          try {
            if (FractionOfTotalUtilImpl.isFractionOfTotalItem(di)) {
              fotsIgnore.add(di);
            }
          } catch (GenerationException ignore) {}
        }

        if (fotsIgnore.size() > 0) {
          stsDisabled.removeAll(fotsIgnore);
          gtsDisabled.removeAll(fotsIgnore);
          allDisabled.removeAll(fotsIgnore);
        }
      }

      // True when any disabled set is non-empty, even if that set holds none of varItems; the
      // recomputation further down corrects that case.
      hasDisabledTotals = !stsDisabled.isEmpty() || !gtsDisabled.isEmpty() || !allDisabled.isEmpty();

      // Starts from every item and removes the disabled ones, so each item ends up in exactly one
      // of the four sets.
      regular.addAll(varItems);

      if (hasDisabledTotals) {

        if (_logger.isDebugEnabled()){
          _logger.debug("Disabled Totaling Types TotalingType.SUBTOTAL: " + stsDisabled);
          _logger.debug("Disabled Totaling Types TotalingType.AXISTOTAL: " + gtsDisabled);
          _logger.debug("Disabled Totaling Types TotalingType.ALLTOTAL: " + allDisabled);
        }

        // remove the unsupported items for each set to make sure items are only
        //  in one set
        regular.removeAll(stsDisabled);
        regular.removeAll(gtsDisabled);
        regular.removeAll(allDisabled);

        // items whose subtotals are still enabled
        sts.addAll(varItems);
        // sts: items disabled only for AXISTOTAL, because regular items and items disabled for
        // SUBTOTAL or ALLTOTAL are removed.
        sts.removeAll(regular);
        sts.removeAll(stsDisabled);
        sts.removeAll(allDisabled);

        // items whose grand totals are still enabled
        gts.addAll(varItems);
        // gts: items disabled only for SUBTOTAL.
        gts.removeAll(regular);
        gts.removeAll(gtsDisabled);
        gts.removeAll(allDisabled);

        // cellsOnly: the remaining items, meaning those in ALLTOTAL or in both SUBTOTAL and
        // AXISTOTAL. The recomputation after this turns the result false when the disabled sets
        // held only items outside varItems.
        cellsOnly.addAll(varItems);
        cellsOnly.removeAll(regular);
        cellsOnly.removeAll(sts);
        cellsOnly.removeAll(gts);
        // this is just double-checking that these are not overlapping
        hasDisabledTotals = !regular.containsAll(varItems)
                          || !gts.isEmpty()
                          || !sts.isEmpty()
                          || !cellsOnly.isEmpty();
      }
    }

    return hasDisabledTotals;
  }


  /**
   * Builds the TYPES-based summary in four stages. A template PROC SUMMARY with only the class
   * variables writes the summary table. Each non-empty set then gets its own PROC SUMMARY,
   * restricted to its crossings, into a suffixed table. generateMergeProcSummary merges them all
   * BY _TYPE_ and the class variables. An optional last DATA step drops _type_. rolapBuilderInfo
   * must be non-null, and none holds the cells-only items.
   */
  private StringBuffer generateProcSummary(final String summaryTableName, final String baseTableName,
      final List<DataItem> classItems, boolean procSumDropsType,
      Set<DataItem> regular, Set<DataItem> sts, Set<DataItem> gts, Set<DataItem> none,
      boolean sumGroupValues, final DataSelectionProcessorAbstract dsProcessor,
      final ROLAPBuilderInformation rolapBuilderInfo)
  throws GenerationException{

    StringBuffer procSummary = new StringBuffer();
    // The merge below is BY _TYPE_, so _type_ is kept in every step and dropped after the merge.
    boolean dropTypeAfterMerge = procSumDropsType;
    procSumDropsType = false;

    // Crossings come from the row and column class items of the ROLAP data selection, one list per
    // totaling type.
    Map<TotalingType, List<List<DataItem>>> crossings = getCrossings(classItems, rolapBuilderInfo.getDataSelection());

    if (_logger.isDebugEnabled()) {
      _logger.debug("Class crossings for totals:" + crossings);
    }


    // Null summary items leave out the VAR statement and the statistics. This run therefore writes
    // only the class combinations with their _type_ values into the summary table, which then
    // serves as the merge base.
    StringBuffer procSummary_template = generateProcSummary(
        summaryTableName, baseTableName,
        classItems, procSumDropsType, false,
        null,  // do not generate output vars here
        dsProcessor);

    procSummary.append(procSummary_template);
    // now create each proc summary for each of the totals shapes
    //
    List<String> totalTables = new ArrayList<String>();

    if (_logger.isDebugEnabled()){
      _logger.debug(">>>>>>>>>>>>>>>> NO ST AND GT: " + none
                  + "\n only GT: " + gts
                  + "\n only ST: " + sts
                  + "\n regular: " + regular);
    }


    // full detail - already created above
    if (!sts.isEmpty()) {
      // subtotals
      List<List<DataItem>> stCrossings = crossings.get(TotalingType.SUBTOTAL);
       // Subtotal-capable items use the SUBTOTAL crossings and write the _S table, which is added
       // to the merge list.
       StringBuffer procSummary_st = generateProcSummaryWithTypes(
           summaryTableName + SUBTOTAL_TABLE, baseTableName,
           classItems, stCrossings, procSumDropsType, sumGroupValues, sts,
          dsProcessor);
       procSummary.append(procSummary_st);
        totalTables.add(summaryTableName + SUBTOTAL_TABLE);
    }

    // grand totals
    if (!gts.isEmpty()) {
      // grandtotals
      List<List<DataItem>> gtCrossings = crossings.get(TotalingType.AXISTOTAL);
      StringBuffer  procSummary_gt = generateProcSummaryWithTypes(
          summaryTableName + GRANDTOTAL_TABLE, baseTableName,
          classItems, gtCrossings, procSumDropsType, sumGroupValues,
          gts, dsProcessor);
      procSummary.append(procSummary_gt);
        totalTables.add(summaryTableName + GRANDTOTAL_TABLE);
    }

    // regular totals
    if (!regular.isEmpty()) {
      // normal
      List<List<DataItem>> atCrossings = crossings.get(TotalingType.ALLTOTAL);
      StringBuffer procSummary_rt = generateProcSummaryWithTypes(
          summaryTableName + REGULAR_TABLE, baseTableName,
          classItems, atCrossings, procSumDropsType, sumGroupValues,
          regular, dsProcessor);
      procSummary.append(procSummary_rt);
        totalTables.add(summaryTableName + REGULAR_TABLE);
    }

    // items without any totals
    if (!none.isEmpty()) {
      // normal
      List<List<DataItem>> ntCrossings = crossings.get(TotalingType.TOTAL_NONE);
      StringBuffer procSummary_nt = generateProcSummaryWithTypes(
          summaryTableName + NO_TOTAL_TABLE, baseTableName,
          classItems, ntCrossings, procSumDropsType, sumGroupValues,
          none, dsProcessor);
      procSummary.append(procSummary_nt);
        totalTables.add(summaryTableName + NO_TOTAL_TABLE);
    }


    // Every shape table is merged into the template table; totalTables lists them in the order
    // their runs were generated.
    StringBuffer  mergedProcSummary = generateMergeProcSummary(summaryTableName, classItems, totalTables,
        dsProcessor, rolapBuilderInfo);
    procSummary.append(mergedProcSummary);

    // When the caller asked for it, the merged table is rewritten once more to drop _type_.
    if (dropTypeAfterMerge) {
      procSummary.append(NEWLINE).append("DATA ").append(summaryTableName).append(";");
      procSummary.append(NEWLINE_TAB).append("SET ").append(summaryTableName).append(";");
      procSummary.append(NEWLINE_TAB).append("DROP _type_;").append(NEWLINE);
      procSummary.append(PROC_RUN_QUIT);
    }

  return procSummary;

  }

  /**
   * True only when every item is non-character (expression type other than 3) and its function
   * maps to a PROC SUMMARY statistic; the first failing item ends the scan with false. An empty
   * collection gives true. Throws when a scanned non-character item has no aggregation function.
   */
  public static boolean isColumnOrderPreserved(Collection<DataItem> itemVars) throws GenerationException{
    boolean preservedColumnOrder = true;
    for (DataItem di : itemVars){
      // expression type 3 is character
      boolean isCharacter = (di.getExpressionType() == 3);
      if (isCharacter){
        preservedColumnOrder = false;
        break;
	    }
      Function itemFunction = extractFunction(di);
      FunctionNameID functionNameID = itemFunction.getFunctionNameID();
      boolean isValidSummaryFunction = getProcSummaryStatisticText(functionNameID) != null;
      if (!isValidSummaryFunction){
        preservedColumnOrder = false;
        break;
	    }
    }
    return preservedColumnOrder;
  }

  /**
   * Builds a SAS block comment that names the base table, the class variables and the variables of
   * each path. Each list wraps at 200 characters onto lines starting with " *" and a tab, and an
   * empty PROC SUMMARY or PROC SQL list omits its heading.
   */
  private StringBuffer generateComment(DataSelectionProcessorAbstract dsProcessor,
      List<DataItem> classItems, String baseTableName, Collection<DataItem> procSummaryVarItems, Collection<DataItem> procSqlVarItems)
      throws GenerationException {
    StringBuffer comment = new StringBuffer();
    comment.append("/* calculating statistics on data in table ").append(
        baseTableName);
    comment.append(NEWLINE + " * Classes: ");
    appendVarsListText(comment, " ", classItems, " ", "", dsProcessor, false,
        200, NEWLINE, "\n *\t");
    if (!procSummaryVarItems.isEmpty()) {
      comment.append(NEWLINE + " * Proc Summary Variables: ");
      appendVarsListText(comment, " ", procSummaryVarItems, " ", "", dsProcessor, true,
          200, NEWLINE, "\n *" + TAB);
    }
    if (!procSqlVarItems.isEmpty()) {
      comment.append(NEWLINE + " * Proc SQL Variables: ");
      appendVarsListText(comment, " ", procSqlVarItems, " ", "", dsProcessor, false,
          200, NEWLINE, "\n *" + TAB);
    }
    comment.append(NEWLINE + " */");
    return comment;
  }

  /**
   * Renders the list built by prepareSQL; call prepareSQL first, since the list is null until
   * then.
   */
  @Override
  public String writeSQL() {
    return writeCompositeList(_compositeList);
  }

  /**
   * Routes each item by its result set ID; a later duplicate ID replaces the item but keeps the
   * first position. A function PROC SUMMARY supports goes to summaryVars unless the item is
   * character and supportNonProcStats is set. Distinct functions and all other
   * character items go to PROC SQL when supportNonProcStats is set. Anything else either becomes a
   * missing-value item with a warning or throws.
   */
  private void extractVars(Collection<DataItem> itemVars, Map<String, DataItem> summaryVars,
      boolean supportNonProcStats, Map<String, DataItem> nonProcVars,
      boolean useMissingForUnsupportedStats, Map<String, DataItem> missingValueVars)
      throws GenerationException {
    for (DataItem di : itemVars) {
      String rsid = di.getResultSetID();
      Function itemFunction = extractFunction(di);
      FunctionNameID functionNameID = itemFunction.getFunctionNameID();
      // Only the PROC SUMMARY table is checked here, so IDs from the distinct table are not in it
      // and fall through to the checks below.
      boolean isValidSummaryFunction = getProcSummaryStatisticText(functionNameID) != null;
      // expression type 3 is character
      boolean isCharacter = (di.getExpressionType() == 3);
      if (isValidSummaryFunction){
       // valid proc summary function
        if (isCharacter && supportNonProcStats){
          // function generates a null value - send down the proc sql path
          nonProcVars.put(rsid, di);
          continue;
        } else {
    	    summaryVars.put(rsid, di);
          continue;
        }
      }
      // deal with distinct functions
      boolean isDistinct = itemFunction.isDistinct();
      // Without supportNonProcStats, distinct items and character items with an unsupported
      // function fall through to the unsupported branch.
      if (isDistinct && supportNonProcStats){
        nonProcVars.put(rsid, di);
        continue;
      }
      if (isCharacter && supportNonProcStats){
        // all other character vars must be summarized by proc sql
        nonProcVars.put(rsid, di);
        continue;
      } else {
    	  // unsupported function
    	  MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter(
      		"AbstractProcSummaryStatement.makeStatisticsStatement.invalidFunction.fmt.txt", di,
      		itemFunction);
        // An unsupported statistic either becomes a missing-value column with a logged warning, or
        // aborts generation with the formatted message.
        if (useMissingForUnsupportedStats) {
          if (_logger.isEnabled(Level.WARN)) {
            _logger.warn(rsid + ": " + message);
          }
          missingValueVars.put(rsid, di);
          continue;
        } else {
          throw new GenerationException(message);
        }
      }
 
    }
  }
  
  /**
   * Returns the aggregation used to compute the item. For a fraction-of-total item that is the
   * numerator's aggregation, not the item's own. Throws GenerationException when the chosen
   * function is null.
   */
  protected static Function extractFunction(DataItem item) throws GenerationException {
    Function itemFunction = item.getAggregationType();
    boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(item);
    if (isFotTotalItem){
      DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
      itemFunction = numeratorItem.getAggregationType();
    }
    if (itemFunction == null) {
      throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter(
          "AbstractProcSummaryStatement.extractDataItemFunction.noFunction.fmt.txt", item));
    }
    return itemFunction;
  }

  /**
   * Like the plain generateProcSummary, but adds a TYPES statement so that the run writes only the
   * listed class combinations. A crossing's items are joined with '*', and an empty crossing is
   * written as "()". For crossings [[C,R],[R],[]] the statement lists "C*R", "R" and "()" on
   * separate lines.
   */
  private StringBuffer generateProcSummaryWithTypes(String summaryTableName,
      String baseTableName, List<DataItem> classItems,
      List<List<DataItem>> crossings, boolean dropType, boolean sumGroupValues, Collection<DataItem> summaryItems,
      DataSelectionProcessorAbstract dsProcessor) throws GenerationException {

    StringBuffer procSummary = new StringBuffer();
    procSummary.append(NEWLINE).append("PROC SUMMARY data=").append(baseTableName);
    if (this._includeMissing) {
      procSummary.append(" missing");
    }
    if (this._useNWay) {
      procSummary.append(" NWAY");
    }
    procSummary.append(";");

    if (classItems != null && classItems.size()>0) {
      procSummary.append(NEWLINE).append("class ");
      appendVarsListText(procSummary, "", classItems, " ", "", dsProcessor, false,
                         200, NEWLINE, NEWLINE_TAB);
      procSummary.append(";");
    }

    // An empty crossing list omits TYPES altogether.
    if (!crossings.isEmpty()) {
      StringBuffer typeSb = new StringBuffer();
      typeSb.append(NEWLINE);
      typeSb.append("types ");
      typeSb.append(NEWLINE_TAB);
      for (List<DataItem> titems : crossings) {
      	if (titems.isEmpty()) {
      		typeSb.append("()").append(NEWLINE);
      	} else {
      		appendVarsListText(typeSb, "", titems, "*", "", dsProcessor, false,
                             200, NEWLINE, NEWLINE_TAB);
      	}
      	typeSb.append(NEWLINE_TAB);
      }
      typeSb.append(";");
      procSummary.append(typeSb);
    }

    if (summaryItems != null && !summaryItems.isEmpty()) {
      procSummary.append(NEWLINE).append("var ");
      appendVarsListText(procSummary, "", summaryItems, " ", "", dsProcessor, true,
                         200, NEWLINE, NEWLINE_TAB);
      procSummary.append(";");
    }

    // _freq_ is always dropped; _type_ is dropped only when dropType is set.
    procSummary.append(NEWLINE).append("output out=").append(summaryTableName);
    procSummary.append(NEWLINE_TAB).append("(drop=_freq_");
    if (dropType) {
      procSummary.append(" _type_");
    }
    procSummary.append(")");
    procSummary.append(NEWLINE_TAB);
    if (summaryItems != null && !summaryItems.isEmpty()){
      appendProcSummaryStatisticAssignments(procSummary, summaryItems, sumGroupValues, dsProcessor);
    }
    procSummary.append(";");

    procSummary.append(NEWLINE);
    procSummary.append(PROC_RUN_QUIT);

    return procSummary;
  }

  /**
   * Merges the template summary table with each shape table, BY _TYPE_ and the class variables,
   * into the _M table. It then drops the old summary table, renames _M to the summary name, and
   * drops the shape tables. A RETAIN statement listing the result columns comes before MERGE so
   * that the merged columns follow display order.
   */
  private StringBuffer generateMergeProcSummary(String summaryTableName, List<DataItem> classItems, List<String> totalTables,
       DataSelectionProcessorAbstract dsProcessor, ROLAPBuilderInformation rolapBuilderInfo) throws GenerationException {

    StringBuffer dataStep = new StringBuffer();

    dataStep.append(NEWLINE).append("DATA ").append(summaryTableName + PROCSUMMARY_MERGED).append(";");
    // Code to place the columns in display order.

    StringBuffer orderCols = new StringBuffer();

    // dsProcessor must be a RolapDataSelectionProcessor; any other type makes this cast throw
    // ClassCastException.
    List<String> retainColumnOrder = ROLAPStepGenerationUtil.getResultColumnsList(
          (RolapDataSelectionProcessor)dsProcessor, rolapBuilderInfo);
    orderCols.append("  ").append(NEWLINE);
    orderCols.append("retain").append(TAB).append(" ");
    Iterator<String> iter = retainColumnOrder.iterator();
    while(iter.hasNext()){
      String rsid = iter.next();
      String identifier = dsProcessor.generateDataStepVar(rsid);
      orderCols.append(identifier);
      if (iter.hasNext()){
        orderCols.append(NEWLINE_TAB);
      }
    }
    orderCols.append(";").append(NEWLINE);
    dataStep.append(orderCols);

    // The template table comes first, then the shape tables in totalTables order. For summary
    // table "sum" with subtotal and regular shapes, the list is sum, sum_S, sum_R.
    dataStep.append(NEWLINE_TAB).append("MERGE ").append(summaryTableName);

    for (String table : totalTables) {
      dataStep.append(NEWLINE_TAB).append(table);
    }
    dataStep.append(";");

    // MERGE BY needs every input ordered by these keys, and each input comes straight from PROC
    // SUMMARY.
    dataStep.append(NEWLINE_TAB).append("BY _TYPE_ ");
    appendVarsListText(dataStep, " ", classItems, " ", "", dsProcessor, false,
        200, NEWLINE, NEWLINE_TAB);
    dataStep.append(";").append(NEWLINE);

    dataStep.append("run;").append(NEWLINE).append(NEWLINE);
    dataStep.append("Proc Sql;").append(NEWLINE);
    dataStep.append("Drop table ").append(summaryTableName).append(";");
    dataStep.append(NEWLINE);
    dataStep.append(PROC_RUN_QUIT);
    dataStep.append("\n");

    // The merged table takes back the original name, so later steps can keep using
    // summaryTableName.
    String renamedTable = ProcDataSets.generateRename(summaryTableName + PROCSUMMARY_MERGED, summaryTableName);
    dataStep.append(renamedTable);


    // All shape tables are dropped in one statement, separated by commas.
    if (totalTables.size() > 0) {
      dataStep.append("Proc Sql;").append(NEWLINE);
      dataStep.append("Drop table ");
      int i = 0;
      for (String table : totalTables) {
    	  dataStep.append(table);
    	  i ++;
    	  if (i != totalTables.size()) {
    	    dataStep.append(", ");
    	  }
      }
      dataStep.append(";");
      dataStep.append(NEWLINE);
      dataStep.append(PROC_RUN_QUIT);
      dataStep.append("\n");
    }

    return dataStep;
  }

  /**
   * Writes a single PROC SUMMARY with MISSING and NWAY as configured, a CLASS statement when class
   * items exist, and a VAR statement with statistics when summary items exist. Output goes to
   * summaryTableName without _freq_, and also without _type_ when dropType is set.
   */
  private StringBuffer generateProcSummary(String summaryTableName,
      String baseTableName, List<DataItem> classItems, boolean dropType, boolean sumGroupValues,
      Collection<DataItem> summaryItems, DataSelectionProcessorAbstract dsProcessor) throws GenerationException {

    StringBuffer procSummary = new StringBuffer();
    procSummary.append(NEWLINE).append("PROC SUMMARY data=").append(baseTableName);
    if (this._includeMissing) {
      procSummary.append(" missing");
    }
    if (this._useNWay) {
      procSummary.append(" NWAY");
    }
    procSummary.append(";");

    if (classItems != null && classItems.size()>0) {
      procSummary.append(NEWLINE).append("class ");
      appendVarsListText(procSummary, "", classItems, " ", "", dsProcessor, false,
                         200, NEWLINE, NEWLINE_TAB);
      procSummary.append(";");
    }

    if (summaryItems != null && !summaryItems.isEmpty()) {
      procSummary.append(NEWLINE).append("var ");
      appendVarsListText(procSummary, "", summaryItems, " ", "", dsProcessor, true,
                         200, NEWLINE, NEWLINE_TAB);
      procSummary.append(";");
    }

    procSummary.append(NEWLINE).append("output out=").append(summaryTableName);
    procSummary.append(NEWLINE_TAB).append("(drop=_freq_");
    if (dropType) {
      procSummary.append(" _type_");
    }
    procSummary.append(")");
    procSummary.append(NEWLINE_TAB);
    if (summaryItems != null && !summaryItems.isEmpty()){
      appendProcSummaryStatisticAssignments(procSummary, summaryItems, sumGroupValues, dsProcessor);
    }
    procSummary.append(";");

    procSummary.append(NEWLINE);
    procSummary.append(PROC_RUN_QUIT);

    return procSummary;
  }

  /**
   * Defines a macro performCheck and calls it at once. When &syserr is neither 0 nor 4 and
   * tableName exists, the macro drops that table through a PROC SQL block. &syserr reflects the
   * step that ran just before, so this must be added directly after the step being checked.
   */
  public static void addPerformStepMacro(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor, String tableName) throws GenerationException {
    StringBuffer startMacroDef = new StringBuffer();
    startMacroDef.append("%macro performCheck();\n");
    startMacroDef.append("   %let tableName = " + tableName + ";\n");
    startMacroDef.append("   %if %eval(&syserr) ne 0 and %eval(&syserr) ne 4 %then %do;\n");
    startMacroDef.append("     %let exists = %SYSFUNC(EXIST(&tableName));\n");
    startMacroDef.append("     %if %eval(&exists) eq 1 %then %do;\n");
    SQLStatementFactory.addText(code, startMacroDef);
    SQLStatementFactory.addStartProcSql(code, dsProcessor, false, null);
    SQLStatementFactory.addDropTableByName(code, dsProcessor, tableName);
    SQLStatementFactory.addEndProcSql(code, dsProcessor);
    StringBuffer endMacroDef = new StringBuffer();
    endMacroDef.append("     %end;\n");
    endMacroDef.append("   %end;\n");
    endMacroDef.append("%mend;\n\n");
    endMacroDef.append("%performCheck();\n");
    SQLStatementFactory.addText(code, endMacroDef);

  }

  /**
   * Appends each item's data step identifier, with leadingSep before the first, varSep between
   * them and trailingSep after the last. The current line length is measured from the last newLine
   * already in the buffer. When separator plus identifier would pass maxLineLen, startNewLine is
   * appended first and the count restarts at 1. Example: at length 195, adding " abcdef" (7) gives
   * 202 > 200, so it wraps. Null or empty items append nothing, or leadingSep plus _NUMERIC_ when
   * useNumericIfEmpty is set.
   */
  private void appendVarsListText(StringBuffer procSummary,
      String leadingSep, Collection<DataItem> items,
      String varSep, String trailingSep, DataSelectionProcessorAbstract dsProcessor,
      boolean useNumericIfEmpty, int maxLineLen, String newLine, String startNewLine)
      throws GenerationException {

    String nextSep = leadingSep;
    if (items != null && items.size() > 0) {
      int lineStart = procSummary.lastIndexOf(newLine);
      int curLineLen = procSummary.length() - (lineStart == -1 ? 0 : lineStart);
      for (DataItem dataItem : items) {
        String rsid = dataItem.getResultSetID();
        String identifier = dsProcessor.generateDataStepVar(rsid);
        int len = nextSep.length() + identifier.length();
        if ((curLineLen + len) > maxLineLen) {
          procSummary.append(startNewLine);
          curLineLen = 1;
        }
        procSummary.append(nextSep).append(identifier);
        curLineLen += len;
      	nextSep = varSep;
      }
      procSummary.append(trailingSep);
    } else {
      if (useNumericIfEmpty) {
       procSummary.append(nextSep).append("_NUMERIC_");
      }
    }
  }

  /**
   * Writes the statistic part of the OUTPUT statement. With sumGroupValues set or with no items it
   * writes "sum=". When all items share one statistic (compared case-insensitively) it writes a
   * single keyword such as "MEAN=", which names the outputs after the input variables. Mixed
   * statistics get one "STAT(var)=var" per item; for example, a with SUM and b with MEAN gives
   * "SUM(a)=a" and "MEAN(b)=b". The items are expected to map to PROC SUMMARY statistics, as
   * summaryVars do.
   */
  private void appendProcSummaryStatisticAssignments(StringBuffer procSummary,
                                                     Collection<DataItem> summaryItems,
      boolean sumGroupValues, DataSelectionProcessorAbstract dsProcessor) throws GenerationException {
    boolean hasItems = (summaryItems != null && summaryItems.size() > 0);
    if (!sumGroupValues && hasItems){
      boolean hasMoreThanOneStat = false;
      Function singleStat = null;
      String singleStatisticText = null;
      Map<Function, String> stats = new LinkedHashMap<Function, String>();
      for (DataItem item : summaryItems){
        Function itemFunction = extractFunction(item);
        FunctionNameID functionNameID = itemFunction.getFunctionNameID();
        String itemStatText = getProcSummaryStatisticText(functionNameID);
        stats.put(itemFunction, itemStatText);
        if (singleStat == null){
          singleStat = itemFunction;
    	    singleStatisticText = itemStatText;
          continue;
        }
        // Once a second statistic is seen the flag stays true, but the loop keeps running so that
        // stats records every item's statistic.
        if (!hasMoreThanOneStat && !singleStatisticText.equalsIgnoreCase(itemStatText)){
          hasMoreThanOneStat = true;
        }
      }
      // stats is keyed by Function, so the second pass looks up each item's statistic through the
      // Function that extractFunction returns again.
      if (hasMoreThanOneStat){
        String deliminator = "";
        for (DataItem item : summaryItems) {
          Function itemFunction = extractFunction(item);
          String summaryStatistic = stats.get(itemFunction);
          procSummary.append(deliminator);
          String rsid = item.getResultSetID();
          String identifier = dsProcessor.generateDataStepVar(rsid);
          appendProcSummaryStatisticVariable(procSummary, identifier, summaryStatistic);
          deliminator = NEWLINE_TAB;
        }
      } else if (singleStat != null){
    	  procSummary.append(singleStatisticText).append("=");
      } else {
        procSummary.append("SUM=");
      }
    } else {
      procSummary.append("sum=");
    }
  }

  /**
   * Example: identifier x with statistic MEAN writes "MEAN(x)=x", so the output keeps the input
   * variable's name.
   */
  private void appendProcSummaryStatisticVariable(StringBuffer statisticsStatement,
      String identifier, String summaryStatistic){
    statisticsStatement.append(summaryStatistic)
                  .append("(").append(identifier).append(")")
                  .append("=").append(identifier);
  }

  /**
   * Checks both tables, so distinct functions also count as valid here, unlike the PROC
   * SUMMARY-only check used by extractVars.
   */
  public static boolean isValidSummaryFunction(Function itemFunction){
    return getStatisticText(itemFunction.getFunctionNameID()) != null;
  }

  /**
   * Prefers the PROC SUMMARY keyword and falls back to the distinct-function name; a null ID, or
   * an ID in neither table, gives null.
   */
  public static String getStatisticText(FunctionNameID functionNameId) {
    String text = null;
    if (functionNameId != null){
      text = getProcSummaryStatisticText(functionNameId);
      if (text == null){
        text = getNonProcSummaryStatisticText(functionNameId);
      }
    }
    return text;
  }

  private static String getProcSummaryStatisticText(FunctionNameID functionNameId) {
    return getProcSummaryFunctionNames().get(functionNameId);
  }

  /**
   * Built once, on the first call; the method is synchronized, so concurrent first calls create
   * the map only once. Several IDs share a keyword: COUNT, FREQ and N all give "N".
   */
  private static synchronized Map<FunctionNameID, String> getProcSummaryFunctionNames() {
    if (_procSummaryFunctionNames == null) {
      _procSummaryFunctionNames = new HashMap<FunctionNameID, String>(19);
      // the following have supported SAS names in PROC SUMMARY
      _procSummaryFunctionNames.put(FunctionNameID.AVG, "MEAN");
      _procSummaryFunctionNames.put(FunctionNameID.COUNT, "N");
      _procSummaryFunctionNames.put(FunctionNameID.CSS, "CSS");
      _procSummaryFunctionNames.put(FunctionNameID.CV, "CV");
      _procSummaryFunctionNames.put(FunctionNameID.FREQ, "N");
      _procSummaryFunctionNames.put(FunctionNameID.MAX, "MAX");
      _procSummaryFunctionNames.put(FunctionNameID.MEAN, "MEAN");
      _procSummaryFunctionNames.put(FunctionNameID.MIN, "MIN");
      _procSummaryFunctionNames.put(FunctionNameID.N, "N");
      _procSummaryFunctionNames.put(FunctionNameID.PRT, "PRT");
      _procSummaryFunctionNames.put(FunctionNameID.NMISS, "NMISS");
      _procSummaryFunctionNames.put(FunctionNameID.RANGE, "RANGE");
      _procSummaryFunctionNames.put(FunctionNameID.STD, "STD");
      _procSummaryFunctionNames.put(FunctionNameID.STDERR, "STDERR");
      _procSummaryFunctionNames.put(FunctionNameID.SUM, "SUM");
      _procSummaryFunctionNames.put(FunctionNameID.USS, "USS");
      _procSummaryFunctionNames.put(FunctionNameID.T, "T");
      _procSummaryFunctionNames.put(FunctionNameID.VAR, "VAR");

      // internal aggregation types, mapped to a SAS statistic with an explanatory comment
      _procSummaryFunctionNames.put(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE,"/* Internal Aggregate w/additive raw data: */ SUM");
      // The SAS comment inside these texts is written out in front of the keyword wherever the
      // text is emitted.
      _procSummaryFunctionNames.put(FunctionNameID.INTERNAL_AGGREGATION,"/* Internal Aggregate w/non-additive raw data: */ MIN");
    }

    return _procSummaryFunctionNames;
  }

  private static String getNonProcSummaryStatisticText(FunctionNameID functionNameId) {
    return getNonProcSummaryFunctionNames().get(functionNameId);
  }

  /**
   * Distinct variants, used only to name and classify functions; the generation methods in this
   * class do not read this table.
   */
  private static synchronized Map<FunctionNameID, String> getNonProcSummaryFunctionNames() {
    if (_nonProcSummaryFunctionNames == null) {
      _nonProcSummaryFunctionNames = new HashMap<FunctionNameID, String>(19);
      // support distinct functions
      _nonProcSummaryFunctionNames.put(FunctionNameID.AVG_DISTINCT, "MEAN_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.COUNT_DISTINCT, "N_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.CSS_DISTINCT, "CSS_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.CV_DISTINCT, "CV_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.FREQ_DISTINCT, "N_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.MAX_DISTINCT, "MAX_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.MEAN_DISTINCT, "MEAN_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.MIN_DISTINCT, "MIN_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.N_DISTINCT, "N_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.PRT_DISTINCT, "PRT_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.NMISS_DISTINCT, "NMISS_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.RANGE_DISTINCT, "RANGE_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.STD_DISTINCT, "STD_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.STDERR_DISTINCT, "STDERR_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.SUM_DISTINCT, "SUM_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.USS_DISTINCT, "USS_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.T_DISTINCT, "T_DISTINCT");
      _nonProcSummaryFunctionNames.put(FunctionNameID.VAR_DISTINCT, "VAR_DISTINCT");
    }

    return _nonProcSummaryFunctionNames;
  }

  /**
   * True for the distinct counting functions in the internally formatted table; a null function
   * gives false.
   */
  public static boolean isInternallyFormatted(Function itemFunction) {
    boolean result         = false;

    if (itemFunction == null){
      result = false;
    } else {
      FunctionNameID functionNameID = itemFunction.getFunctionNameID();
      result = getInternallyFormattedText(functionNameID) != null;
    }

    return result;
  }

  private static String getInternallyFormattedText(FunctionNameID functionNameId) {
    return getInternallyFormattedFunctionNames().get(functionNameId);
  }

  /**
   * Four distinct counting IDs; only key membership is used, never the values.
   */
  private static synchronized Map<FunctionNameID, String> getInternallyFormattedFunctionNames() {
    if (_internallyFormattedFunctionNames == null) {
      _internallyFormattedFunctionNames = new HashMap<FunctionNameID, String>(4);

      _internallyFormattedFunctionNames.put(FunctionNameID.COUNT_DISTINCT, "N_DISTINCT");
      _internallyFormattedFunctionNames.put(FunctionNameID.NMISS_DISTINCT, "NMISS_DISTINCT");
      _internallyFormattedFunctionNames.put(FunctionNameID.FREQ_DISTINCT, "N_DISTINCT");
      _internallyFormattedFunctionNames.put(FunctionNameID.N_DISTINCT, "N_DISTINCT");

    }

    return _internallyFormattedFunctionNames;
  }

  /**
   * Decides whether a result keeps the column's format. A null function or any distinct function
   * keeps it; among PROC SUMMARY functions, only those in the keeps-format list do. For example,
   * SUM keeps the format while COUNT does not.
   */
  public static boolean isKeepingFormat(Function itemFunction) {
    boolean result = false;

    if (itemFunction == null) {
      result = true;
    } else {
      FunctionNameID functionNameID = itemFunction.getFunctionNameID();
      if (getNonProcSummaryFunctionNames().containsKey(functionNameID)) {
        result = true;
      } else {
        result = (getProcSummaryKeepsFormatFunctionNameIDs().contains(functionNameID));
      }
    }
    return result;
  }
                                 
  /**
   * Built once under the same synchronized pattern; membership is checked with a linear
   * List.contains over its eight entries.
   */
  private static synchronized List<FunctionNameID> getProcSummaryKeepsFormatFunctionNameIDs() {
    if (_procSummaryKeepsFormat == null){
      _procSummaryKeepsFormat = new ArrayList<FunctionNameID>(22);
      
      // these return the original data column format
      _procSummaryKeepsFormat.add(FunctionNameID.AVG);
      _procSummaryKeepsFormat.add(FunctionNameID.MIN);
      _procSummaryKeepsFormat.add(FunctionNameID.MAX);
      _procSummaryKeepsFormat.add(FunctionNameID.RANGE);
      _procSummaryKeepsFormat.add(FunctionNameID.SUM);
      _procSummaryKeepsFormat.add(FunctionNameID.MEAN);
      _procSummaryKeepsFormat.add(FunctionNameID.STD);
      _procSummaryKeepsFormat.add(FunctionNameID.STDERR);
    }
    
    return _procSummaryKeepsFormat;
  }

  /**
   * Runs the PROC SQL path. It assigns each class item a _type_ bit and an axis, appends one view
   * per totaling shape into the side table, sorts that table by _type_ and the class variables
   * when needed, and merges it into the summary table. The sets passed in decide which measures
   * each shape computes.
   */
  private void addMergeNonProcStatisticsVars(List<SQLComponentAbstract> code,
      String summaryTableName, String baseTableName,
      String nonProcValueTableName, List<DataItem> classItems, Collection<DataItem> nonProcItems,
      Collection<DataItem> procSqlRegular,
      Collection<DataItem> procSqlOnlySTs,
      Collection<DataItem> procSqlOnlyGTs,
      Collection<DataItem> procSqlNone,
      Map<String, DataItem> missingValueVars,
      boolean grandTotalsOnly,
      boolean dropType,
      DataSelectionProcessorAbstract dsProcessor)
      throws GenerationException {

    //split categories onto clumps if necessary
    List<DataItem> catsOnColumn = new ArrayList<DataItem>();
    List<DataItem> catsOnRow = new ArrayList<DataItem>();
    List<DataItem> catsOnSlicer = new ArrayList<DataItem>();
    Map<DataItem, BitSet> catBitMasks = new LinkedHashMap<DataItem, BitSet>();
    BitSet allCellsBitMask = new BitSet();
    // Must run before addProcSqlSummaries, which reads the axis lists and bit masks filled here.
    splitCategories(classItems, catsOnColumn, catsOnRow, catsOnSlicer,
        catBitMasks, allCellsBitMask);

    addProcSqlSummaries(code, nonProcValueTableName, baseTableName,
        classItems, catsOnColumn, catsOnRow, catBitMasks, 
        allCellsBitMask, nonProcItems,
        procSqlRegular, procSqlOnlySTs, procSqlOnlyGTs, procSqlNone,
        dsProcessor);

    // The sort is skipped in grand-total-only mode and when there are no class variables.
    if (!grandTotalsOnly && classItems != null && classItems.size() > 0) {
      addProcSortByType(code, nonProcValueTableName, classItems, dsProcessor);
    }

    // _type_ is kept when an unsupported-statistic step follows, because that step applies
    // dropType itself.
    boolean nonProcVarsDropsType = dropType && missingValueVars.isEmpty();
    StringBuffer dataStepMerge = generateMergeSummaryAndSqlStatistics(summaryTableName,
        nonProcValueTableName, classItems, nonProcItems, nonProcVarsDropsType, dsProcessor);
    SQLStatementFactory.addText(code, dataStepMerge);
    SQLStatementFactory.addNewLine(code);

  }

  /**
   * Creates the side table with the summary table's variables but no rows: SET with obs=0 reads
   * nothing, so no row is written. PROC SUMMARY variables are dropped and the PROC SQL measures
   * are added with their attributes, leaving the class variables, _type_ and the measures.
   */
  private StringBuffer generateEmptyBaseFile(String nonProcValueTableName,
      String sourceTemplateTableName, List<DataItem> classItems, Collection<DataItem> nonProcItems,
      Collection<DataItem> summaryItems, DataSelectionProcessorAbstract dsProcessor) throws GenerationException {
    StringBuffer dataStep = new StringBuffer();
    dataStep.append(NEWLINE).append("DATA ")
        .append(nonProcValueTableName).append(";");
    dataStep.append(NEWLINE_TAB).append("SET ")
        .append(sourceTemplateTableName).append(" (obs=0);");
    dataStep.append(NEWLINE_TAB).append("_type_ = .").append(" ").append(";");

    generateMissingVarAttribs(dataStep, nonProcItems, dsProcessor);
    generateMissingVarValues(dataStep, nonProcItems, dsProcessor);

    // procVars are dropped so that the later merge does not overwrite the PROC SUMMARY values with
    // empty copies from the side table.
    if (!summaryItems.isEmpty()) {
      dataStep.append(NEWLINE_TAB).append("DROP ");
      appendVarsListText(dataStep, "", summaryItems, " ", "", dsProcessor, false,
          200, NEWLINE, NEWLINE_TAB);
      dataStep.append(";");
    }
    dataStep.append(NEWLINE_TAB).append("RETAIN ");
    appendVarsListText(dataStep, "", classItems, " ", " ", dsProcessor, false,
        200, NEWLINE, NEWLINE_TAB);
    dataStep.append("_type_ ");
    appendVarsListText(dataStep, "", nonProcItems, " ", "", dsProcessor, true,
        200, NEWLINE, NEWLINE_TAB);
    dataStep.append(";");
    dataStep.append(NEWLINE);
    dataStep.append(PROC_RUN_QUIT);
    return dataStep;
  }

  /**
   * Writes "id = missing ;" for each item, using the missing literal from generateMissingValue.
   */
  private void generateMissingVarValues(StringBuffer dataStep,
      Collection<DataItem> items, DataSelectionProcessorAbstract dsProcessor) throws GenerationException {
    if (items != null && items.size() > 0) {
    	for (DataItem item : items) {
        String rsid = item.getResultSetID();
        String identifier = dsProcessor.generateDataStepVar(rsid);
        String missing = generateMissingValue(item);
        dataStep.append(NEWLINE_TAB).append(identifier).append(" = ")
                 .append(missing).append(" ;");
      }
    }
  }

  /**
   * Character items (unformatted expression type 3) get a quoted blank literal; all other items
   * get the numeric dot form from MissingValues.
   */
  private String generateMissingValue(DataItem item) {
    String missing = null;
    // expression type 3 is character
    if (item.getExpressionTypeIgnoringFormattingForced() == 3){
      missing = MissingValues.toQueryString(MissingValues._BLANK_);
      missing = GenerationUtil.generateQuotedLiteral(missing);
    } else {
      missing = MissingValues.toQueryString(MissingValues.Dot);
    }
    return missing;
  }

  /**
   * Writes one ATTRIB statement for each item that has a format, a label or both; an item with
   * neither is skipped.
   */
  private void generateMissingVarAttribs(StringBuffer dataStep,
      Collection<DataItem> items, DataSelectionProcessorAbstract dsProcessor)
      throws GenerationException {
    if (items != null && items.size() > 0) {
      for (DataItem item : items) {
        String format = item.getFormat();
        // A null format, "$." or "$CHAR." (in any case) gives no FORMAT= part. Other formats are
        // validated and may be replaced by a type-based default in getDataStepOutputFormat; for
        // example, an invalid format on an item of type 2 becomes BEST.
        if (format != null && !"$.".equals(format)
                           && !"$CHAR.".equals(format.toUpperCase())) {
	        String tmpFormat = getDataStepOutputFormat(item);
	                
	        if (!tmpFormat.equals("")) {
	          format = " format=" + tmpFormat;
	        } else {
	          format = "";
	        }
        } else {
          format = "";
        }
        String label = item.getLabel();
        if (label != null) {
          label = " label=" + GenerationUtil.generateQuotedLiteral(label);
        } else {
          label = "";
        }
        if (format.length() <= 0 && label.length() <= 0) {
          continue;
        }
        String rsid = item.getResultSetID();
        String identifier = dsProcessor.generateDataStepVar(rsid);
        dataStep.append(NEWLINE_TAB).append("ATTRIB ").append(identifier)
                 .append(format).append(label).append(";");
      }
    }
  }

  /**
   * Computes the PROC SQL measures for every totaling shape by looping over 0..N leading row
   * categories and 0..M leading column categories; 2 row and 1 column categories give 3 × 2 = 6
   * queries. Each query becomes a view, which is appended to the side table with PROC DATASETS and
   * then dropped. Class items on neither axis are not grouped here.
   */
  private void addProcSqlSummaries(List<SQLComponentAbstract> code,
         String nonProcValueTableName, String inputTableName, List<DataItem> classItems, List<DataItem> catsOnColumn,
         List<DataItem> catsOnRow, Map<DataItem, BitSet> catBitMasks,
         BitSet allCellsBitMask, Collection<DataItem> nonProcItems,
         Collection<DataItem> procSqlRegular, Collection<DataItem> procSqlOnlySTs, Collection<DataItem> procSqlOnlyGTs,
         Collection<DataItem> procSqlNone, DataSelectionProcessorAbstract dsProcessor)
    throws GenerationException {

    // The format macro variables must exist before the views reference them as &name in their PUT
    // calls.
    StringBuffer macroCode = generateFormatMacroVariables(inputTableName, classItems, dsProcessor);
    SQLStatementFactory.addText(code, macroCode);
    // now loop through the cats and create the shapes
    int numberOfBits = allCellsBitMask.length();
    SQLStatementFactory.addNewLine(code);
    int queryIndex = 0;
    SQLExpressionAbstract sqlExpression = this.getSQLFactory().createSQLExpression();
    sqlExpression.setDataSelectionProcessor(dsProcessor);
    sqlExpression.setDataSelection(_dataSelection);
    String viewAlias = "dvv"; // no need to make this uniqueish
    // One PROC SQL block is open when the loop starts. Each iteration closes it to run PROC
    // DATASETS and reopens it to drop the view, and the last open block is closed after the loop.
    SQLStatementFactory.addStartProcSql(code, dsProcessor, false, null);

    ArrayList<DataItem> cats = new ArrayList<DataItem>();
    int countRowCats = catsOnRow.size();
    int countColCats = catsOnColumn.size();
    if (_logger.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer("/* categories (ROW): ").append(countRowCats);

      for (DataItem dataItem : catsOnRow) {
        buffer.append(NEWLINE).append(" *    class ").append(dataItem.getResultSetID())
              .append(", label '").append(dataItem.getLabel()).append("'");
      }
      buffer.append(NEWLINE).append(" * categories (COLUMN): ").append(countColCats);
      for (DataItem dataItem : catsOnColumn) {
        buffer.append(NEWLINE).append(" *   class ").append(dataItem.getResultSetID())
              .append(", var '").append(dataItem.getLabel()).append("'");
      }
      buffer.append(NEWLINE).append(" * measures: ").append(nonProcItems.size());
      for (DataItem dataItem : nonProcItems) {
        buffer.append(NEWLINE).append(" *   var ").append(dataItem.getResultSetID())
              .append(", label '").append(dataItem.getLabel()).append("'");
      }
      buffer.append(NEWLINE).append(" */").append(NEWLINE);
      _logger.debug(buffer);
    }

    // initialize for axis totals ...
    Collection<DataItem> axisTotalMeasures = new ArrayList<DataItem>(nonProcItems);
    // Axis-total shapes leave out cells-only items and items whose grand totals are disabled
    // (procSqlOnlySTs).
    axisTotalMeasures.removeAll(procSqlNone);
    axisTotalMeasures.removeAll(procSqlOnlySTs); // subtotals are not allowed for display so GT wants to not calculate ST

    // initialize subtotal query templates so we can
    //   remove unwanted measures to speed performance
    Collection<DataItem> subTotalMeasures = new ArrayList<DataItem>(nonProcItems);
    // Subtotal shapes leave out cells-only items and items whose subtotals are disabled
    // (procSqlOnlyGTs).
    subTotalMeasures.removeAll(procSqlNone);
    subTotalMeasures.removeAll(procSqlOnlyGTs); // the grand totals are not allowed to display for subtotals

      // rowMax and colMax count how many leading row and column categories are grouped; both loops
      // include their upper bound.
      for (int rowMax=0; rowMax < (countRowCats + 1) ; rowMax++) { // inclusive
          for (int colMax=0; colMax < (countColCats + 1) ; colMax++) { // inclusive
              if (queryIndex != 0) {
                  SQLStatementFactory.addNewLine(code);
              }
              cats.clear();
              // get cats on row list
              BitSet rowBitMask = addToCatList(cats, catsOnRow, catBitMasks,
                                      numberOfBits, rowMax);

              // get cats on column list
              BitSet colBitMask = addToCatList(cats, catsOnColumn, catBitMasks,
                                      numberOfBits, colMax);

              // determine type
              String typeBinary = generateType(numberOfBits, rowBitMask, colBitMask);
              // The binary string from generateType becomes the numeric _type_. With class items
              // [R, C], grouping by R alone gives "10", so _type_ is 2, which matches the PROC
              // SUMMARY _TYPE_ that the merge joins on.
              long type = 0;
              if (typeBinary != null && typeBinary.length() > 0) {
                  type = Long.valueOf(typeBinary, 2); // convert from binary
              }

              // Full detail gets every measure. Grouping by nothing, by all columns only, or by
              // all rows only gets the axis-total measures. Every other mix gets the subtotal
              // measures.
              Collection<DataItem> whichMeasures = null;
              if ((rowMax == countRowCats) && (colMax == countColCats)) {// full detail
            	  whichMeasures = nonProcItems;
              }
              else if ((rowMax == 0) && (colMax == 0)) {// Top Corner
            	  whichMeasures = axisTotalMeasures;
              }
              else if ((rowMax == 0) && (colMax == countColCats)) { // Top header row
            	  whichMeasures = axisTotalMeasures;
              }
              else if ((colMax == 0) && (rowMax == countRowCats)) { // Left Header Column
            	  whichMeasures = axisTotalMeasures;
              }
              else { // remaining detail cells to populate sub-total info
            	  whichMeasures = subTotalMeasures;

              }
            // generate query text
            String viewName = nonProcValueTableName + queryIndex;
            // View names are the side table name plus the query index, such as sum_dv0 and
            // sum_dv1, so they are unique within this loop.
            SQLStatementFactory.addStartSqlStatement(code, dsProcessor);
            SQLStatementFactory.addCreateViewAs(code, dsProcessor, viewName);
            StringBuffer sql = generateCalculationQuery(inputTableName, dsProcessor, sqlExpression, viewAlias,
                                                        whichMeasures, cats, type);

            SQLStatementFactory.addText(code, sql);
            SQLStatementFactory.addEndSqlStatement(code, dsProcessor);

            // add to table - proc appends
            SQLStatementFactory.addEndProcSql(code, dsProcessor);
            // PROC DATASETS runs outside PROC SQL, which is why the block was just closed; the
            // append adds the view's rows to the side table.
            StringBuffer procDataSets = generateProcDataSetsAppend(nonProcValueTableName, viewName);
            SQLStatementFactory.addText(code, procDataSets);
            SQLStatementFactory.addNewLine(code);
            // PROC SQL is reopened to drop the view, and the next iteration keeps using this open
            // block.
            SQLStatementFactory.addStartProcSql(code, dsProcessor, false, null);
            // drop the view table
            SQLStatementFactory.addDropViewByName(code, dsProcessor, viewName);
            queryIndex ++;
          }
      }

    // Closes the block left open by the last iteration.
    SQLStatementFactory.addEndProcSql(code, dsProcessor);
  }

  /**
   * Builds one SELECT over the input table under viewAlias. It selects min() of each grouped
   * category's raw value, the constant _type_, and every measure's aggregate, grouped by _type_
   * and the categories, formatted where required. Taking min() of the raw value gives each
   * formatted group a single representative value.
   */
  private StringBuffer generateCalculationQuery(final String inputTableName,
      final DataSelectionProcessorAbstract dsProcessor, SQLExpressionAbstract sqlExpression, String viewAlias,
      final Collection<DataItem> nonProcItems, ArrayList<DataItem> cats, long type)
      throws GenerationException {

    //
    // generate the query string
    StringBuffer sql = new StringBuffer();
    sql.append("  select");
    appendMinimumsOfCatVars(sql, viewAlias, cats, dsProcessor);
    sql.append(' ').append(type).append(" as _type_");

    appendSqlAggregations(sql, viewAlias, nonProcItems, dsProcessor);

    sql.append(NEWLINE).append("    from ").append(inputTableName).append(" "
          ).append(viewAlias);

    sql.append(NEWLINE).append("   group by ");
    sql.append(NEWLINE).append("         _type_");
    // Without categories the query groups only by the constant _type_ and yields a single total
    // row.
    if (cats.size() > 0) {
      sql.append(',');
      appendFormattedGroupByVars(sql, viewAlias, sqlExpression, cats, dsProcessor);
    }


    return sql;
  }

  /**
   * Emits PROC DATASETS APPEND with FORCE, which lets the append proceed despite differences
   * between the view's variables and the side table's.
   */
  private StringBuffer generateProcDataSetsAppend(
      final String nonProcValueTableName, String queryTableName){
    StringBuffer procDataSetsAppend = new StringBuffer();
    procDataSetsAppend.append(NEWLINE).append("Proc DataSets NOLIST;");
    procDataSetsAppend.append(NEWLINE_TAB).append("APPEND BASE=")
                      .append(nonProcValueTableName).append(" DATA=")
                      .append(queryTableName).append(" FORCE");
    procDataSetsAppend.append(";");
    procDataSetsAppend.append(NEWLINE);
    procDataSetsAppend.append(PROC_RUN_QUIT);
    return procDataSetsAppend;
  }

  /**
   * Sorts the side table in place by _type_ and the class variables, the order the following MERGE
   * BY needs.
   */
  private void addProcSortByType(List<SQLComponentAbstract> code,
      final String nonProcValueTableName,
      final List<DataItem> classItems,
      final DataSelectionProcessorAbstract dsProcessor)
      throws GenerationException {
    StringBuffer procSort = new StringBuffer();
    procSort.append(NEWLINE).append("PROC SORT data=")
            .append(nonProcValueTableName);
    procSort.append(NEWLINE_TAB).append(" out=")
            .append(nonProcValueTableName).append(";");
    procSort.append(NEWLINE_TAB).append("BY _type_");
    appendVarsListText(procSort, " ", classItems, " ", "", dsProcessor,
        false, 200, NEWLINE, NEWLINE_TAB);
    procSort.append(";");
    procSort.append(NEWLINE);
    procSort.append(PROC_RUN_QUIT);
    SQLStatementFactory.addText(code, procSort);
  }

  /**
   * For each measure, fills the function's syntax template with the aliased column through
   * MessageFormat and names the result after the column. For a template "COUNT({0})" and column x
   * this writes "COUNT(dvv.x) AS x". Fraction-of-total items use their numerator's function,
   * through extractFunction.
   */
  private void appendSqlAggregations(StringBuffer sql, String viewAlias,
      final Collection<DataItem> nonProcItems, final DataSelectionProcessorAbstract dsProcessor)
      throws GenerationException {
      for (DataItem item : nonProcItems) {
        String rsid = item.getResultSetID();
        String identifier = dsProcessor.generateColumnIdentifier(rsid);
        String tableColRef = viewAlias + "." + identifier;
        Function function = extractFunction(item);
        String syntaxTemplate = function.getSyntaxTemplateFor(1);
        String aggregatedVar = MessageFormat.format(syntaxTemplate, tableColRef);
        sql.append(",").append(NEWLINE).append("         ")
           .append(aggregatedVar);
        if (identifier != null) {
          sql.append(" AS ");
          sql.append(identifier);
        }
      }
  }

  /**
   * Combines the row and column masks into a binary string with the highest bit first; when there
   * are no bits it returns "0".
   */
  private String generateType(int numberOfBits, BitSet rowBitMask,
      BitSet colBitMask) {
    char[] typeChars = null;
    if (numberOfBits == 0) {
/*
 *       we need at least one, otherwise SAS converts to _TYPE_=. and then we need to change it to 0
 *       so we just make it 0 to begin with
 */
      typeChars = new char[] {'0'};
    } else {
      BitSet queryBitMask = new BitSet(numberOfBits);
      queryBitMask.or(colBitMask);
      queryBitMask.or(rowBitMask);
      typeChars = toChars(numberOfBits, queryBitMask);
    }
    String typeBinary = String.valueOf(typeChars);
    return typeBinary;
  }

  /**
   * Renders the low numberOfBits bits with bit 0 at the right end; for 3 bits with bits 0 and 2
   * set, the result is "101".
   */
  protected char[] toChars(int numberOfBits, BitSet queryBitMask) {
    char[] typeChars;
    typeChars = new char[numberOfBits];
    for (int bitIndex = 0; bitIndex < typeChars.length; bitIndex++) {
      char bit = queryBitMask.get(bitIndex) ? '1' : '0';
      typeChars[numberOfBits - bitIndex - 1] = bit;
    }
    return typeChars;
  }

  /**
   * Writes "min(alias.x) as x" for each category, with commas between them and a trailing comma so
   * the _type_ column can follow. With no categories it writes nothing.
   */
  private void appendMinimumsOfCatVars(StringBuffer sql, String viewAlias,
      ArrayList<DataItem> cats,
      final DataSelectionProcessorAbstract dsProcessor)
      throws GenerationException {
    if (cats != null && cats.size() > 0) {
      Iterator<DataItem> iterCategories = cats.iterator();
      while (iterCategories.hasNext()) {
        DataItem item = iterCategories.next();
        String rsid = item.getResultSetID();
        String identifier = dsProcessor.generateColumnIdentifier(rsid);
        String unfDataIdentifier = viewAlias + "." + identifier;
        String text = MessageFormat.format("min({0}) as {1}",
                                           unfDataIdentifier, identifier);
        boolean hasNext = iterCategories.hasNext();
        smartAppend(sql, text, hasNext, 200);
      }
      sql.append(",");
    }
  }

  /**
   * Writes each category's group-by expression: the aliased column, wrapped in a PUT with a format
   * when formatting is forced or the format transforms the value. The format is a macro reference
   * such as &sasf_x when useFormatMacroVariable says so; otherwise it is the item's SQL output
   * format.
   */
  private void appendFormattedGroupByVars(StringBuffer sql, String viewAlias,
      SQLExpressionAbstract sqlExpression,
      ArrayList<DataItem> cats,
      final DataSelectionProcessorAbstract dsProcessor)
      throws GenerationException {
    for (int group = 0; group < cats.size(); group++) {
      DataItem item = cats.get(group);
      String rsid = item.getResultSetID();
      String identifier = dsProcessor.generateColumnIdentifier(rsid);
      boolean formatTransforming = false;
      String format = null;
      boolean useMacroName = useFormatMacroVariable(item);
      if (useMacroName) {
        format = "&" + generateFormatMacroVariableName(item);
        formatTransforming = true;
      } else {
        format = GenerationUtil.getSqlOutputFormat(item);
        ExpressionInterface expression = item.getExpression();
        int unformatedType = item.getExpressionTypeIgnoringFormattingForced();
        formatTransforming =
              GenerationUtil.isFormatTransforming(format, expression, unformatedType);
      }
      boolean groupByPut = GenerationUtil.useFormattedValueForGrouping(item);
      boolean inlinePut = sqlExpression.forceFormatItemDeclaration(item);
      boolean formattingForced = groupByPut && !inlinePut;
      // report when the item's forced formatting differs from the computed one
      if ((item.isFormattingForced() || formatTransforming) !=
          (formattingForced || formatTransforming)) {
        new Exception("OLD: " + (item.isFormattingForced() || formatTransforming) +
                      " NEW: " + (formattingForced || formatTransforming)).printStackTrace();
      }
      // reference to format assumed to be in a summary table
      String sqlText = viewAlias + "." + identifier;
      if (formattingForced || formatTransforming) {
        sqlText = GenerationUtil.generatePut(dsProcessor, sqlText, format);
      }
      boolean hasNext = (group + 1) < cats.size();
      smartAppend(sql, sqlText, hasNext, 200);
    }
  }

  /**
   * Appends a space, the text, and a comma when hasNext. It first breaks to a new line indented by
   * eight spaces if the current line plus the text plus 2 would pass maxLength. Example: line
   * length 190 and text length 9 give 201 > 200, so it breaks.
   */
  private void smartAppend(StringBuffer buffer,
      String text, boolean hasNext, int maxLength) {
    int lineStart = buffer.lastIndexOf(NEWLINE);
    int curLineLen = buffer.length() - (lineStart == -1 ? 0 : lineStart);
    int len = text.length();
    if (curLineLen + len + 2 > maxLength) {
      buffer.append(NEWLINE).append("        ");
    }
    buffer.append(' ').append(text);
    if (hasNext) {
      buffer.append(",");
    }
  }

  /**
   * Adds the first catMax items of the axis to cats and returns the OR of their bit masks. catMax
   * 0 adds nothing and returns an empty mask; catMax 2 adds items 0 and 1.
   */
  private BitSet addToCatList(List<DataItem> cats,
      List<DataItem> catsOnAxis, Map<DataItem, BitSet> catBitMasks, int numberOfBits,
      int catMax) {
    BitSet rowBitMask = new BitSet(numberOfBits);
    // The loop runs up to catMax but skips that index, so exactly catMax items are taken.
    for (int r = 0; r <= catMax; r++) {
      if (r != catMax) {
        DataItem rowItem = catsOnAxis.get(r);
        BitSet rowItemBitMask = catBitMasks.get(rowItem);
        rowBitMask.or(rowItemBitMask);
        cats.add(rowItem);
      }
    }
    return rowBitMask;
  }

  /**
   * Gives each class item one bit, the first item getting the highest (with 3 items: bits 2, 1,
   * 0). It records the bit in catBitMasks and allCellsBitMask, and files the item under row,
   * column or slicer by its role. This order matches PROC SUMMARY's _TYPE_, where the last class
   * variable is the lowest bit.
   */
  private void splitCategories(final List<DataItem> classItems,
      List<DataItem> catsOnColumn, List<DataItem> catsOnRow,
      List<DataItem> catsOnSlicer, Map<DataItem, BitSet> catBitMasks, BitSet allCellsBitMask) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("Cats: " + classItems);
    }
    if (classItems != null) {
      int maxCats = classItems.size();
      for (int catIndex = 0; catIndex < maxCats; catIndex++) {
        int bitIndex = maxCats - catIndex - 1;
        DataItem cat = classItems.get(catIndex);
        BitSet catBitMask = new BitSet();
        catBitMask.set(bitIndex, true);
        catBitMasks.put(cat, catBitMask);
        if (_logger.isDebugEnabled()) {
          _logger.debug("   " + cat + " mask=" + catBitMask + ", " + String.valueOf(toChars(maxCats, catBitMask)));
        }
        allCellsBitMask.set(bitIndex, true);

        Role role = null;
        // A role that cannot be read is treated as BACKGROUND, so the item lands in the slicer
        // list and is not grouped.
        try {
          role = _dataSelection.getResultItemRole(cat);
        } catch (MetadataException e) {
          role = Role.BACKGROUND;
        }
        if (role.equals(Role.ROW)) {
          catsOnRow.add(cat);
        } else if (role.equals(Role.COLUMN)) {
          catsOnColumn.add(cat);
        } else {
          catsOnSlicer.add(cat);
        }
      }
    }
  }

  /**
   * Merges the side table into the summary table BY _type_ and the class variables, with an in=
   * flag for each input. It sets the measures' attributes, and its IF block assigns missing values
   * to the PROC SQL measures for rows found only in the summary table. _type_ is dropped when
   * dropType is set.
   */
  private StringBuffer generateMergeSummaryAndSqlStatistics(String summaryTableName,
      String nonProcValueTableName, Collection<DataItem> classItems, Collection<DataItem> nonProcItems,
        boolean dropType, DataSelectionProcessorAbstract dsProcessor) throws GenerationException {
    StringBuffer dataStep = new StringBuffer();
    dataStep.append(NEWLINE).append("DATA ").append(summaryTableName).append(";");
    dataStep.append(NEWLINE_TAB).append("MERGE ").append(summaryTableName)
                .append(" (in=inSummaryStats)");
    dataStep.append(NEWLINE_TAB).append("      ").append(nonProcValueTableName)
                .append(" (in=inNonProcStats);");
    dataStep.append(NEWLINE_TAB).append("BY _type_");
    appendVarsListText(dataStep, " ", classItems, " ", "", dsProcessor, false,
        200, NEWLINE, NEWLINE_TAB);
    dataStep.append(";");
    if (dropType) {
      dataStep.append(NEWLINE_TAB).append("DROP _type_;");
    }
    generateMissingVarAttribs(dataStep, nonProcItems, dsProcessor);
    dataStep.append(NEWLINE_TAB).append("IF inSummaryStats and not inNonProcStats THEN DO");
    generateMissingVarValues(dataStep, nonProcItems, dsProcessor);
    dataStep.append(NEWLINE_TAB).append("END").append(";");

    dataStep.append(NEWLINE);
    dataStep.append(PROC_RUN_QUIT);
    return dataStep;
  }

  /**
   * Rewrites the summary table in place under the given comment. Each item is added as a column
   * with its attributes and a missing value on every row, and _type_ is dropped when dropType is
   * set.
   */
  private StringBuffer generateAppendMissingValueVars(String comment,
      String summaryTableName, Collection<DataItem> items,
      boolean dropType, DataSelectionProcessorAbstract dsProcessor)
      throws GenerationException {
    StringBuffer dataStep = new StringBuffer();
    dataStep.append(NEWLINE).append(comment);
    dataStep.append(NEWLINE).append("DATA ").append(summaryTableName).append(";");
    dataStep.append(NEWLINE_TAB).append("SET ").append(summaryTableName).append(";");
    if (dropType) {
      dataStep.append(NEWLINE_TAB).append("DROP _type_;");
    }
    generateMissingVarAttribs(dataStep, items, dsProcessor);
    generateMissingVarValues(dataStep, items, dsProcessor);
    dataStep.append(NEWLINE);
    dataStep.append(PROC_RUN_QUIT);
    return dataStep;
  }

  /**
   * Returns the item's format only when it is non-blank and valid for the item's expression, usage
   * and aggregation; otherwise it returns null. Null and blank formats give null for both
   * aggregate and non-aggregate usage.
   */
  public static String getSqlExtractFormat(DataItem item) throws GenerationException{
    Function aggregationFunction = item.getAggregationType();
    String format = item.getFormat();
    ExpressionInterface expression = item.getExpression();
    DataItemActionType usage = item.getUsage();

    if ((format != null && format != "") || usage != DataItemActionType.USAGE_AGGREGATE) {
      boolean hasFormat = (format != null) && !format.trim().equals("");
      boolean valid = hasFormat && DataItemImpl.isValidFormatForType(format, expression, usage, aggregationFunction);

      if (!valid) {
        format = null;
      }
    } else {
      format = null;
    }

      return format;
  }  
  
  /**
   * Applies the same validity rule as getSqlExtractFormat: it returns a non-blank valid format or
   * null.
   */
  private static String getSqlGroupByFormat(DataItem item) throws GenerationException {
    String format = item.getFormat();
    ExpressionInterface expression = item.getExpression();
    DataItemActionType usage = item.getUsage();
    Function aggregationFunction = item.getAggregationType();

    boolean hasFormat = (format != null) && !format.trim().equals("");
    boolean valid = hasFormat && DataItemImpl.isValidFormatForType(format, expression, usage, aggregationFunction);

      if (!valid) {
        format = null;
      }
      
      return format;
  }

  /**
   * Returns a format for DATA step ATTRIB statements. A valid item format is returned as is,
   * except "$.", which becomes "$CHAR.". Otherwise the default depends on the unformatted
   * expression type: 2 gives BEST., 4 DATE., 6 DATETIME., and anything else $CHAR. The result is
   * never null.
   */
  static String getDataStepOutputFormat(DataItem item) throws GenerationException {
    String format = item.getFormat();
    ExpressionInterface expression = item.getExpression();
    DataItemActionType usage = item.getUsage();
    Function aggregationFunction = item.getAggregationType();

    boolean hasFormat = (format != null) && !format.trim().equals("");
    boolean valid = hasFormat && DataItemImpl.isValidFormatForType(format, expression, usage, aggregationFunction);

      if (!valid) {
        // fall back to a default format based on the unformatted expression type
        int type = item.getExpressionTypeIgnoringFormattingForced();
        switch (type) {
        case 0:
              format = "$CHAR.";
              break;
        case 2:
              format = "BEST.";
              break;
        case 3:
              format = "$CHAR.";
              break;
        case 4:
          format = "DATE.";
          break;
        case 6:
          format = "DATETIME.";
          break;
        default:
              format = "$CHAR.";
          break;
        }
      } else if ("$.".equals(format)){
        format = "$CHAR.";
      }
      return format;
 }

  /**
   * For class items that need a macro format, emits a DATA _null_ step that jumps past SET with
   * goto. No row is read, but the input's variables become known, and call symput with vformat
   * stores each variable's format in a macro variable. With no such item it returns an empty
   * buffer.
   */
  private static StringBuffer generateFormatMacroVariables(
        String inputTableName, List<DataItem> items, DataSelectionProcessorAbstract dsProcessor)
        throws GenerationException {
    StringBuffer macroCode = new StringBuffer();
    if (items != null && items.size()>0) {
      StringBuffer defCode = new StringBuffer();
      for (int index=0; index<items.size(); index++) {
        DataItem item = items.get(index);
        boolean useMacroName = useFormatMacroVariable(item);
        if (useMacroName) {
          String rsid         = item.getResultSetID();
          String identifier   = dsProcessor.generateDataStepVar(rsid);
          String macro = generateFormatMacroVariableName(item);
          defCode.append(NEWLINE_TAB).append("call symput('").append(macro)
                     .append("',vformat(").append(identifier).append("));");
        }
      }
      if (defCode.length() > 0) {
        macroCode.append(NEWLINE).append("/* create macro variables to support server side formats */");
        // The SET after the goto target is never executed; it only makes the table's variables
        // known to vformat, and stop ends the step.
        macroCode.append(NEWLINE).append("DATA _null_; goto defs; SET ").append(inputTableName).append(';');
        macroCode.append(NEWLINE).append("  defs:;").append(defCode);
        macroCode.append(NEWLINE).append("  stop").append(";");
        macroCode.append(NEWLINE);
        macroCode.append(PROC_RUN_QUIT);
      }
    }
    return macroCode;
  }

  /**
   * True only when the item lacks a valid group-by format and either formatting is forced or its
   * expression type equals its unformatted type. The item's expression must be non-null.
   */
  public static boolean useFormatMacroVariable(DataItem item)
      throws GenerationException {
    boolean useMacroName    = false;
    String format = getSqlGroupByFormat(item);
    boolean haveFormat = (format != null) && (format.length() != 0);
    if (!haveFormat) {  
      
        boolean formatTransforming = false;
        int unformatedType = item.getExpressionTypeIgnoringFormattingForced();
      ExpressionInterface expression = item.getExpression();
        int detailsType = expression.getExpressionType();
        if (detailsType == unformatedType) {
          formatTransforming = true;
        }
        boolean formattingForced = item.isFormattingForced();
        if (formattingForced || formatTransforming) {
          useMacroName = true;
        }
    }
    return useMacroName;
  }

  /**
   * Example: result set ID "a.b-c" gives "sasf_a_b_c". IDs that differ only in non-word characters
   * map to the same name.
   */
  public static String generateFormatMacroVariableName(DataItem item) {
    String rsid = item.getResultSetID();
    return SAS_FORMAT_PREFIX + rsid.replaceAll("[\\W]", "_");
  }

  /**
   * Fills the totaling sets and outputVars. With ignoreDisabledTotals, every input passes to
   * outputVars and the result is false. Otherwise splitForTotallingTypes fills the sets. On the
   * non-TYPES path with disabled totals, only regular items and items whose grand totals remain
   * (onlyXTs) pass on; in every other case all inputs pass.
   */
  public static boolean split(boolean ignoreDisabledTotals, boolean ignoreFotDisabledTotals, boolean useTypesBasedTotaling,
          final DataSelection ds,
          final Collection<DataItem> inputVars,
          final Set<DataItem> onlyATs,
          final Set<DataItem> onlySTs,
          final Set<DataItem> onlyXTs,
          final Set<DataItem> onlyCells,
          final Collection<DataItem> outputVars) {

    boolean hasDisabledTotals;

    if (ignoreDisabledTotals) {
      hasDisabledTotals = false;
      outputVars.addAll(inputVars);

    } else {

      hasDisabledTotals = splitForTotallingTypes(ds, inputVars, ignoreFotDisabledTotals, onlyATs, onlySTs, onlyXTs, onlyCells);

      if (hasDisabledTotals && !useTypesBasedTotaling) {
        outputVars.addAll(onlyATs);
        outputVars.addAll(onlyXTs);
        // Reported as disabled unless every input landed in onlyXTs. For example, three inputs
        // that all have only subtotals disabled give false, and all three pass on.
        hasDisabledTotals = (onlyXTs.size() != inputVars.size()) ? true : false;
      } else {
        outputVars.addAll(inputVars);
      }
    }

    if (_logger.isDebugEnabled()) {
      _logger.debug("Starting summary totaling items: " + inputVars);
      if (hasDisabledTotals) {
        _logger.debug("Calc all totals for : " + onlyATs);
        _logger.debug("Calc only subtotals for : " + onlySTs);
        _logger.debug("Calc only axistotals for : " + onlyXTs);
        _logger.debug("Calc only cell values for : " + onlyCells);
      }
      _logger.debug("final totaling items : " + outputVars);
    }

    return hasDisabledTotals;
  }

  /**
   * Lists, for each totaling type, the class crossings used by the TYPES statements. Row and
   * column class items are taken in data-selection order. Each crossing is the first numCols-c
   * column items plus the first numRows-r row items, for r in 0..numRows and c in 0..numCols.
   * Class items on neither axis are left out.
   */
  protected Map<TotalingType, List<List<DataItem>>> getCrossings(final List<DataItem> classItems, final DataSelection ds) {
    List<List<DataItem>> atTypesCrossings = new ArrayList<List<DataItem>>();
    List<List<DataItem>> stTypesCrossings = new ArrayList<List<DataItem>>();
    List<List<DataItem>> gtTypesCrossings = new ArrayList<List<DataItem>>();
    List<List<DataItem>> ntTypesCrossings = new ArrayList<List<DataItem>>();
    Map<TotalingType, List<List<DataItem>>> crossings = new LinkedHashMap<TotalingType, List<List<DataItem>>>();
    crossings.put(TotalingType.ALLTOTAL, atTypesCrossings);
    crossings.put(TotalingType.SUBTOTAL, stTypesCrossings);
    crossings.put(TotalingType.AXISTOTAL, gtTypesCrossings);
    crossings.put(TotalingType.TOTAL_NONE, ntTypesCrossings);

    List<DataItem> rowItems = new ArrayList<DataItem>();
    List<DataItem> colItems = new ArrayList<DataItem>();
    // classItems must be non-null here, and membership uses equals.
    for (SelectedItem si : ds.getSelectedItems()) {
      DataItem dataItem = si.getItem();
      if (classItems.contains(dataItem)) {
        Role role = si.getRole();
        if (role.equals(Role.ROW)) {
          rowItems.add(dataItem);
        }
        else if (role.equals(Role.COLUMN)) {
          colItems.add(dataItem);
        }
      }
    }

    int numCols = colItems.size();
    int numRows = rowItems.size();

    //calculate totals
    for (int r=0; r < (numRows + 1); r++) { //inclusive
      // r counts the row items dropped from the end, so r = 0 keeps all of them.
      List<DataItem> rowSubItems = rowItems.subList(0, numRows-r);

      for (int c=0; c < (numCols + 1); c++) { //inclusive
        List<DataItem> colSubItems = colItems.subList(0, numCols-c);
        List<DataItem> crossing = new ArrayList<DataItem>(colSubItems.size() + rowSubItems.size());

        // get cats on column list
        crossing.addAll(colSubItems);

        // get cats on row list
        crossing.addAll(rowSubItems);

        // Every crossing goes to ALLTOTAL.
        atTypesCrossings.add(crossing);

        // r = c = 0 is the full crossing, which every totaling type receives.
        if (c == 0 && r == 0) {// Top Corner
          stTypesCrossings.add(crossing);
          gtTypesCrossings.add(crossing);
          ntTypesCrossings.add(crossing);
        }
        else if ((c == 0 || c == numCols) && (r == 0 || r == numRows)) { // Top & Left header
          // The remaining corner shapes, with all or none of each axis's items, are axis totals.
          // With one row R and one column C, [C,R] goes to every type, [R], [C] and [] are axis
          // totals, and SUBTOTAL gets only [C,R].
          gtTypesCrossings.add(crossing);
        }
        else { // muliple rows for header
          // Partial crossings in between are subtotals; they appear only when an axis has at least
          // two items.
          stTypesCrossings.add(crossing);
        }
      }
    }

    return crossings;
  }


}
