package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AggregateEntity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.CascadeRule;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.services.session.SessionContextInterface;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A data selecton that allows a query to see through it to its parent data
 * selection.
 */
public class LookThroughDataSelectionImpl extends DataSelectionImpl implements LookThroughDataSelection {

  /**
   * Java object persistence element name
   */
  public static final String ELEMENT_LOOK_THROUGH_DATA_SELECTION="LookThroughDataSelection";

  /*
   * Whether the empty data replacement string has been overridden.  When 
   * true the overriding value is in the empty data format member of this 
   * object.  When false the value is either the data selection's parent's 
   * empty data format or the default value ("").
   */
  private boolean emptyDataFormatModified = false;

  /*
   * Whether the SortOrderPrecedence has been overridden.  When true the 
   * current value is in the sort order for this object.  When false the 
   * value is either the parent's sort order for the DataSelection or empty
   * if there is no parent.
   */
  private boolean sortOrderPrecedenceModified = false;

  /*
   * Whether the Total Mode has been overridden.  When
   * true the overriding value is in the totalMode member of this
   * object. When false the value is either the data selection's
   * parent's total mode or the default value
   * (BusinessQueryTotalModeType.VISUAL_VALUES).
   */
  private boolean totalModeModified = false;

  /*
   * The overridden query properties.  A query property without a value in
   * this object is inherited from the parent.
   */
  private OverriddenQueryProperties overriddenQueryProperties = new OverriddenQueryProperties();

  /**
   * Aggregate of this data selection's entity and the parent's entity.
   * Reset when a child business model is added or removed.
   */
  private AggregateEntity aggregateEntity;

  private static final Logger _logger = LogManager.getLogger(LookThroughDataSelectionImpl.class);

  /**
   *  Constructor for a new look through data selection.
   */
  public LookThroughDataSelectionImpl() {
  }

  /**
   * Create a new look through data selection related to a parent data selection.
   * @param parentDS a parent data selection
   */
  public LookThroughDataSelectionImpl(DataSelectionImpl parentDS) {
    super(parentDS);
  }

  /**
   * Create a new look through data selection related to a model not having parent.
   * @param session the session context
   * @param service the metadata service interface
   */
  public LookThroughDataSelectionImpl(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service) {
    super (session, service);
  }

  /**
   * Null means no parent. Every inherited getter then falls back to its own default: "" for the
   * empty data format, VISUAL_VALUES for total mode, false for query properties, and an empty list
   * for sort order.
   */
  @Nullable
  private DataSelection getParentDS() {
    return getParentDataSelection();
  }

  /**
   * Returns a list of the filters, the effective filter list for the parent and the filters added to this object.
   * @return a list of the filters
   */
  @SuppressWarnings("deprecation")
  @Override
  public List<FilterItem> getEffectiveFilters(EffectiveObjectsCache effectiveObjectsCache) {
    List<FilterItem> out;
    DataSelection parentDS = getParentDS();
    if (parentDS != null) {
      List<FilterItem> effectiveFilters;
      // The parent's list is copied, so merging local filters never changes the parent's list. The
      // parent's effective filters come first.
      effectiveFilters = parentDS.getEffectiveFilters();
      if (effectiveFilters != null)
        out = new ArrayList<FilterItem>(effectiveFilters);
      else
        out = new ArrayList<FilterItem>();
    } else {
      out = new ArrayList<FilterItem>();
    }

    List<FilterItem> filters = super.getFilters();
    Utils.addButNoDuplicates(out, filters);
    return out;
  }

  /**
   * Removes all the overridden filters set on this data selection.
   */
  @Override
  public void resetFilters() throws MetadataException {
    super.setFilters(new ArrayList<FilterItem>());
  }

  /**
   * Are there any filters/limits in this look through data selection.
   * @return whether there are overriding filters
   */
  @Override
  public boolean areFiltersModified() {
    // Only filters added to this selection count, so inherited filters alone give false.
    return super.getFilters().size() > 0;
  }

