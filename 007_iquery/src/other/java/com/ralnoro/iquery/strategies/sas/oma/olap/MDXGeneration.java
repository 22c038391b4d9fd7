/*
 * Translates a data selection into the text of one MDX statement for an OLAP cube and wraps that
 * text in an MDX execution instruction bound to the cube's logical server. generateInstructions
 * keeps the selection in a field and builds a metadata handle from an open OLAP session. It then
 * appends the WITH, SELECT, FROM and WHERE clauses in that order, because buildWITHClause fills
 * resultItemMap, filterDataItemMap, the per-axis total lists and the slicer flags that the SELECT
 * and WHERE builders read. Static helpers turn data item expressions into member or set text from
 * the unique names of dimensions, hierarchies, levels and measures, while filters and steps become
 * step objects that StepManager renders. Declared names carry "&" and an occurrence count before
 * the label so that repeated labels stay distinct, and most list and flag fields are not reset
 * between calls on one instance.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.MDXInstruction;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Credentials;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.strategies.sas.oma.olap.expr.FractionTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.DataBasedFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MDXGeneration is the code generation tool for OLAP providers.
 *
 */
public class MDXGeneration implements CodeGenerationInterface {

  /**
   * The business query model
   */
  private DataSelection model;
  /**
   * Business model of the selection, taken in buildWITHClause; its BusinessItem resources are
   * scanned there for calculated measures that only row or column steps refer to.
   */
  private BusinessModel bmModel;
  /**
   * Maps each result DataItem to the MDX name declared for it in WITH, such as
   * "[Measures].[&1Sales]", "[&2Region]" or a dimension member for background items. Filled by
   * buildWITHClause and read by buildSELECTClause, buildWHEREClause and the step and sort
   * generators; the linked map keeps result-item order.
   */
  protected Map resultItemMap;
  /**
   * Lower-cased label mapped to the occurrence count, as a string, from the first pass of
   * buildWITHClause; a stored count above 1 makes the second pass search for a free numeric
   * prefix, so "Sales" and "sales" end up with different names.
   */
  protected Map prefixMap;
  /**
   * Orphaned filter data item mapped to the name of the AGGREGATE member that
   * addFiltersWithoutResultItems declared for it; buildWHEREClause lists these names when it does
   * not use the slicer list.
   */
  private Map filterDataItemMap;

  /**
   * Process when there are multiple measures
   */
  private StringBuffer multipleMeasures;
  /**
   * Set in buildWITHClause only when more than one measure went into the [MultipleMeasures] set;
   * buildSELECTClause then writes "{[MultipleMeasures]}" for the first measure of an axis and
   * skips the other measures.
   */
  private boolean isMultipleMeasures = false;
  /**
   * totalQuery holds the BusinessQueryTotal of the last totaled row or column item met by
   * buildWITHClause. buildSELECTClause uses it for the totaling and total-sort SET text and may
   * null it, first parking it in totalQueryHold when a fraction of total turned totaling on so
   * that it can be put back.
   */
  private BusinessQueryTotal totalQuery = null, totalQueryHold = null;

  /**
   * Filled only for GRANDTOTAL items: the Total lists take the total member text per axis, the
   * Name lists the non-measure data items themselves; both are passed to generateTotalingMDX.
   */
  List grandTotalDimensionRowList = new ArrayList();
  List grandTotalDimensionColumnList = new ArrayList();
  List grandNameDimensionRowList = new ArrayList();
  List grandNameDimensionColumnList = new ArrayList();
  /**
   * The column total lists are appended together for each totaled column item, so index n of
   * columnTotalList, columnTotalNameList, columnTotalLabelList, columnTotalSelectList,
   * columnGrandALLMemberNameList and columnMDXGrandALLMembersList describe the same data item; the
   * row lists keep the same alignment with rowTotalList.
   */
  List columnTotalList = new ArrayList();
  List columnTotalLabelList = new ArrayList();
  List rowTotalLabelList = new ArrayList();
  List columnTotalNameList = new ArrayList();
  List rowTotalNameList = new ArrayList();
  List columnTotalSelectList = new ArrayList();
  List rowTotalSelectList = new ArrayList();
  List rowTotalSetList = new ArrayList();
  List columnTotalSetList = new ArrayList();
  List columnTotalCombineList= new ArrayList();
  List rowTotalCombineList = new ArrayList();
  /**
   * Text before the first dot of the expression of each totaled item that produced a total member,
   * one list per axis, handed to generateTotalingMDX.
   */
  List columnTotalCurrentMemberList = new ArrayList();
  List rowTotalCurrentMemberList = new ArrayList();
  /**
   * Text before the first dot of the expression of every non-measure item on the axis, for example
   * "[Time]" from "[Time].[Year].MEMBERS", or the whole text when it has no dot.
   */
  List columnCurrentMemberList = new ArrayList();
  List rowCurrentMemberList = new ArrayList();

  /**
   * SET statements for sorted axes; buildSELECTClause writes them after the column and row SETs,
   * and they wrap the axis label current at sort time, such as "{[&&COL&]}".
   */
  StringBuffer sortedCol = new StringBuffer();
  StringBuffer sortedRow = new StringBuffer();

  // to handle grand totals with measure places on the set
  List columnGrandALLMemberNameList = new ArrayList();
  /**
   * Per-axis grand-total member names and their WITH member text taken from BusinessQueryTotal,
   * kept index-aligned with the other total lists of the same axis.
   */
  List columnMDXGrandALLMembersList = new ArrayList();
  List rowGrandALLMemberNameList = new ArrayList();
  List rowMDXGrandALLMembersList = new ArrayList();

  // to handle totals with measure places on the set
  List measuresTotalingList = new ArrayList();

  /**
   * One member-property list per hierarchy item on the axis; columnRelativeProperty and
   * rowRelativeProperty hold the matching labels at the same index, and buildPropeties pairs them
   * by that index.
   */
  List columnProperty = new ArrayList();
  List rowProperty = new ArrayList();

  List rowRelativeProperty = new ArrayList();
  List columnRelativeProperty = new ArrayList();

  /**
   * Total member text of row non-measure items; FractionTotalExpression reads it together with
   * columnTotalList.
   */
  List rowTotalList = new ArrayList();
  /**
   * Data items whose expression is a FractionOfTotalExpression, appended by
   * buildCoreExpressionWithMetaI each time it meets one; the last entry replaces the placeholder
   * inside calculated items, and FractionTotalExpression builds the members for all entries.
   */
  List totalPercentTemp = new ArrayList();

  // slicer (WHERE) statements built from member filters
  List sliceWhereList = new ArrayList();
  StringBuffer slicerWhereStringBuffer = new StringBuffer();
  /**
   * Set by addFiltersWithoutResultItems when a negated or single-member filter went into
   * sliceWhereList; buildWITHClause may clear it again, and buildWHEREClause uses the slicer list
   * only while this or slicerWhereOnWithOtherFilter is true.
   */
  boolean slicerWhereOn = false;
  boolean slicerWhereOnWithOtherFilter = false;

  /**
   * True when there are fewer than three row items, exactly one counted measure, and the last
   * measure sits on the row; it stops the "&S"/"&T" relabeling of a row GRANDTOTAL and, with two
   * row items, the row grand-total list entries.
   */
  private boolean oneMeasureTotaledRow = false;
  /**
   * True when no non-measure item is on the row and the last measure is on the row;
   * buildSELECTClause then uses the measure set itself as the ROWS axis when row totals are on.
   */
  private boolean onlyMeasuresOnRow = false;
  private boolean manyRows = false;
  private boolean manyColumns = false;
  /**
   * Starts true and is cleared by any non-measure column item; while it stays true
   * buildSELECTClause writes no column totaling SETs.
   */
  boolean onlyMeasuresOnColumn = true;
  /**
   * Role of the last measure in result order, or null when the selection has no measure.
   */
  private Role roleInMeasure = null;
  /**
   * Metadata handle on the session obtained by setISession, or null when none could be obtained;
   * getHierarchyExpression then opens its own connection for each hierarchy.
   */
  private MetadataInterface metaI = null;

  /**
   * Indicates a calculated member is being used on the rows or columns
   */
  boolean calculatedRowIs = false;
  /**
   * A flag is set when an item on that axis has a ResourceAwareStringExpression and is cleared by
   * any non-hierarchy item on the same axis, including that item, so it ends true only when such a
   * hierarchy item follows the last non-hierarchy item of the axis.
   */
  boolean calculatedColumnIs = false;

  boolean multipleMeasureProcess = true;

  /**
   * Indicates that a fractional total expression turned on totaling
   */
  boolean isFractionalTotalExpressionTurnOnTotalingRow = false;
  /**
   * The Row and Column flags record that buildWITHClause raised a TOTAL_NONE axis to ALLTOTAL for
   * a fraction of total, the Sub flags that it raised a SUBTOTAL axis; buildSELECTClause puts the
   * original type back at its end, and eliminateInvalidFractionTotals may undo the plain flags
   * earlier.
   */
  boolean isFractionalTotalExpressionTurnOnTotalingColumn = false;
  boolean isFractionalTotalExpressionTurnOnTotalingRowSub = false;
  boolean isFractionalTotalExpressionTurnOnTotalingColumnSub = false;

  /**
   * Counts of non-measure row and column items; eliminateInvalidFractionTotals removes fraction
   * items whose denominator type needs an axis whose count is 0.
   */
  int numberOfRows = 0;
  int numberOfColumns = 0;
  /**
   * When false, applyQuerySteps returns the axis set unchanged.
   */
  boolean applyBQSteps = true;
  /**
   * Count of set items (subset, level or member structures) declared so far per axis in the second
   * pass of buildWITHClause; totals are worked out right after the increment, so the value there
   * is the item's 1-based position among that axis's sets.
   */
  int memberCtRow = 0;
  int memberCtColumn = 0;

  // how many measures are used on the query
  int numberOfMeasures = 0;
  /**
   * numberOfMeasures skips measures on a column or row whose total type is TOTAL_NONE;
   * numberOfMeasuresCount counts every measure result item and is passed to generateTotalingMDX.
   */
  int numberOfMeasuresCount = 0;

  private boolean debug = false;
  private boolean info = false;

  /**
   * Filled through loadClass the first time each class is needed and reused afterwards.
   */
  static Class mdxGenerationClass;
  static Class dataSourceCubeClass;
  static Class businessItemClass;
  static Class dataItemClass;
  static Class businessModelResourceClass;

  /**
   * Default Constructor
   */
  public MDXGeneration() {
    // Log levels are read once here; debug and info then guard most logging calls.
    debug = Logger.isDebugEnabled(this);
    info = Logger.isInfoEnabled(this);
  }

  /**
   * {@inheritDoc}
   *
   * @throws com.ralnoro.iquery.generation2.GenerationException
   */
  public ExecutionInstructionInterface generateInstructions(
          DataSelection inSelection, String inDataSource)
          throws GenerationException {

    // Save the model being transformed.
    this.model = inSelection;
    // setting ISession in Metadata object for use with MDX functions
    metaI = setISession(model);

    // Validation happens before any clause is built: every reason the selection is invalid is
    // logged, and generation stops with a localized GenerationException.
    if (!model.isValid()) {
      List list = model.getReasonsNotValid();
      for (Iterator i = list.iterator(); i.hasNext();) {
        Reason reason = (Reason) i.next();
        Logger.error(reason.getReasonString(), this);
      }
      throw new GenerationException(
              IQDataServicesResourceBundle.getStringResource("MDXGenerationInvalidRole.txt"));
    }

    // Each builder returns text with a leading space, such as " WITH ", " SELECT " or " FROM
    // [...]", so plain concatenation keeps the keywords apart; the WHERE part is empty when
    // nothing belongs in the slicer.
    StringBuffer execution = new StringBuffer();
    /*
     * Add WITH clause for MDX
     */
    execution.append(buildWITHClause());

    /*
     * Add SELECT clause for MDX
     */
    execution.append(buildSELECTClause());

    /*
     * Add FROM clause for MDX
     */
    execution.append(buildFROMClause());

    /*
     * Add WHERE clause for MDX
     */
    execution.append(buildWHEREClause());

    // The logical server comes from the first DataSourceCube of the selection; getLogicalServer
    // throws GenerationException when it cannot be read.
    ExecutionInstructionInterface eii = createExecutionInstructionInterface(
            model, execution, getLogicalServer());

    if (info) {
      Logger.info("MDX: " + eii, this);
    }

    return eii;
  }

  /**
   * Basic factory that we can override
   *
   * @param inModel
   * @param inExecution
   * @param inLogicalServer
   * @return the MDX instruction
   */
  protected ExecutionInstructionInterface createExecutionInstructionInterface(
          DataSelection inModel, StringBuffer inExecution, LogicalServer inLogicalServer) {
    // The statement is passed as a plain string and the last constructor argument is null.
    ExecutionInstructionInterface eii = new MDXInstruction(inLogicalServer, inModel,
            inExecution.toString(), null);
    return eii;
  }

  /**
   * @return the data selection being transformed
   */
  protected DataSelection getModel() {
    return this.model;
  }

