/*
 * Produces MDX text for totals on one data item of an OLAP business query: WITH-clause SET and
 * MEMBER definitions built from UNION, CROSSJOIN, AGGREGATE, INTERSECT, FILTER and HIERARCHIZE
 * expressions. The constructor fixes the item, the totaling type and the labels. getTotalMember
 * stores the total member's name in totalingDefinition, and generateWITHMDXSet, getTotalSetMDX and
 * generateWITHMDXCombinedSet return null until that has happened. generateTotalingMDX is the
 * largest path: it picks grand, single-dimension or multi-dimension totaling from the total type
 * and list sizes, appends one definition after another, and moves rowLabel forward so each new set
 * wraps the previous one; getTotalSETLabel, isMeasureOnTop and getMergedMeasure then expose the
 * outcome. Counters and the applyTotalSort buffer live on the instance, so repeated calls keep
 * numbering names upward and keep adding sort sets.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public class BusinessQueryTotal {
  /**
   * Compared against BusinessQuery.TOTAL_NONE at the start of nearly every generator, which then
   * returns null or does nothing.
   */
  String totalingType;
  int emptycount1 = 1;
  int emptycount2 = 2;

  /**
   * Suffix of the second helper measure from the latest createEmptyMDX call; the FILTER sets in
   * generateTotalingMDX read it right after that call to reference the member just defined.
   */
  int emptycountOld;
  /**
   * Number for the [&&SETn] helper sets written by generateTotalingMDX; it starts at 2 and is
   * bumped after each two-level step, so later steps on the same instance get fresh names.
   */
  int setCount = 2;
  String defaultTotalLabel;
  String labelForDataItemInSet;
  /**
   * Set from the data selection at the start of generateTotalingMDX and read by
   * mergeMeasureWithColumn, which therefore needs generateTotalingMDX to have run first.
   */
  BusinessQueryActionType sortType;

  /**
   * Last string returned by mergeMeasureWithColumn inside generateTotalingMDX; may be empty when
   * nothing was merged.
   */
  String mergerMeasures;
  DataSelection dataSelection;

  DataItem dataItem;
  /**
   * Unique name of the total member, written only by getTotalMember; while it is null the set
   * generators return null.
   */
  String totalingDefinition;
  /**
   * Name of the fractional aggregate member, written only by generateWITHMDXFractionalMember.
   */
  String totalingDefinition2;

  String dataItemLabel;
  /**
   * Set name produced by generateWITHMDXSet or getTotalSetMDX; generateWITHMDXCombinedSet puts
   * whatever it holds into the combined set body.
   */
  String totaledDataItemLabel;
  String totalStringUsed;
  /**
   * A single space here means no grand-total label was given; the grand-all generators swap it for
   * "&T" on first use and keep that value for later calls.
   */
  String grandTotalLabelAllTotals = " ";
  /**
   * Name of the newest set in the chain that generateTotalingMDX builds; each step puts it inside
   * a new definition and then points it at that definition, so it ends as the outermost total set.
   */
  String rowLabel;
  /**
   * Taken from the caller in generateTotalingMDX and forced to true when the measure set equals
   * the first row item in the single-dimension branch; it decides the CROSSJOIN argument order.
   */
  boolean measureAtTop = false;
  boolean applyMergedMeasure = false;

  /**
   * Accumulates sort-merge sets from every mergeMeasureWithColumn call on a sorted axis; nothing
   * in the class clears it.
   */
  StringBuffer applyTotalSort = new StringBuffer();

  /**
   * Line break and five-space indent that separate "SET x AS" from its quoted body in every
   * generated definition.
   */
  String newline = System.getProperty("line.separator");
  String newtab = "     "; // 5 spaces.

  private static final Logger _logger = LogManager
      .getLogger(BusinessQueryTotal.class);

  /**
   * Reads the label from dataItem at once, so dataItem must not be null; the total definition and
   * totaled label start null and are filled by later calls.
   */
  public BusinessQueryTotal(DataItem dataItem, String typeOfTotaling,
      String defaultTotalLabel, String labelForDataItemInSet) {
    this.totalingType = typeOfTotaling;
    this.dataItemLabel = dataItem.getLabel();
    this.defaultTotalLabel = defaultTotalLabel;
    this.labelForDataItemInSet = labelForDataItemInSet;
    this.dataItem = dataItem;
    this.totalingDefinition = null;
    this.totaledDataItemLabel = null;

  }

  /**
   * Reflects the last generateTotalingMDX call, including the single-dimension branch forcing it
   * to true.
   */
  public boolean isMeasureOnTop() {
    return measureAtTop;
  }

  public String getMergedMeasure() {
    return mergerMeasures;
  }

  /**
   * Builds "[NON EMPTY ]UNION(core, X)", where X is the first row total when dimensionTotalList is
   * empty, a braced single element, or a CROSSJOIN chain over several elements. With elements A
   * and B the buffer reaches "UNION(core, CROSSJOIN({A}, {B}, " and the trailing ", " is swapped
   * for two closing parentheses, giving "UNION(core, CROSSJOIN({A}, {B}))".
   */
  public String generateUNIONMDX(List rowTotalList, String coreMDXExpression,
      List dimensionTotalList, List column_row, List checkList,
      boolean nonEmptyTotal) {
    StringBuffer MDXExpression = new StringBuffer();
    int openParenthesesCount = 0;
    if (nonEmptyTotal) {
      MDXExpression.append("NON EMPTY UNION");
    } else {
      MDXExpression.append("UNION");
    }
    MDXExpression.append("(");
    boolean manyColumnOrRow = false;
    boolean measureInColumnOrRow = false;
    if (column_row.size() > 1) {
      manyColumnOrRow = true;
    }
    // Counts the UNION parenthesis; each CROSSJOIN opened below adds one, and the final
    // replacement emits exactly this many closers.
    openParenthesesCount++;

    Iterator iteratorC = column_row.iterator();
    while (iteratorC.hasNext()) {
      DataItem _resultItem = (DataItem) iteratorC.next();
      StructureOfDataItem _structure = _resultItem.getStructure();
      if (_structure == StructureOfDataItem.STRUCTURE_MEASURE) {
        measureInColumnOrRow = true;
      }
    }
    MDXExpression.append(coreMDXExpression);
    MDXExpression.append(", ");

    // With no dimension totals the first entry of rowTotalList is used directly, so that list must
    // then hold at least one element.
    if (dimensionTotalList.size() == 0) {
      MDXExpression.append((String) rowTotalList.get(0));
      MDXExpression.append(")");
      return MDXExpression.toString();
    } else if (dimensionTotalList.size() == 1) {
      String totalElement = (String) dimensionTotalList.get(0);
      // A single null total skips UNION entirely and hands back the core expression unchanged.
      if (totalElement == null) {
        return coreMDXExpression;
      } else {
        MDXExpression.append("{");
        MDXExpression.append(totalElement);
        MDXExpression.append("}, ");
      }
    } else {
      Iterator iterator = dimensionTotalList.iterator();
      while (iterator.hasNext()) {
        String totalElement = (String) iterator.next();
        // Every element except the last opens a CROSSJOIN, so n elements nest n-1 CROSSJOINs, each
        // closed by the final replacement.
        if (iterator.hasNext()) {
          MDXExpression.append("CROSSJOIN");
          MDXExpression.append("(");
          openParenthesesCount++;
        }
        // A null entry writes no braced set, but the CROSSJOIN opened for it above still stays in
        // the text.
        if (totalElement != null) {
          MDXExpression.append("{");
          MDXExpression.append(totalElement);
          MDXExpression.append("}, ");
        }
      }
    }
    if (MDXExpression.length() > 2) {
      StringBuffer closeParentheses = new StringBuffer();
      for (int i = 0; i < openParenthesesCount; i++) {
        closeParentheses.append(")");
      }
      // The last two characters are the ", " left by the final element; replacing them closes
      // every open call. One element: "UNION(core, {T}, " becomes "UNION(core, {T})".
      MDXExpression.replace(MDXExpression.length() - 2, MDXExpression.length(),
          closeParentheses.toString());
    }
    return MDXExpression.toString();

  }

  /**
   * Returns null when totaling is off (logging an error) or before getTotalMember has set the
   * definition. Otherwise it forms "[<item label>AND<default total label>]", e.g.
   * "[YearANDTotal]", and also stores it in totaledDataItemLabel.
   */
  public String getTotalSetMDX() {
    if (totalingType.equals(BusinessQuery.TOTAL_NONE)) {
      if (_logger.isEnabled(Level.ERROR)) {
        _logger
            .error(IQDataServicesResourceBundle
                .getStringResource("BusinessQueryTotalNoTotaling.txt"));
      }
      return null;
    } else if (totalingType.equals(BusinessQuery.TOTAL_NONE)) {
      return null;
    }

    if (totalingDefinition == null) {
      return null;
    }

    StringBuffer combinedSetWithTotalMember = new StringBuffer();
    combinedSetWithTotalMember.append("[");
    combinedSetWithTotalMember.append(dataItemLabel);
    combinedSetWithTotalMember.append("AND");
    combinedSetWithTotalMember.append(defaultTotalLabel);
    combinedSetWithTotalMember.append("]");
    totaledDataItemLabel = combinedSetWithTotalMember.toString();

    return totaledDataItemLabel;
  }

  public String getTotalType() {
    return totalingType;
  }

  /**
   * Needs totalingDefinition to be set by getTotalMember. Emits "SET [<label>AND<default>] AS
   * '{<labelForDataItemInSet>, <totaledDataItemLabel>}'", pairing the item's own set with the
   * total set named earlier; if no total set name was stored yet, the text null is written in its
   * place.
   */
  public String generateWITHMDXCombinedSet(DataSelection model, Role role) {
    if (totalingType.equals(BusinessQuery.TOTAL_NONE)) {
      return null;
    }

    if (totalingDefinition == null) {
      return null;
    }

    StringBuffer MDXExpression = new StringBuffer();
    StringBuffer combinedSetWithTotalMember = new StringBuffer();
    combinedSetWithTotalMember.append("[");
    combinedSetWithTotalMember.append(dataItemLabel);
    combinedSetWithTotalMember.append("AND");
    combinedSetWithTotalMember.append(defaultTotalLabel);
    combinedSetWithTotalMember.append("]");
    String uncombinedTotalLabel = totaledDataItemLabel;
    MDXExpression.append(newline);
    MDXExpression.append("SET");
    MDXExpression.append(" ");
    MDXExpression.append(combinedSetWithTotalMember.toString());
    MDXExpression.append(" AS");
    MDXExpression.append(newline + newtab);
    MDXExpression.append(" '{");
    MDXExpression.append(labelForDataItemInSet);
    MDXExpression.append(", ");
    MDXExpression.append(uncombinedTotalLabel);
    MDXExpression.append("}' ");
    return MDXExpression.toString();
  }

  /**
   * Names the total set "[<item label>TOTAL ]" with a space before the closing bracket, stores
   * that name for later use by generateWITHMDXCombinedSet, and defines the set as the braced total
   * member from getTotalMember. For label Year the name is "[YearTOTAL ]".
   */
  public String generateWITHMDXSet() {
    if (totalingType == BusinessQuery.TOTAL_NONE) {
      return null;
    }

    if (totalingDefinition == null) {
      return null;
    }

    StringBuffer MDXExpression = new StringBuffer();
    StringBuffer setWithTotalMember = new StringBuffer();
    setWithTotalMember.append("[");
    setWithTotalMember.append(dataItemLabel);
    setWithTotalMember.append("TOTAL");
    setWithTotalMember.append(" ");
    setWithTotalMember.append("]");
    totaledDataItemLabel = setWithTotalMember.toString();

    MDXExpression.append(newline);
    MDXExpression.append("SET");
    MDXExpression.append(" ");
    MDXExpression.append(totaledDataItemLabel);
    MDXExpression.append(" ");
    MDXExpression.append(" AS");
    MDXExpression.append(newline + newtab);
    MDXExpression.append(" '{");
    MDXExpression.append(totalingDefinition);
    MDXExpression.append("}' ");
    return MDXExpression.toString();

  }

  /**
   * Gives the item label only while totaling is active.
   */
  public String getTotalingLabel() {
    if (totalingType == BusinessQuery.TOTAL_NONE) {
      return null;
    }

    return dataItemLabel;
  }

  /**
   * Ignored when totaling is off; otherwise replaces the single-space placeholder that the
   * grand-all generators test for.
   */
  public void setGrandTotalLabelForAllTotals(String label)
  {
    if (totalingType == BusinessQuery.TOTAL_NONE) {
      return;
    }

    grandTotalLabelAllTotals = label;
  }

  public String getTotalingDefinition() {
    if (totalingType == BusinessQuery.TOTAL_NONE) {
      return null;
    }

    return this.totalingDefinition;
  }

  /**
   * Stays null until generateWITHMDXFractionalMember has run.
   */
  public String getTotalingFractionalDefinition() {
    if (totalingType == BusinessQuery.TOTAL_NONE) {
      return null;
    }

    return this.totalingDefinition2;
  }

  /**
   * Emits "MEMBER <hierarchy all-member name>.[<default label>] as 'Aggregate(" and stops there,
   * leaving the quote and the call open; setGrandTotalingLine and generateTotalingMDX complete
   * text of that shape by appending a set label and ")' ".
   */
  public String generateWITHMDXMember() {
    String hierarchyNameAllMembers;
    if (totalingType == BusinessQuery.TOTAL_NONE) {
      return null;
    }

    // only a hierarchy, level or dimension expression, or an allowed
    // calculated expression, can be totaled
    ExpressionInterface expression = dataItem.getExpression();
    // Only hierarchies, levels, dimensions, or string expressions outside the measure dimension
    // can carry a total member; any other expression gives null.
    if (!((expression instanceof Hierarchy)
        || (expression instanceof com.ralnoro.iquery.metadata.physical.Level)
        || (expression instanceof Dimension) || isAnAllowedCalculatedExpression(expression))) {
      return null;
    }

    // 
    // obtain the specific hierarchy for the inclusion into 
    // this expression
    //
    hierarchyNameAllMembers = null;
    // A failure to resolve the hierarchy's all-member name is logged and turns into null rather
    // than an exception.
    try {
      hierarchyNameAllMembers = BusinessQueryOLAPUtil
          .getUniqueNameWithHierarchyAllMember(dataItem);
    } catch (MetadataException e) {
      if (_logger.isEnabled(Level.ERROR)) {
        _logger
            .error(IQDataServicesResourceBundle
                .getStringResource("MDXGenerationHierNameAllMemberException.txt"));
      }
      return null;
    }

    StringBuffer MDXExpression = new StringBuffer();

    MDXExpression.append(newline);
    MDXExpression.append("MEMBER");
    MDXExpression.append(" ");
    MDXExpression.append(hierarchyNameAllMembers);
    MDXExpression.append(".[");
    MDXExpression.append(defaultTotalLabel);
    MDXExpression.append("] as");
    MDXExpression.append(newline + newtab);

    // totaling
    MDXExpression.append("'Aggregate(");
    return MDXExpression.toString();
  }

  public String getTotalSETLabel() {
    return rowLabel;
  }

  /**
   * Same open Aggregate( member as generateWITHMDXMember, but named with the grand-total label.
   */
  public String generateWITHGrandALLMDXMember() {
    String hierarchyNameAllMembers;
    if (totalingType == BusinessQuery.TOTAL_NONE) {
      return null;
    }

    // only a hierarchy, level or dimension expression, or an allowed
    // calculated expression, can be totaled
    ExpressionInterface expression = dataItem.getExpression();
    if (!((expression instanceof Hierarchy)
        || (expression instanceof com.ralnoro.iquery.metadata.physical.Level)
        || (expression instanceof Dimension) || isAnAllowedCalculatedExpression(expression))) {
      return null;
    }

    // 
    // obtain the specific hierarchy for the inclusion into 
    // this expression
    //
    hierarchyNameAllMembers = null;
    try {
      hierarchyNameAllMembers = BusinessQueryOLAPUtil
          .getUniqueNameWithHierarchyAllMember(dataItem);
    } catch (MetadataException e) {
      if (_logger.isEnabled(Level.ERROR)) {
        _logger
            .error(IQDataServicesResourceBundle
                .getStringResource("MDXGenerationHierNameAllMemberException.txt"));
      }
      return null;
    }

    StringBuffer MDXExpression = new StringBuffer();

    MDXExpression.append(newline);
    MDXExpression.append("MEMBER");
    MDXExpression.append(" ");
    MDXExpression.append(hierarchyNameAllMembers);
    MDXExpression.append(".[");
    // The single-space placeholder means no label was supplied; "&T" replaces it and is kept in
    // the field, so getTotalGrandForALLTotalMember later produces the same member name.
    if (grandTotalLabelAllTotals.equalsIgnoreCase(" ")) { // NLS enabled
      grandTotalLabelAllTotals = "&T"; // NLS enabled
    }
    MDXExpression.append(grandTotalLabelAllTotals);
    MDXExpression.append("] as");
    MDXExpression.append(newline + newtab);

    // totaling
    MDXExpression.append("'Aggregate(");
    return MDXExpression.toString();

  }

  /**
   * Builds "<hierarchy all-member name>.[<default label>]" and stores it in totalingDefinition;
   * this call is what lets generateWITHMDXSet, getTotalSetMDX and generateWITHMDXCombinedSet
   * return text instead of null.
   */
  public String getTotalMember() {
    if (totalingType == BusinessQuery.TOTAL_NONE) {
      return null;
    }

    // only a hierarchy, level or dimension expression, or an allowed
    // calculated expression, can be totaled
    ExpressionInterface expression = dataItem.getExpression();
    if (!((expression instanceof Hierarchy)
        || (expression instanceof com.ralnoro.iquery.metadata.physical.Level)
        || (expression instanceof Dimension) || isAnAllowedCalculatedExpression(expression))) {
      return null;
    }

    String hierarchyNameAllMembers = null;
    try {
      hierarchyNameAllMembers = BusinessQueryOLAPUtil
          .getUniqueNameWithHierarchyAllMember(dataItem);
    } catch (MetadataException e) {
      if (_logger.isEnabled(Level.ERROR)) {
        _logger
            .error(IQDataServicesResourceBundle
                .getStringResource("MDXGenerationHierNameAllMemberException.txt"));
      }
      return null;
    }

    StringBuffer calculatedTotalMember = new StringBuffer();
    calculatedTotalMember.append(hierarchyNameAllMembers);
    calculatedTotalMember.append(".[");
    calculatedTotalMember.append(defaultTotalLabel);
    calculatedTotalMember.append("]");
    this.totalingDefinition = calculatedTotalMember.toString();

    return this.totalingDefinition;
  }

  /**
   * True only for a ResourceAwareStringExpression whose data item lies outside the measure
   * dimension; a metadata error during that check is logged and counts as false.
   */
  private boolean isAnAllowedCalculatedExpression(ExpressionInterface expression) {
    boolean isAnAllowedCalculatedExpr = false;

    if (expression instanceof ResourceAwareStringExpression) {

      try {
        if (dataItem != null
            && !BusinessQueryOLAPUtil.isInMeasureDimension(dataItem.getBusinessModel(), dataItem)) {
          isAnAllowedCalculatedExpr = true;
        }
      } catch (MetadataException e) {
        if (_logger.isEnabled(Level.ERROR)) {
          _logger
              .error(IQDataServicesResourceBundle
                  .getStringResource("BusinessQueryTotalExceptionDeterminingMeasure.txt"));
        }
      }
    }

    return isAnAllowedCalculatedExpr;
  }

  /**
   * Builds the WITH-clause text for one axis's totals and returns it, or "" when rowTotalList is
   * empty. One of four paths runs: grand total; a single dimension; several dimensions with one or
   * two subtotal levels or more; or the fractional all-total special case. Each path appends
   * definitions that wrap the current rowLabel and then moves rowLabel to the new set, so the
   * field ends naming the outermost set for getTotalSETLabel. Lists are read by index without size
   * checks, so callers must supply matching lengths.
   */
  public String generateTotalingMDX(String totalType, boolean calculatedRowIs,
      boolean onlyMeasuresOnRow, String rowLabel1, String totalLabel,
      List rowTotalSelectList, List grandTotalDimensionRowList, List rows,
      List grandNameDimensionRowList, boolean nonEmptyTotal,
      List rowTotalList, List rowTotalLabelList,
      List rowTotalCurrentMemberList, List rowTotalNameList,
      List rowMDXGrandALLMembersList, List rowGrandALLMemberNameList,
      Role role, List measuresColumnTotalingList,
      StringBuffer measureInColumnTotaling, boolean isMeasureAtTop,
      boolean isFractionalTotalExpressionTurnOnTotalingRow,
      Map resultItemMap, List currentMemberList, Role roleInMeasure,
      int numberOfMeasures,
      boolean isFractionalTotalExpressionTurnOnTotalingColumnSub,
      DataSelection dataSelection) {
    // Keeps only the non-measure items of rows; several branch tests compare its size with rows to
    // detect a measure sharing the axis.
    List rows1 = new ArrayList();

    // Defaulting to HIDDEN keeps the later roleInMeasure.equals(role) tests from failing on null.
    if (roleInMeasure == null) {
      roleInMeasure = Role.HIDDEN;
    }

    this.measureAtTop = isMeasureAtTop;
    this.dataSelection = dataSelection;
    // dataSelection must not be null; the sort direction stored here drives
    // mergeMeasureWithColumn.
    sortType = dataSelection.getSortDirection(role);

    Iterator iR = rows.iterator();
    while (iR.hasNext ()) {
      DataItem rS = (DataItem) iR.next();
      if (rS.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
        rows1.add(rS);
      }
    }
    

    StringBuffer rowSelect = new StringBuffer();
    this.rowLabel = rowLabel1;

    // The fields set above (measure position, selection, sort type, rowLabel) are updated even
    // when this early return is taken.
    if (rowTotalList.size() == 0) {
      return "";
    }

    boolean processSubtotalsForFractional = false;
    boolean subTotalInsideDim = false;
    // Marks subtotals inside a dimension: more row items than totals, e.g. three row items with
    // two totals.
    if (rows.size() > rowTotalList.size() && totalType.equalsIgnoreCase (BusinessQuery.SUBTOTAL)) {
      subTotalInsideDim = true;
    }

    // Grand totals apply only when the axis is neither a calculated row nor measures alone.
    if (totalType.equalsIgnoreCase (BusinessQuery.GRANDTOTAL) && !calculatedRowIs && !onlyMeasuresOnRow) {
      // Role names are embedded so row and column totals do not share set names: ROW gives
      // "[&&GRANDTOTROW&]".
      totalLabel = "[&&GRANDTOT" + _toLabelPart(role) + "&]";   // NLS enabled
      String rowSelectStr = setGrandTotalingLine(rowTotalList, rowLabel,
          totalLabel, rowTotalSelectList, grandTotalDimensionRowList, rows,
          grandNameDimensionRowList,
          isFractionalTotalExpressionTurnOnTotalingRow, nonEmptyTotal);
      rowSelect.append(rowSelectStr);

      // For a fractional total only the aggregate member lines are returned, and rowLabel keeps
      // the caller's set.
      if (isFractionalTotalExpressionTurnOnTotalingRow) { 
      } else {
        // The grand total set is braced and becomes the chain head before merging, so the measure
        // CROSSJOIN wraps the grand total set.
        rowLabel = "{[&&GRANDTOT" + _toLabelPart(role) + "&]}";   // NLS enabled
        mergerMeasures = mergeMeasureWithColumn(measureInColumnTotaling,
            isMeasureAtTop, role);
          // An empty merge string means no sort and no measures for this axis, so nothing is
          // appended.
          if (mergerMeasures.length() > 0) {
            rowSelect.append(mergerMeasures);
        }
      } 
      return (rowSelect.toString ());
      
    } else if ((((totalType.equalsIgnoreCase(BusinessQuery.SUBTOTAL) || totalType
        .equalsIgnoreCase(BusinessQuery.ALLTOTAL)) || isFractionalTotalExpressionTurnOnTotalingRow) && rows.size() == 1)
        && !calculatedRowIs && !onlyMeasuresOnRow
        || (rowTotalList.size() == 1 && totalType
            .equals(BusinessQuery.ALLTOTAL) && roleInMeasure.equals(role)
            && rows1.size() == 1 && rows.size() == 2)) {
      /**
       * Single Dimensions Subtotals total
       */

      if (totalType.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
        // Single-dimension path: subtotal, all-total or fractional on exactly one row item, or an
        // all-total with one total where the axis holds one dimension plus the measure item. The
        // label prefix follows the total type, and the role name is appended as elsewhere.
        totalLabel = "[&&SUBTOT" + _toLabelPart(role) + "&]"; // NLS enabled
      } else if (totalType.equalsIgnoreCase(BusinessQuery.ALLTOTAL)) {
        totalLabel = "[&&ALLTOT" + _toLabelPart(role) + "&]"; // NLS enabled
      }
      // Name of the set that merges the total with the measures; it becomes the chain head at the
      // end of this branch.
      String mergerLabel = "[&&MERGETOTALMEASURE" + _toLabelPart(role) + "&]"; // NLS enabled
      
      StringBuffer subTotal = new StringBuffer();
      // The first select entry ends inside an open aggregate call; appending the row set and ")' "
      // closes it.
      subTotal.append((String) rowTotalSelectList.get(0));
      subTotal.append(rowLabel);
      subTotal.append(")' ");

      // Text of the measure set for this axis; it is compared with the first row item and used in
      // the CROSSJOINs below.
      String test1 = measureInColumnTotaling.toString();
      
        StringBuffer rS = new StringBuffer();
        rS.append("{");
        rS.append((String)resultItemMap.get( rows.get(0)));
        rS.append("}");
        // When the measure set text equals the braced MDX of the first row item, the measure is
        // that first item, so measures are treated as on top.
        if ( test1.equalsIgnoreCase (rS.toString())) {
         
        measureAtTop = true;
      }
      subTotal.append(newline);
      subTotal.append("SET ");
      subTotal.append(totalLabel);
      subTotal.append(" AS");
      subTotal.append(newline + newtab);
      // The total set is the row set followed by the first total member, e.g. "SET [&&SUBTOTROW&]
      // AS 'UNION(<rows>,<total>)'".
      subTotal.append("'UNION(");
      subTotal.append(rowLabel);
      subTotal.append(",");
      subTotal.append((String)rowTotalList.get(0));
      subTotal.append(")' ");

      BusinessQueryActionType sortDirect =   null;

        // The selection must give a non-null direction for this role, since equals is called on it
        // next.
        sortDirect = dataSelection.getSortDirection(role);

      // Sorting on the axis that holds the measures switches on the merged-measure handling.
      if (!sortDirect.equals(BusinessQueryActionType.SORT_NONE) && roleInMeasure.equals (role)) {
        applyMergedMeasure = true;
      }

      
      if (totalType.equalsIgnoreCase(BusinessQuery.SUBTOTAL)){
      // For subtotals with the measure not first, the first row item is crossjoined in front of
      // the total set as "[&&MERGETOP<role>&]", and that set replaces the total label for the
      // steps below.
      if (!measureAtTop) {
        subTotal.append(newline);
        subTotal.append("SET ");
        String mergeWithFirst= "[&&MERGETOP" + _toLabelPart(role) + "&]"; // NLS enabled
        subTotal.append(mergeWithFirst);
        subTotal.append(" AS");
        subTotal.append(newline + newtab);
        subTotal.append("'CROSSJOIN(");
        subTotal.append( rS.toString());
        subTotal.append(",");
        subTotal.append(totalLabel);
        subTotal.append(")'");
        
        totalLabel = mergeWithFirst;
      }
      }

            // The merge set header is always written; its body depends on whether the measures
            // live on this axis.
            subTotal.append(newline);
            subTotal.append("SET ");
            subTotal.append(mergerLabel);
            subTotal.append(" AS");
            subTotal.append(newline + newtab);
            subTotal.append("'");
      if (!(roleInMeasure == null)) {
        // Measures on this axis and no fractional total: crossjoin the measure set with the total
        // set, measures first when on top.
        if (roleInMeasure.equals (role) && !isFractionalTotalExpressionTurnOnTotalingRow) {
          if (measureAtTop) {
            subTotal.append("CROSSJOIN(");
            subTotal.append(test1);
            subTotal.append(",");
            subTotal.append(totalLabel);
            subTotal.append(")");
        } else {
            subTotal.append("CROSSJOIN(");
            subTotal.append(totalLabel);
            subTotal.append(",");
            subTotal.append(test1);
            subTotal.append(")");
        }
        }else if (roleInMeasure.equals (role) && isFractionalTotalExpressionTurnOnTotalingRow) {
          // With a fractional total the measures are crossjoined with the plain row set instead of
          // the total set.
          if (measureAtTop) {
            subTotal.append("CROSSJOIN(");
            subTotal.append(test1);
            subTotal.append(",");
            subTotal.append(rowLabel);
            subTotal.append(")");
          } else {
            subTotal.append("CROSSJOIN(");
            subTotal.append(rowLabel);
            subTotal.append(",");
            subTotal.append(test1);
            subTotal.append(")");
          }
        } else 
          if (isFractionalTotalExpressionTurnOnTotalingRow) {
          // Measures on another axis: the merge set is just an alias of the row set (fractional)
          // or of the total set.
          subTotal.append(rowLabel);
      } else {
        subTotal.append(totalLabel);
        }
        subTotal.append("'");
        // From here the merge set is the chain head, so getTotalSETLabel returns
        // "[&&MERGETOTALMEASURE<role>&]".
        totalLabel = mergerLabel;
        rowLabel = totalLabel;
      }
      rowSelect.append(subTotal.toString());

    } else if (((totalType.equals(BusinessQuery.SUBTOTAL)
            || totalType.equals(BusinessQuery.ALLTOTAL) )
            || isFractionalTotalExpressionTurnOnTotalingRow) && rowTotalList.size() > 0) { 
      // Multi-dimension path: collects, newest first, each total member given an AGGREGATE
      // definition below, for use by the union step later.
      List subTotalLabelsList = new ArrayList();

      /**
       * Multi Dimension Subtotals total
       * 
       */
      int ctR = rowTotalList.size() - 1;
      // ctR walks rowTotalList from the last index downward; ctR3 is the column where each pass
      // starts its CROSSJOIN chain.
      int ctR1 = ctR;
      int ctR3 = 0;

      StringBuffer allSubTotalLine = new StringBuffer();
      if (totalType.equals(BusinessQuery.ALLTOTAL)) {
        totalLabel = "[&&ALLTOT" + _toLabelPart(role) + "&]"; 
      } else if (totalType.equals(BusinessQuery.SUBTOTAL)) {
        totalLabel = "[&&SUBTOT" + _toLabelPart(role) + "&]";
      }

      // The loop runs while ctR exceeds this bound: with 0 it stops before index 0, so a
      // three-total list gets members for indexes 2 and 1; with -1 index 0 gets one too, as needed
      // for subtotals inside a dimension and for fractional totals.
      int endOfSubTotaling = 0;
      int endOfSubTotalingFinish = 1;
      if ((totalType.equals(BusinessQuery.SUBTOTAL) && subTotalInsideDim)) {
        endOfSubTotaling = -1;
      } else if (isFractionalTotalExpressionTurnOnTotalingRow || isFractionalTotalExpressionTurnOnTotalingColumnSub) {
        endOfSubTotaling = -1;
        processSubtotalsForFractional = true;
      }

      if (rowTotalList.size() > 0) {
        int end = rowTotalLabelList.size();

        int numberPassed = 1;
        // Each pass defines "MEMBER <total> AS 'AGGREGATE(INTERSECT(<rows>, CROSSJOIN(...)))'",
        // summing the row tuples that match the current members of the leading hierarchies and any
        // member of the trailing ones.
        while ((ctR > endOfSubTotaling)) {
          allSubTotalLine.append(newline);
          allSubTotalLine.append("MEMBER ");
          allSubTotalLine.append((String) rowTotalList.get(ctR));
          subTotalLabelsList.add(rowTotalList.get(ctR));

          allSubTotalLine.append(" AS");
          allSubTotalLine.append(newline + newtab);
          allSubTotalLine.append("'AGGREGATE(INTERSECT(");
          allSubTotalLine.append(rowLabel);
          allSubTotalLine.append(", ");
          int paren = 0;
          
// For subtotals inside a dimension with several current-member hierarchies, the first one's
// current member leads the chain and adds one parenthesis to close.
if (subTotalInsideDim && currentMemberList.size() > 1){
            allSubTotalLine.append("CROSSJOIN(");
            allSubTotalLine.append("{");
            allSubTotalLine.append ((String)currentMemberList.get( 0));
            allSubTotalLine.append (".currentmember}, ");
            paren++;
}

          for (; ctR3 < end; ctR3++) {
            // Every column but the last opens a CROSSJOIN and counts a parenthesis; the last
            // column writes its name set and closes all counted parentheses.
            if (ctR3+ 1 < end) {

              allSubTotalLine.append("CROSSJOIN(");

              // When the chain and the total both sit at index 1, the first hierarchy's current
              // member is written, then a second CROSSJOIN with that column's name set, which adds
              // one more parenthesis.
              if ((ctR3 == endOfSubTotalingFinish && ctR == endOfSubTotalingFinish)) {
                allSubTotalLine.append("{");
                allSubTotalLine.append ((String) rowTotalCurrentMemberList.get(0));
                allSubTotalLine.append (".currentmember}, ");
                allSubTotalLine.append("CROSSJOIN(");

                paren++;
                allSubTotalLine.append((String) rowTotalNameList.get(ctR3));
                allSubTotalLine.append (", ");
              } else {
              
              // Only the first pass pins hierarchies to their current members; later passes use
              // full name sets for the leading columns.
              if (numberPassed == 1) {
            allSubTotalLine.append("{");
                allSubTotalLine.append ((String)rowTotalCurrentMemberList.get( ctR3));
            allSubTotalLine.append (".currentmember}, ");
            } else {
              allSubTotalLine.append((String) rowTotalNameList.get(ctR3));
              if (ctR3 < rowTotalNameList.size() ) {
                allSubTotalLine.append(", ");
              }
            }
              }
            paren++;
            }
            else {
              // Two columns on the first pass give "CROSSJOIN({<cm0>.currentmember}, <names1>)" as
              // the second INTERSECT argument.
              allSubTotalLine.append((String) rowTotalNameList.get(ctR3));
              StringBuffer closeParentheses1 = new StringBuffer();
              for (int i = 0; i < paren; i++) {
                closeParentheses1.append(")");
              }
              allSubTotalLine.append(closeParentheses1.toString());
            }

          }

          // Closes INTERSECT, AGGREGATE and the quoted body.
          allSubTotalLine.append("))'");

          // The next pass handles the next total to the left, and its chain starts at that same
          // index, so it covers fewer columns.
          ctR--;
          ctR1 = ctR;
          ctR3 = ctR1;
          numberPassed++;
        }
      } 

      if (allSubTotalLine.length() > 0) {
        rowSelect.append(allSubTotalLine.toString());
      }

      // More than two totals, or two totals with over two non-measure row items, need the general
      // multi-level path instead of the two-level one below.
      boolean multipleSubtotalLines = false;
      if (rowTotalList.size() > 2) {
        multipleSubtotalLines = true;
      } else if (rowTotalList.size() == 2 && rows1.size() > 2) {
        multipleSubtotalLines = true;
      }
      // Two-level path: two totals, two row items, or more row items where two are dimensions and
      // the measures sit on this axis.
      if ((rowTotalList.size() == 2 && multipleSubtotalLines == false)
          ||
          (rows.size() > 2 && multipleSubtotalLines == false && rows1.size() == 2 && role.equals (roleInMeasure))
          || (rows.size() == 2 && multipleSubtotalLines == false)) {
        // Subtotal without fractional row, the one-dimension-plus-measure all-total, or an
        // all-total with fractional column subtotals: union the rows with one crossjoined total,
        // then hierarchize.
        if (totalType.equals(BusinessQuery.SUBTOTAL)
            && !isFractionalTotalExpressionTurnOnTotalingRow
            || (
                totalType.equals(BusinessQuery.ALLTOTAL) && roleInMeasure
                    .equals (role)  && rows1.size() == 1 && rows.size() == 2) ||
              (isFractionalTotalExpressionTurnOnTotalingColumnSub && totalType.equals(BusinessQuery.ALLTOTAL))
                     ) {
          StringBuffer subTotalLineWithTwo = new StringBuffer();
          subTotalLineWithTwo.append(newline);
          subTotalLineWithTwo.append("SET [&&SET");
          subTotalLineWithTwo.append(setCount);
          subTotalLineWithTwo.append("] AS");
          subTotalLineWithTwo.append(newline + newtab);
          subTotalLineWithTwo.append("'UNION(");
          subTotalLineWithTwo.append(rowLabel);
          subTotalLineWithTwo.append(", CROSSJOIN(");
          // The CROSSJOIN pairs the first row item's MDX with the first total when only one total
          // exists or when the measures share the axis; otherwise it pairs the first name set with
          // the second total.
          if (rowTotalList.size() == 1 && rows.size() == 2) {
            subTotalLineWithTwo.append((String) resultItemMap.get( rows.get(0))); 
            subTotalLineWithTwo.append(", {");
            subTotalLineWithTwo.append((String) rowTotalList.get(0));
          } else if (rows.size() > 2 && multipleSubtotalLines == false && rows1.size() == 2 && role.equals (roleInMeasure) && !isFractionalTotalExpressionTurnOnTotalingColumnSub) {
            subTotalLineWithTwo.append((String) resultItemMap.get( rows.get(0))); 
            subTotalLineWithTwo.append(", {");
            subTotalLineWithTwo.append((String) rowTotalList.get(0));
          } else {              
            subTotalLineWithTwo.append((String) rowTotalNameList.get(0));
            subTotalLineWithTwo.append(", {");
            subTotalLineWithTwo.append((String) rowTotalList.get(1));
          }
          
          // With setCount 2 this gives "SET [&&SET2] AS 'UNION(<rows>, CROSSJOIN(<names0>,
          // {<total1>}))'", followed by the total set "HIERARCHIZE([&&SET2])".
          subTotalLineWithTwo.append("}))'");

          subTotalLineWithTwo.append(newline);
          subTotalLineWithTwo.append("SET ");
          subTotalLineWithTwo.append(totalLabel);
          subTotalLineWithTwo.append(" AS");
          subTotalLineWithTwo.append(newline + newtab);
          subTotalLineWithTwo.append("'HIERARCHIZE([&&SET");
          subTotalLineWithTwo.append(setCount);
          subTotalLineWithTwo.append("])'");
          setCount++;
          rowLabel = totalLabel;
          rowSelect.append(subTotalLineWithTwo.toString());
        }
        else if (totalType.equals(BusinessQuery.ALLTOTAL) && !processSubtotalsForFractional)
          {
            // All-total over two levels: aggregate the row set into the first total member, pair
            // it with its name set in a "[&&TOTALED<label>&&]" set, and union that crossjoined
            // with the second total.
            StringBuffer allTotalLineWithTwo = new StringBuffer();

            allTotalLineWithTwo.append(newline);
            allTotalLineWithTwo.append("MEMBER ");
            allTotalLineWithTwo.append((String) rowTotalList.get(0));
            allTotalLineWithTwo.append(" AS");
            allTotalLineWithTwo.append(newline + newtab);
            allTotalLineWithTwo.append("'AGGREGATE(");
            allTotalLineWithTwo.append(rowLabel);
            allTotalLineWithTwo.append(")'");

          if (!isFractionalTotalExpressionTurnOnTotalingRow) {
          
          
            allTotalLineWithTwo.append(newline);
            allTotalLineWithTwo.append("SET [&&TOTALED");
            allTotalLineWithTwo.append((String) rowTotalLabelList.get(0));
            allTotalLineWithTwo.append("&&] AS");
            allTotalLineWithTwo.append(newline + newtab);
            allTotalLineWithTwo.append("'{");
            allTotalLineWithTwo.append((String) rowTotalNameList.get(0));
            allTotalLineWithTwo.append(",");
            allTotalLineWithTwo.append((String) rowTotalList.get(0));
            allTotalLineWithTwo.append("}'");
            
          
            // With fractional column subtotals the union and hierarchize steps are left out and
            // rowLabel stays where it was.
            if (!isFractionalTotalExpressionTurnOnTotalingColumnSub) { 
              allTotalLineWithTwo.append(newline);
              allTotalLineWithTwo.append("SET [&&SET");
              allTotalLineWithTwo.append(setCount);
              allTotalLineWithTwo.append("] AS");
              allTotalLineWithTwo.append(newline + newtab);
              allTotalLineWithTwo.append("'UNION(");
              allTotalLineWithTwo.append(rowLabel);
              allTotalLineWithTwo.append(", CROSSJOIN(");
              allTotalLineWithTwo.append("[&&TOTALED");
              allTotalLineWithTwo.append((String) rowTotalLabelList.get(0));
              allTotalLineWithTwo.append("&&], {");
              allTotalLineWithTwo.append((String) rowTotalList.get(1));
              allTotalLineWithTwo.append("}))'");

              allTotalLineWithTwo.append(newline);
              allTotalLineWithTwo.append("SET ");
              allTotalLineWithTwo.append(totalLabel);
              allTotalLineWithTwo.append(" AS");
              allTotalLineWithTwo.append(newline + newtab);
              allTotalLineWithTwo.append("'HIERARCHIZE([&&SET");
              allTotalLineWithTwo.append(setCount);
              allTotalLineWithTwo.append("])'");
              rowLabel = totalLabel;
            }
          }

        // The counter advances whether or not a [&&SETn] set was written in this step.
        setCount++;

            // When fractional subtotal processing is on, the all-total lines are built but not
            // appended.
            if (!processSubtotalsForFractional) {
            rowSelect.append(allTotalLineWithTwo.toString());
        }
        }
        // With measures present, two helper measures and a FILTER set strip rows where the total
        // members match and every measure is empty; fractional totals skip this.
        if (numberOfMeasures > 0 && rowTotalList.size() == 2) {
          String empty = createEmptyMDX(rowTotalCurrentMemberList, rowTotalList,
              measuresColumnTotalingList, totalType);
          if (empty.length() > 0 && !isFractionalTotalExpressionTurnOnTotalingRow &&
              !isFractionalTotalExpressionTurnOnTotalingColumnSub)
          {
            rowSelect.append(empty);
            StringBuffer emptied = new StringBuffer();
            emptied.append(newline);
            emptied.append("SET ");
            String emptyLabel = "[&&EMPTIEDTOTALED" + _toLabelPart(role) + "&&]";     
            emptied.append(emptyLabel);
            emptied.append(" AS");
            emptied.append(newline + newtab);
            emptied.append("'FILTER(");
            emptied.append(rowLabel);
            // Keeps tuples whose second helper measure from the latest createEmptyMDX call is not
            // the second marker value that member can yield.
            emptied.append(",  [MEASURES].[@STRIPEMPTYSUBTOTAL");
            emptied.append(emptycountOld);
            emptied.append("] <> -7777777777)' ");

            rowLabel = emptyLabel;
            rowSelect.append(emptied);
          } 
        } 
        // Measures are merged after the optional filter, so they wrap whichever set is now the
        // chain head.
        mergerMeasures = mergeMeasureWithColumn(measureInColumnTotaling,
            isMeasureAtTop, role);
        if (mergerMeasures.length() > 0) {
          rowSelect.append(mergerMeasures);
        }
      } else if (multipleSubtotalLines == true
          && !isFractionalTotalExpressionTurnOnTotalingRow) 
      {
        // General multi-level path. Names of the "[&S]" members defined in step 1 are kept here
        // for the union step, and the two buffers end up holding the last union set name and the
        // grand total set name.
        List subTotalLabelsList2 = new ArrayList();
        StringBuffer labelSubtotalApply = new StringBuffer();
        StringBuffer labelGrandTotalApply = new StringBuffer();

        if (totalType.equals(BusinessQuery.SUBTOTAL)
            || totalType.equals(BusinessQuery.ALLTOTAL)) {
          StringBuffer subTotalLineWithMoreTwo = new StringBuffer();
          // Step 1 defines one "[&S]" member per total from the last index down to 1 for
          // subtotals, or down to 2 for all-totals.
          ctR = rowTotalList.size() - 1;
          int endIt = 1;
          if (totalType.equals(BusinessQuery.SUBTOTAL)) {
            endIt = 0;
          }
          for (; ctR > endIt; ctR--) {
            subTotalLineWithMoreTwo.append(newline);
            subTotalLineWithMoreTwo.append("MEMBER ");

            String label = (String) rowTotalList.get(ctR);
          // The last dotted segment is cut from the total name, so every total name must contain a
          // dot: "[Geo].[All Geo].[Total]" yields the member "[Geo].[All Geo].[&S]".
          String modLabel = label.substring(0, label.lastIndexOf ("."));
          subTotalLineWithMoreTwo.append( modLabel);
          subTotalLineWithMoreTwo.append( ".[&S] AS");
              subTotalLineWithMoreTwo.append(newline + newtab);
            subTotalLineWithMoreTwo.append("'AGGREGATE(INTERSECT(");
            StringBuffer temp = new StringBuffer();
            temp.append(modLabel);
          temp.append( ".[&S]");
          subTotalLabelsList2.add( temp.toString());
              subTotalLineWithMoreTwo.append(rowLabel);
              subTotalLineWithMoreTwo.append(", ");
              int paren = 0;
              subTotalLineWithMoreTwo.append("CROSSJOIN(");
              
              subTotalLineWithMoreTwo.append("{");
              // The first current-member hierarchy is always pinned, then all name sets follow in
              // a CROSSJOIN chain.
              subTotalLineWithMoreTwo.append ((String)currentMemberList.get( 0));
              subTotalLineWithMoreTwo.append (".currentmember}, ");
              paren++;
              
              int end = rowTotalLabelList.size();
              int startOfTotals = 0;
              // All-totals leave out the first name set from the chain.
              if (totalType.equals (BusinessQuery.ALLTOTAL)) {
              startOfTotals=1;
              }
              // CROSSJOINs open for every name set but the last, with commas only between them, so
              // names A, B, C give "CROSSJOIN(A,CROSSJOIN(B,C" before the closers.
              for (; startOfTotals < end; startOfTotals++) {
                if (startOfTotals +1 < end) {
                  subTotalLineWithMoreTwo.append("CROSSJOIN(");
                  paren++;
                }
                  subTotalLineWithMoreTwo.append((String) rowTotalNameList.get(startOfTotals));
                  if (startOfTotals +1 < end) {
                    subTotalLineWithMoreTwo.append (",");
                }
              }
              StringBuffer closeParentheses1 = new StringBuffer();
              for (int i = 0; i < paren; i++) {
                closeParentheses1.append(")");
              }
              subTotalLineWithMoreTwo.append(closeParentheses1.toString());
              subTotalLineWithMoreTwo.append("))'");
          }
          rowSelect.append(subTotalLineWithMoreTwo);

          // 2. union sets joining the subtotals
          if (subTotalLabelsList.size() > 0 
              &&
              !isFractionalTotalExpressionTurnOnTotalingRow) {

            // Step 2 writes one numbered set per collected total: "[<role>SubTotal1]" unions the
            // row set, and each later set unions the previous numbered set, each with a CROSSJOIN
            // of the first row item and the total columns.
            StringBuffer subTotalLineWithMoreTwoJoin = new StringBuffer();
            int endHold = subTotalLabelsList.size();
            int paren3 = 0;
            int countOfUnions = 0;
            
            String labelSubtotal = "[" + _toLabelPart(role) + "SubTotal";
            while (countOfUnions < endHold) {

            countOfUnions++;
            subTotalLineWithMoreTwoJoin.append(newline);
            subTotalLineWithMoreTwoJoin.append("SET ");
            subTotalLineWithMoreTwoJoin.append(labelSubtotal);
            subTotalLineWithMoreTwoJoin.append(countOfUnions);
              labelSubtotalApply.delete (0, labelSubtotalApply.length());
              labelSubtotalApply.append(labelSubtotal);
              labelSubtotalApply.append(countOfUnions);
              labelSubtotalApply.append("]");
            subTotalLineWithMoreTwoJoin.append("] AS");
            subTotalLineWithMoreTwoJoin.append(newline + newtab);
            subTotalLineWithMoreTwoJoin.append("'UNION(");

            // Only the first union starts from the row set; later unions build on the previous
            // numbered set, so the last one holds every level.
            if (countOfUnions == 1){
            subTotalLineWithMoreTwoJoin.append(rowLabel);
            subTotalLineWithMoreTwoJoin.append(", ");
            } else {
              subTotalLineWithMoreTwoJoin.append(labelSubtotal);
              subTotalLineWithMoreTwoJoin.append(countOfUnions - 1);
              subTotalLineWithMoreTwoJoin.append("], ");
            }
            
            subTotalLineWithMoreTwoJoin.append("CROSSJOIN(");
            subTotalLineWithMoreTwoJoin.append((String) resultItemMap.get( rows.get(0))); 
            subTotalLineWithMoreTwoJoin.append(", ");
              paren3++;

              // Each union crossjoins as many columns as there are collected totals, opening a
              // CROSSJOIN for all but the last.
              int ctt3 = subTotalLabelsList.size() - 1;
              int countOfTotals = 0;
              int countOfBlankUnion = countOfTotals;
              
              while (countOfTotals < subTotalLabelsList.size()) {
                  if (countOfTotals < ctt3) {
                    subTotalLineWithMoreTwoJoin.append("CROSSJOIN(");
                    paren3++;
                }
                // First union: column 0 is a name set (index 0 for subtotals, 1 for all-totals)
                // and later columns are the aggregate members collected earlier, shifted by one.
                if (countOfUnions == 1) {
                  if (countOfTotals == 0) {
                  if (totalType.equals (BusinessQuery.SUBTOTAL)){
                    subTotalLineWithMoreTwoJoin.append((String) rowTotalNameList.get(countOfTotals));
                  } else {
                    subTotalLineWithMoreTwoJoin.append((String) rowTotalNameList.get(countOfTotals + 1));
                  }
                  } else {
                    subTotalLineWithMoreTwoJoin.append((String) subTotalLabelsList.get(countOfTotals-1));
                }
                if (countOfTotals < ctt3) {
                  subTotalLineWithMoreTwoJoin.append (",");
                }
                } else {
                  // Later unions: column 0 is the second collected member and the other columns
                  // take the "[&S]" members from step 1, at index column minus one.
                  if (countOfTotals == 0) {
                    subTotalLineWithMoreTwoJoin.append((String) subTotalLabelsList.get(countOfTotals+ 1));
                  } else {
                    subTotalLineWithMoreTwoJoin.append((String) subTotalLabelsList2.get(countOfBlankUnion));
                  }
                  if (countOfTotals < ctt3) {
                    subTotalLineWithMoreTwoJoin.append (",");
                  }
                }

                  countOfTotals++;
                  countOfBlankUnion = countOfTotals;
                  countOfBlankUnion--;
              
            }

              StringBuffer closeParentheses33 = new StringBuffer();
              for (int i = 0; i < paren3; i++) {
                closeParentheses33.append(")");
            }
              // Reset so each numbered set closes only its own parentheses.
              paren3 = 0;
              subTotalLineWithMoreTwoJoin
                  .append(closeParentheses33.toString());
            subTotalLineWithMoreTwoJoin.append(")'");
          }

            rowSelect.append(subTotalLineWithMoreTwoJoin.toString());
          }
          // Step 3 completes each open grand aggregate member with the row set; step 4 defines
          // "[<role>GRANDTOTAL]" as a CROSSJOIN of the grand-all member names.
          if (totalType.equals(BusinessQuery.ALLTOTAL) || isFractionalTotalExpressionTurnOnTotalingRow) 
          {
            // 3.Grand Total Line.
            StringBuffer grandTotal = new StringBuffer();
            Iterator iTR = rowMDXGrandALLMembersList.iterator();
            int ctt = 0;
            while (iTR.hasNext()) {
              grandTotal.append(iTR.next());
              grandTotal.append(rowLabel);
              grandTotal.append(")' ");
              ctt++;
          }

            rowSelect.append(grandTotal.toString());

            // 4. Grand Total Labels
            Iterator iRG = rowGrandALLMemberNameList.iterator();
          // Names A, B, C become "CROSSJOIN(A,CROSSJOIN(B,C))": each name but the last opens a
          // call and adds a comma.
          StringBuffer grandTotalMembers = new StringBuffer();
          grandTotalMembers.append(newline);
          grandTotalMembers.append("SET ");
          labelGrandTotalApply.append("[" + _toLabelPart(role) + "GRANDTOTAL]");
            grandTotalMembers.append( labelGrandTotalApply.toString());
          grandTotalMembers.append(" AS");
          grandTotalMembers.append(newline + newtab);
          grandTotalMembers.append("'");

          int paren4 = 0;

          while (iRG.hasNext()) {
            String grandAllMemberLabel = (String) iRG.next();
            if (iRG.hasNext()) {
              grandTotalMembers.append("CROSSJOIN(");
              paren4++;
          }

            grandTotalMembers.append(grandAllMemberLabel);
            if (iRG.hasNext()) {
                grandTotalMembers.append (",");
          }
        }

          StringBuffer closeParentheses1 = new StringBuffer();
          for (int i = 0; i < paren4; i++) {
            closeParentheses1.append(")");
          }
          grandTotalMembers.append(closeParentheses1.toString());
          grandTotalMembers.append("' ");
          rowSelect.append(grandTotalMembers.toString());
          }
        }

        /** * labeling the set of the above functions ** */
        StringBuffer allTotalFinalLine = new StringBuffer();
        // All-totals hierarchize the union of the last subtotal set and the grand total set;
        // subtotals hierarchize the last subtotal set alone. Either becomes the total set named by
        // totalLabel.
        if (totalType.equals(BusinessQuery.ALLTOTAL)
            && !isFractionalTotalExpressionTurnOnTotalingRow && !isFractionalTotalExpressionTurnOnTotalingColumnSub) {
          allTotalFinalLine.append(newline);
          allTotalFinalLine.append("SET ");
          allTotalFinalLine.append(totalLabel);
          allTotalFinalLine.append(" AS");
          allTotalFinalLine.append(newline + newtab);
          allTotalFinalLine.append("'HIERARCHIZE(UNION(");
          allTotalFinalLine.append(labelSubtotalApply.toString());
          allTotalFinalLine.append(",");
          allTotalFinalLine.append(labelGrandTotalApply);
          allTotalFinalLine.append("))'");
        } else if (totalType.equals(BusinessQuery.SUBTOTAL)
            && !isFractionalTotalExpressionTurnOnTotalingRow) {
          allTotalFinalLine.append(newline);
          allTotalFinalLine.append("SET ");
          allTotalFinalLine.append(totalLabel);
          allTotalFinalLine.append(" AS");
          allTotalFinalLine.append(newline + newtab);
          allTotalFinalLine.append("'HIERARCHIZE(");
          allTotalFinalLine.append(labelSubtotalApply.toString());
          allTotalFinalLine.append(")'");
        }

        rowSelect.append(allTotalFinalLine.toString());
        // The chain head moves to the total set before empty-row filtering and measure merging
        // wrap it.
        rowLabel = totalLabel;

        // Unlike the two-level path, filtering here does not depend on the number of totals.
        if (numberOfMeasures > 0) {
          String empty = createEmptyMDX(rowTotalCurrentMemberList, rowTotalList,
              measuresColumnTotalingList, totalType);
          if (empty.length() > 0 && !isFractionalTotalExpressionTurnOnTotalingRow &&
              !isFractionalTotalExpressionTurnOnTotalingColumnSub)
          {
            rowSelect.append(empty);
            StringBuffer emptied = new StringBuffer();
            emptied.append(newline);
            emptied.append("SET ");
            String emptyLabel = "[&&EMPTIEDTOTALED" + _toLabelPart(role) + "&&]"; 
            emptied.append(emptyLabel);
            emptied.append(" AS");
            emptied.append(newline + newtab);
            emptied.append("'FILTER(");
            emptied.append(rowLabel);
            emptied.append(",  [MEASURES].[@STRIPEMPTYSUBTOTAL");
            emptied.append(emptycountOld);
            emptied.append("] <> -7777777777)' ");

            rowLabel = emptyLabel;
            rowSelect.append(emptied);
          }   
        }
        mergerMeasures = mergeMeasureWithColumn(measureInColumnTotaling,
            isMeasureAtTop, role);
         if (mergerMeasures.length() > 0) { 
           rowSelect.append(mergerMeasures);
        }

      } else if (totalType.equals(BusinessQuery.ALLTOTAL) && isFractionalTotalExpressionTurnOnTotalingRow)
      {
        // Fractional all-total with measures on this row or column axis and more than two rows and
        // totals: only the measure merge is produced, and it wraps the caller's original row set.
        if ((roleInMeasure.equals(role)) && 
            (role == Role.ROW || role == Role.COLUMN) &&
             rows.size() > 2 && rowTotalList.size() > 2 ) 
        {

          rowLabel = rowLabel1;
          mergerMeasures = mergeMeasureWithColumn(measureInColumnTotaling, isMeasureAtTop, role);
          if (mergerMeasures.length() > 0) { 
          rowSelect.append(mergerMeasures);
        }
      }
       }

    }

    return (rowSelect.toString());
  }

  /**
   * Needs sortType from generateTotalingMDX. Unsorted: when measures exist, defines
   * "[&&MERGETOTALMEASURE<role>&&]" as a CROSSJOIN of measures and rowLabel (measures first when
   * on top). Sorted: always defines that name as an alias of rowLabel and, when measures exist,
   * also appends a CROSSJOIN with "[&&SORTEDCOL&]" or "[&&SORTEDROW&]" to applyTotalSort. Whenever
   * a set is written, rowLabel moves to its braced name.
   */
  protected String mergeMeasureWithColumn(StringBuffer measureInColumnTotaling,
      boolean isMeasureAtTop, Role role) {
    StringBuffer mergerMeasures = new StringBuffer();
    if (sortType.equals(BusinessQueryActionType.SORT_NONE)) {
      // With no sort and no measures nothing is produced and rowLabel is untouched; callers test
      // the result's length.
      if (measureInColumnTotaling.length() > 0) { 
        mergerMeasures.append(newline);
        mergerMeasures.append("SET [&&MERGETOTALMEASURE");
        mergerMeasures.append(_toLabelPart(role));
        mergerMeasures.append("&&] AS");
        mergerMeasures.append(newline + newtab);
        mergerMeasures.append("'CROSSJOIN(");
        if (isMeasureAtTop) {
          mergerMeasures.append(measureInColumnTotaling.toString());
          mergerMeasures.append(",");
          mergerMeasures.append(rowLabel);

        } else {
          mergerMeasures.append(rowLabel);
          mergerMeasures.append(",");
          mergerMeasures.append(measureInColumnTotaling.toString());
        }
        mergerMeasures.append(")'");
        rowLabel = "{[&&MERGETOTALMEASURE" + _toLabelPart(role) + "&&]}";
      }

    } else {
        mergerMeasures.append(newline);
        mergerMeasures.append("SET [&&MERGETOTALMEASURE");
        mergerMeasures.append(_toLabelPart(role));
        mergerMeasures.append("&&] AS");
        mergerMeasures.append(newline + newtab);
        mergerMeasures.append("'");
        mergerMeasures.append(rowLabel);
        mergerMeasures.append("'");
        rowLabel = "{[&&MERGETOTALMEASURE" + _toLabelPart(role) + "&&]}";
        if (measureInColumnTotaling.length() > 0) {
          applyTotalSort.append(newline);
          applyTotalSort.append("SET [&&SORTEDMERGETOTALMEASURE");
          applyTotalSort.append(_toLabelPart(role));
          applyTotalSort.append("&&] AS");
          applyTotalSort.append(newline + newtab);
          applyTotalSort.append("'CROSSJOIN(");
        if (isMeasureAtTop) {
            applyTotalSort.append(measureInColumnTotaling.toString());
          if (role == Role.COLUMN) {
              applyTotalSort.append(",[&&SORTEDCOL&])'");
          } else {
              applyTotalSort.append(",[&&SORTEDROW&])'");
          }
        } else {
          if (role == Role.COLUMN) {
              applyTotalSort.append(" [&&SORTEDCOL&],");
          } else {
              applyTotalSort.append(" [&&SORTEDROW&],");
          }
            applyTotalSort.append(measureInColumnTotaling.toString());
            applyTotalSort.append(")'");
        }
    }

    }
    
    
    return (mergerMeasures.toString());
  }

  /**
   * Holds every sort set added across calls, in call order.
   */
  public String getAppliedTotalSort() {
    return this.applyTotalSort.toString();
  }
  /**
   * Defines two helper measures. The first nests one iif per current-member hierarchy (the first
   * is skipped for subtotals), giving the first marker value when that hierarchy sits on its total
   * and 0 otherwise. The second gives the second marker value when every listed measure is empty
   * and the first helper shows its marker. For hierarchies H0, H1 with totals T0, T1 on an
   * all-total, the first body is iif(H0.CURRENTMEMBER IS T0, <marker>,iif(H1.CURRENTMEMBER IS T1,
   * <marker>,0)).
   */
  protected String createEmptyMDX(List rowTotalCurrentMemberList, List rowTotalList, 
       List measuresTotalingList, String totalType) {
    StringBuffer empty1 = new StringBuffer();
    empty1.append(newline);
    empty1.append("MEMBER [MEASURES].[@STRIPEMPTYSUBTOTAL");
    empty1.append (emptycount1);
    empty1.append ("] AS");
    empty1.append(newline + newtab);
    empty1.append("'");

    
    Iterator i1 = rowTotalCurrentMemberList.iterator();
    int ct = 0;
    int paren = 0;
    while (i1.hasNext()) {
      String it = (String)i1.next();
      // The skipped hierarchy still advances ct, so each remaining hierarchy lines up with the
      // total at its own index; rowTotalList must be at least as long as the current-member list.
      if (totalType.equals (BusinessQuery.SUBTOTAL) &&  ct ==0) {
        ct++;
    } else {
        empty1.append ("iif(");
        empty1.append (it);
      empty1.append(".CURRENTMEMBER IS ");
        empty1.append((String) rowTotalList.get(ct));
      ct++;
        paren++;
        empty1.append(", -99999999999");
      if (i1.hasNext()){
          empty1.append(",");
      }
    }
    }
    // ",0" is the innermost else branch; with no iif written the body is just ",0".
    empty1.append(",0");
    
    StringBuffer closeParentheses1 = new StringBuffer();
          for (int i = 0; i < paren; i++) {
        closeParentheses1.append(")");
      }
    empty1.append(closeParentheses1.toString());
    empty1.append("'");
    empty1.append(newline);
    empty1.append("MEMBER [MEASURES].[@STRIPEMPTYSUBTOTAL");
    empty1.append (emptycount2);
    empty1.append ("] AS");
    empty1.append(newline + newtab);
    empty1.append("'iif(");

    
    // Each measure adds an "isempty(m) and" clause, so the final test needs all measures empty
    // together with the total-member marker.
    Iterator i2 = measuresTotalingList.iterator();
    while (i2.hasNext()) {
      empty1.append (" isempty(");
      empty1.append( (String)i2.next());
      empty1.append (") and");
    }

    empty1.append(" [measures].[@stripEmptySubtotal");
    empty1.append (emptycount1);
    empty1.append ("] = -99999999999, -7777777777,0)' ");
    // Saved before the counters advance so the caller's FILTER refers to the member just defined;
    // the next call moves on to 3 and 4.
    this.emptycountOld = this.emptycount2;
    emptycount1 ++;
    emptycount1 ++;
    emptycount2 ++;
    emptycount2 ++;
    return (empty1.toString());

  }

  /**
   * The rowLabel parameter hides the field. Each select entry ends inside an open aggregate and is
   * closed with the row set and ")' ". Fractional totals return only these members; otherwise "SET
   * <totalLabel> AS '<union>'" is added using generateUNIONMDX, which may return the plain row set
   * when the only dimension total is null.
   */
  protected String setGrandTotalingLine( List rowTotalList, String rowLabel, String totalLabel,  
      List rowTotalSelectList, List grandTotalDimensionRowList, List rows,
      List grandNameDimensionList,
      boolean isFractionalTotalExpressionTurnOnTotalingRow,
      boolean nonEmptyTotal
      ) {
    // representation of grand totaling
    StringBuffer grandTotal = new StringBuffer();
    Iterator iTR = rowTotalSelectList.iterator();
    int ctt = 0;
    while (iTR.hasNext()) {
      grandTotal.append(iTR.next());
      grandTotal.append(rowLabel);
        grandTotal.append(")' ");
    ctt++;
  }
    if (isFractionalTotalExpressionTurnOnTotalingRow) {
      // representation of grand totaling that gets calculated such as Pct Share
      return (grandTotal.toString());
    }
    grandTotal.append(newline);
    grandTotal.append("SET ");
    grandTotal.append(totalLabel);
    grandTotal.append(" AS");
    grandTotal.append(newline + newtab);
    grandTotal.append("'");
    String _tempTotalMDX = generateUNIONMDX(rowTotalList, rowLabel,
        grandTotalDimensionRowList, rows, grandNameDimensionList, nonEmptyTotal);
    grandTotal.append(_tempTotalMDX);
    grandTotal.append("'");

    return (grandTotal.toString());

  }

  /**
   * Builds the same grand-all member name as generateWITHGrandALLMDXMember, without the MEMBER
   * definition and without storing it in a field.
   */
  public String getTotalGrandForALLTotalMember() {
    String hierarchyNameAllMembers;
    if (totalingType == BusinessQuery.TOTAL_NONE) {
      return null;
    }

    // only a hierarchy, level or dimension expression, or an allowed
    // calculated expression, can be totaled
    ExpressionInterface expression = dataItem.getExpression();
    if (!((expression instanceof Hierarchy)
        || (expression instanceof com.ralnoro.iquery.metadata.physical.Level)
        || (expression instanceof Dimension) || isAnAllowedCalculatedExpression(expression))) {
      return null;
    }

    hierarchyNameAllMembers = null;
    try {
      hierarchyNameAllMembers = BusinessQueryOLAPUtil
          .getUniqueNameWithHierarchyAllMember(dataItem);
    } catch (MetadataException e) {
      if (_logger.isEnabled(Level.ERROR)) {
        _logger
            .error(IQDataServicesResourceBundle
                .getStringResource("MDXGenerationHierNameAllMemberException.txt"));
      }
      return null;
    }

    StringBuffer calculatedTotalMember = new StringBuffer();
    calculatedTotalMember.append(hierarchyNameAllMembers);
    calculatedTotalMember.append(".[");
    // Shares the placeholder swap with generateWITHGrandALLMDXMember, so both produce "[&T]" when
    // no label was set.
    if (grandTotalLabelAllTotals.equalsIgnoreCase(" ")) { // NLS enabled
      grandTotalLabelAllTotals = "&T"; 
  }
    calculatedTotalMember.append(grandTotalLabelAllTotals);
    calculatedTotalMember.append("]");

    return calculatedTotalMember.toString();
  }

  public String generateWITHMDXFractionalMember() {
    String hierarchyNameAllMembers;
    if (totalingType == BusinessQuery.TOTAL_NONE) {
      return null;
    }

    // only a hierarchy, level or dimension expression, or an allowed
    // calculated expression, can be totaled
    ExpressionInterface expression = dataItem.getExpression();
    if (!((expression instanceof Hierarchy)
        || (expression instanceof com.ralnoro.iquery.metadata.physical.Level)
        || (expression instanceof Dimension) || isAnAllowedCalculatedExpression(expression))) {
      return null;
    }

    // 
    // obtain the specific hierarchy for the inclusion into 
    // this expression
    //
    hierarchyNameAllMembers = null;
    try {
      hierarchyNameAllMembers = BusinessQueryOLAPUtil
          .getUniqueNameWithHierarchyAllMember(dataItem);
    } catch (MetadataException e) {
      if (_logger.isEnabled(Level.ERROR)) {
        _logger
            .error(IQDataServicesResourceBundle
                .getStringResource("MDXGenerationHierNameAllMemberException.txt"));
      }
      return null;
    }

    // The defined and the stored name both carry the &&FRACTIONAL$ prefix inside the brackets.
    // getTotalingFractionalDefinition returns null until this has run.
    String memberName = hierarchyNameAllMembers + ".[&&FRACTIONAL$" + defaultTotalLabel + "]";
    // Unlike the open-ended members, this definition is complete: it aggregates the item's own set
    // and closes the quote.
    this.totalingDefinition2 = memberName;
    StringBuffer MDXExpression = new StringBuffer();
    MDXExpression.append(newline);
    MDXExpression.append("MEMBER");
    MDXExpression.append(" ");
    MDXExpression.append(memberName);
    MDXExpression.append(" AS");
    MDXExpression.append(newline + newtab);

    // totaling
    MDXExpression.append("'AGGREGATE");
    MDXExpression.append("(");
    MDXExpression.append(labelForDataItemInSet);
    MDXExpression.append(")' ");
    return MDXExpression.toString();
  }
  /**
   * Maps the five known roles to upper-case words used inside set names; any other non-null role
   * falls back to its toString with a warning, and null yields an empty string.
   */
  private String _toLabelPart(Role role) {

    String labelPart = "";
    if (role == Role.BACKGROUND) {
      labelPart = "BACKGROUND";
    } else if (role == Role.COLUMN) {
      labelPart = "COLUMN";
    } else if (role == Role.HIDDEN) {
      labelPart = "HIDDEN";
    } else if (role == Role.PAGE) {
      labelPart = "PAGE";
    } else if (role == Role.ROW) {
      labelPart = "ROW";
    } else if (role != null) {
      labelPart = role.toString();

      if (_logger.isEnabled(Level.WARN)) {
        _logger.warn("Unknown Role = " + role.toString());
      }

    }

    return labelPart;
  }
}
