package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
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
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Module that constructs MDX statements
 * <ul>
 * <li>Compound steps processing
 * <li>All kind of steps
 * </ul>
 * 
 * Input: Steps and the previous expression
 * Output: New Expression
 * 
 * Initial processing to be done:
 * 
 * StepsArrayList converted to an internal list processed from last to first (see code);
 * 
 * ConditionsArrayList converted to an internal list processed from last to first (see code):
 * 
 * Cumulative processing in between MDX steps
 * 
 */
@Deprecated
public class StepManager
{

  // The data item containing the step to be processed
  private DataItem _dataItem;
  // The top of the stack index (points at the steps to be processed)
  private int _endOfSteps;
  // Accumulates the members to drill down recursively
  private Map _drillMemberList = null;
  // Compound step being processed, if any
  private CompoundStep _compoundStep;

  // Steps being processed (created from dataItem or created from a compoundStep)
  private java.util.List _stepsBeingProcessed;

  // Holds the AND / OR condition of the compound step
  private String _condition = null;

  /**
   * Neighbours of the step being processed in a compound step, in original order; null at either
   * end.
   */
  private StepInterface _previousStepInCompoundStep = null;
  private StepInterface _nextStepInCompoundStep = null;

  // Used for Business Query Filter
  private String _dataBasedFilterMDX = null;
  private String _memberPropertyFilterMDX = null;
  private String _rankFilterMDX = null;
  private String _memberFilterMDX = null;
  private String _navigationFilterMDX = null;
  /**
   * Set only when processing a compound step, from that step's negation flag.
   */
  private boolean _isNegate = false;

  private Role _role = null;
  

  // Used for the property lookup
  private String _cubeName = null;
  private String _dim = null;
  private MetadataInterface _metaI = null;
  private Hierarchy _hierarchy = null;

  /**
   * Once true, it stays true for this manager; see the end of processStep.
   */
  private boolean _isMultiSortWithQueryFilter = false;
  
  /** Logger for this class. */
  private static final Logger _logger =
    LogManager.getLogger(StepManager.class);

  /**
   * StepManager The Step manager is STACK Based.
   */

  public StepManager(DataItem dataItem)
  {
    this._dataItem = dataItem;
    this._compoundStep = null;
    this._stepsBeingProcessed = dataItem.getSteps();
    // Until the compound path decrements it, _endOfSteps is a count of steps to process, not an
    // index.
    this._endOfSteps = _stepsBeingProcessed.size();
  }

  /**
   * Constructor with an associated BusinessQuery
   * @param ds BusinessQuery holding the steps for the role
   * @param role Role of the DataItem we are constructing the MDX for
   */
  public StepManager(DataSelection ds, Role role)
  {
    this._role = role;
    // A role-only manager processes the selection's steps for that role and never reads data item
    // info.
    this._stepsBeingProcessed = ds.getSteps(role);
    this._endOfSteps = _stepsBeingProcessed.size();
  }

  /**
   * Constructor with an associated Data Item and number of steps to process
   *
   */
  public StepManager(DataItem dataItem, int stepNumber)
  {
    this._dataItem = dataItem;
    this._compoundStep = null;
    // _stepsBeingProcessed stays null, since this path reads steps from the data item. stepNumber
    // must not exceed the data item's step count.
    this._endOfSteps = stepNumber;
  }

  /**
   * Constructor with an associated Compound Step
   *
   */
  public StepManager(CompoundStep compoundStep)
  {
    this._dataItem = null;
    this._compoundStep = compoundStep;
    this._stepsBeingProcessed = compoundStep.getSteps();
    this._endOfSteps = _stepsBeingProcessed.size();
  }

  /**
   * Constructor with an associated Compound Step and number of steps to process
   *
   */
  public StepManager(CompoundStep compoundStep, int stepNumber)
  {
    this._dataItem = null;
    this._compoundStep = compoundStep;
    this._stepsBeingProcessed = compoundStep.getSteps();
    // stepNumber must not exceed the list size, since the list is indexed directly up to
    // stepNumber - 1.
    this._endOfSteps = stepNumber;
  }

  public boolean isMultiSortWithQueryFilter() {
    return this._isMultiSortWithQueryFilter;
  }

  /**
   * generateMDX It's job is to set-up the steps to be processed and
   * to pass on the MDX expression to be modified
   *
   * @param dataSelection
   *          Business Query the data item being processed may belong to. The data selection could be null if we are dealing
   *          with a compound step.
   * @param currentExpression
   *          MDX expression that was originally derived from the DataItem
   * @return String - the MDX expression with the steps added (if any) - this expression could be the same as the current
   *         expression passed in the call if there are no steps defined
   * @throws GenerationException
   */
  public String generateMDX(DataSelection dataSelection,
                            String currentExpression) throws GenerationException
  {
    String stepExpression = null;
    // A fresh map on every call; a nested compound step gets its own manager and map.
    _drillMemberList = new HashMap();

    // process the selected Business Query type
    if(this._dataItem == null && this._compoundStep != null)
    {               
      stepExpression = this.processSteps(dataSelection, this._compoundStep, currentExpression);

    }
    else if(this._dataItem == null && this._role != null)
    {               
      stepExpression = this.processSteps(dataSelection, currentExpression);
    }
    else
    {
      stepExpression = this.processSteps(dataSelection, this._dataItem,
                                         currentExpression);
    }
    // Drill members still pending after the last step wrap the final expression once.
    if( !_drillMemberList.isEmpty() )
    {
      String finalizeSteps = processRecursiveMDX(stepExpression);
      return finalizeSteps;
    }
    return stepExpression;
  }

  /**
   * processRecursiveMDX Wraps the expression so that the members held in
   * _drillMemberList are drilled down recursively.
   */
  private String processRecursiveMDX(String currentExpression)
  {
    // Shape for members [A] and [B]: EXCEPT(DRILLDOWNMEMBER(expr, {[A], [B]}, RECURSIVE), {[A],
    // [B]}). The descendants are added and the drilled members themselves are then removed. Member
    // order follows HashMap key order, which is unspecified. _drillMemberList must not be empty:
    // with no members the setLength below would get -1 and throw.
    StringBuffer tempExpression = new StringBuffer();
    // EXCEPT
    tempExpression = new StringBuffer("EXCEPT(DRILLDOWNMEMBER(");
    // <current expression>
    tempExpression.append(currentExpression).append(", ");
    // <expanded member>
    Set expandedMembers = _drillMemberList.keySet();
    Iterator iterator = expandedMembers.iterator();

    StringBuffer drillMemberExpression = new StringBuffer("{");
    while(iterator.hasNext())
    {
      String checkLab = iterator.next().toString();
      // replace quote, use it here, because can have problem with quote
      checkLab = replaceQuote(checkLab);
      drillMemberExpression.append(checkLab).append(", ");
    }
    // replace last ',' by a '}'
    drillMemberExpression.setLength(drillMemberExpression.length() - 2);
    drillMemberExpression.append("}");
    tempExpression.append(drillMemberExpression).append(
        ", RECURSIVE), ").append(drillMemberExpression).append(")");
    return tempExpression.toString();
  }