  /**
   * Will return the effective group list which is the groups for this look 
   * through data selection and the parent looked through to.
   * @return a list of the effective groups
   */
  @SuppressWarnings("deprecation")
  public List<BusinessGroup> getEffectiveGroups(EffectiveObjectsCache effectiveObjectsCache) {
    List<BusinessGroup> out;
    // if there is no parent business query object return our list of groups
    DataSelection parentDS = getParentDS();
    if (parentDS != null) {
      // if the parent business query didn't have a list of groups return our 
      // list of groups.  
      List<BusinessGroup> effectiveGroups;
      // As with filters, the parent's groups are copied first and local groups are merged after
      // them.
      effectiveGroups = parentDS.getEffectiveGroups();
      if (effectiveGroups != null)
        out = new ArrayList<BusinessGroup>(effectiveGroups);
      else
        out = new ArrayList<BusinessGroup>();
    } else {
      out = new ArrayList<BusinessGroup>();
    }
    List<BusinessGroup> Groups = super.getGroups();
    Utils.addButNoDuplicates(out, Groups);
    return out;
  }

  /**
   * Removes all the groups set on this look through data selection.
   */
  @Override
  public void resetGroups() throws MetadataException {
    super.setGroups(new ArrayList<BusinessGroup>());
  }

  /**
   * Are there any groups in this look through data selection.
   * @return whether there are overriding groups
   */
  @Override
  public boolean areGroupsModified() {
    // Only groups added to this selection count.
    return super.getGroups().size() > 0;
  }

  /**
   @return the replcement for empty data (missing) values in the data
   */
  @Override
  public String getEmptyDataFormat() {
    String out = null;
    // Resolution order is this selection's override, then the parent's value, then "".
    if (emptyDataFormatModified == true) {
      out = super.getEmptyDataFormat();
    } else {
      DataSelection parentDS = getParentDS();
      if (parentDS != null) {
        out = parentDS.getEmptyDataFormat();
      } else {
        out = "";  // the default.
      }
    }
    return out;
  }

  /**
   * Set the replacement for empty data (missing) values in the data.
   *
   * @param format the replacement value that SAS should use to fill bad values
   * in the data.
   * 
   * @throws MetadataException
   * 
   */
  @Override
  public void setEmptyDataFormat(String format) throws MetadataException {
    // The flag is raised before the call so that anything the superclass setter does that reads
    // the value back through getEmptyDataFormat already sees the override. If the setter throws,
    // the previous flag is restored so a failed set leaves the inherited value in effect.
    boolean savedFlag = this.emptyDataFormatModified;
    try {
      this.emptyDataFormatModified = true;
      super.setEmptyDataFormat(format);
    } catch (MetadataException e) {
      this.emptyDataFormatModified = savedFlag;
      throw e;
    }
  }

  /**
   * Reset the overriding format of the empty data to the parent's empty
   * data format or "".
   * @throws MetadataException
   */
  @Override
  public void resetEmptyDataFormat() throws MetadataException {
    // Only the flag is cleared. The stored format stays in the superclass but is hidden by
    // getEmptyDataFormat and is not written out by writeDefinition. A later reset-then-read
    // therefore yields the parent's value or "".
    emptyDataFormatModified = false;
    this.fireChangeEvent("The empty data format has changed");
  }

  /**
   * Returns true if the Empty Data Format of this data selection overrides
   * the parent's Empty Data Format or the default value ("").
   * @return true if the empty data format has been modified;
   */
  @Override
  public boolean isEmptyDataFormatModified() {
    return this.emptyDataFormatModified;
  }

  /**
   * Resets totalMode back to model's.
   * @throws MetadataException
   */
  @Override
  public void resetTotalMode() throws MetadataException {
    totalModeModified = false;
    this.fireChangeEvent("The totaling mode for query has changed");
  }

  /**
   * Returns true if query uses totalMode as set by user.
   *
   * @return true if total mode has been modified; false (default) if model's (from parent).
   */
  @Override
  public boolean isTotalModeModified() {
    return totalModeModified;
  }

  /**
   * Returns the totalling mode of the BusinessQuery object.
   *
   * @return get TotalMode
   */
  @Override
  public BusinessQueryTotalModeType getTotalMode() {
    BusinessQueryTotalModeType out = null;
    // Resolution order is this selection's override, then the parent's mode, then VISUAL_VALUES.
    if (totalModeModified == true) {
      out = super.getTotalMode();
    } else {
      DataSelection parentDS = getParentDS();
      if (parentDS != null) {
        out = parentDS.getTotalMode();
      } else {
        out = BusinessQueryTotalModeType.VISUAL_VALUES;  // the default.
      }
    }
    return out;
  }

