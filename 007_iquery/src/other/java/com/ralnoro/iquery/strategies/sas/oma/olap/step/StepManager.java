/*
 * Builds one MDX set expression from an ordered list of query steps by passing a running MDX
 * string through each step in turn. The steps come from a data item, a data selection read for a
 * role, or a compound step. generateMDX picks the step source from how the instance was built.
 * Each filter step's generated text is then merged with the running text by completeStepMDX, which
 * wraps it in EXCEPT, INTERSECT or UNION according to the action type. Compound steps recurse
 * through a new StepManager that keeps the previous step, the next step and the AND/OR connector
 * in fields that processStep reads. Drill steps only record navigation names, and the pending set
 * becomes a recursive DRILLDOWNMEMBER before the next non-drill step or at the end of the run.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.step;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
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
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.storage.olap.sasmdx.Metadata;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * generateMDX does not reset the per-step fields (condition, previousStepInCompoundStep,
 * nextStepInCompoundStep, the cached *MDX strings, metaI), so they carry their values into a later
 * call on the same instance.
 */
public class StepManager
{
  private DataItem dataItem;
  /**
   * Number of steps to process, counted from the start of the list; the compound path subtracts
   * one so that it becomes the index of the last step.
   */
  private int endOfSteps;
  /**
   * Navigation names of pending drill steps, used as a set (every value put is null); recreated by
   * each generateMDX call and emptied once folded into a recursive drill.
   */
  private Map drillMemberList = null;
  private CompoundStep compoundStep;
  /**
   * Only the compound path reads steps from this list; the data-item and role paths fetch each
   * step through getStep instead.
   */
  private List stepsBeingProcessed;
  /**
   * Connector ("AND" or "OR") joining the previous compound step to the current one; it is
   * assigned only after a step has run, so it is still null while the first step runs.
   */
  private String condition = null;
  /**
   * Last compound step already processed; null for the first step, which is how the branches in
   * processStep tell the first step apart from the ones to combine.
   */
  private StepInterface previousStepInCompoundStep = null;
  /**
   * The compound step that follows the current one, or null for the last; data-based and
   * member-property steps use it to decide whether to open a FILTER.
   */
  private StepInterface nextStepInCompoundStep = null;
  /**
   * Fields that hold the most recently generated fragment of each filter kind; each branch
   * overwrites its own field before reading it.
   */
  private String dataBasedFilterMDX = null;
  private String memberPropertyFilterMDX = null;
  private String rankFilterMDX = null;
  private String memberFilterMDX = null;
  private String navigationFilterMDX = null;
  /**
   * Taken from the compound step's negation flag, and only in the compound path; in the data-item
   * and role paths it keeps its default of false.
   */
  private boolean isNegate = false;
  private Role role = null;
  /**
   * Cube and dimension names of the data item's hierarchy, filled by getDataItemInfo and used to
   * look up member properties.
   */
  private String cubeName = null;
  private String dim = null;
  /**
   * Metadata access opened by setISession on the first member-property step and kept for later
   * steps of this instance.
   */
  private MetadataInterface metaI = null;
  private Map resultMap;
  // Lazily loaded classes used as logging sources
  static Class mdxGenerationClass;
  static Class dataSourceCubeClass;

  /**
   * Processes every step of the data item; because dataItem is set, generateMDX takes the
   * data-item path.
   */
  public StepManager(DataItem dataItem)
  {
    this.dataItem = dataItem;
    this.compoundStep = null;

    this.stepsBeingProcessed = dataItem.getSteps();

    this.endOfSteps = this.stepsBeingProcessed.size();
  }

  /**
   * Leaves dataItem and compoundStep null and sets role, which sends generateMDX down the role
   * path; steps are read from the selection for this role.
   */
  public StepManager(DataSelection expression, Role role) { this.role = role;

    this.stepsBeingProcessed = expression.getSteps(role);
    this.endOfSteps = this.stepsBeingProcessed.size();
  }

  /**
   * Processes only the first endOfSteps steps of the data item, each fetched through getStep.
   */
  public StepManager(DataItem dataItem, int endOfSteps)
  {
    this.dataItem = dataItem;
    this.compoundStep = null;
    this.endOfSteps = endOfSteps;
  }

  /**
   * Processes every step of the compound step through the compound path of generateMDX.
   */
  public StepManager(CompoundStep compoundStep)
  {
    this.dataItem = null;
    this.compoundStep = compoundStep;

    this.stepsBeingProcessed = compoundStep.getSteps();
    this.endOfSteps = this.stepsBeingProcessed.size();
  }

  /**
   * Limits processing to the first endOfSteps steps; processSteps subtracts one to get the last
   * index, so a value of 3 covers indexes 0 to 2.
   */
  public StepManager(CompoundStep compoundStep, int endOfSteps)
  {
    this.dataItem = null;
    this.compoundStep = compoundStep;

    this.stepsBeingProcessed = compoundStep.getSteps();
    this.endOfSteps = endOfSteps;
  }

  public void setResultMap(Map resultMap)
  {
    this.resultMap = resultMap;
  }