  /**
   * This is handling steps when the setup is on a simple dataItem (i.e. not compound step) Hence, special code will be used
   * when dealing with a compoundStep.
   *
   */
  private String processSteps(DataSelection dataSelection, DataItem dataItem,
                              String initialExpression) throws GenerationException
  {

    StepInterface step;
    String currentExpression = initialExpression;

    // Must run before the loop, because member property steps need _hierarchy, _cubeName and _dim.
    getDataItemInfo(dataItem);

    // Steps run from 0 to _endOfSteps - 1, each taking the previous step's result.
    // initialExpression is passed along so a failing step can fall back to it.
    for(int stepNumber = 0; stepNumber < this._endOfSteps; stepNumber++)
    {
      step = dataItem.getStep(stepNumber);
      currentExpression = processStep(dataSelection, step,
                                          currentExpression,
                                          initialExpression, dataItem);
    }

    return currentExpression;
  }


  /**
   * This is handling steps when the setup is on a dataSelection.
   *
   */
  private String processSteps(DataSelection dataSelection,
                              String initialExpression) throws GenerationException
  {

    StepInterface step;
    String currentExpression = initialExpression;

    for(int stepNumber = 0; stepNumber < this._endOfSteps; stepNumber++)
    {
      step = dataSelection.getStep(stepNumber, _role);
      currentExpression = processStep(dataSelection, step,
                                          currentExpression,
                                          initialExpression, null);
    }

    return currentExpression;
  }


  /**
   * This gets all the information for a dataItem
   */
  private void getDataItemInfo(DataItem dataItem)
  {
    // Get associated hierarchy
    ExpressionInterface expression = dataItem.getExpression();
    // Only a Hierarchy or an OLAP resource-aware string expression sets _hierarchy. For anything
    // else, such as a measure, _hierarchy, _cubeName and _dim stay null.
    if(expression instanceof Hierarchy)
    {
      _hierarchy = (Hierarchy) expression;
    }
    else if(expression instanceof OLAPResourceAwareStringExpression)
    {
      OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression) expression;
      _hierarchy = olapRASE.getHierarchy();
    }