  /**
   * Sets the totalling mode of the BusinessQuery object.
   *
   * @param totalMode TotalMode
   * 
   * @throws IllegalArgumentException
   * 
   */
  @Override
  public void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException {
    boolean savedFlag = totalModeModified;
    try {
      // Same pattern as setEmptyDataFormat: the flag is raised first and put back only if the
      // superclass rejects the mode with IllegalArgumentException.
      totalModeModified = true;
      super.setTotalMode(totalMode);
    } catch (IllegalArgumentException e) {
      totalModeModified = savedFlag;
      throw e;
    }
  }

  /**
   * Returns the value of the queryProperty in the lookTrough query, either the
   * overriding value of the query property if this query overrides it or the
   * parent's value of the query property if this query does not override it.
   *
   * @param prop the query property to check
   * 
   * @return the value of query property in the look through query
   */

  @Override
  public boolean getQueryProperty(BusinessQueryProperty prop) {
    Preconditions.ensureNonNull(prop, "business query property"); 
    boolean out;
    // A null result means this selection does not override the property.
    Boolean bool = overriddenQueryProperties.get(prop);

    if (bool != null) {
      out = bool.booleanValue();
    } else {
      DataSelection parentDS = getParentDS();
      if (parentDS != null) {
        out = parentDS.getQueryProperty(prop);
      } else {
        // With no override and no parent, every query property is false.
        out = false; // The default.
      }
    }
    return out;
  }

  /**
   * Sets the overriding value of the query property in the lookThrough query
   * and fires a change event when the overridden value changed.
   *
   * @param prop the property to modify
   * @param value the boolean value to set to
   * 
   * @throws MetadataException
   * 
   */
  @Override
  public void setQueryProperty(BusinessQueryProperty prop, boolean value) throws MetadataException {
    // Check to make sure the value is wanted
    setQueryPropertyCheck(prop,value);

    // Set the overriding value in look through 
    if (overriddenQueryProperties.set(prop,value) == true)
      this.fireChangeEvent("A query property has changed");
  }

  /**
   * Resets the value of the queryProperty in the overrides.
   * @param prop the property to reset to a inherited value
   * @throws MetadataException
   */
  @Override
  public void resetQueryProperty(BusinessQueryProperty prop) throws MetadataException {
    Preconditions.ensureNonNull(prop, "business query property"); 
    overriddenQueryProperties.remove(prop);
    // The event fires even when the property was not overridden.
    this.fireChangeEvent("A query property has changed");
  }

  /**  
   * Returns true if query property value of this look through data selection 
   * is overriding the parent's query property value.
   *
   * @return true if the prop has been modified
   */
  @Override
  public boolean isQueryPropertyModified(BusinessQueryProperty prop) {
    Preconditions.ensureNonNull(prop, "business query property"); 
    // This reports only local overrides, not the value the parent supplies.
    return overriddenQueryProperties.contains(prop);
  }

