/*
 * Rewrites a data selection so that each table with prefilter rules is read through a filtered
 * subquery, and returns that table's postfilters separately. A caller first sets the selection,
 * and optionally the effective data sources. It then calls getGeneratedDataSelection, which lazily
 * builds a child selection holding one decorated relational-query data source per prefiltered
 * table. After that, fixupJoins swaps the original tables in a join list for those subqueries.
 * Filter lists for each member are gathered by walking the business model parent chain and are
 * cached per member, and permission-condition values are cached per model. The static canHandle is
 * a cheap precheck, and debug logging renders the built queries as SQL-like text.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRules;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCache;
import com.ralnoro.iquery.metadata.business.impl.FilterSetRuleItemsImpl;
import com.ralnoro.iquery.metadata.business.impl.FilterSetRulesImpl;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl2;
import com.ralnoro.iquery.metadata.business.impl.JoinPathGeneratorImpl;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FilterSetQueryGeneration handles FilterSetRuleItem instances as prefilters
 * by generating filtered subqueries for the affected tables.
 * 
 */

public class FilterSetQueryGeneration {

   
   // Fields for keeping track of the effective data sources so we dont do the
   // join path more than once
   private List<DataSource>                    _effectiveDataSources;

   // Fields for keeping track of the original parent query
   private DataSelection                       _dataSelection;

   // Fields for keeping track of subqueries generated given a table that
   // has a prefilter applied to it
   private Map<DataSourceTable, DataSourceRelationalQuery> _dataSourceSubQueryDataSourceMap 
                                                   = new LinkedHashMap<DataSourceTable, DataSourceRelationalQuery>();

   // Fields for keeping track of explicit prefilters
   private FilterSetRules                      _explicitFilterListMap 
                                                   = new FilterSetRulesImpl();
   /**
    * Complete filter list per FilterSetMember. _getExplicitDataSourceFilters fills it from the
    * model chain, and _createFilteredSubQuery later overwrites a member's entry with the fully
    * merged list. Once a member is present, the chain is not consulted again for it until this map
    * is cleared.
    */
   private FilterSetRules           _completePreFilterListMap 
                                                   = new FilterSetRulesImpl();

   // Fields for optmiziation
   private DataSelection                       _generatedDataSelection;
   /**
    * For each table, the qualified columns that the selection's filters, result items, join path
    * and sort items use, in first-seen order. It is rebuilt at the start of every generation and
    * read when choosing a subquery's result columns. Keys are held weakly.
    */
   private Map /* <DataSourceTable, List<QualifiedColumn> */ _referencedColumns
                                                = new WeakHashMap<DataSourceTable, List<QualifiedColumn>>();
   
   /**
    * Suffix counter appended to every generated ID (new selection, subquery, filter query). It is
    * only ever incremented and setDataSelection does not reset it, so IDs keep growing across
    * generations on one instance.
    */
   private int _countOfSubs = 0;

   /**
    * Permission-condition value lists keyed by model identity, filled lazily by
    * _getExplicitDataSourceFilters. Unlike the filter caches, setDataSelection does not clear it,
    * so the values survive a change of selection.
    */
   private Map _pcValuesByModel = new IdentityHashMap();
   
   private static final Logger _logger = LogManager.getLogger(FilterSetQueryGeneration.class);
      
   
   /**
    * getPostFilters iterates this list with no null check, so it must be set here, by
    * setDataSelection with override true, or by an earlier generation.
    */
   public void setEffectiveDataSources(List<DataSource> effectiveDataSources) {
      _effectiveDataSources = effectiveDataSources;
   }
   
   /**
    * Resets state for a new selection but keeps the current effective data sources. Any
    * MetadataException is logged at error level and not rethrown.
    */
   public void setDataSelection(DataSelection ds) {
      try {
         setDataSelection(ds, false);
      } catch (MetadataException me) {
         if (_logger.isEnabled(Level.ERROR)) {
            _logger.error(me.getLocalizedMessage());
         }
      }
   }

   /**
    * For each effective FilterSetMember, reads its complete filter list (cached or built from the
    * model chain), keeps only the postfilter part, and merges it into one list in data-source
    * order. Data sources that are not members are only logged, and the result is an empty list
    * when no member has postfilters.
    */
   public List<FilterItem> getPostFilters() 
                      throws GenerationException, MetadataException {
      List<FilterItem> filters = new ArrayList<FilterItem>();
      
      for (DataSource dataSource : _effectiveDataSources) {
         if (dataSource instanceof FilterSetMember) {
            FilterSetMember fsm = (FilterSetMember) dataSource;
            FilterSetRuleItems postfilters = _getExplicitDataSourcePostFilters(fsm);
            
            // The merge is done against the original selection, not the generated one, because
            // postfilters apply to the outer query.
            FilterSetRuleItemsImpl.mergeIntoFilterList(_dataSelection, filters, postfilters);
            
         } else {
            if (_logger.isDebugEnabled()) {
               _logger.debug("getPostFilters: " + dataSource + " is not a FilterSetMember.");
            }
         }
      }
      // The returned list is new on each call; callers can change it without touching cached
      // state.
      return filters;
   }
      
   
   /**
    * Clears the per-selection caches and the lazily generated result, so the next
    * getGeneratedDataSelection rebuilds from the new selection. _countOfSubs and _pcValuesByModel
    * are kept. With override set to true, the effective data sources are taken from the new
    * selection.
    */
   public void setDataSelection(DataSelection ds, boolean overrideEffectiveDataSources) 
                      throws MetadataException {
      _dataSelection = ds;
      _explicitFilterListMap.clear();
      _completePreFilterListMap.clear();
      _dataSourceSubQueryDataSourceMap.clear();
      // Nulling the cached result is what forces the rebuild; the stale caches cleared above would
      // otherwise leak into it.
      _generatedDataSelection = null;
      if (overrideEffectiveDataSources) {
         // Without the override, a list supplied earlier through setEffectiveDataSources stays in
         // force even though the selection changed.
         _effectiveDataSources = ds.getEffectiveDataSources();
      }
   }
   
