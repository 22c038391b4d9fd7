/*
 * Combines an ordered list of data selections, the branches, under one set operation that defaults
 * to UNION, and presents them as a single DataSelection. Most read methods answer from the first
 * branch alone, so the shape, sorting, steps and totals of the combined result are those of branch
 * zero. A few methods instead gather from every branch: getObjects(int, Class),
 * getResources(Class, int), getReasonsUnusable, and the persistability and validity checks.
 * Validation puts each branch's own reasons first, then checks that the branches line up: same
 * count and expression types of column items, relational input, and a matching unformatted-data
 * setting. Editing methods inherited from the model throw UnsupportedOperationException, so
 * branches change only when the whole list is replaced through setDataSelections.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AggregateEntity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.services.session.SessionContextInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Extends DataSelectionImpl so that IDs, labels, listeners and the parent model are still answered
 * by the superclass for the set as a whole.
 */
public class SetOperationDataSelectionImpl extends DataSelectionImpl implements
		SetOperationDataSelection {

	/**
	 * Ordered branches; index 0 is the branch every delegating getter consults. The list starts
	 * empty, so those getters return their defaults (empty lists, null, -1, SORT_NONE, TOTAL_NONE)
	 * until setDataSelections is called.
	 */
	private List _dataSelections = IQObjectConvenience.newList();
	/**
	 * Decides RETURN_DISTINCT_VALUES in getQueryProperty and is the text toString returns.
	 */
	private SetOperationType _setOperation = SetOperationType.UNION;

	public SetOperationDataSelectionImpl(AbstractBusinessModel parentBusinessModel) {
		super(parentBusinessModel);
	}

	/**
	 * Null and one-element lists are rejected with IllegalArgumentException. An empty list or one
	 * with two or more entries is accepted, and the empty case is reported later by
	 * _getReasonsNotValid, which requires at least two branches.
	 */
	public void setDataSelections(List list) {
		if (list != null &&  list.size() != 1) {
			_dataSelections = IQObjectConvenience.newList(list);
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns the field itself, so a caller that edits the returned list changes the branches
	 * without passing the checks in setDataSelections.
	 */
	public List getDataSelections() {
		return _dataSelections;
	}

	/**
	 * The value is not checked here; getQueryProperty and toString read it directly.
	 */
	public void setSetOperation(SetOperationType type) {
		_setOperation = type;
	}

	public SetOperationType getSetOperation() {
		return _setOperation;
	}

	/**
	 * Shared by the delegating getters: returns branch zero, or null when the list is null or
	 * empty, which each caller turns into its own default answer.
	 */
	private DataSelection _getFirstDataSelection() {
		DataSelection dataSelection = null;
                if (_dataSelections != null && _dataSelections.size() > 0) {
					dataSelection = (DataSelection) _dataSelections.get(0);
                }
                return dataSelection;
	}

	/**
	 * Collects only the set-level reasons; getReasonsNotValid appends them after the branches' own
	 * reasons. Each check adds a Reason with its own code and message key, and the checks do not
	 * stop at the first problem.
	 */
	private List _getReasonsNotValid() {
		List reasons = IQObjectConvenience.newList();
		List itemLists = IQObjectConvenience.newList();
		// For this, we need at least two data selections.
		if (_dataSelections != null && _dataSelections.size() >= 2) {
			// Builds one list per branch holding the items whose role is COLUMN, in selection
			// order. HIDDEN items are skipped silently, and any other role adds an InvalidRole
			// reason once per such item.
			Iterator iter = _dataSelections.iterator();
			while (iter.hasNext()) {
				List itemList = IQObjectConvenience.newList();
				for (SelectedItem selItem : ((DataSelection)iter.next()).getSelectedItems()) {
					Role role = selItem.getRole();
					if (role == Role.COLUMN) {
						itemList.add(selItem.getItem());
					}
					else if (role != Role.HIDDEN) {
						reasons.add(new Reason(this, 5, 3, "DataSourceRelationalQueryImpl.InvalidRole.txt", (String[]) null));
					}
				}
				itemLists.add(itemList);
			}

			// Now that we have gathered a list for each data
			// selection, we need to check that they match.
			int size = ((List) itemLists.get(0)).size();
			// The first branch's column count sets the expected size. For example, branches with
			// 2, 2 and 3 columns give size 2 and one UnequalNumberNonHiddenItems reason for the
			// third branch. The type check is then skipped, because a shorter list would run out
			// of positions.
			boolean checkTypes = true;
			for (List itemList : ((List<List>)itemLists)) {
				if (itemList.size() != size) {
					reasons.add(new Reason(
							this,
							5,
							0x53,
							"SetOperationDataSelectionImpl.UnequalNumberNonHiddenItems.fmt.txt",
							new String[] {
								getIdentityString()
							}));

					checkTypes = false;
				}
			}

			if (checkTypes) {
				// Compares expression types position by position against branch zero, which is
				// also visited and always matches itself. Each mismatching branch adds its own
				// TypesNotSame reason at each position, so one bad column in two branches yields
				// two reasons.
				for (int i = 0; i < size; i++) {
					int type = ((DataItem) ((List) itemLists.get(0)).get(i)).getExpressionType();
					for (List itemList : ((List<List>)itemLists)) {
						if (((DataItem) itemList.get(i)).getExpressionType() != type) {
							reasons.add(new Reason(this, 5, 0x54,
									"SetOperationDataSelectionImpl.TypesNotSame.fmt.txt",
									new String[] {getIdentityString() }));
						}
					}
				}
			}

			// At present, we only support relational queries in set operations.
			for (DataSelection dataSelection : ((List<DataSelection>)_dataSelections)) {
				// Each non-relational branch adds one reason, which keeps every valid set in line
				// with the relational strategy named in retrieveStrategyClassName.
				if (!dataSelection.getInputStructure().isRelational()) {
					reasons.add(new Reason(
							this,
							5,
							0x55,
							"SetOperationDataSelectionImpl.OnlyRelationalQueriesSupported.fmt.txt",
							new String[] {
								getIdentityString()
							}));
				}
			}

                        // The returnUnformattedData property needs to be the same
                        // across all branches of the setOperation
                        boolean firstUnformatted
                                = ((DataSelection)_dataSelections.get(0)).getQueryProperty(
                                                                    BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
                        // Branch zero sets the expected RETURN_UNFORMATTED_DATA value. This check
                        // is what lets getQueryProperty answer that property from branch zero
                        // alone.
                        for (DataSelection dataSelection : ((List<DataSelection>)_dataSelections)) {
                                if (dataSelection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA) != firstUnformatted) {
                                        reasons.add(new Reason(
							this,
							5,
							0x56,
							"SetOperationDataSelectionImpl.FormatsDoNotMatch.fmt.txt",
							new String[] {
								getIdentityString()
							}));
                                }
                        }
		}
		else {
			// Reached for a null, empty or one-element list; all the checks above are then
			// skipped.
			reasons.add(new Reason(this, 5, 0x52,
					"SetOperationDataSelectionImpl.TwoSelectionsRequired.fmt.txt",
					new String[] {getIdentityString()}));
		}
		return reasons;
	}

	/**
	 * Result items come from branch zero, so adding or changing them at the set level is refused.
	 * The same holds for the other mutators below that throw UnsupportedOperationException.
	 */
	@Override
	public void addResultItem(DataItem item, Role place) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addResultItems(List items, Role place) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addStep(StepInterface step, Role place) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds a new set through DataSelectionFactory under the same parent model and sets the
	 * operation before the branches. The branch DataSelection objects themselves are handed over,
	 * not copied by this method.
	 */
	@Override
	public DataSelection copy() throws MetadataException {
		SetOperationDataSelection result
			= DataSelectionFactory.getInstance().newSetOperationDataSelection(this.getParentBusinessModel());
		result.setSetOperation(_setOperation);
		result.setDataSelections(_dataSelections);
		return result;
	}

	@Override
	protected void fireChangeEvent(String action) {
		super.fireChangeEvent(action);
	}

	/**
	 * Answers with the first branch's business model, not the parent passed to the constructor,
	 * and null when there are no branches.
	 */
	@Override
	public BusinessModel getBusinessModel() {
		DataSelection dataSelection = _getFirstDataSelection();
		BusinessModel model = null;
		if (dataSelection != null) {
			model = dataSelection.getBusinessModel();
		}
		return model;
	}

	@Override
	public List getEffectiveDataSources(EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
		List dataSources = IQObjectConvenience.newList();
		for (DataSelection dataSelection : ((List<DataSelection>)_dataSelections)) {
			Utils.addButNoDuplicates(dataSources, dataSelection.getEffectiveDataSources());
		}
		return dataSources;
	}

	@Override
	public List getEffectiveFilters(EffectiveObjectsCache effectiveObjectCache) {
		return getFilters();
	}

	@Override
	public List getEffectiveJoinPath(EffectiveObjectsCache effectiveObjectCache) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getEffectiveResultItems() {
		return getResultItems();
	}

	@Override
	public List getEffectiveRules(Class ruleClass) {
		DataSelection dataSelection = _getFirstDataSelection();
		List rules = null;
		if (dataSelection != null) {
			rules = dataSelection.getEffectiveRules(ruleClass);
		}
		return rules;
	}

	@Override
	public List getEffectiveSortOrderPrecedence() {
		return getSortOrderPrecedence();
	}

	@Override
	public String getEmptyDataFormat() {
		DataSelection dataSelection = _getFirstDataSelection();
		String format = null;
		if (dataSelection != null) {
			format = dataSelection.getEmptyDataFormat();
		}
		return format;
	}

	@Override
	public EntityInterface getEntity() {
		// Branch entities are added under the keys "0", "1" and so on, by list position. With
		// fewer than two branches, the aggregate is returned with nothing added.
		AggregateEntity result = new AggregateEntity();
		if (_dataSelections != null && _dataSelections.size() >= 2) {
			for (int i = 0; i < _dataSelections.size(); i++) {
				result.addEntity(((DataSelection)_dataSelections.get(i)).getEntity(), Integer.toString(i));
			}
		}
		return result.getEntityInterface();
	}

	@Override
	public List getFilters() {
		//Currently set operation filters are UNSUPPORTED.
		return IQObjectConvenience.newList();
	}

	@Override
	public StructureOfData getInputStructure() {
		DataSelection dataSelection = _getFirstDataSelection();
		StructureOfData structure = new StructureOfData();
		if (dataSelection != null) {
			structure = dataSelection.getInputStructure();
		}
		return structure;
	}

	@Override
	public DataSelection getParentDataSelection() {
		DataSelection dataSelection = _getFirstDataSelection();
		DataSelection parentDataSelection = null;
		if (dataSelection != null) {
			parentDataSelection = dataSelection.getParentDataSelection();
		}
		return parentDataSelection;
	}

	@Override
	public BusinessQuery getParentQuery() {
		return null;
	}

	@Override
	public boolean getQueryProperty(BusinessQueryProperty property) {
		boolean value = false;
		if (property == BusinessQueryProperty.RETURN_UNFORMATTED_DATA) {
			DataSelection dataSelection = _getFirstDataSelection();
			if (dataSelection != null) {
				value = dataSelection.getQueryProperty(property);
			}
		}
                else if (property == BusinessQueryProperty.RETURN_DISTINCT_VALUES) {
                        value = (_setOperation != SetOperationType.UNION_ALL);
                }
		return value;
	}

	@Override
	protected void accumulateReasonsNotPersistable(List<Reason> result) {
		for (DataSelection dataSelection : ((List<DataSelection>)_dataSelections)) {
			result.addAll(dataSelection.getReasonsNotPersistable());
		}
	}

	@Override
	public List getReasonsNotValid() {
		List result = IQObjectConvenience.newList();
		for (DataSelection dataSelection : ((List<DataSelection>)_dataSelections)) {
			result.addAll(dataSelection.getReasonsNotValid());
		}
		result.addAll(_getReasonsNotValid());
		return result;
	}

	@Override
	public BusinessModelReferenceInfo getReferenceInfo() {
		return new BusinessModelReferenceInfoImpl(this, getID(), null, "unknown");
	}

	@Override
	public List getRelevantRules(Class ruleClass) {
		List result;
		DataSelection dataSelection = _getFirstDataSelection();
		if (dataSelection == null) {
			result = IQObjectConvenience.newList();
		}
		else {
			result = dataSelection.getRelevantRules(ruleClass);
		}
		return result;
	}

	@Override
	public Role getResultItemRole(DataItem item) throws MetadataException {
		DataSelection dataSelection = _getFirstDataSelection();
		Role role = null;
		if (dataSelection != null) {
			role = dataSelection.getResultItemRole(item);
		}
		return role;
	}

	@Override
	public List getResultItems() {
		DataSelection dataSelection = _getFirstDataSelection();
		List items;
		if (dataSelection != null) {
			items = dataSelection.getResultItems();
		}
		else {
			items = IQObjectConvenience.newList();
		}
		return items;
	}

        @Override
	public List getSelectedItems() {
		DataSelection dataSelection = _getFirstDataSelection();
		List items;
		if (dataSelection != null) {
			items = dataSelection.getSelectedItems();
		}
		else {
			items = IQObjectConvenience.newList();
		}
		return items;
        }

	@Override
	public List getResultItems(Role place) {
		DataSelection dataSelection = _getFirstDataSelection();
		List items;
		if (dataSelection != null) {
			// A DataSelectionImpl throws none; another branch's failure is passed on unchecked.
			try {
				items = dataSelection.getResultItems(place);
			} catch (MetadataException e) {
				throw new IQueryServicesRuntimeException(e);
			}
		}
		else {
			items = IQObjectConvenience.newList();
		}
		return items;
	}

        @Override
	public List getSelectedItems(Role place) throws MetadataException {
		DataSelection dataSelection = _getFirstDataSelection();
		List items;
		if (dataSelection != null) {
			items = dataSelection.getSelectedItems(place);
		}
		else {
			items = IQObjectConvenience.newList();
		}
		return items;
        }

	@Override
	public int getResultSetIndex(String resultSetPointName) {
		DataSelection dataSelection = _getFirstDataSelection();
		int index = -1;
		if (dataSelection != null) {
			index = dataSelection.getResultSetIndex(resultSetPointName);
		}
		return index;
	}

	@Override
	public List getSolveOrderPrecedence() {
		DataSelection dataSelection = _getFirstDataSelection();
		List list;
		if (dataSelection != null) {
			list = dataSelection.getSolveOrderPrecedence();
		}
		else {
			list = IQObjectConvenience.newList();
		}
		return list;
	}

	@Override
	public List getSortCriteria(Role place) {
		DataSelection dataSelection = _getFirstDataSelection();
		List list;
		if (dataSelection != null) {
			list = dataSelection.getSortCriteria(place);
		}
		else {
			list = IQObjectConvenience.newList();
		}
		return list;
	}

	@Override
	public BusinessQueryActionType getSortDirection(Role place) {
		DataSelection dataSelection = _getFirstDataSelection();
		// SORT_NONE is the answer when there are no branches.
		BusinessQueryActionType direction = BusinessQueryActionType.SORT_NONE;
		if (dataSelection != null) {
			direction = dataSelection.getSortDirection(place);
		}
		return direction;
	}

	@Override
	public List getSortItems() {
		DataSelection dataSelection = _getFirstDataSelection();
		List list;
		if (dataSelection != null) {
			list = dataSelection.getSortItems();
		}
		else {
			list = IQObjectConvenience.newList();
		}
		return list;
	}

	@Override
	public List getSortOrderPrecedence() {
		DataSelection dataSelection = _getFirstDataSelection();
		List list;
		if (dataSelection != null) {
			list = dataSelection.getSortOrderPrecedence();
		}
		else {
			list = IQObjectConvenience.newList();
		}
		return list;
	}

	@Override
	public StepInterface getStep(int index, Role place) {
		DataSelection dataSelection = _getFirstDataSelection();
		StepInterface step = null;
		if (dataSelection != null) {
			step = dataSelection.getStep(index, place);
		}
		return step;
	}

	@Override
	public List getSteps(Role place) {
		DataSelection dataSelection = _getFirstDataSelection();
		List steps;
		if (dataSelection != null) {
			steps = dataSelection.getSteps(place);
		}
		else {
			steps = IQObjectConvenience.newList();
		}
		return steps;
	}

	@Override
	public String getTotalLabel(Role place, String lab) {
		String label = null;
		DataSelection dataSelection = _getFirstDataSelection();
		if (dataSelection != null) {
			label = dataSelection.getTotalLabel(place, lab);
		}
		return label;
	}

	@Override
	public String getTotalType(Role place) {
		// TOTAL_NONE is the default without branches, while getTotalLabel returns null in that
		// case.
		String type = "TOTAL_NONE";
		DataSelection dataSelection = _getFirstDataSelection();
		if (dataSelection != null) {
			type = dataSelection.getTotalType(place);
		}
		return type;
	}

	@Override
	public List getValidActions() {
		//GetValidActions currently UNSUPPORTED
		return IQObjectConvenience.newList();
	}

	@Override
	public void initialize(BusinessModel model) { }

	@Override
	public LookThroughDataSelection insertNewChild(List list) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public LookThroughDataSelection insertNewChild(
			LookThroughDataSelection lookThroughDataSelection)
			throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void insertResultItemsAt(DataItem dataItem, Role place, int index)
			throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void insertSelectedItemAt(SelectedItem item, int index)
			throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isActionSupported(BusinessQueryActionType action) {
		return false;
	}

	@Override
	public boolean isDataSourceCompatible(DataSource dataSource) {
		return false;
	}

	@Override
	public boolean isValid() {
		return getReasonsNotValid().size() == 0;
	}

	@Override
	public void removeChildAndCollapse(LookThroughDataSelection child) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeResultItem(DataItem dataItem) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeSelectedItem(SelectedItem item) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeResultItems(List list) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeStep(int index, Role place) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String retrieveStrategyClassName() {
		return "com.ralnoro.iquery.strategies.sas.oma.relational.RelationalStrategy";
	}

	@Override
	public void setActionSupported(BusinessQueryActionType action,	boolean isSupported) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEmptyDataFormat(String format) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFilters(List list) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setQueryProperty(BusinessQueryProperty property, boolean value) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setResultItemRole(DataItem dataItem, Role place) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setResultItems(List list) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSolveOrderPrecedence(List list) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSortCriteria(List list, Role place) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSortDirection(BusinessQueryActionType direction, Role place) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSortOrderPrecedence(List list) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSteps(List list, Role place) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTotalLabel(String label, Role place, String totalType) throws IllegalArgumentException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTotalType(String totalType, Role place) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void addBusinessItem(BusinessItem item) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void addBusinessItem(int location, BusinessItem item) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addBusinessRule(BusinessRule rule) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addBusinessRule(int index, BusinessRule rule) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addDataSource(DataSource dataSource) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addDataSource(int index, DataSource dataSource) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	/**
	 * This and the other overrides that only call super leave the answer to DataSelectionImpl for
	 * the set object itself, without consulting the branches.
	 */
	@Override
	public boolean contains(boolean recurse, BusinessModelObject object) {
		return super.contains(recurse, object);
	}

	@Override
	public boolean contains(BusinessModelObject object) {
		return super.contains(object);
	}

	@Override
	public String generateIntraModelID(String prefix) {
		return super.generateIntraModelID(prefix);
	}

	@Override
	public List getAvailableStoredProcesses() throws MetadataException {
		return super.getAvailableStoredProcesses();
	}

	@Override
	public BusinessModel getBaseModel() {
		return super.getBaseModel();
	}

	@Override
	public List getBaseModelIDs() {
		return super.getBaseModelIDs();
	}

	@Override
	public BusinessItem getBusinessItemByID(String id) throws MetadataException {
		return super.getBusinessItemByID(id);
	}

	@Override
	public BusinessRule getBusinessRuleByID(String id) throws MetadataException {
		return super.getBusinessRuleByID(id);
	}

	@Override
	public List getChildren() {
		return super.getChildren();
	}

	@Override
	public Locale getDataLocale() {
		return super.getDataLocale();
	}

	@Override
	public DataSource getDataSourceByID(String id) throws MetadataException {
		return super.getDataSourceByID(id);
	}

	@Override
	public List getDescendents() {
		return super.getDescendents();
	}

	@Override
	public String getDescription() {
		return super.getDescription();
	}

	@Override
	public String getFamilyStateDebugString() {
		return super.getFamilyStateDebugString();
	}

	@Override
	public String getID() {
		return super.getID();
	}

	@Override
	public String getLabel() {
		return super.getLabel();
	}

	@Override
	public IntelligentQueryMetadataServiceInterface getMetadataService() {
		return super.getMetadataService();
	}

	@Override
	public synchronized List getObjects(boolean startNode, Class clazz) {
		return super.getObjects(startNode, clazz);
	}

	@Override
	public List getObjects(int qualifier, Class clazz) {
		List result = IQObjectConvenience.newList();
		for (DataSelection dataSelection : ((List<DataSelection>)_dataSelections)) {
			result.addAll(dataSelection.getObjects(qualifier, clazz));
		}
		return result;
	}

	@Override
	public List getObjectsBasedOn(BusinessModelObject object, Class clazz) throws MetadataException {
		return super.getObjectsBasedOn(object, clazz);
	}

	@Override
	public synchronized List getObjectsWithInvalidIDs(Class clazz) {
		return super.getObjectsWithInvalidIDs(clazz);
	}

	@Override
	public BusinessModel getParentBusinessModel() {
		return super.getParentBusinessModel();
	}

	@Override
	public List getReasonsUnusable() {
		List reasons = IQObjectConvenience.newList();
		for (DataSelection dataSelection : ((List<DataSelection>)_dataSelections)) {
			reasons.addAll(dataSelection.getReasonsUnusable());
		}
		return reasons;
	}

	@Override
	public List getResources(Class clazz, int qualifier) {
		List result = IQObjectConvenience.newList();
		for (DataSelection dataSelection : ((List<DataSelection>)_dataSelections)) {
			result.addAll(dataSelection.getResources(clazz, qualifier));
		}
		return result;
	}

	@Override
	public List getResources(Class clazz) {
		return super.getResources(clazz);
	}

	@Override
	public ServerProperties getServerProperties() throws MetadataException {
		return super.getServerProperties();
	}

	@Override
	public SessionContextInterface getSession() {
		return super.getSession();
	}

	@Override
	public StructureOfData getStructure() {
		return super.getStructure();
	}

	@Override
	public List getUnresolvedResources() {
		return super.getUnresolvedResources();
	}

	@Override
	public boolean isIntraModelIDInUse(String intraModelID) {
		return super.isIntraModelIDInUse(intraModelID);
	}

	@Override
	public boolean isLegalID(String id) {
		return super.isLegalID(id);
	}

	@Override
	public boolean isPersistable() {
		return super.isPersistable();
	}

	@Override
	public boolean isReadOnly() {
		return super.isReadOnly();
	}

	@Override
	public boolean isUsableInQuery() {
		return super.isUsableInQuery();
	}

	@Override
	public boolean isValidLabel(String label) {
		return super.isValidLabel(label);
	}

	@Override
	public CompoundFilter newCompoundFilter() throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public RootDataItem newDataItem() throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public DataItemReference newDataItemReference(DataItem item) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public DataSourceCube newDataSourceCube(SASOlapServer server, OlapSchema schema, Cube cube) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public DataSourceTable newDataSourceTable(RelationalServer server, RelationalSchema schema, Table table) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public FilterItem newFilterItem() throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Governing newGoverning() throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Join newJoin() throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Prompt newPrompt() throws MetadataException {
		DataSelection dataSelection = _getFirstDataSelection();
		DataSelection selection = null;
		if (dataSelection == null) {
			selection = null;
		}
		else {
			throw new UnsupportedOperationException();
		}
		return (Prompt)selection;
	}

	@Override
	public RunStoredProcess newRunStoredProcess() throws MetadataException {
		DataSelection dataSelection = _getFirstDataSelection();
		DataSelection p = null;
		if (dataSelection == null) {
			p = null;
		}
		else {
			throw new UnsupportedOperationException();
		}
		return (RunStoredProcess)p;
	}

	@Override
	public synchronized List removeBusinessItem(BusinessItem item)	throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List removeBusinessRule(BusinessRule rule) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeChild(BusinessModel child) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List removeDataSource(DataSource dataSource) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel referencingBusinessModel) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel referencingBusinessModel,	boolean suppressRules) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, boolean suppressRules) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void setBusinessItems(List list) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDescription(String description) {
		super.setDescription(description);
	}

	@Override
	public void setID(String id) throws MetadataException {
		// ID, label and description are the set-level edits still allowed; getReferenceInfo is
		// built from this ID.
		super.setID(id);
	}

	@Override
	public void setLabel(String label) throws MetadataException {
		super.setLabel(label);
	}

	@Override
	public void setReadOnly() {
		// Read-only marking is refused, although isReadOnly still answers from the superclass.
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		// Shows only the operation's text, not the branches.
		return _setOperation.toString();
	}

	@Override
	public List getObjectsBasedOn(PhysicalResource resource, Class clazz) throws MetadataException {
		return super.getObjectsBasedOn(resource, clazz);
	}

	@Override
	public DataSourceCube newDataSourceCube(AccessPathToOlapData accessPath, Cube cube) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public DataSourceCube newDataSourceCube(OlapServer server, OlapSchema schema, Cube cube) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery query) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	public DataSourceTable newDataSourceTable(AccessPathToRelationalData accessPath, Table table) throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
    public List getQueryResources(Class resourceClass, int sorted) {
    	// Always an empty list; neither the branches nor the superclass are consulted.
    	return IQObjectConvenience.newList();
    }

	@Override
	public void addListener(PropertyChangeListener listener) {
		// Listener registration and change handling are left to DataSelectionImpl; this class does
		// not register itself on the branches.
		super.addListener(listener);
	}

	@Override
	public void removeListener(PropertyChangeListener listener) {
		super.removeListener(listener);
	}

	@Override
	public List getListeners() {
		return super.getListeners();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
	}

}
