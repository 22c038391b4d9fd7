package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the MDX SELECT clause for an OLAP business query: named SETs for the column and row axes,
 * optional totaling and sort SETs, then SELECT ... ON COLUMNS, ON ROWS and ON PAGES.
 */
@Deprecated
public class MDXGeneration extends AbstractCodeGenerator {

  private DataSelection model;


  private boolean isMultiSortWithQueryFilter = false;


  protected Map resultItemMap;

  private boolean isMultipleMeasures = false;
  private BusinessQueryTotal totalQuery = null;
  private BusinessQueryTotal totalQueryHold = null;

  List grandTotalDimensionRowList = new ArrayList();
  List grandTotalDimensionColumnList = new ArrayList();

  List grandNameDimensionRowList = new ArrayList();
  List grandNameDimensionColumnList = new ArrayList();

  List columnTotalList = new ArrayList();
  List columnTotalLabelList = new ArrayList();
  List rowTotalLabelList = new ArrayList();
  List columnTotalNameList = new ArrayList();
  List rowTotalNameList = new ArrayList();

  List columnTotalSelectList = new ArrayList();
  List rowTotalSelectList = new ArrayList();

  List columnTotalCurrentMemberList = new ArrayList();
  List rowTotalCurrentMemberList = new ArrayList();
  
  List columnCurrentMemberList = new ArrayList();
  List rowCurrentMemberList = new ArrayList();

  /**
   * These are fields, not locals, and buildSELECTClause appends to them without clearing, so text
   * from an earlier call on the same instance stays in them.
   */
  StringBuffer sortedCol = new StringBuffer();
  StringBuffer sortedRow = new StringBuffer();

  /**
   * Read only when columns hold exactly one dimension plus measures under no total or a subtotal;
   * it must be non-null by then.
   */
  String anyTotalInRow;

  List columnGrandALLMemberNameList = new ArrayList();
  List columnMDXGrandALLMembersList = new ArrayList();
  List rowGrandALLMemberNameList = new ArrayList();
  List rowMDXGrandALLMembersList = new ArrayList();

  List measuresTotalingList = new ArrayList();

  List columnProperty = new ArrayList();
  List rowProperty = new ArrayList();
  List rowRelativeProperty = new ArrayList();
  List columnRelativeProperty = new ArrayList();

  private boolean onlyMeasuresOnRow = false;
  /**
   * Starts true, so column totaling is skipped unless this is cleared before buildSELECTClause
   * runs.
   */
  boolean onlyMeasuresOnColumn = true;
  private Role roleInMeasure = null;

  boolean calculatedRowIs = false;
  boolean calculatedColumnIs = false;

  boolean isFractionalTotalExpressionTurnOnTotalingRow = false;
  boolean isFractionalTotalExpressionTurnOnTotalingColumn = false;
  boolean isFractionalTotalExpressionTurnOnTotalingRowSub = false;
  boolean isFractionalTotalExpressionTurnOnTotalingColumnSub = false;

  int numberOfRows = 0;
  int numberOfColumns = 0;
  int numberOfMeasuresCount = 0;


  /**
   * Uses the platform line separator, so the generated text differs between operating systems.
   */
  String newline = System.getProperty("line.separator");
  String newtab = "     ";