  /**
   * Build the WITH clause in the generated MDX
   *
   * @return with clause
   * @throws com.ralnoro.iquery.generation2.GenerationException
   */
  protected String buildWITHClause()
          throws GenerationException {
    // Two passes over the result items: the first counts items per axis, assigns label prefixes
    // and may switch total types for fraction-of-total items; the second declares one MEMBER or
    // SET per item and records its name in resultItemMap. Members for measures used only by
    // filters or steps come before the passes, and the orphaned-filter SETs, fraction members and
    // the [MultipleMeasures] set come after. Any exception is logged and rethrown as
    // GenerationException.
    try {
      StringBuffer with = new StringBuffer();
      List noMeasureList = new ArrayList();
      List noMeasureORList = new ArrayList();

      with.append(" WITH ");
      // The three maps are recreated on each call, unlike the list fields, so the names recorded
      // here belong to this statement only.
      resultItemMap = new LinkedHashMap();
      filterDataItemMap = new LinkedHashMap();
      prefixMap = new LinkedHashMap();// used to avoid duplicate labels on data items

      List bqItems = model.getResultItems();
      bmModel = model.getBusinessModel();
      // i walks every BusinessItem of the business model for the calculated-measure scan further
      // down; j and k both walk the result items, k for the counting pass and j for the declaring
      // pass.
      Iterator i = bmModel.getResources(businessItemClass == null ? (businessItemClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessItem")) : businessItemClass).iterator();
      Iterator j = bqItems.iterator();
      Iterator k = bqItems.iterator();

      // measures used by filters whose data items are not result items
      String removeList = addPartsFiltersWithoutResultItems(bqItems);
      // Empty when no filter uses a measure outside the result items; otherwise the MEMBER
      // declarations follow " WITH " directly.
      if (removeList.length() != 0){
        with.append(removeList);
      }

      // measures used by steps of the result items that are not result items themselves
      String removeList2 = addPartsStepsWithoutResultItems(bqItems);
      if (removeList2.length() != 0){
        with.append(removeList2);
      }

      // Collects "[Measures].[&n<label>], " for each measure in result order; it is written only
      // when more than one measure was added.
      multipleMeasures = new StringBuffer(); // used to build the multiple measures set
      // determine if we process when multiple measures are used and buffer used
      // to build the set
      boolean mutlipleMeasureSet = false;
      // Number of entries added to multipleMeasures; the set reaches the statement only when this
      // exceeds 1.
      int msCount = 0;
      String totalTypeAll = "TOTAL_NONE";
      // The original column and row total types, read before any fraction item changes the model's
      // total types; the else-if chain for denominators compares against these saved values.
      String totalType = model.getTotalType(Role.COLUMN);
      String totalType1 = model.getTotalType(Role.ROW);
      // checkCntr counts row items and checkCntrColumn column items; later code uses checkCntr for
      // the one-measure row test.
      int checkCntr = 0;
      int checkCntrColumn = 0;
      // Stays true until a non-measure item appears on the row.
      boolean measureOnlyOnRow = true;
      // First non-measure result item in result order; a fraction whose denominator is this item
      // on a SUBTOTAL axis switches that axis to ALLTOTAL.
      DataItem prevDataItem = null;
      // counter carries over between items: it becomes the stored count plus 1 when a label
      // repeats, and a new label takes its current value. With "Sales", "Sales" the first gets "1"
      // and the second finds "1" and gets "2", so prefixMap ends with "sales" mapped to "2".
      int counter = 1;


      int subTotalTest = 0;
      while (k.hasNext()) {
        DataItem dataItemTemp = (DataItem) k.next();

        String thisDataLabel = dataItemTemp.getLabel();

        // Keys are lower-cased, so labels that differ only in case share one count.
        if (prefixMap.containsKey(thisDataLabel.toLowerCase())) {
          String countStr = (String) prefixMap.get(thisDataLabel.toLowerCase());
          prefixMap.remove(thisDataLabel.toLowerCase());
          counter = new Integer(countStr).intValue();
          counter++;
        }

        String prefix = "" + counter;
        prefixMap.put(thisDataLabel.toLowerCase(), prefix);

        // May be null for an item without a role; the checks below treat such an item as neither
        // row nor column.
        Role role = model.getResultItemRole(dataItemTemp);
        StructureOfDataItem structure = dataItemTemp.getStructure();
        ExpressionInterface exp = dataItemTemp.getExpression();

        if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
          numberOfMeasuresCount++;
        } else {
          if (subTotalTest == 0) {
            prevDataItem = dataItemTemp;
            subTotalTest++;
          } else {
            subTotalTest++;
          }
        }

        /**
         * Remember the role used by the measures
         */
        if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
          // The last measure in result order decides roleInMeasure.
          roleInMeasure = role;
        }

        /**
         * Determine number of rows and columns used by query for various process
         */
        if (role == Role.COLUMN) {
          // Only non-measure items raise numberOfColumns; measures on the column are counted
          // separately.
          if (structure != StructureOfDataItem.STRUCTURE_MEASURE) {
            numberOfColumns++;
          }

          if (!calculatedColumnIs) {
            if (exp instanceof ResourceAwareStringExpression) {
              calculatedColumnIs = true;
            }
          }

          if (calculatedColumnIs) {
            if (structure != StructureOfDataItem.STRUCTURE_HIERARCHY) {
              calculatedColumnIs = false;
            }
          }

        } else {
          if (role == Role.ROW) {
            if (structure != StructureOfDataItem.STRUCTURE_MEASURE) {
              numberOfRows++;
            }

            if (!calculatedRowIs) {
              if (exp instanceof ResourceAwareStringExpression) {
                calculatedRowIs = true;
              }
            }

            if (calculatedRowIs) {
              if (structure != StructureOfDataItem.STRUCTURE_HIERARCHY) {
                calculatedRowIs = false;
              }
            }
          }
        }

        /**
         * Count the measures that are not on an untotaled row or column
         */
        if ((!totalType.equalsIgnoreCase("TOTAL_NONE") && totalType != null || role != Role.COLUMN) &&
              (!totalType1.equalsIgnoreCase("TOTAL_NONE") && totalType1 != null || role != Role.ROW)) {
          // Reached unless the item is on COLUMN while the column type is TOTAL_NONE, or on ROW
          // while the row type is TOTAL_NONE; measures with background, page or no role are
          // counted whatever the totals.
          if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
            numberOfMeasures++;
          }
        }

        if (role == Role.COLUMN) {
          checkCntrColumn++;
          if (checkCntrColumn > 1) {
            manyColumns = true;
          }
        } else {
          if (role == Role.ROW) {
            if (structure != StructureOfDataItem.STRUCTURE_MEASURE) {
              measureOnlyOnRow = false;
            }
            // manyRows is tested before checkCntr is incremented, so it turns true at the third
            // row item, while manyColumns turns true at the second column item.
            if (checkCntr > 1) {
              manyRows = true;
            }

            checkCntr++;
          }
        }

        // A single non-measure column item is enough to clear onlyMeasuresOnColumn for the rest of
        // the statement.
        if (structure != StructureOfDataItem.STRUCTURE_MEASURE &&
                role == Role.COLUMN) {
            onlyMeasuresOnColumn = false;
        }

        // A fraction of total can switch an axis to ALLTOTAL and set the matching flag, so the
        // total members it needs are generated; buildSELECTClause sets the types back at its end.
        if (exp instanceof FractionOfTotalExpression) {
          // determine if the denominator is on the row
          FractionOfTotalExpression fExp = (FractionOfTotalExpression) exp;
          DataItem di = fExp.getDenominator();
          // A null role sends the item to the else branch, which examines both axes.
          Role denominatorRole = model.getResultItemRole(di);

          /** When the denominator has no role, totaling is turned on for both rows and columns
           */

          if (denominatorRole != null) {
            // The chain stops at the first match: a denominator on ROW with row type TOTAL_NONE
            // sets only the row flag even if the column is also TOTAL_NONE, and the SUBTOTAL cases
            // also require the denominator to be prevDataItem.
            if(denominatorRole.equals(Role.ROW) && (totalType1.equalsIgnoreCase("TOTAL_NONE"))) {
              isFractionalTotalExpressionTurnOnTotalingRow = true;
              model.setTotalType("ALLTOTAL", Role.ROW);
            }else
            if(denominatorRole.equals(Role.COLUMN) && (totalType.equalsIgnoreCase("TOTAL_NONE"))) {
              isFractionalTotalExpressionTurnOnTotalingColumn = true;
              model.setTotalType("ALLTOTAL", Role.COLUMN);
            }else
            if((denominatorRole.equals(Role.ROW)) && (totalType1.equalsIgnoreCase("SUBTOTAL")) && di.equals(prevDataItem)) {
              isFractionalTotalExpressionTurnOnTotalingRowSub  = true;
              model.setTotalType("ALLTOTAL", Role.ROW);
            } else
            if((denominatorRole.equals(Role.COLUMN)) && (totalType.equalsIgnoreCase("SUBTOTAL")) && di.equals(prevDataItem))  {
              isFractionalTotalExpressionTurnOnTotalingColumnSub = true;
              model.setTotalType("ALLTOTAL", Role.COLUMN);
            }

          } else {
            // Read from the model rather than the saved values, so a second fraction item sees the
            // ALLTOTAL set by the first one and raises no flag again.
            String totalRowType = model.getTotalType(Role.ROW);
            String totalColumnType = model.getTotalType(Role.COLUMN);

            if(totalRowType.equalsIgnoreCase("TOTAL_NONE") || totalRowType == null || totalRowType.length() == 0) {
              model.setTotalType("ALLTOTAL", Role.ROW);
              isFractionalTotalExpressionTurnOnTotalingRow = true;
            }

            if(totalColumnType.equalsIgnoreCase("TOTAL_NONE")  || totalColumnType == null || totalColumnType.length() == 0) {
              model.setTotalType("ALLTOTAL", Role.COLUMN);
              isFractionalTotalExpressionTurnOnTotalingColumn = true;
            }

            // A SUBTOTAL axis also becomes ALLTOTAL here, flagged as Sub so that buildSELECTClause
            // puts SUBTOTAL back.
            if (totalRowType.equalsIgnoreCase("SUBTOTAL")) {
              isFractionalTotalExpressionTurnOnTotalingRowSub  = true;
              model.setTotalType("ALLTOTAL", Role.ROW);
            }

            if (totalColumnType.equalsIgnoreCase("SUBTOTAL")) {
              isFractionalTotalExpressionTurnOnTotalingColumnSub  = true;
              model.setTotalType("ALLTOTAL", Role.COLUMN);
            }
          }
        }
      }

      /**
       * If a fractional total expression is used with a total that
       * is not used in the query, then we remove from the query all together
       */
      List removefractionTotal = eliminateInvalidFractionTotals(bqItems);
      if (removefractionTotal != null) {
        j = removefractionTotal.iterator();
      }

      /**
       * Determine if we just have one measure totaled the row
       */
      if (checkCntr < 3 && numberOfMeasures == 1 && roleInMeasure == Role.ROW) {
        oneMeasureTotaledRow = true;
      }

      /**
       * Determine if the row has all measures
       */
      if (measureOnlyOnRow == true && roleInMeasure == Role.ROW) {
        onlyMeasuresOnRow = true;
      }

      /**
       * Prevent a measure from being built when not used in a query
       */
      Map usedMeasures = new LinkedHashMap();
      List usedCalculatedMeasures = new ArrayList();
      Iterator itrL1 = bqItems.iterator();
      // A calculated measure of the business model (string, constant, fraction or resource-aware
      // expression) whose label matches no result item, compared case-insensitively, is declared
      // here only when a row or column step refers to it by label, so the step text can name
      // [Measures].[&1<label>]. Calculated measures that no step uses stay out of the statement.
      while (i.hasNext()) {
        Object obbi = i.next();
        if (obbi instanceof DataItem) {
          DataItem aMeasure = (DataItem) obbi;
          boolean usedMeasure = false;
          while (itrL1.hasNext()) {
            Object obb = itrL1.next();
            if (obb instanceof DataItem) {
              DataItem anItem = (DataItem) obb;
              if (aMeasure.getLabel().equalsIgnoreCase(anItem.getLabel())) {
                usedMeasure = true; //measure is used in the query
                break;
              }
            }
          }
          // itrL1 is recreated after each search because the inner loop may have stopped early
          // with break.
          itrL1 = bqItems.iterator();

          if (!usedMeasure) {
            ExpressionInterface aUnUsedMeasure = aMeasure.getExpression();
            StructureOfDataItem structure = aMeasure.getStructure();
            // only calculated measures are considered
            if ((aUnUsedMeasure instanceof StringExpression ||
                    aUnUsedMeasure instanceof ConstantExpression ||
                    aUnUsedMeasure instanceof FractionOfTotalExpression ||
                    aUnUsedMeasure instanceof ResourceAwareStringExpression) &&
                    (structure == StructureOfDataItem.STRUCTURE_MEASURE) &&
                    !usedCalculatedMeasures.contains(aMeasure)) {

              String utLabel = aMeasure.getLabel();
              List rowSteps = model.getSteps(Role.ROW);
              // find out whether the measure is used on the query steps
              boolean foundInSteps = false;
              Iterator rseps = rowSteps.iterator();
              //check steps on rows
              while (rseps.hasNext()) {
                BaseFilter bf  = (BaseFilter) rseps.next();
                List rstepItems = bf.getResources(dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass, 65535);
                Iterator rstepI = rstepItems.iterator();
                while (rstepI.hasNext()) {
                  Object ro = rstepI.next();
                  if (ro instanceof DataItem) {
                    DataItem irs = (DataItem) ro;
                    if (irs.getLabel().equalsIgnoreCase(utLabel)) {
                      foundInSteps = true;
                    }
                  }
                }
              }
              //check steps on column
              if(foundInSteps == false) {
                List colSteps = model.getSteps(Role.COLUMN);
                rseps = colSteps.iterator();
                  // The labelled break leaves both column loops at the first match; the row loop
                  // above keeps scanning after a match, which gives the same result.
                  cLoop:while (rseps.hasNext()) {
                    BaseFilter bf  = (BaseFilter) rseps.next();
                    List cstepItems = bf.getResources(dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass, 65535);
                    Iterator cstepI = cstepItems.iterator();
                    while (cstepI.hasNext()) {
                      Object co = cstepI.next();
                      if (co instanceof DataItem) {
                        DataItem ics = (DataItem) co;
                        if (ics.getLabel().equalsIgnoreCase(utLabel)) {
                          foundInSteps = true;
                          break cLoop;
                        }
                      }
                    }
                  }
                }

              if (foundInSteps == true) {
                // create the unused measure and add it to the query
                // since it is used on a step
                with.append(" MEMBER ");
                // The name always uses prefix "&1"; a quote in the label is doubled, so "Men's" is
                // written as "Men''s".
                with.append("[Measures].[&1");
                String replacer = replaceQuoteWithDoubleQuote(utLabel);
                if (replacer == null) {
                  replacer = utLabel;
                }
                with.append(replacer);
                with.append("] ");
                usedCalculatedMeasures.add(aMeasure);
                with.append(" AS '");
                // Built through buildCoreExpressionWithMetaI, so a fraction measure here yields
                // the placeholder text and is added to totalPercentTemp.
                with.append(buildCoreExpressionWithMetaI(aMeasure, metaI, totalPercentTemp));
                with.append(" '");
              }
            }
          }
        }
        itrL1 = bqItems.iterator();
      }

      // Declaring pass: each item yields a name in sb and, except for pure fractions, a " MEMBER"
      // or " SET" definition appended to with.
      while (j.hasNext()) {
        boolean isMember = false;
        DataItem dataItem = (DataItem) j.next();
        ExpressionInterface exp = dataItem.getExpression();
        String dataItemLabel = dataItem.getLabel();
        String pcount = "1";

        String prefixCount = (String) prefixMap.get(dataItemLabel.toLowerCase());
        Integer correctPrefixIntValue = new Integer(prefixCount);

        //Determine if duplicates and if we need to add a prefix to label
        if (correctPrefixIntValue.intValue() > 1) {
          // Looks for the smallest n whose lower-cased "label+n" is not yet taken. Example:
          // "Sales" twice with stored count "2": the first finds "sales1" free and gets pcount
          // "1", the second finds "sales1" taken and "sales2" free and gets "2". Items whose
          // stored count is "1" keep pcount "1".
          int valuePrefix = 1;
          boolean foundMatch = false;
          String searchStr = dataItemLabel + valuePrefix;
          foundMatch = usedMeasures.containsKey(searchStr.toLowerCase());
          while (foundMatch) {
            valuePrefix++;
            searchStr = dataItemLabel + valuePrefix;
            foundMatch = usedMeasures.containsKey(searchStr.toLowerCase());
          }

          String usedPrefix = valuePrefix + "";
          usedMeasures.put(searchStr.toLowerCase(), usedPrefix);
          pcount = "" + valuePrefix;
        }

        // sb collects the declared name of this item; the name goes into resultItemMap and is
        // reused by SELECT and WHERE.
        StringBuffer sb = new StringBuffer();

        //Get the role and structure of the Result item
        Role role = model.getResultItemRole(dataItem);
        StructureOfDataItem structure = dataItem.getStructure();

        // Only hierarchy items contribute member properties; items with a role other than COLUMN,
        // including null and background, go to the row lists.
        if (structure == StructureOfDataItem.STRUCTURE_HIERARCHY) {
          // gather properties for MDX member
          List properties = dataItem.getMemberProperties();
          if (properties.size() > 0) {
            if (role == Role.COLUMN) { // column position set the columns
              columnProperty.add(properties);
              columnRelativeProperty.add(dataItem.getLabel());
            } else {
              rowProperty.add(properties);
              rowRelativeProperty.add(dataItem.getLabel());
            }
          }
        }

        //if STRUCTURE_MEASURE, format to meet MDX requirements
        if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
          // a fractional total expression is not declared as a member here
          if (!(exp instanceof FractionOfTotalExpression)) {
             with.append(" MEMBER ");
          }
          // Measure names take the form "[Measures].[&" + pcount + label + "]", such as
          // "[Measures].[&2Sales]"; the "&" and pcount are appended after this branch.
          sb.append("[Measures].[");

          // The set header is written once, at the first measure; every entry ends with ", ", and
          // the last two characters are later replaced by "}' ".
          if (mutlipleMeasureSet == false) {
            mutlipleMeasureSet = true;
            multipleMeasures.append(" SET [MultipleMeasures] AS '{");
          }

          multipleMeasures.append("[Measures].[");
          multipleMeasures.append("&");
          multipleMeasures.append(pcount);
          // Quotes are doubled in the set text because the SET body sits inside single quotes; a
          // label without quotes is used as given.
          String replacerMul = replaceQuoteWithDoubleQuote(dataItemLabel);
          String MulLabel = dataItemLabel;
          if (replacerMul != null) {
            MulLabel = replacerMul;

          }
          multipleMeasures.append(MulLabel);
          multipleMeasures.append("], ");
          msCount++;

          // Measures on the row or column take part in totaling below; a fractional flag can
          // extend this to other items, subject to the role checks.
          if (role == Role.COLUMN) {
            isMember = true;

          } else if (role == Role.ROW) {
            isMember = true;

          }

        } else if (model.getResultItemRole(dataItem) == Role.BACKGROUND) {
          // Background is background filters and is NOT a SET
          with.append(" MEMBER ");
          // Background items are declared as a MEMBER of their dimension,
          // "[<dimension>].[&n<label>]", whose body later becomes a single member or an AGGREGATE
          // of the filtered set.
          sb.append("[");
          sb.append(BusinessQueryOLAPUtil.getDimensionName(model, dataItem));
          sb.append("].");
          sb.append("[&");
          sb.append(pcount);
        } else {
          //if STRUCTURE_SUBSET, STRUCTURE_LEVEL, STRUCTURE_MEMBER

          //append SET
          with.append(" SET ");

          //append [&<label>]
          sb.append("[&");
          // Sets are named "[&" + pcount + label + "]", such as "[&1Region]".
          sb.append(pcount);
          isMember = true;

          // Incremented before totals are worked out, so the first row set sees memberCtRow 1 and
          // the second sees 2.
          if (role == Role.COLUMN) {
            memberCtColumn++;
          } else {
            if (role == Role.ROW) {
              memberCtRow++;
            }
          }
        }

        if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
          sb.append("&");
          sb.append(pcount);
        }

        sb.append(dataItemLabel);
        sb.append("]");
        // Stays null unless the item takes part in totaling.
        String tempTotalType = null;

        //Build the expression
        if (isFractionalTotalExpressionTurnOnTotalingRow) {
          // A fractional flag forces isMember for every item, but the role checks right after
          // still clear it for null, HIDDEN, BACKGROUND and PAGE roles.
          isMember = true;
        }
        if (isFractionalTotalExpressionTurnOnTotalingColumn) {
          isMember = true;
        }

       if (role == null) {
          isMember = false;
        } else
       if (role == Role.HIDDEN) {
          isMember = false;
        } else
       if (role == Role.BACKGROUND) {
          isMember = false;
        } else
       if (role == Role.PAGE) {
          isMember = false;
        }

