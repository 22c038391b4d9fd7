package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import com.ralnoro.iquery.builder.DisabledTotalsBuilder;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.MDXInstruction;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.AbstractCodeGenerator;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.expr.FractionTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.expr.TimeMeasureExpression;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.StepManager;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.CalculatedMeasure;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.MetadataInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds one MDX query from a DataSelection: an optional label comment, then WITH, SELECT, FROM
 * and WHERE. Almost all state lives in instance fields that the clause builders pass to each
 * other. Those fields are appended to or switched on, and generateInstructions never resets them
 * at the start. Reusing an instance therefore carries the previous query's text and flags into the
 * next one. setCubeName, setOLAPValues, setMetadataInterface and setLogicalServer supply values
 * that are read during generation.
 */
public class MDXGeneration extends AbstractCodeGenerator {
  private static final String MDX_DIM_PROP = " DIMENSION PROPERTIES ";
  private static final String MDX_TOTAL_PROP = " ORIGINAL_UNIQUE_NAME ";
  private static final String MDX_COMMA = ",";
  private static final String VTSIZE = "[measures].[vtsize]";
  private static final String ROWAXISLABEL = "ROW_AXIS";
  private static final String COLUMNAXISLABEL = "COLUMN_AXIS";
  private static final String GROUP = " GROUP ";
  /**
   * Maps unique name to label for measures whose unique name is not "[Measures].[label]".
   * Insertion order keeps keys and values aligned in the comment block.
   */
  private final Map<String, String> _labelNameMap = new LinkedHashMap<String, String>();
  private TotalingType _anyTotalInColumn;
  private TotalingType _anyTotalInRow;

  private boolean _colHasMeasureWithPercentage = false;
  private List<DataItem> _disableTotaledMeasures = new ArrayList<DataItem>();
  private String _disableHierarchy = null;
  private boolean _colHasMeasure = false;
  /**
   * The named-set label handed to StepManager. setNamedSetForDataBasedFilterEdgeCase overwrites it
   * with the axis label it wraps.
   */
  private String _axisDefForDataBasedSpecials = ROWAXISLABEL;
  private StringBuilder _colAlternateString = new StringBuilder();
  private List<String> _columnProperty = new ArrayList<String>();
  private String _cubeName = "";
  private List<DataItem> _dataItemsInAllQuerySort = new ArrayList<DataItem>();
  private List<DataItem> _dataItemsInAllQuerySteps = new ArrayList<DataItem>();
  private List<Object> _dataItemsInOtherDataItems = new ArrayList<Object>();
  private List<DataItem> _dataItemsInQuerySort = new ArrayList<DataItem>();
  private List<DataItem> _dataItemsInQuerySteps = new ArrayList<DataItem>();
  private List<DataItem> _hiddenResults = new ArrayList<DataItem>();
  private boolean _isColTotalContribution = false;
  private boolean _isGrandTotalContribution = false;
  private boolean _isMeasureIncludedInCrossJoin = true;
  private boolean _isMultipleMeasures = false;
  private boolean _isMultiSortWithQueryFilter = false;
  private boolean _isNoColsForContribution = false;
  private boolean _isNoRowsForContribution = false;
  private boolean _isRowTotalContribution = false;
  private boolean _isVisualTotalOnOnlyCol = false;
  private boolean _isVisualTotalOnOnlyRow = false;
  private Map<String, String> _mdxClauseMap = new LinkedHashMap<String, String>();
  /**
   * 0 while measures stay inside the axis crossjoin. Otherwise it holds the 1-based position
   * (first or last) of the measure that buildSelectParcel held out, and 1 means the measures go
   * first.
   */
  private int _measureOnTop = 0;
  /**
   * 1-based position of the first measure on the most recently built axis. applyMeasureInCrossJoin
   * treats 1 as "measures first" and resets the field to 0 after use.
   */
  private int _measureOnTopRecheck = 0;
  private MetadataInterface _metaInterface = null;
  private DataSelection _model;
  /**
   * Holds "{ " followed by one line per measure label, each ending in a comma. buildWITHClause
   * closes it with "} ", and the result is used wherever the measure set joins an axis.
   */
  private StringBuilder _multipleMeasures = new StringBuilder();
  private OLAPValues _olapValues;
  private String _preFilterString = null;
  private StringBuilder _relativeTimeOrphanedMeasures = new StringBuilder();
  private Map<DataItem, String> _resultItemMap;
  private boolean _rowHasMeasureWithPercentage = false;
  private boolean _rowHasMeasure = false;
  private StringBuilder _rowAlternateString = new StringBuilder();
  private List<String> _rowProperty = new ArrayList<String>();
  private DataItem _rtmMeasure = null;
  private LogicalServerInterface _server = null;
  private Map<DataItem, String> _slicerPhraseWhereMap = new LinkedHashMap<DataItem, String>();
  private List<DataItem> _slicerWhereList = new ArrayList<DataItem>();
  private BusinessQueryTotal _totalColumn;
  private List<FractionTotalExpression> _totalPercentASList = new ArrayList<FractionTotalExpression>();
  private BusinessQueryTotal _totalRow;
  private StringBuilder _WITHClause = new StringBuilder();
  private Map<String, DataItem> _measureBeingCountRanked = new LinkedHashMap<String, DataItem>();
  private Map<String, MDXVariable> _measureBeingRankedCountSumPercentMDXVar = new LinkedHashMap<String, MDXVariable>();
  private List<DataItem> _rows = new ArrayList<DataItem>();
  private List<DataItem> _columns = new ArrayList<DataItem>();
  private boolean _bottomRankPercentExcludeRow = false;
  private boolean _bottomRankPercentExcludeCol = false;
  private String _sortedSetWithMeasures = null;
  private String _specialSortedMeasureDefintion = null;
  private Role _sortedTotalRole = null;
  private boolean _sortedVisualMeasureOn = false;
  /**
   * Starts at 1 and only grows. It is subtracted from the sorted set's count in the COUNTOFSET
   * member.
   */
  private int _countOfMeasuresOnAxis = 1;
  private boolean _hasDatabasedFilterChildFilterWithTotals = false;
  private StringBuilder _hasDatabasedFilterEdgeWithClause = new StringBuilder();
  /**
   * Default for the SASQueryServices.useNonNestedCrossJoin system property.
   */
  private String USE_NON_NESTED_CROSSJOIN_DEFAULT = "true";
  private OLAPConnectionResource _olapConnection;
  private static final Logger _logger = LogManager.getLogger(MDXGeneration.class);

  private String _sortMeasure = null;// global value for holding label of the 1st sorted measure

  /**
   * This method applies the CrossJoin statement to the MDX string passed to it.
   * 
   * @param select
   * @return
   */
  private String applyMeasureInCrossJoin(String select, Role role) {
    // A tuple filter step on a totaled axis leaves select unchanged. Otherwise select and the
    // measure set are wrapped in one CROSSJOIN. With _measureOnTopRecheck at 1 the measures come
    // first, as "CROSSJOIN( {measures}, select )"; otherwise they come second, as "CROSSJOIN(
    // select, {measures} )".
    StringBuilder clause = new StringBuilder();
    boolean isBusinessQueryTupleFilterInSteps = false;
    for (StepInterface step : _model.getSteps(role)) {
      if (step instanceof BusinessQueryTupleFilter) {
        if (TotalingType.TOTAL_NONE != _model.getTotalingType(role)) {
          isBusinessQueryTupleFilterInSteps = true;
        }
      }
    }
    if (isBusinessQueryTupleFilterInSteps == false) {
      clause.append(MDXGenerationUtil.NEWLINE).append("     ").append("CROSSJOIN").append("( ");
      if (_measureOnTopRecheck == 1) {
        clause.append(_multipleMeasures.toString()).append(", ").append(MDXGenerationUtil.NEWLINE).append(select).append(" )");
        // Reset right after use, so only this call puts the measures first; a later call appends
        // them.
        _measureOnTopRecheck = 0;// turn off now
      }
      else {
        clause.append(select).append(MDX_COMMA).append(MDXGenerationUtil.NEWLINE).append(_multipleMeasures.toString()).append(" )");
      }
    }
    else {
      clause.append(select);
    }
    return clause.toString();
  }

  /**
   * This method will execute the applyStepsToQuery method in the StepManager class.
   * @param role
   * @param coreExpression
   * @return
   * @throws GenerationException
   */
  private String applyStepsToQuery(Role role, String coreExpression) throws GenerationException {
    // An axis without query steps returns the core expression untouched, and
    // _isMultiSortWithQueryFilter keeps its earlier value.
    if (_model.getSteps(role).isEmpty()) {
      return coreExpression;// nothing to apply
    }
    StepManager stepManager = new StepManager(_model, role);
    stepManager.setOLAPValue(_olapValues);
    stepManager.setBottomExcludeMissingMeasures(_measureBeingRankedCountSumPercentMDXVar);
    stepManager.setSpecialDataBaseFilterCondition(_hasDatabasedFilterChildFilterWithTotals);
    stepManager.setAxisDefinition(_axisDefForDataBasedSpecials);
    boolean isMeasureOnBottom = true;// indicate whether measure should be placed on top or bottom
    if (_measureOnTop == 1) {
      isMeasureOnBottom = false;
    }
    boolean isTotalOn = false;
    if (role == Role.COLUMN) {
      if (TotalingType.TOTAL_NONE != _model.getTotalingType(Role.COLUMN)) {
        isTotalOn = true;
      }
    }
    else {
      if (role == Role.ROW) {
        if (TotalingType.TOTAL_NONE != _model.getTotalingType(Role.ROW)) {
          isTotalOn = true;
        }
      }
    }
    // The measure set is passed only when the axis is totaled and holds the measures. With
    // _measureOnTop at 1, the StepManager is told the measures sit on top.
    if (isTotalOn && (role == Role.ROW && _rowHasMeasure) || (isTotalOn && role == Role.COLUMN && _colHasMeasure)) {
      stepManager.setMeasures(_multipleMeasures.toString(), isMeasureOnBottom);
    }
    String stepQueryExpression = stepManager.generateMDX(_model, coreExpression);
    // buildSelectParcel reads this right after the call to decide whether buildFinalSort wraps the
    // sorted set.
    _isMultiSortWithQueryFilter = stepManager.isMultiSortWithQueryFilter();
    return stepQueryExpression;
  }