  /**
   * Branch order matters: a compound step wins over a role, and every other case is run as a data
   * item. After the steps finish, any drill members still pending (drills that came after the last
   * non-drill step) wrap the whole result in a recursive drill.
   */
  public String generateMDX(DataSelection dataSelection, String incomingMDX)
    throws GenerationException
  {
    StringBuffer retVal = new StringBuffer();

    // A fresh map per call keeps drill members from an earlier run of this instance out of the new
    // result.
    this.drillMemberList = new HashMap();

    String finalMDX = null;
    if ((this.dataItem == null) && (this.compoundStep != null))
    {
      finalMDX = processSteps(dataSelection, this.compoundStep, incomingMDX);
    }
    else if ((this.dataItem == null) && (this.role != null))
    {
      finalMDX = processSteps(dataSelection, incomingMDX);
    }
    else
    {
      finalMDX = processSteps(dataSelection, this.dataItem, incomingMDX);
    }

    retVal.append(finalMDX);

    if (!this.drillMemberList.isEmpty())
    {
      finalMDX = processRecursiveMDX(retVal.toString());
    }
    else
    {
      return retVal.toString();
    }

    return finalMDX;
  }

  /**
   * Precondition: drillMemberList is non-empty; with no members, setLength below would get a
   * negative length and throw. Example: running set "{[A]}" with one pending entry "[X]" gives
   * "EXCEPT(DRILLDOWNMEMBER({[A]}, {[X]}, RECURSIVE), {[X]})".
   */
  private String processRecursiveMDX(String retVal)
  {
    String recurseMDX = null;

    StringBuffer buf = new StringBuffer();
    buf.append("EXCEPT(");
    buf.append("DRILLDOWNMEMBER(");
    buf.append(retVal);
    buf.append(", ");

    // Entries come out in HashMap iteration order, which need not match the order in which the
    // drill steps were added.
    Iterator memberIter = this.drillMemberList.keySet().iterator();

    StringBuffer tmpBuffer = new StringBuffer();
    tmpBuffer.append("{");

    while (memberIter.hasNext())
    {
      tmpBuffer.append(memberIter.next());
      tmpBuffer.append(", ");
    }

    // Trims the ", " left after the last entry before the brace is closed.
    tmpBuffer.setLength(tmpBuffer.length() - 2);
    tmpBuffer.append("}");
    buf.append(tmpBuffer);
    buf.append(", ");

    buf.append("RECURSIVE");
    buf.append("), ");
    // The same brace set goes to EXCEPT as well, so the listed entries are removed from the
    // drilled result.
    buf.append(tmpBuffer);
    buf.append(")");
    recurseMDX = buf.toString();
    return recurseMDX;
  }

  private String processSteps(DataSelection dataSelection, DataItem di, String incomingMDX)
    throws GenerationException
  {
    StepInterface stepI = null;
    String stepMDX = incomingMDX;
    getDataItemInfo(di);

    for (int i = 0; i < this.endOfSteps; i++)
    {
      stepI = di.getStep(i);
      stepMDX = processStep(dataSelection, stepI, stepMDX, incomingMDX, di);
    }

    return stepMDX;
  }

  /**
   * Runs the same chain as the data-item path, but no cube or dimension lookup happens and a null
   * data item is passed to each step.
   */
  private String processSteps(DataSelection dataSelection, String incomingMDX)
    throws GenerationException
  {
    StepInterface stepI = null;
    String stepMDX = incomingMDX;

    for (int i = 0; i < this.endOfSteps; i++)
    {
      stepI = dataSelection.getStep(i, this.role);
      stepMDX = processStep(dataSelection, stepI, stepMDX, incomingMDX, null);
    }

    return stepMDX;
  }

  /**
   * Only a Hierarchy expression is inspected. The first level's owning dimension supplies dim, and
   * that dimension's cube, when present, supplies cubeName. Any other expression leaves both
   * fields unchanged.
   */
  private void getDataItemInfo(DataItem di)
  {
    ExpressionInterface dmExpr = di.getExpression();

    if ((dmExpr instanceof Hierarchy)) {
      Hierarchy hierarchy = (Hierarchy)dmExpr;
      List levels = null;
      try
      {
        levels = hierarchy.getLevels();
      }
      catch (MetadataException e3)
      {
        // A failure to load the logging source class is swallowed, so the failed level lookup then
        // goes unreported here and is caught by the null check below.
        try
        {
          Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierLevelsException.txt"), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
        }
        catch (ClassNotFoundException cnfe) {
        }
      }
      // After a failed level lookup, the method logs and returns without setting cubeName or dim.
      if (levels == null)
      {
        Logger.error("No levels found", "com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration");
        return;
      }

      Level level = (Level)levels.get(0);
      try
      {
        Dimension dimension = level.getOwningDimension();
        if (dimension != null)
        {
          Cube cube = dimension.getOwningCube();
          if (cube != null)
          {
            this.cubeName = cube.getCubeName();
          }

          this.dim = dimension.getDimensionName();
        }
      }
      catch (MetadataException e)
      {
        // The logging class is loaded on first use and cached in the static field for later calls.
        Logger.error(e.getLocalizedMessage(), mdxGenerationClass == null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, e);
      }
    }
  }

