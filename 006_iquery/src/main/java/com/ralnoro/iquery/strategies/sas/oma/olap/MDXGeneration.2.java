package com.ralnoro.iquery.strategies.sas.oma.olap;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.expr.FractionTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.expr.TimeMeasureExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.MetadataInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Obsolete generator code.
 */
@Deprecated
public class MDXGeneration extends AbstractCodeGenerator {

 

  private DataSelection model = null;
  private DataItem rtmMeasure = null;
  private BusinessModel bmModel = null;
  StringBuffer cummulate = new StringBuffer();

  protected Map resultItemMap = null;
  private Map filterDataItemMap = null;

  private StringBuffer multipleMeasures = null;


  private boolean isMultipleMeasures = false;

 

  private BusinessQueryTotal totalQuery = null;


  /**
   * These lists and counters are created once per instance, and buildWITHClause only appends to
   * them. A second call on the same instance adds to the entries left by the first. Only
   * resultItemMap and filterDataItemMap are replaced at the start of each call.
   */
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

  String anyTotalInColumn;
  String anyTotalInRow;
  List columnGrandALLMemberNameList = new ArrayList();
  Map specialHierachyForSlicer = new LinkedHashMap();

  List columnMDXGrandALLMembersList = new ArrayList();
  List rowGrandALLMemberNameList = new ArrayList();
  List rowMDXGrandALLMembersList = new ArrayList();
  List measuresTotalingList = new ArrayList();


  boolean moreThanOneBackground = false;

  List columnProperty = new ArrayList();

  List hiddenResults = new ArrayList();

  List rowProperty = new ArrayList();
  List rowRelativeProperty = new ArrayList();
  List columnRelativeProperty = new ArrayList();
  List rowTotalList = new ArrayList();
  List totalPercentTemp = new ArrayList();

  boolean slicerWhereOn = false;
  boolean slicerWhereOnProperty = false;
  List sliceStepWhereList = new ArrayList();
  Map sliceStepWhereMap = new LinkedHashMap();
  boolean slicerStepWhereOn = false;

  private boolean oneMeasureTotaledRow = false;


  private boolean onlyMeasuresOnRow = false;
  private boolean manyRows = false;
  private boolean manyColumns = false;
  boolean onlyMeasuresOnColumn = true;

  private Role roleInMeasure = null;

  private MetadataInterface metaI = null;

  boolean calculatedRowIs = false;
  boolean calculatedColumnIs = false;

 

  boolean isFractionalTotalExpressionTurnOnTotalingRow = false;
  boolean isFractionalTotalExpressionTurnOnTotalingColumn = false;

  boolean isFractionalTotalExpressionTurnOnTotalingRowSub = false;
  boolean isFractionalTotalExpressionTurnOnTotalingColumnSub = false;

  int numberOfRows = 0;
  int numberOfColumns = 0;
  int memberCtRow = 0;
  int memberCtColumn = 0;

  int numberOfMeasures = 0;
  int numberOfMeasuresCount = 0;

  /**
   * The platform line separator is used, so the generated text differs between operating systems
   * only in its line breaks.
   */
  String newline = System.getProperty("line.separator");
  String newtab = "     ";

  private static final Logger _logger = LogManager.getLogger(MDXGeneration.class);