  /**
   * Builds a string map for measures with a disable total value.
   * 
   * @param query
   * @param dsDataItems
   * @throws MetadataException
   */
  private void buildDisabledTotals(BusinessQuery query, List<DataItem> dsDataItems) throws MetadataException {
    Role roleOfMeasures = null;
    Role roleToCheck = null;// Opposite of roleOfMeasures on some occasions

    // Stops at the first measure, so roleOfMeasures holds that measure's role. With no measure it
    // holds the role of the last item, and it stays null for an empty list.
    for (DataItem dataItem : dsDataItems) {
      roleOfMeasures = query.getResultItemRole(dataItem);
      StructureOfDataItem structure = dataItem.getStructure();
      if (structure.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
        roleOfMeasures = query.getResultItemRole(dataItem);
        break;
      }
    }
    StringBuilder definitionOfDimension = new StringBuilder();
    // Hidden, background or absent roles cannot place a disabled total. This branch logs an error
    // and returns without throwing, leaving _disableTotaledMeasures and _disableHierarchy
    // unchanged.
    if (null != roleOfMeasures && !roleOfMeasures.equals(Role.HIDDEN) && !roleOfMeasures.equals(Role.BACKGROUND)) {
      roleToCheck = Role.COLUMN;
      if (roleOfMeasures.equals(Role.COLUMN)) {
        roleToCheck = Role.ROW;
      }
      TotalingType rowTotalingType = query.getTotalingType(Role.ROW);
      TotalingType colTotalingType = query.getTotalingType(Role.COLUMN);
      boolean isTotalingOnRow = null != rowTotalingType && !rowTotalingType.equals(TotalingType.TOTAL_NONE);
      boolean isTotalingOnColumn = null != colTotalingType && !colTotalingType.equals(TotalingType.TOTAL_NONE);

      _disableTotaledMeasures.clear();// fresh start, just in case

      List<String> hierarhcyString = new ArrayList<String>();
      for (DataItem dataItem : dsDataItems) {
        StructureOfDataItem structure = dataItem.getStructure();
        Role currentRole = query.getResultItemRole(dataItem);
        if (structure.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
          boolean foundDisableSetting = false;
          // A measure counts as disabled when either totaled axis reports it disabled for that
          // axis' totaling type.
          if (isTotalingOnRow) {
            boolean isDisabled = DisabledTotalsBuilder.isDisabledTotaling(query, dataItem, rowTotalingType);
            if (isDisabled) {// add it to set
              foundDisableSetting = true;
            }
          }
          if (isTotalingOnColumn) {
            boolean isDisabled = DisabledTotalsBuilder.isDisabledTotaling(query, dataItem, colTotalingType);
            if (isDisabled) {// add it to set
              foundDisableSetting = true;
            }
          }
          if (foundDisableSetting) {
            _disableTotaledMeasures.add(dataItem);
          }
        }
        else {
          if (structure.equals(StructureOfDataItem.STRUCTURE_HIERARCHY)) {
            // only add hierarchys to the disable hierarchy list that on the opposite axis from the measure
            if (!currentRole.equals(roleOfMeasures)) {
              ExpressionInterface expr = dataItem.getExpression();
              if (expr instanceof Hierarchy) {
                Hierarchy hiearchary = (Hierarchy) expr;
                hierarhcyString.add(hiearchary.getUniqueName());
              }
            }
          }
        }
      }
      // Hierarchies are joined with commas, e.g. "[Geo]" and "[Time]" give "[Geo],[Time]".
      // _disableHierarchy is written only when at least one measure is disabled; otherwise it
      // keeps its previous value.
      if (!_disableTotaledMeasures.isEmpty()) {
        // only one definition of dimension (dim1, dim2, ...) can be set, so all hierarchys are accumulated
        // here and set when the WITH clause is created
        int end = hierarhcyString.size();
        int ct = 0;
        for (String string : hierarhcyString) {
          definitionOfDimension.append(string);
          if (++ct < end) {
            definitionOfDimension.append(MDX_COMMA);
          }
        }
        _disableHierarchy = definitionOfDimension.toString();
      }
    }
    else {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationBadRoleInDisable.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(msF.toString());
      }
    }
  }

  /**
   * The buildFinalSort used in conjunction with the BusinessQueryDataBaseSort class
   * @param labelTemp
   * @return String containing the final Sort expression
   * @throws GenerationException
   */
  private String buildFinalSort(String labelTemp) throws GenerationException {
    // Uses only the first result item that is sorted, is a hierarchy and has a nonzero dimension
    // type; the loop ends after it. The result wraps labelTemp as
    // "ORDER(labelTemp,member.CURRENTMEMBER.CAPTION, dir)". It returns "" when nothing qualifies,
    // which callers treat as "keep the input".
    List<DataItem> dataItems = _model.getResultItems();
    StringBuilder finalSortBuffer = new StringBuilder();
    finalSortBuffer.append("");
    try {
      for (DataItem resultItem : dataItems) {
        DataItemActionType sortDirection = resultItem.getSortDirection();
        if (sortDirection != DataItemActionType.SORT_NONE) {
          ExpressionInterface expression = resultItem.getExpression();
          if (expression instanceof Hierarchy) {
            Hierarchy omaH = (Hierarchy) expression;
            String sortName = null;
            Dimension omaD = omaH.getOwningDimension();
            int dimType = omaD.getDimensionType();
            if (dimType != 0) {
              sortName = (String) getOLAPValue(resultItem, OLAPItemType.MEMBERNAME);
            }
            if (sortName != null) {
              finalSortBuffer.append("ORDER(").append(labelTemp).append(",").append(sortName).append(".CURRENTMEMBER.CAPTION");
              // Hierarchical directions map to ASC and DESC, which keep members under their
              // parents. Plain ascending and descending map to BASC and BDESC, which sort across
              // the whole set.
              if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_ASCENDING) {
                finalSortBuffer.append(", ASC)");
                break;
              }
              else {
                if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING) {
                  finalSortBuffer.append(", DESC)");
                  break;
                }
                else {
                  if (sortDirection == DataItemActionType.SORT_ASCENDING) {
                    finalSortBuffer.append(", BASC)");
                    break;
                  }
                  else {
                    if (sortDirection == DataItemActionType.SORT_DESCENDING) {
                      finalSortBuffer.append(", BDESC)");
                    }
                  }
                }
              }
              break;// don't need to do anymore
            }
          }
        }
      }
    }
    catch (MetadataException e) {
      Object[] msgArgs2 = { e.getLocalizedMessage(), labelTemp, IQDataServicesResourceBundle.getStringResource("MDXGenerationBadFilterTypes.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(msF.toString(), e);
      }
      // On a metadata error the input set comes back unchanged, so the caller keeps the unsorted
      // set.
      return labelTemp;
    }
    return finalSortBuffer.toString();
  }

  /**
   * This method builds the FROM statement of the MDX query.
   * 
   * @return String containing the FROM statement.
   * @throws GenerationException
   */
  private String buildFROMClause() throws GenerationException {
    StringBuilder FROMClause = new StringBuilder();
    // For example, cube name Sales gives a newline and "FROM [Sales]". setCubeName must be called
    // first, or the text is "FROM []".
    FROMClause.append(MDXGenerationUtil.NEWLINE).append("FROM ").append("[").append(_cubeName).append("]");
    return FROMClause.toString();
  }

  /**
   * This method will build the MDX string based on a filter definition for a DataItem.
   * 
   * @param resultItem
   * @param coreExpression
   * @return String containing the final MDX statement based on the filter definition
   * @throws GenerationException
   */
  private String buildMDXBasedOnValueInFilterItemExpression(DataItem resultItem, String coreExpression) throws GenerationException {
    List<FilterItem> filters = _olapValues.getFilterListForMDX();
    ExpressionInterface exprFilter = null;
    boolean found = false;

    // Filters are scanned in list order and the first match wins. exprFilter then still holds that
    // filter's expression, which the step below is built from.
    for (FilterItem filter : filters) {
      exprFilter = filter.getExpression();
      String filterId = "";
      try {
        filterId = filter.getID();
      }
      catch (InvalidIDException e) {
        throw new GenerationException(e);
      }
      boolean isOldByGroup = false;
      if (exprFilter instanceof MemberFilterExpression && !(exprFilter instanceof BusinessGroupMemberFilterExpression)) {
        // An empty filter ID skips the old by-group test, so such a member filter is never matched
        // here.
        if (filterId.length() > 0) {
          isOldByGroup = MDXGenerationUtil.isOldByGroupExpression(exprFilter, _model, filterId, filter);
        }
      }
      if (exprFilter instanceof DataBasedFilterExpression_Between || exprFilter instanceof SlicerFilterExpression || exprFilter instanceof BusinessGroupMemberFilterExpression || exprFilter instanceof DataBasedFilterExpression || isOldByGroup) {
        // first check the main filter expression in the filter
        found = MDXGenerationUtil.doesFilterDataItemMatchResultItemBeingRead(exprFilter, resultItem);
      } 
      else if (exprFilter instanceof MultipleConditionalExpression) {// which can only contain members and between expressions for
        // right now
        MultipleConditionalExpression baseMultiExprFilter = (MultipleConditionalExpression) exprFilter;
        List<ExpressionInterface> expressionMulti = baseMultiExprFilter.getExpressionList();
        for (ExpressionInterface expressionFromMultiCondi : expressionMulti) {
          if (expressionFromMultiCondi instanceof BaseFilterExpression) {
            BaseFilterExpression baseFilter = (BaseFilterExpression) expressionFromMultiCondi;
            found = MDXGenerationUtil.doesFilterDataItemMatchResultItemBeingRead(baseFilter, resultItem);
            if (found == true) {
              break;
            }
          }
          else {
            if (expressionFromMultiCondi instanceof DataBasedFilterExpression_Between) {
              DataBasedFilterExpression_Between betweenExpr = (DataBasedFilterExpression_Between) expressionFromMultiCondi;
              found = MDXGenerationUtil.doesFilterDataItemMatchResultItemBeingRead(betweenExpr, resultItem);
              if (found == true) {
                break;
              }
            }
          }
        }
      }
      if (found) {
        break;
      }
    }
    String MDXExpression = coreExpression;// default to the core expression if filter definition is not found
    if (found) {
      CompoundStep filterStepForDataItem = new CompoundStep();
      StepInterface step = MDXGenerationUtil.generateStepsForFilterExpression(exprFilter);
      // When no step can be built from the expression, an empty compound step still runs through
      // StepManager.
      if (step != null) {
        filterStepForDataItem.addStep(step);
        if (exprFilter instanceof MultipleConditionalExpression) {
          // The conditions of a multiple conditional filter are joined with AND.
          filterStepForDataItem.setConditionType("AND");
        }
      }
      StepManager manager = new StepManager(filterStepForDataItem);
      manager.setOLAPValue(_olapValues);
      MDXExpression = manager.generateMDX(_model, coreExpression);
    }
    return MDXExpression;
  }

  /**
   * This method obtains the MDX script for any DataItems inside of a Step. It in turn will invoke the BuildMDXForOrphan method that is located
   * inside of the MDXGenerationUtil class.
   * 
   * @param resultItemsWithStep
   * @return String containing the MDX statement of any DataItems inside of a step
   * @throws GenerationException
   */
  private String buildMDXForDataItemThatArePartOfAStepButNotInResultItems(List<DataItem> resultItemsWithStep) throws GenerationException {
    StringBuilder mdxStep = new StringBuilder();// clause for step stuff
    List<Object> listOfPossibleDataItem = new ArrayList<Object>();
    // Collects every expression a data-based filter compares on either side, plus every rank
    // qualifier. Only those that resolve to data items unknown to _olapValues get OLAP components
    // built, and only the non-hidden measures among them produce MDX.
    for (DataItem resultItem : resultItemsWithStep) {
      if (resultItem.hasSteps()) {
        List<StepInterface> stepsCheck = resultItem.getSteps();
        if (stepsCheck != null && stepsCheck.size() > 0) {
          for (StepInterface step : stepsCheck) {
            if (step instanceof DataItemDataBasedFilter) {
              DataItemDataBasedFilter dataItemDBFilterDefinition = (DataItemDataBasedFilter) step;
              List<ExpressionInterface> leftExpression = dataItemDBFilterDefinition.getLeftExpression();

              if (!leftExpression.isEmpty()) {// found it
                listOfPossibleDataItem.addAll(leftExpression);
              }
              List<Object> rightExpression = new ArrayList<Object>();
              rightExpression.addAll(dataItemDBFilterDefinition.getRightExpression());

              if (!rightExpression.isEmpty()) {
                listOfPossibleDataItem.addAll(rightExpression);// found more than one its possible, add them all
              }
            }
            else {
              if (step instanceof DataItemRankFilter) {
                DataItemRankFilter datatItemRankDefinition = (DataItemRankFilter) step;
                List<ExpressionInterface> rankQualifiers = datatItemRankDefinition.getRankQualifiers();
                if (null != rankQualifiers && !rankQualifiers.isEmpty()) {
                  listOfPossibleDataItem.addAll(rankQualifiers);
                }
              }
            }
          }
        }
      }
    }
    List<DataItem> dataItemsFound = MDXGenerationUtil.getListOfAllDataItemsHiddenAndShown(listOfPossibleDataItem.iterator());
    if (!dataItemsFound.isEmpty()) {
      List<DataItem> orphanedStepDataItems = MDXGenerationUtil.getOrphanedList(dataItemsFound, _olapValues);
      if (null != orphanedStepDataItems) {
        _olapValues.buildOLAPDataItemComponents(orphanedStepDataItems, _olapValues.getOLAPConstantValues(), true, _cubeName);
        for (DataItem dataItem : orphanedStepDataItems) {
          if (null != dataItem && dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE && !MDXGenerationUtil.isHiddenItem(dataItem, getHiddenResults())) {
            // only non-hidden measures
            String buildMDXForOrphan = MDXGenerationUtil.buildMDXForOrphan(dataItem, mdxStep.toString(), _olapValues, _model);
            mdxStep.append(buildMDXForOrphan);
          }
        }
      }
    }
    return mdxStep.toString();
  }

  /**
   * This method builds the list that contains the property validation statements for a DataItem that does not appear in the ResultItems.
   * 
   * @param memberPropertyList
   * @param fullMemberAddress
   * @return A List object(String) containining any properties belonging to a dataitem not found in a result item.
   */
  private List<String> buildMDXForDataItemWithCubePropeties(List<String> memberPropertyList, String fullMemberAddress) {
    // Produces one output entry per input property, in order; an empty property name yields an
    // empty string. For example, member "[Geo].[City]" with properties "Pop" and "" gives
    // "[Geo].[City].[Pop]" and "".
    List<String> individualPropertyList = new ArrayList<String>();
    StringBuilder buildPropMDX = new StringBuilder();
    for (String valueOfIndividualPropertyInList : memberPropertyList) {
      if (valueOfIndividualPropertyInList.length() > 0) {
        buildPropMDX.append(fullMemberAddress).append(".[").append(valueOfIndividualPropertyInList).append("]");
      }
      individualPropertyList.add(buildPropMDX.toString());// Collect each result for reuse
      buildPropMDX.replace(0, buildPropMDX.length(), "");// clear it
    }
    return individualPropertyList;
  }

  /**
   * Builds the dimensionn property string
   * 
   * @param propertyList
   * @return String
   */
  private String buildUserDimensionPropertyMDX(List<String> propertyList) {
    // For example, ["A", "B"] becomes "A," plus a newline plus "B"; an empty list gives "".
    String separator = MDX_COMMA + MDXGenerationUtil.NEWLINE;
    return StringUtils.join(propertyList, separator);
  }

  /**
   * This method builds the Slicer MDX clause based on a DataItem found within a FilterItem. If it is an orphand DataItem, it will
   * call the method, GetOrphanedFilterDataItem, to obtain an orphanedDataItem.
   * 
   * @throws GenerationException
   *           This exception will be thrown if there is an error found in the Filter item.
   */
  private void buildMDXForFilterWithDataItemNotInResultItems() throws GenerationException {
    List<FilterItem> filters = _olapValues.getFilterListForMDX();
    for (FilterItem filter : filters) {
      DataItem filterDataItem = getOrphanedFilterDataItem(filter);
      if (filterDataItem == null) {
        continue;// nothing orphaned in this filter
      }
      String asClause = MDXGenerationUtil.buildAsClauseForOrphanedFilter(filter, filterDataItem, _model, _olapValues);
      String filterId = null;
      if (filter == null) {// should not happen, getOrphanedFilterDataItem would already have failed, but just in case
        Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationNullFilterId.txt") };
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
        GenerationException ge = new GenerationException(msF);
        throw ge;
      }
      ExpressionInterface filterExpression = filter.getExpression();
      try {
        filterId = filter.getID();
      }
      catch (InvalidIDException e) {
        _logger.error(filter);
        throw new GenerationException(e);
      }
      if (filterId == null) {
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, new Object[] { IQDataServicesResourceBundle.getStringResource("MDXGenerationNullFilterId.txt") });
        GenerationException ge = new GenerationException(msF);
        throw ge;
      }
      boolean isOldByGroup = MDXGenerationUtil.isOldByGroupExpression(filterExpression, _model, filterId, filter);

      // Slicer filters and old by-group member filters go to the WHERE clause. Adding them to
      // _slicerWhereList makes buildWHEREClause emit them even though they are not result items.
      if (filterExpression instanceof SlicerFilterExpression) {
        _slicerPhraseWhereMap.put(filterDataItem, asClause);
        _slicerWhereList.add(filterDataItem);
      }
      else {
        if (isOldByGroup) {// only if filter is on | Old -> by Group then move it to where clause
          _slicerPhraseWhereMap.put(filterDataItem, asClause);
          _slicerWhereList.add(filterDataItem);
        }
        else {// filters not found add to set
          if (filterDataItem != null) {
            // Any other filter becomes an aggregated calculated member in WITH. The variable is
            // stored on the item so later clauses refer to it by name.
            MDXVariable mdxVariable = MDXGenerationUtil.getOrphanedMDXVariableOrCreate(filterDataItem, null, _olapValues, _model);
            mdxVariable.setAggregateOn(true);
            mdxVariable.setMDXExpression(asClause);
            _olapValues.setOLAPValue(filterDataItem, OLAPItemType.MDXVARIABLE, mdxVariable);
            _WITHClause.append(MDXGenerationUtil.NEWLINE).append("     ").append(mdxVariable.getMDXPhrase());
          }
        }
      }
    }
  }

  /**
   * This method builds the WITH statement for any DataItems that are part of the background and hidden roles.
   * 
   * @param resultItems
   *             This object represents a list of ResultItems
   * @throws GenerationException
   */
  private void buildMDXForHiddenBackgroundDataItem(List<DataItem> resultItems) throws GenerationException {
    // For each hidden or background item, two switches are settled. isApplyDataItemToWith defines
    // the item in WITH, and applytoSlicer puts it in the WHERE clause. Later rules override
    // earlier ones, so their order matters.
    List<DataItem> hiddens = getHiddenResults();// get the list of hidden objects
    for (DataItem resultItem : hiddens) {
      // Items already covered by a slicer filter are skipped, unless a hidden group filter has to
      // become a WITH member further down.
      if (_olapValues.isSlicerFilterApplied(resultItem.getLabel()) && !MDXGenerationUtil.isHiddenGroupFilter(resultItem, _olapValues)) {// slicer filter is already applied
        continue;// continue processing
      }
      boolean isApplyDataItemToWith = true;
      boolean applytoSlicer = true;// only for items that are in slicer or where clause only
      boolean isCalculated = false;
      String core = MDXGenerationUtil.buildMembersDefinition(resultItem, _olapValues, _model);
      String whereStep = core;
      ExpressionInterface expressionForResultItem = resultItem.getExpression();
      StructureOfDataItem struct = resultItem.getStructure();
      MDXVariable mdxVariable = null;
      if (expressionForResultItem instanceof ResourceAwareStringExpression || expressionForResultItem instanceof TimeExpressionMeasure) {
        isCalculated = true;// ok, found calc
      }
      try {
        // Hidden measures used by query steps are needed as values, so they are kept out of the
        // slicer.
        if (MDXGenerationUtil.isDataItemInList(_dataItemsInQuerySteps, resultItem.getLabel()) && struct == StructureOfDataItem.STRUCTURE_MEASURE) {// hidden measures that are inside steps
          applytoSlicer = false;
        }
        else {
          if (expressionForResultItem instanceof FractionOfTotalExpression) {
            // Phantom percent items
            applytoSlicer = false;// do not apply
          }
        }
        boolean hasSteps = resultItem.hasSteps();
        Role role = _model.getResultItemRole(resultItem);
        // Items with no role default to BACKGROUND for measures and COLUMN otherwise, the same
        // default used in eliminateDataItemWithHiddenBackgroundRoles.
        if (null == role) {// attempt a second role check just for hiddens on measures
          if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
            role = Role.BACKGROUND;
          }
          else {
            role = Role.COLUMN;
          }
        }
        // check for hidden item and steps combination ( filter steps get put into slicer/where)
        if (MDXGenerationUtil.isDataItemInList(_dataItemsInQuerySteps, resultItem.getLabel()) && struct == StructureOfDataItem.STRUCTURE_MEASURE && !isCalculated && role == Role.BACKGROUND) {// background measures that are inside steps
          applytoSlicer = true;
        }
        if (hasSteps) {
          if (resultItem.getSteps().size() > 0) {
            StepInterface lastStep = resultItem.getStep(-999);// check last step in the list, it will decide if it gets put in to with
                                                              // or not
            if (lastStep instanceof DataItemMemberFilter) {
              DataItemMemberFilter daMemFilterStep = (DataItemMemberFilter) lastStep;// get the multiple member
              if (daMemFilterStep.isNegated() == false) {// negated member filters go to steps
                // A positive member filter needs a WITH member only when it selects several
                // members. A single member is sliced with the member filter's MDX.
                isApplyDataItemToWith = MDXGenerationUtil.isMultipleMemberInStep(lastStep, resultItem);
                whereStep = MemberFilter.getMDXExpression(_model, core, (DataItemMemberFilter) lastStep);
              }
            }
            else {
              if (lastStep instanceof DataItemNavigationFilter) {
                DataItemNavigationFilter lastStepNav = (DataItemNavigationFilter) lastStep;
                if (lastStepNav.getNavigationFilterType() == 4 && lastStepNav.getActionType() != 6) {// navigation filter (drill
                                                                                                      // all)
                  whereStep = lastStepNav.getNavigationName();
                  isApplyDataItemToWith = false;// always assign drill anywhere to the where clause
                }
              }
            }
          }
        }
        else {
          // Without steps, a dimension item in a non-output role stays out of the slicer. Measures
          // and calculated items keep the default.
          if (!Role.isOutputResultRole(_model, role)) {
            if (struct == StructureOfDataItem.STRUCTURE_MEASURE || isCalculated) {
              // leave alone
            }
            else {
              applytoSlicer = false;
            }
          }
        }
        // Hidden measures never go to the slicer. Stored ones also get no WITH member, while
        // calculated ones still do.
        if (role == Role.HIDDEN) {// turn off default slicer set ups
          if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
            applytoSlicer = false;
            if (!isCalculated) {
              isApplyDataItemToWith = false;// but remember, calculated still go into the with
            }
          }
        }

        if (!MDXGenerationUtil.isDataItemInList(_dataItemsInAllQuerySteps, resultItem.getLabel()) && !applytoSlicer && !MDXGenerationUtil.isDataItemInList(_dataItemsInOtherDataItems, resultItem.getLabel()) && !MDXGenerationUtil.isDataItemInList(_dataItemsInQuerySort, resultItem.getLabel())) {
          // not used by any step, slicer, other data item or sort, so it does not need a with definition
          isApplyDataItemToWith = false;
        }

        if (expressionForResultItem instanceof OLAPResourceAwareStringExpression && !hasSteps && struct != StructureOfDataItem.STRUCTURE_MEASURE) {// only lookup, no other steps, also check for parent
          OLAPResourceAwareStringExpression olapRase = (OLAPResourceAwareStringExpression) expressionForResultItem;
          isApplyDataItemToWith = olapRase.hasMultipleMembers();// slicer only allows a single member
          if (olapRase.getParentOfChild().length() > 0) {// this object is part of a hierarchy, but it is not on any axis, therefore must
                                                         // build hierarchy.member 1 for expression
            if (!isApplyDataItemToWith) {
              whereStep = olapRase.getParentOfChild();
            }
          }
        }
        // A stored measure with an unchanged format that no other data item refers to gets no WITH
        // member, even when an earlier rule asked for one.
        if (isApplyDataItemToWith == true && !_olapValues.isFormatDifferent(resultItem) && !(expressionForResultItem instanceof OLAPResourceAwareStringExpression) && !(expressionForResultItem instanceof TimeExpressionMeasure) && isCalculated == false && struct == StructureOfDataItem.STRUCTURE_MEASURE && MDXGenerationUtil.isDataItemInList(_dataItemsInOtherDataItems, resultItem.getLabel()) == false) {
          isApplyDataItemToWith = false;// set it back to original setting.
        }

        // A hidden item filtered by a business group filter becomes a WITH member again. Every
        // such filter in the list is visited, so the last positive one sets whereStep.
        if (_olapValues.isSlicerFilterApplied(resultItem.getLabel()) && !hasSteps && role == Role.HIDDEN && MDXGenerationUtil.isHiddenGroupFilter(resultItem, _olapValues)) {// get the filter.
          List<FilterItem> filters = _olapValues.getFilterListForMDX();
          for (FilterItem filter : filters) {
            ExpressionInterface filterExpression = filter.getExpression();
            if (filterExpression instanceof BusinessGroupMemberFilterExpression) {// this is the filter we are look for
              StepInterface lastStep = MDXGenerationUtil.generateStepsForFilterExpression(filterExpression);
              if (lastStep instanceof DataItemMemberFilter) {
                DataItemMemberFilter daMemFilterStep = (DataItemMemberFilter) lastStep;// get the multiple member
                if (daMemFilterStep.isNegated() == false) {
                  isApplyDataItemToWith = true;
                  whereStep = MemberFilter.getMDXExpression(_model, core, (DataItemMemberFilter) lastStep);
                }
              }
            }
          }
        }
        // Measures are named with the measure caption. When the measure is also sliced, the WHERE
        // clause refers to that name.
        if (isApplyDataItemToWith == true && struct == StructureOfDataItem.STRUCTURE_MEASURE) {
          mdxVariable = MDXGenerationUtil.getOrphanedMDXVariableOrCreate(resultItem, _olapValues.getMeasureCaption(), _olapValues, _model);
          mdxVariable.setSpecialLabel(true);
          mdxVariable.setCounter(mdxVariable.getCounter());
          mdxVariable.setLabel(_olapValues.getMeasureCaption());
          if (expressionForResultItem instanceof TimeExpressionMeasure) {
            mdxVariable.setMDXExpression(buildRelativeTimeMeasureMDX(expressionForResultItem, resultItem, resultItems));
          }
          _olapValues.setOLAPValue(resultItem, OLAPItemType.MDXVARIABLE, mdxVariable);// set into OLAP values for binding
          _WITHClause.append(mdxVariable.getMDXPhrase());
          if (applytoSlicer) {
            _slicerPhraseWhereMap.put(resultItem, mdxVariable.getLabel());
          }
        }
        else {
          if (isApplyDataItemToWith == true && struct != StructureOfDataItem.STRUCTURE_MEASURE) {
            mdxVariable = MDXGenerationUtil.getOrphanedMDXVariableOrCreate(resultItem, null, _olapValues, _model);
            mdxVariable.setAggregateOn(true);// never mark hidden single members as False
            StepManager sm = new StepManager(resultItem);
            sm.setOLAPValue(_olapValues);
            mdxVariable.setSteps(sm, _model);// apply the steps
            String mdx = mdxVariable.getMDXPhrase();
            _olapValues.setOLAPValue(resultItem, OLAPItemType.MDXVARIABLE, mdxVariable);// set into OLAP values for binding
            _WITHClause.append(mdx);
          }
          else {
            if (applytoSlicer) {
              // Strips the set braces so a single member can be sliced, e.g. "{ [Geo].[USA]} "
              // becomes " [Geo].[USA]". Text without a leading "{ " or a later "} " is kept as it
              // is.
              if (whereStep.startsWith("{ ")) {
                whereStep = whereStep.substring(1);// remove the first '{' character from the string
              }
              int indexA = whereStep.indexOf("} ");
              if (indexA > 0) {
                whereStep = whereStep.substring(0, indexA);// remove everything from the first "} " on
              }
              _slicerPhraseWhereMap.put(resultItem, whereStep);
            }
          }
        }
      }
      catch (MetadataException e) {// should not occur
        Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationMetaExcOrphanFil.txt") };
        if (_logger.isEnabled(Level.ERROR)) {
          _logger.error(resultItem.toString());
        }
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
        if (_logger.isEnabled(Level.ERROR)) {
          _logger.error(msF.toString());
        }
        throw new GenerationException(msF, e);
      }
    }
  }

  /**
   * This method builds the MDX string for a given relative time measure.
   * 
   * @param resultItem
   * @param resultItems
   * @return String containing the MDX statement of a relative time measure.
   * @throws GenerationException
   */
  private String buildRelativeTimeMeasureMDX(ExpressionInterface expressionForRTM, DataItem resultItem, List<DataItem> resultItems) throws GenerationException {
    // _rtmMeasure remembers the base measure of the previous call. When this call's base measure
    // has the same label (case ignored), the calculated-measure check is switched off.
    TimeExpressionMeasure tcmExpress = (TimeExpressionMeasure) expressionForRTM;
    DataItem rtmMeasureT = tcmExpress.getMeasure();
    boolean checkCalculatedInMeasure = true;

    if (_rtmMeasure != null &&// only check for nulls and if there are equal measures
        rtmMeasureT.getLabel().equalsIgnoreCase(_rtmMeasure.getLabel())) {
      checkCalculatedInMeasure = false;
    }
    _rtmMeasure = rtmMeasureT;// remember that we have built it already, whether it worked or not
    return TimeMeasureExpression.generateMDX(resultItems, _model, tcmExpress, resultItem, _relativeTimeOrphanedMeasures, checkCalculatedInMeasure, _olapValues);
  }

  /**
   * This method obtains all of the rows and columns that are part of the result items.
   * 
   * @return void
   * @throws GenerationException
   */
  private void getRowsAndColumns(List<DataItem> resultItems) throws GenerationException {
    // Appends to _rows and _columns without clearing them. Items with no role go to columns unless
    // they are measures, which are left out. The PAGE role raises an exception, other output roles
    // count as columns, and non-output roles are ignored.
    for (DataItem resultItem : resultItems) {
      Role role = null;
      try {
        role = _model.getResultItemRole(resultItem);
      }
      catch (MetadataException me) {
        Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationMetaExcSelect.txt") };
        if (_logger.isEnabled(Level.ERROR)) {
          _logger.error(resultItem.toString());
        }
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
        if (_logger.isEnabled(Level.ERROR)) {
          _logger.error(msF.toString());
        }
        throw new GenerationException(msF, me);
      }

      if (role == null) {
        if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
          _columns.add(resultItem);
        }
      }
      else {
        if (role == Role.ROW) {
          _rows.add(resultItem);
        }
        else {
          if (role == Role.COLUMN) {
            _columns.add(resultItem);
          }
          else {
            if (role == Role.PAGE) {
              Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationBadFilterTypes.txt") };
              if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(role.toString());
              }
              ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
              GenerationException ge = new GenerationException(msF);
              throw ge;
            }
            else {
              if (Role.isOutputResultRole(_model, role)) {
                _columns.add(resultItem);
              }
            }
          }
        }
      }
    }
  }

  /**
   * This method constructs the MDX statement to allow a sort measure, right now totaled by value, down to its lowest dimension level to
   * be
   * sorted.
   * 
   * @param select
   * @param sortedMeasure
   * @return String containing the MDX statement for the sorted measure down its lowest dimension level.
   */
  private String constructSpecialOrderVisuallyTotaledColumn(String select, String sortedMeasure) {
    // get count of percents
    StringBuilder mdx = new StringBuilder();
    List<SelectedItem> selected = _model.getSelectedItems();
    Iterator<SelectedItem> selIterator = selected.iterator();
    int numberOfPercent = 0;
    String foundSortedMeasure = "";

    // remember the label of the sorted measure if it is among the selected measures
    while (selIterator.hasNext()) {
      SelectedItem item = selIterator.next();
      DataItem dataItem = item.getItem();
      if (dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
        String label = dataItem.getLabel();
        if (label.equals(sortedMeasure)) {
          foundSortedMeasure = label;
        }
      }
    }
    // Counts fraction measures, plus other measures once the sorted measure is known to be
    // selected, stopping at the sorted measure. For example, selected measures P (a fraction), M
    // and sorted S give 2.
    selIterator = selected.iterator();
    while (selIterator.hasNext()) {
      SelectedItem item = selIterator.next();
      DataItem dataItem = item.getItem();
      String label = dataItem.getLabel();
      if (dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
        ExpressionInterface expression = dataItem.getExpression();
        if (expression instanceof FractionOfTotalExpression) {
          numberOfPercent++;
        }
        else {
          // count the other measures that come before the sorted measure
          if (!foundSortedMeasure.equals("")) {
            if (!(expression instanceof FractionOfTotalExpression) && (!label.equalsIgnoreCase(sortedMeasure))) {
              numberOfPercent++;
            }
          }
        }
        if (!(expression instanceof FractionOfTotalExpression) && label.equalsIgnoreCase(sortedMeasure)) {//Break when we reach our sorted measure
          break;
        }
      }
    }
    String localMeasure = MDXGenerationUtil.getLocalMeasure(_model, _metaInterface);
    // Produces " SET <set> AS '<select>' member <local measure>.[COUNTOFSET] as '...'", which
    // buildSELECTClause adds to the WITH part.
    mdx.append(MDXGenerationUtil.NEWLINE).append(" SET ").append(_sortedSetWithMeasures).append(" AS '").append(select).append("' ").append(MDXGenerationUtil.NEWLINE).append(" member ").append(localMeasure);
    //The getTotalLocation is using TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT as the Grand Total
    if (_model.getTotalLocation().equals(BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT)) {
      // A fixed index taken from the count above, e.g. "as '2'".
      mdx.append(".[COUNTOFSET] as '").append(numberOfPercent);
    }
    else {
      // count of the sorted set minus the measures on the axis
      mdx.append(".[COUNTOFSET] as 'count(").append(_sortedSetWithMeasures).append(")-").append(_countOfMeasuresOnAxis);
    }
    mdx.append("'").append(MDXGenerationUtil.NEWLINE);
    return mdx.toString();
  }

  private void determineCountForLastRealColumnOfSelectedSortedMeasure(Role role, String sortedMeasureLabel) throws MetadataException {
    // Runs only when the first measure is not the first item on the axis. ctt ends as the number
    // of measures after the sorted one: with measures A, B, C and B sorted, ctt is 1. If the
    // sorted label is absent, ctt ends at 0. The result is added to _countOfMeasuresOnAxis, which
    // starts at 1.
    if (_measureOnTopRecheck > 1) {//definitely more than one set
      List<String> tempList = new ArrayList<String>();
      List<DataItem> dataItems = _model.getResultItems(role);
      for (DataItem dataItem : dataItems) {
        StructureOfDataItem structure = dataItem.getStructure();
        if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {//capture all the measures from that set
          tempList.add(dataItem.getLabel());
        }
      }
      int ctt = tempList.size();
      for (int i = 0; i < tempList.size(); i++) {
        ctt--;
        String check = tempList.get(i);
        if (sortedMeasureLabel.equalsIgnoreCase(check)) {//We found the sorted measure
          break;
        }
      }
      _countOfMeasuresOnAxis += ctt;
    }
   
  }
  private void determineIfRoleIsVisualTotaledAndSorted(Role roleOfSort, Role roleOfTotal, Locale effectiveComputationLocale) throws MetadataException {
    // Applies only when the opposite axis is sorted, totals are visual values and the measure axis
    // is totaled. The special set is used only when the sort criteria cover all levels of the
    // dimensions on the measure axis.
    BusinessQueryActionType sortDirection = _model.getSortDirection(roleOfSort);
    if (sortDirection != BusinessQueryActionType.SORT_NONE && _model.getTotalMode() == BusinessQueryTotalModeType.VISUAL_VALUES && TotalingType.TOTAL_NONE != _model.getTotalingType(roleOfTotal)) {// only applies for measures/column with visually totaled values
      List<Object> sortCriteria = _model.getSortCriteria(roleOfSort);
      _sortMeasure = MDXGenerationUtil.getLabelForSelectedSortedMeasure(sortCriteria, _olapValues);
      if (_sortMeasure != null) {
        List<String> dimensionWithAllMembers = MDXGenerationUtil.getAllLevelsForDimensionOnAxis(roleOfTotal, _model);
        determineCountForLastRealColumnOfSelectedSortedMeasure(roleOfTotal, _sortMeasure);
        if (dimensionWithAllMembers.size() > 0) {
          _sortedVisualMeasureOn = MDXGenerationUtil.isAllLevelsSelectedInSort(sortCriteria, dimensionWithAllMembers);
          if (_sortedVisualMeasureOn) {
            _sortedTotalRole = roleOfTotal;
            String roleOfTotalText = roleOfTotal.toString(effectiveComputationLocale);// do not default, if totaled on a role we should
                                                                                      // have a locale.
            _sortedSetWithMeasures = "[&&" + roleOfTotalText + "]";
            String localMeasure = MDXGenerationUtil.getLocalMeasure(_model, _metaInterface);
            // ITEM picks the tuple at index COUNTOFSET from the sorted set. This definition is
            // passed to BusinessQueryDataBaseSort as the value to sort on.
            _specialSortedMeasureDefintion = _sortedSetWithMeasures + ".ITEM(" + localMeasure + ".[COUNTOFSET])";
          }
        }
      }
    }
  }

  /**
   * This method calls the buildSelectParcel method and then buildQueryTotal method to create the SELECT, ROW and COLUMN clauses
   * 
   * @return String containing the SELECT clause
   * @throws GenerationException
   */
  private String buildSELECTClause(List<DataItem> resultItems, Locale effectiveComputationLocale) throws GenerationException {

    // Writes, in order: calculated members still needed (percent-of-total, sorted-visual or
    // data-based edge-case sets), the optional prefilter text, SELECT with the column axis, and
    // then the row axis if there is one. Columns are built before rows. _measureOnTop and
    // _isMeasureIncludedInCrossJoin, set while building columns, are consumed and reset before the
    // rows are built.
    StringBuilder SELECTClause = new StringBuilder();
    String columnSelect;
    String rowSelect;
    // Refills the row and column lists that buildWITHClause cleared, now holding at most one
    // measure.
    this.getRowsAndColumns(resultItems);
    MDXGenerationUtil.applyDebugStatement("SELECT Clause in MDX generation being built: ", getClass());
    // One setting puts NON EMPTY on both axes.
    boolean isNonEmpty = _model.getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA);

    columnSelect = buildSelectParcel(_columns, Role.COLUMN, _anyTotalInColumn, _totalColumn, effectiveComputationLocale);
    if (columnSelect.length() > 0) {// at least one item in the column or column role for the select
      columnSelect = setNamedSetForDataBasedFilterEdgeCase(COLUMNAXISLABEL, columnSelect, Role.COLUMN);
    }
    // When a totaled column parcel held the measures out of its crossjoin, they are crossjoined
    // back around the totaled set. If no other column item exists, the measure set alone is the
    // axis. The flags are reset so the row axis starts clean.
    if (TotalingType.TOTAL_NONE != _anyTotalInColumn) {
      columnSelect = _totalColumn.generateFinalTotal(columnSelect);
      if (_isMeasureIncludedInCrossJoin == false && _measureOnTop > 0) {// Apply CROSSJOIN to MDX
        if (columnSelect.length() > 0) {
          columnSelect = applyMeasureInCrossJoin(columnSelect, Role.COLUMN);
        }
        else {// only a measure
          columnSelect = _multipleMeasures.toString();
        }
        _measureOnTop = 0;// turn counter off
        _isMeasureIncludedInCrossJoin = true;// flip the switch back on
      }
    }
    rowSelect = buildSelectParcel(_rows, Role.ROW, _anyTotalInRow, _totalRow, effectiveComputationLocale);
    if (rowSelect.length() > 0) {
      rowSelect = setNamedSetForDataBasedFilterEdgeCase(ROWAXISLABEL, rowSelect, Role.ROW);
    }
    // Both axes have already run their steps, which read this map, so it can be cleared here.
    _measureBeingRankedCountSumPercentMDXVar.clear();// no longer need it
    if (TotalingType.TOTAL_NONE != _anyTotalInRow) {
      rowSelect = _totalRow.generateFinalTotal(rowSelect);
      if (_isMeasureIncludedInCrossJoin == false && _measureOnTop > 0) {// Apply CROSSJOIN to MDX
        if (rowSelect.length() > 0) {
          rowSelect = applyMeasureInCrossJoin(rowSelect, Role.ROW);
        }
        else {// only a measure
          rowSelect = _multipleMeasures.toString();
        }
        _measureOnTop = 0;// turn counter off
        _isMeasureIncludedInCrossJoin = true;// flip the switch back on
      }
    }
    // A length of 2 or less counts as empty. With no totaling but some contribution, the totals
    // object is told so before it wraps the alternate string.
    if (_colAlternateString.length() > 2) {
      // check to see if we have no total but got here
      if (TotalingType.TOTAL_NONE == _anyTotalInColumn) {
        if (_isGrandTotalContribution || _isColTotalContribution || _isRowTotalContribution) {
          _totalColumn.setIsNoTotalWithRelativeContribution(true);
        }
      }
      String wrapperTotCol = _totalColumn.generateFinalTotal(_colAlternateString.toString());
      _colAlternateString.delete(0, _colAlternateString.length());
      _colAlternateString.append(wrapperTotCol);// all setup, reset buffer
    }
    if (_rowAlternateString.length() > 2) {
      // check to see if we have no total but got here
      if (TotalingType.TOTAL_NONE == _anyTotalInRow) {// initial totaling is not set
        if (_isGrandTotalContribution || _isRowTotalContribution || _isColTotalContribution) {
          _totalRow.setIsNoTotalWithRelativeContribution(true);
        }
      }
      String wrapperTotRow = _totalRow.generateFinalTotal(_rowAlternateString.toString());
      _rowAlternateString.delete(0, _rowAlternateString.length());
      _rowAlternateString.append(wrapperTotRow);
    }
    // Percent-of-total members are added to the WITH part. "WITH" is written here only when
    // buildWITHClause produced nothing, because otherwise that clause is already open and
    // generateInstructions joins both texts.
    if (_totalPercentASList.size() > 0) {// WITH statement....WITH
      boolean applyPercentRow = true;
      boolean applyPercentCol = true;
      boolean applyPercentGrand = true;
      String stringToContributionCol = columnSelect;// default
      // The alternate string holds the axis with visual totals for the percent computation. It is
      // used when the opposite axis holds a percent measure or this axis has no totaling.
      if (_rowHasMeasureWithPercentage || TotalingType.TOTAL_NONE == _anyTotalInColumn) {// we need to apply the 2nd
                                                                                         // alter string, if it
                                                                                         // exist
        stringToContributionCol = _colAlternateString.toString();
      }
      String stringToContributionRow = rowSelect;// default
      if (_colHasMeasureWithPercentage || TotalingType.TOTAL_NONE == _anyTotalInRow) {// we need to apply the 2nd alter
                                                                                      // string, if it exist
        stringToContributionRow = _rowAlternateString.toString();
      }
      String colAdditionToSelect = "";
      String rowAdditionToSelect = "";
      boolean addWithPhrase = true;
      for (FractionTotalExpression fTotalExpGen : _totalPercentASList) {
        String fTotalExpGenAxis = fTotalExpGen.getaxisApplied();
        if (_WITHClause.length() == 0) {
          if (addWithPhrase) {
            if (SELECTClause.length() == 0) {
              SELECTClause.append("WITH");
              addWithPhrase = false;
            }
          }
        }
        SELECTClause.append(MDXGenerationUtil.NEWLINE).append(MDXGenerationUtil.NEWLINE).append(fTotalExpGen.getOrphanedNumerator());
        fTotalExpGen.setFractionalSet(stringToContributionRow, stringToContributionCol);
        SELECTClause.append(MDXGenerationUtil.NEWLINE).append(fTotalExpGen.getFractionTotalExpression());
        // Only the first fraction for each axis replaces that axis selection. A grand-axis
        // fraction replaces both axes and blocks any later row or column fraction. applyPercentCol
        // guards the row branch and applyPercentRow the column branch.
        if (fTotalExpGenAxis.equalsIgnoreCase(ROWAXISLABEL) && applyPercentCol) {
          applyPercentCol = false;// turn off on second position
          rowAdditionToSelect = fTotalExpGen.getFractionalSet(Role.ROW);
          rowSelect = fTotalExpGen.getSelectLabel(Role.ROW);
          if (_rowHasMeasure) {
            rowSelect = applyMeasureInCrossJoin(rowSelect, Role.ROW);
          }
        }
        else {// -> column space
          if (fTotalExpGenAxis.equalsIgnoreCase(COLUMNAXISLABEL) && applyPercentRow) {
            applyPercentRow = false;// turn off on second position
            colAdditionToSelect = fTotalExpGen.getFractionalSet(Role.COLUMN);
            columnSelect = fTotalExpGen.getSelectLabel(Role.COLUMN);
            if (_colHasMeasure) {
              columnSelect = applyMeasureInCrossJoin(columnSelect, Role.COLUMN);
            }
          }
          else {
            if (fTotalExpGenAxis.equalsIgnoreCase("GRAND_AXIS") && applyPercentGrand) {
              applyPercentGrand = false;// turn off on second position
              applyPercentRow = false;
              applyPercentCol = false;
              colAdditionToSelect = fTotalExpGen.getFractionalSet(Role.COLUMN);
              rowAdditionToSelect = fTotalExpGen.getFractionalSet(Role.ROW);
              rowSelect = fTotalExpGen.getSelectLabel(Role.ROW);
              columnSelect = fTotalExpGen.getSelectLabel(Role.COLUMN);
              if (_rowHasMeasure) {
                rowSelect = applyMeasureInCrossJoin(rowSelect, Role.ROW);
              }
              if (_colHasMeasure) {
                columnSelect = applyMeasureInCrossJoin(columnSelect, Role.COLUMN);
              }
            }
          }
        }
      }
      SELECTClause.append(MDXGenerationUtil.NEWLINE).append(colAdditionToSelect).append(MDXGenerationUtil.NEWLINE).append(rowAdditionToSelect);
    }
    // The sorted-visual set replaces the whole axis selection. Otherwise the data-based edge-case
    // sets collected in _hasDatabasedFilterEdgeWithClause are added.
    if (_sortedVisualMeasureOn) {// Special WITH for Sort on Data item
      if (_sortedTotalRole == Role.COLUMN) {
        if (_WITHClause.length() == 0 && SELECTClause.length() == 0) {
          SELECTClause.append("WITH ");
        }
        SELECTClause.append(constructSpecialOrderVisuallyTotaledColumn(columnSelect, _sortMeasure));
        columnSelect = _sortedSetWithMeasures;
      }
      else {
        if (_sortedTotalRole == Role.ROW) {
          if (_WITHClause.length() == 0 && SELECTClause.length() == 0) {
            SELECTClause.append("WITH ");
          }
          SELECTClause.append(constructSpecialOrderVisuallyTotaledColumn(rowSelect, _sortMeasure));
          rowSelect = _sortedSetWithMeasures;
        }
      }
    }
    else {
      if (_hasDatabasedFilterChildFilterWithTotals) {
        if (_WITHClause.length() == 0 && SELECTClause.length() == 0) {
          SELECTClause.append("WITH ");
        }
        SELECTClause.append(_hasDatabasedFilterEdgeWithClause.toString());
      }
    }
    // A null or empty prefilter adds nothing.
    if (_preFilterString != null) {
      if (_preFilterString.length() > 0) {
        SELECTClause.append(MDXGenerationUtil.NEWLINE).append(_preFilterString).append(MDXGenerationUtil.NEWLINE);
      }
    }
    SELECTClause.append(MDXGenerationUtil.NEWLINE).append("SELECT ");
    if (isNonEmpty) {

      SELECTClause.append(" NON EMPTY ");
    }
    SELECTClause.append(columnSelect);
    // Axis properties follow this order: user member properties collected in buildWITHClause, then
    // GROUP when measures are grouped, then ORIGINAL_UNIQUE_NAME when the axis is totaled or
    // visually totaled.
    if (_colHasMeasure && _model.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_MEASURE_GROUPING)) {
      _columnProperty.add(GROUP);
    }
    if (TotalingType.TOTAL_NONE != _anyTotalInColumn || _isVisualTotalOnOnlyCol) {
      _columnProperty.add(MDX_TOTAL_PROP);
    }
    if (_columnProperty.size() > 0) {
      SELECTClause.append(MDX_DIM_PROP);
      String columnPropertyString = buildUserDimensionPropertyMDX(_columnProperty);
      SELECTClause.append(columnPropertyString);
    }
    SELECTClause.append(" ON COLUMNS ");
    // With an empty row selection the query has only a column axis, and row properties are not
    // written.
    if (rowSelect.length() > 0) {
      SELECTClause.append(", ").append(MDXGenerationUtil.NEWLINE);// add a newline here
      if (isNonEmpty) {
        SELECTClause.append(" NON EMPTY ");
      }
      SELECTClause.append(rowSelect);
      if (_rowHasMeasure && _model.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_MEASURE_GROUPING)) {
        _rowProperty.add(GROUP);
      }
      if (TotalingType.TOTAL_NONE != _anyTotalInRow || _isVisualTotalOnOnlyRow) {
        _rowProperty.add(MDX_TOTAL_PROP);
      }
      if (_rowProperty.size() > 0) {
        SELECTClause.append(MDX_DIM_PROP);
        String rowPropertyString = buildUserDimensionPropertyMDX(_rowProperty);
        SELECTClause.append(rowPropertyString);
      }
      SELECTClause.append(" ON ROWS ").append(MDXGenerationUtil.NEWLINE);
    }
    return SELECTClause.toString();
  }

  /**
   * This method finds out if we are dealing with a Databased filter on one axis, and it also contains a child filter and
   * Visual totals are turned on.
   * 
   * @param setWrapperLabel
   * @param clause
   * @param role
   * @return String containing the final MDX statement for a child filter and Databased filter applied.
   */
  private String setNamedSetForDataBasedFilterEdgeCase(String setWrapperLabel, String clause, Role role) {
    // Only active with a data-based filter, a child filter and visual totals together. The axis is
    // defined once as a named set, e.g. " SET ROW_AXIS AS '<clause>'", and the select then refers
    // to "[ROW_AXIS]".
    String returnValue = clause;// set default return value
    if (_hasDatabasedFilterChildFilterWithTotals) {
      StringBuilder mdx = new StringBuilder();

      // The size member counts this axis only when it is totaled and the opposite axis holds the
      // measures.
      if (role == Role.ROW) {
        if (TotalingType.TOTAL_NONE != _model.getTotalingType(Role.ROW)) {
          if (_colHasMeasure == true) {
            buildVTSIZEclause(clause);
          }
        }
      }
      else {
        if (role == Role.COLUMN) {
          if (TotalingType.TOTAL_NONE != _model.getTotalingType(Role.COLUMN)) {
            if (_rowHasMeasure) {
              buildVTSIZEclause(clause);
            }
          }
        }
      }
      // perform addParents, manually for this edge case
      if (TotalingType.TOTAL_NONE != _model.getTotalingType(Role.ROW)) {
        clause = _totalRow.generateFinalTotal(clause);
      }
      else {
        if (TotalingType.TOTAL_NONE != _model.getTotalingType(Role.COLUMN)) {
          clause = _totalColumn.generateFinalTotal(clause);
        }
      }
      // buildSelectParcel runs an axis' steps before this wrapper is set. So column steps see the
      // default ROW_AXIS, and row steps see COLUMN_AXIS whenever a column selection was wrapped.
      _axisDefForDataBasedSpecials = setWrapperLabel;
      mdx.append(" SET ").append(setWrapperLabel).append(" AS '").append(clause).append("'");
      _hasDatabasedFilterEdgeWithClause.append(MDXGenerationUtil.NEWLINE).append(mdx.toString());
      returnValue = "[" + setWrapperLabel + "]";// update the return string with braces for declaration
    }
    return returnValue;
  }

  /**
   * This method creates the selection clause.
   * 
   * @param rowOrColumn
   * @return String containing the selection clause
   * @throws GenerationException
   */
  private String buildSelectParcel(List<DataItem> rowOrColumn, Role role, TotalingType totalType, BusinessQueryTotal totalIt, Locale effectiveComputationLocale) throws GenerationException {

    // Turns one axis' items into a set expression. Non-measure items become "{ member set} "
    // joined by CROSSJOIN or NONEMPTYCROSSJOIN, and the measure set goes where the measures sit.
    // Steps and sorting are then applied. The method also fills the alternate strings used for
    // percent-of-total. It returns "" when the axis text is two characters or fewer.
    int openParnCount = 0;
    int openParnCountAlt = 0;
    int numSetsinXJoin = 0;
    String nonEmptyCrossJoin = "NONEMPTYCROSSJOIN";
    BusinessQueryActionType sortDirectionColumnOrRow = _model.getSortDirection(role);
    boolean continueAddingParents = true;
    boolean addParentOnRow = true;
    boolean addParentOnCol = true;
    boolean measureTopOrBottom = false;
    // Any property value other than "true" (case ignored) selects nested mode. Non-nested mode
    // opens one CROSSJOIN over all sets and appends the set count when it is above 2, e.g.
    // "CROSSJOIN( {a} ,{b} ,{c} , 3 )". Nested mode opens a CROSSJOIN before every item but the
    // last, e.g. "CROSSJOIN( {a} ,CROSSJOIN( {b} ,{c} ) )".
    boolean isUseNonNestedCJ = Boolean.valueOf(System.getProperty("SASQueryServices.useNonNestedCrossJoin", USE_NON_NESTED_CROSSJOIN_DEFAULT));
    // step through all steps on the role and see if it is in the column or row axis for bottom rank percentage column
    for (StepInterface step : _model.getSteps(role)) {
      // A rank filter on an axis that excludes empty data makes that axis use NONEMPTYCROSSJOIN
      // further down.
      if (step instanceof BusinessQueryRankFilter) {
        if (_model.getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA)) {
          if (role == Role.ROW) {
            _bottomRankPercentExcludeRow = true;
            break;
          }
          if (role == Role.COLUMN) {
            _bottomRankPercentExcludeCol = true;
            break;
          }
        }
      }
    }
    StringBuilder rowOrColumnBuffer = new StringBuilder();
    StringBuilder rowOrColumnSelect = new StringBuilder();
    int iteratorCount = 0;
    boolean measureFoundHere = false;
    int hierCount = 0;
    // Finds the 1-based position of the first measure. When there is no measure, iteratorCount
    // ends at the list size and measureFoundHere stays false.
    for (DataItem resultItem : rowOrColumn) {
      StructureOfDataItem structResultItem = resultItem.getStructure();
      boolean isOutputResultRole = Role.isOutputResultRole(_model, role);
      iteratorCount++;// update loop counter for determine of measure on top, bottom, middle
      if (isOutputResultRole) {
        if (structResultItem == StructureOfDataItem.STRUCTURE_MEASURE) {
          measureFoundHere = true;
          _measureOnTopRecheck = iteratorCount;
          break;// done here, a measure was found
        }
      }
    }
    for (DataItem resultItem : rowOrColumn) {
      StructureOfDataItem structResultItem = resultItem.getStructure();
      boolean isOutputResultRole = Role.isOutputResultRole(_model, role);

      if (isOutputResultRole) {
        if (structResultItem == StructureOfDataItem.STRUCTURE_HIERARCHY) {
          hierCount++;
        }
      }
    }
    // Need to remember whether we have totals this will affect how we ask for totals
    if (TotalingType.TOTAL_NONE != totalType) {// Update the alternate string for totals when we have percent contributions
      if (_isGrandTotalContribution || _isColTotalContribution || _isRowTotalContribution) {
        if (measureFoundHere) {
          // A measure in the first or last position can stay outside the crossjoin. With a total
          // and no contribution, it is left out and later joined by applyMeasureInCrossJoin. With
          // contributions, only the alternate string is adjusted.
          if (iteratorCount == 1 || iteratorCount == rowOrColumn.size()) {// measure on an edge
            measureTopOrBottom = true;
          }
        }
      }
      else {
        if (measureFoundHere) {
          if (iteratorCount == 1 || iteratorCount == rowOrColumn.size()) {// measure on an edge
            _isMeasureIncludedInCrossJoin = false;// does not get put in crossjoin
            _measureOnTop = iteratorCount;// tell which way
          }
        }
      }
    }
    else {
      if (_isGrandTotalContribution || _isColTotalContribution || _isRowTotalContribution) {
        if (measureFoundHere) {
          if (iteratorCount == 1 || iteratorCount == rowOrColumn.size()) {
            measureTopOrBottom = true;
          }
        }
      }
    }
    // Also checks whether the opposite axis is sorted on a measure while this axis is visually
    // totaled.
    if (measureFoundHere) {
      if (role == Role.COLUMN) {
        _colHasMeasure = true;
        try {
          determineIfRoleIsVisualTotaledAndSorted(Role.ROW, role, effectiveComputationLocale);
        }
        catch (MetadataException e) {
          MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationCannotDetermineAllMember.txt");
          _logger.error(formatter, e);
          throw new GenerationException(formatter, e);
        }
      }
      else {
        if (role == Role.ROW) {
          _rowHasMeasure = true;
          try {
            determineIfRoleIsVisualTotaledAndSorted(Role.COLUMN, role, effectiveComputationLocale);
          }
          catch (MetadataException e) {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationCannotDetermineAllMember.txt");
            _logger.error(formatter, e);
            throw new GenerationException(formatter, e);
          }
        }
      }
    }
    iteratorCount = 0;// reset
    boolean isAlreadyInNECrossJoin = false;
    boolean isAlreadyInCrossJoin = false;
    for (DataItem resultItem : rowOrColumn) {
      StructureOfDataItem structResultItem = resultItem.getStructure();
      boolean containsMemberOrTimeFilter = false;// preset the switch
      List<StepInterface> searchForSpecificStep = resultItem.getSteps();
      for (StepInterface stepIt : searchForSpecificStep) {
        if (stepIt instanceof DataItemMemberFilter || stepIt instanceof DataItemTimeFilter) {
          containsMemberOrTimeFilter = true;
          break;
        }
      }
      boolean containsMemberOrNavigationFilter = false;// preset the switch
      for (StepInterface step : searchForSpecificStep) {
        if (step instanceof DataItemNavigationFilter || step instanceof DataItemMemberFilter) {
          containsMemberOrNavigationFilter = true;
          break;
        }
      }
      boolean isOutputResultRole = Role.isOutputResultRole(_model, role);
      if (isOutputResultRole) {
        iteratorCount++;// update loop counter for determine of measure on top, bottom, middle
        StructureOfDataItem structureOfLookAhead = structResultItem;
        // With a measure on an edge and contributions present, a dimension item takes the
        // structure of the next item. The alternate string then keeps the CROSSJOIN opened before
        // that measure only when the axis has more than one hierarchy.
        if (iteratorCount < rowOrColumn.size()) {// forward lookahead, only if we don't have that value yet
          if (structureOfLookAhead != StructureOfDataItem.STRUCTURE_MEASURE) {
            if (measureTopOrBottom) {// fold back
              structureOfLookAhead = rowOrColumn.get(iteratorCount).getStructure();
            }
          }
        }
        // do not apply cross join if the next object is a MEASURE
        boolean applyCrossJoinStatement = true;
        // No CROSSJOIN is opened just before a measure that is held outside the crossjoin, nor for
        // the measure itself when it is on top.
        if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
          if (iteratorCount < rowOrColumn.size()) {
            if (rowOrColumn.get(iteratorCount).getStructure() == StructureOfDataItem.STRUCTURE_MEASURE && _isMeasureIncludedInCrossJoin == false) {
              applyCrossJoinStatement = false;
            }
          }
        }
        else {
          if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE && _measureOnTop == 1) {
            // we are on top, do not bother
            applyCrossJoinStatement = false;
          }
        }
        if (iteratorCount < rowOrColumn.size() && applyCrossJoinStatement == true) {
          StringBuilder clause = new StringBuilder();
          clause.append(MDXGenerationUtil.NEWLINE).append("     ");
          // NONEMPTYCROSSJOIN is used in two cases: cube-value totals with empty data excluded and
          // query steps present, or an axis flagged by a rank filter above. Plain CROSSJOIN is
          // used otherwise. In non-nested mode a new call is opened only when the kind changes.
          if ((TotalingType.ALLTOTAL == totalType || TotalingType.SUBTOTAL == totalType) && _model.getTotalMode() == BusinessQueryTotalModeType.CUBE_VALUES && _model.getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA) && _dataItemsInAllQuerySteps.size() > 0) {
            if (isUseNonNestedCJ) {
              if (!isAlreadyInNECrossJoin) {
                clause.append("NONEMPTYCROSSJOIN").append("( ");
                openParnCount++;
                isAlreadyInNECrossJoin = true;
                isAlreadyInCrossJoin = false;
              }
            }
            else {
              clause.append(nonEmptyCrossJoin);
            }
          }
          else {
            if (_model.getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA) && ((role == Role.ROW && _bottomRankPercentExcludeRow) || (role == Role.COLUMN && _bottomRankPercentExcludeCol))) {
              if (isUseNonNestedCJ) {
                if (!isAlreadyInNECrossJoin) {
                  clause.append("NONEMPTYCROSSJOIN").append("( ");
                  openParnCount++;
                  isAlreadyInNECrossJoin = true;
                  isAlreadyInCrossJoin = false;
                }
              }
              else {
                clause.append(nonEmptyCrossJoin);
              }
            }
            else {
              if (isUseNonNestedCJ) {
                if (!isAlreadyInCrossJoin) {
                  clause.append("CROSSJOIN").append("( ");
                  openParnCount++;
                  isAlreadyInCrossJoin = true;
                  isAlreadyInNECrossJoin = false;
                }
              }
              else {
                clause.append("CROSSJOIN");
              }
            }
          }
          if (!isUseNonNestedCJ) {
            clause.append("( ");
          }
          constructAlternateString(role, clause.toString(), structureOfLookAhead, hierCount);
          if (!(structResultItem == StructureOfDataItem.STRUCTURE_MEASURE && _isMeasureIncludedInCrossJoin == false)) {
            if (structureOfLookAhead != StructureOfDataItem.STRUCTURE_MEASURE) {
              if (!isUseNonNestedCJ) {
                openParnCountAlt++;
              }
              else {
                openParnCountAlt = 1;
              }
            }
          }
          if (!(structResultItem == StructureOfDataItem.STRUCTURE_MEASURE && _isMeasureIncludedInCrossJoin == false)) {
            // do not open and close parens if we have a measure on top and it is legal
            if (!isUseNonNestedCJ) {
              openParnCount++;
            }
          }
          rowOrColumnBuffer.append(clause);
        }
        if (structResultItem == StructureOfDataItem.STRUCTURE_MEASURE) {
          if (_isMeasureIncludedInCrossJoin == true) {
            rowOrColumnBuffer.append(_multipleMeasures.toString());// MDX contribution to Query
            numSetsinXJoin++;
          }
        }
        else {
          StringBuilder clause = new StringBuilder(500);
          // The WITH pass must have mapped every non-measure item, or this lookup has nothing to
          // call toString on. The mapped label is swapped for the expression stored in
          // _mdxClauseMap, when there is one.
          Object fromMap = _resultItemMap.get(resultItem);
          String fromMDXMapKey = fromMap.toString();
          String mapValueFromAMap = fromMDXMapKey;// default to the real value
          Object fromMDXMap = _mdxClauseMap.get(fromMap);// if null, the default is already set
          if (fromMDXMap != null) {
            mapValueFromAMap = fromMDXMap.toString();// get the new updated
                                                     // value from the map
          }

          // Without coalesced axis values, parents are added by hand to totaled items that have no
          // member or time filter. For AXISTOTAL only the first such item gets them.
          if (!_model.isAxisValuesCoalesced()) {// If we don't have
                                                // coalesced present, then we
                                                // need to manually add
                                                // parents
            if (!containsMemberOrTimeFilter && structResultItem != StructureOfDataItem.STRUCTURE_MEASURE && TotalingType.TOTAL_NONE != totalType) {
              if (TotalingType.AXISTOTAL != totalType || continueAddingParents) {
                if (role == Role.ROW && addParentOnRow) {
                  mapValueFromAMap = totalIt.generateAddParents(mapValueFromAMap, true);
                  if (TotalingType.AXISTOTAL == totalType) {
                    addParentOnRow = false;
                  }
                }
                else {
                  if (role == Role.COLUMN && addParentOnCol) {
                    mapValueFromAMap = totalIt.generateAddParents(mapValueFromAMap, true);
                    if (TotalingType.AXISTOTAL == totalType) {
                      addParentOnCol = false;
                    }
                  }
                }
              }
              if (TotalingType.AXISTOTAL == totalType) {
                continueAddingParents = false;
              }
            }
          }

          clause.append(MDXGenerationUtil.NEWLINE).append("     ").append("{ ").append(mapValueFromAMap).append("} ");
          StructureOfDataItem structure = resultItem.getStructure();
          constructAlternateString(role, clause.toString(), structure, hierCount);
          // Drill-up applies when a filter from the filter list targets this item. ALL and AXIS
          // totals first add the all member. The DrillupLevel wrapper is then skipped for items
          // with member or navigation steps, when the drill-up-ignored property is set, for
          // negated filters, and when the filter has no root level.
          if (_olapValues.isFilterDDLApplied(resultItem, false)) {
            boolean continueWithDrillUp = true;// ok, default
            if (containsMemberOrNavigationFilter) {
              continueWithDrillUp = false;// do not apply.
            }
            if (TotalingType.AXISTOTAL == totalType || TotalingType.ALLTOTAL == totalType) {// we need before we
                                                                                            // drill up
              String tempClause = MDXGenerationUtil.addAllMemberToAddParents(resultItem, clause.toString(), _olapValues);
              clause.delete(0, clause.length());
              clause.append(tempClause);// reset the buffer.
            }
            boolean ignoreDrillUp = _model.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_DRILLUP_IGNORED_WHEN_GETTING_BYGROUP_VALUES);
            if (ignoreDrillUp) {
              continueWithDrillUp = false;// do not need to do it, full
                                          // drill up is already done.
            }
            if (continueWithDrillUp) {// we applied a different wrapper

              ExpressionInterface dIFilterExpression = _olapValues.getFilterExpressionListForDDL(resultItem.getLabel());
              if (dIFilterExpression instanceof MemberFilterExpression && !(dIFilterExpression instanceof BusinessGroupMemberFilterExpression)) {
                MemberFilterExpression mfe = (MemberFilterExpression) dIFilterExpression;
                String root = mfe.getMemberLevelRoot();
                // skip a missing root
                if (mfe.isNegated() == false) {
                  if (root != null) {
                    // Drill Up
                    StringBuilder filterWrapper = new StringBuilder();
                    filterWrapper.append(" DrillupLevel(").append("{ ").append(clause).append("} ").append(" ,").append(root).append(")");
                    clause.delete(0, clause.length());
                    clause.append(filterWrapper.toString());
                  }
                }
              }
            }
          }
          rowOrColumnBuffer.append(clause);
          numSetsinXJoin++;
          MDXGenerationUtil.applyDebugStatement("Constructing individual selection clause: " + clause.toString(), getClass());
        }
        // A separator follows every item but the last, except a measure held outside the
        // crossjoin.
        if (iteratorCount < rowOrColumn.size()) {// not the last item, add
                                                 // separator
          if (!(structResultItem == StructureOfDataItem.STRUCTURE_MEASURE && _isMeasureIncludedInCrossJoin == false)) {// skip if

            rowOrColumnBuffer.append(",");// measure on top/measure off
                                          // cross join
          }
          constructAlternateString(role, ",", structResultItem, hierCount);
        }
      }
    }// iterator for loop
    StringBuilder queryColOrRow = new StringBuilder();
    if (role == Role.COLUMN) {
      if (_isGrandTotalContribution || _isColTotalContribution || _isRowTotalContribution) {
        // A column alternate string whose length differs from the axis text means it holds visual
        // totals. That sets _rowHasMeasureWithPercentage, which buildSELECTClause reads to choose
        // the column alternate string. The row branch mirrors this with
        // _colHasMeasureWithPercentage.
        if (_colAlternateString.length() != rowOrColumnBuffer.length()) {// this means we have a visual
          // total within the string
          if (_colAlternateString.length() > 0) {
            stripLastComma(_colAlternateString);
            _rowHasMeasureWithPercentage = true;// turn this on for later.
          }
        }
      }
    }
    else {// -> row space
      if (role == Role.ROW) {
        if (_isGrandTotalContribution || _isRowTotalContribution || _isColTotalContribution) {
          if (_rowAlternateString.length() != rowOrColumnBuffer.length()) {// this means
                                                                           // we have a visual total within the
                                                                           // string
            if (_rowAlternateString.length() > 0) {
              stripLastComma(_rowAlternateString);
              _colHasMeasureWithPercentage = true;// turn this on for later.
            }
          }
        }
      }
    }
    stripLastComma(rowOrColumnBuffer);
    if (isUseNonNestedCJ && numSetsinXJoin > 2) {// this holds the true for a crossjoin of > 2
      rowOrColumnBuffer.append(", ").append(numSetsinXJoin);
    }
    // finish buffer appends
    if (rowOrColumnBuffer.length() > 2) {
      StringBuilder closeParentheses = new StringBuilder();// contains a set of closing parentheses
                                                           // for every open parentheses
      for (int i = 0; i < openParnCount; i++) {
        closeParentheses.append(" )");
        isAlreadyInNECrossJoin = false;
        isAlreadyInCrossJoin = false;
      }
      StringBuilder closeParenthesesAlt = new StringBuilder();
      for (int i = 0; i < openParnCountAlt; i++) {
        closeParenthesesAlt.append(" )");
        isAlreadyInNECrossJoin = false;
        isAlreadyInCrossJoin = false;
      }
      if (openParnCount > 0) {
        rowOrColumnBuffer.append(closeParentheses.toString());// add the
                                                              // closing
                                                              // parentheses to
                                                              // the end of the
                                                              // selection
                                                              // clause
      }
      if (openParnCountAlt > 0) {// we have alternate strings for total
                                 // contributions
        if (_colAlternateString.length() > 2 && role == Role.COLUMN) {
          _colAlternateString.append(closeParenthesesAlt.toString());
        }
        if (_rowAlternateString.length() > 2 && role == Role.ROW) {
          _rowAlternateString.append(closeParenthesesAlt.toString());
        }
      }
      // Steps run after the parentheses are closed, so they wrap the whole axis set. The alternate
      // strings get the same steps and the same sorting below.
      String queryWithSteps = applyStepsToQuery(role, rowOrColumnBuffer.toString());
      if (_colHasMeasureWithPercentage && role == Role.COLUMN) {
        String tempStepAlternate1 = applyStepsToQuery(role, _colAlternateString.toString());
        _colAlternateString.delete(0, _colAlternateString.length());
        _colAlternateString.append(tempStepAlternate1);
      }
      if (_rowHasMeasureWithPercentage && role == Role.ROW) {
        String tempStepAlternate2 = applyStepsToQuery(role, _rowAlternateString.toString());
        _rowAlternateString.delete(0, _rowAlternateString.length());
        _rowAlternateString.append(tempStepAlternate2);
      }
      queryColOrRow.append(MDXGenerationUtil.NEWLINE + "     ").append(queryWithSteps);
      // Sorting wraps the stepped axis. With a multi-sort from a query filter, buildFinalSort
      // wraps the result again, and the earlier text is kept when it returns "".
      if (sortDirectionColumnOrRow != BusinessQueryActionType.SORT_NONE) {
        // check for manual type of sort
        boolean testForRemainingDataSort = false;
        // BusinessQueryDataBaseSort is for manual sorting
        String tempMDX = BusinessQueryDataBaseSort.generateMDX(queryColOrRow.toString(), _model, role, _resultItemMap, rowOrColumn, _multipleMeasures.toString(), _mdxClauseMap, _isMultiSortWithQueryFilter, testForRemainingDataSort, _olapValues, _specialSortedMeasureDefintion);
        if (_colHasMeasureWithPercentage && role == Role.COLUMN) {
          String tempMDXClause = BusinessQueryDataBaseSort.generateMDX(_colAlternateString.toString(), _model, role, _resultItemMap, rowOrColumn, _multipleMeasures.toString(), _mdxClauseMap, _isMultiSortWithQueryFilter, testForRemainingDataSort, _olapValues, _specialSortedMeasureDefintion);
          _colAlternateString.delete(0, _colAlternateString.length());
          _colAlternateString.append(tempMDXClause);
          if (_isMultiSortWithQueryFilter) {
            String finalSortC = buildFinalSort(_colAlternateString.toString());
            if (finalSortC.length() > 0) {
              _colAlternateString.delete(0, _colAlternateString.length());
              _colAlternateString.append(finalSortC);
            }
          }
        }
        if (_rowHasMeasureWithPercentage && role == Role.ROW) {
          String tempMDXClause = BusinessQueryDataBaseSort.generateMDX(_rowAlternateString.toString(), _model, role, _resultItemMap, rowOrColumn, _multipleMeasures.toString(), _mdxClauseMap, _isMultiSortWithQueryFilter, testForRemainingDataSort, _olapValues, _specialSortedMeasureDefintion);
          _rowAlternateString.delete(0, _rowAlternateString.length());
          _rowAlternateString.append(tempMDXClause);
          if (_isMultiSortWithQueryFilter) {
            String finalSortR = buildFinalSort(_rowAlternateString.toString());
            if (null != finalSortR && finalSortR.length() > 0) {
              _rowAlternateString.delete(0, _rowAlternateString.length());
              _rowAlternateString.append(finalSortR);
            }
          }
        }
        rowOrColumnSelect.append(MDXGenerationUtil.NEWLINE).append("     ").append(tempMDX);
        if (_isMultiSortWithQueryFilter) {
          String finalSort = buildFinalSort(rowOrColumnSelect.toString());
          if (null != finalSort && finalSort.length() > 0) {
            rowOrColumnSelect.delete(0, rowOrColumnSelect.length());
            rowOrColumnSelect.append(finalSort);
          }
        }
      }
      else {
        rowOrColumnSelect.append(queryColOrRow.toString());
      }
    }// end if rowOrColumnBuffer
    return rowOrColumnSelect.toString();
  }

  /**
   * This method creates the MDX code that will be used in the where clause of the query. It basically goes and collects all the
   * generated where clauses, formats them and adds them to the mdx query object.
   * 
   * @return String containing the appended slicer clauses
   */
  private String buildWHEREClause() throws GenerationException {
    // Items already in _slicerWhereList are skipped here and written by the second loop, so each
    // label appears once. The first loop writes only non-output-role items, and fraction measures
    // contribute their numerator's core expression.
    StringBuilder WHEREClause = new StringBuilder();
    List<DataItem> resultItems = _model.getResultItems();
    DataItem singleUnassignedMeasure = null;
    int measureCount = 0;
    IdentityList assignedToWhere = new IdentityList();
    for (DataItem resultItem : resultItems) {
      StructureOfDataItem structure = resultItem.getStructure();
      if (_slicerPhraseWhereMap.containsKey(resultItem) && !_slicerWhereList.contains(resultItem)) {// check
                                                                                                    // for
                                                                                                    // containment

        try {
          Role role = _model.getResultItemRole(resultItem);
          if (role == null && structure == StructureOfDataItem.STRUCTURE_MEASURE) {
            role = Role.BACKGROUND;// Always commit measures to background role unless otherwise noted.
          }

          if (!Role.isOutputResultRole(_model, role)) {// only draw from non-visible roles
            if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
              if (resultItem.getExpression() instanceof FractionOfTotalExpression) {
                FractionOfTotalExpression fractionMeasure = (FractionOfTotalExpression) resultItem.getExpression();
                DataItem demoData = fractionMeasure.getNumerator();
                WHEREClause.append(MDXGenerationUtil.buildCoreExpression(demoData, _olapValues));
              }
              else {
                if (_slicerPhraseWhereMap.containsKey(resultItem)) {
                  String slicerString = _slicerPhraseWhereMap.get(resultItem) + " ";// use
                                                                                    // this
                                                                                    // instead
                  WHEREClause.append(slicerString);
                }
                else {
                  WHEREClause.append(MDXGenerationUtil.buildCoreExpression(resultItem, _olapValues));
                }
              }

              WHEREClause.append(", ");
            }
            else {
              String itemL = _slicerPhraseWhereMap.get(resultItem);
              WHEREClause.append(itemL).append(", ");
            }
            assignedToWhere.add(resultItem.getLabel());
          }
          else {
            if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
              measureCount++;
              if (role == null && measureCount == 1) {// if we only have
                                                      // one unassigned
                                                      // measure, put it in the where clause
                singleUnassignedMeasure = resultItem;// Only apply the result item to the where clause if we do not encounter any more measures
              }
              else {
                singleUnassignedMeasure = null;// get rid of any previously assigned stuff
              }
            }
          }
        }
        catch (MetadataException me) {
          MessageFormatter msF = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationMetaExcWher.fmt.txt", resultItem);
          if (_logger.isEnabled(Level.ERROR)) {
            _logger.error(msF.toString());
          }
          throw new GenerationException(msF, me);
        }
      }
      if (null != singleUnassignedMeasure) {// apply to where clause as last item.
        WHEREClause.append(_resultItemMap.get(singleUnassignedMeasure)).append(", ");
        assignedToWhere.add(resultItem.getLabel());
      }
    }
    for (DataItem resultItem : _slicerWhereList) {// prevent duplicate slicers from ending up in the where clause
      if (!assignedToWhere.contains(resultItem.getLabel())) {
        WHEREClause.append(_slicerPhraseWhereMap.get(resultItem)).append(", ");
        assignedToWhere.add(resultItem.getLabel());
      }
    }
    // Turns the trailing ", " into " )" and adds the prefix, e.g. "[A].[x], [B].[y], " becomes "
    // WHERE ([A].[x], [B].[y] )". An empty buffer yields "", so no WHERE clause is written.
    if (WHEREClause.length() > 2) {
      WHEREClause.replace(WHEREClause.length() - 2, WHEREClause.length(), " )");
      WHEREClause.insert(0, " WHERE (");
    }
    MDXGenerationUtil.applyDebugStatement("Constructing Where clause", getClass());
    return WHEREClause.toString();
  }

  /**
   * This method obtains any DataItem values from result items that are not on a DataSelection but part of the dataItem list.
   * 
   * @param modelResultItems
   *             This object represents a list of BusinessItem objects
   * @throws GenerationException
   */
  private void buildNonDirectItemIntoWith(List<BusinessItem> modelResultItems) throws GenerationException {
    // Covers business-model measures that are not result items but are used by query steps or
    // sorts. Each gets a WITH member named with the measure caption, skipped when its definition
    // is empty. Items already orphaned or already holding an OLAP value are left alone.
    for (BusinessItem object : modelResultItems) {
      if (object instanceof DataItem) {
        DataItem dataItemCalcOrphaned = (DataItem) object;
        if (!_olapValues.isDataItemOrphaned(dataItemCalcOrphaned.getLabel())) {// ok,
                                                                               // not
                                                                               // seen
          ExpressionInterface expressionDataItem = dataItemCalcOrphaned.getExpression();
          StructureOfDataItem rSt = dataItemCalcOrphaned.getStructure();
          // only string, constant, fraction, time measure or non-hidden calculated expressions are considered
          if (expressionDataItem instanceof StringExpression || expressionDataItem instanceof ConstantExpression || expressionDataItem instanceof FractionOfTotalExpression || expressionDataItem instanceof TimeExpressionMeasure || (expressionDataItem instanceof ResourceAwareStringExpression && !MDXGenerationUtil.isHiddenItem(dataItemCalcOrphaned, getHiddenResults()))) {
            if (rSt == StructureOfDataItem.STRUCTURE_MEASURE && !_olapValues.hasOLAPValue(dataItemCalcOrphaned)) {
              String checkLabel = dataItemCalcOrphaned.getLabel();
              if (MDXGenerationUtil.isDataItemInList(_dataItemsInAllQuerySteps, checkLabel) || MDXGenerationUtil.isDataItemInList(_dataItemsInAllQuerySort, checkLabel)) {// only items used in steps or sort are processed any further
                MDXVariable mdxVariable = new MDXVariable(_metaInterface, dataItemCalcOrphaned, true, _model);
                mdxVariable.setLabel(_olapValues.getMeasureCaption());
                String mdxString = MDXGenerationUtil.buildMembersDefinition(dataItemCalcOrphaned, _olapValues, _model);
                if (null != mdxString && mdxString.length() > 0) {
                  mdxVariable.setMDXExpression(mdxString);
                  _WITHClause.append(mdxVariable.getMDXPhrase());
                  _olapValues.setOLAPValue(dataItemCalcOrphaned, OLAPItemType.MDXVARIABLE, mdxVariable);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * This method creates the WITH clause in the MDX
   * 
   * @param resultItems
   *             This object represents a list of ResultItems
   * @throws GenerationException
   */
  private String buildWITHClause(List<DataItem> resultItems) throws GenerationException {
    // Row and column lists are needed here only to find bottom count rank qualifiers. They are
    // cleared so the SELECT pass can refill them.
    this.getRowsAndColumns(resultItems);
    if (_columns.size() > 0) {
      getByQualifierInBQRankStep(Role.COLUMN);
    }
    if (_rows.size() > 0) {
      getByQualifierInBQRankStep(Role.ROW);
    }
    _columns.clear();// no longer need this collection.
    _rows.clear();// no longer need this colletion.

    try {
      _resultItemMap = new LinkedHashMap<DataItem, String>();// reset the mapping
      List<BusinessItem> modelResultItems = _model.getBusinessModel().getResources(BusinessItem.class);
      buildNonDirectItemIntoWith(modelResultItems);
      String mdxPartsStepExpr = buildMDXForDataItemThatArePartOfAStepButNotInResultItems(resultItems);
      if (null != mdxPartsStepExpr && mdxPartsStepExpr.length() != 0) {
        _WITHClause.append(mdxPartsStepExpr);
      }
      // Parts are written to _WITHClause in this order: non-result measures used by steps or
      // sorts, orphaned step measures, result items in list order, orphaned filter items, hidden
      // and background items, then bottom-rank coalesce members.
      int measureCounter = 0;
      Map<String, String> prefixMap = new WeakHashMap<String, String>();
      _multipleMeasures.append("{ ");

      for (DataItem resultItem : resultItems) {
        boolean addIntoWith = false;
        ExpressionInterface expressionForResultItem = resultItem.getExpression();
        Role role = _model.getResultItemRole(resultItem);
        String rtmMeasureString = "";
        MDXVariable mdxVariable = null;
        Object objectMDX = _olapValues.getOLAPValue(resultItem, OLAPItemType.MDXVARIABLE);
        if (objectMDX == null) {// new object that has not been previously encountered
          mdxVariable = new MDXVariable(_metaInterface, resultItem, Role.isOutputResultRole(_model, role), _model);
        }
        else {
          mdxVariable = (MDXVariable) objectMDX;
        }
        StructureOfDataItem resultItemStructure = resultItem.getStructure();
        String resultItemLabel = resultItem.getLabel();
        // Counts occurrences of each label so repeated labels get distinct counters: the first
        // "Sales" gets 1, the second gets 2.
        boolean foundLabel = prefixMap.containsKey(resultItemLabel);
        int counter = 1;
        if (foundLabel) {
          String countera = prefixMap.get(resultItemLabel);
          prefixMap.remove(resultItemLabel);
          counter = Integer.parseInt(countera);
          counter++;
        }
        String realPrefix = Integer.toString(counter);
        prefixMap.put(resultItemLabel, realPrefix);
        // A variable created earlier keeps its counter.
        if (objectMDX == null) {
          mdxVariable.setCounter(counter);
        }
        if (!(expressionForResultItem instanceof ResourceAwareStringExpression) && !(expressionForResultItem instanceof TimeExpressionMeasure) && !(expressionForResultItem instanceof FractionOfTotalExpression)) {
          if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) {// all
                                                                             // others
            if (Role.isOutputResultRole(_model, role)) {
              if (objectMDX == null) {
                mdxVariable.setLabel(getOLAPValue(resultItem, OLAPItemType.UNIQUENAME).toString());
              }
            }
          }
          else {
            if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
              boolean isFormatDiff = _olapValues.isFormatDifferent(resultItem);

              if (_disableTotaledMeasures.contains(resultItem)) {
                mdxVariable.setDisableTotal(true);
                addIntoWith = true;
                mdxVariable.setFirstAxisDimension(_disableHierarchy);
                mdxVariable.setSpecialLabel(true);
                mdxVariable.setCounter(counter);
                mdxVariable.setLabel(_olapValues.getMeasureCaption());
              }
              if (isFormatDiff) {
                addIntoWith = true;
                mdxVariable.setFormat(resultItem.getFormat());
              }
              // Records measures whose unique name is not "[Measures].[label]", e.g. unique name
              // "[Measures].[SalesSum]" with label "Sales". generateInstructions writes these into
              // the leading comment.
              String metadataLabel = (String) getOLAPValue(resultItem, OLAPItemType.LABEL);
              // remember measures whose unique name differs from their label
              String uniqueName = (String) getOLAPValue(resultItem, OLAPItemType.UNIQUENAME);
              String tempLabelx = "[Measures].[" + metadataLabel + "]";
              if (!tempLabelx.equals(uniqueName)) {
                _labelNameMap.put(uniqueName, metadataLabel);
              }

              if (addIntoWith == false) {

                if (expressionForResultItem instanceof Measure) {
                  Measure meaExpression = (Measure) expressionForResultItem;
                  if (meaExpression instanceof OMAMeasure) {
                    TotalingType totalMode = TotalingType.TOTAL_NONE;
                    if (_model instanceof DataSelection) {
                      BusinessQuery busQuery = (BusinessQuery) _model;
                      totalMode = busQuery.getTotalingType(role);
                    }
                    OMAMeasure omaMeasure = (OMAMeasure) meaExpression;
                    CMetadata CMMeasure = omaMeasure.getOMAObject();
                    // A calculated measure on a totaled axis is redefined in WITH under the
                    // measure caption.
                    if (CMMeasure instanceof CalculatedMeasure && TotalingType.TOTAL_NONE != totalMode) {
                      addIntoWith = true;
                      mdxVariable.setSpecialLabel(true);
                      mdxVariable.setCounter(counter);
                      mdxVariable.setLabel(_olapValues.getMeasureCaption());
                    }
                  }
                }
              }
              if (objectMDX == null) {
                mdxVariable.setLabel(_olapValues.getMeasureCaption());
              }
              // Every measure joins the measure set. Only measures seen while measureCounter is
              // still 0 are mapped in _resultItemMap, which matches
              // removeMultipleMeasureForPerformanceGain keeping a single measure.
              _multipleMeasures.append(MDXGenerationUtil.NEWLINE).append(mdxVariable.getLabel()).append(MDX_COMMA);
              if (measureCounter == 0) {// measure map has not been built yet
                _resultItemMap.put(resultItem, _olapValues.getOLAPValue(resultItem, OLAPItemType.UNIQUENAME).toString());
              }
              _olapValues.setOLAPValue(resultItem, OLAPItemType.MDXVARIABLE, mdxVariable);
              measureCounter++;
            }
          }
        }
        else {
          // Calculated, time and fraction measures always get a WITH member. Only fraction
          // measures advance measureCounter, and each one adds a FractionTotalExpression for the
          // SELECT pass.
          if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE) {
            if (objectMDX == null) {
              mdxVariable.setSpecialLabel(true);
              mdxVariable.setLabel(_olapValues.getMeasureCaption());
            }
            mdxVariable.setFormat(resultItem.getFormat());
            addIntoWith = true;
            _multipleMeasures.append(MDXGenerationUtil.NEWLINE).append(mdxVariable.getLabel()).append(MDX_COMMA);
            if (measureCounter == 0) {
              _resultItemMap.put(resultItem, mdxVariable.getLabel());
            }

            if (objectMDX == null) {
              _olapValues.setOLAPValue(resultItem, OLAPItemType.MDXVARIABLE, mdxVariable);
            }
            if (expressionForResultItem instanceof FractionOfTotalExpression) {
              measureCounter++;// measure counter specific to only measures
              FractionTotalExpression fractExp = new FractionTotalExpression(_model, _olapValues, mdxVariable, resultItem, _isNoColsForContribution, _isNoRowsForContribution, _disableTotaledMeasures.contains(resultItem), _disableHierarchy);
              _totalPercentASList.add(fractExp);
            }
            else {
              if (expressionForResultItem instanceof TimeExpressionMeasure) {
                rtmMeasureString = buildRelativeTimeMeasureMDX(expressionForResultItem, resultItem, resultItems);
                if (null != rtmMeasureString) {
                  // Orphaned measures that the time expression needed are moved into WITH ahead of
                  // this member, and the buffer is emptied so they are written once.
                  if (_relativeTimeOrphanedMeasures.length() > 0) {
                    _WITHClause.append(_relativeTimeOrphanedMeasures);
                    _relativeTimeOrphanedMeasures.delete(0, _relativeTimeOrphanedMeasures.length());
                  }
                }
              }
            }
            if (_disableTotaledMeasures.contains(resultItem)) {
              mdxVariable.setDisableTotal(true);
              addIntoWith = true;
              mdxVariable.setFirstAxisDimension(_disableHierarchy);
              mdxVariable.setSpecialLabel(true);
              mdxVariable.setLabel(_olapValues.getMeasureCaption());
            }
          }
          else {
            // Calculated non-measure items become WITH members named after their unique name and
            // are mapped to that label.
            if (objectMDX == null) {
              mdxVariable.setSpecialLabel(true);// for MDX Label
              mdxVariable.setLabel(getOLAPValue(resultItem, OLAPItemType.UNIQUENAME).toString());
              _olapValues.setOLAPValue(resultItem, OLAPItemType.MDXVARIABLE, mdxVariable);// set into OLAP values for binding
            }
            addIntoWith = true;
            _resultItemMap.put(resultItem, mdxVariable.getLabel());
          }
        }
        if (addIntoWith == false) {// do a special check for measure
                                   // grouping
          if (true == _model.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_MEASURE_GROUPING)) {
            List<BusinessGroup> effectiveMeasureGroupsForDI = _model.getEffectiveGroupsContaining(resultItem, BusinessGroup.Type.GROUPED_MEASURES);
            if (effectiveMeasureGroupsForDI.size() >= 1) {
              addIntoWith = true;
              mdxVariable.setSpecialLabel(true);
              mdxVariable.setCounter(counter);
              mdxVariable.setLabel(_olapValues.getMeasureCaption());
            }
            else {
              ExpressionInterface expression = resultItem.getExpression();
              // Check for calculated measure, we may need to inject is
              // into WITH clause if we are just dealing with group
              // measures in the none case
              if (expression instanceof Measure) {
                if (expression instanceof OMACalculatedMeasure) {
                  OMACalculatedMeasure calcMeasure = (OMACalculatedMeasure) expression;
                  String groupLabel = calcMeasure.getGroupLabel();
                  if (groupLabel.trim().length() > 0) {// got one, inject
                    addIntoWith = true;
                    mdxVariable.setSpecialLabel(true);
                    mdxVariable.setCounter(counter);
                    mdxVariable.setLabel(_olapValues.getMeasureCaption());
                  }
                }
              }
            }
          }
        }

        if (resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) {// Only *real* dimensions in other roles if not a measure
          if (Role.isOutputResultRole(_model, role)) {// select clause, rows or columns
            String memberLabel = getOLAPValue(resultItem, OLAPItemType.MEMBERNAME).toString();
            if (resultItem.getMemberProperties().size() > 0 && memberLabel.length() > 0) {
              if (role == Role.COLUMN) {
                List<String> propertyStringByMember = buildMDXForDataItemWithCubePropeties(resultItem.getMemberProperties(), memberLabel);
                _columnProperty.addAll(propertyStringByMember);
              }
              else {
                List<String> propertyStringByMember = buildMDXForDataItemWithCubePropeties(resultItem.getMemberProperties(), memberLabel);
                _rowProperty.addAll(propertyStringByMember);
              }
            }
          }
        }
        // The expression is built in this order: member definition (or time measure MDX),
        // filter-specific definition, item steps, the visual-total-only wrapper, then the item
        // sort.
        String MDXExpression = null;
        if (expressionForResultItem instanceof TimeExpressionMeasure) {
          if (null != rtmMeasureString && rtmMeasureString.length() > 0) {
            MDXExpression = rtmMeasureString;
          }
        }
        else {
          MDXExpression = MDXGenerationUtil.buildMembersDefinition(resultItem, _olapValues, _model);
        }
        MDXExpression = buildMDXBasedOnValueInFilterItemExpression(resultItem, MDXExpression);// the definition might be different for
                                                                                              // different paths on the data item.
        if (resultItem.hasSteps()) {// apply Steps to MDX expression
          StepManager stepManager = new StepManager(resultItem);
          stepManager.setOLAPValue(_olapValues);
          MDXExpression = stepManager.generateMDX(_model, MDXExpression);
          // Manual totals, hidden member filter
          if (_model.getTotalMode() == BusinessQueryTotalModeType.VISUAL_VALUES && stepManager.isMemberFilterOn() && TotalingType.TOTAL_NONE == _anyTotalInRow && !_isGrandTotalContribution && TotalingType.TOTAL_NONE == _anyTotalInColumn && resultItemStructure != StructureOfDataItem.STRUCTURE_MEASURE) {
            if (role == Role.ROW && !_isColTotalContribution) {
              _isVisualTotalOnOnlyRow = true;// turn this on to generate Memberproperty
                                             // statement
              MDXExpression = _totalRow.generateVisualTotalOnly(MDXExpression);
            }
            else {
              if (role == Role.COLUMN && !_isRowTotalContribution) {
                _isVisualTotalOnOnlyCol = true;// turn this on to generate Memberproperty
                                               // statement
                MDXExpression = _totalColumn.generateVisualTotalOnly(MDXExpression);
              }
            }
          }
        }
        String _tempMDX = DataItemSort.generateMDX(MDXExpression, resultItem, _model, _olapValues);
        MDXExpression = _tempMDX;
        //Hierarchy and named sets always need to be mapped
        if (resultItemStructure == StructureOfDataItem.STRUCTURE_HIERARCHY || resultItemStructure == StructureOfDataItem.STRUCTURE_LEVEL || resultItemStructure == StructureOfDataItem.STRUCTURE_NAMED_SET || resultItemStructure == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER || resultItemStructure == StructureOfDataItem.STRUCTURE_DIMENSION) {
          _resultItemMap.put(resultItem, mdxVariable.getLabel());// map to its own label
        }
        // Items not defined in WITH store their expression under their mapped label, and
        // buildSelectParcel swaps it in.
        if (addIntoWith) {// final addition to
                          // with alias...label with expression
          if (MDXExpression != null && MDXExpression.length() > 0) {
            mdxVariable.setMDXExpression(MDXExpression);
            _WITHClause.append(mdxVariable.getMDXPhrase());
          }
        }
        else {
          _mdxClauseMap.put(_resultItemMap.get(resultItem), MDXExpression);
          mdxVariable.setMDXExpression(MDXExpression);
        }
        _olapValues.setOLAPValue(resultItem, OLAPItemType.MDXVARIABLE, mdxVariable);// set into OLAP values for binding
        MDXGenerationUtil.applyDebugStatement("MDXVariable: " + mdxVariable.toString(), getClass());
      }
      buildMDXForFilterWithDataItemNotInResultItems();
      buildMDXForHiddenBackgroundDataItem(resultItems);// also orphan data items too
      buildMDXForSpecialCoalsceWith();// for measures that qualify in
                                      // Bottom rank and should be converted
                                      // to empty
      if (_multipleMeasures != null) {
        // A length above 2 means something followed the opening "{ ", so _isMultipleMeasures is
        // set even for a single measure. Each label ends "] " and is followed by a comma, so the
        // last two characters " ," are replaced by "} ".
        if (_multipleMeasures.length() > 2) {
          _isMultipleMeasures = true;
          _multipleMeasures.replace(_multipleMeasures.length() - 2, _multipleMeasures.length(), "} ");
        }
      }
      // " WITH " is added only when something was defined. buildSELECTClause checks this buffer's
      // length to decide whether to open WITH itself.
      if (_WITHClause.length() > 0) {// WITHClause is not empty
        _WITHClause.insert(0, " WITH ");
      }
    }
    catch (MetadataException e) {
      MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationMetaExcWith.txt");
      _logger.error(formatter, e);
      throw new GenerationException(formatter, e);
    }
    catch (DataServicesException e) {
      MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationDataExcWith.txt");
      _logger.error(formatter, e);
      throw new GenerationException(formatter, e);
    }
    return _WITHClause.toString();
  }

  /**
   * Creates a statement to getting the overall size of a visually totaled selection
   * 
   * @param clause
   */
  private void buildVTSIZEclause(String clause) {
    // Writes " MEMBER [measures].[vtsize]", a newline and " AS 'Count(<clause>)'" into the
    // edge-case WITH text.
    if (_hasDatabasedFilterChildFilterWithTotals) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(" MEMBER ").append(VTSIZE).append(MDXGenerationUtil.NEWLINE).append(" AS 'Count(").append(clause).append(")'");
      _hasDatabasedFilterEdgeWithClause.append(stringBuilder.toString());
    }
  }

  /**
   * Because aMeasure with a Count+Bottom rank step added to the datatitem need to be replaced with its coalescemptyMeasure, it needs to
   * be added to the with clause
   * @throws GenerationException
   */
  private void buildMDXForSpecialCoalsceWith() throws GenerationException {
    // Each bottom count rank measure gets a coalesce-empty WITH member. The map from ranked label
    // to that variable reaches StepManager through setBottomExcludeMissingMeasures, so this must
    // run before the SELECT clause.
    Iterator<Map.Entry<String, DataItem>> iterMeasureEntries = _measureBeingCountRanked.entrySet().iterator();
    while (iterMeasureEntries.hasNext()) {
      Map.Entry<String, DataItem> entry = iterMeasureEntries.next();
      DataItem dataItemBottomRankQualifier = entry.getValue();
      String rankedObject = entry.getKey();
      MDXVariable mdxVariable = new MDXVariable(_metaInterface, dataItemBottomRankQualifier, true, _model);
      mdxVariable.setCoalesceEmpty(true);// this is and alias for
                                         // "coalesceempty" in the MDX string
      mdxVariable.setCounter(9999);// set the counter to a relatively high value not match or conflict with any other
                                   // values
      mdxVariable.setSpecialLabel(true);
      mdxVariable.setLabel(_olapValues.getMeasureCaption());
      mdxVariable.setMDXExpression(MDXGenerationUtil.buildMembersDefinition(dataItemBottomRankQualifier, _olapValues, _model));
      _WITHClause.append(mdxVariable.getMDXPhrase());
      _measureBeingRankedCountSumPercentMDXVar.put(rankedObject, mdxVariable);
    }
    _measureBeingCountRanked.clear();// no longer need it
  }

  /**
   * This method constructs the statement to contruct an alternate string value.
   * @param role
   * @param clause
   * @param structure
   * @param hierCount
   */
  private void constructAlternateString(Role role, String clause, StructureOfDataItem structure, int hierCount) {
    // Measure clauses are kept only when they open a CROSSJOIN and the axis has more than one
    // hierarchy. Every other clause is appended after repairQuotes. Roles other than ROW and
    // COLUMN add nothing.
    if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {

      if (clause.contains("CROSSJOIN")) {
        if (hierCount > 1) {// consideration for one
          clause = MDXGenerationUtil.repairQuotes(clause);
          if (role == Role.COLUMN) {
            _colAlternateString.append(clause);
          }
          else {
            if (role == Role.ROW) {
              _rowAlternateString.append(clause);
            }
          }
        }
      }
    }
    else {
      clause = MDXGenerationUtil.repairQuotes(clause);
      if (role == Role.COLUMN) {
        _colAlternateString.append(clause);
      }
      else {
        if (role == Role.ROW) {
          _rowAlternateString.append(clause);
        }
      }
    }
  }

  public ExecutionInstructionInterface createExecutionInstructionInterface(DataSelection dataSelection, StringBuilder MDXQuery) {
    // The logical server must already be set through setLogicalServer, and the label map built in
    // buildWITHClause is passed to the instruction.
    final MDXInstruction mdxInstruction = new MDXInstruction(_server, dataSelection, MDXQuery.toString(), null);
    mdxInstruction.setLabelNameMap(_labelNameMap);
    return mdxInstruction;
  }

  /**
   * Find any steps that could contain a bottomrank, lowerthan, countany type statement and populate a list used to identify these items later.
   *
   * @param role
   * @throws GenerationException
   */
  private void getByQualifierInBQRankStep(Role role) throws GenerationException {
    // Applies only when empty data is excluded. For each Bottom rank of type Count, measure
    // qualifiers are recorded by label, and a repeated label keeps the last item.
    if (_model.getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA)) {
      for (StepInterface step : _model.getSteps(role)) {
        if (step instanceof BusinessQueryRankFilter) {
          BusinessQueryRankFilter bqRankFilter = (BusinessQueryRankFilter) step;
          if (bqRankFilter.getRankOrder().equals("Bottom")) {
            if (_model.getQueryProperty(BusinessQueryProperty.EXCLUDE_EMPTY_DATA)) {
              List byQualifiers = bqRankFilter.getRankQualifiers();

              Iterator byQI = byQualifiers.iterator();
              while (byQI.hasNext()) {
                Object obj = byQI.next();
                if (obj instanceof ExpressionInterface) {
                  ExpressionInterface expression = (ExpressionInterface) obj;
                  if (expression instanceof DataItem) {
                    DataItem dataItem = (DataItem) expression;
                    StructureOfDataItem struct = dataItem.getStructure();
                    if (struct == StructureOfDataItem.STRUCTURE_MEASURE && bqRankFilter.getRankType().equals("Count")) {// only
                                                                                                                        // measures
                      _measureBeingCountRanked.put(dataItem.getLabel(), dataItem);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * This method eliminates any DataItems that have a background or hidden roles.
   * 
   * @param resultItems
   *             This object represents a list of ResultItems
   * @return List<DataItems> - returns a list of DataItems
   * @throws GenerationException
   *            This method will throw an exception if a Metadata Exception ocurrs.
   */
  private List<DataItem> eliminateDataItemWithHiddenBackgroundRoles(List<DataItem> resultItems) throws GenerationException {
    // The first pass collects dimensions whose default hierarchy (the first in the dimension's
    // list) appears as an unstepped hierarchy or named set. The second pass removes every
    // non-output item from resultItems in place and keeps those still needed in
    // getHiddenResults().
    List<String> listofDefaultHier = new ArrayList<String>();
    String value = "";
    try {
      for (DataItem dataItem : resultItems) {
        if (null != dataItem) {
          value = dataItem.toString();
        }
        ExpressionInterface expression = dataItem.getExpression();
        Role role = _model.getResultItemRole(dataItem);
        if (role == null) {
          role = Role.COLUMN;
        }
        if (expression instanceof Hierarchy && !dataItem.hasSteps()) {
          Hierarchy hierarchy = (Hierarchy) expression;
          String uniqueName = hierarchy.getUniqueName();
          String defaultName = "";
          List<Hierarchy> hierList = hierarchy.getOwningDimension().getHierarchies();
          if (null != hierList && !hierList.isEmpty()) {
            Hierarchy defaultHierarchy = hierList.get(0);// the first hierarchy is the default one
            defaultName = defaultHierarchy.getUniqueName();
            if (uniqueName.equalsIgnoreCase(defaultName)) {
              listofDefaultHier.add(hierarchy.getOwningDimension().getUniqueName());
            }
          }
          else {
            _logger.debug("No hierarchies were found");
          }
        }
        else {
          if (expression instanceof NamedSet && !dataItem.hasSteps()) {
            NamedSet namedSet = (NamedSet) expression;
            Hierarchy hier = null;
            try {
              hier = namedSet.getOwningHierarchy();
              String uniqueName = hier.getUniqueName();
              String defaultName = "";
              List<Hierarchy> hierList = hier.getOwningDimension().getHierarchies();
              if (null != hierList && hierList.size() > 0) {
                Hierarchy defaultHierarchy = hierList.get(0);
                defaultName = defaultHierarchy.getUniqueName();
                if (uniqueName.equalsIgnoreCase(defaultName)) {
                  listofDefaultHier.add(hier.getOwningDimension().getUniqueName());
                }
              }
              else {
                _logger.debug("No hierarchies were found");
              }
            }
            catch (MetadataException e) {
              throw new GenerationException(e);
            }
          }
        }
      }
    }
    catch (MetadataException ex) {
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(ex.getLocalizedMessage(), ex);
      }
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationBadFilterTypes.txt") };
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(value);
      }
      ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(msF.toString());
      }
      throw new GenerationException(msF, ex);
    }
    ListIterator<DataItem> listIt = resultItems.listIterator();
    while (listIt.hasNext()) {
      DataItem resultItem = listIt.next();
      ExpressionInterface expressionOfResult = resultItem.getExpression();
      StructureOfDataItem struct = resultItem.getStructure();
      boolean isCalculated = false;
      if (expressionOfResult instanceof ResourceAwareStringExpression) {
        isCalculated = true;// ok, found calc
      }
      boolean removed = false;
      try {
        Role role = _model.getResultItemRole(resultItem);
        if (null == role) {// attempt a second role check just
                           // for hiddens on measures
          if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
            role = Role.BACKGROUND;
          }
          else {
            role = Role.COLUMN;
          }
        }
        // Items referenced by steps, sorts or other data items are always kept as hidden results
        // (the final else below).
        if (!Role.isOutputResultRole(_model, role)) {// remove it
          listIt.remove();
          removed = true;
          if (!getHiddenResults().contains(resultItem)) {
            if (!MDXGenerationUtil.isDataItemInList(_dataItemsInAllQuerySteps, resultItem.getLabel()) && !MDXGenerationUtil.isDataItemInList(_dataItemsInOtherDataItems, resultItem.getLabel()) && !MDXGenerationUtil.isDataItemInList(_dataItemsInAllQuerySort, resultItem.getLabel())) {// not used by steps, other data items or sort
              if (isCalculated && struct != StructureOfDataItem.STRUCTURE_MEASURE) {
                getHiddenResults().add(resultItem);
              }
              else {
                if (struct == StructureOfDataItem.STRUCTURE_MEASURE && role == Role.BACKGROUND) {
                  // background measure put
                  // into the hidden results, accessed from
                  // there in buildMDXForHidden
                  getHiddenResults().add(resultItem);
                }
                else {
                  // A sliced, unstepped hierarchy or named set is kept only when three things
                  // hold: it is not its dimension's default hierarchy, the dimension type is
                  // nonzero, and no result item uses that dimension's default hierarchy. Hidden
                  // group filters are kept regardless.
                  if (expressionOfResult instanceof Hierarchy && !isCalculated && _olapValues.isSlicerFilterApplied(resultItem.getLabel()) && resultItem.getSteps().size() == 0) {
                    // we are a true hidden, not a disquise hidden
                    Hierarchy hier = (Hierarchy) expressionOfResult;
                    String uniqueName = hier.getUniqueName();
                    Dimension dimension = hier.getOwningDimension();
                    String defaultName = "";
                    List<Hierarchy> hierList = dimension.getHierarchies();
                    if (null != hierList && !hierList.isEmpty()) {
                      Hierarchy defaultHierarchy = hierList.get(0);
                      defaultName = defaultHierarchy.getUniqueName();
                      int dimType = dimension.getDimensionType();

                      if (MDXGenerationUtil.isHiddenGroupFilter(resultItem, _olapValues)) {
                        getHiddenResults().add(resultItem);// we have to add the hidden BG filtered item to the with statement
                        continue;// continue here
                      }
                      if (!uniqueName.equalsIgnoreCase(defaultName) && dimType != 0) {// if this dimension was in this list, do not put it in the
                                                                                      // with algorithm, it was compressed from the axis
                        if (!listofDefaultHier.contains(hier.getOwningDimension().getUniqueName())) {
                          getHiddenResults().add(resultItem);
                        }
                      }
                    }
                    else {
                      _logger.debug("No hierarchies were found");
                    }
                  }
                  else {
                    if (expressionOfResult instanceof NamedSet && !isCalculated && _olapValues.isSlicerFilterApplied(resultItem.getLabel()) && resultItem.getSteps().size() == 0) {
                      // we are a true hidden, not a disquise hidden
                      NamedSet namedSet = (NamedSet) expressionOfResult;
                      Hierarchy hier = null;
                      try {
                        hier = namedSet.getOwningHierarchy();
                        String uniqueName = hier.getUniqueName();
                        Dimension dimension = hier.getOwningDimension();
                        String defaultName = "";
                        List<Hierarchy> hierList = dimension.getHierarchies();
                        if (null != hierList && !hierList.isEmpty()) {
                          Hierarchy defaultHierarchy = hierList.get(0);
                          defaultName = defaultHierarchy.getUniqueName();
                          int dimType = dimension.getDimensionType();
                          if (!uniqueName.equalsIgnoreCase(defaultName) && dimType != 0) {// if this dimension was in this list, do not put it in the
                                                                                          // with algorithm, it was compressed from the axis
                            if (!listofDefaultHier.contains(hier.getOwningDimension().getUniqueName())) {
                              getHiddenResults().add(resultItem);
                            }
                          }
                        }
                        else {
                          _logger.debug("No hierarchies were found");
                        }
                      }
                      catch (MetadataException e) {
                        throw new GenerationException(e);
                      }
                    }
                  }
                }
              }
            }
            else {
              getHiddenResults().add(resultItem);
            }
          }
        }
      }
      catch (MetadataException ex) {
        if (_logger.isEnabled(Level.ERROR)) {
          Object[] msgArgs2 = { resultItem.toString(), IQDataServicesResourceBundle.getStringResource("MDXGenerationMetaExcHideWith.txt") };
          ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
          _logger.error(msF.toString(), ex);
        }
        // On a metadata error the item is logged and dropped from the query instead of failing the
        // generation; a non-output item was already removed above.
        if (!removed) {
          listIt.remove();
        }
      }
    }
    return resultItems;
  }

  /**
   * This method eliminates any invalid fraction/total calls on MDX.
   * 
   * @param resultItems
   *             This object represents a list of ResultItems.
   * @return List<DataItems> - returns a list of DataItems
   * @throws GenerationException
   *            This method will throw an exception when a Metadata Exception occurs.
   */
  private List<DataItem> eliminateInvalidFractionTotals(List<DataItem> resultItems) throws GenerationException {
    // Counts non-measure items on rows and on columns, then removes fractions whose denominator
    // needs an empty axis. Denominator type 0 is first rewritten from the denominator's role: no
    // role or COLUMN gives 5, ROW gives 4.
    int numberOfRows = 0;
    int numberOfColumns = 0;
    try {
      for (DataItem resultItem : resultItems) {
        Role role = null;
        role = _model.getResultItemRole(resultItem);
        if (role != null) {
          if (role == Role.ROW) {
            if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {// for
                                                                                     // now,
                                                                                     // just
                                                                                     // count
                                                                                     // dimensions
              numberOfRows++;// do we have anything in the rows?
            }
          }
          else {
            if (role == Role.COLUMN) {
              if (resultItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE) {
                numberOfColumns++;// count the number of columns,
                // do we have anything in the
                // columns
              }
            }
          }
        }
      }
      ListIterator<DataItem> listIt = resultItems.listIterator();
      while (listIt.hasNext()) {
        DataItem resultItem = listIt.next();
        ExpressionInterface ex = resultItem.getExpression();
        if (ex instanceof FractionOfTotalExpression) {
          FractionOfTotalExpression fe = (FractionOfTotalExpression) ex;
          if (fe.getDenominatorType() == FractionOfTotalExpression.DENOMINATOR_IS_SUBTOTAL_OF_CATEGORY_DATA_ITEM) {// compensation
                                             // for type 0,
                                             // transfer of sorts
            DataItem feOldDeno = fe.getDenominator();
            Role roleOfOlDeno = _model.getResultItemRole(feOldDeno);
            if (roleOfOlDeno == null) {
              fe.setDenominatorType(5);
            }
            else {
              if (roleOfOlDeno == Role.ROW) {
                fe.setDenominatorType(4);
              }
              else {
                if (roleOfOlDeno == Role.COLUMN) {
                  fe.setDenominatorType(5);
                }
              }
            }
          }
          // Type 1 sets the grand flag and is removed only when both axes are empty. Having no
          // columns only logs warnings.
          if (fe.getDenominatorType() == FractionOfTotalExpression.DENOMINATOR_IS_GRAND_TOTAL) {
            _isGrandTotalContribution = true;// turn this on for later
            if (numberOfColumns == 0 && numberOfRows == 0) {
              // there are no rows or columns, remove item.
              listIt.remove();
              if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationTotPercProb1.txt"));
              }
            }
            if (numberOfColumns == 0) {
              if (_logger.isEnabled(Level.WARN)) {
                _logger.warn(IQDataServicesResourceBundle.getStringResource("MDXGenerationTotPercProb2.txt"));
                _logger.warn(IQDataServicesResourceBundle.getStringResource("MDXGenerationTotPercProb3.txt"));
              }
            }
          }
          // Types 2 and 4 need at least one column item, and types 3 and 5 need at least one row
          // item. The contribution flag is set even when the item is removed.
          if (fe.getDenominatorType() == FractionOfTotalExpression.DENOMINATOR_IS_ROW_TOTAL || fe.getDenominatorType() == 4) {
            _isRowTotalContribution = true;// turn this on for later
            if (numberOfColumns == 0) {
              listIt.remove();
              if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationTotPercProb4.txt"));
              }
            }
          }
          if (fe.getDenominatorType() == FractionOfTotalExpression.DENOMINATOR_IS_COLUMN_TOTAL || fe.getDenominatorType() == 5) {
            _isColTotalContribution = true;// turn this on for later
            {
              if (numberOfRows == 0) {
                listIt.remove();
                if (_logger.isEnabled(Level.ERROR)) {
                  _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationTotPercProb5.txt"));
                }
              }
            }
          }
        }
      }
    }
    catch (MetadataException e) {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("MDXGenerationTotPercProb6.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(msF.toString());
      }
      throw new GenerationException(msF, e);
    }
    // Both switches are passed to each FractionTotalExpression in buildWITHClause.
    if (numberOfRows == 0) {
      _isNoRowsForContribution = true;// set the global switch in case
    }
    if (numberOfColumns == 0) {
      _isNoColsForContribution = true;// set the global switch in case
    }
    return resultItems;
  }

  /**
   * Determines if a measure is in the column or row axis
   * 
   * @param resultItems
   */
  private void whatAxisIsMeasure(List<DataItem> resultItems) {
    // The first measure with a row or column role decides, so at most one of the two flags is set.
    // A role lookup error is logged and that item skipped.
    for (DataItem resultItem : resultItems) {
      StructureOfDataItem structResultItem = resultItem.getStructure();
      Role role = null;
      try {
        role = _model.getResultItemRole(resultItem);
      }
      catch (MetadataException e) {
        if (_logger.isEnabled(Level.ERROR)) {
          _logger.error(e.getLocalizedMessage(), e);
        }
      }
      if (null != role) {
        if (structResultItem == StructureOfDataItem.STRUCTURE_MEASURE) {
          if (role == Role.COLUMN) {
            _colHasMeasure = true;
            break;
          }
          else {
            if (role == Role.ROW) {
              _rowHasMeasure = true;
              break;
            }
          }
        }
      }
    }
  }

  @Override
  public ExecutionInstructionInterface generateInstructions(DataSelection dataSelection, String uniqueID) throws GenerationException {

    final StringBuilder MDXQuery = new StringBuilder();
    _model = dataSelection;
    List<DataItem> resultItems = _model.getResultItems();
    Locale effectiveComputationLocale = GenerationUtil.getEffectiveComputationalLocale(_model, this);

    // The step, sort and other-item reference lists are built before hidden and background items
    // are removed. That removal uses these lists to decide which hidden items must be kept.
    _dataItemsInAllQuerySteps = MDXGenerationUtil.buildDataItemListInSteps(_model, true);// preset any Measure steps as it relates to the whole query
    _dataItemsInAllQuerySort = MDXGenerationUtil.buildDataItemListInSort(_model, true);
    _dataItemsInOtherDataItems = MDXGenerationUtil.buildDataItemListInOtherDataItems(_model, resultItems);
    _dataItemsInQuerySteps = MDXGenerationUtil.buildDataItemListInSteps(_model, false);
    _dataItemsInQuerySort = MDXGenerationUtil.buildDataItemListInSort(_model, false);
    // resultItems is pruned in place. From here on only output-role items remain, and the hidden
    // or background items that are still needed sit in getHiddenResults().
    resultItems = eliminateDataItemWithHiddenBackgroundRoles(resultItems);
    // process disable measures b/c we have a reference to the whole (sub)query
    try {
      // Disabled totals must be known before the WITH pass, which reads _disableTotaledMeasures
      // and _disableHierarchy for every measure.
      buildDisabledTotals(_model, resultItems);
    }
    catch (MetadataException e) {
      throw new GenerationException(e);
    }

    _anyTotalInColumn = _model.getTotalingType(Role.COLUMN);
    _anyTotalInRow = _model.getTotalingType(Role.ROW);
    // This sets the grand, row and column contribution flags and the no-rows and no-columns
    // switches. The WITH and SELECT passes read them, so it must stay ahead of both.
    resultItems = eliminateInvalidFractionTotals(resultItems);
    _totalColumn = new BusinessQueryTotal(_model, Role.COLUMN, effectiveComputationLocale);
    _totalRow = new BusinessQueryTotal(_model, Role.ROW, effectiveComputationLocale);
    // determineChildFilterWithDataBasedFilter reads the axis flags set here, so this call must
    // come first.
    whatAxisIsMeasure(resultItems);// check were measures are being applied
    determineChildFilterWithDataBasedFilter();
    // buildWITHClause must run before the SELECT clause. It fills _multipleMeasures,
    // _resultItemMap, _mdxClauseMap, _totalPercentASList, _isMultipleMeasures and the bottom-rank
    // coalesce map, and buildSelectParcel and removeMultipleMeasureForPerformanceGain read all of
    // these. It also fills _rows and _columns and then clears them, so the call in
    // buildSELECTClause starts from empty lists.
    String buildWITHClause = buildWITHClause(resultItems);// need to build this first here
    // keep only the first measure for the select clause
    List<DataItem> removeMultipleMeasureForPerformanceGain = removeMultipleMeasureForPerformanceGain(resultItems);
    String buildSELECTClause = buildSELECTClause(removeMultipleMeasureForPerformanceGain, effectiveComputationLocale);
    String buildFROMClause = buildFROMClause();
    // The WHERE clause is built last because it reads _slicerPhraseWhereMap and _slicerWhereList.
    // The WITH pass fills both for hidden, background and orphaned filter items.
    String buildWHEREClause = buildWHEREClause();
    if (_labelNameMap.size() > 0) {
      // prefix the query with a comment block mapping unique names to labels
      StringBuilder renameComments = new StringBuilder();
      Set<String> labelKey = _labelNameMap.keySet();
      // Keys and values of the LinkedHashMap are walked in parallel. Both follow insertion order,
      // so key k pairs with value k.
      Object[] labelK = labelKey.toArray();
      Collection<String> values = _labelNameMap.values();
      int ct = 0;
      renameComments.append("/*");
      for (String value : values) {
        renameComments.append(labelK[ct++]).append("=").append(value).append(MDXGenerationUtil.NEWLINE);
      }
      renameComments.append("*/");
      MDXQuery.append(renameComments.toString());
    }
    MDXQuery.append(buildWITHClause).append(buildSELECTClause).append(buildFROMClause).append(buildWHEREClause);
    final ExecutionInstructionInterface executionInstruction = createExecutionInstructionInterface(dataSelection, MDXQuery);
    return executionInstruction;    
  }

  /**
   * Determines whether there is a databased filter on the measure axis together with a child filter on the opposite axis
   * while visual totals are turned on.
   */
  private void determineChildFilterWithDataBasedFilter() {
    // Columns win when both flags are set. The flag turns on when visual totals are on, the
    // opposite axis is totaled, the measure axis has a data-based filter step, and any
    // opposite-axis item has steps.
    Role roleOfMeasure = null;
    Role roleOfOppositeAxis = null;
    if (_colHasMeasure) {
      roleOfMeasure = Role.COLUMN;
      roleOfOppositeAxis = Role.ROW;
      MDXGenerationUtil.applyDebugStatement("Measures is applied to column. ", MDXGeneration.class);
    }
    else {
      if (_rowHasMeasure) {
        roleOfMeasure = Role.ROW;
        roleOfOppositeAxis = Role.COLUMN;
        MDXGenerationUtil.applyDebugStatement("Measures is applied to row axis. ", MDXGeneration.class);
      }
    }
    if (null != roleOfMeasure) {
      BusinessQueryTotalModeType totalMode = _model.getTotalMode();
      TotalingType totalType = _model.getTotalingType(roleOfOppositeAxis);
      if (BusinessQueryTotalModeType.VISUAL_VALUES == totalMode && TotalingType.TOTAL_NONE != totalType) {// find out if there is a
                                                                                                          // databased filter on the
                                                                                                          // flip axis of the measure
        for (StepInterface step : _model.getSteps(roleOfMeasure)) {
          if (step instanceof BusinessQueryDataBasedFilter) {
            try {
              List<DataItem> resultItemsForRole = _model.getResultItems(roleOfOppositeAxis);
              for (DataItem resultItem : resultItemsForRole) {

                // Assigned per item, and the method returns at the first item with steps, so a
                // true value is never overwritten.
                _hasDatabasedFilterChildFilterWithTotals = resultItem.hasSteps();
                if (_hasDatabasedFilterChildFilterWithTotals) {
                  MDXGenerationUtil.applyDebugStatement("This query has a databased filter, child filter, and visual totals turned on", MDXGeneration.class);
                  return;
                }
              }
            }
            catch (MetadataException e) {
              if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getLocalizedMessage(), e);
              }
              return;
            }
          }
        }
      }
    }
    else {
      MDXGenerationUtil.applyDebugStatement("Measures is not applied to column or row axis. ", MDXGeneration.class);
    }
  }

  protected Object getOLAPValue(DataItem dataItem, OLAPItemType key) throws GenerationException {
    return _olapValues.getOLAPValue(dataItem, key);
  }

  /**
   * This method provides the orphaned DataItem within a FilterItem if there is one.
   * @param filter
   * @return DataItem
   * @throws GenerationException
   *             This method will throw an exception if an error occurs within the FilterItem.
   */
  private DataItem getOrphanedFilterDataItem(FilterItem filter) throws GenerationException {
    // Considers only data-based, between, slicer, multiple conditional and old by-group filters,
    // using the first data item of group 0. That item is returned, after its OLAP components are
    // built, only when it is neither visible nor already orphaned. Otherwise the result is null,
    // including when the filter has no data items.
    ExpressionInterface exprFilter = filter.getExpression();
    String filterId = "";
    try {
      filterId = filter.getID();
    }
    catch (InvalidIDException iE) {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt") };
      ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(filter.toString());
      }
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(msF.toString());
      }
      throw new GenerationException(msF, iE);
    }
    if (filterId == null) {
      Object[] msgArgs2 = { IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt") };
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(filter.toString());
      }
      ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
      throw new GenerationException(msF);
    }
    boolean isOldByGroup = false;
    if (exprFilter instanceof MemberFilterExpression && !(exprFilter instanceof BusinessGroupMemberFilterExpression)) {
      if (filterId.length() > 0) {
        isOldByGroup = MDXGenerationUtil.isOldByGroupExpression(exprFilter, _model, filterId, filter);
      }
    }
    if (exprFilter instanceof DataBasedFilterExpression_Between || exprFilter instanceof DataBasedFilterExpression || exprFilter instanceof SlicerFilterExpression || exprFilter instanceof MultipleConditionalExpression || isOldByGroup) {
      List<DataItem> filterDataItems = filter.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
      if (filterDataItems.size() == 0) {
        return null;
      }
      DataItem filterDataItem = filterDataItems.get(0);
      boolean foundMatchingDataItem = MDXGenerationUtil.isDataItemVisibleOrOrphaned(filterDataItem, _olapValues);
      if (!foundMatchingDataItem) {
        List<DataItem> orphanedInOLAPValues = new ArrayList<DataItem>();
        orphanedInOLAPValues.add(filterDataItem);
        _olapValues.buildOLAPDataItemComponents(orphanedInOLAPValues, _olapValues.getOLAPConstantValues(), true, _cubeName);
        orphanedInOLAPValues = null;
      }
      if (!foundMatchingDataItem) {
        return filterDataItem;
      }
      else {
        return null;
      }
    }
    return null;
  }

  /**
   * This method removes redundant measures when multiple measures are present in the selection: only the first
   * measure in the list is kept, all non-measure items stay.
   * 
   * @param resultItems
   * @return List<DataItem>
   * @throws GenerationException
   */
  private List<DataItem> removeMultipleMeasureForPerformanceGain(List<DataItem> resultItems) throws GenerationException {
    // _multipleMeasures already lists every measure as one set, so the axis needs only one measure
    // in the list. The first measure keeps its place, and all other items stay in order.
    if (_isMultipleMeasures == false) {
      return resultItems;
    }
    int numberOfMeasure = 0;
    List<DataItem> smallerList = new ArrayList<DataItem>();
    for (DataItem resultItem : resultItems) {
      StructureOfDataItem structure = resultItem.getStructure();
      if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
        if (numberOfMeasure == 0) {// include this one is the first one we've found
          smallerList.add(resultItem);
          numberOfMeasure++;// update he measure list
        }
      }
      else {
        smallerList.add(resultItem);
      }
    }
    return smallerList;
  }

  public void setCubeName(String cubeName) {
    _cubeName = cubeName;
  }

  /**
   * This method sets the valule of the Logical Server.
   * 
   * @param server
   *             This object represents the logical server
   */
  public void setLogicalServer(LogicalServerInterface server) {
    _server = server;
  }

  /**
   * This method sets the interface value for cube metadata.
   * 
   * @param metaI
   *             This object represents the metadata interface
   */
  public void setMetadataInterface(MetadataInterface metaI) {
    _metaInterface = metaI;
  }

  /**
   * This method sets the OLAP values.
   * 
   * @param olapValues
   *             This object represents OLAPValues
   */
  public void setOLAPValues(OLAPValues olapValues) {
    _olapValues = olapValues;
  }

  /**
   * This method sets the value of the preFilter String.
   * 
   * @param preFilterString
   *             This object represents PreFilterString
   */
  public void setPrefilterString(String preFilterString) {
    this._preFilterString = preFilterString;
  }

  private void stripLastComma(StringBuilder columnBuffer) {
    // Removes a comma only when it is the very last character: "a,b," becomes "a,b", but "a, " is
    // left as it is. Buffers of two characters or fewer are left alone.
    if (columnBuffer.length() > 2) {
      int endOfBuf = columnBuffer.length() - 1;
      int lastCom = columnBuffer.lastIndexOf(MDX_COMMA);
      if (endOfBuf == lastCom) {// it is the last item in the list, remove it
        columnBuffer.deleteCharAt(lastCom);
      }
    }
  }

  public void setOLAPConnection(OLAPConnectionResource olapConnection) {
    _olapConnection = olapConnection;
  }

  /**
   * @param hiddenResults the _hiddenResults to set
   */
  public void setHiddenResults(List<DataItem> hiddenResults) {
    this._hiddenResults = hiddenResults;
  }

  /**
   * @return the _hiddenResults
   */
  public List<DataItem> getHiddenResults() {
    return _hiddenResults;
  }
}