  public Map<BusinessQueryProperty,Boolean> getOverriddenQueryProperties() {
    return overriddenQueryProperties.getProperties();
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  
  @Override
  public void addResultItem(DataItem e, Role role) throws MetadataException {
    // Null is rejected here before the superclass sees it. The other result-item and selected-item
    // overrides below do the same.
    Preconditions.ensureNonNull(e, "dataItem"); 
    super.addResultItem(e, role);
  }

  private List<DataItem> getRecursiveDataItemsUsedByParentResultItems() {
    List<DataItem> out = new ArrayList<DataItem>();
    DataSelection parentDS = getParentDS();
    if (parentDS != null) {
      List<DataItem> ris = parentDS.getResultItems();
      for (DataItem parentResultItem : ris) {
        List<DataItem> resources = parentResultItem.getResources(DataItem.class, BusinessModel.SEARCH_THRU_ALL);
        // Duplicates are skipped, so a resource shared by several parent result items is listed
        // once.
        IQModelImplUtilities.addButNoDuplicates(out, resources);
      }
    }
    return out;
  }
  
  // Include only data items that are not found as a recursive resource of one of the parents result items.
  
  private List<Reason> reasonsNotValidToUseAsResultItems(List<DataItem> dataItems) {
    // Problems are collected as Reason objects rather than thrown, so validation reports every
    // unresolvable item at once.
    ArrayList<Reason> reasons = new ArrayList<Reason>();
    
    if (_logger.isDebugEnabled()) {
      _logger.debug("State of the LookThroughDataSelection in isValidToUseAsResultItems");
      _logger.debug("\n\n" + getFamilyStateDebugString()+"\n\n");
      _logger.debug("List of data items to validate as result items for the look through data selection " + getLabel() + " (id=" + getID() + ")\n" + dataItems.toString());
    }
      
    for (DataItem dataItem : dataItems) {
      DataSelection parentDS = getParentDS();
      
      // Compute the list of the parents result items for the look through data selection
      List<DataItem> parentResultItems;
      if (parentDS != null) 
        parentResultItems = parentDS.getResultItems();
      else
        parentResultItems = new ArrayList<DataItem>();

      // This is an identity check, so only items owned by this selection count as local. Every
      // other item is treated as coming from the parent.
      if (dataItem.getBusinessModel() == this) {
        // Each direct data item resource of a local data item must be in the list,
        // among the parent's result items or used by them.
        List<DataItem> nonrecursiveDataItemResources = dataItem.getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY);
        // Each direct resource of a local item must be resolvable. It may be in the list being
        // validated, be a parent result item, or be used by one. Otherwise a reason is recorded
        // against the resource, not against the local item.
        List<DataItem> recursiveParentResources=getRecursiveDataItemsUsedByParentResultItems();
        for (DataItem diResource : nonrecursiveDataItemResources) {
          if (!dataItems.contains(diResource) && !parentResultItems.contains(diResource) && !recursiveParentResources.contains(diResource))
            reasons.add(new Reason(diResource, Reason.REASON_NOT_USABLE_IN_QUERY, 111, "LookThroughDataSelection.InvalidResultItem.txt"));
        }
      } else {
        // Data item comes from the parent, so it must be one of the parent's
        // result items or used by them.
        if (!parentResultItems.contains(dataItem)) {
          // Check the recursivity factor
          List<DataItem> recursiveParentResources=getRecursiveDataItemsUsedByParentResultItems();
          if (!recursiveParentResources.contains(dataItem)) {
            reasons.add(new Reason(dataItem, Reason.REASON_NOT_USABLE_IN_QUERY, 111, "LookThroughDataSelection.InvalidResultItem.txt"));
          }
        }
      }
    }
    return reasons;
  }

  @Override
  public void addResultItems(@Nonnull List<? extends DataItem> dataItems, Role role) throws MetadataException {
    Preconditions.ensureNonNull(dataItems, "dataItems"); 
    super.addResultItems(dataItems, role);
  }

  @Override
  public void setResultItems(List<? extends DataItem> dataItems) throws MetadataException {
    Preconditions.ensureNonNull(dataItems, "dataItems"); 
    super.setResultItems(dataItems);
  }

  @Override
  public void insertResultItemsAt(DataItem e, Role role, int i) throws MetadataException {
    Preconditions.ensureNonNull(e, "dataItem"); 
    super.insertResultItemsAt(e, role, i);
  }

  @Override
  public void insertSelectedItemAt(SelectedItem e, int i) throws MetadataException {
    Preconditions.ensureNonNull(e, "dataitem");
    super.insertSelectedItemAt(e, i); 
  }

  /**
   * Returns the entity.
   * The entity is the entity of encapsulating data sub query with this
   * data sub query added.
   * @return the entity of this Business Model
   */
  @Override
  public EntityInterface getEntity() {
    // The aggregate is created lazily. propertyChange nulls it when a child business model is
    // added or removed, so the next call here starts from a new one.
    if (aggregateEntity == null) {
      aggregateEntity = new AggregateEntity();
    }
    
    // Remove all old entities
    Map oldEntities = aggregateEntity.getEntities();
    Set keys = oldEntities.keySet();
    // The keys are copied to an array before removing, so the loop does not iterate the key set
    // that removeEntity may be changing.
    Object[] keyArray = keys.toArray();
    for (int index = 0; index < keyArray.length; index++) {
      aggregateEntity.removeEntity((EntityInterface)keyArray[index]);
    }

    // Add new entities
    aggregateEntity.addEntity(super.getEntity(), this.getID());
    DataSelection parentDS = getParentDS();
    if  (parentDS != null) {
      aggregateEntity.addEntity(parentDS.getEntity(), parentDS.getID());
    }

    return aggregateEntity.getEntityInterface();
  }