  /**
   * Emits, in order: the column SET and its total SETs, the row SET and its total SETs, the sorted
   * column and row SETs, then SELECT. Each sort SET refers to a set defined before it, so this
   * order must hold. Any exception is rethrown as GenerationException.
   */
  protected String buildSELECTClause() throws GenerationException {

    try {
      String totalType = model.getTotalType(Role.COLUMN);

      StringBuffer measureInColumnTotaling = new StringBuffer();
      StringBuffer measureInRowTotaling = new StringBuffer();


      boolean isNonEmpty = model
          .getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA);

      StringBuffer SELECTClause = new StringBuffer();

      List resultItems = model.getResultItems();

      resultItems = eliminateHiddenRoles(resultItems);

      resultItems = eliminateBackgroundRoles(resultItems);

      List rows = new ArrayList();
      List columns = new ArrayList();
      List pages = new ArrayList();
      List background = new ArrayList();

      String columnLabel = null;

      StringBuffer columnSelect = new StringBuffer();

      String rowLabel = null;

      StringBuffer rowSelect = new StringBuffer();

      Iterator iterator = resultItems.iterator();

      List res = eliminateInvalidFractionTotals(resultItems);

      if (res != null) {
        iterator = res.iterator();
      }

      boolean applyMeasureInRoleColumnList = true;
      int ct = 0;
      int numCt = 0;
      int numRt = 0;

      boolean isMeasureAtTop = false;

      while (iterator.hasNext()) {
        DataItem resultItem = (DataItem) iterator.next();

        StructureOfDataItem structure = resultItem.getStructure();

        // With multiple measures, only the first measure reaches the row or column list and later
        // measures are skipped. Pages and background still get every item, because the flag is
        // reset after each item.
        if (structure == StructureOfDataItem.STRUCTURE_MEASURE
            && isMultipleMeasures) {
          if (ct > 0) {
            applyMeasureInRoleColumnList = false;
          }
          ++ct;
        }

        Role role = model.getResultItemRole(resultItem);

        // Short-circuit keeps numCt counting column items only. isMeasureAtTop is set when the
        // first column item or the first row item is a measure.
        if (role == Role.COLUMN && ++numCt == 1) {
          if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
            isMeasureAtTop = true;
          }
        }
        if (role == Role.ROW) {
          if (++numRt == 1) {
            if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
              isMeasureAtTop = true;
            }
          }
          if (applyMeasureInRoleColumnList) {
            rows.add(resultItem);
          }
        } 
        else if (role == Role.COLUMN) {
          if (applyMeasureInRoleColumnList) {
            columns.add(resultItem);
          }          
        } 
        else if (role == Role.PAGE) {
          pages.add(resultItem);
        } 
        else if (!Role.isOutputResultRole(model, role)){
          background.add(resultItem);
        }
        // The role==null should escalate to the column axis
        else if (role == null
            && structure != StructureOfDataItem.STRUCTURE_MEASURE) {
          columns.add(resultItem);
        }