   public  DataSelection getDataSelection() {
      return _dataSelection;
   }
      
   
   /**
    * Builds on the first call and then returns the same object until setDataSelection resets it.
    * If generation throws, nothing is cached, so the next call tries again.
    */
   public DataSelection getGeneratedDataSelection() 
         throws GenerationException, MetadataException {
      if (_generatedDataSelection == null) {
         _generatedDataSelection = _generateFilteredDataSelection();
      }
      return _generatedDataSelection;
   }
   
   
   /**
    * Static and cache-free. It walks from the selection up the parent chain, and for each model
    * asks a FilterSetRulesContainer for the combined rule list of every effective FilterSetMember.
    * It returns true on the first non-empty list. The list is not split into pre- and postfilters
    * here, so any non-empty combined list counts. It returns false when no model in the chain
    * yields one.
    */
   public static boolean canHandle(DataSelection selection, List effectiveDataSources) 
                     throws GenerationException, MetadataException {
      
      if (_logger.isDebugEnabled()) {
         _logger.debug("Testing canHandle for prefiltered: " + selection);
      }
      
      // Selections wrapped by the decorators this class creates are answered false. This keeps the
      // generated subqueries and filter queries from being prefiltered a second time.
      if (selection instanceof PrefilteredDsrqDecorator) {
         return false;
      }
      if (selection instanceof PrefilteredDataSelectionDecorator) {
         return false;
      }
      
      List pcValues = new ArrayList();

      // A null parent ends the walk, so a selection with no parents is checked on its own.
      for (BusinessModel model = selection; model != null; model = model.getParentBusinessModel()) {
         
         // The one list is reused for every model and cleared first, so each model's lookup sees
         // only its own permission conditions. Only InformationMapImpl2 models contribute any.
         pcValues.clear();
         if (model instanceof InformationMapImpl2) {
            ((InformationMapImpl2)model).getOmrPermissionConditions(pcValues);
         }

         Iterator dataSources = effectiveDataSources.iterator();
         while (dataSources.hasNext()) {
            DataSource dataSource = (DataSource)dataSources.next();
            
            if (dataSource instanceof FilterSetMember) {
               FilterSetRuleItems prefilterList = null;
               
               // Models that are not FilterSetRulesContainer contribute no rules and are skipped
               // for every data source.
               if (model instanceof FilterSetRulesContainer) {
                  prefilterList = ((FilterSetRulesContainer) model).getCombinedFilterSetRuleList
                                             ((FilterSetMember)dataSource,
                                             pcValues);
               }
               
               if (prefilterList != null) {
                  List prefilters = prefilterList.getList();
                  if (prefilters != null && prefilters.size() > 0) {
                     if (_logger.isDebugEnabled()) {
                        _logger.debug("canHandle: Found PreFilter: " + prefilters);
                     }
                     
                     return true;
                  }
               }
            }
         }
      }
      
      if (_logger.isDebugEnabled()) {
         _logger.debug("Not prefiltered - ignore");
      }
      
      return false;
   }
   
   
   /**
    * Resolves the effective data sources from the selection when none were supplied, then
    * delegates to the generating overload.
    */
   private DataSelection _generateFilteredDataSelection()
                     throws GenerationException, MetadataException {

      DataSelection selection = null;
      
      if (_effectiveDataSources == null) {
         if (_dataSelection == null) {
            _effectiveDataSources = getDataSelection().getEffectiveDataSources();
         } else {
            _effectiveDataSources = _dataSelection.getEffectiveDataSources();
         }
      }
      
      selection = _generateFilteredDataSelection(_effectiveDataSources);
      return selection;
   }
   
   /**
    * Clears the caches and computes referenced columns for the current selection. On the first
    * member with non-empty prefilters it creates a child selection newDS. Each prefiltered table
    * then gets a filtered subquery, wrapped in PrefilteredDataSelectionDecorator, attached to
    * newDS as a relational-query data source, wrapped again in PrefilteredDsrqDecorator, and
    * recorded for fixupJoins. When no member has prefilters, the original selection is returned
    * unchanged.
    */
   private DataSelection _generateFilteredDataSelection(List<? extends DataSource> effectiveDataSources)
                           throws GenerationException, MetadataException {

      // Cleared so filter lists are recomputed for the current selection, and so the map holds
      // only this run's subqueries for fixupJoins.
      _dataSourceSubQueryDataSourceMap.clear();
      _explicitFilterListMap.clear();
      _completePreFilterListMap.clear();
      
      DataSelection selection = getDataSelection();
      
      // Must run before any subquery is built, because _createFilteredSubQuery reads
      // _referencedColumns to pick its result columns.
      _initializeReferencedColumns(selection);
      
      DataSelection newDS = null;
      
      try {
         for (DataSource dataSource : _effectiveDataSources) {
            if (dataSource instanceof FilterSetMember) {
               FilterSetRuleItems prefilters = _getExplicitDataSourcePreFilters
                        ((FilterSetMember)dataSource);
                  
               if (prefilters != null && prefilters.size() > 0) {
                  // newDS is created once, on the first prefiltered member. Selections without
                  // prefilters therefore create no extra model.
                  if (newDS == null) {
                     // Checked only when newDS is first created. If any prompt used by these
                     // prefilters has a definition that references a DataItem, generation stops
                     // with a GenerationException before anything is built.
                     List<Prompt> prompts = prefilters.getResources(Prompt.class, -1);
                     for (Prompt prompt : prompts) {
                        PromptDefinitionInterface pd = prompt.getPromptDefinition();
                        
                        List<DataItem> di = pd.getReferencedResources(DataItem.class, true);
                        if (di != null && !di.isEmpty()) {
                           throw new GenerationException(
                                   IQDataServicesResourceBundle.getMessageFormatter(
                                         "FilterSetQueryGeneration._generateFilteredDataSelection.DynamicPromptCannotBaseOnDateItem.txt"));                           
                        }
                     }
                     
                     // The factory builds newDS from the original selection, which becomes the
                     // parent passed into each subquery below.
                     newDS = DataSelectionFactory.newDataSelection(selection);
                     
                     // For example, selection ID "Q1" with the counter at 0 gives the candidate
                     // "Q1_newDS0", which is passed through generateIntraModelID before use.
                     String newDS_ID = selection.generateIntraModelID(
                            selection.getID() + "_newDS" + (_countOfSubs++));
                     newDS.setID(newDS_ID);
                     newDS.setLabel(newDS_ID);

                     _copyPromptValues(getDataSelection(), newDS);                     
                  }

                  // Only relational tables can be replaced by a subquery data source; any other
                  // prefiltered member fails below.
                  if (dataSource instanceof DataSourceTable) {
                     DataSelection filteredSubQuery = _createFilteredSubQuery(newDS,
                           (DataSourceTable)dataSource,
                           (FilterSetMember)dataSource,
                           prefilters);

                     // The decorator marks the subquery so that canHandle declines it if it is
                     // checked again.
                     PrefilteredDataSelectionDecorator decoratedSubQuery = 
                        new PrefilteredDataSelectionDecorator(filteredSubQuery);

                     // The relational query is owned by newDS and registered as one of its data
                     // sources, not the original selection's.
                     DataSourceRelationalQuery dsrq = _createDataSourceRelationalQuery(newDS, decoratedSubQuery);
                     
                     // Setup prompt values
                     
                     _copyPromptValues(getDataSelection(), newDS);

                     DataSourceRelationalQuery decoratedDsrq = 
                           new PrefilteredDsrqDecorator(dsrq);

                     // Keyed by the original table. Insertion order is kept, so fixupJoins
                     // registers correlated names in data-source order.
                     _dataSourceSubQueryDataSourceMap.put(
                        (DataSourceTable)dataSource,
                        decoratedDsrq);
                  }
                  else {
                     // The message carries the data source's label.
                     MessageFormatter mft = IQDataServicesResourceBundle.
                        getMessageFormatter("FilterSetQueryGeneration._generateFilteredDataSelection" +
                                            ".CannotFilterNonRelationalTables.fmt.txt",
                                            dataSource.getLabel()); 
                     throw new GenerationException(mft);
                  }
               }
            }
         }
      } catch (MetadataException e) {
         // A partly built newDS is disposed before rethrowing. The subquery map is not cleared
         // here and keeps any entries added before the failure until the next generation or
         // setDataSelection.
         if (newDS != null) {
            newDS.dispose();
         }
         throw e;
      } catch (GenerationException e) {
         if (newDS != null) {
            newDS.dispose();
         }
         throw e;
      }
      // newDS exists only if at least one member had prefilters.
      if (newDS != null) {
         return newDS;
      }
      
      return selection;
   }