  /**
   * Returns the entity not inherited from the parent.
   * @return the non inherited entity
   */
  @Override
  public EntityInterface getNonInheritedEntity() {
    // Unlike getEntity, this leaves out the parent's entity.
    return super.getInternalEntity();
  }


  /**
   * Returns the prompt values for this data selection.
   * Note that this call recursively calls getPromptValues on the parent and
   * combines the overriding prompt values into this prompt value.
   * @return the prompt values for this data selection.
   */
  @Override
  public PromptValuesInterface getPromptValues(EffectiveObjectsCache effectiveObjectsCache) {
    return getPromptValues(true, effectiveObjectsCache);
  }

  @Override
  public final PromptValuesInterface getPromptValues(boolean recursive) {
    // A fresh cache is created per call and cleared in finally, so nothing cached outlives this
    // call even if it throws.
    EffectiveObjectsCache effectiveObjectCache=new EffectiveObjectsCache();
    try {
      return getPromptValues(recursive, effectiveObjectCache);      
    } finally {
      effectiveObjectCache.clear();
    }
  }

  /**
   * When recursive is false, only the prompt values local to this selection are returned.
   * getCascadeRuleSet relies on this to build rules for local prompts only.
   */
  protected PromptValuesInterface getPromptValues(boolean recursive, EffectiveObjectsCache effectiveObjectsCache) {
    PromptValuesInterface values;
    values = super.getPromptValues(effectiveObjectsCache);
    if (recursive) {
      // The parent's values are added as a delegate before the local ones, so the combined set is
      // parent first, then this selection.
      PromptValuesInterface allValues = new PromptValues(new PromptGroup());
      
      // get the parent prompt values
      PromptValuesInterface parentPromptValues = null;
      DataSelection parentDS = getParentDS();
      // A DataSelectionImpl parent is given the same cache, so effective objects computed along
      // the chain are shared. Other parents use their no-argument call.
      if (parentDS instanceof DataSelectionImpl) {
        parentPromptValues = ((DataSelectionImpl)parentDS).getPromptValues(effectiveObjectsCache);
        // Add the parent prompt values 
        allValues.addPromptValuesDelegate(parentPromptValues);
      } else if (parentDS != null) {
        parentPromptValues = parentDS.getPromptValues();
        allValues.addPromptValuesDelegate(parentPromptValues);
      }
      // Add the prompt values local to this data selection
      allValues.addPromptValuesDelegate(values);
      values = allValues;
    }
    return values;
  }

  /**
   * Returns an empty map, since a look through data selection has no data
   * source prefilters of its own.
   * @return non-null map of prefilter prompts 
   */
  @Override
  @Nonnull
  protected Map<FilterSetMember, List<Prompt>> getPromptsInDataSourcePrefilters(EffectiveObjectsCache effectiveObjectsCache) {
    // The parent's data source prefilters of the parents are counted when getting the parent's prompt values.
    return Collections.emptyMap();
  }

  /**
   * Returns any StoredProcesses (actions) that have parameters (prompts)
   * associated with them.  This doesn't include run stored processes
   * associated with the parent data selection.
   * @return list of stored processes that have prompts for values
   */
  @Override
  protected List<RunStoredProcess> getParameterizedStoredProcesses() {
    //The parent data selection should be dealing with the actions of its
    //stored processes not the look-through data selections.
    return getObjects(false, RunStoredProcess.class);
  }

  /**
   * Return the effective sort order precedence list for this object, based
   * on the overridden or inherited sort order.
   * @return list of the sort precedence list 
   */
  @Override
  public List<DataItem> getEffectiveSortOrderPrecedence() {
    List<DataItem> sortOrder;
    sortOrder = getLookThroughSortOrderPrecedence();
    return getEffectiveSortOrderPrecedence(sortOrder);
  }