        applyMeasureInRoleColumnList = true;
      }

      // This local shadows the field of the same name, and this method leaves the field at its
      // prior value.
      int numberOfRows = rows.size();

      StringBuffer columnBuffer = new StringBuffer();

      iterator = columns.iterator();

      int openParenthesesCount = 0;

      // A lone column item gets one extra "(" when empty data is kept. It is counted so the
      // closing pass balances it.
      if (columns.size() == 1 && isNonEmpty == false) {
        columnBuffer.append("(");
        ++openParenthesesCount;
      }
      
      BusinessQueryActionType sortDirectionColumn = model
        .getSortDirection(Role.COLUMN);

      String itemL = null;

      int colCt = 0;
      int dimCt = 0;
      int numberOfColumns = columns.size();

      while (iterator.hasNext()) {
        DataItem resultItem = (DataItem) iterator.next();

        if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
          ++dimCt;
        }

        ++colCt; // counter in the loop
        boolean applyCrossjoin = true;

        // Every item but the last opens a CROSSJOIN, so columns [A, B, C] become
        // "CROSSJOIN({A},CROSSJOIN({B},{C}))" once the counted parentheses are closed.
        if (iterator.hasNext()) {
          // test if the Total is set to none
          if (!totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
            // colCt has already been incremented, so it is the index of the next item.
            DataItem nextItem = (DataItem) columns.get(colCt);

            // When totaling is on, measures go to measureInColumnTotaling instead of columnBuffer.
            // No CROSSJOIN is opened where the next item is the last one and a measure, where the
            // first item is a measure, or where a measure is followed by a dimension.
            if (nextItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
                && colCt == numberOfColumns - 1) {
              applyCrossjoin = false;
            }
            else if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
                && colCt == 1) {
              applyCrossjoin = false;
            }
            else if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              if (nextItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
                applyCrossjoin = false;
              }
            }
          }

          if (applyCrossjoin) {
            columnBuffer.append("CROSSJOIN");
            columnBuffer.append("(");
            ++openParenthesesCount;
          }
        }        

        boolean putInMeasureMerge = false;

        Role role = model.getResultItemRole(resultItem);
        boolean isOutputResultRole = Role.isOutputResultRole(model, role);
        // Dimensions always go into the axis buffer. Measures go there only when the total type is
        // none; otherwise they collect in measureInColumnTotaling and get no trailing comma.
        if ((resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE)
            && isOutputResultRole) {
          columnBuffer.append("{");
          columnBuffer.append(resultItemMap.get(resultItem));
          columnBuffer.append("}");
        }
        else if (totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)
            && resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE 
            && isOutputResultRole) {
          if (isMultipleMeasures) {
            // With multiple measures, one [MultipleMeasures] member stands for all of them.
            columnBuffer.append("{[MultipleMeasures]} ");
          }
          else {
            columnBuffer.append("{");

            // Each single quote is doubled because the set text is later wrapped in '...'. For
            // example, a'b becomes a''b.
            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            columnBuffer.append(itemL);
            columnBuffer.append("} ");
          }
        }
        else if (isFractionalTotalExpressionTurnOnTotalingColumn) {
          if (isMultipleMeasures) {
            measureInColumnTotaling.append("{[MultipleMeasures]}");
            putInMeasureMerge = true;
          }
          else {
            measureInColumnTotaling.append("{");
            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            measureInColumnTotaling.append(itemL);
            measureInColumnTotaling.append("} ");
            putInMeasureMerge = true;
          }
        }       
        else {
          if (isMultipleMeasures) {
            measureInColumnTotaling.append("{[MultipleMeasures]}");
            putInMeasureMerge = true;
          }
          else {
            measureInColumnTotaling.append("{");
            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            measureInColumnTotaling.append(itemL);
            measureInColumnTotaling.append("}");
            putInMeasureMerge = true;
          }
        }

        // A comma follows an item only if the item went into columnBuffer and more items follow.
        if (iterator.hasNext() && putInMeasureMerge == false) {
          columnBuffer.append(",");
        }

      }// columns

      // Drops a trailing comma. For example, [A, M] with totaling leaves "{A}," after M moves to
      // the measure buffer, and this turns it into "{A}".
      if (columnBuffer.length() > 2) {
        int endOfBuf = columnBuffer.length() - 1;
        int lastCom = columnBuffer.lastIndexOf(",");

        if (endOfBuf == lastCom) {
          columnBuffer.deleteCharAt(lastCom);
        }
      }

      // With one column dimension plus measures under no total or a subtotal, the axis becomes
      // CROSSJOIN(dimensions, measures). The total is parked in totalQueryHold when any fractional
      // or row total is active, and then cleared, so column totaling is skipped unless it is
      // restored below.
      if (dimCt == 1
          && measureInColumnTotaling.length() > 2
          && (totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) ||
              totalType.equalsIgnoreCase(BusinessQuery.SUBTOTAL))) {

        if (isFractionalTotalExpressionTurnOnTotalingRow
            || isFractionalTotalExpressionTurnOnTotalingColumn
            || anyTotalInRow.equalsIgnoreCase(BusinessQuery.ALLTOTAL)
            || anyTotalInRow.equalsIgnoreCase(BusinessQuery.GRANDTOTAL)
            || anyTotalInRow.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
          totalQueryHold = this.totalQuery;
        }
        this.totalQuery = null;
        StringBuffer tempA = new StringBuffer();
        tempA.append("CROSSJOIN(");
        tempA.append(columnBuffer);
        tempA.append(",");
        tempA.append(measureInColumnTotaling);
        tempA.append(")");

        columnBuffer.delete(0, columnBuffer.length());
        columnBuffer.append(tempA.toString());
        // The parenthesis count is reset, so no closing parentheses are appended after the wrapped
        // expression.
        openParenthesesCount = 0;
      }

      // With measures only on columns and a total active, the column set is just the measure set.
      // The measure buffer is emptied so the measures are not passed again to totaling.
      if (dimCt == 0
          && measureInColumnTotaling.length() > 2
          && (totalType.equalsIgnoreCase(BusinessQuery.ALLTOTAL)
              || totalType.equalsIgnoreCase(BusinessQuery.SUBTOTAL) || isFractionalTotalExpressionTurnOnTotalingColumn || totalType
              .equalsIgnoreCase(BusinessQuery.GRANDTOTAL))) {

        StringBuffer tempA = new StringBuffer();
        tempA.append(measureInColumnTotaling);
        measureInColumnTotaling.delete(0, measureInColumnTotaling.length());
        columnBuffer.delete(0, columnBuffer.length());
        columnBuffer.append(tempA.toString());
        openParenthesesCount = 0;
      }

      // A buffer of two characters or fewer, such as "{}", counts as empty, and then no [&&COL&]
      // set is written.
      if (columnBuffer.length() > 2) {
        StringBuffer closeParentheses = new StringBuffer();
        for (int i = 0; i < openParenthesesCount; i++) {
          closeParentheses.append(")");
        }
        if (openParenthesesCount > 0) {
          columnBuffer.append(closeParentheses.toString());
        }

        String queryWithSteps = applyQuerySteps(Role.COLUMN, columnBuffer,
            resultItemMap);

        StringBuffer queryCol = new StringBuffer();
        queryCol.append(newline);
        queryCol.append("SET [&&COL&] as");
        queryCol.append(newline + newtab);
        queryCol.append("'");
        // Each later step (totals, sort, merged sort, final sort) replaces this label with a set
        // that wraps the previous one. The SELECT uses whichever label was set last.
        columnLabel = "{[&&COL&]}";
        queryCol.append(queryWithSteps);
        queryCol.append("'");
        columnSelect.append(queryCol.toString());

        // The parked total comes back for columns only when fractional column totaling is on.
        if (totalQuery == null
            && (isFractionalTotalExpressionTurnOnTotalingColumn)
            && totalQueryHold != null) {          
          totalQuery = totalQueryHold;          
        }

        if (totalQuery != null && !onlyMeasuresOnColumn) {

          String totalLabel = "[&&GRANDTOTCOLUMN&]";

          String columnLabelTemp = columnLabel;
          
          String totalSetStatements = totalQuery
            .generateTotalingMDX(totalType, calculatedColumnIs,
                onlyMeasuresOnColumn, columnLabelTemp, totalLabel,
                columnTotalSelectList, grandTotalDimensionColumnList,
                columns, grandNameDimensionColumnList, false,
                columnTotalList, columnTotalLabelList, columnTotalCurrentMemberList,
                columnTotalNameList, columnMDXGrandALLMembersList,                
                columnGrandALLMemberNameList, Role.COLUMN,
                measuresTotalingList, measureInColumnTotaling, isMeasureAtTop,
                isFractionalTotalExpressionTurnOnTotalingColumn, resultItemMap,
                columnCurrentMemberList, roleInMeasure, numberOfMeasuresCount,
                isFractionalTotalExpressionTurnOnTotalingColumnSub, model);

          columnLabel = totalQuery.getTotalSETLabel();
          if (totalSetStatements.length() > 0) {
            columnSelect.append(totalSetStatements);            
          }
        }
      }

      // Sorting needs a column SET to refer to, so it is skipped when none was written.
      if (sortDirectionColumn != BusinessQueryActionType.SORT_NONE
          && columnSelect.length() > 0) {

        boolean testForRemainingDataSort = false;

        String tempMdx = BusinessQueryDataBaseSort.generateMDX(columnLabel,
            model, Role.COLUMN, resultItemMap, columns, isMultipleMeasures,
            isMultiSortWithQueryFilter, testForRemainingDataSort);

        sortedCol.append(newline);
        sortedCol.append("SET [&&SORTEDCOL&] as");
        sortedCol.append(newline + newtab);
        sortedCol.append("'");        
        sortedCol.append(tempMdx);
        sortedCol.append("'");

        columnLabel = "{[&&SORTEDCOL&]}";

        // A non-empty merged total sort replaces the plain sorted label.
        if (totalQuery != null) {
          String mergedSort = totalQuery .getAppliedTotalSort();
          if (mergedSort.length() > 0) {
            sortedCol.append(mergedSort);
            columnLabel = "{[&&SORTEDMERGETOTALMEASURECOLUMN&&]}";
          }
        }


        if (isMultiSortWithQueryFilter) {
          String finalColSort = buildFinalSort(columnLabel);

          if (finalColSort.length() > 0) {
            sortedCol.append(newline);
            sortedCol.append("SET ");
            columnLabel = "[&&FINSORTEDCOL&]";
            sortedCol.append(columnLabel);
            sortedCol.append(" as");
            sortedCol.append(newline + newtab);
            columnLabel = "{" + columnLabel + "}";
            sortedCol.append(finalColSort);
          }
        }
      }

      SELECTClause.append(columnSelect);

      StringBuffer rowBuffer = new StringBuffer();

      iterator = rows.iterator();

      openParenthesesCount = 0;

      // From here on totalType holds the row total type, including for the test before ON ROWS.
      totalType = model.getTotalType(Role.ROW);

      // Always false here, the same value the column call passes as a literal.
      boolean nonEmptyTotal = false;

      BusinessQueryActionType sortDirectionRow = model.getSortDirection(Role.ROW);

      int dimRC = 0;
      int rowCt = 0;

      while (iterator.hasNext()) {
        DataItem resultItem = (DataItem) iterator.next();

        if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
          ++dimRC;
        }

        ++rowCt; // counter in the loop
        boolean applyCrossjoin = true;

        if (iterator.hasNext()) {
          // test if the Total is set to none
          if (!totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
            DataItem nextItem = (DataItem) rows.get(rowCt);

            if (nextItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
                && rowCt == numberOfRows - 1) {
              applyCrossjoin = false;
            }
            else if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
                && rowCt == 1) {
              applyCrossjoin = false;
            }
            else if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              if (nextItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
                applyCrossjoin = false;
              }
            }
          }

          if (applyCrossjoin) {
            rowBuffer.append("CROSSJOIN");
            rowBuffer.append("(");
            ++openParenthesesCount;
          }          
        }

        boolean putInMeasureMerge = false;

        Role role = model.getResultItemRole(resultItem);
        boolean isOutputResultRole = Role.isOutputResultRole(model, role);
        if ((resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE)
            && isOutputResultRole ) {
          rowBuffer.append("{");
          rowBuffer.append(resultItemMap.get(resultItem));
          // Row items end with "} " (with a space), unlike column items, so the trailing comma
          // test below still matches "{A} ,".
          rowBuffer.append("} ");
        }
        else if (totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)
            && resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE 
            && isOutputResultRole) {

          if (isMultipleMeasures) {
            rowBuffer.append("{[MultipleMeasures]} ");
          }
          else {
            rowBuffer.append("{");

            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            rowBuffer.append(itemL);
            rowBuffer.append("} ");
          }
        }
        else if (isFractionalTotalExpressionTurnOnTotalingRow) {

          if (isMultipleMeasures) {
            measureInRowTotaling.append("{[MultipleMeasures]} ");
            putInMeasureMerge = true;
          }
          else {
            measureInRowTotaling.append("{");
            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            measureInRowTotaling.append(itemL);
            measureInRowTotaling.append("}");
            putInMeasureMerge = true;
          }
        }       
        else {
          if (isMultipleMeasures) {
            measureInRowTotaling.append("{[MultipleMeasures]}");
            putInMeasureMerge = true;
            putInMeasureMerge = true;
          }
          else {
            measureInRowTotaling.append("{");
            itemL = resultItemMap.get(resultItem).toString();

            if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
              int quotePosition = itemL.indexOf("'");
              if (quotePosition > -1) {
                itemL = itemL.replaceAll("'", "''");
              }
            }
            measureInRowTotaling.append(itemL);
            measureInRowTotaling.append("}");
            putInMeasureMerge = true;
          }
        }

        if (iterator.hasNext() && putInMeasureMerge == false) {
          rowBuffer.append(",");
        }
      }// rows

      if (rowBuffer.length() > 2) {
        int endOfBufR = rowBuffer.length() - 1;
        int lastComR = rowBuffer.lastIndexOf(",");

        if (endOfBufR == lastComR) {
          rowBuffer.deleteCharAt(lastComR);
        }
      }

      // Tested against the column dimension count: when columns held no dimension and row measures
      // are under a total or multiple measures, the row set becomes just the measures.
      if (dimCt == 0
          && measureInRowTotaling.length() > 2
          && (totalType.equalsIgnoreCase(BusinessQuery.ALLTOTAL)
              || totalType.equalsIgnoreCase(BusinessQuery.SUBTOTAL)
              || totalType.equalsIgnoreCase(BusinessQuery.GRANDTOTAL) || isMultipleMeasures)) {

        StringBuffer tempA = new StringBuffer();
        tempA.append(measureInRowTotaling);
        measureInRowTotaling.delete(0, measureInRowTotaling.length());
        rowBuffer.delete(0, rowBuffer.length());
        rowBuffer.append(tempA.toString());
        openParenthesesCount = 0;
      }

      // With one row dimension plus measures, the row axis becomes CROSSJOIN(dimensions,
      // measures), and the active total is cleared.
      if (dimRC == 1
          && measureInRowTotaling.length() > 2
          && (totalType.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) 
              || totalType.equalsIgnoreCase(BusinessQuery.SUBTOTAL))) {

        this.totalQuery = null;
        StringBuffer tempA = new StringBuffer();
        tempA.append("CROSSJOIN(");
        tempA.append(rowBuffer);
        tempA.append(",");
        tempA.append(measureInRowTotaling);
        tempA.append(")");

        rowBuffer.delete(0, rowBuffer.length());
        rowBuffer.append(tempA.toString());
        openParenthesesCount = 0;
      }

      else if (measureInRowTotaling.length() > 2 && onlyMeasuresOnRow
          && (totalType.equalsIgnoreCase(BusinessQuery.ALLTOTAL)
              || totalType.equalsIgnoreCase(BusinessQuery.GRANDTOTAL) || totalType
              .equalsIgnoreCase(BusinessQuery.SUBTOTAL))) {

        totalQuery = null;
        StringBuffer tempA = new StringBuffer();
        tempA.append(measureInRowTotaling);

        rowBuffer.delete(0, rowBuffer.length());
        rowBuffer.append(tempA.toString());
        rowLabel = rowBuffer.toString();
        openParenthesesCount = 0;
      }

      if (rowBuffer.length() > 2) {
        StringBuffer closeParentheses = new StringBuffer();
        for (int i = 0; i < openParenthesesCount; i++) {
          closeParentheses.append(")");
        }
        // Unlike the column path, the closing string is always appended, even when it is empty.
        rowBuffer.append(closeParentheses.toString());
        String queryWithStepsR = applyQuerySteps(Role.ROW, rowBuffer,
            resultItemMap);

        StringBuffer queryRow = new StringBuffer();
        queryRow.append(newline);
        queryRow.append("SET [&&ROW&] as");
        queryRow.append(newline + newtab);
        queryRow.append("'");
        rowLabel = "{[&&ROW&]}";
        queryRow.append(queryWithStepsR);
        queryRow.append("'");
        rowSelect.append(queryRow.toString());

        // For rows, the parked total is restored whether or not fractional row totaling is on.
        if (totalQuery == null
            && totalQueryHold != null) {          
          totalQuery = totalQueryHold;          
        }

        if (totalQuery != null) {

          String totalLabel = "[&&GRANDTOTROW&]";

          String rowLabelTemp = rowLabel;
         
          // Build the MDX row totaling sets
          String totalSetStatements = totalQuery
          .generateTotalingMDX(totalType, calculatedRowIs,
              onlyMeasuresOnRow, rowLabelTemp, totalLabel,
              rowTotalSelectList, grandTotalDimensionRowList,
              rows, grandNameDimensionRowList, nonEmptyTotal, rowTotalList, 
              rowTotalLabelList, rowTotalCurrentMemberList, rowTotalNameList, 
              rowMDXGrandALLMembersList, rowGrandALLMemberNameList, Role.ROW,
              measuresTotalingList, measureInRowTotaling, isMeasureAtTop,
              isFractionalTotalExpressionTurnOnTotalingRow, resultItemMap,
              rowCurrentMemberList, roleInMeasure, numberOfMeasuresCount,
              isFractionalTotalExpressionTurnOnTotalingRowSub, model); 
         
          rowLabel = totalQuery.getTotalSETLabel();
          if (totalSetStatements.length() > 0) {
            rowSelect.append(totalSetStatements);
          }
        }
      }

      // rowLabel stays null when no row set was built, and then no row sort is emitted.
      if (sortDirectionRow != BusinessQueryActionType.SORT_NONE
          && rowLabel != null) {

        sortedRow.append(newline);
        sortedRow.append("SET [&&SORTEDROW&] as");
        sortedRow.append(newline + newtab);
        sortedRow.append("'");

        boolean testForRemainingDataSort = false;

        String tempMdx = BusinessQueryDataBaseSort.generateMDX(rowLabel,
            model, Role.ROW, resultItemMap,  rows, isMultipleMeasures, 
            isMultiSortWithQueryFilter, testForRemainingDataSort);       

        boolean closeParen = false;

        sortedRow.append(tempMdx);
        if (closeParen) {
          sortedRow.append(")");
        }
        sortedRow.append("'");

        rowLabel = "{[&&SORTEDROW&]}";

        if (totalQuery != null) {
          String mergedSort = totalQuery
          .getAppliedTotalSort();
          if (mergedSort.length() > 0) {
            sortedRow.append(mergedSort);
            rowLabel = "{[&&SORTEDMERGETOTALMEASUREROW&&]}";
          }
        }

        if (isMultiSortWithQueryFilter) {
          String finalRowSort = buildFinalSort(rowLabel);
          if (finalRowSort.length() > 0) {
            sortedRow.append(newline);
            sortedRow.append("SET ");
            rowLabel = "[&&FINSORTEDROW&]";
            sortedRow.append(rowLabel);
            sortedRow.append(" as");
            sortedRow.append(newline + newtab);
            rowLabel = "{" + rowLabel + "}";
            sortedRow.append(finalRowSort);
          }
        }
      }


      SELECTClause.append(rowSelect);

      if (sortedCol.length() > 0) {
        SELECTClause.append(sortedCol);
      }

      if (sortedRow.length() > 0) {
        SELECTClause.append(sortedRow);
      }

      SELECTClause.append(newline);
      SELECTClause.append("SELECT ");

      // NON EMPTY is applied to each axis separately.
      if (isNonEmpty) {
        SELECTClause.append(" NON EMPTY ");
      }

      SELECTClause.append(columnLabel);

      if (columnProperty.size() > 0) {
        String columnPropertyString = buildPropeties(Role.COLUMN,
            columnProperty, columnRelativeProperty);
        SELECTClause.append(columnPropertyString);
      }

      SELECTClause.append(" ON COLUMNS ");

      if (measureInRowTotaling.length() > 2 && onlyMeasuresOnRow
          && (totalType.equalsIgnoreCase(BusinessQuery.ALLTOTAL)
              || totalType.equalsIgnoreCase(BusinessQuery.GRANDTOTAL) || totalType
              .equalsIgnoreCase(BusinessQuery.SUBTOTAL))) {

        rowSelect.append(rowBuffer);
      }

      // The ROWS axis is written only when row SET text exists; ON COLUMNS is always written.
      if (rowSelect.length() > 0) {
        SELECTClause.append(", ");

        if (isNonEmpty) {
          SELECTClause.append(" NON EMPTY ");
        }

        SELECTClause.append(rowLabel);

        if (rowProperty.size() > 0) {
          String rowPropertyString = buildPropeties(Role.ROW, rowProperty,
              rowRelativeProperty);

          if (rowPropertyString.length() > 0) {
            SELECTClause.append(rowPropertyString);
          }
        }
        SELECTClause.append(" ON ROWS ");
      }

      // The model's total types are reset after generation. The subtotal flags are applied last,
      // so when a plain flag and a Sub flag are both set for an axis, SUBTOTAL wins.
      if (isFractionalTotalExpressionTurnOnTotalingRow) {
        model.setTotalType(BusinessQuery.TOTAL_NONE, Role.ROW);
      }
      if (isFractionalTotalExpressionTurnOnTotalingColumn) {
        model.setTotalType(BusinessQuery.TOTAL_NONE, Role.COLUMN);
      }
      if (isFractionalTotalExpressionTurnOnTotalingRowSub) {
        model.setTotalType(BusinessQuery.SUBTOTAL, Role.ROW);
      }
      if (isFractionalTotalExpressionTurnOnTotalingColumnSub) {
        model.setTotalType(BusinessQuery.SUBTOTAL, Role.COLUMN);
      }


      StringBuffer pageBuffer = new StringBuffer();

      iterator = pages.iterator();

      openParenthesesCount = 0;

      // A single page P yields ", ({P})"; several pages P, Q yield "CROSSJOIN({P}, {Q})" with no
      // leading comma.
      if (pages.size() == 1) {
        pageBuffer.append(", (");
        ++openParenthesesCount;
      }

      while (iterator.hasNext()) {
        DataItem resultItem = (DataItem) iterator.next();

        if (iterator.hasNext()) {
          pageBuffer.append("CROSSJOIN");
          pageBuffer.append("(");
          ++openParenthesesCount;
        }

        pageBuffer.append("{");
        // Quotes in measure names are doubled here for the same '...' wrapping as on the other
        // axes.
        itemL = resultItemMap.get(resultItem).toString();

        if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
          int quotePosition = itemL.indexOf("'");
          if (quotePosition > -1) {
            itemL = itemL.replaceAll("'", "''");
          }
        }
        pageBuffer.append(itemL);
        pageBuffer.append("}, ");

      }// pages

      if (pageBuffer.length() > 2) {
        StringBuffer closeParentheses = new StringBuffer();
        for (int i = 0; i < openParenthesesCount; i++) {
          closeParentheses.append(")");
        }

        // Replaces the final ", " with all the counted closing parentheses.
        pageBuffer.replace(pageBuffer.length() - 2, pageBuffer.length(),
            closeParentheses.toString());
        pageBuffer.append(" ON PAGES ");

      }

      SELECTClause.append(pageBuffer);
      return SELECTClause.toString();
    } catch (Exception ex) {
      throw new GenerationException(ex);
    }
  }

}
