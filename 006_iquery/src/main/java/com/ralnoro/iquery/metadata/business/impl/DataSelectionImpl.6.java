package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryTupleFilter;
import com.ralnoro.iquery.metadata.business.step.olap.StepManager;
import com.ralnoro.iquery.metadata.business.step.olap.TupleFilterMemberQualifier;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.PromptValuesInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public class DataSelectionImpl extends AbstractBusinessModel implements
  DataSelection,
  CancelQuerySupport.CancellableQuery,
  ExplicitJoinPathSupport,
  EffectiveObjectsCacheSupport {

    //------------------------------------------------
    // Data item private members
    //------------------------------------------------

    private List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();

    /**
     * Maps a Role to a two-element array: [0] holds the selected items in that role and [1] holds
     * their data items at the same indexes. rebuildCachedItems derives this map and
     * cachedResultItems from selectedItems.
     */
    private Map cachedSelectedItemsByRole = new HashMap();

    private List cachedResultItems = ListUtils.newCOWList();

    //------------------------------------------------
    // Allowable Actions private members
    //------------------------------------------------
    private final List<BusinessQueryActionType> _disabledActions = new ArrayList<BusinessQueryActionType>(0);

    private List<BusinessQueryActionType> _validActions = new ArrayList<BusinessQueryActionType>();

    //------------------------------------------------
    // Step private members
    //------------------------------------------------
    private List<StepInterface> _rowSteps = new ArrayList<StepInterface>();

    private List<StepInterface> _columnSteps = new ArrayList<StepInterface>();

    //------------------------------------------------
    // Prompt private members
    //------------------------------------------------

    protected QueryPrompts _queryPrompts;

    private Map strategyProperties = new HashMap();

    /**
     * Default logger initialization.
     */
    private static final Logger _logger = LogManager.getLogger(DataSelectionImpl.class);

    /*
     * Step filters may use fraction of total expressions, and column/row filter steps may not have
     * corresponding result items selected for measure qualifiers or members from member qualifiers.
     * In these cases a Reason is added for the DataSelection to be not valid.
     */
    private void getReasonsStepFilterNotValid(List<Reason> reasons, StructureOfData inputStructure) {
      StepInterface step;
      // only OLAP
      if (inputStructure.isOLAP()) {
        // Row and column steps are checked in one pass by appending the column steps to the list
        // returned for rows, so that list must accept additions.
        List<StepInterface> steps = getSteps(Role.ROW);
        steps.addAll(getSteps(Role.COLUMN));
        for (Iterator i = steps.iterator(); i.hasNext();) {
          step = (StepInterface) i.next();
          List<FractionOfTotalExpression> fotExprs = step.getResources(FractionOfTotalExpression.class, 65535);
          for (Iterator i2 = fotExprs.iterator(); i2.hasNext();) {
            FractionOfTotalExpression fote = (FractionOfTotalExpression) i2.next();
            // This is the fallback text if the readable form cannot be built. The warning is
            // logged and validation goes on.
            String offendingFoTText = " " + fote; // Default
            try {
              offendingFoTText = StringExpressionUtil.getInstance().getReadableText(fote);
            } catch(MetadataException e) {
              _logger.warn("MetadataException encountered getting StringExpression for FOT.");
            }
            // One Reason is added for each fraction-of-total expression found in a step.
            Reason reason = new Reason(step, 4, 112, "DataSelectionImpl.StepFilters.FractionOfTotal.fmt.txt", offendingFoTText, step.toString());
            reasons.add(reason);
          }

          //checking if result items where corresponding qualifiers are applied
          //are contained into result steps
          //row filters
          List<DataItem> rowDataItems = getResultItems(Role.ROW);
          this.checkTupleFilterAxis(reasons, rowDataItems, _rowSteps);
          //column filters
          List colDataItems = getResultItems(Role.COLUMN);
          this.checkTupleFilterAxis(reasons, colDataItems, _columnSteps);
        }
      }
    }

    /**
     * Adds a Reason for each tuple filter step of the axis whose measure qualifier or member
     * qualifiers refer to data items that are not on the axis, or whose member qualifier has no item.
     */
    private void checkTupleFilterAxis(List<Reason> reasons, List dataItemsOnAxis, final List axisSteps) {
      BusinessQueryTupleFilter btf;
      StepInterface step;
      DataItem measureInTuple;
      for (Iterator stepIterator = axisSteps.iterator(); stepIterator.hasNext();) {
        step = (StepInterface) stepIterator.next();
        // Only tuple filter steps are checked; other step types on the axis produce no Reason.
        if (step instanceof BusinessQueryTupleFilter) {
          btf = (BusinessQueryTupleFilter) step;
          measureInTuple = btf.getMeasuresQualifier();
          // A missing measure qualifier is not a reason for invalidity; it is only traced for
          // debugging.
          if (measureInTuple != null) {
            // The check uses List.contains, so the qualifier must equal an item currently on the
            // same axis.
            if (!dataItemsOnAxis.contains(measureInTuple)) {
              Reason reason = new Reason(step, 4, 241, "DataSelectionImpl.StepFilters.FilterTuple.fmt.txt", btf.getMeasuresQualifier().getLabel());
              reasons.add(reason);
            }
          } else {
            MDXGenerationUtil.applyDebugStatement("There are no measure qualifier for this filter", getClass());
          }

          //member qualifiers
          List memberQualifier = btf.getMemberQualifiers();
          if (memberQualifier != null) {
            for (Iterator btfI = memberQualifier.iterator(); btfI.hasNext();) {
              TupleFilterMemberQualifier tfQ = (TupleFilterMemberQualifier) btfI.next();
              // Null entries in the qualifier list are skipped silently. A qualifier that has no
              // member item gets its own NullFilterTuple Reason below.
              if (tfQ != null) {
                DataItem dataItemInMemberQualifier = tfQ.getMemberItem();
                if (dataItemInMemberQualifier != null) {
                  if (!dataItemsOnAxis.contains(dataItemInMemberQualifier)) {
                    Reason reason = new Reason(step, 4, 241, "DataSelectionImpl.StepFilters.FilterTuple.fmt.txt", dataItemInMemberQualifier.getLabel());
                    reasons.add(reason);
                  }
                } else {
                  Reason reason = new Reason(step, 4, 241, "DataSelectionImpl.StepFilters.NullFilterTuple.fmt.txt");
                  reasons.add(reason);
                }
              }
            }
          } else {
            MDXGenerationUtil.applyDebugStatement("There are no member qualifiers for this filter", getClass());
          }

        }
      }
    }

    //------------------------------------------------
    // Resource section
    //------------------------------------------------

    /**
     * Returns a list of all explicitly referenced objects in the business query.
     */
    protected List<BusinessModelObject> getAllExplicitlyReferencedBusinessModelObjects() {
      // The set drops objects referenced more than once, for example an item that is both a result
      // item and a sort item. It keeps first-seen order, so result items come first, then sort
      // order, filters and groups.
      LinkedHashSet<BusinessModelObject> bmos = new LinkedHashSet<BusinessModelObject>();

      // result items
      bmos.addAll(getResultItems());

      // sort order
      bmos.addAll(getSortOrderPrecedence());

      // filters
      bmos.addAll(getFilters());

      // groups
      bmos.addAll(getGroups());

      return new ArrayList<BusinessModelObject>(bmos);
    }

    /**
     * Log a warning indicating potentially incorrect model usage.
     *
     * @param listOfBusinessModelObjects The list of businessModelObjects to check.
     */
    private void warnOfPotentialIllegalModelUsage(List listOfBusinessModelObjects) {
      // for each object in the list
      if (_logger.isDebugEnabled()) {
        Iterator it = listOfBusinessModelObjects.iterator();
        while (it.hasNext()) {
          Object obj = it.next();

          // obj is declared as Object, so this calls the single-object overload below rather than
          // recursing into this list version.
          warnOfPotentialIllegalModelUsage(obj);
        }
      }
    }

    /**
     * Helper method to simplify warnOfPotentialIllegalModelUsage. It will do the work
     * done by warnOfPotentialIllegalModelUsage of a list on individual AbstractBusinessModelObject's.
     */
    private void warnOfPotentialIllegalModelUsage(Object obj) {
      if (_logger.isDebugEnabled()) {
        if (obj instanceof AbstractBusinessModelObject) {
          AbstractBusinessModelObject bmoi = (AbstractBusinessModelObject) obj;
          BusinessModel bm = bmoi.getBusinessModel();
          // Models are compared by identity, so an equal but separate model instance is also
          // reported.
          if (bm != getBusinessModel()) {
            // Object came from a different model!
            _logger.debug(IQModelImplUtilities.getMessage("BusinessQueryImplIllegalModelUsage.txt"));
            String msg = IQModelImplUtilities.getMessage("BusinessQueryImplObjectAndAttributes.fmt.txt",
                    bmoi.getIdentityString());
            _logger.debug(msg);
            String msg2 = IQModelImplUtilities.getMessage("BusinessQueryImplObjectUsedDirect.fmt.txt",
                    bm.getID(), getBusinessModel().getID(), getBusinessModel().getID());
            _logger.debug(msg2);
          }
        } else if (_logger.isDebugEnabled()) {
          String msg = IQModelImplUtilities.getMessage("BusinessQueryImplModelObjectExpected.fmt.txt",
                  obj.toString());
          _logger.debug(msg);
        }
      }
    }

    //------------------------------------------------
    // Step section
    //------------------------------------------------

    /**
     * Adds a new step to the query.
     * Column and Row are currently supported as valid steps
     *
     * @param stepRole The role for this step. It should be either Role.COLUMN or Role.ROW.
     * @exception
     *  MetadataException If something goes wrong whilst adding the new step.
     * @see com.ralnoro.iquery.metadata.business.step.StepInterface
     * @see Role#COLUMN
     * @see Role#ROW
     */
    @Override
    public void addStep(StepInterface step, Role stepRole) throws MetadataException {
      // stepRole must be non-null, because equals is called on it. Only ROW and COLUMN are
      // accepted; any other role is logged and rejected with
      // IQueryServicesIllegalArgumentException.
      if (stepRole.equals(Role.ROW)){
        StepManager.addStep(step, _rowSteps);
      } else if (stepRole.equals(Role.COLUMN)) {
        StepManager.addStep(step, _columnSteps);
      } else {
        MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryBadRole.txt");
        _logger.error(msg);
        throw new IQueryServicesIllegalArgumentException(msg);
      }
      // The change event fires only after the step has been added. A rejected role throws first,
      // so listeners are not notified.
      fireChangeEvent("The step list has changed"); //$NON-NLS-1$
    }

    /**
     * Gets a step from the query.
     *
     * @exception IQueryServicesIllegalArgumentException
     *     If stepRole is not a supported role.
     */
    @Override
    public StepInterface getStep(int stepNumber, Role stepRole) {
      if (stepRole.equals(Role.ROW)){
        return StepManager.getStep(stepNumber, _rowSteps);
      } else if (stepRole.equals(Role.COLUMN)) {
        return StepManager.getStep(stepNumber, _columnSteps);
      } else {
        MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryBadRole.txt");
        _logger.error(msg);
        throw new IQueryServicesIllegalArgumentException(msg);
      }
    }

    /**
     * Gets the list of steps from the query.
     * The column and row steps are currently being supported.
     *
     * @see com.ralnoro.iquery.metadata.business.step.StepInterface
     * @exception IQueryServicesIllegalArgumentException If stepRole is neither row nor column.
     */
    @Override
    public List<StepInterface> getSteps(Role stepRole) {
      if (stepRole.equals(Role.ROW)){
        return StepManager.getSteps(_rowSteps);
      } else if (stepRole.equals(Role.COLUMN)) {
        return StepManager.getSteps(_columnSteps);
      } else {
        MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryBadRole.txt");
        _logger.error(msg);
        throw new IQueryServicesIllegalArgumentException(msg);
      }
    }

    /**
     * Resets and adds the provided list of step to
     * the existing list of items steps.
     *
     * @param steps A list of StepInterface.
     * @exception MetadataException If the steps cannot be set.
     * @see com.ralnoro.iquery.metadata.business.step.StepInterface
     */
    @Override
    public void setSteps(List<StepInterface> steps, Role stepRole) throws MetadataException {
      if (stepRole.equals(Role.ROW)){
        StepManager.setSteps(steps, _rowSteps);
      }  else if (stepRole.equals(Role.COLUMN)) {
        StepManager.setSteps(steps, _columnSteps);
      } else {
        MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryBadRole.txt");
        _logger.error(msg);
        throw new IQueryServicesIllegalArgumentException(msg);
    }
    // As in addStep, listeners are notified only when the role was accepted.
    fireChangeEvent("The step list has changed"); //$NON-NLS-1$
  }

  /**
   * Removes a step from the list of steps.
   *
   * @exception
   *  MetadataException If the step cannot be removed.
   */
  @Override
  public void removeStep(int stepNumber, Role stepRole) throws MetadataException {

    if (stepRole.equals(Role.ROW)){
      StepManager.removeStep(stepNumber, _rowSteps);
    }  else if (stepRole.equals(Role.COLUMN)) {
      StepManager.removeStep(stepNumber, _columnSteps);
    } else {
      MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("BusinessQueryBadRole.txt");
      _logger.error(msg);
      throw new IQueryServicesIllegalArgumentException(msg);
    }
    // As in addStep, listeners are notified only when the role was accepted.
    fireChangeEvent("The step list has changed"); //$NON-NLS-1$
  }

  @Override
  public List getQueryResources(Class c, int flags) {
    List resourceList = new ArrayList();

    // A fresh cache is used for each call and cleared in the finally block, even if collecting a
    // resource throws.
    EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();

    try {
      // Resources are gathered in this order: result items, sort order, filters, groups and
      // business rules. Duplicates across these groups are kept.
      addResources(resourceList, effectiveObjectCache.getEffectiveResultItems(this), c, flags);

      addResources(resourceList, effectiveObjectCache.getEffectiveSortOrderPrecedence(this), c, flags);

      addResources(resourceList, effectiveObjectCache.getEffectiveFilters(this), c, flags);

      addResources(resourceList, effectiveObjectCache.getEffectiveGroups(this), c, flags);

      addResources(resourceList, effectiveObjectCache.getEffectiveBusinessRules(this), c, flags);
    } finally {
      effectiveObjectCache.clear();
    }

    return resourceList;
  }

  private void addResources(List resources, List bmos, Class c, int flags) {
    Iterator iter = bmos.iterator();
    while (iter.hasNext()) {
      BusinessModelObject item = (BusinessModelObject)iter.next();

      // Null entries in an effective list are skipped.
      if (item != null) {
        List res = item.getResources(c, flags);
        resources.addAll(res);
      }
    }
  }

    //------------------------------------------------
    // Allowable Actions section
    //------------------------------------------------

    /**
     * Returns a list of actions that are valid for this query.
     *
     * @return
     *     A non-null list.
     */
    @Override
    public List getValidActions() {
      // A new list is returned, so callers cannot change _validActions through it.
      return new ArrayList<BusinessQueryActionType>(_validActions);
    }

    /**
     * Determines if the given BusinessQueryActionType can be applied to this query.
     * This will return false if the action constant passed to this method is disabled
     * using the setActionSupported method.
     *
     * @precondition The passed in actionType is a BusinessQueryActionType.
     */
    @Override
    public boolean isActionSupported(BusinessQueryActionType actionType){
      // STEP_EXCLUDE ignores the valid and disabled lists entirely, so setActionSupported has no
      // effect on the answer for it.
      if (actionType.equals(BusinessQueryActionType.STEP_EXCLUDE)) {
        return BusinessQueryTupleFilter.isFilterSelectionValid(this, null);
      }
      // An action is supported only if it is valid and has not been disabled.
      return _validActions.contains(actionType) && !_disabledActions.contains(actionType);
    }

    /**
     * Sets whether or not a specific action will be supported when building the query.
     *
     * @exception MetadataException If the action is enabled but is not a valid action for this query
     */
    @Override
    public void setActionSupported(@Nonnull BusinessQueryActionType actionType,
                                   boolean actionSupported) throws MetadataException {
      // A null action type is rejected here, before either list is consulted.
      Preconditions.ensureNonNull(actionType, _logger);

      if(actionSupported){
        // Enabling a valid action only removes it from the disabled list. Enabling an action that
        // is not valid throws before any change event is fired.
        if(_validActions.contains(actionType)){
          _disabledActions.remove(actionType);
        } else if (actionSupported){
          throw new MetadataException(IQModelImplUtilities.getMessageFormatter("BusinessQueryImplInvalidAction.txt"));
        }
      }else{
        // Only valid actions that are not already disabled are added, so _disabledActions never
        // holds duplicates or actions outside _validActions.
        if(_validActions.contains(actionType) && !_disabledActions.contains(actionType)){
          _disabledActions.add(actionType);
        }
      }

      // The change event fires on every successful call, even when the lists were left unchanged.
      fireChangeEvent("The list of supported actions has changed");
    }


    //------------------------------------------------
    // Other methods
    //------------------------------------------------

    /**
     * returns the index of the SelectedItem with the specified data item id
     */
    @Override
    public int getResultSetIndex(String dataItemID) {
      // The result is -1 for a null ID and for an ID that matches no output result item; otherwise
      // it is the first match.
      int indexToReturn = -1;

      // looping setup
      int i = 0;

      if (dataItemID != null) {
        List<SelectedItem> selectedItems = getSelectedItems();
        Iterator<SelectedItem> it = selectedItems.iterator();
        while (it.hasNext() && indexToReturn == -1) {
          SelectedItem selectedItem = it.next();

          // quick test if it's an output result item
          Role role = selectedItem.getRole();
          boolean isOutputResultItem = Role.isOutputResultRole(this, role);

          // if we have an output result item, check it for a result
          if (isOutputResultItem) {
            try {
              DataItem dataItem = selectedItem.getItem();
              String id = dataItem.getID();
              if (id != null && id.equals(dataItemID)) {
                // The index counts only output result items, so items in other roles are skipped
                // without advancing i. For example, with selected items A (output), B (not output)
                // and C (output), the ID of C gives 1, not 2.
                indexToReturn = i; // indexToReturn will exit loop when != -1
              } else {
                i++;
              }
            } catch (InvalidIDException e) {
              // ignore selected items with invalid (or null) items, the getID on this might be null
              i++;
            }
          }
        }
      }

      return indexToReturn;
    }

    @Override
    public EntityInterface getEntity() {
      return getInternalEntity();
    }

    protected EntityInterface getInternalEntity() {
      return _queryPrompts.getEntityBasedPrompts();
    }

    /**
     * Retrieves all of the obvious prompts needed for this query.
     * The values for these prompts should be filled in and passed into IQModel.getResults.
     *
     * @return The prompt values of this query.
     */
    @Override
    public final PromptValuesInterface getPromptValues() {
      // The cache lives only for this call and is cleared even when building the prompt values
      // fails.
      EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
      try {
        return getPromptValues(effectiveObjectCache);
      } finally {
        effectiveObjectCache.clear();
      }
    }

    /**
     * Retrieves all of the obvious prompts needed for this query.
     * The values for these prompts should be filled in and passed into IQModel.getResults.
     *
     * @param effectiveObjectCache The cache of effective objects to use.
     * @return The prompt values of this query, labelled in the default viewer locale.
     */
    @Override
    public PromptValuesInterface getPromptValues(EffectiveObjectsCache effectiveObjectCache) {
      Locale labelLocale = LocaleUtilities.getDefaultViewerLocale(this);
      return _queryPrompts.getParameterizedValues(effectiveObjectCache, labelLocale);
    }

    /**
     * Returns the list of all parameterized store processes.
     */
    protected List<RunStoredProcess> getParameterizedStoredProcesses() {
      return getEffectiveRules(RunStoredProcess.class);
    }

    @Override
    public String retrieveStrategyClassName() {
      StructureOfData inputStructure = getInputStructure();
      String strategy = null;

      Boolean.getBoolean("IQ.Testing.MFT");
      List<AssociationRule> returnList = null;
      // Relational data uses the association strategy only when there is at least one effective
      // association rule. Any input that is not relational uses the OLAP strategy.
      if (inputStructure.isRelational()) {

        // association rules select the association strategy
        returnList = getEffectiveRules(AssociationRule.class);

        if (!returnList.isEmpty()) {
          strategy = "com.ralnoro.iquery.strategies.sas.oma.relational.AssociationStrategy";
        } else {
          strategy = "com.ralnoro.iquery.strategies.sas.oma.relational.RelationalStrategy";
        }
      } else {
        strategy = "com.ralnoro.iquery.strategies.sas.oma.olap.OLAPStrategy";
      }
      return strategy;
    }

    // ----------------------------------------------
    // Impl specific methods
    // Notes: They are not part of the IQModel interface.
    // ----------------------------------------------

    @Override
    public BusinessModelReferenceInfo getReferenceInfo() {
      return new BusinessModelReferenceInfoImpl(this, getID());
    }

  @Override
  public AbstractModelReference getModelReference() {
    // The cast holds only while getReferenceInfo returns an AbstractModelReference, as the
    // implementation above does.
    return (AbstractModelReference) getReferenceInfo();
  }

  /**
   * @param strategyProperties the strategyProperties to set
   */
  public void setStrategyProperties(Map strategyProperties) {
    // The map is stored as given, so later changes by the caller are seen here. null is also
    // accepted.
    this.strategyProperties = strategyProperties;
  }

  /**
   * @return the strategyProperties
   */
  public Map getStrategyProperties() {
    return strategyProperties;
  }

  /**
   * Makes a copy of this data selection and returns it by writing it out
   * and reading it back. A parent business model, if any, is reused by
   * the copy rather than copied.
   */
  @Override
  public DataSelection copy() throws MetadataException {
    // Keyed by reference info, so the reader resolves the parent reference to this same model
    // instance instead of building a new one.
    Map reuseTheseBusinessModels = new HashMap();

    // get the business model for reuse -- it is a parent and so its
    // metadata is external to the data selection
    BusinessModel reusedParentBusinessModel = getParentBusinessModel();
    if (reusedParentBusinessModel != null) {
      // was provided by a parent, so the businessModel will have a reference
      // to it that is contained in the data selection and by reusing the
      // same businessModel object, we fulfill that...
      BusinessModelReferenceInfo reusedParentBusinessModelRefInfo =
        reusedParentBusinessModel.getReferenceInfo();
      reuseTheseBusinessModels.put(reusedParentBusinessModelRefInfo, reusedParentBusinessModel);
    }

    // scratch parent element for the written definition
    Element fakeParent = IQModelImplUtilities.newDocumentWithElementName("bogus"); //$NON-NLS-1$

    // now write the data selection under that element
    Element dsElement = write(fakeParent);

    // The copy is read back from the written XML, so it shares no step, item or action lists with
    // this object.
    DataSelection newDataSelection = getDataSelectionFactory().readDataSelectionNonStatic(
      dsElement, reuseTheseBusinessModels, getMetadataService(), getSession());
    return newDataSelection;
  }

  /**
   * Rebuilds the cached result items and, per role, the cached selected items
   * and their data items.
   */
  private void rebuildCachedItems() {
    // Existing per-role lists are cleared in place rather than removed, so a role that no longer
    // has items keeps an entry with two empty lists.
    if (cachedSelectedItemsByRole == null) {
      cachedSelectedItemsByRole = new HashMap();
    } else {
      Set cachedValues = cachedSelectedItemsByRole.entrySet();
      Map.Entry entry;
      Iterator iterator = cachedValues.iterator();
      Object[] value;
      while (iterator.hasNext()) {
        entry = (Map.Entry) iterator.next();

        value = (Object[])entry.getValue();
        ((List)value[0]).clear();
        ((List)value[1]).clear();
      }
    }

    if (cachedResultItems == null) {
      cachedResultItems = ListUtils.newCOWList(selectedItems.size());
    } else {
      cachedResultItems.clear();
    }

    Role role;
    for (SelectedItem item : selectedItems) {
      // Result items follow the order of selectedItems, whatever their role.
      cachedResultItems.add(item.getItem());

      role = item.getRole();

      // per role: [0] selected items, [1] their data items
      Object[] list = (Object[]) cachedSelectedItemsByRole.get(role);
      if (list == null) {
        list = new Object[2];
        list[0] = ListUtils.newCOWList();
        list[1] = ListUtils.newCOWList();
        cachedSelectedItemsByRole.put(role, list);
      }
      ((List)list[0]).add(item);
      ((List)list[1]).add(item.getItem());
    }
  }


  @Override
  protected String getDefinitionElementName() {
    return "DataSelection";
  }



  /**
   * This will return a Map containing the written Element and the
   * referenced info maps.
   */
  @Override
  public Map write(Element element, Map<QueryWriteOption, Object> writeOptions) throws MetadataException {
    // A null element is rejected before the options are validated or anything is written.
    if (element == null) {
      throw new IQueryServicesIllegalArgumentException(
        IQModelImplUtilities.getMessageFormatter("BusinessQueryImplMapItemNull.txt")); //$NON-NLS-1$
    }
    // Throw exception if the map contains a value that is not an instance
    // of the class associated with its QueryWriteOption.
    this.validateBusinessQueryWriteOptions(writeOptions);

    // This method already write this businessQuery as inline XML under the
    // defined parent.
    AbstractModel.ModelWritingResults internalResults =
      this.writeAsInlineXMLUnder(element, writeOptions);

    HashMap resultMap = new HashMap();
    // Callers read the results by these two key strings.
    resultMap.put("MODEL_ELEMENT", internalResults.getElement());
    resultMap.put("REFERENCED_INFOMAPS",internalResults.getReferencedInfoMaps());

    return resultMap;
  }

  public static void validateBusinessQueryWriteOptions(Map<QueryWriteOption, Object> writeOptions) {
      // If writeOptions non-null, throw if it contains a key-value pair
      // other than QueryWriteOption -> <associated type> or QueryWriteOption -> null
      if (writeOptions != null && writeOptions.size() > 0) {
        for (Map.Entry<QueryWriteOption, Object> entry : writeOptions.entrySet()) {
          QueryWriteOption option = entry.getKey();
          Object obj = entry.getValue();
          if (obj != null && !option.getAssociatedClass().isInstance(obj)) {
            MessageFormatter msg = IQModelImplUtilities.getMessageFormatter(
              "DataSelectionImpl.InvalidWriteOptionsDefined.fmt.txt",
              obj.getClass().getName(), Integer.valueOf(option.ordinal()));
            throw new IQueryServicesIllegalArgumentException(msg);
          }
        }
      }

    }


}