    if(_hierarchy != null)
    {
      // Get hierachy levels
      List levels = null;
      try
      {
        levels = _hierarchy.getLevels();
        // A hierarchy without levels leaves _cubeName and _dim null, so member property steps
        // later fall back to the initial expression.
        if(levels == null)
        {
          if(_logger.isEnabled(Level.ERROR)){
          Object[] msgArgs2 = {dataItem.toString(), expression.toString(),
                               IQDataServicesResourceBundle.getStringResource("MDXGenerationNoLevels.txt")};
          ArrayMessageFormatter msF = new ArrayMessageFormatter(
              ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
          _logger.error(msF.toString());
          }
          return;
        }
        if(levels.size() == 0)
        {
          if(_logger.isEnabled(Level.ERROR)){
          Object[] msgArgs2 = {dataItem.toString(), expression.toString(),
                               IQDataServicesResourceBundle.getStringResource("MDXGenerationNoLevels.txt")};
          ArrayMessageFormatter msF = new ArrayMessageFormatter(
              ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
          _logger.error(msF.toString());
          }
          return;
        }

        // check if first level is an AllLevel
        com.ralnoro.iquery.metadata.physical.Level topLevel =
            (com.ralnoro.iquery.metadata.physical.Level) levels.get(0);
        // The All level is skipped and the dimension is taken from the next level. A hierarchy
        // with only an All level is treated like one with no levels.
        if(topLevel instanceof AllLevel)
        {
          // might have where there is only an AllLevel
          if(levels.size() == 1)
          {
            if(_logger.isEnabled(Level.ERROR)){
            Object[] msgArgs2 = {dataItem.toString(), expression.toString(),
                                 IQDataServicesResourceBundle.getStringResource("MDXGenerationNoLevels.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(
                ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
            _logger.error(msF.toString());
            }
            return;
          }
          // Take next level down if it exists and set it as the base of the dim
          topLevel = (com.ralnoro.iquery.metadata.physical.Level) levels.get(1);
        }

        // get the dimension
        Dimension dim = topLevel.getOwningDimension();
        if(dim != null)
        {
          Cube owningCube = dim.getOwningCube();

          // The cube is not attached to the dimension so we have to get it from
          // elsewhere
          if(owningCube != null)
          {
            _cubeName = owningCube.getCubeName();
          }
          else
          {
            // Used when the dimension has no owning cube: the cube then comes from the business
            // model's connection info.
            _cubeName = OLAPConnectionInfoUtil.getCube(dataItem.getBusinessModel()).getCubeName();
          }

          _dim = dim.getDimensionName();
        }
      } // try
      catch(MetadataException e)
      {
        // Failures are only logged. Fields read before the failure stay set and the rest stay
        // null.
        if(_logger.isEnabled(Level.ERROR)){
        Object[] msgArgs2 = {dataItem.toString(), expression.toString(),
                             e.getLocalizedMessage(),
                             IQDataServicesResourceBundle.getStringResource(
                             "MDXGenerationHierLevelsException.txt")};
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
            LISTSTYLE_ONEPERLINE, msgArgs2);
        _logger.error(msF.toString());
        }
        return;
      }
      catch(GenerationException e)
      {
        if(_logger.isEnabled(Level.ERROR)){
        Object[] msgArgs2 = {dataItem.toString(), expression.toString(),
                             e.getLocalizedMessage(),
                             IQDataServicesResourceBundle.getStringResource(
                             "MDXGenerationHierLevelsException.txt")};
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
            LISTSTYLE_ONEPERLINE, msgArgs2);
        _logger.error(msF.toString());
        }
        return;
      }
    } // if hierarchy not null

    // it might not be a hierarchy but a measure

  } //getDataItemInfo

  /**
   * This is handling the steps of a compoundStep. A compound step is
   * constructed from its own steps (internal arrays) and its set of conditions that are to be processed.
   *
   */
  private String processSteps(DataSelection dataSelection, CompoundStep step,
                              String initialExpression) throws GenerationException
  {
    StringBuffer MDXExpression = new StringBuffer();
    String currentExpression = initialExpression;

    // get conditions and number of conditions and steps
    java.util.List conditionsOfSteps = step.getStepsConditions();

    // get number of steps to process based on number of conditions and conditions
    if(_stepsBeingProcessed.size() == 0)
    {
      return currentExpression; // return what was passed in
    }
    // From here on _endOfSteps is the last index; 3 steps give 2. The decrement stays in the
    // field, so a second generateMDX call on the same manager would process one step fewer.
    _endOfSteps--; // Reduce value by 1 because the array index starts at zero
    int numberOfConditions = conditionsOfSteps.size();
    numberOfConditions--;

    // Get the negation from the isNegation from the step
    _isNegate = step.isNegated();

    StepInterface stepInCompoundStep;
    String conditionInCompoundStep;

    // Compound steps will be processed in reverse order so generate the
    // reversed list of steps
    java.util.List reversedCompoundSteps = new java.util.ArrayList();

    java.util.List reversedConditionOfSteps = new java.util.ArrayList();

    // Together with the two reversals, the steps end up processed in their original order. For [A,
    // B, C] the reversed list is [C, B, A], and walking it by indices 2, 1, 0 yields A, B, C.
    for(int stepNumber = _endOfSteps; stepNumber > -1; stepNumber--)
    {
      stepInCompoundStep = (StepInterface) _stepsBeingProcessed.get(
          stepNumber);
      reversedCompoundSteps.add(stepInCompoundStep);
    }

    for(int stepNumber = numberOfConditions; stepNumber > -1;
        stepNumber--)
    {
      conditionInCompoundStep = (String) conditionsOfSteps.get(
          stepNumber);
      reversedConditionOfSteps.add(conditionInCompoundStep);
    }

    // Step through all of the steps being processed
    // cumulating MDX
    // steps in the array list are in reverse order since most recent steps are
    // at the end
    for(int stepNumber = _endOfSteps; stepNumber > -1; stepNumber--)
    {
      stepInCompoundStep = (StepInterface) reversedCompoundSteps.get(
          stepNumber);

      int nextNumber = stepNumber;
      // In the reversed list, index minus one is the following step in original order. It is null
      // for the last step, which the data-based and member-property branches read as the end of a
      // run.
      if(--nextNumber > -1)
      {
        _nextStepInCompoundStep = (StepInterface) reversedCompoundSteps.
            get(nextNumber);

      }
      else
      {
        _nextStepInCompoundStep = null;
      }
      // all steps being processed based on knowing that they are part of a
      // step...
      currentExpression = processStep(dataSelection, stepInCompoundStep,
                                      currentExpression, initialExpression,
                                      null);
      // Set only after the step is processed, so during step k it holds step k - 1 and is null for
      // the first step. That null keeps the first step of a compound on its own action type in
      // every branch.
      _previousStepInCompoundStep = stepInCompoundStep;

      // At the end there may not be the same number of conditions...
      // Hence, a check on the number of conditions first.
      if(numberOfConditions > -1)
      {
        // Conditions are processed in reverse order hence we
        // decrement instead of increment
        _condition = (String) reversedConditionOfSteps.get(numberOfConditions);
      }
      numberOfConditions--;

    }

    MDXExpression.append(currentExpression);
    currentExpression = MDXExpression.toString();

    return currentExpression;
  }

  /**
   * Doubles every single quote, then collapses four quotes back to two so a quote that was already
   * doubled stays doubled. "it's" becomes "it''s", and "it''s" stays "it''s". This lets an
   * expression pass through here more than once during one build.
   */
  private static String replaceQuote(String checkLabel)
  {
    // if the label contains a ' character, we need to double the characters
    String checkLab = checkLabel;
    int quotePosition = checkLab.indexOf("'");
    if(quotePosition > -1)
    {
      String checkLabel2 = checkLab.replaceAll("'", "''");
      // undo the doubling where the quote was already doubled
      checkLabel = checkLabel2.replaceAll("''''", "''");
      return checkLabel;
    }
    return checkLabel;

  }

  /**
   * Processes a single step, either a step of a data item or a step of a compound step.
   */
  private String processStep(DataSelection dataSelection, StepInterface step,
                                 String currentExpression,
                                 String initialExpression, DataItem dataItem)
  {
    int paren = 0;
    int sep = 0;

    StringBuffer MDXExpression = new StringBuffer();
    // if a compound step we examine each item inside
    if(step instanceof CompoundStep)
    {
      CompoundStep cStep = (CompoundStep) step;
      StepManager sm = new StepManager(cStep);
      String compoundExpression = null;
      try
      {
        compoundExpression = sm.generateMDX(dataSelection,
                                                currentExpression);
        return compoundExpression;
      }
      catch(GenerationException e)
      {
        if(_logger.isEnabled(Level.ERROR)){
        Object[] msgArgs2 = {dataItem.toString(), currentExpression,
                             e.getLocalizedMessage(),
                             IQDataServicesResourceBundle.getStringResource(
                             "StepManagerCantCreateCompound.txt")};
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
            LISTSTYLE_ONEPERLINE, msgArgs2);
        _logger.error(msF.toString());
        }
        return initialExpression;
      }
    }

    // cast the step for use
    StepFilterInterface sf = (StepFilterInterface) step;

    // Get actionType of the step. The actionType is useful
    // for building the context (andNot) etc.
    int stepActionType = sf.getActionType();

    // Remove members from hierarchy member expansion list
    boolean specialOperation = false;
    // check if we are not in a special case of unexpand action
    if(stepActionType == 6
       &&
       step instanceof DataItemNavigationFilter)
    {
      specialOperation = true;
    }
    boolean applySeparator = false;
    boolean applyParenFirst = false;
    if(!specialOperation)
    {
      // process compound steps recursive mdx
      if(!_drillMemberList.isEmpty())
      {
        currentExpression = processRecursiveMDX(currentExpression);
        _drillMemberList.clear();
      }

      if(step instanceof DataItemTimeFirstLastPeriodsFilter ||
         step instanceof DataItemTimeNParallelPeriodsFilter ||
         step instanceof DataItemTimeNPeriodsFilter ||
         step instanceof DataItemTimeRangeFilter)
      {
        // From the second step of a compound on, the step's own action type is replaced. Negation
        // gives EXCEPT, otherwise OR gives UNION and AND gives INTERSECT, each applied to the
        // result so far. Any other condition text keeps the step's own type.
        if(_compoundStep != null && _previousStepInCompoundStep != null)
        {
          if(_isNegate)
          {
            stepActionType = 4; // EXCEPT
          }
          // Check if the condition exists in the _condition field
          else if(_condition.equals("OR"))
          {
            stepActionType = 7; // UNION
          }
          else if(_condition.equals("AND"))
          {
            stepActionType = 5; // INTERSECT
          }
        }

        // Exactly one of these four tests matches, so _memberFilterMDX always holds this step's
        // result and not a value left by an earlier step.
        if(step instanceof DataItemTimeFirstLastPeriodsFilter)
        {
          this._memberFilterMDX = TimeFirstLastPeriodsFilter.getMDXExpression((
              DataItemTimeFirstLastPeriodsFilter) step);
        }
        if(step instanceof DataItemTimeNParallelPeriodsFilter)
        {
          this._memberFilterMDX =
            TimeNParallelPeriodsFilter.getMDXExpression(
            (DataItemTimeNParallelPeriodsFilter) step);
        }
        if(step instanceof DataItemTimeNPeriodsFilter)
        {
          this._memberFilterMDX =
            TimeNPeriodsFilter.getMDXExpression(
            (DataItemTimeNPeriodsFilter) step);

        }
        if(step instanceof DataItemTimeRangeFilter)
        {
          this._memberFilterMDX =
            TimeRangeFilter.getMDXExpression((
            DataItemTimeRangeFilter) step);
        }

        if(this._memberFilterMDX != null)
        {
          String Expression = completeStepMDX(_memberFilterMDX,
              stepActionType, sf, currentExpression);
          MDXExpression.append(Expression);
        }

        // ensure quote are escaped
        currentExpression = replaceQuote(MDXExpression.toString());
        return currentExpression;

      } // DataItemTimeFirstLAst Filters

      // STEP BASED ON THE DATA
      if(step instanceof DataItemDataBasedFilter)
      {
        try
        {
          // In a compound, a run of consecutive data-based filters shares one FILTER. Only the
          // step whose next step is not a data-based filter opens " { FILTER({initial}, " over the
          // initial expression. A step that follows a data-based filter prefixes the text built so
          // far plus AND or OR. A data-based step that follows a step of another kind is instead
          // joined to the result by UNION or INTERSECT.
          StringBuffer filterExp = new StringBuffer();
          // If the compoundStep is not empty the DataBasedFilter is part
          // of a compound Step.
          if(_compoundStep != null)
          {
            // Ensure that every 2 DataItemDataBased Filter steps in a row
            // will always gets FILTER, current expression and 2 enclosing
            // parentheses.

            // Apply FILTER etc if it's the 1st step of a compoundStep.
            if(!(_nextStepInCompoundStep instanceof
                 DataItemDataBasedFilter))
            {
              // this is used to separate enclosing: ")" by ","
              filterExp.append(" { FILTER({").append(initialExpression).append(
                  "}, ");
              // paren counts the "(" opened here (FILTER, plus NOT when negated) and sep counts
              // the "{". Both are closed after the step text, parentheses first and then braces.
              applySeparator = true;
              paren++;
              sep++;
              applyParenFirst = true;
              if(_isNegate)
              {
                filterExp.append(" NOT (");
                paren++;
              }
            }

            // Apply append of " AND "...
            // if 1st step not DataItemDataBased Filter DO NOT apply
            // condition
            // e.g. apply the " AND " " OR " when
            // 2nd step is the step being processed.

            if(_previousStepInCompoundStep instanceof
               DataItemDataBasedFilter)
            {
              // use previous step
              filterExp.append(currentExpression).append(" ");
              if(_condition.equals("AND"))
              {
                filterExp.append("AND");
              }
              if(_condition.equals("OR"))
              {
                filterExp.append("OR");
              }

              filterExp.append(" ");

            }
            else if(_previousStepInCompoundStep != null)
            {
              // case when step previous(1) and current is first step of
              // compound
              // get condition
              if(_condition.equals("OR"))
              {
                stepActionType = 7; // UNION
              }
              else if(_condition.equals("AND"))
              {
                stepActionType = 5; // INTERSECT
              }

            } // previous is compound step

          } // compound step
          else
          {
            // apply these parameters only if not part of a compound
            // step...
            filterExp.append(" FILTER({").append(currentExpression).append(
                "}, ");
            applySeparator = true;
            paren++;
            if(_isNegate)
            {
              filterExp.append(" NOT (");
              paren++;
            }
          }

          _dataBasedFilterMDX = DataBasedFilter.getMDXExpression(
              dataSelection,
              filterExp.toString(), (DataItemDataBasedFilter) step);

          // if we have applyed in this step braket to put in the front
          // expression, we execute 1st step braket...
          if(applyParenFirst)
          {
            // When the step is joined by UNION or INTERSECT, one ")" is held back here and
            // appended after the braces below. The total number of ")" stays the same.
            if(stepActionType == 7
               ||
               stepActionType == 5)
            {
              paren--;

            }
          }

        }
        catch(GenerationException e)
        {
          if(_logger.isEnabled(Level.ERROR)){
          Object[] msgArgs2 = {String.valueOf(dataItem), currentExpression,
                               e.getLocalizedMessage(),
                               IQDataServicesResourceBundle.getStringResource(
                               "StepManagerCantCreateCompound.txt")};
          ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
              LISTSTYLE_ONEPERLINE, msgArgs2);
          _logger.error(msF.toString());
          }
          // As in the other error paths, returning the initial expression also drops the steps
          // this manager had already applied.
          return initialExpression;
        }
        if(_dataBasedFilterMDX != null)
        {
          String Expression = completeStepMDX(_dataBasedFilterMDX,
              stepActionType, sf, currentExpression);
          MDXExpression.append(Expression);
          if(applySeparator)
          {
            // apply enclosing braket ")" set to true try to take the
            // front expression currentExpression instead
            for(int i = 0; i < paren; i++)
            {
              MDXExpression.append(")");
            }
            // finish enclosing braket clause "}" by a }
            for(int i = 0; i < sep; i++)
            {
              MDXExpression.append("}");
            }

            if(applyParenFirst)
            {
              if(stepActionType == 7
                 ||
                 stepActionType == 5)
              {
                MDXExpression.append(")");
              }
            }
          }

        }
        // ensure quote are escaped
        currentExpression = replaceQuote(MDXExpression.toString());
        return currentExpression;

      } // DataItemDataBased Filter

      // STEP BASED ON THE PROPERTIES
      if(step instanceof DataItemMemberPropertiesFilter)
      {

        // Getting information for datatype of members
        Filter filter = new Filter();
        Filter filter1 = new Filter(); // used to search on all properties of
        // specific hierarchy
        if(_hierarchy == null || _cubeName == null || _dim == null)
        {
          if(_logger.isEnabled(Level.ERROR)){
          Object[] msgArgs2 = {String.valueOf(dataItem), _cubeName, filter.toString(),
                               IQDataServicesResourceBundle.getStringResource(
                               "OLAPValuesNullHier.txt")};
          ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
              LISTSTYLE_ONEPERLINE, msgArgs2);
          _logger.error(msF.toString());
          }
          return initialExpression;
        }
        try
        {
          StringBuffer filterExp = new StringBuffer();
          // If the compoundStep is not empty the MemberPropertiesFilter is part
          // of a compound Step.
          if(_compoundStep != null)
          {
            // Ensure that every 2 DataItemMemberProperties Filter steps in a
            // row
            // will always gets FILTER, current expression and 2 enclosing
            // parentheses.

            // Apply FILTER etc if it's the 1st step of a compoundStep.
            if(!(_nextStepInCompoundStep instanceof
                 DataItemDataBasedFilter))
            {
              // Mirrors the data-based branch, including its tests on DataItemDataBasedFilter
              // neighbours.
              filterExp.append(
                  " { FILTER({").append(
                  initialExpression).append("}, ");
              applySeparator = true;
              paren++;
              sep++;
              applyParenFirst = true;
              if(_isNegate)
              {
                filterExp.append(" NOT (");
                paren++;
              }
            }
            // apply " AND " etc
            // if previous step is not a DataItemDataBasedFilter DO NOT apply condition
            // e.g. apply the " AND " " OR " when 2nd
            // step is
            // the step being processed.

            if(_previousStepInCompoundStep instanceof
               DataItemDataBasedFilter)
            {
              // use previous step
              filterExp.append(currentExpression).append(" ");
              if(_condition.equals("AND"))
              {
                filterExp.append("AND");
              }
              if(_condition.equals("OR"))
              {
                filterExp.append("OR");
              }

              filterExp.append(" ");
            }
            else if(_previousStepInCompoundStep != null)
            {
              // case when step previous(1) and current is first step of
              // compound
              // get condition
              if(_condition.equals("OR"))
              {
                stepActionType = 7; // UNION
              }
              else if(_condition.equals("AND"))
              {
                stepActionType = 5; // INTERSECT
              }
            } // previous is compound step
          } // compound step
          else
          {
            // param apply if not part of compound
            filterExp.append(" FILTER({").append(
                currentExpression).append("}, ");
            applySeparator = true;
            paren++;
            if(_isNegate)
            {
              filterExp.append(" NOT (");
              paren++;
            }
          } //not part of compound

          // The metadata interface is opened on the first member property step and kept for
          // this manager; when it cannot be opened it stays null and is reported below.
          if(_metaI == null)
          {
            try
            {
              _metaI = BusinessQueryOLAPUtil.getMetadataInterface(dataSelection);
            }
            catch(ExecutionException e)
            {
              // stays null
            }
          }

          if(_metaI == null)
          {
            if(_logger.isEnabled(Level.ERROR)){
            Object[] msgArgs2 = {initialExpression,
                                 IQDataServicesResourceBundle.getStringResource(
                                 "OLAPConnectionResource.OLAPEX.noMeta.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
                LISTSTYLE_ONEPERLINE, msgArgs2);
            _logger.error(msF.toString());
            }
            return initialExpression;
          }

          filter.setCubeName(_cubeName);
          filter.setDimensionName(_dim);

          String hierarchyName = null;
          try
          {
            hierarchyName = _hierarchy.getHierarchyName();
          }
          catch(MetadataException e)
          {
            if(_logger.isEnabled(Level.ERROR)){
            Object[] msgArgs2 = {dataItem.toString(), _cubeName,
                                 IQDataServicesResourceBundle.getStringResource(
                                 "StepManagerCantGetProperty.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
                LISTSTYLE_ONEPERLINE, msgArgs2);
            _logger.error(msF.toString());
            }
            return initialExpression;
          }
          filter.setHierarchyName(hierarchyName);
          filter1.setHierarchyName(hierarchyName);
          filter1.setCubeName(_cubeName);
          filter1.setDimensionName(_dim);
          // property name
          DataItemMemberPropertiesFilter pF = (DataItemMemberPropertiesFilter) step;

          String propName = pF.getMemberPropertyName();

          filter.setPropertyName(propName);

          PropertyInterface propL = null;
          Class propDataType = null;
          java.util.List listOfLevels = new java.util.ArrayList();
          propL = _metaI.getProperty(filter);

          // get all properties
          PropertyInterface[] props = _metaI.getProperties(filter1);
          if(props == null)
          {
            if(_logger.isEnabled(Level.ERROR)){
            Object[] msgArgs2 = {dataItem.toString(), _cubeName,
                                 filter.toString(),
                                 IQDataServicesResourceBundle.getStringResource(
                                 "StepManagerCantGetProperty.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
                LISTSTYLE_ONEPERLINE, msgArgs2);
            _logger.error(msF.toString());
            }
            return initialExpression;
          }

          // Collects the names of the levels in this hierarchy that carry a property of the
          // requested name. Both names are matched case-insensitively.
          for(int i = 0; i < props.length; i++)
          {
            PropertyInterface p1 = props[i];
            // search for same properties
            if(propName.equalsIgnoreCase(p1.getName()))
            {
              LevelInterface l1 = p1.getLevel();
              HierarchyInterface h1 = l1.getHierarchy();

              String s1 = h1.getName();
              // test with hierachy
              if(s1.equalsIgnoreCase(hierarchyName))
              {
                String levelName = l1.getName();
                listOfLevels.add(levelName);
              }

            }
          } // for

          // take default String
          if(propL == null)
          {

            if(_logger.isEnabled(Level.ERROR)){
            Object[] msgArgs2 = {dataItem.toString(), filter.toString(),
                                 IQDataServicesResourceBundle.getStringResource(
                                 "StepManagerCantGetProperty.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
                LISTSTYLE_ONEPERLINE, msgArgs2);
            _logger.error(msF.toString());

            }
            // An unresolved property falls back to String so the filter can still be built; the
            // error is only logged.
            propDataType = java.lang.String.class;
          }
          else
          {
            propDataType = propL.getDataType();
          }

            _memberPropertyFilterMDX =
                MemberPropertyFilter
                    .getMDXExpression(dataSelection,
                                      filterExp.toString(),
                                      (DataItemMemberPropertiesFilter) step,
                                      propDataType,
                                      dataItem, listOfLevels);

          // in some case apply braket
          if(applyParenFirst)
          {
              if(stepActionType == 7
                      ||
                      stepActionType == 5)
              {
                paren--;

              }

          }

        }
        catch(GenerationException e)
        {
          if(_logger.isEnabled(Level.ERROR)){
          Object[] msgArgs2 = {dataItem.toString(), _cubeName,
                               e.getLocalizedMessage(),
                               IQDataServicesResourceBundle.getStringResource(
                               "StepManagerCantCreateCompound.txt")};
          ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
              LISTSTYLE_ONEPERLINE, msgArgs2);
          _logger.error(msF.toString());
          }
          return initialExpression;
        }
        catch(OLAPException e)
        {
          if(_logger.isEnabled(Level.ERROR)){
          Object[] msgArgs2 = {dataItem.toString(), filter.toString(),
                               e.getLocalizedMessage(),
                               IQDataServicesResourceBundle.getStringResource(
                               "StepManagerCantGetProperty.txt")};
          ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
              LISTSTYLE_ONEPERLINE, msgArgs2);
          _logger.error(msF.toString());
          }
          return initialExpression;
        }
        if(_memberPropertyFilterMDX != null)
        {
          String Expression = completeStepMDX(_memberPropertyFilterMDX,
              stepActionType, sf, currentExpression);
          MDXExpression.append(Expression);

          if(applySeparator)
          {
            // apply enclosing braket ")" set to true try to take the
            // front expression currentExpression instead
            for(int i = 0; i < paren; i++)
            {
              MDXExpression.append(")");
            }
            // finish enclosing braket clause "}" by a }
            for(int i = 0; i < sep; i++)
            {
              MDXExpression.append("}");
            }

            // apply 1st braket for outer Except.
            if(applyParenFirst)
            {
                if(stepActionType == 7
                        ||
                        stepActionType == 5)
                {
                  MDXExpression.append(")");
                }
            }
          }

        } // not null
        currentExpression = MDXExpression.toString();
        return currentExpression;

      } // DataItemMembersProperties Filter

      // STEP BASED ON RANK
      // need to have the current Expression to work
      // We have a special construction and execute method for RANK

      if(step instanceof DataItemRankFilter)
      {
        StringBuffer rankExp = new StringBuffer();

        // this case occcur only if rank are step of compound.
        if(_compoundStep != null && _previousStepInCompoundStep != null)
        {
          // apply " , " when 2nd step is
          // the step being processed.
          if((_previousStepInCompoundStep instanceof DataItemRankFilter))
          {
            // Consecutive rank steps joined by OR get " ," before the previous result, forming a
            // comma-separated list for the rank expression. With AND nothing is added and the step
            // keeps its own action type.
            if( this._condition.equals( "OR" ) )
            {
              rankExp.append(" ,");
            }

          }
          // for or condition - and if not not case
          else if(_isNegate)
          {
              // After a step of another kind, negation gives EXCEPT and OR gives UNION. AND keeps
              // the step's own action type, unlike the other branches.
              stepActionType = 4; // EXCEPT
          }
          else if(_condition.equals("OR"))
          {
              stepActionType = 7; // UNION

          }

        } // compound step processed


        rankExp.append(currentExpression);
        // exp use for construction
        String rankExprStr = rankExp.toString();
        this._rankFilterMDX = RankFilter.getMDXExpression(rankExprStr,
            (DataItemRankFilter) step);
        if(_rankFilterMDX != null)
        {
          MDXExpression.append(completeStepMDX(_rankFilterMDX,
              stepActionType, sf, currentExpression));

        }
        currentExpression = replaceQuote(MDXExpression.toString());
        return currentExpression;

      } // Rank Step

      // STEP BASED ON MEMBERS
      if(step instanceof DataItemMemberFilter)
      {
        if(_compoundStep != null && _previousStepInCompoundStep != null)
        {
          if(_isNegate)
          {
            stepActionType = 4; // EXCEPT
          }
          else
          {
            if(_condition.equals("OR"))
            {
              stepActionType = 7; // UNION
            }
            else if(_condition.equals("AND"))
            {
              stepActionType = 5; // INTERSECT
            }
          }
        }

        try
        {
          // Member steps select from the initial expression, not from the result so far.
          // completeStepMDX then combines that selection with the current result.
          this._memberFilterMDX =
              MemberFilter.getMDXExpression(dataSelection,
                                  initialExpression,
                                  (DataItemMemberFilter) step);
        }
        catch(GenerationException e)
        {
          if(_logger.isEnabled(Level.ERROR)){
            Object[] msgArgs2 = {
                dataItem.toString(), currentExpression,
                e.getLocalizedMessage(),
                IQDataServicesResourceBundle.getStringResource(
                "StepManagerCantCreateMemberStep.txt")};
            ArrayMessageFormatter msF = new ArrayMessageFormatter(
                ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
            _logger.error(msF.toString());
          }
          return initialExpression;

        }
        if(_memberFilterMDX != null)
        {
          String Expression = completeStepMDX(_memberFilterMDX,
              stepActionType, sf, currentExpression);
          MDXExpression.append(Expression);
        }
        currentExpression = MDXExpression.toString();
        return currentExpression;

      } // DataItemMember Filter

      // STEP BASED ON DRILL DOWN/UP - EXPAND/UNEXPAND
      if(step instanceof DataItemNavigationFilter)
      {
        this._navigationFilterMDX =
            NavigationFilter.getMDXExpression(
                currentExpression, (DataItemNavigationFilter) step);

        if(_navigationFilterMDX != null)
        {

          // Expression already carries the step's own action type. After the first step of a
          // compound it is wrapped again by the operator below.
          String Expression = completeStepMDX(_navigationFilterMDX,
              stepActionType, sf, currentExpression);

          if(_compoundStep != null)
          {

            if(_previousStepInCompoundStep != null)
            {
              // APPLY EXCEPT operator
              if(_isNegate)
              {
                // Negation decides the operator, but the body and its closing ")}" are written
                // only when the condition is AND or OR.
                MDXExpression.append("{ EXCEPT(");
              }
              else if(_condition.equals("OR"))
              {
                MDXExpression.append("{ UNION(");
              }
              else if(_condition.equals("AND"))
              {
                MDXExpression.append("{ INTERSECT(");
              }
              if(_condition.equals("AND") ||
                 _condition.equals("OR"))
              {
                MDXExpression.append(currentExpression).append(", ").append(
                    Expression);
                applySeparator = true;
                paren++;
                sep++;

              }

              // paren and sep are 1 each when the body was written, closing "{ OP(" with ")}".
              for(int i = 0; i < paren; i++)
              {
                MDXExpression.append(")");
              }
              // finish enclosing braket "}" by a "}"
              for(int i = 0; i < sep; i++)
              {
                MDXExpression.append("}");
              }

            }
            else
            {
              MDXExpression.append(Expression);
            }

          }
          else
          {
            MDXExpression.append(Expression);
          }

        }
        currentExpression = replaceQuote(MDXExpression.toString());
        return currentExpression;

      } // DataItemNavigationFilter
    }
    // unexpand_action_type
    else
    {
      // The navigation name is the key in the pending drill set.
      String drillMemberName = ( (DataItemNavigationFilter) step).
          getNavigationName();
      // expand member: remember it for the recursive drill down
      if( ( (DataItemNavigationFilter) step).
         getNavigationFilterType() == 4)
      {
        this._drillMemberList.put(drillMemberName, null);
      }
      else
      {
        _drillMemberList.remove(drillMemberName);
      }
    }

    // Construction of a Query Filter when sort are given on data item and
    // other sort and filter
    // suppressed
    BusinessQuery bs = dataSelection;
    BusinessQueryActionType sortDirection = null;
    if(bs == null)
    {
      // Without a data selection the sort direction counts as SORT_NONE. This also keeps the
      // result item scan below from running on a null selection.
      sortDirection = BusinessQueryActionType.SORT_NONE;
    }
    else
    {
      sortDirection = bs.getSortDirection(_role);
    }

    if(step instanceof BusinessQueryRankFilter)
    {
      String businessQueryRankFilterMDX =
          BusinessQueryFilterRank.getMDXExpression(currentExpression,
          (BusinessQueryRankFilter) step);
      if(businessQueryRankFilterMDX != null)
      {
        businessQueryRankFilterMDX = replaceQuote(businessQueryRankFilterMDX);
        currentExpression = businessQueryRankFilterMDX;
      }
      else
      {
        currentExpression = replaceQuote(MDXExpression.toString());
      }
    }
    else if(step instanceof BusinessQueryDataBasedFilter)
    {

      String businessBusinessQueryDataBasedFilterMDX = null;
      try
      {
        businessBusinessQueryDataBasedFilterMDX =
            BusinessQueryFilterDataBased.getMDXExpression(dataSelection,
            currentExpression, (BusinessQueryDataBasedFilter) step);
      }
      catch(GenerationException e)
      {
        if(_logger.isEnabled(Level.ERROR)){
        Object[] msgArgs2 = {String.valueOf(dataItem), currentExpression,
                             e.getLocalizedMessage(),
                             IQDataServicesResourceBundle.getStringResource(
                             "StepManagerFilterGenE.txt")};
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
            LISTSTYLE_ONEPERLINE, msgArgs2);
        _logger.error(msF.toString());
        }
        return currentExpression;
      }
      if(businessBusinessQueryDataBasedFilterMDX != null)
      {
        businessBusinessQueryDataBasedFilterMDX =
            replaceQuote(
            businessBusinessQueryDataBasedFilterMDX);
        currentExpression = businessBusinessQueryDataBasedFilterMDX;
      }
      else
      {
        currentExpression = replaceQuote(MDXExpression.toString());
      }
    }

    // if multi sort on data items and query filter, we don't apply the order.
    // we a have to test if we have already filter on order of resultItems.
    // and if it is a query filtered...
    try
    {
      // Once a business query filter meets a role sorted by the query and a result item of that
      // role with its own sort, the flag is set. It stays set for the rest of this manager's life
      // and suppresses the ORDER wrapping for later steps too.
      if((step instanceof BusinessQueryDataBasedFilter ||
         step instanceof BusinessQueryRankFilter) )
      {
        if(sortDirection != BusinessQueryActionType.SORT_NONE )
        {
        // get list of resultItems
        List resultItems = dataSelection.getResultItems();
        // iterate on it
        Iterator iterator = resultItems.iterator();
        while (iterator.hasNext())
        {
          DataItem resultItem = (DataItem) iterator.next();
          Role roleResultItem = dataSelection.getResultItemRole(resultItem);
             // Result items of other roles are ignored.
             if (((Object) roleResultItem).equals(_role))
             {
                     // check if sort is given.
                     DataItemActionType dataSortDir =
                         resultItem.getSortDirection();
                     if (dataSortDir != DataItemActionType.SORT_NONE)
                     {
                         _isMultiSortWithQueryFilter = true;
                         break;
                     }
             }
        }
      }  // sort on bs != none
    } // query filter
    } // try
    catch(MetadataException ex)
    {
        if(_logger.isEnabled(Level.ERROR))
        {
            _logger.error(ex.getLocalizedMessage(), ex);
        }
    }

    if(!_isMultiSortWithQueryFilter)
    {
      // ORDER is added only for a rank filter when the query itself does not sort this role. If
      // the first rank qualifier gives [Measures].[Sales], the result is ORDER({x},
      // [Measures].[Sales], BASC), an ascending sort that ignores the hierarchy.
      if(sortDirection == BusinessQueryActionType.SORT_NONE &&
         step instanceof BusinessQueryRankFilter)
      {

        // complete with Order sort to be done - for simple case of 1 fact and
        // 1 dim
        StringBuffer overLay = new StringBuffer();

        // Order( Simple string example)
        overLay.append("ORDER(").append(currentExpression).append(",");

        // take the first measure...
        String measure = "[MEASURES].CURRENTMEMBER";

        java.util.List listOfMeas = ( (BusinessQueryRankFilter) step).
            getRankQualifiers();
        if(listOfMeas != null && listOfMeas.size() > 0)
        {
          try
          {
            // Only the first qualifier is used. If it cannot be resolved, the rank result is
            // returned without ORDER.
            measure = getRankQualifier(listOfMeas);
          }
          catch(GenerationException e)
          {
                  return currentExpression;
          }
        }
        overLay.append(measure).append(", BASC)");
        String bQFilterMDX = overLay.toString();
        currentExpression = replaceQuote(bQFilterMDX);
      }
    }

    MDXGenerationUtil.applyDebugStatement(
            "MDX expression at end of step processing" +
            MDXExpression.toString(), this.getClass());
    return currentExpression;

  } // processStep

