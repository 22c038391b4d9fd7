package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.DataSelectionOrganizer;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Element;

/**
 * A data selection made of selected items, filters, query properties and prompts. Its effective
 * data sources, join path and cascade rules are computed through an EffectiveObjectsCache; each
 * public no-argument form creates its own cache and clears it when done.
 */
public class DataSelectionImpl extends AbstractBusinessModel implements
                                        DataSelection, 
                                        CancelQuerySupport.CancellableQuery, 
                                        ExplicitJoinPathSupport,
                                        EffectiveObjectsCacheSupport {

  
  /********************************************************************
   *  In-memory formulation
   *******************************************************************/
  private List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();
  private List<FilterItem> filters = new ArrayList<FilterItem>();
  /**
   * Stays empty until initializeValidActions finds a relational or OLAP input structure.
   */
  private List<BusinessQueryActionType> _validActions = new ArrayList<BusinessQueryActionType>();
  private QueryProperties queryProperties = new QueryProperties();
  protected QueryPrompts _queryPrompts;

  @Override
  protected void resolveExternalDependenciesV1(ReadingContext resolutionContext)
      throws MetadataException {
    resolveExternalItemReferences(resolutionContext);
  }

  @Override
  protected void postReadV1(ReadingContext readingContext)
      throws MetadataException {
    // The cached items are rebuilt from what was read before this selection is registered as a
    // child of its parent.
    rebuildCachedItems();
    getParent().addParentToChildLink(this);
  }

  
  /**
   * Finds or reads the model referenced by the reading context and makes it the parent.
   */
  private AbstractModel resolveReferencedModelV1(DataSelectionReadingContext readingContext)
      throws MetadataException {
    AbstractModel referencedModel = null;
        
    List modelRefs = readingContext.trustedGetModelReferences();
        
    // Only the first model reference is used. With no references, the parent is set to null.
    if (modelRefs.size() > 0) {
      AbstractModelReference modelRef = (AbstractModelReference) modelRefs.get(0);
      // A model already read in this context is reused. Only a newly read model is marked never
      // changeable below.
      referencedModel = readingContext.getModelToReuse(modelRef);
            
      if (referencedModel == null) {
        referencedModel = readFromLocationV1(modelRef, readingContext);
                
        // If the model cannot be read, the exception names the needed identity and the models that
        // were available for reuse.
        if (referencedModel == null) {
          String modelIDWeNeed = modelRef.getReferencedContainerIdentity();
          MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("BusinessModelImplModelReadFailed.fmt.txt", modelIDWeNeed, modelRef.getReferencedContainerIdentity(), readingContext.getModelReferencesOfModelsToReuse());
          throw new MetadataException(messageFormatter);
        }

        referencedModel.markContainerAndContentsNeverChangeable();
      }
    }

    setParent(referencedModel);
    return referencedModel;
  }
  
  /**   
   * Binds the external resources of this data selection.
   */
  protected void resolveExternalItemReferences(ReadingContext resolutionContext)
          throws MetadataException {
    DataSelectionExternalResourceResolver handler = new DataSelectionExternalResourceResolver(resolutionContext);
    handler.bindExternalResources();
  }

  private void readResultItemsV1(Element resultItemsElement, ReadingContext readingContext) throws MetadataException {
    // A missing result-items element leaves the selected items and the cached items untouched.
    if (resultItemsElement != null) {
      List/*<Element>*/ kidElements = IQModelImplUtilities.getSubelements(resultItemsElement);

      for (Iterator it = kidElements.iterator(); it.hasNext();) {
        Element kidElement = (Element) it.next();
        DataItem di = (DataItem) readingContext.readModelElement(kidElement);
        String roleAttr = IQModelImplUtilities.getAttr(kidElement, "role");
        Role role = null;
        if (roleAttr != null) {
            role = Role.fromPersistentForm(roleAttr);
        }              
        
        // any formatType attribute selects format type 1
        int formatType = 0;
        String formatTypeAttr = IQModelImplUtilities.getAttr(kidElement, "formatType");
        // The attribute's value is never examined, so formatType="0" still yields format type 1.
        if (formatTypeAttr != null) {
          formatType = 1;
        }
        
        SelectedItem selectedItem = new SelectedItem(di, role, formatType); 
        // This selection listens to each item so that propertyChange can refire the change and
        // rebuild the caches.
        selectedItem.addListener(this);
        readingContext.addItemCreatedDuringRead(selectedItem);
        selectedItems.add(selectedItem);
      }
      // The caches are rebuilt once, after every child element has been added, in document order.
      rebuildCachedItems();
    }
  }
  
  private void readQueryPropertiesV1(Element queryPropertiesElement) throws MetadataException {
      //depending on schema, not all properties are necessarily here
      
      if(queryPropertiesElement != null) {
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.RETURN_DISTINCT_VALUES);
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.EXCLUDE_EMPTY_DATA);
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE);
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION);
          getAndSetPropertyValue(queryPropertiesElement, BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);      
      }
  }
  
  protected void getAndSetPropertyValue(Element element, BusinessQueryProperty property) throws MetadataException { 
      // An absent attribute reads as false, so inside a present element an omitted property is
      // reset to false rather than kept.
      boolean bool = IQModelImplUtilities.getBooleanAttr(element, property.getPersistentForm(), false);
      queryProperties.set(property, bool);
  }
  

  /**
   * Initialize valid actions for query based on input structure
   */
  private void initializeValidActions() {
      StructureOfData inputStructure = getInputStructure();
      // If the structure is neither relational nor OLAP, the current list is kept. The constants
      // are copied so that the instance list can change without altering them.
      if (inputStructure.isRelational())
          _validActions = new ArrayList<BusinessQueryActionType>(VALID_RELATIONAL_ACTIONS);
      else if (inputStructure.isOLAP()) {
          _validActions = new ArrayList<BusinessQueryActionType>(VALID_OLAP_ACTIONS);
      }
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    Object objThatChanged = event.getSource();
        
    if (objThatChanged != null) {
      List bmos = getAllExplicitlyReferencedBusinessModelObjects();
            
      // Referenced objects are checked first. A SelectedItem that is also a referenced object
      // fires the generic message and does not rebuild the caches.
      if (bmos.contains(objThatChanged)) {
        // One of our sources model objects has changed; 
        // therefore the DataSelection must be marked as changed.
        fireChangeEvent("An object referenced by the BusinessQuery has changed"); 
      } else if (objThatChanged instanceof SelectedItem) {
        // One of our SelectedItems has changed; Fire an event.
        fireChangeEvent(event.getPropertyName());
        // The caches are rebuilt only for SelectedItem changes, and only after listeners have been
        // notified.
        rebuildCachedItems();
      }
    }
  }

  /********************************************************************
   * 
   *  Constants
   *  
   *******************************************************************/
  protected static final List<BusinessQueryActionType> VALID_RELATIONAL_ACTIONS = new ArrayList<BusinessQueryActionType>();
  protected static final List<BusinessQueryActionType> VALID_OLAP_ACTIONS;

  private Collection<? extends DataSource> getDataSources(Collection<? extends BusinessItem> businessItems) throws MetadataException {
    // A data source reached through several columns appears once, in first-seen order.
    LinkedHashSet<DataSource> dataSources = new LinkedHashSet<DataSource>();
    for(BusinessItem bmi : businessItems) {
      List<QualifiedColumn> columns = bmi.getResources(QualifiedColumn.class, 65531);

      for( QualifiedColumn qc : columns ) {
        dataSources.add(qc.getDataSource());
      }
    }
    return dataSources;
  }

  private List<DataSource> getEffectiveDataSources(EffectiveObjectsCache effectiveObjectCache, Collection<FilterItem> filters) throws MetadataException {

    List<DataSource> requiredDataSources = findRequiredDataSources(effectiveObjectCache);
    // Required data sources come first. The remaining ones follow in this order: join path, result
    // items, sort order, filters.
    LinkedHashSet<DataSource> effectiveDataSources = new LinkedHashSet<DataSource>(requiredDataSources);

    StructureOfData structure = getStructure();

    if(structure.isRelational()) {

      // A null argument means the cache's effective filters are used. The public overload always
      // passes null.
      if(filters == null) {
        filters = effectiveObjectCache.getEffectiveFilters(this);
      }

      JoinPathGeneratorImpl joinPathGenerator = new JoinPathGeneratorImpl(this);
      joinPathGenerator.generateJoinPath(filters, effectiveObjectCache);

      effectiveDataSources.addAll(joinPathGenerator.getUniqueDataSources());
      effectiveDataSources.addAll(getDataSources(effectiveObjectCache.getEffectiveResultItems(this)));
      effectiveDataSources.addAll(getDataSources(effectiveObjectCache.getEffectiveSortOrderPrecedence(this)));
      effectiveDataSources.addAll(getDataSources(filters));

    } else {
      // For non-relational data the filters argument is ignored, and every DataSource object is
      // returned.
      effectiveDataSources.addAll(getObjects(true, DataSource.class));
    }

    return new ArrayList<DataSource>(effectiveDataSources);
  }

  /**
   * @return list of the effective DataSources of this query.
   */
  @Override
  public final List getEffectiveDataSources() throws MetadataException {
    // A fresh cache is used for each call and is cleared in finally, even when an exception is
    // thrown. The caller receives a new ArrayList.
    EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
    try {
      List<DataSource> effectiveDataSources = effectiveObjectCache.getEffectiveDataSources(this);
      return new ArrayList<DataSource>(effectiveDataSources);
    } finally {
      effectiveObjectCache.clear();
    }
  }

  @Override
  public List<DataSource> getEffectiveDataSources(EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
    return getEffectiveDataSources(effectiveObjectCache, null);
  }


  /**
   * This method returns the joins necessary for the query. The list is empty for
   * non-relational data or when the generated path holds no Join objects.
   * 
   * @return a List of Join objects
   */
  @Override
  public final List<Join> getEffectiveJoinPath() throws MetadataException {
      EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
      try {
          List<Join> effectiveJoinPath = getEffectiveJoinPath(effectiveObjectCache);
          return effectiveJoinPath;
      } finally {
          effectiveObjectCache.clear();
      }
  }

  @Override
  public List<Join> getEffectiveJoinPath(EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
    List<Join> joinPath;
    StructureOfData structure = getStructure();

    if(structure.isRelational()) {
      JoinPathGeneratorImpl joinPathGenerator = new JoinPathGeneratorImpl(this);

      List<BusinessModelObject> generatedPath = joinPathGenerator.generateJoinPath(effectiveObjectCache);
      if(generatedPath.isEmpty()) {
        joinPath = Collections.emptyList();
      } else {
        // The first element decides the result. [Join, DataSource, Join] gives two joins, while
        // [DataSource, Join] gives an empty list.
        if( !(generatedPath.get(0) instanceof Join)) {
          joinPath = Collections.emptyList();
        } else {
          joinPath = new ArrayList<Join>(generatedPath.size());

          for(BusinessModelObject bmo : generatedPath) {
            if(bmo instanceof Join) {
              joinPath.add((Join) bmo);
            }
          }
        }
      }
    } else {
      joinPath = Collections.emptyList();
    }

    return joinPath;
  }

  /**
   * Gets cascade rules for this data selection. This is performed recursively on all subquery business queries.
   * 
   * @return the cascade rules for this Query
   */
  @Override
  public final CascadeRuleSet getCascadeRuleSet() throws MetadataException {
    EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
    try {
      CascadeRuleSet cascadeRuleSet = getCascadeRuleSet(effectiveObjectCache);
      return cascadeRuleSet;
    } finally {
      effectiveObjectCache.clear();
    }
  }


  @Override
  public CascadeRuleSet getCascadeRuleSet(EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
    CascadeRuleSetImpl results = new CascadeRuleSetImpl();

    // Keys are compared by identity, so there is one rule per prompt definition object.
    IdentityHashMap dependentPrompts = new IdentityHashMap();
    PromptValuesInterface queryPv =  this.getPromptValues(effectiveObjectCache);
    // This starts as every business prompt. Prompts consumed by cascades are removed, and the rest
    // are treated as unused prompts later on.
    List allUnusedBusinessPrompts = getBusinessPrompts(effectiveObjectCache);
    List allUsedFilters = new ArrayList(effectiveObjectCache.getEffectiveFilters(this));
    List filterCascades = new ArrayList();
    // put the FilterCascadeCollectors (aka, FilterCascadeContainers) in a list
    Object[] filters = allUsedFilters.toArray();
    int nFilters = filters.length;
    for (int i = 0; i < nFilters; i++) {
      Object filter = filters[i];
        if (filter instanceof FilterCascadeContainer) {
            FilterCascadeContainer fcc = (FilterCascadeContainer)filter;
            filterCascades.addAll(fcc.getCascades(true));
        }

      // Every effective filter is cast to FilterItem. The filter items it references are added
      // once each.
      IQModelImplUtilities.addButNoDuplicates(allUsedFilters, 
          ((FilterItem) filter).getResources(FilterItem.class, 1));

    }

    // filter cascade rules only apply when their dependent filter is used by this query
    List filterCascadeRules = getObjects(true, FilterCascadeRule.class);

    int numOfCascades = filterCascades.size() + filterCascadeRules.size();
    if (numOfCascades > 0) {
        Iterator iter = filterCascadeRules.iterator();
        while (iter.hasNext()) {
          FilterCascadeInterface fcr = (FilterCascadeInterface)iter.next();

          Prompt businessPrompt = fcr.getBusinessPrompt();
          // Rules count only when their dependent filter is used by this query. Cascades collected
          // from containers above are taken without that check.
          if (businessPrompt != null && validateFilterUsage(fcr.getDependentFilter(), allUsedFilters)) {
              updateDependentPrompts( dependentPrompts, queryPv, fcr);
              // Once its prompt is removed, the prompt is no longer treated as unused, so it gets
              // no dynamic-provider dependencies later.
              allUnusedBusinessPrompts.remove( businessPrompt );
          }
        }
        iter = filterCascades.iterator();
        while (iter.hasNext()) {
            FilterCascadeInterface fc = (FilterCascadeInterface)iter.next();
            Prompt businessPrompt = fc.getBusinessPrompt();
            if (businessPrompt != null) {
                updateDependentPrompts( dependentPrompts, queryPv, fc);
                allUnusedBusinessPrompts.remove( businessPrompt );
            }
        }
    }

    // go through all the subqueries to get all cascade rules in those as well
    Collection subqueries = DataSelectionOrganizer.getAllSubqueries(this);
    // Rules from subqueries are added before this query's own rules.
    for(Iterator sqIter = subqueries.iterator(); sqIter.hasNext();){
      BusinessQuery subquery = (BusinessQuery) sqIter.next();
      CascadeRuleSet subQueryRuleSet = subquery.getCascadeRuleSet();
      results.addAllCascadeRules(subQueryRuleSet.getRules());
    }

    List<PromptDefinitionInterface> preFilterPrompts = getPromptDefinitionsInPrefilters(effectiveObjectCache);
    if( ! preFilterPrompts.isEmpty() ) {
      addPromptDependenciesFromCollection(dependentPrompts, queryPv, allUnusedBusinessPrompts, preFilterPrompts);
    }
    results.addAllCascadeRules(dependentPrompts.values());

    // handle Stored Process  Prompts if there are any.
    Collection spd = _queryPrompts.getDependentStoredProcessPrompts(effectiveObjectCache);
    if( ! spd.isEmpty() ){
      addPromptDependenciesFromCollection(dependentPrompts, queryPv, allUnusedBusinessPrompts, spd);
    }
    results.addAllCascadeRules(dependentPrompts.values());

    return results;
    
  }

  /**
   * Returns the definitions of the prompts used in data source prefilters, without repeats.
   */
  private List<PromptDefinitionInterface> getPromptDefinitionsInPrefilters(EffectiveObjectsCache effectiveObjectCache) {
    List<PromptDefinitionInterface> promptDefinitions = new ArrayList<PromptDefinitionInterface>();
    Map<FilterSetMember,List<Prompt>> promptsUsedByDataSources = getPromptsInDataSourcePrefilters(effectiveObjectCache);

    // A prompt used by several prefilters contributes its definition once, in first-seen order.
    Set<Prompt> promptsFound = new LinkedHashSet<Prompt>();
    for( Iterator iter = promptsUsedByDataSources.keySet().iterator(); iter.hasNext(); ) {
      List prompts = (List) promptsUsedByDataSources.get( iter.next() );
      for( Iterator iterator = prompts.iterator(); iterator.hasNext(); ) {
        Prompt prompt = (Prompt) iterator.next();
        if( promptsFound.add(prompt) ) {
          PromptDefinitionInterface promptDefinition = prompt.getPromptDefinition();
          promptDefinitions.add(promptDefinition);
        }
      }

    }
    return promptDefinitions;
  }

  // adds dependencies for all prompts which use a dynamic value provider to the prompts in the promptsToBeDependentOn collection
  private void addPromptDependenciesFromCollection(IdentityHashMap dependentPrompts,
                                                   PromptValuesInterface queryPv,
                                                   List allUnusedBusinessPrompts,
                                                   Collection promptsToBeDependentOn) {
    PromptDefinitionInterface pd;
    // ccr are all the CascadeRules that have a dynamic value provider.
    List ccrWithDynamicValueProviders = new ArrayList();
    Set allCascadeRules = dependentPrompts.entrySet();
    // find all the prompts with a dynamic value provider
    CascadeRuleImpl rule;
    Map.Entry ruleEntry;
    // Collects the existing rules whose own prompt has a dynamic value provider.
    for( Iterator rulesIt = allCascadeRules.iterator(); rulesIt.hasNext(); ) {
      ruleEntry = (Map.Entry) rulesIt.next();
      rule = (CascadeRuleImpl) ruleEntry.getValue();
      if( usesADynamicValueProvider(rule.getItem().getPrompt())) {
        ccrWithDynamicValueProviders.add( rule );
      }
    }
    // find all the unused prompts with a dynamic value provider
    PromptValuesInterface pv;
    Prompt businessPrompt;
    int numOfUnusedPrompts = allUnusedBusinessPrompts.size();
    for( int i = 0; i < numOfUnusedPrompts; i++ ) {
      businessPrompt = (Prompt)allUnusedBusinessPrompts.get(i);
      pd = businessPrompt.getPromptDefinition();
      if( usesADynamicValueProvider(pd)) {
        // The lookup is by identity. An unused dynamic prompt gets a new rule only if no rule
        // exists yet for that definition object.
        if( ! dependentPrompts.keySet().contains(pd) ) {
          pv = queryPv.findPromptValuesForPromptDefinition(pd);
          rule = new CascadeRuleImpl( new CascadeRuleItemImpl( pd, pv) );
          dependentPrompts.put(pd, rule);
          ccrWithDynamicValueProviders.add( rule ); // add rule for this unused prompt to be used to find out if we need to create a dependency.
        } else {
          rule = (CascadeRuleImpl)dependentPrompts.get(pd);
          ccrWithDynamicValueProviders.add( rule );
        }
      }
    }
    // make each rule with a dynamic value provider depend on every prompt in promptsToBeDependentOn,
    // unless that rule is based on the same prompt.
    if( ! ccrWithDynamicValueProviders.isEmpty() ) {
      // One item is built per prompt and shared by every rule it is added to.
      Iterator it = promptsToBeDependentOn.iterator();
      CascadeRuleItemImpl crItem;
      while( it.hasNext() ) {
        pd = (PromptDefinitionInterface)it.next();
        PromptValuesInterface pdpv = queryPv.findPromptValuesForPromptDefinition(pd);
        crItem  = new CascadeRuleItemImpl( pd, pdpv );
        Iterator rulesWithdvp = ccrWithDynamicValueProviders.iterator();
        while( rulesWithdvp.hasNext() ) {
          rule = (CascadeRuleImpl)rulesWithdvp.next();
          // Prompts are compared by identity.
          if( rule.getItem().getPrompt() != crItem.getPrompt() ) // skip the rule's own prompt
          {
            // Each item is inserted at index 0, so later prompts come first. With A and then B, a
            // rule's items begin B, A.
            rule.addDependentItem( 0, crItem );
          }
        }
      }
    }
  }

  /**
   * Checks for a dynamic value provider on the Prompt definition.
   */
  private boolean usesADynamicValueProvider(PromptDefinitionInterface pd) {
    // A null definition gives false, because instanceof fails on null.
    boolean result = false;
    if( pd instanceof ValueProviderDefinitionInterface ) {
      ValueProviderDefinitionInterface vp = (ValueProviderDefinitionInterface)pd;
      if( vp.getValueProvider() instanceof DynamicValueProviderInterface ) {
        result = true;
      }
    }
    
    return result;
  }

    /**
     * Finds or creates the single rule for fc's prompt definition. Repeated calls for the same
     * definition add filters and dependent items to that same rule.
     */
    private void updateDependentPrompts(IdentityHashMap dependentPrompts, PromptValuesInterface queryPv, FilterCascadeInterface fc) {
        PromptDefinitionInterface pd =  fc.getPrompt();
        CascadableFilter filter = fc.getDependentFilter();
        CascadeRuleImpl rule = (CascadeRuleImpl)dependentPrompts.get(pd);
    
        if (rule  == null) {
          PromptValuesInterface pv = queryPv.findPromptValuesForPromptDefinition(pd);
          rule = new CascadeRuleImpl(new CascadeRuleItemImpl(pd, pv));
            dependentPrompts.put(pd,rule);
        }
    
        // add the filter to the rule
        rule.addDependentFilter(filter);
        // add the dependent prompt List
        Collection<PromptDefinitionInterface> dps = fc.getDependentPrompts();
        for(PromptDefinitionInterface dpd : dps) {
          PromptValuesInterface pdpv = queryPv.findPromptValuesForPromptDefinition(dpd);
          // Appended at the end, unlike the front insertion used for prefilter and stored process
          // prompts.
          rule.addDependentItem(new CascadeRuleItemImpl(dpd, pdpv));
        }
    }

}