  /**
   * Walks the compound's steps in list order: filters holds them reversed and is read from its
   * end, so filters.get(endOfSteps) is step 0. After step k runs, condition becomes
   * stepsConditions.get(k), the connector for step k+1. Example: for steps A, B, C with conditions
   * [AND, OR], A runs with no previous step, B joins with AND, and C joins with OR.
   */
  private String processSteps(DataSelection dataSelection, CompoundStep compoundStep, String incomingMDX)
    throws GenerationException
  {
    StringBuffer retVal = new StringBuffer();
    String stepMDX = incomingMDX;
    List stepConditions = compoundStep.getStepsConditions();
    // An empty compound returns the incoming MDX unchanged, before endOfSteps is touched.
    if (this.stepsBeingProcessed.size() == 0)
    {
      return stepMDX;
    }
    // From here on endOfSteps is the index of the last step to process.
    this.endOfSteps -= 1;
    int nextFilterAction = stepConditions.size() - 1;
    // A single negation flag covers every step of this compound.
    this.isNegate = compoundStep.isNegated();

    List filters = new ArrayList(); List reversedConditionList = new ArrayList();
    for (int i = this.endOfSteps; i > -1; i--)
    {
      filters.add((StepInterface)this.stepsBeingProcessed.get(i));
    }
    for (int i = nextFilterAction; i > -1; i--)
    {
      reversedConditionList.add((String)stepConditions.get(i));
    }
    for (int i = this.endOfSteps; i > -1; i--)
    {
      StepInterface stepI = (StepInterface)filters.get(i);
      // In the reversed list, index i-1 is the step that follows in the original order; the last
      // step gets no lookahead.
      int j = i - 1;
      if (j > -1)
      {
        this.nextStepInCompoundStep = ((StepInterface)filters.get(j));
      }
      else
      {
        this.nextStepInCompoundStep = null;
      }

      // Every step receives the compound's incomingMDX alongside the running text, which is what
      // data-based and member steps filter over.
      stepMDX = processStep(dataSelection, stepI, stepMDX, incomingMDX, null);

      this.previousStepInCompoundStep = stepI;
      // If there are fewer conditions than steps minus one, condition keeps the last value
      // assigned once the list runs out.
      if (nextFilterAction > -1)
      {
        this.condition = ((String)reversedConditionList.get(nextFilterAction));
      }

      nextFilterAction--;
    }
    retVal.append(stepMDX);
    return retVal.toString();
  }