        // Every measure's name is kept for totaling, whatever its role.
        if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
          measuresTotalingList.add(sb.toString());
        }

        String totalSet = null;
        if (isMember == true) {
         // determine if we have SUBTOTALS or GRANDTOTALS considered
          tempTotalType = model.getTotalType(role);
          // A type of TOTAL_NONE, in any case, or an empty type means no totals for this item.
          if (!tempTotalType.equalsIgnoreCase("TOTAL_NONE") && tempTotalType != null &&
                  tempTotalType.length() != 0) {
            String currentMemberRange = sb.toString();
            String grandString = "&T";
            String subString = "&S";
            // SUBTOTAL uses "&S" followed by the model's total label, any other type "&T".
            // ALLTOTAL on the second or later set of an axis switches to "&S" plus the SUBTOTAL
            // label with allTotalsLabel "&T"; GRANDTOTAL there uses bare "&S" and "&T", except on
            // rows when oneMeasureTotaledRow is set. Example: row type ALLTOTAL with Region then
            // City gives Region "&T<label>" for both labels, City "&S<subtotal label>" and "&T".
            String grandStringLabel;
            if (tempTotalType.equals("SUBTOTAL")){
              grandStringLabel = subString + model.getTotalLabel(role, tempTotalType);
            } else {
              grandStringLabel = grandString + model.getTotalLabel(role, tempTotalType);
            }
            String allTotalsLabel = grandStringLabel;

            if (tempTotalType.equals("ALLTOTAL")) {
              // with several dimensions on the axis the dimensions get sub totals
              if (role == Role.ROW) {
                if (memberCtRow > 1) {
                  grandStringLabel = subString + model.getTotalLabel(role, "SUBTOTAL");
                  allTotalsLabel   = "&T";
                }
              } else {
                if (role == Role.COLUMN) {
                  if (memberCtColumn > 1) {
                    grandStringLabel = subString + model.getTotalLabel(role, "SUBTOTAL");
                    allTotalsLabel   = "&T";
                  }
                }
              }
            } else {
                if (role == Role.COLUMN) {
                  if (tempTotalType.equals("GRANDTOTAL")) {
                    if (memberCtColumn > 1) {
                      grandStringLabel = "&S";
                      allTotalsLabel   = "&T";
                    }
                  }
                } else {
                  if (tempTotalType.equals("GRANDTOTAL")) {
                     if (memberCtRow > 1) {
                      if (oneMeasureTotaledRow == false) {
                        grandStringLabel = "&S";
                        allTotalsLabel = "&T";
                      }
                    }
                  }
                }
            }

            // A new BusinessQueryTotal is made for each totaled item; the field keeps only the
            // last one, which buildSELECTClause uses for both axes.
            totalQuery = new BusinessQueryTotal(dataItem, tempTotalType, grandStringLabel, currentMemberRange);
            totalQuery.setGrandTotalLabelForAllTotals(allTotalsLabel); // to be used for ALLTOTALS grand dimensions and dimensions
            totalSet = totalQuery.getTotalMember();
            String alltotalsMember = totalQuery.getTotalGrandForALLTotalMember();
            String alltotalsSet = totalQuery.generateWITHGrandALLMDXMember();
            String alltotalSelect = totalQuery.generateWITHMDXMember();
            int totalCtCheck = 0;

            // For the first column set (memberCtColumn 1) a SUBTOTAL produces no total entries
            // unless the item is a measure; the row branch applies the same rule.
            if (role == Role.COLUMN) {
              totalCtCheck = memberCtColumn;
              if (tempTotalType.equals("SUBTOTAL") && memberCtColumn == 1){
                if (structure != StructureOfDataItem.STRUCTURE_MEASURE) {
                    totalSet = null;
                }
              }
              if (totalSet != null) {
                columnTotalList.add(totalSet);
                columnTotalNameList.add(currentMemberRange);
                columnTotalLabelList.add(dataItem.getLabel());
                columnTotalSelectList.add(alltotalSelect);
                columnGrandALLMemberNameList.add(alltotalsMember);
                columnMDXGrandALLMembersList.add(alltotalsSet);
              }
            } else
            if (role == Role.ROW){
              totalCtCheck = memberCtRow;
              if (tempTotalType.equals("SUBTOTAL") && memberCtRow == 1) {
                if (structure != StructureOfDataItem.STRUCTURE_MEASURE) {
                  totalSet = null;
                }
              }
              if (totalSet != null) {
                // Row measures are left out of the row total lists even when they produced a total
                // member.
                if (structure != StructureOfDataItem.STRUCTURE_MEASURE){ // cannot apply subtotal for measure this way
                  rowTotalList.add(totalSet);
                  rowTotalNameList.add(currentMemberRange);
                  rowTotalLabelList.add(dataItem.getLabel());
                  rowTotalSelectList.add(alltotalSelect);
                  rowGrandALLMemberNameList.add(alltotalsMember);
                  rowMDXGrandALLMembersList.add(alltotalsSet);
                }
              }
            }

            // Only GRANDTOTAL reaches the list updates: ALLTOTAL fails the outer test, and
            // SUBTOTAL can pass it when totalCtCheck is 0 or 1 but fails the inner one.
            // totalCtCheck stays 0 for roles other than ROW and COLUMN.
            if (!tempTotalType.equals("ALLTOTAL") && (!tempTotalType.equals("SUBTOTAL") || totalCtCheck <= 1)) {
              if (tempTotalType.equals("GRANDTOTAL")) {
                // a grand total for a row with two items and one totaled measure is not collected
                String gtotal = totalSet;
                if (role == Role.ROW) {
                  // With exactly two row items and oneMeasureTotaledRow set, the row grand total
                  // is dropped and neither row grand list gets an entry.
                  if (checkCntr == 2 && oneMeasureTotaledRow) {
                   if (gtotal != null) {
                      gtotal = null;
                   }
                  } else {
                    if (gtotal != null) {
                      grandTotalDimensionRowList.add(gtotal);
                    }
                    if (structure != StructureOfDataItem.STRUCTURE_MEASURE) {
                      grandNameDimensionRowList.add(dataItem);
                      }
                  }
                } else {
                  if (role == Role.COLUMN) {
                    if (gtotal != null) {
                      grandTotalDimensionColumnList.add(gtotal);
                    }
                    if (structure != StructureOfDataItem.STRUCTURE_MEASURE) {
                      grandNameDimensionColumnList.add(dataItem);
                    }
                  }
                }
              }
            }
          }
        }

        // Recorded before the expression is built, so the map also holds the names of fraction
        // items that the continue below skips.
        resultItemMap.put(dataItem, sb.toString());
        // Core expression text: unique-name members for dimensions, hierarchies, levels and
        // measures, "( ... )" around calculated text, or the placeholder "##Fraction##Total" for a
        // fraction item.
        String dimensionText = buildCoreExpressionWithMetaI(dataItem, metaI,totalPercentTemp);
        // Calculated text that starts with the placeholder gets its first placeholder replaced by
        // the name of the last fraction item in totalPercentTemp and is treated as a measure from
        // here on. Example: "( ##Fraction##Total * 100 )" with the last fraction item labelled
        // Share becomes "( [Measures].[&1Share] * 100 )".
        if (dimensionText.startsWith("( ##Fraction##Total") && totalPercentTemp.size() > 0) {
          if (exp instanceof ResourceAwareStringExpression) {
            int fTp = totalPercentTemp.size() - 1;
            // replace the fraction of total placeholder with the last fraction measure
            StringBuffer sbfract = new StringBuffer();
            sbfract.append("[Measures].[&1");
            sbfract.append(totalPercentTemp.get(fTp).toString());
            sbfract.append("]");
            structure = StructureOfDataItem.STRUCTURE_MEASURE;
            Pattern fractionPattern = Pattern.compile("##Fraction##Total");
            StringBuffer fractionBuffer = new StringBuffer();
            Matcher fractionMatcher = fractionPattern.matcher(dimensionText);
            if (fractionMatcher.find()) {
              fractionMatcher.appendReplacement(fractionBuffer, sbfract.toString());
            }
            fractionMatcher.appendTail(fractionBuffer);
            dimensionText = fractionBuffer.toString();
          }
        }

        // collect the expressions used with the currentmember function
        int begDot = dimensionText.indexOf(".");
        // Non-measure row and column items feed the current-member lists; items with other roles
        // or no role feed neither.
        if (role == Role.COLUMN && structure != StructureOfDataItem.STRUCTURE_MEASURE){
          if (begDot > -1) {
            String workStrin = dimensionText.substring(0,dimensionText.indexOf("."));
            columnCurrentMemberList.add(workStrin);
          } else {
            columnCurrentMemberList.add(dimensionText);
          }
        } else {
          if (role == Role.ROW && structure != StructureOfDataItem.STRUCTURE_MEASURE){
          if (begDot > -1) {
            String workStrin = dimensionText.substring(0,dimensionText.indexOf("."));
            rowCurrentMemberList.add(workStrin);
          } else {
            rowCurrentMemberList.add(dimensionText);
          }
        }
      }

        if (isMember == true) {
          tempTotalType = model.getTotalType(role);
          if (!tempTotalType.equalsIgnoreCase("TOTAL_NONE") && tempTotalType != null &&
                  tempTotalType.length() != 0) {
            // For totaled items that produced a total member, the text before the first dot is
            // also recorded in the axis's total current-member list.
            String sLine = totalQuery.getTotalMember();
            if (role == Role.COLUMN) {
              if (sLine != null && totalSet != null) {
                String tempStr = dimensionText.substring(0,dimensionText.indexOf("."));
                columnTotalCurrentMemberList.add(tempStr);
              }
            } else
            if (role == Role.ROW) {
              if (sLine != null && totalSet != null) {
                String tempStr = dimensionText.substring(0,dimensionText.indexOf("."));
                rowTotalCurrentMemberList.add(tempStr);
              }
            }
          }
        }

        // A pure fraction item, whose text is exactly the placeholder, is not written here: the
        // head " MEMBER <name> AS '" goes to noMeasureList and the body with closing quote and
        // optional FORMAT_STRING to noMeasureORList at the same index, for FractionTotalExpression
        // to join.
        if (dimensionText.equals("##Fraction##Total")) {
          // a fraction of total is collected and built by FractionTotalExpression
          StringBuffer workingBuffer = new StringBuffer();
          StringBuffer asBuffer = new StringBuffer();
          workingBuffer.append(" MEMBER ");
          workingBuffer.append(sb.toString());
          workingBuffer.append(" AS '");
          noMeasureList.add(workingBuffer.toString());
          // The body passes through the same filter, step and sort rewrites as a normal item,
          // starting from the placeholder.
          String di = addFilterItemToDataItem(dataItem, "##Fraction##Total");
          List lim = dataItem.getSteps();
          if( lim != null && lim.size() > 0) {
            StepManager smg = new StepManager(dataItem);
            di = smg.generateMDX(model, di);
          }
          asBuffer.append(DataItemSort.generateMDX(di, dataItem, model));
          asBuffer.append("'");
          String fmt = dataItem.getFormat();
          if ((fmt != null) && (fmt.length() > 0)) {
            asBuffer.append(", FORMAT_STRING=\"");
            asBuffer.append(fmt);
            asBuffer.append("\"");
          }
          noMeasureORList.add(asBuffer.toString());
          continue;
        }

        with.append(sb.toString());
        with.append(" AS '");
        // The core expression is rewritten in a fixed order: effective filters on this item, then
        // the item's own steps through StepManager, then sorting through DataItemSort; quotes are
        // doubled last because the result goes between single quotes.
        String di = addFilterItemToDataItem(dataItem, dimensionText);
        List lim = dataItem.getSteps();
        if( lim != null && lim.size() > 0) {
          StepManager smg = new StepManager(dataItem);
          di = smg.generateMDX(model, di);
        }

        di = DataItemSort.generateMDX(di, dataItem, model);
        String replacer = replaceQuoteWithDoubleQuote(di);
        if (replacer != null) {
          di = replacer;
        }
        // Background non-measure items become a single member or an AGGREGATE. A member filter
        // step that yields exactly one member and is not negated leaves notSingle false, so
        // "{[Geo].[East]}" is written as "[Geo].[East]"; anything else, including an item without
        // steps, is written as "AGGREGATE(<set>)".
        if (structure != StructureOfDataItem.STRUCTURE_MEASURE &&
                   role == Role.BACKGROUND) {
          boolean notSingle = true;
          if (dataItem.getSteps().size() > 0) {
            // a single member that is not negated does not need the AGGREGATE function
            StepInterface nextStep = dataItem.getStep(-999);
            if (nextStep instanceof DataItemMemberFilter) {
              DataItemMemberFilter dmf = (DataItemMemberFilter) nextStep;
              boolean doesItNeedAggregateFunction = true;
              // The member count comes from the selection's metadata service rather than from the
              // step object.
              List test1 = IQDataServicesFactory.newService(model.getMetadataService()).getMembers(dataItem, -999);
              if (test1.size() == 1) {
                doesItNeedAggregateFunction = false;
              }
              if (dmf.isNegated()){
               doesItNeedAggregateFunction = true;
              }
                notSingle = doesItNeedAggregateFunction;
              }
          }

          // a single member is used without its braces, otherwise the set is aggregated
          if (notSingle == false) {
             if (di.startsWith("{")) {
              di = di.substring(1);
            }
            if (di.endsWith("}")) {
               di = di.substring(0,di.length()-1);
            }
            with.append(di);
          } else {
            with.append("AGGREGATE(");
            with.append(di);
            with.append(")");
          }
        } else {
          with.append(di);
        }

        with.append("'");
        // A null or empty format adds nothing; otherwise ", FORMAT_STRING=\"<fmt>\"" follows the
        // closing quote of the definition.
        String fmt = dataItem.getFormat();
        if ((fmt != null) && (fmt.length() > 0)) {
          with.append(", FORMAT_STRING=\"");
          with.append(fmt);
          with.append("\"");
        }
      }

      // Appends SET and AGGREGATE member declarations for orphaned filters and fills
      // sliceWhereList, setting slicerWhereOn when a filter went to that list.
      String slicerString = addFiltersWithoutResultItems(bqItems);

      // check whether the slicer statement is still usable
      DataItem tStrucuredItem = null;
      // Any result item with role BACKGROUND turns slicerWhereOn off.
      if (slicerWhereOn) {
        int mOnly = 1;
        Iterator sliceit = model.getResultItems().iterator();
        DataItem nextMStrucuredItem = null;
        int structCount = 0;
        while (sliceit.hasNext()) {
          DataItem dataItemTemp = (DataItem) sliceit.next();

          Role role = model.getResultItemRole(dataItemTemp);
          structCount++;

          if (role == Role.BACKGROUND) {
            // has other items in slicer statement so can't apply single slicer statement
            if (mOnly != 0) {
              slicerWhereOn = false;
            } else {
              StructureOfDataItem structure = dataItemTemp.getStructure();
              if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
                if (role == null && structCount == 1) {
                  nextMStrucuredItem = dataItemTemp;
                }
              } else {
                nextMStrucuredItem = null;
              }
            }
          }
        }

        if (nextMStrucuredItem != null) {
          if (mOnly != 0) {
            slicerWhereOn = false;
          }
        }

        // find the first filter data item that is not a result item
        Iterator efit = model.getEffectiveFilters().iterator();
        // The slicer stays on only when some effective filter has an orphaned data item; the
        // search stops at the first one found.
        while (efit.hasNext()) {
          FilterItem filter = (FilterItem) efit.next();
          tStrucuredItem = getOrphanedFilterDataItem(bqItems, filter);
          if (tStrucuredItem != null) {
            break;
          }
        }

      }

      // no orphaned filter data item, so turn the slicer off
      if (tStrucuredItem == null) {
        slicerWhereOn = false;
      }

      if (slicerString.length() != 0) {
        with.append(slicerString);
      }

      // Fraction-of-total members are built only after every item was declared, from
      // totalPercentTemp, the column and row total lists and the split member parts gathered
      // above.
      if (totalPercentTemp.size() > 0) {
        FractionTotalExpression fractionTotal = new FractionTotalExpression(model, totalPercentTemp, columnTotalList,
                rowTotalList, noMeasureList, noMeasureORList);
        String fractionText = fractionTotal.getFractionTotalExpression();
        if (fractionText.length() > 0) {
          with.append(fractionText);
        }
      }

      //Add this block of code when we have muliple measures on one axis
      if (mutlipleMeasureSet == true && msCount > 1) {
        // With a single measure the set is not written and isMultipleMeasures stays false, so
        // SELECT uses the measure's own name. A written set looks like " SET [MultipleMeasures] AS
        // '{[Measures].[&1Sales], [Measures].[&1Cost]}' ".
        isMultipleMeasures = true;
        multipleMeasures.replace(multipleMeasures.length() - 2,
                multipleMeasures.length(), "}' ");
        with.append(" ");
        with.append(multipleMeasures.toString());
      }

      return with.toString();

    } catch (Exception x) {
      Logger.error(x.getLocalizedMessage(), this, x);
      throw new GenerationException(x, x.getMessage());
    }
  }

  /**
   * Method will eliminate invalid fractional total calculations
   * Fractional calculations with a denominator that is not on the rows or columns
   * @param bqIt  a list of business query items
   * @return List the business query items without the invalid fractional total expressions, or null
   */
  protected List eliminateInvalidFractionTotals(List bqIt) {
    // Removes in place the fraction items whose denominator type is 2 while numberOfColumns is 0,
    // or 3 while numberOfRows is 0. It then counts the remaining fractions per denominator axis
    // and may turn a total type raised by buildWITHClause back to TOTAL_NONE. It runs from both
    // buildWITHClause and buildSELECTClause on the selection's result list, and returns that same
    // list or null when a denominator role cannot be read.
    int nr = bqIt.size() - 1;
    boolean badRow = false;
    boolean badColumn = false;
    int i = 0;
    // Example: items [A, F, B] with F of type 2 and numberOfColumns 0: F is removed, nr drops from
    // 2 to 1 and i steps back, so after the increment B, now at index 1, is examined next.
    while (i <= nr && i <= bqIt.size()) {
      DataItem dataItemTemp = (DataItem) bqIt.get(i);
      ExpressionInterface exp = dataItemTemp.getExpression();

      if (exp instanceof FractionOfTotalExpression) {
        FractionOfTotalExpression fract = (FractionOfTotalExpression) exp;
        if (fract.getDenominatorType() == 2) {
            if (numberOfColumns == 0) {
              bqIt.remove(i);
              badColumn = true;
              nr--;
              i--;
            }
        } else
        if (fract.getDenominatorType() == 3){
          if (numberOfRows == 0)  {
            bqIt.remove(i);
            badRow = true;
            nr--;
            i--;
          }
        }
      }
      i++;
    }


    // count the remaining fractional totals per axis
    i = 0;
    int lr = bqIt.size() - 1; // items left in the list
    int rowSetTotal = 0;
    int columnSetTotal = 0;

    try {
      while (i <= lr) {
        DataItem dataItemTemp = (DataItem) bqIt.get(i);
        ExpressionInterface exp = dataItemTemp.getExpression();

        if (exp instanceof FractionOfTotalExpression) {
          FractionOfTotalExpression fract = (FractionOfTotalExpression) exp;
          DataItem denomin = fract.getDenominator();
          // A fraction without a denominator counts toward both axes.
          if (denomin == null) {
            rowSetTotal++;
            columnSetTotal++;
          }  else {
            Role denomRole = model.getResultItemRole(denomin);
            if(Role.ROW.equals(denomRole)) {
              rowSetTotal++;
            } else {
              if(Role.COLUMN.equals(denomRole)) {
                columnSetTotal++;
              }
            }
          }
        }
        i++;
      }

      // Row totaling raised by a fraction is undone only when no remaining fraction divides by a
      // column item and some fraction was removed for lack of columns; the column case mirrors
      // this with rows.
      if (isFractionalTotalExpressionTurnOnTotalingRow && columnSetTotal == 0) {
        if (badColumn == true){
          model.setTotalType("TOTAL_NONE", Role.ROW);
          isFractionalTotalExpressionTurnOnTotalingRow = false;
        }
      }

      if (isFractionalTotalExpressionTurnOnTotalingColumn && rowSetTotal == 0) {
        if (badRow == true) {
          model.setTotalType("TOTAL_NONE", Role.COLUMN);
          isFractionalTotalExpressionTurnOnTotalingColumn = false;
        }
      }
    } catch (MetadataException mde) {
      // Removals made before the failure stay in the list.
      return null;
    }

    return bqIt;

  }

  /**
   * Build the SELECT clause in the generated MDX, together with the column, row and
   * sorted SET statements placed before it, and the PAGES axis.
   *
   * @return select clause in the generated MDX
   * @throws com.ralnoro.iquery.generation2.GenerationException
   */
  protected String buildSELECTClause()
          throws GenerationException {
    // Sorts result items into column, row, page and background lists, builds the column set from
    // nested CROSSJOINs and wraps it with steps into SET [&&COL&] plus optional total and sort
    // SETs, then does the same for rows with [&&ROW&]. It writes SELECT with the axis labels,
    // dimension properties and an optional PAGES axis, and finally restores total types changed
    // for fractions. Exceptions are wrapped in GenerationException without a message.
    try {
      String totalTypeColumn = model.getTotalType(Role.COLUMN);
      StringBuffer columnMeasureSB = new StringBuffer();
      StringBuffer rowMeasureSB = new StringBuffer();

      // When true, both axes get NON EMPTY and a single column item is not wrapped in the extra
      // "(".
      boolean excludeEmptyData = model.getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA);

      StringBuffer select = new StringBuffer();

      List allItems = model.getResultItems();
      List rowItems = new ArrayList();
      List columnItems = new ArrayList();
      List pageItems = new ArrayList();
      List backGroundItems = new ArrayList();
      String columnSumMemberLabel = null;
      StringBuffer colSetSB = new StringBuffer();
      String rowSumMemberLabel = null;
      StringBuffer rowSetSB = new StringBuffer();

      Iterator i = allItems.iterator();

      List removefractionTotal = eliminateInvalidFractionTotals(allItems);
      if (removefractionTotal != null) {
        i = removefractionTotal.iterator();
      }

      // With several measures only the first is placed on an axis list, since [MultipleMeasures]
      // stands for all of them; firstRole is reset after every item.
      boolean firstRole = true;
      int multiMCount = 0;
      int columnMemberCount = 0;
      int rowMemberCount = 0;
      boolean onlyMeasureColumn = false;

      /**
       * Place query items into select column or row
       */
      while (i.hasNext()) {
        DataItem dataItem = (DataItem) i.next();
        StructureOfDataItem structure = dataItem.getStructure();

        if (structure == StructureOfDataItem.STRUCTURE_MEASURE && isMultipleMeasures) {
          if (multiMCount > 0) {
            firstRole = false;
          }
          multiMCount++;
        }

        Role role = model.getResultItemRole(dataItem);

        // onlyMeasureColumn becomes true when the first column item or the first row item is a
        // measure; it is passed to both totaling calls.
        if (role == Role.COLUMN){
          columnMemberCount++;
          if (columnMemberCount == 1 && structure == StructureOfDataItem.STRUCTURE_MEASURE){
             onlyMeasureColumn = true;
          }
        }

        if (role == Role.ROW) {
          rowMemberCount++;
          if (rowMemberCount == 1 && structure == StructureOfDataItem.STRUCTURE_MEASURE) {
            onlyMeasureColumn = true;
          }
          if (firstRole == true) {
            rowItems.add(dataItem);
          }
        } else {
          if (role == Role.COLUMN) {
            if (firstRole == true) {
              columnItems.add(dataItem);
            }
          } else {
            if (role == Role.PAGE) {
              pageItems.add(dataItem);
            } else {
              if (role == Role.BACKGROUND) {
                backGroundItems.add(dataItem);
              } else {
                // Items without a role that are not measures are placed on the column axis.
                if (role == null && structure != StructureOfDataItem.STRUCTURE_MEASURE) {
                  columnItems.add(dataItem);
                }
              }
            }
          }
        }
        firstRole = true;
      }

      int ritemSet = rowItems.size();

      // rollup and total a column set
      StringBuffer columnOutOnLY = new StringBuffer();
      Iterator columnItemsIter = columnItems.iterator();
      int columnSetParens = 0;
      // A single column item is wrapped as "({[&1Region]})" unless empty data is excluded.
      if (columnItems.size() == 1 && !excludeEmptyData) {
        columnOutOnLY.append("(");
        columnSetParens++;
      }

      BusinessQueryActionType sortOrderType = model.getSortDirection(Role.COLUMN);
      int itemC = 0;
      int columnDimensionCount = 0;
      int itemSet = columnItems.size();
      // Every item but the last normally opens "CROSSJOIN(", so the items nest into one set.
      // Example with Region and Year and TOTAL_NONE: "CROSSJOIN({[&1Region]},{[&1Year]})".
      while (columnItemsIter.hasNext()) {
        DataItem nextDataItem = (DataItem) columnItemsIter.next();
        StructureOfDataItem structure = nextDataItem.getStructure();
        if (structure != StructureOfDataItem.STRUCTURE_MEASURE) {
          columnDimensionCount++;
        }
        itemC++;
        boolean gtotalAtSingleHierarchicalLevel = true;
        if (columnItemsIter.hasNext()) {
          // With totals on, no CROSSJOIN is opened when the next item is the last and is a
          // measure, when the current item is a measure in first position, or when a measure is
          // followed by a non-measure.
          if (!totalTypeColumn.equalsIgnoreCase("TOTAL_NONE")) {
            DataItem nextItem = (DataItem) columnItems.get(itemC);
            if (nextItem.getStructure() ==
                    StructureOfDataItem.STRUCTURE_MEASURE && itemC == (itemSet - 1)) {
              gtotalAtSingleHierarchicalLevel = false;
            } else {
               if (nextDataItem.getStructure() ==
                  StructureOfDataItem.STRUCTURE_MEASURE && itemC == 1) {
                gtotalAtSingleHierarchicalLevel = false;
              } else {
                if (nextDataItem.getStructure() ==
                    StructureOfDataItem.STRUCTURE_MEASURE &&
                    nextItem.getStructure() !=
                    StructureOfDataItem.STRUCTURE_MEASURE) {
                gtotalAtSingleHierarchicalLevel = false;
                }
              }
            }
          }
          if (gtotalAtSingleHierarchicalLevel) {
            columnOutOnLY.append("CROSSJOIN");
            columnOutOnLY.append("(");
            columnSetParens++;
          }
        }

        boolean braceOn = false;

        // Non-measure items go inline in braces. A measure goes inline only when the axis has no
        // totals; otherwise it is collected in columnMeasureSB and braceOn suppresses the
        // separating comma.
        if (nextDataItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE && model.getResultItemRole(nextDataItem) != Role.BACKGROUND) {
          columnOutOnLY.append("{");
          columnOutOnLY.append(resultItemMap.get(nextDataItem));
          columnOutOnLY.append("}");
        } else {
          if (totalTypeColumn.equalsIgnoreCase("TOTAL_NONE") && nextDataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE &&
                    model.getResultItemRole(nextDataItem) != Role.BACKGROUND) {
            if (isMultipleMeasures) {
              columnOutOnLY.append("{[MultipleMeasures]} ");
            } else {
              columnOutOnLY.append("{");
              columnOutOnLY.append(resultItemMap.get(nextDataItem));
              columnOutOnLY.append("} ");
            }
          } else {
            braceOn = true;

            // Both branches write the same measure text apart from a trailing space.
            if (isFractionalTotalExpressionTurnOnTotalingColumn){
              if (isMultipleMeasures) {
                columnMeasureSB.append("{[MultipleMeasures]}");
              } else {
                columnMeasureSB.append("{");
                columnMeasureSB.append(resultItemMap.get(nextDataItem));
                columnMeasureSB.append("} ");
              }
            } else {
              if (isMultipleMeasures) {
                columnMeasureSB.append("{[MultipleMeasures]}");
              } else {
                columnMeasureSB.append("{");
                columnMeasureSB.append(resultItemMap.get(nextDataItem));
                columnMeasureSB.append("}");
              }
            }
          }
        }
        // Conditional Braces
        if (columnItemsIter.hasNext()) {
          if (braceOn == false) {
            columnOutOnLY.append(",");
          }
        }
      }

      // A comma left at the very end, after the last inline item, is removed.
      if (columnOutOnLY.length() > 2) {
        int endstring = columnOutOnLY.length();
        int lastC = columnOutOnLY.lastIndexOf(",");
        if (endstring - 1 == lastC) {
          columnOutOnLY.deleteCharAt(lastC);
        }
      }

      // With exactly one column dimension and measures set aside on a TOTAL_NONE or SUBTOTAL axis,
      // the set becomes "CROSSJOIN({[&1Region]},{[Measures].[&1Sales]})" and totalQuery is
      // dropped, first parked in totalQueryHold when a fractional flag is set.
      if (columnDimensionCount == 1) {
        if (columnMeasureSB.length() > 2) {
          if (totalTypeColumn.equalsIgnoreCase("TOTAL_NONE") || totalTypeColumn.equalsIgnoreCase("SUBTOTAL")) {
            if (isFractionalTotalExpressionTurnOnTotalingRow || isFractionalTotalExpressionTurnOnTotalingColumn) {
              totalQueryHold = totalQuery;
            }
            totalQuery = null;
            StringBuffer newColSet = new StringBuffer();
            newColSet.append("CROSSJOIN(");
            newColSet.append(columnOutOnLY);
            newColSet.append(",");
            newColSet.append(columnMeasureSB);
            newColSet.append(")");
            columnOutOnLY.delete(0,columnOutOnLY.length());
            columnOutOnLY.append(newColSet.toString());
            columnSetParens = 0;
          }
        }
      }

      // With no column dimension, a totaled axis uses the set-aside measure text alone.
      if (columnDimensionCount == 0) {
        if (columnMeasureSB.length() > 2) {
          if (totalTypeColumn.equalsIgnoreCase("ALLTOTAL") || totalTypeColumn.equalsIgnoreCase("SUBTOTAL") ||
              isFractionalTotalExpressionTurnOnTotalingColumn || totalTypeColumn.equalsIgnoreCase("GRANDTOTAL")) {
          StringBuffer newColSet = new StringBuffer();
          newColSet.append(columnMeasureSB);
          columnMeasureSB.delete(0,columnMeasureSB.length());
          columnOutOnLY.delete(0,columnOutOnLY.length());
          columnOutOnLY.append(newColSet.toString());
          columnSetParens = 0;
          }
        }
      }

      // Open CROSSJOINs are closed, axis steps are applied, and the result is declared as " SET
      // [&&COL&] as '<set>'" with "{[&&COL&]}" as the column axis label.
      if (columnOutOnLY.length() > 2) {
        StringBuffer rSe = new StringBuffer();
        for (int q = 0; q < columnSetParens; q++) {
          rSe.append(")");
        }

        if (columnSetParens > 0) {
          columnOutOnLY.append(rSe.toString());
        }

        String columnSetSB = applyQuerySteps(Role.COLUMN, columnOutOnLY, resultItemMap);

        StringBuffer colSetSBVersion2 = new StringBuffer();
        colSetSBVersion2.append(" SET [&&COL&] as '");
        columnSumMemberLabel = "{[&&COL&]}";
        colSetSBVersion2.append(columnSetSB);
        colSetSBVersion2.append("'");
        colSetSB.append(colSetSBVersion2.toString());

        // The total object parked earlier is taken back when column totaling was raised by a
        // fraction.
        if (totalQuery == null && isFractionalTotalExpressionTurnOnTotalingColumn) {
          if (totalQueryHold != null) {
            totalQuery = totalQueryHold;
          }
        }

        // build an total or grand total when present
        if (totalQuery != null) {
          // generateTotalingMDX returns extra SET text appended after [&&COL&], and
          // getTotalSETLabel then names the set used on the axis instead of "{[&&COL&]}".
          if (!onlyMeasuresOnColumn) {
            String nag = totalQuery.generateTotalingMDX(totalTypeColumn,calculatedColumnIs,onlyMeasuresOnColumn,columnSumMemberLabel,"[&&GRANDTOTCOLUMN&]",
                                                        columnTotalSelectList, grandTotalDimensionColumnList, columnItems,
                                                        grandNameDimensionColumnList, false, columnTotalList,
                                                        columnTotalLabelList, columnTotalCurrentMemberList, columnTotalNameList, columnMDXGrandALLMembersList,
                                                        columnGrandALLMemberNameList, Role.COLUMN, measuresTotalingList, columnMeasureSB, onlyMeasureColumn,
                                                        isFractionalTotalExpressionTurnOnTotalingColumn,resultItemMap,columnCurrentMemberList,
                                                        roleInMeasure, numberOfMeasuresCount, isFractionalTotalExpressionTurnOnTotalingColumnSub, model);
            columnSumMemberLabel = totalQuery.getTotalSETLabel();
            if (nag.length() > 0) {
              colSetSB.append(nag);
            }
          }
        }
      }

      // Sorting wraps the label the axis has at this point in SET [&&SORTEDCOL&]; when the total
      // object also supplies total-sort text, the axis label becomes
      // "{[&&SORTEDMERGETOTALMEASURECOLUMN&&]}".
      if (sortOrderType != BusinessQueryActionType.SORT_NONE) {
        if (colSetSB.length() > 0) {
          String sortedExec = BusinessQueryDataBaseSort.generateMDX(columnSumMemberLabel, model, Role.COLUMN, resultItemMap, columnItems, isMultipleMeasures);
          sortedCol.append(" SET [&&SORTEDCOL&] as '");
          sortedCol.append(sortedExec);
          sortedCol.append("'");
          columnSumMemberLabel = "{[&&SORTEDCOL&]}";
          if (totalQuery != null) {
            String totalPart = totalQuery.getAppliedTotalSort();
            if (totalPart.length() > 0) {
              sortedCol.append(totalPart);
              columnSumMemberLabel = "{[&&SORTEDMERGETOTALMEASURECOLUMN&&]}";
            }
          }
        }
      }

      select.append(colSetSB);
      // ROW add

      StringBuffer rowOutOnLY = new StringBuffer();
      Iterator rowItemsIter = rowItems.iterator();
      int rowSetParens = 0;
      // The row section repeats the column logic over rowItems; its CROSSJOIN checks use ritemSet,
      // taken before the column section ran.
      String totalTypeRow = model.getTotalType(Role.ROW);
      boolean addingOtherCell = false;
      BusinessQueryActionType sortRowOrderType = model.getSortDirection(Role.ROW);
      int rowDimensionCount = 0;
      int ritemC = 0;

      /**
       * Rollup and total a row set
       */
      while (rowItemsIter.hasNext()) {
        DataItem nextDataItem = (DataItem) rowItemsIter.next();
        StructureOfDataItem structure = nextDataItem.getStructure();
        if (structure != StructureOfDataItem.STRUCTURE_MEASURE) {
          rowDimensionCount++;
        }
        ritemC++;
        boolean rtotalAtSingleHierarchicalLevel = true;
        if (rowItemsIter.hasNext()) {
          if (!totalTypeRow.equalsIgnoreCase("TOTAL_NONE")) {
            DataItem nextItem = (DataItem) rowItems.get(ritemC);
            if (nextItem.getStructure() ==
                    StructureOfDataItem.STRUCTURE_MEASURE && ritemC == (ritemSet - 1)) {
              rtotalAtSingleHierarchicalLevel = false;
            } else {
              if (nextDataItem.getStructure() ==
                  StructureOfDataItem.STRUCTURE_MEASURE && ritemC == 1) {
                rtotalAtSingleHierarchicalLevel = false;
              } else {
                if (nextDataItem.getStructure() ==
                  StructureOfDataItem.STRUCTURE_MEASURE &&
                  nextItem.getStructure() !=
                  StructureOfDataItem.STRUCTURE_MEASURE) {
                rtotalAtSingleHierarchicalLevel = false;
                }
              }
            }
          }
          if (rtotalAtSingleHierarchicalLevel) {
            rowOutOnLY.append("CROSSJOIN");
            rowOutOnLY.append("(");
            rowSetParens++;
          }
        }

        boolean braceOn = false;
        if (nextDataItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE && model.getResultItemRole(nextDataItem) != Role.BACKGROUND) {
          rowOutOnLY.append("{");
          rowOutOnLY.append(resultItemMap.get(nextDataItem));
          rowOutOnLY.append("} ");
        } else {
          if (totalTypeRow.equalsIgnoreCase("TOTAL_NONE") && nextDataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE &&
                    model.getResultItemRole(nextDataItem) != Role.BACKGROUND) {
            if (isMultipleMeasures) {
              rowOutOnLY.append("{[MultipleMeasures]} ");
            } else {
              rowOutOnLY.append("{");
              rowOutOnLY.append(resultItemMap.get(nextDataItem));
              rowOutOnLY.append("} ");
            }
          } else {
            braceOn = true;
            if (isFractionalTotalExpressionTurnOnTotalingRow){
              if (isMultipleMeasures) {
                rowMeasureSB.append("{[MultipleMeasures]} ");
              } else {
                rowMeasureSB.append("{");
                rowMeasureSB.append(resultItemMap.get(nextDataItem));
                rowMeasureSB.append("}");
              }
            } else {
              if (isMultipleMeasures) {
                rowMeasureSB.append("{[MultipleMeasures]}");
              } else {
                rowMeasureSB.append("{");
                rowMeasureSB.append(resultItemMap.get(nextDataItem));
                rowMeasureSB.append("}");
              }
            }
          }
        }

          // Conditional Braces
        if (rowItemsIter.hasNext()) {
          if (braceOn == false) {
            rowOutOnLY.append(",");
          }
        }
      }

      if (rowOutOnLY.length() > 2) {
        int endingC = rowOutOnLY.length() - 1;
        int lastC = rowOutOnLY.lastIndexOf(",");
        if (endingC == lastC) {
          rowOutOnLY.deleteCharAt(lastC);
        }
      }

      // make the totaled measure set the row set
      if (columnDimensionCount == 0) {
        // When the column axis has no dimension, totaled or multiple row measures become the whole
        // row set.
        if (rowMeasureSB.length() > 2) {
          if (totalTypeRow.equalsIgnoreCase("ALLTOTAL") ||
            totalTypeRow.equalsIgnoreCase("SUBTOTAL") || totalTypeRow.equalsIgnoreCase("GRANDTOTAL") || isMultipleMeasures) {
            StringBuffer newColSet = new StringBuffer();
            newColSet.append(rowMeasureSB);
            rowMeasureSB.delete(0,rowMeasureSB.length());
            rowOutOnLY.delete(0,rowOutOnLY.length());
            rowOutOnLY.append(newColSet.toString());
            rowSetParens = 0;
          }
        }
      }

      // Three exclusive cases: one row dimension with set-aside measures on a TOTAL_NONE or
      // SUBTOTAL axis gives a CROSSJOIN with the measures, drops totalQuery and declares no
      // [&&ROW&] SET; only measures on the row with any total makes the measure set the axis
      // label; otherwise the [&&ROW&] SET and optional totals are built as for columns.
      if (rowDimensionCount == 1 && rowMeasureSB.length() > 2 &&
              (totalTypeRow.equalsIgnoreCase("TOTAL_NONE") || totalTypeRow.equalsIgnoreCase("SUBTOTAL"))) {
        totalQuery = null;
        StringBuffer newColSet = new StringBuffer();
        newColSet.append("CROSSJOIN(");
        newColSet.append(rowOutOnLY);
        newColSet.append(",");
        newColSet.append(rowMeasureSB);
        newColSet.append(")");
        rowOutOnLY.delete(0,rowOutOnLY.length());
        rowOutOnLY.append(newColSet.toString());
      } else if (rowMeasureSB.length() > 2 && onlyMeasuresOnRow && (totalTypeRow.equalsIgnoreCase("ALLTOTAL") ||
               totalTypeRow.equalsIgnoreCase("GRANDTOTAL") || totalTypeRow.equalsIgnoreCase("SUBTOTAL"))) {
        totalQuery = null;
        StringBuffer newColSet = new StringBuffer();
        newColSet.append(rowMeasureSB);
        rowOutOnLY.delete(0,rowOutOnLY.length());
        rowOutOnLY.append(newColSet.toString());
        // rowSetSB is still empty here; the same condition before the ROWS axis appends this set
        // text to it so the axis gets written.
        rowSumMemberLabel = rowOutOnLY.toString();
      } else if (rowOutOnLY.length() > 2) {
        StringBuffer rSe = new StringBuffer();
        for (int q = 0; q < rowSetParens; q++) {
          rSe.append(")");
        }
        rowOutOnLY.append(rSe.toString());

        String rowSetSBRSelect = applyQuerySteps(Role.ROW, rowOutOnLY, resultItemMap);
        StringBuffer rowSetSBVersion2 = new StringBuffer();
        rowSetSBVersion2.append(" SET [&&ROW&] as '");
        rowSumMemberLabel = "{[&&ROW&]}";
        rowSetSBVersion2.append(rowSetSBRSelect);
        rowSetSBVersion2.append("'");
        rowSetSB.append(rowSetSBVersion2.toString());

        if (totalQuery == null && isFractionalTotalExpressionTurnOnTotalingRow) {
          if (totalQueryHold != null) {
            totalQuery = totalQueryHold;
          }
        }

        // build an total or grand total when present
        if (totalQuery != null) {
          String nag = totalQuery.generateTotalingMDX(totalTypeRow,calculatedRowIs,onlyMeasuresOnRow,rowSumMemberLabel,
                                                      "[&&GRANDTOTROW&]", rowTotalSelectList, grandTotalDimensionRowList,
                                                      rowItems, grandNameDimensionRowList, addingOtherCell,
                                                      rowTotalList, rowTotalLabelList, rowTotalCurrentMemberList, rowTotalNameList, rowMDXGrandALLMembersList,
                                                      rowGrandALLMemberNameList, Role.ROW, measuresTotalingList, rowMeasureSB, onlyMeasureColumn,
                                                      isFractionalTotalExpressionTurnOnTotalingRow,resultItemMap, rowCurrentMemberList,
                                                      roleInMeasure, numberOfMeasuresCount, isFractionalTotalExpressionTurnOnTotalingRowSub, model);
          rowSumMemberLabel = totalQuery.getTotalSETLabel();
          if (nag.length() > 0) {
            rowSetSB.append(nag);
          }
        }
      }

      // Row sorting needs a label, so it is skipped when no row set was produced.
      if (sortRowOrderType != BusinessQueryActionType.SORT_NONE && rowSumMemberLabel != null) {
        sortedRow.append(" SET [&&SORTEDROW&] as '");
        String di = BusinessQueryDataBaseSort.generateMDX(rowSumMemberLabel, model, Role.ROW, resultItemMap, rowItems, isMultipleMeasures);
        boolean isThereADataBaseSort = false;
        sortedRow.append(di);
        if (isThereADataBaseSort) {
          sortedRow.append(")");
        }
        sortedRow.append("'");
        rowSumMemberLabel = "{[&&SORTEDROW&]}";
        if (totalQuery != null) {
          String totalPart = totalQuery.getAppliedTotalSort();
          if (totalPart.length() > 0) {
            sortedRow.append(totalPart);
            rowSumMemberLabel = "{[&&SORTEDMERGETOTALMEASUREROW&&]}";
          }
        }
      }

      // The statement text follows this order: column SET and total SETs, row SETs, sorted column
      // SET, sorted row SET, then SELECT.
      select.append(rowSetSB);

      if (sortedCol.length() > 0) {
          select.append(sortedCol);
      }

      if (sortedRow.length() > 0) {
        select.append(sortedRow);
      }

      select.append(" SELECT ");

      if (excludeEmptyData) {
        select.append(" NON EMPTY ");
      }

      select.append(columnSumMemberLabel);
      // DIMENSION PROPERTIES follow the axis set when a hierarchy item on the axis has member
      // properties.
      if (columnProperty.size() > 0) {
        select.append(buildPropeties(Role.COLUMN, columnProperty, columnRelativeProperty));
      }

      select.append(" ON COLUMNS ");

      if (rowMeasureSB.length() > 2 && onlyMeasuresOnRow && (totalTypeRow.equalsIgnoreCase("ALLTOTAL") ||
               totalTypeRow.equalsIgnoreCase("GRANDTOTAL") || totalTypeRow.equalsIgnoreCase("SUBTOTAL"))) {
        rowSetSB.append(rowOutOnLY);
      }

      // The ROWS axis is written only when rowSetSB holds text.
      if (rowSetSB.length() > 0) {
        select.append(", ");
        if (excludeEmptyData) {
          select.append(" NON EMPTY ");
        }

        select.append(rowSumMemberLabel);
        if (rowProperty.size() > 0) {
          String propeties = buildPropeties(Role.ROW, rowProperty, rowRelativeProperty);
          if (propeties.length() > 0) {
            select.append(propeties);
          }
        }
        select.append(" ON ROWS ");
      }

      // restore the total types changed for fractional total expressions
      if (isFractionalTotalExpressionTurnOnTotalingRow) {
        // Restored in this order, so when a plain and a Sub flag are both set for an axis,
        // SUBTOTAL is the type left on the model.
        model.setTotalType("TOTAL_NONE", Role.ROW);
      }

      if (isFractionalTotalExpressionTurnOnTotalingColumn) {
        model.setTotalType("TOTAL_NONE", Role.COLUMN);
      }

      if (isFractionalTotalExpressionTurnOnTotalingRowSub) {
        model.setTotalType("SUBTOTAL", Role.ROW);
      }

      if (isFractionalTotalExpressionTurnOnTotalingColumnSub) {
        model.setTotalType("SUBTOTAL", Role.COLUMN);
      }

      // Page items form a third axis: one item gives ", ({[&1Year]}) ON PAGES ", two give ",
      // CROSSJOIN({[&1A]}, {[&1B]}) ON PAGES "; the trailing ", " of the last item is replaced by
      // the closing parentheses.
      StringBuffer slicerSb = new StringBuffer();

      Iterator psi = pageItems.iterator();

      int slicerParens = 0;
      if (pageItems.size() == 1) {
        slicerSb.append(", (");
        slicerParens++;
      } else if (pageItems.size() > 1) {
        slicerSb.append(", ");
      }

      while (psi.hasNext()) {
        DataItem nextDataItem = (DataItem) psi.next();

        if (psi.hasNext()) {
          slicerSb.append("CROSSJOIN");
          slicerSb.append("(");
          slicerParens++;
        }

        slicerSb.append("{");
        slicerSb.append(resultItemMap.get(nextDataItem));
        slicerSb.append("}, ");
      }

      // Conditional Braces
      if (slicerSb.length() > 2) {
        StringBuffer rSe = new StringBuffer();
        for (int q = 0; q < slicerParens; q++) {
          rSe.append(")");
        }
        slicerSb.replace(slicerSb.length() - 2, slicerSb.length(),
                         rSe.toString());

        slicerSb.append(" ON PAGES ");
      }

      select.append(slicerSb);

      return select.toString();
    } catch (Exception e) {
      throw new GenerationException(e, null);
    }
  }

  /**
   * build the propeties of the SELECT clause
   * @param role Role  Row or columns
   * @param prop List of property lists, one per hierarchy
   * @param nameprop List of hierarchy labels
   * @return String property statement for rows or columns
   */
  protected String buildPropeties(Role role, List prop, List nameprop) {

  // Pairs nameprop and prop by index and writes " [<label>].[<property>]" for each non-empty
  // property, separated by commas. Example: label "Product" with properties "Color" and "Size"
  // gives " DIMENSION PROPERTIES  [Product].[Color], [Product].[Size]". Returns "" when no
  // property name was written.
  StringBuffer workingProp = new StringBuffer();
  Iterator nameIter = nameprop.iterator();
  int setPositionControl = 0;
  int insertedPropsCount = 0;

  workingProp.append(" DIMENSION PROPERTIES ");
  while (nameIter.hasNext()) {
    String hierLabel = nameIter.next().toString();
    // prop needs an entry for every label in nameprop, at the same index.
    Iterator propIter = ((List) prop.get(setPositionControl)).iterator();
    while (propIter.hasNext()) {
      String propertyLevel = propIter.next().toString();
       if (propertyLevel.length() > 0) {
        workingProp.append(" [");
        workingProp.append(hierLabel);
        workingProp.append("].[");
        workingProp.append(propertyLevel);
        workingProp.append("]");
        if (propIter.hasNext()) {
          workingProp.append(",");
        }
        insertedPropsCount++;
      }
    }
    setPositionControl++;
    if(nameIter.hasNext()) {
      workingProp.append(",");
    }
  }

  if (insertedPropsCount == 0) {
    return "";
  }

  return workingProp.toString();
  }

  /**
   * Build the FROM clause in the generated MDX
   *
   * @return from clause in the generated MDX
   * @throws com.ralnoro.iquery.generation2.GenerationException
   */
  protected String buildFROMClause()
          throws GenerationException {

    try {

      // The cube comes from the first result item, so an empty result list throws
      // IndexOutOfBoundsException, wrapped as GenerationException. Example: cube name Orders gives
      // " FROM [Orders]".
      List items = model.getResultItems();
      DataItem dataItem = (DataItem) items.get(0); //Get the first item

      String cubeName = BusinessQueryOLAPUtil.getCubeName(model, dataItem);

      StringBuffer from = new StringBuffer();

      from.append(" FROM ");
      from.append(new StringBuffer().append("[").append(cubeName).append("]").toString());

      return from.toString();

    } catch (Exception e) {
      throw new GenerationException(e, null);
    }
  }

  /**
   * Apply Steps in a model and rebuilding Mdx statement
   * @param role Role  Row, Column or Background
   * @param currentMdx StringBuffer Mdx statement
   * @param globalMapItem Map of BusinessQueryModel resultItems
   * @return String Mdx statement after Steps  applied
   * @throws GenerationException  when Generation Exception is thrown
   */
  private String applyQuerySteps(Role role, StringBuffer currentMdx, Map globalMapItem)
          throws GenerationException {

    // With steps on the role, StepManager rewrites the set and the caller's buffer is overwritten
    // with the result; without steps, or when applyBQSteps is false, the text is returned as
    // given.
    if (applyBQSteps) {

      List rowSteps = model.getSteps(role);
      if( rowSteps != null && rowSteps.size() > 0) {
        StepManager manager_row = new StepManager(model,role);
        manager_row.setResultMap(globalMapItem);
        String stepInput = currentMdx.toString();
        String stepOutput = null;
        try {
          stepOutput = manager_row.generateMDX(model, stepInput);
        } catch (com.ralnoro.iquery.generation2.GenerationException ge) {
          throw new GenerationException(ge, null);
        }
        currentMdx.delete(0, currentMdx.length());
        currentMdx.append(stepOutput);
      }
    }

    return currentMdx.toString();
  }

  /**
   * Replace each single quote with two single quotes in a string
   * @param label String text to escape
   * @return String with the quotes doubled, or null when there is no quote
   */
  private String replaceQuoteWithDoubleQuote(String label) {
      // Returns null when there is no quote, so callers fall back to the original text; "Men's"
      // gives "Men''s". A null label throws NullPointerException.
      String changeLabel = label;
      String replacer = null;
      String myStr = "'";
      if (changeLabel.indexOf(myStr) > -1) {
        replacer = changeLabel.replaceAll("'", "''");
      }

    return replacer;
  }

  /**
   * Build the WHERE clause in the generated MDX
   *
   * @return where clause in the generated MDX
   * @throws GenerationException general exception
   */
  protected String buildWHEREClause()
          throws GenerationException {

    // Builds " WHERE (...)" from background items, a role-less measure, and either the slicer list
    // or the orphaned filter members, in that order; returns "" when none of these apply.
    try {
    StringBuffer where = new StringBuffer();
    boolean addWhere = true;
    List bqItems = model.getResultItems();

    Iterator j = bqItems.iterator();

    //Construct WHERE clause referencing the Background based on ResultItems
    DataItem indefinedLabel = null;
    int whereCount = 0;
    // Background items are listed by their resultItemMap names in result order.
    while (j.hasNext()) {
      DataItem dataItem = (DataItem) j.next();
      Role role = model.getResultItemRole(dataItem);
      if (role == Role.BACKGROUND) {
        if (addWhere == true) {
          where.append(" WHERE (");
          addWhere = false;
        }
        where.append(resultItemMap.get(dataItem));
        where.append(", ");
      } else {
        // A role-less measure is added only when it is the first non-background measure and no
        // other non-background measure follows, since any later measure resets indefinedLabel. A
        // role-less Sales as the only measure is added; with a second measure on COLUMN it is not.
        if (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
          whereCount++;
          if (role == null && whereCount == 1) { //include an undefined measure
             indefinedLabel = dataItem;
          } else {
              indefinedLabel = null;
           }
        }
      }
    }
    if (indefinedLabel != null){
      if (addWhere == true) {
        where.append(" WHERE (");
        addWhere = false;
      }
      where.append(resultItemMap.get(indefinedLabel));
      where.append(", ");
    }

    //Construct WHERE clause referencing the Background based on Filters
    List filters = model.getEffectiveFilters();
    Iterator filterIterator = filters.iterator();
    // In the slicer branch this opens " WHERE (" when not yet open and lists the negated or single-member
    // filters collected by addFiltersWithoutResultItems. Otherwise each orphaned filter's
    // aggregate member from filterDataItemMap is listed. Either way the trailing ", " becomes ")",
    // which also closes a clause that holds only background items. Example: " WHERE
    // ([Geo].[&1Region], [Measures].[&1Sales])".
    if (filters.size() > 0 && (slicerWhereOnWithOtherFilter || (slicerWhereOn)) && sliceWhereList.size() > 0) {
      if (addWhere == true) {
        where.append(" WHERE (");
        addWhere = false;
      }

      for (int j5 = 0, j6 =  sliceWhereList.size(); j5 < j6; j5++) {
          where.append((String) sliceWhereList.get(j5));
          where.append(", ");
      }

      // Conditional Braces
      if (where.length() > 2) {
        where.replace(where.length() - 2, where.length(), ")");
      }
    } else {
      // Each effective filter whose first data item is not a result item contributes its AGGREGATE
      // member name from filterDataItemMap.
      while (filterIterator.hasNext()) {
        DataItem filterItem = getOrphanedFilterDataItem(bqItems, (FilterItem)filterIterator.next());
        if (filterItem != null) {
          if (addWhere == true) {
            where.append(" WHERE (");
            addWhere = false;
          }

          where.append(filterDataItemMap.get(filterItem));
          where.append(", ");

        }
      }

      // Conditional Braces
      if (where.length() > 2) {
        where.replace(where.length() - 2, where.length(), ")");
      }

    }
    return where.toString();
    } catch (Exception e) {
      throw new GenerationException(e, null);
    }

  }

  /**
   * Build the WITH statements for filters whose data item is not a result item
   *
   * @param bqItems List of result items in data selection
   * @throws Exception needs to rewrite a collection of exceptions during the try
   */
  protected String addFiltersWithoutResultItems(List bqItems)
          throws Exception {
    // For each effective filter whose first data item is not a result item, either adds the
    // filtered set to sliceWhereList or declares a SET and an AGGREGATE member for it. Example: a
    // filter on Region, not a result item, declares " SET [&1Region] AS '<filtered set>' MEMBER
    // [<dimension>].[&1Region] AS 'AGGREGATE([&1Region])'" and records that member in
    // filterDataItemMap.
    StringBuffer withStatements = new StringBuffer();
    List ltest = model.getEffectiveFilters();
    Iterator filters = ltest.iterator();

    while (filters.hasNext()) {


      FilterItem filterItem = (FilterItem) filters.next();
      ExpressionInterface exprIFace = filterItem.getExpression();
      DataItem filterDataItem = getOrphanedFilterDataItem(bqItems, filterItem);

      // a negated or single member filter is put into the slicer (WHERE)
      // instead of a FILTER set
      if (filterDataItem != null) {
        if (exprIFace instanceof MemberFilterExpression) {
          MemberFilterExpression mexpr = (MemberFilterExpression) exprIFace;
          List memberNames = mexpr.getMemberNames();

          // A member filter goes to the slicer list when it is negated or names one member; other
          // filter types, and positive multi-member filters, get the SET and AGGREGATE member
          // below.
          boolean useAggregate = true;

          if (mexpr.isNegated()) {
             useAggregate = false;
          }
          if (memberNames.size() == 1) {
             useAggregate = false;
          }

          if (useAggregate == false) {
            String lim = buildAsClauseForOrphanedFilter(filterItem, filterDataItem);
            // Surrounding braces are stripped only when more than one effective filter exists.
            if (ltest.size() > 1) {
              if (lim.startsWith("{")) {
                  lim = lim.substring(1);
                }
                if (lim.endsWith("}")) {
                  lim = lim.substring(0,lim.length()-1);
                }
              }

            sliceWhereList.add(lim);
            slicerWhereOn = true;
            // Clearing the item skips the SET declaration below for this filter.
            filterDataItem = null;
          }
        }
      }

      if (filterDataItem != null) {
        StringBuffer setName = new StringBuffer();
        withStatements.append(" SET ");

        setName.append("[&1");
        setName.append(filterDataItem.getLabel());
        setName.append("]");

        withStatements.append(setName);
        withStatements.append(" AS '");
        String member = buildAsClauseForOrphanedFilter(filterItem,filterDataItem);
        withStatements.append(member);
        withStatements.append("' MEMBER ");

        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(BusinessQueryOLAPUtil.getDimensionName(model, filterDataItem));
        sb.append("].");
        sb.append("[&1");
        sb.append(filterDataItem.getLabel());
        sb.append("]");
        withStatements.append(sb);
        withStatements.append(" AS '");
        StringBuffer sbMember = new StringBuffer();
        sbMember.append("AGGREGATE(");
        // Quotes are doubled inside AGGREGATE because that text lies within single quotes.
        String quotedSetName = replaceQuoteWithDoubleQuote(setName.toString());
        sbMember.append(quotedSetName != null ? quotedSetName : setName.toString());
        sbMember.append(")'");
        withStatements.append(sbMember);

        // Keyed by the resolved orphan, which is what getOrphanedFilterDataItem returns for the
        // same filter in buildWHEREClause.
        filterDataItemMap.put(filterDataItem, sb.toString());
      }
    }

    return withStatements.toString();
  }

  /**
   * Build the WITH members for measures used by filters that are not result items
   * @param bqItems List of result items in data selection
   * @throws Exception needs to rewrite a collection of exceptions during the try
   */
  protected String addPartsFiltersWithoutResultItems(List bqItems)
          throws Exception {
    // Checks every data item of every effective filter, not only the first; those with measure
    // structure that are not result items are declared as members.
    StringBuffer withStatements = new StringBuffer();

    List filters = model.getEffectiveFilters();

    Iterator filterIterator = filters.iterator();

    while (filterIterator.hasNext()) {
      FilterItem filterItem = (FilterItem) filterIterator.next();

      List filterDataItems = getOrphanedFilterDataItems(bqItems, filterItem);
      if (filterDataItems == null) {
        filterDataItems = new ArrayList();
      }

      Iterator dataIterator = filterDataItems.iterator();

      while (dataIterator.hasNext()) {
        DataItem filterDataItem = (DataItem) dataIterator.next();

        if (filterDataItem != null) {
          if (filterDataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
           buildMDXForOrphans(filterDataItem, withStatements);
          }
        }
      }
    }

    return withStatements.toString();
  }

  /**
   * Method takes a datItem and wraps in MDX so can be processed in the where clause
   * @param filterDataItem
   * @param withStatements
   */
  private void buildMDXForOrphans(DataItem filterDataItem, StringBuffer withStatements) {
        // When the dimension name cannot be read, the stack trace is printed and nothing is
        // appended, so no partial declaration reaches the buffer. Output form: " MEMBER
        // [<dimension>].[&1<label>] AS '<expression> '".
        StringBuffer sb = new StringBuffer();
        String dimension = null;
        try {
          dimension = BusinessQueryOLAPUtil.getDimensionName(model, filterDataItem);
        } catch (MetadataException e) {
          e.printStackTrace();
          return;
        }

        withStatements.append(" MEMBER ");

        sb.append("[");
        sb.append(dimension);
        sb.append("].");
        sb.append("[&1");
        sb.append(filterDataItem.getLabel());
        sb.append("]");
        withStatements.append(sb);
        withStatements.append(" AS '");
        String member = buildCoreExpressionWithMetaI(filterDataItem,metaI,totalPercentTemp);
        withStatements.append(member);
        withStatements.append(" '");

    }

    /**
     * Flattens step operands into data items: a reference contributes its base item, one level
     * deep, a data item itself, and any other expression its DataItem resources. The list passed
     * in is appended to and returned, and may hold duplicates.
     */
    private List processOrphanedExpression(Iterator expressions, List resultsList) {
      while (expressions.hasNext()) {
        Object itemCheck = expressions.next();

        if (itemCheck instanceof DataItemReference) {
          resultsList.add(((DataItemReference) itemCheck).getBaseDataItem());
        } else {
          if (itemCheck instanceof DataItem) {
            resultsList.add(((DataItem) itemCheck));
          }  else
          if (itemCheck instanceof ExpressionInterface) {
            ExpressionInterface exprIFace = (ExpressionInterface) itemCheck;
            List myResources = exprIFace.getResources(dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass, 0);
            for (int mySize = 0; mySize < myResources.size(); mySize++) {
               DataItem newDi = (DataItem) myResources.get(mySize);
               resultsList.add(newDi);
             }
          }
        }
      }

      return resultsList;
    }


  /**
   * Build the WITH members for measures used on steps of the result items
   *
   * @param bqItems List of result items in data selection
   * @throws Exception needs to rewrite a collection of exceptions during the try
   */
  protected String addPartsStepsWithoutResultItems(List bqItems)
          throws Exception {
    // Gathers the left and right operands of data-based filter steps and the qualifiers of rank
    // steps from every result item's own steps, then declares members for the measures among them
    // that are not result items. Other step types contribute nothing.
    StringBuffer withStatements = new StringBuffer();

    int totalSteps = bqItems.size();
    List allItemsUsedOthervise = new ArrayList();
    StepInterface oneStep = null;

    for (int x = 0; x < totalSteps; x++) {
      DataItem di = (DataItem) bqItems.get(x);
      List psteps = di.getSteps();
      if (psteps != null && psteps.size() > 0) {
        Iterator gsi = psteps.iterator();
        while (gsi.hasNext()){
          oneStep = (StepInterface) gsi.next();
          if (oneStep instanceof DataItemDataBasedFilter) {
            DataItemDataBasedFilter dfilter = (DataItemDataBasedFilter) oneStep;
            List leftElist = dfilter.getLeftExpression();
            if (leftElist != null) {
              allItemsUsedOthervise = processOrphanedExpression(leftElist.iterator(),allItemsUsedOthervise);
            }

            List rightElist = dfilter.getRightExpression();
            if (rightElist != null) {
              allItemsUsedOthervise = processOrphanedExpression(rightElist.iterator(),allItemsUsedOthervise);
            }
          } else
          if (oneStep instanceof DataItemRankFilter) {
            DataItemRankFilter rnk = (DataItemRankFilter) oneStep;
            List data = rnk.getRankQualifiers();
            if (data != null) {
              allItemsUsedOthervise = processOrphanedExpression(data.iterator(), allItemsUsedOthervise);
            }
          }
        }
      }
    }

    if (allItemsUsedOthervise.size() > 0) {
      // Resolves references, drops result items and duplicates, and returns null when nothing is
      // left.
      List filterDataItems = getOrphanedStepDataItems(bqItems, allItemsUsedOthervise);
      if (filterDataItems != null) {
        Iterator fdi = filterDataItems.iterator();
        while (fdi.hasNext()) {
          DataItem filterDataItem = (DataItem) fdi.next();
          if (filterDataItem != null) {
            if (filterDataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              buildMDXForOrphans(filterDataItem, withStatements);
            }
          }
        }
      }
    }
    return withStatements.toString();
  }

  /**
   * Apply the filters on the given data item to its expression
   *
   * @param dataItem the data item
   * @param filterExpr String containing the data item expression
   * @throws GenerationException when the steps cannot be generated
   */
  protected String addFilterItemToDataItem(DataItem dataItem, String filterExpr)
          throws GenerationException {
    // Matches effective filters to the item by identity after resolving both through references;
    // each matching filter's expression becomes a step, and all of them are joined with AND in one
    // CompoundStep run over filterExpr. Two filters on Region thus become one compound applied to
    // the Region expression; without a match filterExpr is returned unchanged.
    List filters = model.getEffectiveFilters();
    Iterator filterIterator = filters.iterator();
    boolean Prequired = false;
    List stepRequired = new ArrayList();

    while (filterIterator.hasNext()) {
      FilterItem filterItem = (FilterItem) filterIterator.next();
      List ldi = filterItem.getDataItems(0);
      // Only the first data item of each filter is compared.
      DataItem filterDataItem = (DataItem) ldi.get(0);
      while (filterDataItem instanceof DataItemReference) {
        filterDataItem = ((DataItemReference) filterDataItem).getBaseDataItem();
      }
      DataItem originalDataItem = dataItem;
      while (originalDataItem instanceof DataItemReference) {
        originalDataItem = ((DataItemReference) originalDataItem).getBaseDataItem();
      }

      if (originalDataItem == filterDataItem) {
        Prequired = true;
        if (Prequired == true) {
          stepRequired.add(filterItem);
        }
        originalDataItem = dataItem;
        while (originalDataItem instanceof DataItemReference && (Prequired == false)) {
          originalDataItem = ((DataItemReference) originalDataItem).getBaseDataItem();
          if (filterDataItem == originalDataItem) {
            Prequired = true;
            stepRequired.add(filterItem);
          }
        }
      }
    }

    String strReturn = filterExpr;
    if (Prequired == true) {
      CompoundStep cpstep = new CompoundStep();
      int sReq = stepRequired.size();

      for (int y = 0; y < sReq; y++) {
        FilterItem fitem = (FilterItem) stepRequired.get(y);
        cpstep.addStep(generateSteps(fitem.getExpression()));
        cpstep.setConditionType("AND");
      }
      StepManager sm = new StepManager(cpstep);
      String di = sm.generateMDX(model, filterExpr);
      strReturn = di;
    }

    return strReturn;
  }

  /**
   * Recursively turns a filter expression into steps: compound and multiple conditions become
   * CompoundSteps of their parts joined by AND or OR, member and data-based expressions become the
   * matching data item filters, and a between becomes an AND of two comparisons. Negation is
   * carried onto the compound; any other expression type returns null.
   */
  protected StepInterface generateSteps(ExpressionInterface fexp) {
    StepInterface st = null;

    if (fexp instanceof CompoundConditionalExpression) {
      CompoundConditionalExpression myexp = (CompoundConditionalExpression) fexp;
      ExpressionInterface leftExpr = myexp.getLeftExpression();
      ConditionalRelationType ccr = myexp.getRelationType();
      ExpressionInterface rightExpr = myexp.getRightExpression();
      boolean isNegated = myexp.isNegated();
      CompoundStep cpstepLocal = new CompoundStep();

      cpstepLocal.setNegated(isNegated);
      if (leftExpr != null) {
        cpstepLocal.addStep(generateSteps(leftExpr));
      }

      // The relation is set only when both sides exist; a single side leaves the compound's
      // default condition.
      if (leftExpr != null && rightExpr != null) {
        if (ccr == ConditionalRelationType.AND) {
          cpstepLocal.setConditionType("AND");
        } else
        if (ccr == ConditionalRelationType.OR) {
          cpstepLocal.setConditionType("OR");
        }
      }

      if (rightExpr != null) {
        cpstepLocal.addStep(generateSteps(rightExpr));
      }

      st = (StepInterface) cpstepLocal;
      if (info) {
        Logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt"), this);
      }

    } else {
      if (fexp instanceof MultipleConditionalExpression) {
        MultipleConditionalExpression mcexp = (MultipleConditionalExpression) fexp;
        ExpressionInterface[] allexpr = mcexp.getExpressions();
        ConditionalRelationType ccr = mcexp.getRelationType();
        boolean isNegated = mcexp.isNegated();
        CompoundStep cpStepLocal1 = new CompoundStep();

        cpStepLocal1 .setNegated(isNegated);

        for (int h = 0; h < allexpr.length; h++) {
          ExpressionInterface foxI = allexpr[h];

          if (foxI != null) {
            cpStepLocal1 .addStep(generateSteps(foxI));
          }

          // The relation is set after every operand but the last, always to the same value, so the
          // compound ends with one AND or OR.
          if (h+1 < allexpr.length) {
            if (ccr == ConditionalRelationType.AND) {
              cpStepLocal1 .setConditionType("AND");
            } else {
              if (ccr == ConditionalRelationType.OR) {
                cpStepLocal1 .setConditionType("OR");
              }
            }
          }
        }

        st = (StepInterface) cpStepLocal1;
        if (info) {
          Logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt"), this);
        }

      } else {
        if (fexp instanceof MemberFilterExpression) {
          DataItemMemberFilter dmf = new DataItemMemberFilter();
          boolean isat = ( (MemberFilterExpression) fexp).isNegated();
          List fstr = ( (MemberFilterExpression) fexp).getMemberNames();
          dmf.setMemberNames(fstr);
          dmf.setIsNegated(isat);
          if (info) {
            Logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"), this);
          }
          st = (StepInterface) dmf;
        } else {
          if (fexp instanceof DataBasedFilterExpression) {
            DataItemDataBasedFilter ddbfilter = new DataItemDataBasedFilter();
            List exl = ((DataBasedFilterExpression) fexp).getLeftExpression();
            ddbfilter.setLeftExpression(exl);
            ComparisonOperator cop = ( (DataBasedFilterExpression) fexp).getComparisonOperator();
            ddbfilter.setOperator(cop);
            List exr = ((DataBasedFilterExpression) fexp).getRightExpression();
            ddbfilter.setRightExpression(exr);
            if (info) {
              Logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenDataBased.txt"), this);
            }
            st = (StepInterface) ddbfilter;
          } else {
            // Example: bounds 10 and 20 give "value >= 10 AND value <= 20", with negation applied
            // to the whole compound rather than to each comparison.
            if (fexp instanceof DataBasedFilterExpression_Between) {
              DataBasedFilterExpression_Between ddbfil = (DataBasedFilterExpression_Between) fexp;
              List exp_compare = ddbfil.getWhatToCompare();
              List exp_lower = ddbfil.getLowerBound();
              List exp_upper = ddbfil.getUpperBound();

              boolean isNegated = ddbfil.isNegated();
              CompoundStep cbtw = new CompoundStep();

              cbtw.setNegated(isNegated);
              cbtw.setConditionType("AND");

              DataItemDataBasedFilter dfil1 = new DataItemDataBasedFilter();
              dfil1.setLeftExpression(exp_compare);
              dfil1.setOperator(ComparisonOperator.COMPARE_GE);
              dfil1.setRightExpression(exp_lower);
              cbtw.addStep(dfil1);

              DataItemDataBasedFilter dfil2 = new DataItemDataBasedFilter();
              dfil2.setLeftExpression(exp_compare);
              dfil2.setOperator(ComparisonOperator.COMPARE_LE);
              dfil2.setRightExpression(exp_upper);
              cbtw.addStep(dfil2);

              st = (StepInterface) cbtw;
              if (info) {
                Logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"), this);
              }
            }
          }
        }
      }
    }

    return st;
  }

  /**
   * Set the ISession inside of the Metadata object which can be access to use
   * for MDX functions.
   * @param model DataSelection Business Model
   * @return MetadataInterface type Metadata object with ISession
   */
  protected MetadataInterface setISession(DataSelection model) {
        // Requests a connection through ConnectionRecycler for the first DataSourceCube's logical
        // server, unwraps it to an OLAPConnectionResource and builds Metadata on its ISession.
        // Every failure is logged and null is returned; callers then work without a session
        // handle.
        Metadata meta = null;

        // getting the current session
        SessionContextInterface session = model.getSession();
        //use ConnectionRecycler to process
        ConnectionRecycler connectionRecycler = null;
        try {
          connectionRecycler = ConnectionRecycler.getInstance(session);
        } catch (RemoteException re) {
          Logger.error(re.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, re);
        }

        //get logical server from the first data source cube and pass to ConnectionRecycler
        List dsCubes = model.getObjects(true, dataSourceCubeClass == null ? (dataSourceCubeClass = loadClass("com.ralnoro.iquery.metadata.business.DataSourceCube")) : dataSourceCubeClass);
        ISession iSession = null;

        //set connection lifetime to 1
        RetrievalPolicy rp = new RetrievalPolicy();
        // The policy passed to getConnection sets the connection lifetime to 1.
        rp.getConnectionConfiguration().setConnectionLifetime(1);

        if (dsCubes.size() > 0) {

            DataSourceCube cube = (DataSourceCube) dsCubes.get(0);

            try {
              LogicalServer logicalServer = cube.getServer().getLogicalServer();
              if (connectionRecycler != null) {
                OLAPConnectionResource resource = null;
                ConnectionInterface connection = null;

                connection = connectionRecycler.getConnection(model, logicalServer, rp);

                // handles a RecyclableConnection
                UserSessionConnectionDecorator realConnection = null;
                // A decorated connection is unwrapped one level; any other connection type leaves
                // iSession null, so no Metadata is built.
                if (connection instanceof UserSessionConnectionDecorator) {
                  realConnection = (UserSessionConnectionDecorator) connection;
                  ConnectionInterface decorated = realConnection.getComponent();
                  if (decorated instanceof OLAPConnectionResource) {
                    resource = (OLAPConnectionResource) decorated;
                    iSession = resource.getSession();
                  }
                // handle a regular connection
                } else if (connection instanceof OLAPConnectionResource) {
                        resource = (OLAPConnectionResource) connection;
                        iSession = resource.getSession();
                      }
                    if (iSession != null) {
                      meta = new Metadata(iSession);
                    }
              }
            } catch(MetadataException me) {
              Logger.error(me.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, me);
            } catch(ServiceException se) {
              Logger.error(se.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, se);
            } catch(RemoteException re) {
              Logger.error(re.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, re);
            } catch (ConnectionFactoryException cfe) {
              Logger.error(cfe.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, cfe);
            } catch(OLAPException olap) {
              Logger.error(olap.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, olap);
            }
          } else {
          Logger.error(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilNoDataSource.txt"), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass );
          }

    return meta;
  }
  /**
   * Process a BusinessModel data item to construct a sas-mdx function without using
   * the model or business query model.
   *
   * @param dataItem DataItem object
   * @return String a sas-mdx function derived from DataItem
   */
  public static String buildCoreExpression(DataItem dataItem) {
    // Works without a data selection: it creates a temporary selection from the item's business
    // model only to request a connection, then applies the same expression dispatch as
    // buildCoreExpressionWithMetaI. Differences: a fraction of total yields "" with an error log,
    // and calculated text is not wrapped in "( )".
    DataSelection model;
    BusinessModel bmModel = dataItem.getBusinessModel();
    // The temporary selection is removed from the business model again before each return that
    // follows.
    model = DataSelectionFactory.newDataSelection(bmModel);
    // getting the current session
    SessionContextInterface session = bmModel.getSession();

    //use ConnectionRecycler to process
    ConnectionRecycler connectionRecycler = null;
    Metadata MetaI = null;

    ArrayList metaPercentTemp = new ArrayList();
    try {
        connectionRecycler = ConnectionRecycler.getInstance(session);
    } catch (RemoteException re) {
        Logger.error(re.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, re);
    }

    //get logical server from the first data source cube and pass to ConnectionRecycler
    List dsCubes = bmModel.getObjects(true, dataSourceCubeClass == null ? (dataSourceCubeClass = loadClass("com.ralnoro.iquery.metadata.business.DataSourceCube")) : dataSourceCubeClass);
    ISession iSession = null;

    //set connection lifetime to 1
    RetrievalPolicy rp = new RetrievalPolicy();
    rp.getConnectionConfiguration().setConnectionLifetime(1);

    if (dsCubes.size() > 0) {

        DataSourceCube cube = (DataSourceCube) dsCubes.get(0);

        try {
          LogicalServer logicalServer = cube.getServer().getLogicalServer();
          if (connectionRecycler != null) {
            OLAPConnectionResource resource = null;
            ConnectionInterface connection = null;

            connection = connectionRecycler.getConnection(model, logicalServer, rp);

            // handles a RecyclableConnection
            UserSessionConnectionDecorator realConnection = null;
            if (connection instanceof UserSessionConnectionDecorator) {
              realConnection = (UserSessionConnectionDecorator) connection;
              ConnectionInterface decorated = realConnection.getComponent();
              if (decorated instanceof OLAPConnectionResource) {
                resource = (OLAPConnectionResource) decorated;
                iSession = resource.getSession();
              }
            // handle a regular connection
            } else if (connection instanceof OLAPConnectionResource) {
                    resource = (OLAPConnectionResource) connection;
                    iSession = resource.getSession();
                  }
                if (iSession != null) {
                  MetaI = new Metadata(iSession);
                }
          }
        } catch(MetadataException me) {
          Logger.error(me.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, me);
        } catch(ServiceException se) {
          Logger.error(se.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, se);
        } catch(RemoteException re) {
          Logger.error(re.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, re);
        } catch (ConnectionFactoryException cfe) {
          Logger.error(cfe.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, cfe);
        } catch(OLAPException olap) {
          Logger.error(olap.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, olap);
        }
      } else {
        Logger.error(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilNoDataSource.txt"), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass );
      }


    StringBuffer sb = new StringBuffer();

    ExpressionInterface exp = dataItem.getExpression();

    if (exp instanceof Dimension) {
      sb.append(getDimensionExpression((Dimension) exp));
    } else if (exp instanceof Hierarchy) {
        Level startingLevel = getStartingLevel(dataItem);
        sb.append(getHierarchyExpression((Hierarchy) exp, MetaI, startingLevel));
      } else if (exp instanceof Level) {
          sb.append(getLevelExpression((Level) exp));
        } else if (exp instanceof Measure) {
            sb.append(getMeasureExpression((Measure) exp));
          } else if (exp instanceof FractionOfTotalExpression) {
              // a fraction of total is not supported without a data selection
              sb.append("");
              String msg = IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpression.txt");
              Logger.error(msg, mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass);
            } else if (exp instanceof ResourceAwareStringExpression) {
                ResourceAwareStringExpression rasexp = (ResourceAwareStringExpression) exp;

                try{

                  HashMap resource_map = new HashMap();

                  List resources = rasexp.getResources(businessModelResourceClass == null ? (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) : businessModelResourceClass, 0xFFFF);
                  for(int i=0;i < resources.size();i++){
                    BusinessModelResource resource = (BusinessModelResource) resources.get(i);

                    if( resource instanceof DataItem) {
                      DataItem di = (DataItem) resource;
                      resource_map.put(di,buildCoreExpressionWithMetaI(di, MetaI, metaPercentTemp));
                    }
                    else if( resource instanceof Dimension ) {
                      Dimension dim = (Dimension) resource;
                      resource_map.put(dim,BusinessQueryOLAPUtil.getPhysDimensionName(dim));
                    }
                    else if( resource instanceof Hierarchy ) {
                      Hierarchy hier = (Hierarchy) resource;
                      resource_map.put(hier,BusinessQueryOLAPUtil.getPhysHierarchyName(hier));
                    }
                    else if( resource instanceof Level ) {
                      Level lev = (Level) resource;
                      resource_map.put(lev,BusinessQueryOLAPUtil.getPhysLevelName(lev));
                    }
                    else if( resource instanceof Measure ) {
                      Measure meas = (Measure) resource;
                      resource_map.put(meas,BusinessQueryOLAPUtil.getPhysMeasureName(meas));
                    }
                  }

                  // Nested data items are resolved through buildCoreExpressionWithMetaI and so
                  // keep their "( )" wrapping, while this outer text has none.
                  sb.append(rasexp.getText(resource_map));

                } catch (MetadataException me) {
                  bmModel.removeChild(model);
                  return null;
                }
              }

    bmModel.removeChild(model);

    return sb.toString();
  }



  /**
   * Process a BusinessModel data item to construct a sas-mdx function.
   *
   * @param dataItem DataItem object
   * @return String a sas-mdx function derived from DataItem
   */
  private static String buildCoreExpressionWithMetaI(DataItem dataItem,MetadataInterface MetaI, List metaPercentTemp) {
    // Dispatches on the expression type: dimension and hierarchy give level members, a level its
    // unique name plus ".MEMBERS", a measure its unique name, a fraction the placeholder with the
    // item recorded in metaPercentTemp, and calculated text is resolved recursively and wrapped.
    // Other types give ""; a metadata failure in calculated text gives null.
    StringBuffer sb = new StringBuffer();

    ExpressionInterface exp = dataItem.getExpression();

    if (exp instanceof Dimension) {
      sb.append(getDimensionExpression((Dimension) exp));
    } else if (exp instanceof Hierarchy) {
        Level startingLevel = getStartingLevel(dataItem);
        sb.append(getHierarchyExpression((Hierarchy) exp, MetaI, startingLevel));
      } else if (exp instanceof Level) {
          sb.append(getLevelExpression((Level) exp));
        } else if (exp instanceof Measure) {
            sb.append(getMeasureExpression((Measure) exp));
          } else if (exp instanceof FractionOfTotalExpression) {
              // Appended on every encounter, including nesting inside calculated text, so one item
              // may be listed more than once.
              metaPercentTemp.add(dataItem);
              sb.append("##Fraction##Total");
            } else if (exp instanceof ResourceAwareStringExpression) {
                ResourceAwareStringExpression rasexp = (ResourceAwareStringExpression) exp;

                try {

                  HashMap resource_map = new HashMap();

                  List resources = rasexp.getResources(businessModelResourceClass == null ? (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) : businessModelResourceClass, 0xFFFF);
                  for (int i=0;i < resources.size();i++) {
                    BusinessModelResource resource = (BusinessModelResource) resources.get(i);

                    if( resource instanceof DataItem) {
                      DataItem di = (DataItem) resource;
                      resource_map.put(di,buildCoreExpressionWithMetaI(di, MetaI, metaPercentTemp));
                    }
                    else if( resource instanceof Dimension ) {
                      Dimension dim = (Dimension) resource;
                      resource_map.put(dim,BusinessQueryOLAPUtil.getPhysDimensionName(dim));
                    }
                    else if( resource instanceof Hierarchy ) {
                      Hierarchy hier = (Hierarchy) resource;
                      resource_map.put(hier,BusinessQueryOLAPUtil.getPhysHierarchyName(hier));
                    }
                    else if( resource instanceof Level ) {
                      Level lev = (Level) resource;
                      resource_map.put(lev,BusinessQueryOLAPUtil.getPhysLevelName(lev));
                    }
                    else if( resource instanceof Measure ) {
                      Measure meas = (Measure) resource;
                      resource_map.put(meas,BusinessQueryOLAPUtil.getPhysMeasureName(meas));
                    }
                    }

                  String withExpressionApplied = rasexp.getText(resource_map);
                  StringBuffer resexpr = new StringBuffer();
                  StringBuffer rg = new StringBuffer();
                  // Example: text "[Measures].[Sales] * 2" becomes "( [Measures].[Sales] * 2 )";
                  // buildWITHClause checks for a placeholder right after this leading "( ".
                  rg.append("( " + withExpressionApplied + " )");
                  resexpr.append(rg.toString());
                  sb.append(resexpr.toString());

                } catch (MetadataException me) {
                  return null;
                }
              }
    return sb.toString();
  }
  /**
   * Construct the MDX expression for the members of the first level of the
   * default hierarchy of a dimension
   *
   * @param dimension Dimension object
   * @return String the MDX level members expression for the given dimension
   */
  private static String getDimensionExpression(Dimension dimension) {
    // Uses the default hierarchy, or the first when there is no default, takes its first level,
    // skipping an "All" level, and returns "<unique level name>.MEMBERS". Each metadata failure is
    // logged and returns null.
    StringBuffer mdx = new StringBuffer();
    Hierarchy hierarchy = null;
    String defaultHierarchy = null;
    String hierarchyUniqueName = null;
    try {
      defaultHierarchy = dimension.getDefaultHierarchy();
    } catch (MetadataException e) {
      try {
        Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationDefaultHierException.txt"), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
      } catch (ClassNotFoundException classnotfoundexception) {
      }
      return null;
    }

    List hierarchies;
    try {
      hierarchies = dimension.getHierarchies();
    } catch (MetadataException e) {
      try {
        Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierException.txt"), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
      } catch (ClassNotFoundException classnotfoundexception) {
      }
      return null;
    }

    // When no hierarchy matches the default name, the loop ends on the last hierarchy, which is
    // then used.
    for (Iterator i = hierarchies.iterator(); i.hasNext(); ) {
      hierarchy = (Hierarchy) i.next();

      try {
        hierarchyUniqueName = hierarchy.getHierarchyUniqueName();
      } catch (MetadataException e) {
        try {
          Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationUniqueHierException.txt"), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
        } catch (ClassNotFoundException classnotfoundexception) {
        }
        return null;
      }

      /*
       * Use the first hierarchy when there is no default, else stop at the default Hierarchy
       */
      if (defaultHierarchy == null || defaultHierarchy.equalsIgnoreCase(hierarchyUniqueName)) {
        break;
      }
    }

    List levels;
    try {
      levels = hierarchy.getLevels();
    } catch (MetadataException e) {
      try {
        Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelException.txt"), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
      } catch (ClassNotFoundException classnotfoundexception) {
      }
      return null;
    }

    Level eltLevel = (Level) levels.get(0);

    /*
     * Start at the second element in the list if the hierarchy is [All]
     */
    String levelName = null;
    try {
      levelName = eltLevel.getLevelName();
    } catch (MetadataException e) {
      try {
        Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelNameException.txt"), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
      } catch (ClassNotFoundException classnotfoundexception) {
      }
      return null;
    }

    // Example: levels "All Geography", "Region", "City" give "<unique name of Region>.MEMBERS"; a
    // hierarchy with only an "All" level keeps it.
    if (levelName.startsWith("All") && levels.size() > 1) {
      eltLevel = (Level) levels.get(1);
    }

    String uniqueLevelName = null;
    try {
      uniqueLevelName = eltLevel.getUniqueName();
    } catch (MetadataException e) {
      try {
        Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierUniqLevelNameException.txt"), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
      } catch (ClassNotFoundException classnotfoundexception) {
      }
      return null;
    }

    mdx.append(uniqueLevelName);
    mdx.append(".");
    mdx.append("MEMBERS");

    return mdx.toString();
  }

  /**
   * Construct the mdx hierarchy expression
   *
   * @param hierarchy
   * @param metaI metadata used to look up the level, or null to connect to the cube
   * @param startingLevel the starting level of the data item, or null
   * @return String the MDX level members expression for the given hierarchy
   */
  private static String getHierarchyExpression(Hierarchy hierarchy, MetadataInterface metaI, Level startingLevel) {
    // Finds the cube name through the first level's dimension, gets a metadata source (the session
    // handle or a new connection), asks it for the level matching cube, hierarchy and level name,
    // and returns "<unique level name>.MEMBERS". When the lookup yields no unique name, the model
    // level's own unique name is used.
    StringBuffer sb = new StringBuffer();
    List levels = null;
    String cubeName = null;
    Dimension dimension = null;

    /*
     * Get levels of the hierarchy
     */
    try {
      levels = hierarchy.getLevels();
    } catch (MetadataException e) {
      try {
        Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelsException.txt"), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
      } catch (ClassNotFoundException classnotfoundexception) {
      }
      return null;
    }

    if (levels == null) {
      Logger.error("No levels found", "com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration");
      return null;
    }

    Level eltLevel = (Level) levels.get(0);

    /*
     * Get Cube Name Level.getOwningDimension().getOwningCube().getCubeName();
     */

    try {
      // A null dimension or cube leaves cubeName null, and the lookup filter is then built with a
      // null cube name.
      dimension = eltLevel.getOwningDimension();
      if (dimension != null) {
        Cube cube = dimension.getOwningCube();
        if (cube != null) {
          cubeName = cube.getCubeName();
        }
      }
    } catch (MetadataException e) {
      String msg = e.getLocalizedMessage();
      Logger.error(msg, mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, e);
      return null;
    }

    /*
     * Create a connection to the cube and then retrieve the level.
     */
    MetadataInterface cube = null;
    String host = null;
    String port = null;
    String userid = "";
    String password = "";
    // Without a session handle a new Metadata connection is opened from the schema's connection:
    // host, port and the first credentials, with userid and password left as "" when no
    // credentials are listed.
    if (metaI == null) {
      try {
        if (dimension != null) {
          Cube cubeObj = dimension.getOwningCube();
          if (cubeObj != null) {
            OlapSchema schemaObj = cubeObj.getOwningOlapSchema();
            if (schemaObj != null) {
              Connection connectObj = ( (OMAOlapSchema) schemaObj).
                      getConnection();
              if (connectObj != null) {
                host = connectObj.getHostname();
                port = connectObj.getPort();
                List credlists = connectObj.getCredentialsList();
                if (credlists != null && credlists.size() != 0) {
                  Credentials credObj = (Credentials) credlists.get(0);
                  if (credObj != null) {
                    userid = credObj.getUserid();
                    password = credObj.getPassword();
                  }
                }
              }
            }
          }
          // Only MetadataException and OLAPException are caught here, so a port that is not
          // numeric leaves the method as NumberFormatException.
          Integer value1 = new Integer(port);
          int portId = value1.intValue();
          cube = new Metadata(host, portId, userid, password);
        }
      } catch (MetadataException me) {
        String msg = me.getLocalizedMessage();
        Logger.error(msg, mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, me);
        return null;
      } catch (OLAPException oe) {
        String msg = oe.getLocalizedMessage();
        Logger.error(msg, mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, oe);
        return null;
      }
    } else {
        cube = metaI;
      }
    String levelUnique = null;

    // A starting level on the data item replaces the first level for the lookup.
    if (startingLevel != null) {
        eltLevel = startingLevel;
      }

    MetadataInterface metaData = cube;
    Filter myFilter = new Filter();
    try {
      myFilter.setCubeName(cubeName);
      myFilter.setUniqueHierarchyName(hierarchy.getHierarchyUniqueName());
      myFilter.setLevelName(eltLevel.getLevelName());

      // The first level returned by the lookup supplies the unique name; an empty result throws
      // ArrayIndexOutOfBoundsException.
      levelUnique = metaData.getLevels(myFilter)[0].getUniqueName();
    } catch (MetadataException me) {
      Logger.error(me.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, me);
      return null;
    } catch(OLAPException eo) {
      Logger.error(eo.getLocalizedMessage(), mdxGenerationClass==null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, eo);
      return null;
    }
    // The fallback skips a leading "All" level as getDimensionExpression does.
    if (levelUnique == null) {
      String levelName = null;
      try {
        levelName = eltLevel.getLevelName();
      } catch (MetadataException exception) {
        try {
          Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierHierLevelNameException.txt"), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
        } catch (ClassNotFoundException classnotfoundexception) {
        }
        return null;
      }

      /*
       * Start at the second element in the list if the hierarchy is [All]
       */
      if (levelName.startsWith("All") && levels.size() > 1) {
        eltLevel = (Level) levels.get(1);
      }

      try {
        levelUnique = eltLevel.getUniqueName();
      } catch (MetadataException e) {
        try {
          Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierUniqueNameException.txt"), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
        } catch (ClassNotFoundException classnotfoundexception) {
        }
        return null;
      }
    }
    sb.append(levelUnique);
    sb.append(".MEMBERS");
    return sb.toString();
  }

  /**
   * Build the MDX set expression of a filter on a data item that is not a result item.
   *
   * @param filterItem
   * @param filterDataItem
   * @throws Exception //any thing that throw during the try needs individual catch
   */
  private String buildAsClauseForOrphanedFilter(FilterItem filterItem, DataItem filterDataItem)
          throws Exception {
    // Builds the core expression of the orphaned item and filters it with the filter's steps:
    // member filters through MemberFilter, data-based filters as " { FILTER({<core>}, <condition>)
    // }", compound steps through StepManager. A null step leaves the core expression unfiltered.
    StringBuffer asBuffer = new StringBuffer();
    String filterClause = buildCoreExpressionWithMetaI(filterDataItem,metaI, totalPercentTemp);

    StepInterface filter = generateSteps(filterItem.getExpression());

    // generateSteps returns a CompoundStep for compound, multiple and between expressions, so
    // those all take the StepManager branch.
    if (filter instanceof DataItemMemberFilter) {
      filterClause = MemberFilter.getMDXExpression(model,filterClause,(DataItemMemberFilter) filter);
      String[] labels = new String[] { filterClause } ;
      if (debug) {
          Logger.debug(IQDataServicesResourceBundle.getMessageString("MDXGenerationMember.fmt.txt", labels), this);
      }
    } else {
      if (filter instanceof DataItemDataBasedFilter) {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(" { FILTER({");
        strBuf.append(filterClause);
        strBuf.append("}, ");

        StringBuffer queryExpression2 = new StringBuffer();
        queryExpression2.append(DataBasedFilter.getMDXExpression(model,strBuf.toString(),(DataItemDataBasedFilter) filter));
        queryExpression2.append(") }");
        filterClause = queryExpression2.toString();
        String[] labels = new String[] { filterClause } ;
        if (debug) {
          Logger.debug(IQDataServicesResourceBundle.getMessageString("MDXGenerationDataBased.fmt.txt", labels), this);
        }
      } else {
        if (filter instanceof CompoundStep) {
          StepManager step = new StepManager((CompoundStep) filter);
          String[] labels1 = new String[] { filterClause } ;
          Logger.debug(IQDataServicesResourceBundle.getMessageString("MDXGenerationCore.fmt.txt", labels1), this);
          filterClause = step.generateMDX(model,filterClause);
          String[] labels = new String[] { filterClause } ;
          if (debug) {
            Logger.debug(IQDataServicesResourceBundle.getMessageString("MDXGenerationCompound.fmt.txt", labels), this);
          }
        }
      }
    }

    asBuffer.append(filterClause);

    return asBuffer.toString();
  }

  /**
   * Determines if a filter contains orphaned data items
   * @param bqItems List of data items used in selection
   * @return List of DataItems that are not used on the result items, or null
   */
  private List getOrphanedFilterDataItems(List bqItems, FilterItem filterItem) {
    // Resolves result items and the filter's data items one reference level deep and returns the
    // filter items not among the result items, compared with List.contains; duplicates are kept,
    // and null is returned when there are none.
    List filterList = null;
    List ldi = filterItem.getDataItems(0);
    Iterator filterIterator = ldi.iterator();
    Iterator bqIt = bqItems.iterator();


    List formalBQList = new ArrayList();
    while (bqIt.hasNext()) {
      DataItem itemb = (DataItem) bqIt.next();
      if (itemb instanceof DataItemReference) {
           itemb = ((DataItemReference) itemb).getBaseDataItem();
         }
      formalBQList.add(itemb);
    }

    while (filterIterator.hasNext()){
       Object nextObject = filterIterator.next();
       DataItem newDi = null;

       if (nextObject instanceof DataItemReference) {
         newDi = ((DataItemReference) nextObject).getBaseDataItem();
       } else
       if (nextObject instanceof DataItem) {
         newDi = (DataItem) nextObject;
       }

      if (newDi != null && !formalBQList.contains(newDi)){
         if (filterList == null){
            filterList = new ArrayList();
         }
         filterList.add(newDi);
      }
    }

    return filterList;
  }

  /**
   * Determines which data items used on steps are not result items
   * @param bqItems List of data items used in selection
   * @param data2ProcessList  List of dataitems used on the steps
   * @return List of DataItems that are not used on the result items, or null
   */
  private List getOrphanedStepDataItems(List bqItems, List data2ProcessList) {
    // Resolves every reference chain fully on both sides and returns the operands that are not
    // result items, each once; null when there are none.
    List filterList = null;
    Iterator filterIterator = data2ProcessList.iterator();
    Iterator bqIt = bqItems.iterator();

    List formalBQList = new ArrayList();
    while (bqIt.hasNext()) {
      DataItem itemb = (DataItem) bqIt.next();
      while (itemb instanceof DataItemReference) {
             itemb = ((DataItemReference) itemb).getBaseDataItem();
      }
      formalBQList.add(itemb);
    }

    while (filterIterator.hasNext()){
       DataItem newDi = (DataItem) filterIterator.next();
       while (newDi instanceof DataItemReference) {
             newDi = ((DataItemReference) newDi).getBaseDataItem();
         }

      if (!formalBQList.contains(newDi)){
         if (filterList == null){
            filterList = new ArrayList();
         }
         filterList.add(newDi);
         // Adding the found item to formalBQList makes a later occurrence count as known, which
         // removes duplicates.
         formalBQList.add(newDi);
      }
    }

    return filterList;
  }


  /**
   * Determines if a filter contains an orphaned data item
   * @param bqItems List of data items used in selection
   * @return DataItem representing a single orphaned data item
   */
  private DataItem getOrphanedFilterDataItem(List bqItems, FilterItem filterItem) {
    // Only the filter's first data item is checked; it is resolved through every reference level
    // and compared by identity with each resolved result item. Returns the resolved item when no
    // result item matches, else null.
    DataItem orphanedDataItem = null;

    List ldi = filterItem.getDataItems(0);
    DataItem filterDataItem = (DataItem) ldi.get(0);

    while (filterDataItem instanceof DataItemReference) {
       filterDataItem = ((DataItemReference) filterDataItem).getBaseDataItem();
    }

    boolean isItemFound = false;
    Iterator bqIt = bqItems.iterator();
    while (bqIt.hasNext() && isItemFound == false) {
      DataItem item = (DataItem) bqIt.next();
      while (item instanceof DataItemReference) {
             item = ((DataItemReference) item).getBaseDataItem();
      }
      if (item == filterDataItem) {
        isItemFound = true;
      }
    }

    if (isItemFound == false){
      orphanedDataItem = filterDataItem;
    }

    return orphanedDataItem;
  }

  /**
   * Construct the level expression for the given data item.
   *
   * @param level
   * @return String the MDX expression for this level
   */
  private static String getLevelExpression(Level level) {
    // Example: unique name "[Time].[Year]" gives "[Time].[Year].MEMBERS"; a metadata failure is
    // logged and returns null.
    StringBuffer sb = new StringBuffer();
    String levelUniqueName = null;

    /*
     * Create MDX with uniqueName
     */
    try {
      levelUniqueName = level.getLevelUniqueName();
    } catch (MetadataException e) {
      try {
        Logger.error( IQDataServicesResourceBundle.getStringResource( "MDXGenerationLevelNameException.txt" ), Class.forName( "com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration" ) );
      } catch (ClassNotFoundException cnfe) {
      }
      return null;
    }
    sb.append(levelUniqueName);
    sb.append(".MEMBERS");

    return sb.toString();
  }

  /**
   * Construct the measure expression for the given data item.
   *
   * @param measure
   * @return String the MDX expression for this measure
   */
  private static String getMeasureExpression(Measure measure) {
    // Returns the measure's unique name as given, or null after logging a metadata failure.
    StringBuffer sb = new StringBuffer();

    String uniqueName = null;
    /*
     * Create MDX with measureUniqueName
     */
    try {
      uniqueName = measure.getUniqueName();
    } catch (MetadataException e) {
      try {
        Logger.error( IQDataServicesResourceBundle.getStringResource( "MDXGenerationMeasureLevelNameException.txt" ), Class.forName( "com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration" ) );
      } catch (ClassNotFoundException cnfe) {
      }
      return null;
    }
    sb.append(uniqueName);
    return sb.toString();
  }

  /**
   * Retrieve the LogicalServer associated to the BusinessQuery from the DataSource
   *
   * @return LogicalServer
   */
  private LogicalServer getLogicalServer()
        throws GenerationException {
        // With no DataSourceCube, get(0) throws IndexOutOfBoundsException outside the try, so it
        // is not turned into GenerationException.
        DataSource dsCube = (DataSource) model.getObjects(true, dataSourceCubeClass == null ? (dataSourceCubeClass = loadClass("com.ralnoro.iquery.metadata.business.DataSourceCube")) : dataSourceCubeClass).get(0);
        LogicalServer logicalServer = null;

        try {
          logicalServer = dsCube.getServer().getLogicalServer();
        } catch (MetadataException e) {
          throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("MDXGenerationCantGetServer.txt"));
        }

    return logicalServer;
  }

  /**
   * Retrieve the starting level of the hierarchy
   *
   * @param dataItem
   * @return Level startingLevel
   */
  private static Level getStartingLevel(DataItem dataItem) {
    // Returns null after a warning when the level cannot be read; getHierarchyExpression then uses
    // the hierarchy's first level.
    Level startingLevel = null;

    try {
      startingLevel =  dataItem.getStartingLevel();
    } catch (MetadataException e) {
      try {
        Logger.warn( "A MetadataException was thrown while getting the starting level.",  Class.forName( "com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration" ) );
      } catch (ClassNotFoundException cnfe) {
      }
    }

    return startingLevel;
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so the callers that fill the
   * static class caches need no checked exception handling.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName( className );
    } catch (ClassNotFoundException exception) {
      throw new NoClassDefFoundError( exception.getMessage() );
    }
  }
}