  /**
   * Get the overridden sort order or the one inherited from the parent.
   */
  private List<DataItem> getLookThroughSortOrderPrecedence() {
    List<DataItem> sortOrder;
    if (sortOrderPrecedenceModified == true) {
      sortOrder = super.getSortOrderPrecedence();
    } else {
      DataSelection parentDS = getParentDS();
      // A look-through parent is asked for its raw overridden-or-inherited order rather than its
      // effective one. This keeps the chain resolving to the nearest ancestor that overrides, and
      // the effective conversion runs once, in getEffectiveSortOrderPrecedence.
      if (parentDS instanceof LookThroughDataSelectionImpl) {
        sortOrder = ((LookThroughDataSelectionImpl)parentDS).getLookThroughSortOrderPrecedence();
      } else if (parentDS != null) {
        sortOrder = parentDS.getSortOrderPrecedence();
      } else {
        // With no parent and no override, the order is empty.
        sortOrder = new ArrayList<DataItem>();
      }
    }
    return sortOrder;
  }

  /**
   * Sets the sort precedence list.
   *
   * @param sortOrderPrecedence List of DataItems in the sort order precedence list.
   * 
   * @throws MetadataException
   * 
   */
  @SuppressWarnings("deprecation")
  @Override
  public void setSortOrderPrecedence(List sortOrderPrecedence) throws MetadataException {
    boolean savedFlag = this.sortOrderPrecedenceModified;
    try {
      // Same pattern as setEmptyDataFormat: the flag is raised before the superclass call and
      // restored when it throws MetadataException.
      this.sortOrderPrecedenceModified = true;
      super.setSortOrderPrecedence(sortOrderPrecedence);
    } 
    catch (MetadataException e) {
      this.sortOrderPrecedenceModified = savedFlag;
      throw e;
    }
  }

  /**
   * Reset the sort order to the parent data selection's sort order.
   * @throws MetadataException
   */
  @Override
  public void resetSortOrderPrecedence() throws MetadataException {
    // The stored list is kept. Clearing the flag makes getLookThroughSortOrderPrecedence return
    // the parent's order, and writeDefinition then drops the SortOrderPrecedence subelement.
    sortOrderPrecedenceModified = false;
    this.fireChangeEvent("The sort order list has changed");
  }

  /**
   * Returns true if the Sort Order Precedence of this data selection overrides
   * the parent's Sort Order Precedence.
   * @return true if the sort order precedence has been modified; false (default)
   * if model's (from parent).
   */
  @Override
  public boolean isSortOrderPrecedenceModified() {
    return sortOrderPrecedenceModified;
  }

  /**
   * The solve order is always inherited from the parent, so there is nothing
   * to reset.
   */
  @Override
  public void resetSolveOrderPrecedence () throws MetadataException {
  }

  /**
   * Since LookThroughDataSelection's do not override the solve order
   * precedence, this always returns false, as it is inherited from the
   * parent.
   * @return false
   */
  @Override
  public boolean isSolveOrderPrecedenceModified() {
    // The solve order is never overridden here, so this is always false.
    return false;
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    Object objThatChanged = event.getSource();
    // Any DataSelection source is handled here. Only the definition-changed and
    // child-added/removed names are re-fired. Other DataSelection events are dropped and never
    // reach super.propertyChange.
    if (objThatChanged instanceof DataSelection) { // ok so is it parent
      String propertyName = event.getPropertyName();
      if (propertyName.equals("The query's definition has changed and may cause different resultset results since prior to the definition change.")) {
        super.fireChangeEvent(propertyName);
      } else if (propertyName.equals("child business model added") || propertyName.equals("child business model removed")) {
        // The aggregate is dropped so getEntity builds a new one that reflects the changed
        // children.
        aggregateEntity = null;
        super.fireChangeEvent(propertyName);
      }
    } else {
      super.propertyChange(event);
    }
  }

  //////////////////////
  // Persistence Methods
  //////////////////////

  @Override
  protected String getDefinitionElementName() {
    return ELEMENT_LOOK_THROUGH_DATA_SELECTION;
  }