  /**
   * Combines a step's expression with the current one according to the action type. With current
   * {[A]} and step {[B]}: 7 gives UNION({[A]}, {[B]}), 5 gives INTERSECT(...), 4 gives
   * EXCEPT(...). Types 1 and 2 return text starting with ", " for splicing into an argument list,
   * and type 2 uses the current expression in place of the step's. Any other type returns the step
   * expression alone.
   */
  private String completeStepMDX(String stepExpression, int actionType,
                                 StepFilterInterface step,
                                 String currentExpression)
  {
    StringBuffer MDXExpression = new StringBuffer();

    switch(actionType)
    {
      case 1:
        MDXExpression.append(", ").append(stepExpression);
        break;
      case 2:
        MDXExpression.append(", ").append(currentExpression);
        break;
      case 3:
        // insert is not supported
        MDXExpression.append(stepExpression);
        if(_logger.isEnabled(Level.ERROR)){
          Object[] msgArgs2 = {currentExpression,
                               IQDataServicesResourceBundle.getStringResource(
                               "StepManagerInsertNotSupport.txt")};
          ArrayMessageFormatter msF = new ArrayMessageFormatter(
              ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
          _logger.error(msF.toString());
        }

        break;
      case 7:
        MDXExpression.append("UNION(").append(currentExpression).append(
            ", ").append(stepExpression).append(")");
        break;
      case 5:
        MDXExpression.append("INTERSECT(").append(currentExpression).append(
            ", ").append(stepExpression).append(")");
        break;

      case 4:
        MDXExpression.append("EXCEPT(").append(currentExpression).append(
            ", ").append(stepExpression).append(")");
        break;

      default:
        MDXExpression.append(stepExpression);
    }
    MDXGenerationUtil.applyDebugStatement(
            "MDX expression at end of step processing as completed step: "
            + MDXExpression.toString(), this.getClass());

    return MDXExpression.toString();
  }

  /**
   * builds the set of measures for the left side of the having filter.
   *
   * @param expression
   *          ExpressionInterface
   * @throws GenerationException
   * @return String the Core value of the expression
   */
  private static String buildCoreExpression(ExpressionInterface expression) throws GenerationException
  {
    // Accepts a Measure, or a DataItem with measure structure; anything else throws
    // GenerationException.
    StringBuffer coreExpression = new StringBuffer();

    if(expression instanceof Measure)
    {
      // unique name distinguishes measures with the same name
      try
      {
        // Returned as is, without quote doubling.
        return ( (Measure) expression).getUniqueName();

      }
      catch(MetadataException e)
      {
        Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource(
                               "MDXGenerationMeasureLevelNameException.txt")};
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
            LISTSTYLE_ONEPERLINE, msgArgs2);
        if(_logger.isEnabled(Level.ERROR)){
        _logger.error(expression.toString());
        }
        throw new GenerationException(msF, e);
      }

    }