   /**
    * Clears first so columns from a previous selection do not remain.
    */
   private void _initializeReferencedColumns(DataSelection selection)
                                              throws MetadataException {

      _referencedColumns.clear();
      
      _fillInReferencedColumns(selection, _referencedColumns);
   }
   
   /**
    * Collects the qualified columns used by the selection's effective filters, result items, join
    * path and sort order, removes duplicates, and groups them by owning table in the given map. A
    * fresh EffectiveObjectsCache is used per call and is cleared in the finally block even when a
    * lookup throws.
    */
   private void _fillInReferencedColumns(DataSelection selection, Map referencedColumnsMap)
                                              throws MetadataException {

      EffectiveObjectsCache effectiveObjectsCache = new EffectiveObjectsCache();

      try {
    	  
         List<DataItem> effectiveResultItems = effectiveObjectsCache.getEffectiveResultItems(selection);
         List<DataItem> effectiveSortOrderPrecedence = effectiveObjectsCache.getEffectiveSortOrderPrecedence(selection);
         List<FilterItem> effectiveFilters = effectiveObjectsCache.getEffectiveFilters(selection);
         List<Join> effectiveJoinPath = effectiveObjectsCache.getEffectiveJoinPath(selection);

         // The set removes duplicates across all four groups while keeping first-seen order:
         // filter columns, then result, join and sort columns. A column used both in a filter and
         // as a result therefore appears once, at its filter position.
         LinkedHashSet<QualifiedColumn> qualifiedColumns = new LinkedHashSet<QualifiedColumn>();
         
         for (FilterItem item : effectiveFilters) {
            // Filters are searched with a different search-flag value than the other three groups.
            List<QualifiedColumn> qColumns = item.getResources(QualifiedColumn.class, 65531);
            qualifiedColumns.addAll(qColumns);
         }
         for (DataItem item : effectiveResultItems) {
            List<QualifiedColumn> qColumns = item.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
            qualifiedColumns.addAll(qColumns);
         }
         for (Join join : effectiveJoinPath) {
            List<QualifiedColumn> qColumns = join.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
            qualifiedColumns.addAll(qColumns);
         }
         for (DataItem item : effectiveSortOrderPrecedence) {
            List<QualifiedColumn> qColumns = item.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
            qualifiedColumns.addAll(qColumns);
         }
         
         // For example, columns A.x, B.y, A.z give A→[x, z] and B→[y]. The contains check also
         // keeps lists duplicate-free when the caller passes a map that already holds entries.
         for (QualifiedColumn qc : qualifiedColumns) {
            DataSourceTable dst = qc.getDataSource();
            List referencedColumns = (List)referencedColumnsMap.get(dst);
            if (referencedColumns == null) {
               referencedColumns = new ArrayList();
               referencedColumnsMap.put(dst, referencedColumns);
            }
            if (!referencedColumns.contains(qc)) {
               referencedColumns.add(qc);
            }
         }
      } finally {
         effectiveObjectsCache.clear();
      }
   }
   
   // create a filtered subquery to handle the prefilters on a given table
   
   
   private DataSelection _createFilteredSubQuery(DataSelection parentQuery,
                                                 DataSourceTable dataSourceTable,
                                                 FilterSetMember filterSetMember,
                                                 FilterSetRuleItems prefilters)
                     throws GenerationException, MetadataException {
      
      // Builds a child of parentQuery that selects the table's referenced columns with the
      // prefilters as its filters. It then adds prefilters of any other members those filters pull
      // in, repeating until nothing new appears, and caches the result as the member's complete
      // list. If the subquery's join path spans more than one source, the filters move into a
      // separate DISTINCT filter query, and the table is inner-joined to it on matching columns.
      if (_logger.isDebugEnabled()) {
         _logger.debug("FilterSetQueryGeneration._createFilteredSubQuery(" +
               parentQuery + "): dst=" + dataSourceTable + 
               " fsm=" + filterSetMember +
               " fsri=" + prefilters);
      }

      DataSelection subQuery = DataSelectionFactory.newDataSelection(parentQuery);
      // Built only when debug logging is on; it is used only by toPseudoQuery inside debug
      // branches.
      DataSelectionProcessorAbstract psuedoQueryDsp = null;
      if (_logger.isDebugEnabled()) {
         psuedoQueryDsp = new RelationalDataSelectionProcessor(subQuery);
      }
      
      // The subquery ignores the parent's result items, so its result holds only the items added
      // below, and it returns unformatted values.
      subQuery.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS,
            true);
      