  /**
   * Obtains attributes from an attributes provider which are written by {@link #writeDefinition(Element, WritingContext)}
   * @param attrsProvider the source of the attributes
   * @throws org.xml.sax.SAXException
   */
  @Override
  public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
    super.consumeAttributes(attrsProvider);
    // A missing attribute means not overridden, so the value is inherited from the parent.
    totalModeModified = attrsProvider.consumeBooleanAttr("totalModeModified",false);
    emptyDataFormatModified = attrsProvider.consumeBooleanAttr("emptyDataFormatModified",false);
    sortOrderPrecedenceModified = attrsProvider.consumeBooleanAttr("sortOrderPrecedenceModified",false);
  }

  @Override
  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
    super.consumeRelatedObjects(riHolder);
    OverriddenQueryProperties tempQueryProperties = (OverriddenQueryProperties) riHolder.consumeObject("OverriddenQueryProps");
    // When no overridden properties were persisted, the existing empty set is kept, so every query
    // property inherits.
    if (tempQueryProperties != null)
      overriddenQueryProperties = tempQueryProperties;
  }

  /*
   * Writes the overridden flags and overridden query properties into the
   * element.
   * @param thisElement the element being written
   * @param writingContext the writing context
   * 
   * @throws MetadataException
   * 
   */
  @Override
  public void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
    super.writeDefinition(thisElement, writingContext);

    // Only true flags are written, and readers default missing flags to false. When a flag is
    // false, the value the superclass wrote is stripped so an inherited value is not persisted as
    // an override.
    if (emptyDataFormatModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement,"emptyDataFormatModified", emptyDataFormatModified);
    } else {
      IQModelImplUtilities.removeAttr(thisElement,"emptyDataFormat");
    }

    if (totalModeModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement,"totalModeModified", totalModeModified);
    } else {
      IQModelImplUtilities.removeAttr(thisElement,"totalMode");
    }

    if (sortOrderPrecedenceModified) {
      IQModelImplUtilities.setBooleanAttr(thisElement,"sortOrderPrecedenceModified", sortOrderPrecedenceModified);
    } else {
      IQModelImplUtilities.removeSubelement(thisElement,"SortOrderPrecedence");
    }

    // The properties are written only when there is something to persist. Because of this,
    // consumeRelatedObjects must cope with the object being absent.
    if (overriddenQueryProperties.containsPersistableValues()) {
      writeRelatedObject(overriddenQueryProperties, thisElement, writingContext, "OverriddenQueryProps");
    }
  }

  /**
   * Read a new look through data selection for a xml persistence.
   */
  public static LookThroughDataSelection readInNewLookThroughDataSelection(SessionContextInterface session, IntelligentQueryMetadataServiceInterface iqService, Element ltdsElement, Map reuseModels) throws MetadataException {
    // The selection is created without a parent, so until one is attached every inherited getter
    // falls back to its default.
    LookThroughDataSelectionImpl outLTDS = new LookThroughDataSelectionImpl(session, iqService);

    ModelVersion ver = IQModelImplUtilities.getModelVersionAttr(ltdsElement, "ver");
    // A true result selects the V2 reader. Otherwise the element is read in the V1 format with a
    // DataSelectionReadingContext.
    boolean v2XML = outLTDS.checkModelVersion(ver);
    if (v2XML) {
      ReadingContextV2 readingContext = new ReadingContextV2(outLTDS);
      readingContext.setModelsToReuse(reuseModels);
      outLTDS.readV2(ltdsElement, readingContext);
    } else {
      DataSelectionReadingContext readingContext = new DataSelectionReadingContext(outLTDS, reuseModels);
      outLTDS.readV1(ltdsElement, readingContext);
    }
    return outLTDS;
  }

  /** 
   * set attributes from a document read from a persistent datastore.
   * 
   * @param bqElement the element being read
   * @param readingContext the reading context
   */
  @Override
  protected void readDefinitionV1(Element bqElement, ReadingContext readingContext) throws MetadataException {   
    super.readDefinitionV1(bqElement, readingContext);

    // The V1 format carries only these two flags. totalModeModified keeps its default of false, so
    // total mode is inherited after a V1 read.
    emptyDataFormatModified = IQModelImplUtilities.getBooleanAttr(bqElement, "emptyDataFormatModified",false);
    sortOrderPrecedenceModified = IQModelImplUtilities.getBooleanAttr(bqElement, "sortOrderPrecedenceModified",false);
  }

  /**
   * Retrieves and sets the overriding value of the overridden query property
   * by looking for an attribute named by the persistent form of the query
   * property, and putting the value into the instance.
   *
   * @param element Element representing the BusinessQueryDefinition and any sub elements.
   * @param prop the query property
   * 
   */
  @Override
  protected void getAndSetPropertyValue (Element element, BusinessQueryProperty prop) throws MetadataException {
    // Check to see if this property is overriding any thing
    String attr = IQModelImplUtilities.getAttr(element, prop.getPersistentForm());
    // Only properties present as attributes become overrides. An absent attribute leaves the
    // property inherited.
    if (attr!=null) {
      boolean bool = IQModelImplUtilities.getBooleanAttr(element,prop.getPersistentForm(),false);
      overriddenQueryProperties.set(prop,bool);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Validate and repair code
  ///////////////////////////////////////////////////////////////////////////////////////////////
  
  @Override
  public List<Reason> getReasonsNotValid() {
    List<Reason> reasons = super.getReasonsNotValid();
    
    // Check that the result items can be resolved through this data selection or its parent
    List<DataItem> allResultItems = getResultItems();
    // The superclass reasons come first. The look-through check adds one reason for each result
    // item, or direct resource of one, that cannot be reached through the parent.
    reasons.addAll(reasonsNotValidToUseAsResultItems(allResultItems));

    return reasons;
  }

  @Override
  public CascadeRuleSet getCascadeRuleSet(EffectiveObjectsCache effectiveObjectsCache) throws MetadataException {
    CascadeRuleSet ruleSet = super.getCascadeRuleSet(effectiveObjectsCache);
    // Rules are built only for this selection's own prompts. Parent prompts are attached to them
    // as dependents.
    PromptValuesInterface promptValues = getPromptValues(false, effectiveObjectsCache);
    PromptValuesInterface parentPromptValues = null;
    DataSelection parentDS = getParentDS();
    // A parent that supports the cache shares it. With no parent, an empty prompt group is used,
    // so rules get no parent dependents.
    if (parentDS instanceof EffectiveObjectsCacheSupport)
      parentPromptValues = ((EffectiveObjectsCacheSupport)parentDS).getPromptValues(effectiveObjectsCache);
    else if (parentDS != null)
      parentPromptValues = parentDS.getPromptValues();
    else
      parentPromptValues = new PromptValues(new PromptGroup());
    List<PromptDefinitionInterface> ltdsPrompts = promptValues.getPromptGroup().getPromptDefinitions(true);
    for (PromptDefinitionInterface ltdsPrompt : ltdsPrompts) {
      CascadeRule rule = ruleSet.getRuleBasedOn(ltdsPrompt, promptValues);
      // An existing rule for the local prompt is extended. Otherwise a new rule is built,
      // extended, and added to the set.
      if (rule != null) {
        addCascadeDependencies((CascadeRuleImpl)rule, parentPromptValues, effectiveObjectsCache);
      } else {
        rule = new CascadeRuleImpl(new CascadeRuleItemImpl(ltdsPrompt, promptValues));
        addCascadeDependencies((CascadeRuleImpl)rule, parentPromptValues, effectiveObjectsCache);
        ((CascadeRuleSetImpl)ruleSet).addCascade(rule);
      }
    }
    return ruleSet;
  }

  private void addCascadeDependencies(CascadeRuleImpl rule, PromptValuesInterface promptValues, EffectiveObjectsCache effectiveObjectsCache) {
    List<FilterItem> filters = getEffectiveFilters(effectiveObjectsCache);
    // Every parent prompt becomes a dependent item of the rule at most once. Every effective
    // filter, parent or local, that uses the prompt's definition is added as a dependent filter at
    // most once.
    List<PromptDefinitionInterface> pds = promptValues.getPromptGroup().getPromptDefinitions(true);
    for (PromptDefinitionInterface pd : pds) {
      if (!rule.hasDependentItemFor(pd, promptValues)) {
        rule.addDependentItem(new CascadeRuleItemImpl(pd, promptValues));
      }
      for (FilterItem filter : filters) {
        List<Prompt> businessPrompts = filter.getPrompts(BusinessModel.SEARCH_THRU_ALL);
        for (Prompt bprompt : businessPrompts) {
          if (bprompt.getPromptDefinition().equals(pd) && !rule.containsDependentFilter(filter)) {
            rule.addDependentFilter(filter);
          }
        }
      }
    }
  }

  @Override
  public void setComputationalLocale(Locale newLocale) { 
    // The computational locale cannot be set on a look-through selection and always throws.
    throw new UnsupportedOperationException();
  }

	@Override
	protected void clearReferencesToModelItems() {
		super.clearReferencesToModelItems();
		
    	// After this, overriddenQueryProperties is null, so query property calls must not be made
    	// on this object.
    	overriddenQueryProperties.dispose();
    	overriddenQueryProperties=null;
	}
}
