package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ListUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSelectionImpl extends AbstractBusinessModel
   implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport,
              EffectiveObjectsCacheSupport {

	private List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();

	private Map cachedSelectedItemsByRole = new HashMap();

	private List cachedResultItems = ListUtils.newCOWList();

	private List<DataItem> sortOrderPrecedence = new ArrayList<DataItem>();

	private List<FilterItem> filters = new ArrayList<FilterItem>();

	private com.ralnoro.iquery.metadata.business.impl.QueryProperties queryProperties = new com.ralnoro.iquery.metadata.business.impl.QueryProperties();

	private List<StepInterface> _rowSteps = new ArrayList<StepInterface>();

	private List<StepInterface> _columnSteps = new ArrayList<StepInterface>();

	private java.util.List sortRowCriteria = new ArrayList<DataItem>();

	private java.util.List sortColumnCriteria = new ArrayList<DataItem>();

	private List<BusinessGroup> _groups = new ArrayList<BusinessGroup>();

	protected QueryPrompts _queryPrompts;

	private static final Logger _logger = LogManager.getLogger(DataSelectionImpl.class);

	protected static final List<BusinessQueryActionType> VALID_RELATIONAL_ACTIONS = new ArrayList<BusinessQueryActionType>();

	protected static final List<BusinessQueryActionType> VALID_OLAP_ACTIONS;

	@Nonnull
	protected Map<FilterSetMember, List<Prompt>> getPromptsInDataSourcePrefilters(final EffectiveObjectsCache effectiveObjectCache) {
		// A LinkedHashMap keeps data sources in the order their first prompt was found, which
		// fixes the order getBusinessPrompts adds them in.
		final Map<FilterSetMember, List<Prompt>> promptsUsedByDataSources = new LinkedHashMap<FilterSetMember, List<Prompt>>();

		// OLAP structures skip the prefilter walk entirely, so for them the returned map is always
		// empty.
		if (!getStructure().isOLAP()) {
			try {
				final List<DataSource> dataSources = getEffectiveDataSources(effectiveObjectCache);
				final List pcValues = new ArrayList();

				// Get the effective prefilter group for each understood data source
				// Walk up the chain of business models examining FilterSetRulesContainer
				// items. Regardless of type (information map, container, future ones)
				// these hold information about prefilters.
				for (BusinessModel model = getBusinessModel(); model != null; model = model.getParentBusinessModel()) {
					// The walk starts at this query's business model and climbs through each
					// parent. Only FilterSetRulesContainer models contribute prefilters, whatever
					// their concrete kind.
					if (model instanceof FilterSetRulesContainer) {
						// pcValues is shared across models. Clearing it keeps one model's
						// permission conditions out of the next model's session rule lookup.
						pcValues.clear();
						// Only InformationMapImpl2 supplies permission conditions; other
						// containers pass an empty list to getSessionFilterSetRuleList.
						if (model instanceof InformationMapImpl2) {
							((InformationMapImpl2) model).getOmrPermissionConditions(pcValues);
						}

						final FilterSetRulesContainer fsrc = (FilterSetRulesContainer) model;
						final FilterSet generalFilterSet = fsrc.getGeneralFilterSet();

						for (final DataSource dataSource : dataSources) {
							if (dataSource instanceof FilterSetMember) {
								final FilterSetMember fsm = (FilterSetMember) dataSource;

								// A failure for one data source is only logged, so the remaining
								// data sources and parent models are still examined.
								try {
									// check to see if there are Prompts in those filters
									if (generalFilterSet != null) {
										FilterSetRuleItems generalRules = generalFilterSet.getFilterSetRuleItems(fsm);
										extractPrompts(promptsUsedByDataSources, fsm, generalRules);
									}

									FilterSetRuleItems sessionRules = fsrc.getSessionFilterSetRuleList(fsm, pcValues);
									extractPrompts(promptsUsedByDataSources, fsm, sessionRules);

								} catch (MetadataException e) {
									if (_logger.isDebugEnabled()) {
										// Identity strings are built only when debug logging is
										// on, because they are needed just for the message.
										String member = "" + fsm;
										if (fsm instanceof AbstractModelItem) {
											member = ((AbstractModelItem) fsm).getIdentityString();
										}
										String set = "" + fsrc;
										if (fsrc instanceof AbstractModelItem) {
											set = ((AbstractModelItem) fsrc).getIdentityString();
										}
										_logger.debug("Exception trying to get prefilters for " + member + " from " + set, e);
									}
								}

							}
						}
					}
				}
			} catch (MetadataException e) {
				// Prompts collected before the failure are still returned; the caller gets a
				// partial map rather than an exception.
				_logger.debug("Exception trying to get a prompt from filters on data sources", e);
			}

		}
		return promptsUsedByDataSources;
	}

	/**
	 * Adds every prompt in rules to the list for fsm, skipping ones already there. A prompt in
	 * both the general and session rules is therefore listed once, and null rules add nothing.
	 */
	private void extractPrompts(final Map<FilterSetMember, List<Prompt>> promptsUsedByDataSources, final FilterSetMember fsm,
															final FilterSetRuleItems rules) {
		if (rules != null) {
			final List<Prompt> bmoPrompts = rules.getResources(Prompt.class, 65535);
			for (final Prompt prompt : bmoPrompts) {
				// The list is created only when a prompt exists, so data sources without prompts
				// get no map entry.
				List<Prompt> promptsUsed = promptsUsedByDataSources.get(fsm);
				if (promptsUsed == null) {
					promptsUsed = new ArrayList<Prompt>();
					promptsUsedByDataSources.put(fsm, promptsUsed);
				}
				if (!promptsUsed.contains(prompt)) {
					promptsUsed.add(prompt);
				}
			}
		}
	}

	private boolean validateFilterUsage(final CascadableFilter filter, final List allUsedFilters) {
		return true;
	}

	/**
	 * Prompts come first from data source prefilters, then from result items, sort precedence,
	 * filters, groups and business rules, in that order, without duplicates.
	 */
	protected List getBusinessPrompts(final EffectiveObjectsCache effectiveObjectCache) {

		final List promptsUsed = new ArrayList();

		// first the prompts in the data source prefilters, then the prompts
		// in the various other objects defined in the business layer
		final Map<FilterSetMember, List<Prompt>> promptsUsedByDataSources = getPromptsInDataSourcePrefilters(effectiveObjectCache);
		// Prompts shared by several data sources end up in the result once.
		for (Map.Entry<FilterSetMember, List<Prompt>> entry : promptsUsedByDataSources.entrySet()) {
			List<Prompt> valueList = entry.getValue();
			Utils.addButNoDuplicates(promptsUsed, valueList);
		}

		/** Any request for a business prompt will result in these collectors being called */
		addPrompts(promptsUsed, effectiveObjectCache.getEffectiveResultItems(this));
		addPrompts(promptsUsed, effectiveObjectCache.getEffectiveSortOrderPrecedence(this));
		addPrompts(promptsUsed, effectiveObjectCache.getEffectiveFilters(this));
		addPrompts(promptsUsed, effectiveObjectCache.getEffectiveGroups(this));
		addPrompts(promptsUsed, effectiveObjectCache.getEffectiveBusinessRules(this));

		return promptsUsed;
	}

	/**
	 * Every element of objs must be a BusinessModelObject, or the cast throws ClassCastException.
	 */
	private void addPrompts(final List prompts, final List objs) {
		final Iterator it = objs.iterator();
		while (it.hasNext()) {
			final BusinessModelObject bmo = (BusinessModelObject) it.next();
			final List bmoPrompts = bmo.getResources(Prompt.class, 65535);
			Utils.addButNoDuplicates(prompts, bmoPrompts);
		}
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(final List intoList) {
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
		if (_explicitJoinPath != null) {
			intoList.addAll(_explicitJoinPath);
		}
		if (_columnSteps != null) {
			intoList.addAll(_columnSteps);
		}
		if (filters != null) {
			intoList.addAll(filters);
		}
		if (_rowSteps != null) {
			intoList.addAll(_rowSteps);
		}
		if (selectedItems != null) {
			intoList.addAll(selectedItems);
		}
		if (sortOrderPrecedence != null) {
			intoList.addAll(sortOrderPrecedence);
		}
		if (sortColumnCriteria != null) {
			accumulateFromSortCriteria(intoList, sortColumnCriteria);
		}
		if (sortRowCriteria != null) {
			accumulateFromSortCriteria(intoList, sortRowCriteria);
		}
		if (_groups != null) {
			intoList.addAll(_groups);
		}
	}

	/**
	 * A sort criteria entry is either a nested list, whose elements are added individually, or a
	 * single AbstractBase item; any other entry is ignored.
	 */
	private void accumulateFromSortCriteria(final List intoList, final java.util.List sortCriteria) {
		if (sortCriteria != null) {
			final int size = sortCriteria.size();
			for (int i = 0; i < size; i++) {
				final Object obj = sortCriteria.get(i);
				if (obj instanceof List) {
					intoList.addAll((List) obj);
				} else if (obj instanceof AbstractBase) {
					intoList.add(obj);
				}
			}
		}
	}

	@Override
	protected void replaceDirectReferences(final Object replaceThis, final Object withThis) {
		super.replaceDirectReferences(replaceThis, withThis);
		// The caches are rewritten along with the definition lists, so they stop pointing at the
		// replaced object.
		replaceInList(cachedResultItems, replaceThis, withThis);
		replaceInJavaMap(cachedSelectedItemsByRole, replaceThis, withThis);
		replaceInList(_columnSteps, replaceThis, withThis);
		replaceInList(filters, replaceThis, withThis);
		replaceInList(_rowSteps, replaceThis, withThis);
		replaceInList(selectedItems, replaceThis, withThis);
		replaceInList(sortColumnCriteria, replaceThis, withThis);
		replaceInList(sortOrderPrecedence, replaceThis, withThis);
		replaceInList(sortRowCriteria, replaceThis, withThis);
		replaceInList(_explicitJoinPath, replaceThis, withThis);
		replaceInList(_groups, replaceThis, withThis);
	}

	@Override
	protected void clearReferencesToModelItems() {
		super.clearReferencesToModelItems();
		// The query is unregistered first, so it can no longer be reached for cancellation once it
		// is being torn down.
		CancelQuerySupport.unRegisterQuery(this);

		cachedResultItems = (List) clearItemUsages(cachedResultItems);
		cachedSelectedItemsByRole = (HashMap) clearItemUsages(cachedSelectedItemsByRole);
		_columnSteps = (List) clearItemUsages(_columnSteps);
		filters = (List) clearItemUsages(filters);
		_rowSteps = (List) clearItemUsages(_rowSteps);
		selectedItems = (List) clearItemUsages(selectedItems);
		sortColumnCriteria = (List) clearItemUsages(sortColumnCriteria);
		sortOrderPrecedence = (List) clearItemUsages(sortOrderPrecedence);
		sortRowCriteria = (List) clearItemUsages(sortRowCriteria);
		_explicitJoinPath = (List) clearItemUsages(_explicitJoinPath);

		// After dispose, queryProperties and _queryPrompts are null, so this instance must not be
		// used for querying afterwards.
		queryProperties.dispose();
		queryProperties = null;
		_queryPrompts.dispose();
		_queryPrompts = null;
		_groups.clear();
	}

	/**
	 * The default is read from CancelQuerySupport once, when the instance is created.
	 */
	boolean _cancelEnabled = CancelQuerySupport.isCancelQueryEnabledByDefault();

	@Override
	public boolean isCancelEnabled() {
		return _cancelEnabled;
	}

	@Override
	public void setCancelEnabled(final boolean enable) {
		// Disabling also drops any current registration. Enabling does not register the query
		// here.
		if (!enable) {
			CancelQuerySupport.unRegisterQuery(this);
		}
		_cancelEnabled = enable;
	}

	private List _explicitJoinPath = new ArrayList();

	private static final Class[] VALID_TYPES_JOIN_PATH_IMPLS = { JoinImpl.class};

	static {
		// EXPLICIT_JOIN_PATH and its optimizations property appear only in the relational list, so
		// setExplicitJoinPath is rejected for OLAP queries when isActionSupported checks against
		// these lists.
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.FILTER_ITEM);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.RESULT_ITEM);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_CRITERIA);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.SORT_ORDER_PRECEDENCE);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.TOTAL);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.EXPLICIT_JOIN_PATH);
		VALID_RELATIONAL_ACTIONS.add(BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED);

		VALID_OLAP_ACTIONS = new ArrayList<BusinessQueryActionType>();
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.FILTER_ITEM);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.FORMAT_EMPTY);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.STEP_EXCLUDE);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.RESULT_ITEM);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_ASCENDING);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_DESCENDING);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_NONE);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_CRITERIA);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.SORT_ORDER_PRECEDENCE);
		VALID_OLAP_ACTIONS.add(BusinessQueryActionType.TOTAL);
	}

	/**
	 * The argument is copied before validation, so later changes to the caller's list do not reach
	 * this query. Every element must be a JoinImpl, and this check runs before the action support
	 * check.
	 */
	@Override
	public void setExplicitJoinPath(List explicitJoinPath) throws MetadataException {
		// defensive copy
		explicitJoinPath = ListUtils.newList(explicitJoinPath);

		boolean ok = IQModelImplUtilities.objectsAreOfTypes(explicitJoinPath, VALID_TYPES_JOIN_PATH_IMPLS);
		if (!ok) {
			throw new IQueryServicesIllegalArgumentException(
					IQModelImplUtilities.getMessageFormatter("BusinessQueryImplAllObjectsNotJoinObjects.txt"));
		}

		if (!isActionSupported(BusinessQueryActionType.EXPLICIT_JOIN_PATH)) {
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionImplJoinPathNotEnabled.txt"));
		}

		// This query stops listening to the old joins before the new list is installed. A join
		// present in both lists is removed and then added back, so it ends with one registration.
		Iterator iterator = null;
		if (!_explicitJoinPath.isEmpty()) {
			iterator = _explicitJoinPath.iterator();
			while (iterator.hasNext()) {
				Join join = (Join) iterator.next();
				join.removeListener(this);
			}
		}

		_explicitJoinPath = explicitJoinPath;
		if (!_explicitJoinPath.isEmpty()) {
			iterator = _explicitJoinPath.iterator();
			while (iterator.hasNext()) {
				Join join = (Join) iterator.next();

				// add this query as a listener to know when the join changes
				join.addListener(this);
			}
		}
		// The change event fires only after the new joins have listeners attached.
		fireChangeEvent("The list of explicit joins to use has changed");
	}

	/**
	 * A copy is returned, so the path can change only through setExplicitJoinPath, which keeps the
	 * join listeners in step.
	 */
	@Override
	public List getExplicitJoinPath() {
		return ListUtils.newList(_explicitJoinPath);
	}

	@Override
	public AssociationMatrix newAssociationMatrix() throws MetadataException {
		AssociationMatrixImpl matrix = new AssociationMatrixImpl(this);
		return matrix;
	}

	@Override
	public void setGroups(final List<BusinessGroup> groupsList) throws MetadataException {
		_groups = groupsList;
	}

	/**
	 * Each call returns a new list; changing it does not affect this query's groups.
	 */
	@Override
	public List<BusinessGroup> getGroups() {
		ArrayList<BusinessGroup> gp = new ArrayList<BusinessGroup>(_groups);
		return gp;
	}

	@Override
	public List<BusinessGroup> getEffectiveGroups() {
		ArrayList<BusinessGroup> gp = new ArrayList<BusinessGroup>(_groups);
		return gp;
	}

	@Override
	public List<BusinessGroup> getEffectiveGroupsByType(final BusinessGroup.Type type) {
		List<BusinessGroup> gpByType = new ArrayList<BusinessGroup>();
		for (BusinessGroup bgp : _groups) {
			if (bgp.getType() == type) {
				gpByType.add(bgp);
			}
		}
		return gpByType != null ? gpByType : Collections.<BusinessGroup> emptyList();
	}

	@Override
	public List<BusinessGroup> getEffectiveGroupsContaining(final BusinessModelObject bi) {
		return getEffectiveGroupsContaining(bi, null);
	}

	@Override
	public List<BusinessGroup> getEffectiveGroupsContaining(final BusinessModelObject bi, final BusinessGroup.Type type) {
		List<BusinessGroup> foundGroups = new ArrayList<BusinessGroup>();
		for (BusinessGroup group : _groups) {
			List<BusinessModelObject> bmos = group.getItems();
			for (BusinessModelObject bmo : bmos) {
				if ((bmo == null && bi == null || (bmo != null && bi != null && bi.equals(bmo))) && (type == null || group.getType() == type)) {
					if (!foundGroups.contains(group)) {
						foundGroups.add(group);
					}
				}
			}
		}
		return foundGroups;
	}

	/**
	 * Only the last entry of the effective required data sources is used. With no entries the
	 * result is an empty immutable list.
	 */
	private List<DataSource> findRequiredDataSources(final EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
		List<DataSource> requiredDataSources;
		List<RequiredDataSources> effectiveRequiredDataSources = effectiveObjectCache.getEffectiveRequiredDataSources(this);
		if (effectiveRequiredDataSources.size() > 0) {
			RequiredDataSources rds = (RequiredDataSources) effectiveRequiredDataSources.get(effectiveRequiredDataSources.size() - 1);
			try {
				requiredDataSources = rds.getDataSources();
			} catch (IQueryServicesException e) {
				if (_logger.isEnabled(Level.WARN)) {
					_logger.warn(e.getLocalizedMessage(), e);
				}
				// IQueryServicesException is logged at warn level and rethrown as
				// MetadataException, so callers handle a single exception type.
				throw new MetadataException(e);
			}
		} else {
			requiredDataSources = Collections.<DataSource>emptyList();
		}
		return requiredDataSources;
	}

}