      subQuery.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);

       // Give the subquery a unique ID

      String subQuery_ID = parentQuery.generateIntraModelID( parentQuery.getID() + "_subQuery" + (_countOfSubs++) );
      // The candidate ID is parentQuery's ID plus "_subQuery" and the counter, for example
      // "Q1_newDS0_subQuery1".
      subQuery.setID(subQuery_ID);
      subQuery.setLabel(subQuery_ID);
      
      // remove all required data sources and add back the ones we do want
      if (_logger.isDebugEnabled()) {
         _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "): initially removing all required DS from subQuery");
      }
      // An empty required-data-sources rule stops the subquery from taking required sources from
      // its parent. The same rule object is filled again in the many-sources branch.
      RequiredDataSources subQuerysRds = subQuery.newRequiredDataSources();
      subQuerysRds.setDataSources(Collections.EMPTY_LIST);
      subQuery.addBusinessRule(subQuerysRds);

      _copyPromptValues(getDataSelection(), subQuery);
      
      // If any column of this table is used by parentQuery's effective filters, results, joins or
      // sort order, the subquery returns DISTINCT values.
      Map testForDistinctMap = new LinkedHashMap();
      _fillInReferencedColumns(parentQuery, testForDistinctMap);
      if (testForDistinctMap.containsKey(dataSourceTable)) {
    	  subQuery.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
      }
      
      // The subquery is also used, cast, as the parent model of the filter query built in the
      // many-sources branch.
      AbstractBusinessModel model = (AbstractBusinessModel) subQuery;
      List referencedColumns = (List) _referencedColumns.get(dataSourceTable);
      // When the original selection references no column of this table, all of its columns are
      // selected, so the subquery never has an empty select list.
      if (referencedColumns == null || referencedColumns.size() == 0) {
         referencedColumns = dataSourceTable.getColumns();
      }

      // fill in subquery with desired qualified columns.
      
      if (_logger.isDebugEnabled()) {
         _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "): adding result items to " + subQuery);
      }
      
      Iterator iter = referencedColumns.iterator();
      while (iter.hasNext()) {
         QualifiedColumn qc = (QualifiedColumn) iter.next();
         // One result item per referenced column: the expression is the column itself, with no
         // label or format.
         DataItem item = subQuery.newDataItem();

         // The ID is derived from the table and column text and made unique within the model, so
         // two tables with equally named columns do not collide.
         String item_id = subQuery.generateIntraModelID("qry_refs_" +
               qc.getDataSource() + "_" + qc);
         item.setIntraModelID(item_id);
         item.setExpression(qc);
         item.setLabel(null);
         item.setFormat(null);

         // The result set ID is the column's SAS name, so the subquery's output columns carry the
         // table's own column names.
         String name = qc.getSasName();
         item.setResultSetID(name);
         
         subQuery.addBusinessItem(item);
         subQuery.addResultItem(item, Role.COLUMN);
         if (_logger.isDebugEnabled()) {
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
                  "): added qc=" + qc.getIdentityString());
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
                  "):       name=" + name);
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
                  "):       table=" + qc.getDataSource());
         }
      }

      // copy initial prefilters over
      
      List filters = new ArrayList();
      // Starts the filter list with the table's own prefilters; the loop below widens it.
      FilterSetRuleItemsImpl.mergeIntoFilterList(subQuery,
                                                 filters,
                                                 prefilters);
      subQuery.setFilters(filters);

      // now we have to find if there are any other prefilters in this query
      // that make this difficult
      
      boolean isDirty = false;
      // Each pass recomputes the subquery's effective data sources under the current filters,
      // collects the prefilters of any members among them, flattens them and merges them in.
      // Setting new filters can bring in more tables, so the loop repeats while a merge reports a
      // change. For example, if A's prefilter reaches B, pass one adds B's prefilters; if those
      // reach C, pass two adds C's, and pass three adds nothing and stops.
      do {
         isDirty = false;
         List<DataSource> dataSources = subQuery.getEffectiveDataSources();
         
         FilterSetRules resultingDataSourcesAndFilterLists = _getDataSourcesWithFilterLists(dataSources);
         
         FilterSetMember[] members = resultingDataSourcesAndFilterLists.getMembers();
         for (FilterSetMember member : members) {
            FilterSetRuleItems additionalPrefilterList = resultingDataSourcesAndFilterLists.get(member);            
            additionalPrefilterList = FilterSetRuleItemsImpl.flattenFilterSetRuleItems(additionalPrefilterList);
            
            isDirty |= FilterSetRuleItemsImpl.mergeIntoFilterList(subQuery,
                                                                 filters,
                                                                 additionalPrefilterList);
         }

         // Filters are pushed back only after a change, so the next pass sees the widened
         // data-source set.
         if (isDirty) {
            subQuery.setFilters(filters);
         }
         
      } while (isDirty);
      
      if (_logger.isDebugEnabled()) {
         _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "): query to check for data sources used after filters applied:" +
               "\n " + toPseudoQuery(psuedoQueryDsp, subQuery));
         
         _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "): filters found = " + filters);
      }
      // The full merged list replaces this member's cache entry, so later lookups for the member
      // return the expanded list.
      FilterSetRuleItems newPfl = new FilterSetRuleItemsImpl(filters, false);
      
      _completePreFilterListMap.put(filterSetMember, newPfl);
      
      // The join path is computed with the merged filters in place, so tables reached only through
      // filters are included.
      JoinPathGenerator joinPathGenerator = new JoinPathGeneratorImpl(subQuery);
      List<BusinessModelObject> joinPath = joinPathGenerator.generateJoinPath();
      
      // Determine if we will have more than one data source in the 
      // query if we add the data item

      boolean isManySources = false;

      // Many sources means the path has more than one element, or its single element is a Join.
      // For example, [A] is false, [A, B] is true, [Join(A,B)] is true, and [] is false.
      if ((joinPath.size() > 0) && ((joinPath.size() > 1) || (joinPath.get(0) instanceof Join))) {
         isManySources = true;
      }
      
      if (_logger.isDebugEnabled()) {
         _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "): path=" + joinPath);
         _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "): isManySources=" + isManySources);
      }
      
      if (isManySources) {
         
         // get rid of the filters in the original subquery
         
         subQuery.setFilters(Collections.EMPTY_LIST);
      
         // Past this point the subquery keeps no filters of its own; the filter query built next
         // applies them all.
         if (_logger.isDebugEnabled()) {
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
                  "): subQuery query filters cleared");
         }
         
         // Create a DS with distinct data items for explict data items from
           // the query that involve the DS's filtered column
         
         DataSelection filterDS = DataSelectionFactory.newDataSelection(model);
         // The filter query is built over the subquery model, with an ID of the form
         // "<parentID>_filterDS<n>".
         String filterDS_ID = subQuery.generateIntraModelID(
                 parentQuery.getID() + "_filterDS" + (_countOfSubs++) );
         filterDS.setID(filterDS_ID);
         filterDS.setLabel(filterDS_ID);
         
         // Ignoring parent items plus DISTINCT makes the filter query return each combination of
         // key values once, so the inner join below cannot multiply table rows.
         filterDS.setQueryProperty(BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS,
               true);
         filterDS.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
         filterDS.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);
         
         // Prompt values are needed because the filters moved here may refer to prompts.
         _copyPromptValues(getDataSelection(), filterDS);
         
         // Now add the filters to the filter query
         
         filterDS.setFilters(filters);
         
         if (_logger.isDebugEnabled()) {
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
                  "): Filter query filters=" + filters);
         }
         
         if (_logger.isDebugEnabled()) {
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
                  "): Original Data Source columns referenced in joins: ");
         }

         // Collects this table's columns that appear in the join conditions of the subquery's
         // path, each once, in path order.
         List<QualifiedColumn> usedColumns = new ArrayList<QualifiedColumn>();
         for (BusinessModelObject bmo : joinPath) {
            if (bmo instanceof Join) {
               Join join = (Join) bmo;
               ConditionalExpression cond = join.getJoinCondition();
               List<QualifiedColumn> columns = cond.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
               
               for (int i = 0; i < columns.size(); i++) {
                  QualifiedColumn qc = columns.get(i);
                  DataSourceTable dst = qc.getDataSource();
                  // Only columns belonging to the filtered table are kept; columns of the other
                  // joined tables are not selected by the filter query.
                  if (dst != null && dst.equals(dataSourceTable)) {
                     if (!usedColumns.contains(qc)) {
                        if (_logger.isDebugEnabled()) {
                           _logger.debug("FSQG._cFSQ(" + parentQuery + 
                              "): " + i + ". " + dst + "." + qc +
                              ", sasname=" + qc.getSasName() +  
                              ", dbmsname=" + qc.getDbmsName());
                        }
                        usedColumns.add(qc);
                     }
                  }
               }
            }
         }
         // Add the table's columns whose SAS names match a referenced column
         for (QualifiedColumn qcFiltered : dataSourceTable.getQualifiedColumns()) {
        	 // Also adds this table's columns whose SAS name matches a referenced column, where
        	 // the table holding that referenced column has the same SAS name as this table.
        	 // Matching is by SAS names rather than by object identity, and a column already
        	 // collected from the joins is not added twice.
        	 Iterator iter2 = referencedColumns.iterator();
        	 while (iter2.hasNext()) {
        		 QualifiedColumn qcReferenced  = (QualifiedColumn) iter2.next();
        		 DataSourceTable dst = qcReferenced.getDataSource();
        		 
        		 if (dst != null && 
        		     dst.getSasName().equals(dataSourceTable.getSasName()) &&
        		     qcReferenced.getSasName().equals(qcFiltered.getSasName())) {
        		   if (!usedColumns.contains(qcFiltered)) {
        			 if (_logger.isDebugEnabled()) {
                           _logger.debug("FSQG._cFSQ(" + parentQuery + 
                                  "): adding because its referenced by filtering " +
                                  dataSourceTable + "." + qcFiltered +
                                  ", sasname=" + qcFiltered.getSasName() +  
                                  ", dbmsname=" + qcFiltered.getDbmsName());
        			 }
                    usedColumns.add(qcFiltered);
        		   }
                }
        	 }
         }
         
         // Each used column becomes a detail data item plus a reference, with the reference's
         // label and result set ID set to the column's SAS name. The SAS name is how the join
         // conditions below pair filter-query columns with table columns.
         for (Object element : usedColumns) {
             QualifiedColumn qc = (QualifiedColumn)element;
             DataSourceTable dst = qc.getDataSource();
             
             DataItem di = filterDS.newDataItem();
             
             String di_id = filterDS.generateIntraModelID(
                   "join_refs_" + dst + "_" + qc);
             di.setIntraModelID(di_id);

             di.setLabel(di_id);
             di.setExpression(qc);
             di.setUsage(DataItemActionType.USAGE_DETAIL);
             filterDS.addBusinessItem(di);
             
             DataItemReference dir = filterDS.newDataItemReference(di);
             filterDS.addBusinessItem(dir);
             
             dir.setLabel(qc.getSasName());
             dir.setResultSetID(qc.getSasName());
             
             filterDS.addResultItem(dir, Role.COLUMN);
         }

         if (_logger.isDebugEnabled()) {
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
                  "): creating decoratedSubQuery2");
         }

         // Decorated so canHandle declines the filter query, just as it declines the subquery
         // itself.
         DataSelection decoratedSubQuery2 = 
            new PrefilteredDataSelectionDecorator(filterDS);

         // The filter query's relational data source belongs to the subquery, since the join is
         // made there. Its label is set to its intra-model ID.
         DataSourceRelationalQuery dsrq = _createDataSourceRelationalQuery(subQuery, decoratedSubQuery2);
         dsrq.setLabel(dsrq.getIntraModelID());

         // The subquery now requires exactly two sources: the original table and the filter-query
         // data source. The rule emptied earlier is reused for this.
         ArrayList<DataSourceTable> subQuerysRequiredDataSources = new ArrayList<DataSourceTable>();
         subQuerysRequiredDataSources.add(dataSourceTable);
         subQuerysRequiredDataSources.add(dsrq);

         if (_logger.isDebugEnabled()) {
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "): assigning required DS to subQuery=" +
               subQuerysRequiredDataSources);
         }
         subQuerysRds.setDataSources(subQuerysRequiredDataSources);
         subQuery.addBusinessRule(subQuerysRds);
         
         // remove all required data sources from the filterquery
         if (_logger.isDebugEnabled()) {
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "): removing all required DS from filterDs");
         }
         // The filter query gets its own empty required-sources rule, so it uses only what its
         // filters and items reach.
         RequiredDataSources filterDsRds = filterDS.newRequiredDataSources();
         filterDsRds.setDataSources(Collections.EMPTY_LIST);
         filterDS.addBusinessRule(filterDsRds);
         
         // Copied again after the data items and rules are added, for the same reason as the
         // earlier repeated copies.
         _copyPromptValues(getDataSelection(), filterDS);
         
         if (_logger.isDebugEnabled()) {
         	JoinPathGenerator joinPathGenerator2 = new JoinPathGeneratorImpl(filterDS);
         	List<DataSource> uds = joinPathGenerator2.getUniqueDataSources();
         	
         	_logger.debug("FSQG._cFSQ(" + parentQuery + 
            "): Filter query unique data sources: " + uds);
         	
        	List<BusinessModelObject> path2 = joinPathGenerator2.generateJoinPath();
        	_logger.debug("FSQG._cFSQ(" + parentQuery + 
            "): Filter query join path: " + path2);
        	
        	
        	_logger.debug("FSQG._cFSQ(" + parentQuery + 
            "): Filter query:" +
            "\n " + toPseudoQuery(psuedoQueryDsp, filterDS));
           _logger.debug("FSQG._cFSQ(" + parentQuery + 
            "): DSRQ of Filter query: " + dsrq);
         }
         
         // now start creating a join from the original table to the DSRQ
         // constructed over the filter query
         
         List<QualifiedColumn> filterQueryColumns = dsrq.getQualifiedColumns();
         // For each column of the filter query, builds "tableColumn = filterColumn". The table
         // column is the first used column with the same SAS name. For example, output columns ID
         // and REGION give table.ID = q.ID and table.REGION = q.REGION, later joined with AND.
         ArrayList<SimpleConditionalExpression_Comparison> joinConditionsList = 
            new ArrayList<SimpleConditionalExpression_Comparison>();

         for (int i = 0; i < filterQueryColumns.size(); i++) {
            QualifiedColumn column = filterQueryColumns.get(i);
            
            if (_logger.isDebugEnabled()) {
               _logger.debug("FSQG._cFSQ(" + parentQuery + 
                  "): " + i + ". " + column +
                  ", sasname=" + column.getSasName() +
                  ", dbmsname=" + column.getDbmsName());
            }

            SimpleConditionalExpression_Comparison comp =
               new SimpleConditionalExpression_Comparison();

            comp.setRightExpression(column);
            comp.setComparisonOperator(ComparisonOperator.COMPARE_EQ);

            QualifiedColumn oldColumn = null;
            for (int j = 0; j < usedColumns.size(); j++) {
               QualifiedColumn tmp = usedColumns.get(j);
               if (tmp.getSasName().equals(column.getSasName())) {
                  oldColumn = tmp;
                  break;
               }
            }

            // A filter-query column with no used column of the same SAS name stops generation; the
            // message names the column and the table.
            if (oldColumn == null) {
               MessageFormatter mft = IQDataServicesResourceBundle.
               getMessageFormatter("FilterSetQueryGeneration._createFilteredSubQuery" +
                                    ".ColumnNotFoundInTable.fmt.txt",
                        column.getSasName(),
                        dataSourceTable.getSasName());
               throw new GenerationException(mft);
            }
            
            // now we have the columns a 1:1 map between
            // the filter dsrq referenced data items and
            // the actual dbms underlying table references
            
            comp.setLeftExpression(oldColumn);

            joinConditionsList.add(comp);
         }
         
         // The inner join keeps only table rows whose key values appear in the filtered, distinct
         // result. The table is on the left and the filter query on the right, and all conditions
         // are combined with AND.
         Join join = subQuery.newJoin();
         String joinID = subQuery.generateIntraModelID(subQuery.getID()+"_Join");
         join.setIntraModelID(joinID);
         join.setLabel(joinID);
         join.setType(JoinType.INNER);
            
         join.setLeftDataSource(dataSourceTable);
         join.setRightDataSource(dsrq);
            
         MultipleConditionalExpression mce = new MultipleConditionalExpression();
         mce.setRelationType(ConditionalRelationType.AND);
         mce.setExpressionList(joinConditionsList);
         join.setJoinCondition(mce);
         
         if (_logger.isDebugEnabled()) {
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "): new join=" + joinID);
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "):         from=" + dataSourceTable.getIdentityString());
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "):         to=" + dsrq.getIdentityString());
            _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "):         on=" + mce);
         }

         // The join is added as a business rule of the subquery, which then reads the table
         // restricted by the filter query.
         subQuery.addBusinessRule(join);
      }
      
      // The final copy covers both branches, so the returned subquery carries the selection's
      // prompt values.
      _copyPromptValues(getDataSelection(), subQuery);
      
      if (_logger.isDebugEnabled()) {
         _logger.debug("FSQG._cFSQ(" + parentQuery + 
               "): Final SubQuery:" +
               "\n " + toPseudoQuery(psuedoQueryDsp, subQuery));
      }
      return subQuery;
   }
   
   /**
    * Copies each non-fixed prompt value of the parent to the target, but only for definitions the
    * target's prompt group has. An invalid value stops the copy with a GenerationException
    * wrapping the cause; values set before it stay in place.
    */
   private void _copyPromptValues(DataSelection parentQuery, DataSelection subQuery)
                                  throws GenerationException {
      PromptValuesInterface fromPromptValues = parentQuery.getPromptValues();
      PromptValuesInterface toPromptValues = subQuery.getPromptValues();
      
      Map fromValues = fromPromptValues.getPromptValues();
      Iterator iterator = fromValues.keySet().iterator();
      
      while (iterator.hasNext()) {
         PromptDefinitionInterface promptDefinition =
            (PromptDefinitionInterface) iterator.next();
         try {
            if (!promptDefinition.isFixed() &&
                  toPromptValues.getPromptGroup().hasPromptDefinition(promptDefinition)) {
               toPromptValues.setPromptValue(promptDefinition,
                                             fromValues.get(promptDefinition));
            }
         } catch (InvalidPromptValueException e) {
            throw new GenerationException(
                  IQDataServicesResourceBundle.getMessageFormatter(
                        "FilterSetQueryGeneration._copyPromptValues.InvalidPromptValue.txt"),
                        e);
         }
      }
   }
   
   
   /**
    * Creates a relational-query data source over subQuery owned by parentQuery, and registers it
    * as one of parentQuery's data sources so join paths there can reach it.
    */
   private DataSourceRelationalQuery _createDataSourceRelationalQuery(DataSelection parentQuery, DataSelection subQuery) 
                     throws GenerationException, MetadataException {
      
      DataSourceRelationalQuery dsrq = parentQuery.newDataSourceRelationalQuery(subQuery);
      parentQuery.addDataSource(dsrq);
      return dsrq;
   }
   
   
   /**
    * Maps each member among the data sources to its non-empty prefilters; members without any are
    * left out. When a member occurs again, the lists are combined into a non-union list. A union
    * list is kept as one nested element, while a non-union list has its items spread in. For
    * example, current [f1, f2] plus a union U gives [f1, f2, U]; a current union U1 plus anything
    * gives [U1, added].
    */
   private FilterSetRules _getDataSourcesWithFilterLists(List dataSources) 
         throws GenerationException, MetadataException {
      FilterSetRules dataSourcesWithFilters = new FilterSetRulesImpl();

      for (int i=0; i < dataSources.size(); i++) {
         DataSource dataSource = (DataSource)dataSources.get(i);
         if (dataSource instanceof FilterSetMember) {

            FilterSetRuleItems addMoreFilters = _getExplicitDataSourcePreFilters((FilterSetMember)dataSource);
            if (addMoreFilters != null && addMoreFilters.size() > 0) {
               
               FilterSetRuleItems currentList = dataSourcesWithFilters.get((FilterSetMember)dataSource);
               if (currentList == null) {
                  dataSourcesWithFilters.put((FilterSetMember)dataSource, addMoreFilters);
               } else {
                  
                  List intersect = new ArrayList();

                  // Intersect the two sets by creating a logical parent
                  // between the filter sets
                  
                  if (currentList.isUnionList()) {
                     intersect.add(currentList);
                     intersect.add(addMoreFilters);
                  } else {
                     intersect.addAll(currentList.getList());
                     if (addMoreFilters.isUnionList()) {
                        intersect.add(addMoreFilters);
                     } else {
                        intersect.addAll(addMoreFilters.getList());
                     }
                  }
                  
                  dataSourcesWithFilters.put((FilterSetMember)dataSource, 
                        new FilterSetRuleItemsImpl(intersect, false));
               }
            }
         }
      }
      return dataSourcesWithFilters;
   }
   
   /**
    * Returns the member's cached complete list when present. Otherwise it walks from the selection
    * up the parent chain, collects each model's non-empty combined list, and uses it as is when
    * there is one, or wraps and flattens them when there are several. Only non-empty results are
    * cached, so a member without filters is looked up again on each call and gets null.
    */
   private FilterSetRuleItems _getExplicitDataSourceFilters(FilterSetMember filterSetMember) 
      throws GenerationException, MetadataException {
      
      FilterSetRuleItems filters = null;
      if (_completePreFilterListMap.containsMember(filterSetMember)) {
         filters = _completePreFilterListMap.get(filterSetMember);
      } else {
         ArrayList<FilterSetRuleItems> allFilterSetLists = new ArrayList<FilterSetRuleItems>();
          
         for (BusinessModel model = getDataSelection(); model != null;
              model = model.getParentBusinessModel()) {
        	 
        	// Permission conditions are fetched once per model identity and reused across calls
        	// and selections.
        	List pcValues = (List)_pcValuesByModel.get(model);
        	if (pcValues == null) {	          
	            pcValues = new ArrayList();
	            _pcValuesByModel.put(model, pcValues);
	            if (model instanceof InformationMapImpl2) {
	               ((InformationMapImpl2)model).getOmrPermissionConditions(pcValues);   
	            }
        	}

            FilterSetRuleItems modelCombinedFilterSets = null;
            
            if (model instanceof FilterSetRulesContainer) {
               modelCombinedFilterSets = ((FilterSetRulesContainer) model).
                                             getCombinedFilterSetRuleList(
                                                filterSetMember,
                                                pcValues);
            }
               
            if (modelCombinedFilterSets != null) {
               List prefilters = modelCombinedFilterSets.getList();
               if (prefilters != null && prefilters.size() > 0) {
                  
                  allFilterSetLists.add(modelCombinedFilterSets);
               }
            }
         }
         // With several models contributing, for example the selection and its parent, the lists
         // are wrapped into one and flattened, so the result is a single level.
         if (allFilterSetLists != null && allFilterSetLists.size() > 0) {
            if (allFilterSetLists.size() == 1) {
               filters = allFilterSetLists.get(0);
            } else {
               filters = new FilterSetRuleItemsImpl(allFilterSetLists, false);
               filters = FilterSetRuleItemsImpl.flattenFilterSetRuleItems(filters);
            }
         
            _completePreFilterListMap.put(filterSetMember, filters);
         }
      }
      
      if (_logger.isDebugEnabled()) {
         _logger.debug("explicit filters on: " + filterSetMember + " = " + filters);
      }
      
      return filters;
   }

   /**
    * Returns only the prefilter part of the member's complete list. The same cached list feeds the
    * postfilter variant with the other flag value.
    */
   private FilterSetRuleItems _getExplicitDataSourcePreFilters(FilterSetMember filterSetMember) 
         throws GenerationException, MetadataException {
      
      FilterSetRuleItems filters = _getExplicitDataSourceFilters(filterSetMember);
      filters = FilterSetRuleItemsImpl.removePreOrPostFilters(filters, false);

      return filters;
   }

   private FilterSetRuleItems _getExplicitDataSourcePostFilters(FilterSetMember filterSetMember) 
         throws GenerationException, MetadataException {

      FilterSetRuleItems filters = _getExplicitDataSourceFilters(filterSetMember);
      if (filters != null) {
         // A member without any filters yields null here rather than an empty list.
         filters = FilterSetRuleItemsImpl.removePreOrPostFilters(filters, true);
      }

      return filters;
   }
   
   /**
    * Rewrites the given join list in place. Data sources that were replaced become their decorated
    * subquery. A join touching a replaced table is cloned and pointed at the subquery, so the
    * original Join objects stay unchanged. Each subquery is then registered under its original
    * table's correlated name. It must follow a generation, since the map is filled there.
    */
   public void fixupJoins(List originalJoins, JoinGenerationInterface joinGeneration)
   throws MetadataException, GenerationException, CloneNotSupportedException { 
      
      // Update originalJoins to replace Join objects that referenced underlying objects
      // which are now behind filterd subqueries with a proxy to the subquery instead.
      
      for (int i = 0; i < originalJoins.size(); i++) {
         Object element = originalJoins.get(i);
         // Plain data-source entries are swapped directly; entries not found in the map keep their
         // object.
         if (element instanceof DataSource) {
            DataSource newSource = _dataSourceSubQueryDataSourceMap.get(element);
            if (newSource != null) {
                  originalJoins.set(i, newSource);
            }
         } else if (element instanceof Join) {
            Join join = (Join) element;
            
            DataSourceTable oldSourceLeft = join.getLeftDataSource();
            DataSourceTable newSourceLeft = _dataSourceSubQueryDataSourceMap.get(oldSourceLeft);
            
            Join replacementJoin = null;
            // The identity check avoids cloning when the map returns the same object.
            if (newSourceLeft != null && oldSourceLeft != newSourceLeft) {
               replacementJoin = (Join) join.clone();
               replacementJoin.setLeftDataSource(newSourceLeft);
            }
            
            DataSourceTable oldSourceRight = join.getRightDataSource();
            DataSourceTable newSourceRight = _dataSourceSubQueryDataSourceMap.get(oldSourceRight);
            
            if (newSourceRight != null && oldSourceRight != newSourceRight) {
               // At most one clone is made per join, even when both sides are replaced.
               if (replacementJoin == null) {
                  replacementJoin = (Join) join.clone();
               }
               replacementJoin.setRightDataSource(newSourceRight);
            }
            if (replacementJoin != null) {
               originalJoins.set(i, replacementJoin);
            }
         }
      }
      // Each subquery is registered as a duplicate correlated table under the name its original
      // table has. For example, a table correlated as "t1" gives its subquery the name "t1" as
      // well.
      Iterator<Map.Entry<DataSourceTable, DataSourceRelationalQuery>> iter = 
         _dataSourceSubQueryDataSourceMap.entrySet().iterator();

      while (iter.hasNext()) {
         Map.Entry<DataSourceTable, DataSourceRelationalQuery> entry = iter.next();
         
         DataSourceTable origTable = entry.getKey();
         DataSourceTable newSubQuery = entry.getValue();
         String origLabel = joinGeneration.getCorrelatedTableName(origTable);
         joinGeneration.addDuplicateCorrelatedTable(newSubQuery, origLabel);
      }
      
   }
   
   /**
    * Renders a data selection as readable SQL-like text for debug logging; the text is never
    * executed. The order is SELECT [DISTINCT] items with "AS label", FROM the join path, WHERE
    * filters joined by AND, ORDER BY the sorted items, and GROUP BY the category items. Labels and
    * IDs containing a space are wrapped in single quotes.
    */
   private String toPseudoQuery(DataSelectionProcessorAbstract dsp, DataSelection ds) {
      StringBuffer stringBuffer = new StringBuffer();

      stringBuffer.append("SELECT ");
      if (ds.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES)) {
         stringBuffer.append("DISTINCT ");
      }

      ArrayList<DataItem> groupByList = new ArrayList<DataItem>();
      
      List<SelectedItem> items = ds.getSelectedItems();
      Iterator<SelectedItem> iter = items.iterator();
      while (iter.hasNext()) {
         SelectedItem si = iter.next();
         DataItem di = si.getItem();
         ExpressionInterface expr = di.getExpression();
         String text = _expressionToText(expr);
         stringBuffer.append(text);

         String label = di.getLabel();
         if (label != null) {
            stringBuffer.append(" AS ");
            // For example, the label "Total Sales" prints as 'Total Sales', while TOTAL prints
            // unchanged.
            stringBuffer.append(label.indexOf(' ') != -1 ? "'" + label + "'" : label);
         }

         // Category items are remembered for the GROUP BY clause, which is written after ORDER BY.
         if (di.getUsage() == DataItemActionType.USAGE_CATEGORY) {
            groupByList.add(di);
         }

         if (iter.hasNext()) {
            stringBuffer.append(",");
         }
      }

      stringBuffer.append(" FROM ");
      
      // A failure to build the join path is written into the text instead of being thrown, so
      // logging never breaks generation.
      List<BusinessModelObject> path = null;
      try {
         JoinPathGeneratorImpl joinPathGenerator = new JoinPathGeneratorImpl(ds);
         path = joinPathGenerator.generateJoinPath(dsp.getEffectiveObjectsCache());
      } catch (MetadataException e) {
         stringBuffer.append("" + e);
      }
      
      if (path != null && path.size() > 0) {
         // If the first element is a Join, every element is treated as a Join. Each join's text is
         // stored under both of its tables, so a later join builds on it. For example, after
         // Join(A,B) and then Join(B,C), the output is "A <type> B ON (c1) <type> C ON (c2)". Only
         // the last join's text is appended.
         if (path.get(0) instanceof Join) {
            String joinText = null;
            HashMap<DataSourceTable, String> joinTexts = new HashMap<DataSourceTable, String>();
            Iterator<BusinessModelObject> iter1 = path.iterator();
            while (iter1.hasNext()) {
               Object obj = iter1.next();
               Join join = (Join) obj;
               DataSourceTable left = join.getLeftDataSource();
               DataSourceTable right = join.getRightDataSource();
   
               String leftText = joinTexts.get(left);
               String rightText = joinTexts.get(right);
   
               if (leftText == null) {
                  leftText = _dataSourceTableToText(dsp, left);
               }
               if (rightText == null) {
                  rightText = _dataSourceTableToText(dsp, right);
               }
               joinText = leftText + " " + join.getType() + " " + 
                  rightText + " ON (" + 
                  _expressionToText(join.getJoinCondition()) + ")";
   
               joinTexts.put(left, joinText);
               joinTexts.put(right, joinText);
            }
            if (joinText != null) {
               stringBuffer.append(joinText);
            }
         } else {
            {
               // A path without joins is written as a comma-separated list. Tables use their table
               // text and any other object uses its string form.
               Iterator iter1 = path.iterator();
               while (iter1.hasNext()) {
                  Object obj = iter1.next();
                  String text = null;
                  if (obj instanceof DataSourceTable) {
                     text = _dataSourceTableToText(dsp, (DataSourceTable) obj);
                  } else {
                     text = "" + obj;
                  }
                  stringBuffer.append(text);
                  if (iter1.hasNext()) {
                     stringBuffer.append(",");
                  }
               }
            }
         }
      }
      // An empty filter list writes no WHERE clause at all.
      List<FilterItem> filters = ds.getFilters();
      if (!filters.isEmpty()) {
         stringBuffer.append(" WHERE ");
         Iterator<FilterItem> iter1 = filters.iterator();
         while (iter1.hasNext()) {
            FilterItem fi = iter1.next();
            ExpressionInterface expr = fi.getExpression();
            String text = _expressionToText(expr);
            stringBuffer.append(text);
            if (iter1.hasNext()) {
               stringBuffer.append(" AND ");
            }
         }
      }

      // Only items whose direction is neither null nor SORT_NONE are written. The first one opens
      // " ORDER BY " and the rest are separated by commas. Each prints its label, or its
      // expression text when it has no label, followed by the direction.
      boolean firstOne = true;
      List<DataItem> sortItems = ds.getEffectiveSortOrderPrecedence();
      if (!sortItems.isEmpty()) {
         Iterator<DataItem> iter1 = sortItems.iterator();
         while (iter1.hasNext()) {
            DataItem di = iter1.next();

            DataItemActionType direction = di.getSortDirection();
            if (direction != null && direction != DataItemActionType.SORT_NONE) {
               if (firstOne) {
                  stringBuffer.append(" ORDER BY ");
                  firstOne = false;
               } else {
                  stringBuffer.append(",");
               }

               String label = di.getLabel();
               if (label == null) {
                  ExpressionInterface expr = di.getExpression();
                  String text = _expressionToText(expr);
                  stringBuffer.append(text);
               } else {
                  stringBuffer.append(label.indexOf(' ') != -1 ? "'" + label + "'" : label);
               }
               if (direction != null) {
                  stringBuffer.append(" ");
                  stringBuffer.append(direction);
               }
            }
         }
      }

      // Each category item collected from the select list opens or extends GROUP BY, printing its
      // label or, without one, its expression text.
      firstOne = true;
      Iterator<DataItem> iter2 = groupByList.iterator();
      while (iter2.hasNext()) {
         DataItem di = iter2.next();

         if (di.getUsage() == DataItemActionType.USAGE_CATEGORY) {
            if (firstOne) {
               stringBuffer.append(" GROUP BY ");
               firstOne = false;
            } else {
               stringBuffer.append(",");
            }

            String label = di.getLabel();
            if (label == null) {
               ExpressionInterface expr = di.getExpression();
               String text = _expressionToText(expr);
               stringBuffer.append(text);
            } else {
               stringBuffer.append(label.indexOf(' ') != -1 ? "'" + label + "'" : label);
            }
         }
      }

      return stringBuffer.toString();
   }

   /**
    * Uses the processor's table identifier, or, for a relational query, its business query in
    * parentheses. " AS id" is added when the intra-model ID differs from that text. A
    * GenerationException is logged as a warning and its text is returned instead.
    */
   private String _dataSourceTableToText(DataSelectionProcessorAbstract dsp,
                                         DataSourceTable dst) {
      String text = null;
      try {
         String sasTable = dsp.generateTableIdentifier(dst);
         if (dst instanceof DataSourceRelationalQuery) {
            DataSourceRelationalQuery dsrq = (DataSourceRelationalQuery) dst;
            sasTable = "(" + dsrq.getBusinessQuery() + ")";
         }
         String id = dst.getIntraModelID();
         if (!id.equals(sasTable)) {
            text = sasTable + " AS " + (id.indexOf(' ') != -1 ? "'" + id + "'" : id);
         } else {
            text = id.indexOf(' ') != -1 ? "'" + id + "'" : id;
         }
      } catch (GenerationException e) {
         text = "" + e;
         _logger.warn(e);
      }
      return text;
   }

   /**
    * Returns the readable form of the expression; on a MetadataException it returns the exception
    * text and logs a warning.
    */
   private String _expressionToText(ExpressionInterface expr) {
      String text = null;
      try {
         text = StringExpressionUtil.getInstance().getReadableText(expr);
      } catch (MetadataException e) {
         text = "" + e;
         _logger.warn(e);
      }
      return text;
   }
   
}
