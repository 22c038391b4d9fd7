/*
 * Builds an MDX set expression by applying a list of OLAP filter steps, one after another, to a
 * starting set. The steps come from a compound step, a data item, or one role of a data selection.
 * generateMDX picks the matching processSteps overload, which passes the running expression
 * through processStep once per step. processStep dispatches on the step's concrete type to a
 * helper generator and combines each result with the running expression through completeStepMDX.
 * While a compound step runs, its previous and next steps, the negation flag and the joining
 * AND/OR condition are kept in fields, so processStep can merge adjacent steps. Drill-down
 * navigation steps only record member names, which are applied as a recursive drill before the
 * next ordinary step or at the end of generateMDX, and query-level tuple and rank filters are
 * collected and, on the role path, applied after all steps, rank last.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberPropertiesFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.BusinessQueryTotal;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance keeps per-run state (neighbouring steps, current condition, deferred query
 * filters, drill members), and generateMDX resets only the drill-member map, so one instance fits
 * one step list.
 */
public class StepManager 
 {
  /**
   * Non-null only when built from a CompoundStep; generateMDX uses it to choose the compound path,
   * and processStep uses it to decide whether neighbour-aware combining applies.
   */
  private CompoundStep _compoundStep;
  //the Compound Step
  private String _condition = null;
  //condidtion AND, OR,
  private String _dataBasedFilterMDX = null;
  /**
   * Set only by the DataItem constructors; when non-null generateMDX takes the data-item path and
   * the item is handed to processStep for member-property and navigation generation.
   */
  private DataItem _dataItem;
  /**
   * Pending drill-down member names held as keys with null values; the LinkedHashMap insertion
   * order fixes the order in which members appear in the drill set built by processRecursiveMDX.
   */
  private Map _drillMemberList = null;
  /**
   * Count of steps to process; the compound path decrements it once to turn it into the last
   * index, so after that call it no longer holds a count.
   */
  private int _endOfSteps;
  //number of steps in the current compound step
  private String _memberFilterMDX = null;
  private String _navigationFilterMDX = null;
  /**
   * Set once any DataItemMemberFilter step is processed and never cleared here; callers read it
   * through isMemberFilterOn.
   */
  private boolean _isMemberFilterOn = false;
  /**
   * Set when a query-level data-based or rank filter meets a query sort and a result item on this
   * role also has its own sort; processRankFilter then skips its ORDER/HIERARCHIZE wrapping.
   */
  private boolean _isMultiSortWithQueryFilter = false;
  //to indicate this instance of Compound Step is Negated or Not
  private boolean _isNegate = false;
  //next step in the compound step
  private StepInterface _nextStepInCompoundStep = null;
  /**
   * Shared OLAP lookup context from setOLAPValue; passed to nested managers and to the filter
   * helpers, and dereferenced directly by the member-properties branch.
   */
  private OLAPValues _olapValues;
  //previous step in the compound step
  private StepInterface _previousStepInCompoundStep = null;
  private String _rankFilterMDX = null;
  /**
   * Role whose steps, sort direction and deferred query filters are handled; stays COLUMN unless
   * the DataSelection constructor sets it.
   */
  private Role _role = Role.COLUMN;
  /**
   * Steps of the source; the compound path indexes it by position, while the other paths read
   * their steps through getStep on the item or selection.
   */
  private List<StepInterface> _stepsBeingProcessed;

  //members variables to help with the processing business query filters
  private Map _measureBeingRankedMDXVar = null;
  /**
   * Query tuple filters held back by processStep and applied together by processTupleFilter, which
   * clears this list.
   */
  private List _listOfBQTupleFilters = new ArrayList<>();

  /**
   * Query rank filters held back by processStep; processRankFilter applies only the last one
   * added.
   */
  private List _listOfBQRankFilters = new ArrayList<>();

  private Map _listOfTupleFiltersCombined = new LinkedHashMap<>(); //Map<StepInterface, String>
  /**
   * Measure text and its placement are passed to the tuple-filter merge; both are set through
   * setMeasures.
   */
  private String _measureInQuery = null;
  private boolean _isMeasureOnBottom = false;


  /**
   * This flag and the axis name are set through their setters and forwarded unchanged to the query
   * data-based filter generator.
   */
  private boolean _specialDataBaseFilterCondition = false;
  private String _axisDefinition = "ROW_AXIS";
  


  private static final Logger _logger = LogManager.getLogger(StepManager.class);


  //************************************************************************************
  //*Constructor
  //************************************************************************************      
  
  

  public StepManager(final CompoundStep compoundStep) 
   {
    // Processes all of the compound step's steps; _dataItem stays null, so generateMDX follows the
    // compound path.
    _dataItem = null;
    _compoundStep = compoundStep;
    _stepsBeingProcessed = compoundStep.getSteps();
    final int stepNumber = _stepsBeingProcessed.size();
    _endOfSteps = stepNumber;
   }
   
  /**
   * Like the one-argument form, but limits the run to steps 0 to stepNumber - 1 of the compound
   * step, because the compound path derives its indexes from _endOfSteps.
   */
  public StepManager(final CompoundStep compoundStep, final int stepNumber) 
   {
    _dataItem = null;
    _compoundStep = compoundStep;
    _stepsBeingProcessed = compoundStep.getSteps();
    _endOfSteps = stepNumber;
   }
   
  public StepManager(final DataItem dataItem)
   {
    _dataItem = dataItem;
    _compoundStep = null;
    _stepsBeingProcessed = dataItem.getSteps();
    final int stepNumber = _stepsBeingProcessed.size();
    _endOfSteps = stepNumber;
   }
   
  /**
   * Processes the first stepNumber steps of the data item; they are fetched one at a time with
   * dataItem.getStep, so this constructor does not set _stepsBeingProcessed.
   */
  public StepManager(final DataItem dataItem, final int stepNumber)
   {
    _dataItem = dataItem;
    _compoundStep = null;
    _endOfSteps = stepNumber;
   }
   
  /**
   * _dataItem and _compoundStep stay null, so generateMDX takes the role path, the only path that
   * also applies the deferred query tuple and rank filters.
   */
  public StepManager(final DataSelection ds, final Role role) 
   {
    _role = role;
    _stepsBeingProcessed = ds.getSteps(role);
    final int stepNumber = _stepsBeingProcessed.size();
    _endOfSteps = stepNumber;
   }


  /**
   * Combines a step's MDX with the running expression by action type: 3 and unknown codes keep the
   * step alone, 1 gives ", step", 2 gives ", current", and 4, 5 and 7 give EXCEPT, INTERSECT and
   * UNION with the running set first. For example, current {A}, step {B} and code 7 yield
   * UNION({A}, {B}), while code 1 yields ", {B}" without the running set.
   */
  private String completeStepMDX(final String stepExpression,
                                 final int actionType,
                                 final StepFilterInterface step,
                                 final String currentExpression) 
   {
    StringBuilder MDXExpression = new StringBuilder();
    switch (actionType) 
     {
      case 3:
        MDXExpression = new StringBuilder(stepExpression);
        break;

      case 1:
       {
        MDXExpression.append(", ").append(stepExpression);
        break;
       }
       
      case 2:
       {
        MDXExpression.append(", ").append(currentExpression);
        break;
       }
      case 5:
       {
        MDXExpression.append("INTERSECT(").append(currentExpression).append(", ").append(stepExpression)
            .append(")");
        break;
       }
       
      case 4:
       {
        MDXExpression.append("EXCEPT(").append(currentExpression).append(", ").append(stepExpression)
            .append(")");
        break;
       }
       
      case 7:
       {
        MDXExpression.append("UNION(").append(currentExpression).append(", ").append(stepExpression).append(")");
        break;
       }
       
      default:
        MDXExpression = new StringBuilder(stepExpression);
        break;
     }
    return MDXExpression.toString();
   }
      
  /**
   * Resets the drill-member map and runs the overload chosen by which source was given. If
   * drill-down members are still pending after the last step, it wraps the result in the recursive
   * drill so that they take effect.
   */
  public String generateMDX(final DataSelection dataSelection, final String currentExpression) 
   throws GenerationException     
   {
    StringBuilder MDXExpression = new StringBuilder();
    _drillMemberList = new LinkedHashMap<>();
    String stepExpression = null;
    // Branch order matters: _role is COLUMN by default even for the non-role constructors, so the
    // compound test must come before the role test.
    if (_dataItem == null && _compoundStep != null) {
      stepExpression = processSteps(dataSelection, _compoundStep, currentExpression);
    } else if (_dataItem == null && _role != null) {
      stepExpression = processSteps(dataSelection, currentExpression);
    } else {
      stepExpression = processSteps(dataSelection, _dataItem, currentExpression);
    }
    MDXExpression.append(stepExpression);
    if (!_drillMemberList.isEmpty()) {
      final String finalizeSteps = processRecursiveMDX(MDXExpression.toString());
      return finalizeSteps;
    } else {
      return MDXExpression.toString();
    }
   }
      
  public boolean isMemberFilterOn() 
   {
    return _isMemberFilterOn;
   }
   
  public boolean isMultiSortWithQueryFilter() 
   {
    return _isMultiSortWithQueryFilter;
   }
      
  public void setAxisDefinition(final String axisDefinition) 
   {
    _axisDefinition = axisDefinition;
   }
      
  /**
   * Applies pending drill-downs: it drills the set recursively on the recorded members and then
   * removes those members themselves. With current [X] and members [a], [b] the result is
   * EXCEPT(DRILLDOWNMEMBER({[X]}, {[a], [b]}, RECURSIVE), {[a], [b]}). Callers invoke it only with
   * a non-empty map; on an empty map, trimming two characters from "{" needs a negative length and
   * throws StringIndexOutOfBoundsException.
   */
  private String processRecursiveMDX(final String currentExpression) {
    StringBuilder tempExpression = new StringBuilder();
    tempExpression.append("EXCEPT(DRILLDOWNMEMBER({").append(currentExpression).append("}").append(", ");
    final Iterator iterator = _drillMemberList.entrySet().iterator();

    StringBuilder drillMemberExpression = new StringBuilder("{");

    while (iterator.hasNext()) {
      final String key = (String) ((Map.Entry) iterator.next()).getKey();
      drillMemberExpression.append(key).append(", ");
    }
    // Drops the trailing ", " that the loop leaves after the last member.
    drillMemberExpression.setLength(drillMemberExpression.length() - 2);
    drillMemberExpression.append("}");

    tempExpression.append(drillMemberExpression).append(", RECURSIVE), ")
                  .append(drillMemberExpression).append(")");
    return tempExpression.toString();
   }

   
  /**
   * The map is only forwarded to the query rank filter generator in processRankFilter.
   */
  public void setBottomExcludeMissingMeasures(final Map measureBeingRankedMDXVar)
   {
    _measureBeingRankedMDXVar = measureBeingRankedMDXVar;
   }
    
  public void setMeasures(final String measures, final boolean isMeasureOnBottom)
   {
    _measureInQuery = measures;
    _isMeasureOnBottom = isMeasureOnBottom;
   }
    
  public void setSpecialDataBaseFilterCondition(final boolean specialDataBaseFilterCondition) 
   {
    _specialDataBaseFilterCondition = specialDataBaseFilterCondition;
   }
  
  /**
   * Applies one step to the running expression and returns the new expression. Compound steps
   * recurse into a fresh manager, and each item-level filter returns from its own branch.
   * Drill-type navigation steps and query-level filters fall through to the shared tail.
   * initialExpression is the set before any step of this run, used where a filter restarts from
   * the unfiltered set.
   */
  private String processStep(final DataSelection dataSelection,
                            final StepInterface step,
                            String currentExpression,
                            final String initialExpression,
                            final DataItem dataItem) 
    throws GenerationException 
   {
    // paren counts the ')' and sep counts the '}' needed to close what this step opens; they are
    // emitted after the helper output only when applySeparator is set.
    int paren = 0;
    int sep = 0;
    StringBuilder MDXExpression = new StringBuilder();
    if (step instanceof CompoundStep) 
     {
      final CompoundStep cStep = (CompoundStep) step;
      // The nested manager gets its own neighbour state, condition and drill map, and only the
      // OLAP context is shared; neither the step's action type nor this run's condition is applied
      // to the nested result.
      final StepManager sm = new StepManager(cStep);
      sm.setOLAPValue(_olapValues);
      final String compoundExpression = sm.generateMDX(dataSelection, currentExpression);
      return compoundExpression;
     }
    
    final StepFilterInterface sf = (StepFilterInterface) step;
    int stepActionType = sf.getActionType();
    boolean specialOperation = false;
    // Action 6 on a navigation filter records a drill member instead of producing MDX.
    if (stepActionType == 6
        && step instanceof DataItemNavigationFilter) {
      specialOperation = true;
    }

    boolean applySeparator = false;
    boolean applyParenFirst = false;

    if (!specialOperation) {
      // Drill members recorded by earlier steps are applied before any ordinary step, so the step
      // works on the drilled set; clearing the map keeps generateMDX from applying them a second
      // time.
      if (!_drillMemberList.isEmpty()) {
        currentExpression = processRecursiveMDX(currentExpression);
        _drillMemberList.clear();
      }

      if (step instanceof DataItemTimeFirstLastPeriodsFilter
          || step instanceof DataItemTimeNParallelPeriodsFilter
          || step instanceof DataItemTimeNPeriodsFilter
          || step instanceof DataItemTimeRangeFilter) {
        // Inside a compound step, every step after the first overrides its own action type:
        // negation gives EXCEPT (4), otherwise OR gives UNION (7) and AND gives INTERSECT (5). The
        // first step has no previous step and keeps its own type.
        if (_compoundStep != null && _previousStepInCompoundStep != null) {
          if (_isNegate) {
            stepActionType = 4;
          } else if (_condition.equals("OR")) {
            stepActionType = 7;
          } else if (_condition.equals("AND")) {
            stepActionType = 5;
          }
        }

        if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
          _memberFilterMDX =
              TimeFirstLastPeriodsFilter.getMDXExpression((DataItemTimeFirstLastPeriodsFilter) step,
                                                          dataSelection);
        } else if (step instanceof DataItemTimeNParallelPeriodsFilter) {
          _memberFilterMDX =
              TimeNParallelPeriodsFilter.getMDXExpression((DataItemTimeNParallelPeriodsFilter) step,
                                                          dataSelection);
        } else if (step instanceof DataItemTimeNPeriodsFilter) {
          _memberFilterMDX =
              TimeNPeriodsFilter.getMDXExpression((DataItemTimeNPeriodsFilter) step, dataSelection);
        } else if (step instanceof DataItemTimeRangeFilter) {
          _memberFilterMDX =
              TimeRangeFilter.getMDXExpression((DataItemTimeRangeFilter) step, dataSelection);
        } else {
          _logger.error("Step is not a valid RelativeTimeFilter step, filter ignored");
        }

        // If the generator returns null nothing is appended, so this branch returns an empty
        // string rather than the running expression.
        if (_memberFilterMDX != null) {
          final String completedExpression =
              completeStepMDX(_memberFilterMDX, stepActionType, sf, currentExpression);
          MDXExpression.append(completedExpression);
        }

        currentExpression = MDXExpression.toString();
        return currentExpression;
      } else if (step instanceof DataItemDataBasedFilter) {
        final StringBuilder filterExp = new StringBuilder();
        if (_compoundStep != null) {
          // Only the last data-based step of an adjacent run opens FILTER({initial}, ...), with
          // NOT ( added for a negated compound step; the earlier steps in the run open nothing.
          if (!(_nextStepInCompoundStep instanceof DataItemDataBasedFilter)) {
            filterExp.append("  FILTER({").append(initialExpression).append("}, ");
            applySeparator = true;
            paren++;
            applyParenFirst = true;
            if (_isNegate) {
              filterExp.append(" NOT (");
              paren++;
            }
          }

          // After another data-based step, the prefix carries that step's output followed by AND
          // or OR, joining adjacent conditions in one prefix handed to the generator. After any
          // other kind of step, the result is instead combined as a set with UNION or INTERSECT.
          if (_previousStepInCompoundStep instanceof DataItemDataBasedFilter) {
            filterExp.append(currentExpression);
            filterExp.append(" ");
            if (_condition.equals("AND")) {
              filterExp.append("AND");
            }
            if (_condition.equals("OR")) {
              filterExp.append("OR");
            }
            filterExp.append(" ");
          } else if (_previousStepInCompoundStep != null) {
            if (_condition.equals("OR")) {
              stepActionType = 7;
            } else if (_condition.equals("AND")) {
              stepActionType = 5;
            }
          }
        } else {
          // Outside a compound step, each data-based filter gets its own FILTER over the running
          // expression, for example " FILTER({S}, " with paren at 1, closed by one ')' after the
          // generator's text.
          filterExp.append(" FILTER({").append(currentExpression).append("}, ");
          applySeparator = true;
          paren++;
          if (_isNegate) {
            filterExp.append(" NOT (");
            paren++;
          }
        }

        final String filterExpStr = filterExp.toString();
        _dataBasedFilterMDX =
            DataBasedFilter.getMDXExpression(dataSelection, filterExpStr,
                (DataItemDataBasedFilter) step, _olapValues);

        // When the FILTER opened here is then wrapped in UNION or INTERSECT, one ')' is held back
        // from the loop and appended after the '}' loop instead; sep is zero in this branch, so
        // the emitted closers are the same.
        if (applyParenFirst
            && (stepActionType == 7
                || stepActionType == 5)) {
          paren--;
        }

        if (_dataBasedFilterMDX != null) {
          final String completedExpression =
              completeStepMDX(_dataBasedFilterMDX, stepActionType, sf, currentExpression);
          MDXExpression.append(completedExpression);
          if (applySeparator) {
            for (int i = 0; i < paren; i++) {
              MDXExpression.append(")");
            }
            for (int i = 0; i < sep; i++) {
              MDXExpression.append("}");
            }

            if (applyParenFirst
                && (stepActionType == 7
                    || stepActionType == 5)) {
              MDXExpression.append(")");
            }
          }
        }
        currentExpression = MDXExpression.toString();
        return currentExpression;
      } else if (step instanceof DataItemMemberPropertiesFilter) {
        // Follows the same opening and chaining rules as the data-based branch, and its neighbours
        // are still tested for DataItemDataBasedFilter. The compound opening is " { FILTER(", so
        // sep also rises and a closing '}' follows the ')' characters.
        final StringBuilder filterExp = new StringBuilder();

        // Both filter objects come from the same FILTER lookup for the item; the first is given
        // the property name and resolves the single property, and the second lists the candidate
        // properties for level matching.
        final Filter filter = (Filter) _olapValues.getOLAPValue(dataItem, OLAPItemType.FILTER);
        final Filter propertiesFilter = (Filter) _olapValues.getOLAPValue(dataItem, OLAPItemType.FILTER);

        final MetadataInterface metaI = _olapValues.getMetadataInterface();

        final String hierarchyName = _olapValues.getOLAPValue(dataItem, OLAPItemType.HIERNAME).toString();

        if (_compoundStep != null) {
          if (!(_nextStepInCompoundStep instanceof DataItemDataBasedFilter)) {
            filterExp.append(" { FILTER({").append(initialExpression).append("}, ");
            applySeparator = true;
            paren++;
            sep++;
            applyParenFirst = true;
            if (_isNegate) {
              filterExp.append(" NOT (");
              paren++;
            }
          }

          if (_previousStepInCompoundStep instanceof DataItemDataBasedFilter) {
            filterExp.append(currentExpression).append(" ");
            if (_condition.equals("AND")) {
              filterExp.append("AND");
            }
            if (_condition.equals("OR")) {
              filterExp.append("OR");
            }
            filterExp.append(" ");
          } else if (_previousStepInCompoundStep != null) {
            if (_condition.equals("OR")) {
              stepActionType = 7;
            } else if (_condition.equals("AND")) {
              stepActionType = 5;
            }
          }
        } else {
          filterExp.append(" FILTER({").append(currentExpression).append("}, ");
          applySeparator = true;
          paren++;
          if (_isNegate) {
            filterExp.append(" NOT (");
            paren++;
          }
        }
        final String filterExpStr = filterExp.toString();
        final DataItemMemberPropertiesFilter memberPropertiesFilter =
            (DataItemMemberPropertiesFilter) step;

        final String propName = memberPropertiesFilter.getMemberPropertyName();

        filter.setPropertyName(propName);

        final List<String> listOfLevels;
        listOfLevels = new ArrayList<>();

        boolean continueOn = true;

        PropertyInterface property = null;
        Class propertyDataType = null;
        try {
          property = metaI.getProperty(filter);
          final PropertyInterface[] properties = metaI.getProperties(propertiesFilter);
          // A null or empty property list, like an OLAPException, stops this step, and the running
          // expression is returned unchanged.
          if (properties == null) {
            if (_logger.isEnabled(Level.ERROR)) {
              _logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"));
            }
            continueOn = false;
          } else if (properties.length == 0) {
            if (_logger.isEnabled(Level.ERROR)) {
              _logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"));
            }
            continueOn = false;
          } else {
            // Collects the level names of every property with the requested name
            // (case-insensitive) whose level belongs to this item's hierarchy; a property present
            // on two levels of that hierarchy yields both level names.
            for (int i = 0; i < properties.length; i++) {
              final PropertyInterface prop = properties[i];
              if (propName.equalsIgnoreCase(prop.getName())) {
                final LevelInterface level = prop.getLevel();
                final HierarchyInterface hierarchy = level.getHierarchy();
                final String hierarchyUniqueName = hierarchy.getUniqueName();
                if (hierarchyUniqueName.equalsIgnoreCase(hierarchyName)) {
                  final String levelName = level.getName();
                  listOfLevels.add(levelName);
                }
              }
            }
          }

          // A missing single property is only logged, and the step goes on with String as the
          // value type.
          if (property == null) {
            if (_logger.isEnabled(Level.ERROR)) {
              _logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"));
            }
            propertyDataType = String.class;
          } else {
            propertyDataType = property.getDataType();
          }

        } catch (final OLAPException e) {
          if (_logger.isEnabled(Level.ERROR)) {
            _logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"), e);
          }
          continueOn = false;

        }
        final String memberPropertyFilterMDX = continueOn
            ? MemberPropertyFilter.getMDXExpression(dataSelection, filterExpStr,
                  (DataItemMemberPropertiesFilter) step, propertyDataType, dataItem, listOfLevels)
            : null;

        if (memberPropertyFilterMDX != null) {
          final String completedExpression =
              completeStepMDX(memberPropertyFilterMDX, stepActionType, sf, currentExpression);
          MDXExpression.append(completedExpression);
          if (applySeparator) {
            for (int i = 0; i < paren; i++) {
              MDXExpression.append(")");
            }
            for (int i = 0; i < sep; i++) {
              MDXExpression.append("}");
            }
          }
        } else {
          // Failed lookups or a null generator result keep the running expression, whereas the
          // other item-level branches return an empty string on a null result.
          MDXExpression.append(currentExpression);
        }
        currentExpression = MDXExpression.toString();
        return currentExpression;
      } else if (step instanceof DataItemRankFilter) {
        final StringBuilder rankExp = new StringBuilder();
        // Adjacent rank filters joined by OR put " ," ahead of the running expression passed to
        // the generator. After any other kind of step, negation forces EXCEPT and OR forces UNION,
        // while AND leaves the step's own type.
        if (_compoundStep != null && _previousStepInCompoundStep != null) {
          if (_previousStepInCompoundStep instanceof DataItemRankFilter) {
            if (_condition.equals("OR")) {
              rankExp.append(" ,");
            }
          } else {
            if (_isNegate) {
              stepActionType = 4;
            } else if (_condition.equals("OR")) {
              stepActionType = 7;
            }
          }
        }
        rankExp.append(currentExpression);
        final String rankExprStr = rankExp.toString();

        _rankFilterMDX =
            RankFilter.getMDXExpression(rankExprStr, (DataItemRankFilter) step, _olapValues);

        if (_rankFilterMDX != null) {
          final String completedExpression =
              completeStepMDX(_rankFilterMDX, stepActionType, sf, currentExpression);
          MDXExpression.append(completedExpression);
        }
        currentExpression = MDXExpression.toString();
        return currentExpression;
      } else if (step instanceof DataItemMemberFilter) {
        // Same action-type override as for the time filters.
        if (_compoundStep != null && _previousStepInCompoundStep != null) {
          if (_isNegate) {
            stepActionType = 4;
          } else if (_condition.equals("OR")) {
            stepActionType = 7;
          } else if (_condition.equals("AND")) {
            stepActionType = 5;
          }
        }
        _isMemberFilterOn = true;
        // The member list is built from the initial set, not the running one, so the running set
        // enters only through completeStepMDX. With action 5, running set C and generator output
        // M, the result is "{ INTERSECT(C, { M} )} ".
        _memberFilterMDX =
            MemberFilter.getMDXExpression(dataSelection, initialExpression,
                                          (DataItemMemberFilter) step);
        if (_memberFilterMDX != null) {
          StringBuilder temp = new StringBuilder();
          temp.append("{ ").append(_memberFilterMDX).append("} ");
          final String expressionString =
              completeStepMDX(temp.toString(), stepActionType, sf, currentExpression);
          temp = null;
          MDXExpression.append("{ ").append(expressionString).append("} ");

        }

        currentExpression = MDXExpression.toString();
        return currentExpression;
      } else if (step instanceof DataItemNavigationFilter) {
        // The navigation generator works on the running expression, and its result is first
        // combined by the step's own action type.
        _navigationFilterMDX =
            NavigationFilter.getMDXExpression(currentExpression, (DataItemNavigationFilter) step,
                                              dataSelection, dataItem);
        if (_navigationFilterMDX != null) {
          final String expression =
              completeStepMDX(_navigationFilterMDX, stepActionType, sf, currentExpression);
          // After the first step of a compound step, the combined result is wrapped again with the
          // running set: negation picks EXCEPT, otherwise OR picks UNION and AND picks INTERSECT.
          // The operands and closing ")}" are written only when the condition is AND or OR, giving
          // for example "{ UNION(C, E)}".
          if (_compoundStep != null) {
            if (_previousStepInCompoundStep != null) {
              if (_isNegate) {
                MDXExpression.append("{ EXCEPT(");
              } else if (_condition.equals("OR")) {
                MDXExpression.append("{ UNION(");
              } else if (_condition.equals("AND")) {
                MDXExpression.append("{ INTERSECT(");
              }
              if (_condition.equals("AND") || _condition.equals("OR")) {
                MDXExpression.append(currentExpression).append(", ").append(expression);
                applySeparator = true;
                paren++;
                sep++;

              }

              for (int i = 0; i < paren; i++) {
                MDXExpression.append(")");
              }
              for (int i = 0; i < sep; i++) {
                MDXExpression.append("}");
              }
            } else {
              MDXExpression.append(expression);
            }
          } else {
            MDXExpression.append(expression);
          }
        }
        currentExpression = MDXExpression.toString();
        return currentExpression;
      }
    } else {
      // Drill step: the navigation name goes through IOMServerUtils.translateOLAPMembers with the
      // step's locale before it is recorded, and a MetadataException while reading the translated
      // text becomes a GenerationException.
      final String drillMemberName =
          ((DataItemNavigationFilter) step).getNavigationName();
      ExpressionInterface transMember = new StringExpression();
      ((StringExpression)transMember).setText(drillMemberName);
      ((StringExpression)transMember).setExpressionType(3);
      final StringExpression translated =
          translate(dataSelection, (StringExpression) transMember, ((DataItemNavigationFilter) step).getMemberLocale());
      String memberDrillDownName = null;
      try {
          memberDrillDownName = translated.getText();
      } catch (MetadataException e) {
          GenerationException ge = new GenerationException(e,e.getLocalizedMessage());
          throw ge;
      }
      // Navigation type 4 adds the member to the pending drill set and any other type removes it,
      // so a later step can cancel an earlier drill on the same member.
      if (((DataItemNavigationFilter) step).getNavigationFilterType() == 4) {
          _drillMemberList.put(memberDrillDownName, null);
      } else {
          _drillMemberList.remove(memberDrillDownName);
      }
    }
    // Shared tail, reached only by drill steps and by steps that match none of the item-level
    // filter types, such as the query-level filters.
    final BusinessQuery businessQuery = dataSelection;

    final BusinessQueryActionType sortDirection = businessQuery.getSortDirection(_role);
    // Rank and tuple query filters are only collected here; the role path applies them after its
    // loop, and the compound and data-item paths never call the methods that apply them.
    if (step instanceof BusinessQueryRankFilter) {
      //Save this step to process later at the end of processing all of the steps within the query
      _listOfBQRankFilters.add(step);
    } else if (step instanceof BusinessQueryDataBasedFilter) {
      //If this step is a data based filter process it right now
      final String businessQueryDataBasedFilterMDX =
          BusinessQueryFilterDataBased.getMDXExpression(dataSelection, _specialDataBaseFilterCondition, 
                                                        _axisDefinition, currentExpression,
                                                        (BusinessQueryDataBasedFilter) step, _olapValues);

      // A null result leaves the running expression as it was.
      if (businessQueryDataBasedFilterMDX != null) {
          currentExpression = businessQueryDataBasedFilterMDX;
      }
    } else if (step instanceof BusinessQueryTupleFilter) {
      //Save this step to process later at the end of processing all of the steps within the query
      _listOfBQTupleFilters.add(step);
    }

    try {
        // A query data-based or rank filter under a query sort flags multi-sort as soon as one
        // result item on this role carries its own sort, and that flag later suppresses the rank
        // ORDER wrapping.
        if ((step instanceof BusinessQueryDataBasedFilter 
             || step instanceof BusinessQueryRankFilter)
            && sortDirection != BusinessQueryActionType.SORT_NONE) {
            Iterator iterator = dataSelection.getResultItems().iterator();
            while (iterator.hasNext()) {
                DataItem resultItem =  (DataItem)iterator.next();
                Role role = dataSelection.getResultItemRole(resultItem);
                if (role.equals(_role)) {
                    DataItemActionType dataSortDir = resultItem.getSortDirection();
                    if (dataSortDir != DataItemActionType.SORT_NONE) {
                        _isMultiSortWithQueryFilter = true;
                        break;
                    }
                }
            }
        }
    } catch(MetadataException ex) {
        // The failure is logged together with the running expression and rethrown as a
        // GenerationException, which aborts the whole generation.
        if (_logger.isEnabled(Level.ERROR)) {
            final Object[] msgArgs = new Object[] {
                    currentExpression, 
                    ex.getLocalizedMessage(),
                    IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt")
                    };
            ArrayMessageFormatter messageFormatter = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
            _logger.error(messageFormatter, ex);
        }
        GenerationException ge = new GenerationException(ex);
        throw ge;
    }

    // Drill steps reach this point with the running expression unchanged, because their drill is
    // applied later.
    _logger.info(currentExpression);
    return currentExpression;
   }
  
  /**
   * Turns a rank qualifier into MDX text: a StringExpression gives its text, any other
   * ExpressionInterface is built by MDXGenerationUtil, and anything else gives an empty string.
   * The StringExpression test must come first because StringExpression is itself an
   * ExpressionInterface.
   */
  private static String buildByRankSortField(Object measureObject, OLAPValues olapValues) throws GenerationException {
    String measure = "";
    if (measureObject instanceof StringExpression) 
    { 
        try {
            measure = ((StringExpression)measureObject).getText();
        } catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getLocalizedMessage(), e);
            }
            GenerationException ge = new GenerationException((MessageFormatter)null, e);
            throw ge;
        }
    } 
    else if (measureObject instanceof ExpressionInterface) 
    { 
        ExpressionInterface measureExpression = (ExpressionInterface)measureObject;
        measure = MDXGenerationUtil.buildCoreExpression(measureExpression, olapValues);
    }
    return measure;
  }
  
  /**
   * Translates one member name through the batch translator and returns the first result, or the
   * original expression when the translator returns an empty list.
   */
  private static StringExpression translate(final DataSelection dataSelection, final StringExpression memberName, final Locale locale) {
   final List<StringExpression> memberList = new ArrayList<>();
   memberList.add(memberName);
   List<StringExpression> tranMembers = IOMServerUtils.translateOLAPMembers(dataSelection, memberList, locale);
   if (!tranMembers.isEmpty()) {
       final StringExpression newMemberName = tranMembers.get(0);
       return newMemberName;
   } else {
       return memberName;
   }
  }
  	
  /**
   * Runs a compound step's steps in their stored order, keeping the neighbour and condition fields
   * current for processStep, and returns the final running expression without applying the
   * deferred query filters.
   */
  private String processSteps(final DataSelection dataSelection,
                             final CompoundStep step,
                             final String initialExpression) 
    throws GenerationException    {

    final StringBuilder MDXExpression = new StringBuilder();
    String currentExpression = initialExpression;
    final List conditionsOfSteps = step.getStepsConditions();

    // An empty compound step leaves the expression unchanged.
    if (_stepsBeingProcessed.size() == 0) {
      return currentExpression;
    }

    //to access the Elements in the List of Steps the index value should be one less than the number
    // of Steps
    _endOfSteps--;

    //to access the Elements in the List of condidtions the index value should be one less than the
    // number of conditions
    int numberOfConditions = conditionsOfSteps.size();
    numberOfConditions--;
    // processStep reads this flag for every step of this run.
    _isNegate = step.isNegated();

    // The steps are copied in reverse and then read from the highest index down, so the net order
    // is the stored order: for steps [A, B, C] the copy is [C, B, A], and indexes 2, 1, 0 give A,
    // B, C.
    final List reversedCompoundSteps = new ArrayList<>();
    final List reversedConditionOfSteps = new ArrayList<>();
    //reverse the order of these steps for processing. The processing of the steps needs to
    //start with the last one to the first one.
    for (int stepNumber = _endOfSteps; stepNumber > -1; stepNumber--) {
      final StepInterface stepInCompoundStep =
          _stepsBeingProcessed.get(stepNumber);
      reversedCompoundSteps.add(stepInCompoundStep);
    }

    // Conditions are reversed the same way and read from the highest index down, so condition i is
    // the one in force while step i + 1 is processed.
    for (int stepNumber = numberOfConditions; stepNumber > -1; stepNumber--) {
      final String conditionInCompoundStep = (String) conditionsOfSteps.get(stepNumber);
      reversedConditionOfSteps.add(conditionInCompoundStep);
    }

    //process all of the steps in the Compound Step in sequence
    for (int stepNumber = _endOfSteps; stepNumber > -1; stepNumber--) {
      //get the next step in the compound step
      final StepInterface stepInCompoundStep = (StepInterface) reversedCompoundSteps.get(stepNumber);


      //check to see if this is not the last step in the Compound Step
      //reminder. We are working in reverse order here.
      int nextNumber = stepNumber;
      // Index nextNumber in the reversed list holds the step that follows this one in stored
      // order, for example index 1 gives B while A is processed; the last step gets null.
      if (--nextNumber > -1) {
        //yes this is not the last step in Compound Step,
        //so get the next step in the Compound Step
        _nextStepInCompoundStep = (StepInterface) reversedCompoundSteps.get(nextNumber);
      } else {
        //no this is the last step in Compound Step
        _nextStepInCompoundStep = null;
      }

      // initialExpression is passed unchanged to every step, letting member and data-based filters
      // restart from the set that the compound step began with.
      currentExpression =
          processStep(dataSelection, stepInCompoundStep, currentExpression, initialExpression, null);
      // Set after the step runs, so the next iteration sees this step as its predecessor and the
      // condition set below as the one joining them. For conditions [c0, c1], step B runs with c0
      // and step C with c1.
      _previousStepInCompoundStep = stepInCompoundStep;


      // Once the conditions run out, _condition keeps its last value.
      if (numberOfConditions > -1) {
        _condition = (String) reversedConditionOfSteps.get(numberOfConditions);
      }


      numberOfConditions--;

    }

    MDXExpression.append(currentExpression);
    currentExpression = MDXExpression.toString();
    _logger.info(currentExpression);
    return currentExpression;
   }

  /**
   * Applies the first _endOfSteps steps of the data item in order and passes the item along; no
   * neighbour state or condition is set, and _compoundStep is null, so the compound-only combining
   * in processStep does not apply.
   */
  private String processSteps(final DataSelection dataSelection,
                              final DataItem dataItem,
                              final String initialExpression) 
    throws GenerationException 
   {
    String currentExpression = initialExpression;
    for (int stepNumber = 0; stepNumber < _endOfSteps; stepNumber++) {
      final StepInterface step = dataItem.getStep(stepNumber);
      currentExpression =
          processStep(dataSelection, step, currentExpression, initialExpression, dataItem);
      _logger.info(currentExpression);
    }
    return currentExpression;
   }

  /**
   * Builds the expression for one tuple filter on this role; a null result is logged as an error
   * but still returned, and the caller adds it to the merge list as it is.
   */
  private String processQueryTupleFilters(final BusinessQueryTupleFilter step, final DataSelection dataSelection)
        throws GenerationException {
            
    final String returnExpression = BusinessQueryFilterTuple.createSingleBusinessQueryFilterTupleExpression(dataSelection, _role, step, _olapValues);
    MDXGenerationUtil.applyDebugStatement("Create a single BusinessQueryFilterTupleExpression " + returnExpression, getClass());

    if (returnExpression != null) {
        MDXGenerationUtil.applyDebugStatement("BusinessQueryTupleFilter: " + returnExpression, getClass());
    } else if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(IQDataServicesResourceBundle.getStringResource("BusinessQueryFilterTupleNoTupleNoMeasure.txt"));
    }
    return returnExpression;
  }

  /**
   * Applies only the last collected query rank filter. Then, unless multi-sort was flagged or the
   * query sorts this role, it reorders the result: ORDER by the rank qualifiers with BASC when
   * neither role requests totals, otherwise HIERARCHIZE. Nothing changes when no rank filter was
   * collected.
   */
  private String processRankFilter(final String initialExpression,
                                         final BusinessQuery model) 
    throws GenerationException 
   {
    String currentExpression = initialExpression;
    if (!_listOfBQRankFilters.isEmpty()) {
      final Object step = _listOfBQRankFilters.get(_listOfBQRankFilters.size() - 1);
      if (step instanceof BusinessQueryRankFilter) {
        final String businessQueryRankFilterMDX =
            BusinessQueryFilterRank.getMDXExpression(currentExpression,
                                                     (BusinessQueryRankFilter) step,
                                                     _olapValues, _measureBeingRankedMDXVar);
        if (businessQueryRankFilterMDX != null) {
          currentExpression = businessQueryRankFilterMDX;
        }
      }
      final BusinessQueryActionType sortDirection = model.getSortDirection(_role);
      if (!_isMultiSortWithQueryFilter && sortDirection == BusinessQueryActionType.SORT_NONE) {
        StringBuilder overLay = new StringBuilder();
        String bQFilterMDX = "";
        // If either role requests ALLTOTAL or SUBTOTAL, HIERARCHIZE is chosen instead of ORDER.
        if (!(model.getTotalType(Role.COLUMN).equalsIgnoreCase(BusinessQuery.ALLTOTAL)
                || model.getTotalType(Role.COLUMN).equalsIgnoreCase(BusinessQuery.SUBTOTAL)) 
            && !(model.getTotalType(Role.ROW).equalsIgnoreCase(BusinessQuery.ALLTOTAL)
                   || model.getTotalType(Role.ROW).equalsIgnoreCase(BusinessQuery.SUBTOTAL)))
         {
          overLay.append("ORDER(").append(currentExpression).append(",");
          // The default sort key is the current member of the measure caption, used when there are
          // no qualifiers.
          String measure = _olapValues.getMeasureCaption() + ".CURRENTMEMBER";
          List<Object> listOfMeas = ((BusinessQueryRankFilter) step).getRankQualifiers();
          
          if (listOfMeas != null) {
            if (listOfMeas.size() > 0) {
                if (listOfMeas.size() > 1) {
                    overLay.append("(");
                }
                int count = 1;
                // An empty qualifier text keeps the previous key, so an empty first qualifier
                // repeats the default. Two qualifiers m1 and m2 give ORDER(S,(m1,m2), BASC), and
                // one gives ORDER(S,m1, BASC).
                for (Object measureObject: listOfMeas) {
                    String measureText = buildByRankSortField(measureObject, _olapValues);
                    if (measureText.length() > 0)
                      measure = measureText;
                    overLay.append(measure);
                    if (count < listOfMeas.size()) {
                        overLay.append(",");
                    }
                    count++;
                }
            } else {
              overLay.append(measure);
            }
          } else {
            overLay.append(measure);
          }
          if (listOfMeas != null && listOfMeas.size() > 1) {
            overLay.append(")");
          }
            
          overLay.append(", BASC)");
        } else {
          overLay.append("HIERARCHIZE(").append(currentExpression).append(")");
          
        }
        bQFilterMDX = overLay.toString();
        currentExpression = bQFilterMDX;
      }
    }
    return currentExpression;
   }

  /**
   * Combines all collected tuple filters in one pass. Each filter gets its own expression, and the
   * running set gets parents added by BusinessQueryTotal and is wrapped in braces. The merge
   * helper then joins that set with every tuple expression using the measure settings. Both lists
   * are cleared afterwards, and with no tuple filters the expression is returned unchanged.
   */
  private String processTupleFilter(final String initialExpression,
                                         final DataSelection dataSelection) 
    throws GenerationException 
   {
    String currentExpression = initialExpression;
    final List listOfTupleExpression = new ArrayList<>();
    
    _listOfTupleFiltersCombined.clear();
    currentExpression = initialExpression;

    if (!_listOfBQTupleFilters.isEmpty()) {
      final Iterator iterator = _listOfBQTupleFilters.iterator();
      MDXGenerationUtil.applyDebugStatement("Processing business query tuple by gathering  each one up and merge into one MDX string.", getClass());
      while (iterator.hasNext()) {
        final BusinessQueryTupleFilter step = (BusinessQueryTupleFilter) iterator.next();
        //the singleProcessCrossjoin will either be null or a java.lang.String
        final String singleProcessCrossjoin = processQueryTupleFilters(step, dataSelection);
        // Null entries are kept as well, so the list has one entry per collected filter.
        listOfTupleExpression.add(singleProcessCrossjoin);
      }


      final BusinessQueryTotal totalObject = new BusinessQueryTotal(dataSelection, _role);
      currentExpression = "{ " + totalObject.generateAddParents(currentExpression, false) + "}";

      currentExpression =
          BusinessQueryFilterTuple.mergeEachTupleExceptExpression(currentExpression,
                                                                  listOfTupleExpression,
                                                                  _measureInQuery,
                                                                  _isMeasureOnBottom);
      
      _listOfBQTupleFilters.clear();
      _listOfTupleFiltersCombined.clear();

      MDXGenerationUtil.applyDebugStatement("Merging all single tuple filter expression into a UNION/EXCEPT command", getClass());
    }
    return currentExpression;
   }

  //process a Data Slection with no compound Steps

  private String processSteps(final DataSelection dataSelection,
                             final String initialExpression) 
    throws GenerationException 
   {
    // Role path: each step comes from the selection for this role, then the deferred tuple filters
    // are merged and the deferred rank filter is applied last, so ranking sees the tuple-filtered
    // set.
    String currentExpression = initialExpression;

    for (int stepNumber = 0; stepNumber < _endOfSteps; stepNumber++) {
      final StepInterface step = dataSelection.getStep(stepNumber, _role);
      currentExpression =
          processStep(dataSelection, step, currentExpression, initialExpression, null);
      MDXGenerationUtil.applyDebugStatement(currentExpression, getClass());
    }
    currentExpression = processTupleFilter(currentExpression, dataSelection);
    //processRankFilter should be the last filter
    currentExpression = processRankFilter(currentExpression, dataSelection);
    return currentExpression;
   }


  /**
   * Must be called before generateMDX when the steps need OLAP lookups; processStep passes the
   * same context on to nested managers.
   */
  public void setOLAPValue(final OLAPValues olapValues) 
   {
    _olapValues = olapValues;
   }
   
 }