    if(expression instanceof DataItem)
    {
      DataItem da = (DataItem) expression;
      String Exp = da.getLabel();
      expression = da.getExpression();
      StructureOfDataItem struct = da.getStructure();

      // must be a fact - Measure of resource aware string expression
      if(struct != StructureOfDataItem.STRUCTURE_MEASURE)
      {
        // Non-measure data items are rejected before their expression type is examined.
        Object[] msgArgs2 = {expression.toString(), struct.toString()};
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
            LISTSTYLE_ONEPERLINE, msgArgs2);
        if(_logger.isEnabled(Level.ERROR)){
        _logger.error(msF.toString());
        }
        MessageFormatter mft = IQDataServicesResourceBundle
            .getMessageFormatter(
                "BusinessQueryDataBasedDataItemMustBeMeasure.txt");
        throw new GenerationException(mft);
      }

      if(expression instanceof Measure)
      {
        String measure = getMeasureExpression( (Measure) expression);
        coreExpression.append(measure);
      }

      else if(expression instanceof ResourceAwareStringExpression ||
              expression instanceof StringExpression)
      {
        // A data item labelled Sales gives [Measures].[&1Sales]; the label is inserted unchanged
        // and quotes are doubled afterwards.
        coreExpression.append("[Measures].[&1").append(Exp).append("]");
      }
      // might as well be an exception
      else
      {
        Object[] msgArgs2 = {
            IQDataServicesResourceBundle.getStringResource(
            "BusinessQueryDataBasedBadStringTypeForDataItem.txt")};
        ArrayMessageFormatter msF = new ArrayMessageFormatter(
            ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
        if(_logger.isEnabled(Level.ERROR)){
        _logger.error(expression.toString());
        }
        throw new GenerationException(msF.toString());

      }

      return replaceQuote(coreExpression.toString());

    } // DataItem