  /**
   * Returns null, after logging, when the recycler, the data source, the connection or its OLAP
   * session cannot be obtained; only the first DataSourceCube in the selection is used. The caller
   * stores the result in metaI.
   */
  protected MetadataInterface setISession(DataSelection dataSelection)
  {
    SessionContextInterface sci = dataSelection.getSession();

    ISession iSession = null;
    ConnectionRecycler cRecycler = null;
    Metadata metadataInterface = null;

    Object logicalServer = null;
    try
    {
      cRecycler = ConnectionRecycler.getInstance(sci);
    }
    catch (RemoteException e1) {
      Logger.error(e1.getLocalizedMessage(), mdxGenerationClass == null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, e1);
    }

    // The DataSourceCube class is loaded lazily and used as the type filter for the selection's
    // objects.
    List objectList = dataSelection.getObjects(true, dataSourceCubeClass == null ? (dataSourceCubeClass = loadClass("com.ralnoro.iquery.metadata.business.DataSourceCube")) : dataSourceCubeClass);
    RetrievalPolicy retrievalPolicy = new RetrievalPolicy();
    retrievalPolicy.getConnectionConfiguration().setConnectionLifetime(1);

    if (objectList.size() > 0)
    {
      DataSourceCube dsCube = (DataSourceCube)objectList.get(0);

      try
      {
        logicalServer = dsCube.getServer().getLogicalServer();

        if (cRecycler != null)
        {
          ConnectionInterface connection = cRecycler.getConnection(dataSelection, (LogicalServer)logicalServer, retrievalPolicy);

          OLAPConnectionResource ocResource = null;
          // A decorated connection is unwrapped one level to reach the OLAP resource; any other
          // connection type leaves iSession null, so no Metadata is built and null is returned.
          if ((connection instanceof UserSessionConnectionDecorator))
          {
            UserSessionConnectionDecorator decoratedUsc = (UserSessionConnectionDecorator)connection;

            ConnectionInterface ci = decoratedUsc.getComponent();
            if ((ci instanceof OLAPConnectionResource))
            {
              ocResource = (OLAPConnectionResource)ci;

              iSession = ocResource.getSession();
            }
          }
          else if ((connection instanceof OLAPConnectionResource))
          {
            ocResource = (OLAPConnectionResource)connection;
            iSession = ocResource.getSession();
          }

          if (iSession != null)
            metadataInterface = new Metadata(iSession);
        }
      }
      catch (MetadataException e)
      {
        Logger.error(e.getLocalizedMessage(), mdxGenerationClass == null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, e);
      }
      catch (ServiceException se)
      {
        Logger.error(se.getLocalizedMessage(), mdxGenerationClass == null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, se);
      }
      catch (RemoteException re)
      {
        Logger.error(re.getLocalizedMessage(), mdxGenerationClass == null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, re);
      }
      catch (ConnectionFactoryException cfe)
      {
        Logger.error(cfe.getLocalizedMessage(), mdxGenerationClass == null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, cfe);
      }
      catch (OLAPException e)
      {
        Logger.error(e.getLocalizedMessage(), mdxGenerationClass == null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass, e);
      }
    }
    else
    {
      Logger.error(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilNoDataSource.txt"), mdxGenerationClass == null ? (mdxGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration")) : mdxGenerationClass);
    }
    return metadataInterface;
  }

  /**
   * Applies one step to the running MDX and returns the new running text. Compound steps recurse;
   * every other step is cast to StepFilterInterface and dispatched on its concrete type, and the
   * first branch that matches returns. Action types seen here: 4 EXCEPT, 5 INTERSECT and 7 UNION,
   * built by completeStepMDX, while 6 on a navigation filter marks a drill.
   */
  private String processStep(DataSelection dataSelection, StepInterface stepInterface, String stepMDX, String incomingMDX, DataItem di)
  {
    String retVal = stepMDX;

    StringBuffer buf = new StringBuffer();

    if ((stepInterface instanceof CompoundStep))
    {
      CompoundStep compoundStep = (CompoundStep)stepInterface;
      // The nested manager has its own drill set, negation flag and connector state, and the
      // running stepMDX becomes its incoming MDX.
      StepManager sm = new StepManager(compoundStep);
      String finalStepMDX = null;
      try
      {
        finalStepMDX = sm.generateMDX(dataSelection, stepMDX);
      }
      catch (GenerationException e1) {
        Logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateCompound.txt"), this);
        // On failure the result is incomingMDX, so the text that earlier steps of this run added
        // is dropped.
        retVal = incomingMDX;
        return retVal;
      }
      return finalStepMDX;
    }

    // Every non-compound step is expected to implement StepFilterInterface; otherwise this cast
    // throws ClassCastException.
    StepFilterInterface stepFilterI = (StepFilterInterface)stepInterface;
    int actionType = stepFilterI.getActionType();

    boolean isDrill = false;
    if ((actionType == 6) && ((stepInterface instanceof DataItemNavigationFilter)))
    {
      isDrill = true;
    }
    else isDrill = false;

    boolean bTime = false;
    boolean b = false;
    int paren = 0;
    int brace = 0;
    boolean isCompoundStep = false;
    if (isDrill)
    {
      // Drill steps only collect members for a later recursive DRILLDOWNMEMBER
      DataItemNavigationFilter dinf = (DataItemNavigationFilter)stepInterface;
      String dimName = dinf.getNavigationName();
      // Navigation filter type 4 adds the name to the pending drill set; any other type removes
      // it, so a later drill step on the same name of another type cancels the earlier one.
      if (dinf.getNavigationFilterType() == 4)
      {
        this.drillMemberList.put(dimName, null);
      }
      else
      {
        this.drillMemberList.remove(dimName);
      }
    }
    else if (!this.drillMemberList.isEmpty())
    {
      stepMDX = processRecursiveMDX(stepMDX);
      this.drillMemberList.clear();
    }

    if (((stepInterface instanceof DataItemTimeFirstLastPeriodsFilter)) || ((stepInterface instanceof DataItemTimeNParallelPeriodsFilter)) || ((stepInterface instanceof DataItemTimeNPeriodsFilter)) || ((stepInterface instanceof DataItemTimeRangeFilter)))
    {
      // The override happens only from the second step of a compound onward. Negation takes
      // precedence, so EXCEPT is used even when the connector is AND or OR; otherwise OR selects
      // UNION and AND selects INTERSECT, with the running MDX as the left operand.
      if ((this.compoundStep != null) && (this.previousStepInCompoundStep != null))
      {
        if (this.isNegate)
          actionType = 4;
        else if (this.condition.equals("OR"))
          actionType = 7;
        else if (this.condition.equals("AND"))
        {
          actionType = 5;
        }

      }

      if ((stepInterface instanceof DataItemTimeFirstLastPeriodsFilter))
        this.memberFilterMDX = TimeFirstLastPeriodsFilter.getMDXExpression((DataItemTimeFirstLastPeriodsFilter)stepInterface);
      if ((stepInterface instanceof DataItemTimeNParallelPeriodsFilter))
        this.memberFilterMDX = TimeNParallelPeriodsFilter.getMDXExpression((DataItemTimeNParallelPeriodsFilter)stepInterface);
      if ((stepInterface instanceof DataItemTimeNPeriodsFilter))
        this.memberFilterMDX = TimeNPeriodsFilter.getMDXExpression((DataItemTimeNPeriodsFilter)stepInterface);
      if ((stepInterface instanceof DataItemTimeRangeFilter))
        this.memberFilterMDX = TimeRangeFilter.getMDXExpression((DataItemTimeRangeFilter)stepInterface);
      // When the generator returns null, the branch returns an empty string rather than the
      // running MDX.
      if (this.memberFilterMDX != null)
      {
        retVal = completeStepMDX(this.memberFilterMDX, actionType, stepFilterI, stepMDX);
        buf.append(retVal);
      }
      return buf.toString();
    }

    if ((stepInterface instanceof DataItemDataBasedFilter))
    {
      try
      {
        StringBuffer stepInput = new StringBuffer();

        if (this.compoundStep != null)
        {
          // Only a step whose successor is not data-based (or that has no successor) opens FILTER
          // over incomingMDX, so consecutive data-based steps share one FILTER. The counters
          // record how many "(" and "{" were opened so they can be closed after generation.
          if (!(this.nextStepInCompoundStep instanceof DataItemDataBasedFilter))
          {
            stepInput.append(" { FILTER(");
            stepInput.append("{");
            stepInput.append(incomingMDX);
            stepInput.append("}");
            stepInput.append(", ");
            b = true;
            paren++;
            brace++;
            isCompoundStep = true;
            if (this.isNegate)
            {
              stepInput.append(" NOT (");
              paren++;
              bTime = true;
            }
          }

          // When the previous step was data-based, the running text is its condition, and it is
          // joined to this one with the compound's connector.
          if (this.previousStepInCompoundStep instanceof DataItemDataBasedFilter)
          {
            stepInput.append(stepMDX);
            stepInput.append(" ");
            if (this.condition.equals("AND"))
            {
              stepInput.append("AND");
            }

            if (this.condition.equals("OR"))
            {
              stepInput.append("OR");
            }

            stepInput.append(" ");
          }
          else if (this.previousStepInCompoundStep != null)
          {
            if (this.condition.equals("OR"))
            {
              actionType = 7;
            }
            else if (this.condition.equals("AND")) {
              actionType = 5;
            }
          }
        }
        else {
          // Outside a compound, FILTER runs over the running set, which counts one "("; negation
          // adds a second "(" for NOT.
          stepInput.append(" FILTER(");
          stepInput.append("{");
          stepInput.append(stepMDX);
          stepInput.append("}");
          stepInput.append(", ");
          b = true;
          paren++;

          if (this.isNegate)
          {
            stepInput.append(" NOT (");
            paren++;
            bTime = true;
          }
        }
        this.dataBasedFilterMDX = DataBasedFilter.getMDXExpression(dataSelection, stepInput.toString(), (DataItemDataBasedFilter)stepInterface);

        // For INTERSECT or UNION in a compound, the ")" that completeStepMDX places right after
        // the filter text closes FILTER. One fewer ")" is therefore counted here, and a final ")"
        // after the braces closes the outer function instead.
        if ((isCompoundStep) && ((actionType == 7) || (actionType == 5)))
        {
          paren--;
        }
      }
      catch (GenerationException e) {
        Logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateCompound.txt"), this);
        return stepMDX;
      }
      if (this.dataBasedFilterMDX != null)
      {
        retVal = completeStepMDX(this.dataBasedFilterMDX, actionType, stepFilterI, stepMDX);

        // Example in a compound with connector AND, no negation and a non-data-based previous
        // step: paren drops from 1 to 0 and brace is 1. "INTERSECT(P,  { FILTER({I}, ...)"
        // therefore gets "}" and then ")". Outside a compound, paren 1 and brace 0 add a single
        // ")".
        if (b)
        {
          for (int j = 0; j < paren; j++)
          {
            retVal = retVal + ")";
          }

          for (int j = 0; j < brace; j++)
          {
            retVal = retVal + "}";
          }

          if ((isCompoundStep) && ((actionType == 7) || (actionType == 5)))
          {
            retVal = retVal + ")";
          }
        }

        buf.append(retVal);
      }
      return buf.toString();
    }

    if ((stepInterface instanceof DataItemMemberPropertiesFilter))
    {
      try
      {
        StringBuffer stepInput = new StringBuffer();

        if (this.compoundStep != null)
        {
          // The prefix is built as in the data-based branch, including the lookahead, which tests
          // whether the next step is a data-based filter.
          if (!(this.nextStepInCompoundStep instanceof DataItemDataBasedFilter))
          {
            stepInput.append(" { FILTER(");
            stepInput.append("{");
            stepInput.append(incomingMDX);
            stepInput.append("}");
            stepInput.append(", ");
            b = true;
            paren++;
            brace++;
            isCompoundStep = true;
            if (this.isNegate)
            {
              stepInput.append(" NOT (");
              paren++;
              bTime = true;
            }
          }

          if (this.previousStepInCompoundStep instanceof DataItemDataBasedFilter)
          {
            stepInput.append(stepMDX);
            stepInput.append(" ");
            if (this.condition.equals("AND"))
            {
              stepInput.append("AND");
            }

            if (this.condition.equals("OR"))
            {
              stepInput.append("OR");
            }

            stepInput.append(" ");
          }
          else if (this.previousStepInCompoundStep != null)
          {
            if (this.condition.equals("OR"))
            {
              actionType = 7;
            }
            else if (this.condition.equals("AND")) {
              actionType = 5;
            }
          }
        }
        else {
          stepInput.append(" FILTER(");
          stepInput.append("{");
          stepInput.append(stepMDX);
          stepInput.append("}");
          stepInput.append(", ");
          b = true;
          paren++;

          if (this.isNegate)
          {
            stepInput.append(" NOT (");
            paren++;
            bTime = true;
          }
        }

        String stepTemp = stepInput.toString();
        // Opened on first use and reused by later member-property steps; a null result is retried
        // on the next such step.
        if (this.metaI == null) {
          this.metaI = setISession(dataSelection);
        }

        Filter propFilter = new Filter();
        // propsFilter carries no property name, so it asks for the properties of the whole
        // dimension, while propFilter fetches only the named property to read its data type.
        Filter propsFilter = new Filter();

        propFilter.setCubeName(this.cubeName);

        propFilter.setDimensionName(this.dim);

        propsFilter.setCubeName(this.cubeName);

        propsFilter.setDimensionName(this.dim);

        String propertyName = ((DataItemMemberPropertiesFilter)stepInterface).getmemberPropertyNameExpression();

        propFilter.setPropertyName(propertyName);
        PropertyInterface prop = null;
        Class dataType = null;
        boolean success = true;
        List levelList = new ArrayList();
        try
        {
          prop = this.metaI.getProperty(propFilter);
          PropertyInterface[] props = this.metaI.getProperties(propsFilter);
          if (props != null)
          {
            for (int i = 0; i < props.length; i++)
            {
              PropertyInterface pi = props[i];
              // Collects the level of each property whose label matches the name ignoring case;
              // for example, "Color" matching labels on two levels yields both level names.
              if (propertyName.equalsIgnoreCase(pi.getLabel()))
              {
                levelList.add(pi.getLevel().getName());
              }
            }
          }
          else
          {
            Logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"), this);
            success = false;
          }

          // An unknown property falls back to the String type, and generation still continues.
          if (prop == null)
          {
            Logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"), this);
            try
            {
              dataType = Class.forName("java.lang.String");
            }
            catch (ClassNotFoundException e) {
              // java.lang.String is always loadable, so this throw is not reached in practice.
              throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MemberPropertyFilterNoRight.txt"));
            }

          }
          else
          {
            dataType = prop.getDataType();
          }

        }
        catch (OLAPException e)
        {
          Logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantGetProperty.txt"), this);
          // If the property list is missing or the lookup throws, generation stops for this step
          // and the running MDX is kept.
          success = false;
        }

        // When the property list is missing or the lookup throws, no new expression is generated
        // for this step and the running MDX is kept.
        if (success)
        {
          this.memberPropertyFilterMDX = MemberPropertyFilter.getMDXExpression(dataSelection, stepTemp, (DataItemMemberPropertiesFilter)stepInterface, dataType, di, levelList);
        }
        else
        {
          return stepMDX;
        }

        if ((isCompoundStep) && ((actionType == 7) || (actionType == 5)))
        {
          paren--;
        }
      }
      catch (GenerationException e) {
        Logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateCompound.txt"), this);
        return stepMDX;
      }
      if (this.memberPropertyFilterMDX != null)
      {
        retVal = completeStepMDX(this.memberPropertyFilterMDX, actionType, stepFilterI, stepMDX);

        if (b)
        {
          for (int j = 0; j < paren; j++)
          {
            retVal = retVal + ")";
          }

          for (int j = 0; j < brace; j++)
          {
            retVal = retVal + "}";
          }

          if ((isCompoundStep) && ((actionType == 7) || (actionType == 5)))
          {
            retVal = retVal + ")";
          }
        }
        buf.append(retVal);
      }
      return buf.toString();
    }

    // Consecutive rank steps joined by OR pass " ," ahead of the running MDX to the generator,
    // while AND adds nothing. After a step of another kind, negation selects EXCEPT and OR selects
    // UNION; AND sets no override here.
    if ((stepInterface instanceof DataItemRankFilter))
    {
      retVal = stepMDX;

      StringBuffer stepInput = new StringBuffer();

      if ((this.compoundStep != null) && (this.previousStepInCompoundStep != null))
      {
        if ((this.previousStepInCompoundStep instanceof DataItemRankFilter))
        {
          if (this.condition.equals("OR"))
          {
            stepInput.append(" ,");
          }

        }
        else if (this.isNegate)
          actionType = 4;
        else if (this.condition.equals("OR"))
        {
          actionType = 7;
        }
      }

      // The rank generator works on the running MDX, not on incomingMDX.
      stepInput.append(stepMDX);
      this.rankFilterMDX = RankFilter.getMDXExpression(stepInput.toString(), (DataItemRankFilter)stepInterface);

      if (this.rankFilterMDX != null)
      {
        retVal = completeStepMDX(this.rankFilterMDX, actionType, stepFilterI, stepMDX);
        buf.append(retVal);
      }
      return buf.toString();
    }

    if ((stepInterface instanceof DataItemMemberFilter))
    {
      // Action overrides follow the same order as for time filters: negation, then OR, then AND.
      if ((this.compoundStep != null) && (this.previousStepInCompoundStep != null))
      {
        if (this.isNegate)
          actionType = 4;
        else if (this.condition.equals("OR"))
          actionType = 7;
        else if (this.condition.equals("AND"))
        {
          actionType = 5;
        }

      }

      try
      {
        // The generator gets incomingMDX, not the running text; the running text enters only as
        // the left operand in completeStepMDX.
        this.memberFilterMDX = MemberFilter.getMDXExpression(dataSelection, incomingMDX, (DataItemMemberFilter)stepInterface);
      }
      catch (GenerationException e) {
        Logger.error(IQDataServicesResourceBundle.getStringResource("StepManagerCantCreateMemberStep.txt"), this);
        // On failure the result is incomingMDX, discarding earlier steps' changes for this run.
        retVal = incomingMDX;
        return retVal;
      }

      if (this.memberFilterMDX != null)
      {
        retVal = completeStepMDX(this.memberFilterMDX, actionType, stepFilterI, stepMDX);
        buf.append(retVal);
      }
      return buf.toString();
    }

    // Only non-drill navigation filters reach this branch. In a compound with a previous step, the
    // completed expression is combined with the running MDX a second time. For example, connector
    // OR, running S and completed N give "{ UNION(S, N)}"; operands and closers are written only
    // when the connector is AND or OR.
    if (!isDrill && (stepInterface instanceof DataItemNavigationFilter))
    {
      this.navigationFilterMDX = NavigationFilter.getMDXExpression(stepMDX, (DataItemNavigationFilter)stepInterface);

      if (this.navigationFilterMDX != null)
      {
        retVal = completeStepMDX(this.navigationFilterMDX, actionType, stepFilterI, stepMDX);

        if (this.compoundStep != null)
        {
          if (this.previousStepInCompoundStep != null)
          {
            if (this.isNegate)
            {
              buf.append("{ EXCEPT(");
            }
            else if (this.condition.equals("OR"))
            {
              buf.append("{ UNION(");
            }
            else if (this.condition.equals("AND"))
            {
              buf.append("{ INTERSECT(");
            }

            if ((this.condition.equals("AND")) || (this.condition.equals("OR")))
            {
              buf.append(stepMDX);
              buf.append(", ");
              buf.append(retVal);
              b = true;
              paren++;
              brace++;
            }

            for (int j = 0; j < paren; j++)
            {
              buf.append(")");
            }

            for (int j = 0; j < brace; j++)
            {
              buf.append("}");
            }
          }
          else
          {
            buf.append(retVal);
          }
        }
        else
          buf.append(retVal);
      }
      return buf.toString();
    }

    if ((stepInterface instanceof BusinessQueryRankFilter))
    {
      // Casts the selection to BusinessQuery, so this step applies only to business queries.
      String sortDirStr = ((BusinessQuery)dataSelection).getSortDirection(this.role).toString();

      BusinessQueryRankFilter bqRank = (BusinessQueryRankFilter)stepInterface;

      String bqRankMDX = BusinessQueryFilterRank.getMDXExpression(stepMDX, (BusinessQueryRankFilter)stepInterface);

      if (bqRankMDX != null) {
        // With no sort direction (SORT_NONE), the ranked set is ordered by the first rank
        // qualifier, or by the current measure when there is none, ascending with the hierarchy
        // broken. For example, R becomes "ORDER(R,[MEASURES].CURRENTMEMBER, BASC)".
        if (sortDirStr.equals("SORT_NONE"))
        {
          StringBuffer tmpBuffer = new StringBuffer();
          tmpBuffer.append("ORDER(");
          tmpBuffer.append(bqRankMDX);
          tmpBuffer.append(",");
          String tmpBuf = "[MEASURES].CURRENTMEMBER";
          List measureList = bqRank.getRankQualifiers();
          if ((measureList != null) && (measureList.size() > 0))
          {
            tmpBuf = getRankQualifier(measureList);
          }
          tmpBuffer.append(tmpBuf);
          tmpBuffer.append(", ");
          tmpBuffer.append("BASC");
          tmpBuffer.append(")");
          bqRankMDX = tmpBuffer.toString();
        }

        return bqRankMDX;
      }

      // When the generator returns null, the step yields an empty string.
      return buf.toString();
    }
    if ((stepInterface instanceof BusinessQueryDataBasedFilter))
    {
      // The generated text replaces the running MDX directly, without passing through
      // completeStepMDX.
      String bqDataBasedMDX = null;
      try {
        // A GenerationException is ignored and leaves the MDX unchanged.
        bqDataBasedMDX = BusinessQueryFilterDataBased.getMDXExpression(dataSelection, stepMDX, (BusinessQueryDataBasedFilter)stepInterface);
      }
      catch (GenerationException e)
      {
        return stepMDX;
      }

      if (bqDataBasedMDX != null) {
        return bqDataBasedMDX;
      }

      return buf.toString();
    }

    // A step matching none of the branches above leaves the running MDX unchanged.
    return stepMDX;
  }

  /**
   * Merges a step's generated text (actionString) with the running MDX according to actionType.
   * Example: running "{[T].[2020]}", action "{[T].[Q1]}" and type 7 give "UNION({[T].[2020]},
   * {[T].[Q1]})"; types 4 and 5 build EXCEPT and INTERSECT in the same operand order.
   */
  private String completeStepMDX(String actionString, int actionType, StepFilterInterface stepFilter, String stepMDX)
  {
    String stepInfo = null;
    StringBuffer stepBuffer = new StringBuffer();
    switch (actionType)
    {
    // Type 1 yields ", " plus the action text, without the running MDX.
    case 1:
      stepBuffer.append(", ");
      stepBuffer.append(actionString);
      break;
    // Type 2 puts the action text first, followed by the running MDX, as two comma-separated
    // parts.
    case 2:
      stepBuffer.append(actionString);
      stepBuffer.append(", ");
      stepBuffer.append(stepMDX);
      break;
    case 3:
      // Type 3 returns an empty string, discarding both texts.
      break;
    case 4:
      stepBuffer.append("EXCEPT(");
      stepBuffer.append(stepMDX);
      stepBuffer.append(", ");
      stepBuffer.append(actionString);
      stepBuffer.append(")");
      break;
    case 5:
      stepBuffer.append("INTERSECT(");
      stepBuffer.append(stepMDX);
      stepBuffer.append(", ");
      stepBuffer.append(actionString);
      stepBuffer.append(")");
      break;
    case 7:
      stepBuffer.append("UNION(");
      stepBuffer.append(stepMDX);
      stepBuffer.append(", ");
      stepBuffer.append(actionString);
      stepBuffer.append(")");
      break;
    // Every other type, including 6 and 0, returns the action text alone.
    default:
      stepBuffer.append(actionString);
    }

    stepInfo = stepBuffer.toString();

    return stepInfo;
  }

  /**
   * Turns a measure data item or a physical measure into MDX text. A Measure yields its unique
   * name, while a measure item with a string expression yields a bracketed name under [Measures],
   * built from the item's label after the literal prefix shown. Any other input throws, with a
   * message that depends on which check failed.
   */
  private static String buildCoreExpression(ExpressionInterface expr)
    throws Exception
  {
    StringBuffer coreExpression = new StringBuffer();

    if ((expr instanceof DataItem))
    {
      DataItem di = (DataItem)expr;

      ExpressionInterface diExpr = di.getExpression();

      if (di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
      {
        if ((diExpr instanceof Measure))
        {
          coreExpression.append(getMeasureExpression((Measure)diExpr));

        }
        else if ((diExpr instanceof ResourceAwareStringExpression))
        {
          String measureLabel = di.getLabel();
          coreExpression.append("[Measures].[&1");
          coreExpression.append(measureLabel);
          coreExpression.append("]");
        }
        else if ((diExpr instanceof StringExpression))
        {
          String measureLabel = di.getLabel();
          coreExpression.append("[Measures].[&1");
          coreExpression.append(measureLabel);
          coreExpression.append("]");
        }
        else
        {
          throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadStringTypeForDataItem.txt"));
        }
      }
      else
      {
        throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedDataItemMustBeMeasure.txt"));
      }
    }
    else if ((expr instanceof Measure))
    {
      coreExpression.append(getMeasureExpression((Measure)expr));
    }
    else
    {
      throw new Exception(IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadTypeForDataItem.txt"));
    }

    return coreExpression.toString();
  }

  /**
   * Returns null after logging when the unique name cannot be read.
   */
  private static String getMeasureExpression(Measure measure)
  {
    StringBuffer measureInfo = new StringBuffer();

    String measureLevelName = null;
    try
    {
      measureLevelName = measure.getUniqueName();
    }
    catch (MetadataException e)
    {
      try
      {
        Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"), Class.forName("com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration"));
      }
      catch (ClassNotFoundException cnfe) {
      }
      return null;
    }

    measureInfo.append(measureLevelName);
    return measureInfo.toString();
  }

  /**
   * Only the first qualifier is used, so the caller must pass a non-empty list. A StringExpression
   * contributes its text and any other expression goes through buildCoreExpression; if either
   * fails, the result is an empty string.
   */
  private static String getRankQualifier(List list)
  {
    Object rankQualifier = list.get(0);

    String rankQualifierString = "";
    if ((rankQualifier instanceof StringExpression))
    {
      StringExpression se = (StringExpression)rankQualifier;
      try
      {
        rankQualifierString = se.getText();
      }
      catch (MetadataException localMetadataException)
      {
      }
    }
    else if ((rankQualifier instanceof ExpressionInterface))
    {
      ExpressionInterface ei = (ExpressionInterface)rankQualifier;
      try
      {
        rankQualifierString = buildCoreExpression(ei);
      }
      catch (Exception localException) {
      }
    }
    return rankQualifierString;
  }

  /**
   * Turns a missing class into NoClassDefFoundError, so a logging source that cannot be found
   * stops the caller rather than being skipped.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