  /**
   * Build the WITH clause of the SAS OLAP query
   * buildWITHClause
   * 
   * @return A string representation of the WITH clause
   */
  protected String buildWITHClause()
      throws GenerationException {

    // Any exception raised while building the clause is logged at error level and rethrown wrapped
    // in a GenerationException, so callers only ever see that type.
    try {
      // The clause is built in two passes over the result items. The first pass only counts items
      // and sets flags; the second emits the members and sets. Output order is: parts filters,
      // parts steps, hidden items, step-referenced measures, one entry per result item, plain
      // filters, fraction-of-total members, and finally the MultipleMeasures set.
      StringBuffer WITHClause = new StringBuffer();
      List totalPercentASList = new ArrayList();
      List totalPercentAS2List = new ArrayList();


      WITHClause.append(" WITH ");

      resultItemMap = new LinkedHashMap();
      filterDataItemMap = new LinkedHashMap();

      List<DataItem> resultItems = null;
      List modelResultItems = null;
      Iterator it = null;

      resultItems = model.getResultItems();
      resultItems = eliminateHiddenRoles(resultItems);
      resultItems = eliminateBackgroundRoles(resultItems);

      bmModel = model.getBusinessModel();
      modelResultItems = bmModel.getResources(BusinessItem.class);

      Iterator<BusinessItem> modelResultItemsIt = modelResultItems.iterator();
      // Two iterators over the same list: iterator2 drives the counting pass, and iterator drives
      // the emitting pass. The emitting iterator may be replaced by the filtered list at 374.
      Iterator iterator = resultItems.iterator();
      Iterator iterator2 = resultItems.iterator();


      // add result item filter code
      String mdxPartsFilterExpr = "";
      mdxPartsFilterExpr = addPartsFiltersWithoutResultItems(resultItems);

      if (mdxPartsFilterExpr.length() != 0) {
        WITHClause.append(mdxPartsFilterExpr);
      }

      // add result item step code
      String mdxPartsStepExpr = "";
      mdxPartsStepExpr = addPartsStepsWithoutResultItems(resultItems);
      if (mdxPartsStepExpr.length() != 0) {
        WITHClause.append(mdxPartsStepExpr);
      }


      multipleMeasures = new StringBuffer();
      boolean _multipleCheck = false;
      int measureCt = 0;

      String typeOfTotal = BusinessQuery.TOTAL_NONE;
      // These keep the total types as they were before the loop. The loop below may force a role
      // to ALLTOTAL through model.setTotalType, and later reads of model.getTotalType see that
      // forced value.
      anyTotalInColumn = model.getTotalType(Role.COLUMN);
      anyTotalInRow = model.getTotalType(Role.ROW);

      DataItem resultItem;
      StructureOfDataItem resultItemStructure = null;
      int mCtR = 0;
      int mCtC = 0;
      boolean onlyMeasuresTotaledRow = true;

      DataItem fractionDemAtTop = null;

      int counter = 1;
      StringBuffer label = null;
      int numberOfPass = 0;

      int hiddenItems = 0;
      DataItem _resultItem = null;
      Iterator<DataItem> iteratorhotFix = resultItems.iterator();
      while (iteratorhotFix.hasNext()) {
        _resultItem = iteratorhotFix.next();

        Role _role = model.getResultItemRole(_resultItem);
        if ((_role != null) && (_role == Role.HIDDEN)) {
          hiddenItems++;
        }
      }

      // Counting pass: nothing is appended to the clause here.
      while (iterator2.hasNext()) {
        _resultItem = (DataItem) iterator2.next();
        Role _role = model.getResultItemRole(_resultItem);

        StructureOfDataItem struct = _resultItem.getStructure();
        ExpressionInterface ex = _resultItem.getExpression();

        if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
          numberOfMeasuresCount++;
        } else {
          // fractionDemAtTop is the first non-measure item in list order. A subtotal is upgraded
          // for a fraction only when its denominator is this item.
          if (numberOfPass == 0) {
            fractionDemAtTop = _resultItem;
            numberOfPass++;
          } else {
            numberOfPass++;
          }
        }

        if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
          roleInMeasure = _role;
        }

        if (_role == Role.COLUMN) {
          if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
            numberOfColumns++;
          }

          if (calculatedColumnIs != true) {
            if (ex instanceof TimeExpressionMeasure) {
              if ((struct == StructureOfDataItem.STRUCTURE_HIERARCHY)
                  || ((struct == StructureOfDataItem.STRUCTURE_DIMENSION) || (struct == StructureOfDataItem.STRUCTURE_LEVEL))) {
                calculatedColumnIs = true;
              }
            }
          }
        } else if (_role == Role.ROW) {
          if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
            numberOfRows++;
          }
          if (calculatedRowIs != true) {
            if (ex instanceof TimeExpressionMeasure) {
              if ((struct == StructureOfDataItem.STRUCTURE_HIERARCHY)
                  || ((struct == StructureOfDataItem.STRUCTURE_DIMENSION) || (struct == StructureOfDataItem.STRUCTURE_LEVEL))) {
                calculatedRowIs = true;
              }
            }
          }
        }

        // A measure is counted only if its axis has totals, or if it is on neither the row nor the
        // column axis. For example, a column measure is not counted when column totals are none.
        if (((anyTotalInColumn.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) == false) && (anyTotalInColumn != null) || (_role != Role.COLUMN))
            && ((((anyTotalInRow.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) == false) && (anyTotalInRow != null)) || (_role != Role.ROW)))) {
          if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
            numberOfMeasures++;
          }
        }

        // mCtC and mCtR count every item on the axis, measures included. Columns test after
        // incrementing, so manyColumns is set from the second column item. Rows test before
        // incrementing, so manyRows is set only from the third row item.
        if (_role == Role.COLUMN) {
          mCtC++;
          if (mCtC > 1) {
            manyColumns = true;
          }
        } else if (_role == Role.ROW) {
          if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
            onlyMeasuresTotaledRow = false;
          }
          if (mCtR > 1) {
            manyRows = true;
          }
          mCtR++;
        }
        if (struct != StructureOfDataItem.STRUCTURE_MEASURE && _role == Role.COLUMN) {
          onlyMeasuresOnColumn = false;
        }

        // A fraction-of-total item forces totals on the axis that holds its denominator, and
        // records in a flag that the totals were turned on for it rather than requested.
        if (ex instanceof FractionOfTotalExpression) {
          FractionOfTotalExpression fe = (FractionOfTotalExpression) ex;
          DataItem dFe = fe.getDenominator();
          Role rFe = model.getResultItemRole(dFe);
          if (rFe != null) {
            if (rFe == Role.ROW && anyTotalInRow.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
              isFractionalTotalExpressionTurnOnTotalingRow = true;
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.ROW);
            } else if (rFe == Role.COLUMN && anyTotalInColumn.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
              isFractionalTotalExpressionTurnOnTotalingColumn = true;
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.COLUMN);
            } else if (rFe == Role.ROW && anyTotalInRow.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
              if (dFe.equals(fractionDemAtTop)) {
                isFractionalTotalExpressionTurnOnTotalingRowSub = true;
                model.setTotalType(BusinessQuery.ALLTOTAL, Role.ROW);
              }
            } else if (rFe == Role.COLUMN && anyTotalInColumn.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
              if (dFe.equals(fractionDemAtTop)) {
                isFractionalTotalExpressionTurnOnTotalingColumnSub = true;
                model.setTotalType(BusinessQuery.ALLTOTAL, Role.COLUMN);
              }
            } else if (rFe == Role.BACKGROUND
                && (anyTotalInColumn.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)
                || anyTotalInRow.equalsIgnoreCase(BusinessQuery.TOTAL_NONE))) {
              // For a background denominator the row axis is preferred. Column totals are forced
              // only when row totals were already on.
              if (anyTotalInRow.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
                isFractionalTotalExpressionTurnOnTotalingRow = true;
                model.setTotalType(BusinessQuery.ALLTOTAL, Role.ROW);
              } else if (anyTotalInColumn.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) {
                isFractionalTotalExpressionTurnOnTotalingColumn = true;
                model.setTotalType(BusinessQuery.ALLTOTAL, Role.COLUMN);
              }
            }
          } else if (rFe == null) {
            // A denominator that is not among the result items forces totals on both axes.
            String tFe1 = model.getTotalType(Role.ROW);
            String tFe2 = model.getTotalType(Role.COLUMN);

            if ((tFe1.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) || (tFe1 == null) || (tFe1.length() == 0)) {
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.ROW);
              isFractionalTotalExpressionTurnOnTotalingRow = true;
            }
            if ((tFe2.equalsIgnoreCase(BusinessQuery.TOTAL_NONE)) || (tFe2 == null) || (tFe2.length() == 0)) {
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.COLUMN);
              isFractionalTotalExpressionTurnOnTotalingColumn = true;
            }
            // tFe1 and tFe2 were read before the setTotalType calls above. A value that was none
            // therefore cannot also match SUBTOTAL here.
            if (tFe1.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
              isFractionalTotalExpressionTurnOnTotalingRowSub = true;
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.ROW);
            }
            if (tFe2.equalsIgnoreCase(BusinessQuery.SUBTOTAL)) {
              isFractionalTotalExpressionTurnOnTotalingColumnSub = true;
              model.setTotalType(BusinessQuery.ALLTOTAL, Role.COLUMN);
            }
          }
        }

      }

      // hidden
      if (hiddenResults.size() > 0) {
        WITHClause.append(applyHiddenInWith());
      }

     

      // When eliminateInvalidFractionTotals returns null, the emitting pass walks the whole
      // resultItems list.
      List res = eliminateInvalidFractionTotals(resultItems);
      if (res != null) {
        iterator = res.iterator();
      }
      
      // mCtR includes measures. For example, one dimension plus one measure on rows gives mCtR of
      // 2, which qualifies. roleInMeasure is the role of the last measure seen.
      if (mCtR < 3) {
        if ((numberOfMeasures == 1) && (roleInMeasure == Role.ROW)) {
          oneMeasureTotaledRow = true;
        }
      }
      if (onlyMeasuresTotaledRow && roleInMeasure == Role.ROW) {
        onlyMeasuresOnRow = true;
      }

      // check holds measures already emitted by this block, so the same business item is never
      // written twice.
      List check = new ArrayList();

      // Measures defined in the business model but not among the result items (matched by label,
      // case-insensitive) get their own calculated member. This happens only when a row or column
      // step refers to them by label, so the step expressions can resolve them.
      it = resultItems.iterator();
      while (modelResultItemsIt.hasNext()) {
        Object o = modelResultItemsIt.next();
        if (o instanceof DataItem) {
          DataItem dat = (DataItem) o;
          boolean foundIt = false;
          while (it.hasNext()) {
            Object ot = it.next();
            if (ot instanceof DataItem) {
              DataItem dat2 = (DataItem) ot;
              if (dat.getLabel().equalsIgnoreCase(dat2.getLabel())) {
                foundIt = true;
                break;
              }
            }
          }
          // The inner search consumes the iterator, so it is restarted before the next business
          // item is checked.
          it = resultItems.iterator();
          if (!foundIt) {
            ExpressionInterface e = dat.getExpression();
            StructureOfDataItem rSt = dat.getStructure();
            if (e instanceof StringExpression || e instanceof ConstantExpression || e instanceof FractionOfTotalExpression || e instanceof TimeExpressionMeasure || e instanceof ResourceAwareStringExpression) {
              if ((rSt == StructureOfDataItem.STRUCTURE_MEASURE) && (!(check.contains(dat)))) {

                String checkLabel = dat.getLabel();
                boolean isInSteps = false;
                List checkStepsR = model.getSteps(Role.ROW);
                Iterator checkSIR = checkStepsR.iterator();
                while (checkSIR.hasNext()) {
                  // Every row and column step must be a BaseFilter, or the cast throws and
                  // surfaces as a GenerationException.
                  BaseFilter step = (BaseFilter) checkSIR.next();

                  List<DataItem> dataItemsInStepR = step.getResources(DataItem.class, 65535);

                  for (DataItem di : dataItemsInStepR) {
                    if ((di.getLabel().equalsIgnoreCase(checkLabel))) {
                      isInSteps = true;
                      break;

                    }
                  }

                }
                if (!isInSteps) {
                  List checkStepsC = model.getSteps(Role.COLUMN);
                  Iterator checkSIC = checkStepsC.iterator();
                  while (checkSIC.hasNext()) {
                    BaseFilter step = (BaseFilter) checkSIC.next();

                    List<DataItem> dataItemsInStepC = step.getResources(DataItem.class, 65535);

                    for (DataItem di : dataItemsInStepC) {
                      if ((di.getLabel().equalsIgnoreCase(checkLabel))) {
                        isInSteps = true;
                        break;

                      }
                    }

                  }
                }

                if (isInSteps && !isHiddenItem(dat)) {
                  WITHClause.append(newline);
                  WITHClause.append("MEMBER [Measures].[&");
                  // These members always take the prefix 1, for example [Measures].[&1Profit].
                  WITHClause.append(1);
                  String _newCheckLabel = replaceQuoteWithDoubleQuote(checkLabel);
                  WITHClause.append(_newCheckLabel);
                  WITHClause.append("] ");
                  check.add(dat);
                  WITHClause.append(" AS");
                  WITHClause.append(newline + newtab);
                  WITHClause.append("'");
                  String M = buildCoreExpressionWithMetaI(dat, metaI, totalPercentTemp);
                  WITHClause.append(M);
                  WITHClause.append(" '");

                }
              }
            }
            it = resultItems.iterator();

          }
        }
      }
      boolean _checkForTotal = false;
      Map prefixMap = new LinkedHashMap();

      // Emitting pass: builds each item's label and expression and appends the member or set to
      // the clause.
      while (iterator.hasNext()) {
        _checkForTotal = false;
        resultItem = (DataItem) iterator.next();

        ExpressionInterface eeF = resultItem.getExpression();
        String checkLabel = resultItem.getLabel();
        // Repeated labels, compared case-insensitively, get the next prefix number. counter is not
        // reset for a new label. For labels A, a, B this gives &1A, &2a and &2B, which stay
        // distinct because the label text differs.
        boolean foundLabel = prefixMap.containsKey(checkLabel.toLowerCase());
        if (foundLabel) {
          String countera = (String) prefixMap.get(checkLabel.toLowerCase());
          prefixMap.remove(checkLabel.toLowerCase());
          counter = Integer.parseInt(countera);
          counter++;
        }
        String realPrefix = Integer.toString(counter);
        prefixMap.put(checkLabel.toLowerCase(), realPrefix);
        label = new StringBuffer();

        Role _role = model.getResultItemRole(resultItem);
        resultItemStructure = resultItem.getStructure();

        // Hierarchy items with member properties record the property list and a dimension,
        // hierarchy or level name for their axis.
        if (resultItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY) {

          List rPropList = resultItem.getMemberProperties();
          ExpressionInterface dE = resultItem.getExpression();
          Hierarchy dH = null;
          com.ralnoro.iquery.metadata.physical.Level dL = null;

          String memberLabel = null;
          if (rPropList.size() > 0) {
            
            if (dE instanceof Hierarchy) {

              dH = (Hierarchy) dE;
              memberLabel = dH.getDimensionName();

            } else if (dE instanceof com.ralnoro.iquery.metadata.physical.Level) {
              dL = (com.ralnoro.iquery.metadata.physical.Level) dE;
              memberLabel = dL.getDimensionName();
            } else if (dE instanceof ResourceAwareStringExpression) {

              ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) dE;
              Map bMapA = new LinkedHashMap();
              List resources = resourceExp.getResources(BusinessModelResource.class, 65535);
              BusinessModelResource bMA = null;
              // When several resources are present, the last one decides memberLabel.
              for (int i = 0; i < resources.size(); i++) {
                bMA = (BusinessModelResource) resources.get(i);
                if (bMA instanceof Dimension) {
                  Dimension physDimension = (Dimension) bMA;
                  memberLabel = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
                } else if (bMA instanceof Hierarchy) {

                  Hierarchy physHierarchy = (Hierarchy) bMA;
                  memberLabel = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);

                } else if (bMA instanceof com.ralnoro.iquery.metadata.physical.Level) {
                  com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bMA;
                  memberLabel = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
                } else {
                  memberLabel = resultItem.getLabel();
                }
              }

            } else {
              memberLabel = resultItem.getLabel();
            }

            if (_role == Role.COLUMN) {

              columnProperty.add(rPropList);
              columnRelativeProperty.add(memberLabel);
            }

            else if (_role == Role.ROW) {
              rowProperty.add(rPropList);
              rowRelativeProperty.add(memberLabel);
            }
          }
        }

        if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {

          // Fraction measures get no MEMBER keyword here. Their full member text is assembled
          // later from totalPercentASList and totalPercentAS2List.
          if ((eeF instanceof FractionOfTotalExpression) || (_role == Role.BACKGROUND)) {
          } else {
            WITHClause.append(newline);
            WITHClause.append("MEMBER ");
          }

          label.append("[Measures].[");

          // The first measure opens the SET text. Each entry ends with ", ", and that trailing
          // separator is replaced when the set is closed at 1115.
          if (_multipleCheck == false) {
            _multipleCheck = true;
            multipleMeasures.append(newline);
            multipleMeasures.append("SET [MultipleMeasures] AS");
            multipleMeasures.append(newline + newtab);
            multipleMeasures.append("'{");

          }

          multipleMeasures.append("[Measures].[");
          multipleMeasures.append("&");
          multipleMeasures.append(realPrefix);
          String _newCheckLabel = replaceQuoteWithDoubleQuote(checkLabel);
          String multipleMeasureName = _newCheckLabel;
          multipleMeasures.append(multipleMeasureName);
          multipleMeasures.append("], ");

          measureCt++;

          if (_role == Role.COLUMN) {
            _checkForTotal = true;
          } else if (_role == Role.ROW) {
            _checkForTotal = true;
          }
        } else if (Role.isOutputResultRole(model, _role) == false) {

          // A non-measure item off the output axes becomes a member on its hierarchy, such as
          // Hier.[&1Label]. The MEMBER keyword is written later, at 946.
          String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(model, resultItem);

          label.append(hierarchyName);
          label.append(".");
          label.append("[&");
          label.append(realPrefix);

        } else {

          // A non-measure item on an output axis becomes a named set. memberCtRow and
          // memberCtColumn count these sets as they are met, so the first set on an axis sees a
          // count of 1.
          WITHClause.append(newline);
          WITHClause.append("SET ");

          label.append("[&");
          label.append(realPrefix);
          _checkForTotal = true;
          if (_role == Role.COLUMN) {
            memberCtColumn++;
          } else if (_role == Role.ROW) {
            memberCtRow++;
          }
        }

        if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
          label.append("&");
          label.append(realPrefix);
        }

        label.append(checkLabel);
        label.append("]");

        boolean applyResultMapUsingDataItemLabelSet = true;
        String totalLabel = null;
        // Totals forced by a fraction make every item a totaling candidate. The roles checked just
        // below still exclude hidden, background, page, unassigned and inactive items.
        if (isFractionalTotalExpressionTurnOnTotalingRow) {
          _checkForTotal = true;
        }
        if (isFractionalTotalExpressionTurnOnTotalingColumn) {
          _checkForTotal = true;
        }

        if (_role == Role.HIDDEN || _role == Role.BACKGROUND
            || (_role == Role.PAGE)
            || (_role == null)
            || (Role.isInactiveRole(model, _role))) {
          _checkForTotal = false;
        }

        if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
          measuresTotalingList.add(label.toString());

        }

        String totalLabeling = null;
        if (_checkForTotal) {
          typeOfTotal = model.getTotalType(_role);

          if ((typeOfTotal.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) == false) && (typeOfTotal != null) && (typeOfTotal.length() != 0)) {
            String labelString = label.toString();

            String totalPrefix = "&T";
            String subtotalPrefix = "&S";
            String defaultTotalLabel;
            String defaultTotalGrandLabel;
            // Total labels start with &S for subtotals and &T otherwise. Under ALLTOTAL, a second
            // or later set on the axis splits into a subtotal label and a bare &T grand label.
            if (typeOfTotal.equals(BusinessQuery.SUBTOTAL) == true) {
              defaultTotalLabel = subtotalPrefix + model.getTotalLabel(_role, typeOfTotal);
              defaultTotalGrandLabel = defaultTotalLabel;
            } else {
              defaultTotalLabel = totalPrefix + model.getTotalLabel(_role, typeOfTotal);
              defaultTotalGrandLabel = defaultTotalLabel;
            }

            if (typeOfTotal.equals(BusinessQuery.ALLTOTAL)) {

              if (_role == Role.ROW && memberCtRow > 1) {
                defaultTotalLabel = subtotalPrefix + model.getTotalLabel(_role, BusinessQuery.SUBTOTAL);
                defaultTotalGrandLabel = "&T";
              } else if (_role == Role.COLUMN && memberCtColumn > 1) {
                defaultTotalLabel = subtotalPrefix + model.getTotalLabel(_role, BusinessQuery.SUBTOTAL);
                defaultTotalGrandLabel = "&T";
              }
            } else if (_role == Role.COLUMN) {

              if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL)) {
                if (memberCtColumn > 1) {
                  defaultTotalLabel = "&S";
                  defaultTotalGrandLabel = "&T";
                }
              }

            } else {// row

              if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL)) {
                // When the single row measure is the one totaled, the row grand total keeps its
                // full label instead of being split.
                if (memberCtRow > 1 && !oneMeasureTotaledRow) {
                  defaultTotalLabel = "&S";
                  defaultTotalGrandLabel = "&T";
                }

              }
            }
            String grandALLMemberName = "";
            String MDXGrandALLMembers = "";
            String MDXTotalMember = "";

            // totalQuery stays in a field. The check at 851 repeats the conditions of 641 and 644,
            // so the value read there is the one built for this item.
            totalQuery = new BusinessQueryTotal(resultItem, typeOfTotal, defaultTotalLabel, labelString);
            totalQuery.setGrandTotalLabelForAllTotals(defaultTotalGrandLabel);
            totalLabeling = totalQuery.getTotalMember();
            grandALLMemberName = totalQuery.getTotalGrandForALLTotalMember();
            MDXGrandALLMembers = totalQuery.generateWITHGrandALLMDXMember();
            MDXTotalMember = totalQuery.generateWITHMDXMember();

            int memberCt = 0;

            if (_role == Role.COLUMN) {
              memberCt = memberCtColumn;
              
              // With only one set so far on the axis, a non-measure item gets no subtotal member.
              if (typeOfTotal.equals(BusinessQuery.SUBTOTAL) && memberCtColumn == 1) {
                if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) {
                  totalLabeling = null;
                }
              }

              if (totalLabeling != null) {
                columnTotalList.add(totalLabeling);
                columnTotalNameList.add(labelString);
                columnTotalLabelList.add(resultItem.getLabel());
                columnTotalSelectList.add(MDXTotalMember);
                columnGrandALLMemberNameList.add(grandALLMemberName);
                columnMDXGrandALLMembersList.add(MDXGrandALLMembers);
              }

            } else if (_role == Role.ROW) {
              memberCt = memberCtRow;
              
              if (typeOfTotal.equals(BusinessQuery.SUBTOTAL) && memberCtRow == 1) {

                if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) {
                  totalLabeling = null;
                }
              }

              // Row total lists take only non-measure items, whereas the column lists above also
              // take measures.
              if ((totalLabeling != null) && (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE)) {
                rowTotalList.add(totalLabeling);
                rowTotalNameList.add(labelString);
                rowTotalLabelList.add(resultItem.getLabel());
                rowTotalSelectList.add(MDXTotalMember);
                rowGrandALLMemberNameList.add(grandALLMemberName);
                rowMDXGrandALLMembersList.add(MDXGrandALLMembers);

              }

            }

            if (typeOfTotal.equals(BusinessQuery.ALLTOTAL) || ((typeOfTotal.equals(BusinessQuery.SUBTOTAL)) && (memberCt > 1))) {

              totalLabel = totalLabeling;
              if (totalLabel != null) {
                applyResultMapUsingDataItemLabelSet = false;
              }

            } else if (typeOfTotal.equals(BusinessQuery.GRANDTOTAL)) {

              totalLabel = totalLabeling;
              if (_role == Role.ROW) {
                // Two row items with a single totaled row measure add nothing to the row
                // grand-total lists.
                if (mCtR == 2 && oneMeasureTotaledRow) {
                  if (totalLabel != null) {
                    applyResultMapUsingDataItemLabelSet = false;

                  }
                } else {

                  if (totalLabel != null) {
                    grandTotalDimensionRowList.add(totalLabel);

                  }
                  if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) {
                    grandNameDimensionRowList.add(resultItem);

                  }
                }
              } else if (_role == Role.COLUMN) {

                if (totalLabel != null) {
                  grandTotalDimensionColumnList.add(totalLabel);
                }

                if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) {
                  grandNameDimensionColumnList.add(resultItem);
                }

              }

            }
          }
        }

        // Every item reaching this point is mapped to its label, including items later moved to
        // the slicer and skipped at 942.
        resultItemMap.put(resultItem, label.toString());

        String MDXExpression = null;

        if (eeF instanceof TimeExpressionMeasure) {
          TimeExpressionMeasure tcmExpress = (TimeExpressionMeasure) eeF;
          DataItem rtmMeasureT = tcmExpress.getMeasure();

          boolean checkCalculatedInMeasure = true;
          // checkCalculatedInMeasure is false when this time measure uses the same base measure,
          // by label, as the previous one. rtmMeasure is a field, so that comparison carries over
          // between calls.
          if ((rtmMeasure != null) && (rtmMeasureT.getLabel().equalsIgnoreCase(rtmMeasure.getLabel()))) {
            checkCalculatedInMeasure = false;
          }
          rtmMeasure = rtmMeasureT;
          MDXExpression = TimeMeasureExpression.generateMDX(model, tcmExpress, resultItem, cummulate, checkCalculatedInMeasure, realPrefix, metaI);
        } else {
          MDXExpression = buildCoreExpressionWithMetaI(resultItem, metaI, totalPercentTemp);
        }
      
        // replace the first fraction placeholder with the last fraction measure
        if (MDXExpression.startsWith("( ##Fraction##Total") && totalPercentTemp.size() > 0 && eeF instanceof ResourceAwareStringExpression) {

          // The placeholder is filled from the last entry of totalPercentTemp, with the prefix
          // fixed at &1. Only the first occurrence is replaced.
          int ctta = totalPercentTemp.size() - 1;

          StringBuffer frL = new StringBuffer();
          frL.append("[Measures].[");
          frL.append("&1");

          String fracLabel = totalPercentTemp.get(ctta).toString();
          frL.append(fracLabel);
          frL.append("]");
       
          // Forcing the measure structure keeps this item out of the current-member lists below.
          resultItemStructure = StructureOfDataItem.STRUCTURE_MEASURE;

          Pattern p = Pattern.compile("##Fraction##Total");
          StringBuffer sb = new StringBuffer();
          Matcher m = p.matcher(MDXExpression);
          boolean found = m.find();
          if (found) {
            m.appendReplacement(sb, frL.toString());

          }
          m.appendTail(sb);
          MDXExpression = sb.toString();

        }

        // A dotted expression is replaced by the item's hierarchy name in the current-member
        // lists. Otherwise the expression itself is recorded.
        int pointPosition = MDXExpression.indexOf(".");

        if ((_role == Role.COLUMN) && (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE)) {
          if (pointPosition > -1) {

            String subExpression = getHierarchyNameForExpression(resultItem);
            columnCurrentMemberList.add(subExpression);
          } else {
            columnCurrentMemberList.add(MDXExpression);
          }
        } else if ((_role == Role.ROW) && (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE)) {
          if (pointPosition > -1) {

            String subExpression = getHierarchyNameForExpression(resultItem);

            rowCurrentMemberList.add(subExpression);
          } else {
            rowCurrentMemberList.add(MDXExpression);
          }
        }


        if (_checkForTotal) {
          typeOfTotal = model.getTotalType(_role);
          if ((typeOfTotal.equalsIgnoreCase(BusinessQuery.TOTAL_NONE) == false) && (typeOfTotal != null) && (typeOfTotal.length() != 0)) {
            String tL = totalQuery.getTotalMember();

            String qualifiedName;
            if (_role == Role.COLUMN) {
              if ((tL != null) && (totalLabeling != null)) {
                qualifiedName = getHierarchyNameForExpression(resultItem);

                columnTotalCurrentMemberList.add(qualifiedName);

              }
            } else if ((_role == Role.ROW) && (tL != null) && (totalLabeling != null)) {
              qualifiedName = getHierarchyNameForExpression(resultItem);

              rowTotalCurrentMemberList.add(qualifiedName);

            }
          }

        }

        // An expression that is exactly the placeholder is handled in the else branch. Otherwise
        // filters, steps and sorting are applied in that order, each wrapping the previous result.
        if (!(MDXExpression.equals("##Fraction##Total"))) {
          MDXExpression = addFilterItemToDataItem(resultItem, MDXExpression);

          // append steps
          List steps = resultItem.getSteps();
          // Step MDX
          if ((steps != null) && (steps.size() > 0)) {
            StepManager stepManager = new StepManager(resultItem);
            MDXExpression = stepManager.generateMDX(model, MDXExpression);

          }

          String _tempMDX = DataItemSort.generateMDX(MDXExpression, resultItem, model);
          MDXExpression = _tempMDX;

          // non-measure items off the axes are aggregated, or moved to the slicer
          // when a single member is selected
          if ((resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) && (Role.isOutputResultRole(model, _role) == false)) {

            boolean isRASE = false;
            if (resultItem.getExpression() instanceof ResourceAwareStringExpression) {
              isRASE = true;
            }

            // A non-measure item off the axes is wrapped in AGGREGATE unless its last step is a
            // single, non-negated member filter and checkHierSecurity allows it. In that case the
            // member goes to the slicer map instead and no WITH member is written.
            boolean aggregrateIsOn = true;
            List stepsR = resultItem.getSteps();
            if (stepsR.size() > 0) {
              StepInterface lastStep = resultItem.getStep(-999);
              if (lastStep instanceof DataItemMemberFilter) {
                DataItemMemberFilter memberFilterStep = (DataItemMemberFilter) lastStep;
                int type = memberFilterStep.getMemberFilterType();
                List members = null;
                if (type == 1) {
                  IQDataServices iqDataService = new IQDataServices();
                  iqDataService.setService(model.getMetadataService());
                  // For filter type 1 the member list is fetched from the data service; otherwise
                  // it is the names stored on the step.
                  members = iqDataService.getMembers(resultItem, -999);
                } else {
                  members = memberFilterStep.getMemberNames();
                }

                boolean isNegate = memberFilterStep.isNegated();
                boolean continueIt = checkHierSecurity(resultItem);
                if ((isNegate == false) && (members.size() == 1) && continueIt) {
                  String core = buildCoreExpressionWithMetaI(resultItem, metaI, totalPercentTemp);
                  aggregrateIsOn = false;
                  String whereStep = MemberFilter.getMDXExpression(model, core, memberFilterStep);
                  // The outer braces are removed so the single member can sit inside the slicer
                  // tuple.
                  if (whereStep.startsWith("{")) {
                    whereStep = whereStep.substring(1);
                  }
                  if (whereStep.endsWith("}")) {
                    int end = whereStep.length();
                    whereStep = whereStep.substring(0, end - 1);
                  }
                  slicerStepWhereOn = true;
                  sliceStepWhereMap.put(resultItem, whereStep);
                  sliceStepWhereList.add(resultItem);
                }
                if (isNegate) {
                  aggregrateIsOn = true;
                }
              }
            } else if ((stepsR.size() == 0) && !isRASE
                && !specialHierachyForSlicer.containsKey(resultItem.getLabel())
                && ((Object) _role).equals(Role.HIDDEN)) {
              aggregrateIsOn = false;
            }

            // Items moved to the slicer or skipped produce no WITH member, and cummulate is left
            // as is for the next item.
            if (aggregrateIsOn == false) {
              continue;
            }

            WITHClause.append(newline);
            WITHClause.append("MEMBER ");
            WITHClause.append(label.toString());
            WITHClause.append(" AS");
            WITHClause.append(newline + newtab);
            WITHClause.append("'");
            WITHClause.append("AGGREGATE(");
            WITHClause.append(MDXExpression);
            WITHClause.append(")");
            WITHClause.append("'");

            String format = resultItem.getFormat();
            if ((format != null) && (format.length() > 0)) {
              WITHClause.append(", FORMAT_STRING=\"");
              WITHClause.append(format);
              WITHClause.append("\"");
            }
            // Text collected by the time-measure generator goes right after this member and is
            // then cleared, so it is written only once.
            if (cummulate.length() > 0) {
              WITHClause.append(cummulate);
              cummulate.delete(0, cummulate.length());
            }
            continue;
          }
        } else {

          // For fraction items the member header and body are stored separately.
          // FractionTotalExpression joins them at 1105, together with the total lists gathered
          // above.
          StringBuffer tempPercent = new StringBuffer();
          StringBuffer tempPercent2 = new StringBuffer();

          tempPercent.append(newline);
          tempPercent.append("MEMBER ");
          tempPercent.append(label.toString());
          tempPercent.append(" AS");
          tempPercent.append(newline + newtab);
          tempPercent.append("'");

          String A1 = tempPercent.toString();
          totalPercentASList.add(A1);
       
          String tempA = addFilterItemToDataItem(resultItem, "##Fraction##Total");
          // Step MDX
          List steps = resultItem.getSteps();
          if ((steps != null) && (steps.size() > 0)) {
            StepManager stepManager = new StepManager(resultItem);
            tempA = stepManager.generateMDX(model, tempA);
          }
          String _tempMDX = DataItemSort.generateMDX(tempA, resultItem, model);
          tempA = _tempMDX;
          tempPercent2.append(tempA);
          tempPercent2.append("'");

          String format = resultItem.getFormat();
          if ((format != null) && (format.length() > 0)) {
            tempPercent2.append(", FORMAT_STRING=\"");
            tempPercent2.append(format);
            tempPercent2.append("\"");
          }
          String A2 = tempPercent2.toString();
          totalPercentAS2List.add(A2);

          continue;

        }

        if (Role.isOutputResultRole(model, _role) == false) {

          WITHClause.append(newline);
          WITHClause.append("MEMBER ");
        }

        WITHClause.append(label.toString());
        WITHClause.append(" AS");
        WITHClause.append(newline + newtab);
        WITHClause.append("'");
        WITHClause.append(MDXExpression);
        WITHClause.append("'");

        String format = resultItem.getFormat();
        if (format != null && format.length() > 0) {
          WITHClause.append(", FORMAT_STRING=\"");
          WITHClause.append(format);
          WITHClause.append("\"");
        }
        if (cummulate.length() > 0) {
          WITHClause.append(cummulate);
          cummulate.delete(0, cummulate.length());
        }

      }

      // filters not tied to result items
      String mdxExpr = addFiltersWithoutResultItems(resultItems);

    
      DataItem filterDa = null;
      if (slicerWhereOn) {
        boolean needWHEREKeywordA = true;
        List re = model.getResultItems();
        re = eliminateHiddenRoles(re);
        re = eliminateBackgroundRoles(re);

        Iterator iter = re.iterator();
        DataItem rItem = null;
        DataItem singleUnassignedMeasureA = null;
        int measureCount = 0;

        while (iter.hasNext()) {
          rItem = (DataItem) iter.next();
          Role role = model.getResultItemRole(rItem);
          measureCount++;
          if (Role.isOutputResultRole(model, role) == false) {
            if (needWHEREKeywordA) {
              slicerWhereOn = false;
              if (moreThanOneBackground) {
                slicerWhereOnProperty = true;
              }
            } else {

              StructureOfDataItem structure = rItem.getStructure();

              if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {

                if ((role == null) && (measureCount == 1)) {
                  singleUnassignedMeasureA = rItem;
                }

              } else {
                singleUnassignedMeasureA = null;
              }
            }

          }
        }

        if ((singleUnassignedMeasureA != null) && (needWHEREKeywordA)) {
          slicerWhereOn = false;
        }

        List filters = model.getEffectiveFilters();
        Iterator filIt = filters.iterator();
        FilterItem filter = null;

        while (filIt.hasNext()) {
          filter = (FilterItem) filIt.next();
          filterDa = getOrphanedFilterDataItem(resultItems, filter);
          if (filterDa != null) {

            break;
          }
        }
      }
      // The slicer flag stays on only when getOrphanedFilterDataItem returns an item for some
      // effective filter.
      if (filterDa == null) {
        slicerWhereOn = false;
      }

      if (mdxExpr.length() != 0) {
        WITHClause.append(mdxExpr);
      }

      if (totalPercentTemp.size() > 0) {

        FractionTotalExpression fE = new FractionTotalExpression(model, totalPercentTemp, columnTotalList, rowTotalList, totalPercentASList, totalPercentAS2List);
        String fractionTotalExpression = fE.getFractionTotalExpression();
        if (fractionTotalExpression.length() > 0) {
          WITHClause.append(fractionTotalExpression);
        }
      }

      // multiple
      if (_multipleCheck && measureCt > 1) {
        isMultipleMeasures = true;
        multipleMeasures.replace(multipleMeasures.length() - 2, multipleMeasures.length(), "}' ");
        WITHClause.append(" ");
        WITHClause.append(multipleMeasures.toString());
      }
      return WITHClause.toString();
    } catch (Exception ex) {

      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(ex.getLocalizedMessage(), ex);
      }
      throw new GenerationException(ex);
    }

  }

}