    // Display Messages
    Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource(
                         "BusinessQueryDataBasedBadTypeForDataItem.txt")};
    ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.
        LISTSTYLE_ONEPERLINE, msgArgs2);
    if(_logger.isEnabled(Level.ERROR)){
    _logger.error(expression.toString());
    }
    throw new GenerationException(msF.toString());

  }

  /**
   * Returns the MDX expression for a measure of a cube; currently always null.
   *
   * @param measure
   *          The measure of the cube
   */
  private static String getMeasureExpression(Measure measure)
  {
    String measureName = null;
    return measureName;
  }

  /**
   * Returns the MDX expression of the first rank qualifier in the list.
   *
   * @param listOfMeas
   *          List of rank qualifiers
   * @return String
   */
  private static String getRankQualifier(List listOfMeas) throws GenerationException
  {

    // Throws on an empty list, although the caller here already checks for emptiness.
    if(listOfMeas.size() == 0)
    {
      MessageFormatter mft = IQDataServicesResourceBundle.
          getMessageFormatter("StepManagerRankQualifierIsEmpty.txt");
      throw new GenerationException(mft);
    }
    try
    {
    Object obj = listOfMeas.get(0);
    // A StringExpression is used verbatim as its text.
    if(obj instanceof StringExpression)
    {
      StringExpression s = (StringExpression) obj;
      return s.getText();
    }
    else if(obj instanceof ExpressionInterface)
    {
      ExpressionInterface da = (ExpressionInterface) obj;
      return buildCoreExpression(da);
    }
    }
    catch(MetadataException e)
    {
        Object[] msgArgs2 = {IQDataServicesResourceBundle.getStringResource(
                             "StepManagerBadMeasureExc.txt")};
        ArrayMessageFormatter msF = new ArrayMessageFormatter(
                ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);
        throw new GenerationException(msF,e);
    }
    // An element of any other type yields an empty string rather than an error.
    return "";
  }

}
