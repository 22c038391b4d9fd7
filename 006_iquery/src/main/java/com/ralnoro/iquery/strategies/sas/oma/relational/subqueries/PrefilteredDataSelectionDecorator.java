/*
 * Wraps one DataSelection and answers each method of that interface by calling the same method
 * with the same arguments on it, returning its result and letting its exceptions through. The
 * decorator holds no state besides that reference, so reads report the wrapped selection and
 * writes change it. The decorator's type differs from the selection it wraps, so code that tests
 * for this type with instanceof can mark a selection without changing how it behaves. Objects the
 * wrapped selection returns, such as copies, parents and new children, come back as that selection
 * gives them, with no decorator added here.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.ExportProperties;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LasrRule;
import com.ralnoro.iquery.metadata.business.LasrType;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Decorates a DataSelection that FilterSetQueryGeneration built as a prefiltered subquery. Every
 * member forwards unchanged to the wrapped selection, so the decorator reports and changes that
 * selection's state; its type alone tells FilterSetQueryGeneration.canHandle that the selection is
 * already prefiltered, so generation does not recurse into it.
 */
public class PrefilteredDataSelectionDecorator implements DataSelection
{
	/**
	 * The DataSelection decorated by this pre-filtered DataSelection.
	 */
	private final DataSelection _dataSelection;

	/**
	 * Constructs a pre-filtered decorator of the specified {@code dataSelection}.
	 *
	 * @param dataSelection the data selection that this class decorates
	 */
	public PrefilteredDataSelectionDecorator(DataSelection dataSelection)
	{
		// No null check is made: a null argument is stored, and the first forwarded call then
		// throws NullPointerException. The field is final, so the decorator stays bound to one
		// selection for its whole life.
		_dataSelection = dataSelection;
	}

	/**
	 * An identical reference is equal at once; otherwise the wrapped selection decides.
	 */
	public boolean equals(Object obj) {
		// The identity case returns true without calling the wrapped selection, so a decorator is
		// equal to itself whatever the wrapped equals does.
		if (this == obj)
			return true;
		// obj is passed on as given, not unwrapped, so whether two decorators of one selection
		// compare equal depends on how the wrapped selection's equals treats a decorator argument.
		return _dataSelection.equals(obj);
	}

	/**
	 * Uses the wrapped selection's hash so it agrees with equals.
	 */
	public int hashCode() {
		// Two decorators over the same selection object return the same hash, and so does that
		// selection itself.
		return _dataSelection.hashCode();
	}

	public String toString() {
		// The text is exactly the wrapped selection's, so log lines and messages do not show that
		// a decorator sits in between.
		return _dataSelection.toString();
	}

	public void addBusinessGroup(BusinessGroup businessGroup) throws MetadataException {
		// Any MetadataException from the wrapped selection passes straight through; this class
		// catches and translates no exception in any of its methods.
		_dataSelection.addBusinessGroup(businessGroup);
	}

	public void addBusinessItem(BusinessItem item) throws MetadataException {
		_dataSelection.addBusinessItem(item);
	}

	public void addBusinessItem(int index, BusinessItem item) throws MetadataException {
		// The index goes over unchanged; its valid range, and what happens outside it, are decided
		// by the wrapped selection.
		_dataSelection.addBusinessItem(index, item);
	}

	public void addBusinessRule(BusinessRule rule) throws MetadataException {
		// Rules added here land in the wrapped selection, so they are visible through that
		// selection directly as well.
		_dataSelection.addBusinessRule(rule);
	}

	public void addBusinessRule(int index, BusinessRule rule) throws MetadataException {
		_dataSelection.addBusinessRule(index, rule);
	}

	public void addDataSource(DataSource source) throws MetadataException {
		// The data source becomes part of the wrapped selection; the decorator keeps no sources of
		// its own.
		_dataSelection.addDataSource(source);
	}

	public void addDataSource(int index, DataSource source) throws MetadataException {
		_dataSelection.addDataSource(index, source);
	}

	public void addListener(PropertyChangeListener listener) {
		// The listener is registered on the wrapped selection, so removeListener on either the
		// decorator or that selection reaches the same registration.
		_dataSelection.addListener(listener);
	}

	public void addResultItem(DataItem dataItem, Role role) throws MetadataException {
		_dataSelection.addResultItem(dataItem, role);
	}

	public void addResultItems(List<? extends DataItem> dataItems, Role role) throws MetadataException {
		// The list and role are handed over as they are; this method makes no copy and no check of
		// the items.
		_dataSelection.addResultItems(dataItems, role);
	}

	public void addStep(StepInterface newStep, Role role) throws MetadataException {
		// The step is added under the given role in the wrapped selection; the decorator holds no
		// step list.
		_dataSelection.addStep(newStep, role);
	}

	public ModelVersion computeModelVersion() throws MetadataException {
		// The model version is computed entirely by the wrapped selection, so the decorator cannot
		// change it.
		return _dataSelection.computeModelVersion();
	}

	public boolean contains(boolean recursive, BusinessModelObject item) {
		// The recursive flag is passed through, so how deep the search goes is the wrapped
		// selection's choice.
		return _dataSelection.contains(recursive, item);
	}

	public boolean contains(BusinessModelObject item) {
		return _dataSelection.contains(item);
	}

	public DataSelection copy() throws MetadataException {
		// Returns whatever the wrapped selection's copy returns; this method adds no decorator
		// around it, so a type check for this class does not match the copy unless that copy is
		// itself a decorator.
		return _dataSelection.copy();
	}

	public void dispose() {
		// Disposal acts on the wrapped selection itself, which is the same object any other holder
		// of it uses.
		_dataSelection.dispose();
	}

	public String generateIntraModelID(String suffix) {
		// The suffix goes through unchanged, so the generated ID follows the wrapped selection's
		// own naming and uniqueness rules.
		return _dataSelection.generateIntraModelID(suffix);
	}

	public List getAvailableStoredProcesses() throws MetadataException {
		// Returns a raw List; callers must cast its elements, since no element type is declared
		// here.
		return _dataSelection.getAvailableStoredProcesses();
	}

	public List<StoredProcessInterface> getAvailableStoredProcesses(boolean includeHidden) throws MetadataException {
		// The includeHidden flag is passed on as is; filtering of hidden stored processes is done
		// by the wrapped selection.
		return _dataSelection.getAvailableStoredProcesses(includeHidden);
	}

	public BusinessModel getBaseModel() {
		return _dataSelection.getBaseModel();
	}

	public List getBaseModelIDs() {
		// Raw List of IDs, returned as the wrapped selection gives it, with no copy made here.
		return _dataSelection.getBaseModelIDs();
	}

	public BusinessItem getBusinessItemByID(String id) throws MetadataException {
		return _dataSelection.getBusinessItemByID(id);
	}

	public List<BusinessItem> getBusinessItemsNotInMapFolders() throws MetadataException {
		return _dataSelection.getBusinessItemsNotInMapFolders();
	}

	public BusinessModel getBusinessModel() {
		return _dataSelection.getBusinessModel();
	}

	public BusinessRule getBusinessRuleByID(String id) throws MetadataException {
		return _dataSelection.getBusinessRuleByID(id);
	}

	public CascadeRuleSet getCascadeRuleSet() throws MetadataException {
		return _dataSelection.getCascadeRuleSet();
	}

	public List getChildren() {
		// The children are those of the wrapped selection; the decorator is not itself recorded as
		// their parent.
		return _dataSelection.getChildren();
	}

	public Locale getComputationalLocale() {
		return _dataSelection.getComputationalLocale();
	}

	public Locale getDataLocale() {
		return _dataSelection.getDataLocale();
	}

	public DataSource getDataSourceByID(String id) throws MetadataException {
		return _dataSelection.getDataSourceByID(id);
	}

	public List getDescendents() {
		// Returns the wrapped selection's descendants as a raw List, including whatever it chooses
		// to include.
		return _dataSelection.getDescendents();
	}

	public String getDescription() {
		return _dataSelection.getDescription();
	}

	public List<DataSource> getEffectiveDataSources() throws MetadataException {
		return _dataSelection.getEffectiveDataSources();
	}

	public List<FilterItem> getEffectiveFilters() {
		// Effective filters come from the wrapped selection, so a prefiltered subquery reports its
		// filters in the same way an undecorated one would.
		return _dataSelection.getEffectiveFilters();
	}

	public List<BusinessGroup> getEffectiveGroups() {
		return _dataSelection.getEffectiveGroups();
	}

	public List<BusinessGroup> getEffectiveGroupsByType(BusinessGroup.Type type) {
		return _dataSelection.getEffectiveGroupsByType(type);
	}

	public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi) {
		return _dataSelection.getEffectiveGroupsContaining(bi);
	}

	public List<BusinessGroup> getEffectiveGroupsContaining(BusinessModelObject bi, BusinessGroup.Type type) {
		return _dataSelection.getEffectiveGroupsContaining(bi, type);
	}

	public List<Join> getEffectiveJoinPath() throws MetadataException {
		// The join path is resolved by the wrapped selection, and its MetadataException, if any,
		// reaches the caller unchanged.
		return _dataSelection.getEffectiveJoinPath();
	}

	public List<DataItem> getEffectiveResultItems() {
		return _dataSelection.getEffectiveResultItems();
	}

	public <T extends BusinessRule> List<T> getEffectiveRules(Class<T> type) {
		return _dataSelection.getEffectiveRules(type);
	}

	public List<DataItem> getEffectiveSortOrderPrecedence() {
		return _dataSelection.getEffectiveSortOrderPrecedence();
	}

	public String getEmptyDataFormat() {
		return _dataSelection.getEmptyDataFormat();
	}

	public EntityInterface getEntity() {
		return _dataSelection.getEntity();
	}

	public String getFamilyStateDebugString() {
		return _dataSelection.getFamilyStateDebugString();
	}

	public List<FilterItem> getFilters() {
		return _dataSelection.getFilters();
	}

	public List<BusinessGroup> getGroups() {
		return _dataSelection.getGroups();
	}

	public List<BusinessGroup> getGroupsContaining(BusinessModelObject bmObject, BusinessGroup.Type type) {
		return _dataSelection.getGroupsContaining(bmObject, type);
	}

	public String getID() {
		// The decorator reports the wrapped selection's ID, so any lookup keyed by ID treats the
		// decorator and that selection as one.
		return _dataSelection.getID();
	}

	public String getIdentityString() {
		return _dataSelection.getIdentityString();
	}

	public StructureOfData getInputStructure() {
		// The input structure is the wrapped selection's; the decorator adds no layer to it.
		return _dataSelection.getInputStructure();
	}

	public String getLabel() {
		return _dataSelection.getLabel();
	}

	public ModelVersion getLastPersistedModelVersion() {
		return _dataSelection.getLastPersistedModelVersion();
	}

	public List<PropertyChangeListener> getListeners() {
		// Returns the wrapped selection's listener list; there is no separate list for listeners
		// added through the decorator.
		return _dataSelection.getListeners();
	}

	public MapFolder getMapFolderContaining(BusinessItem item) throws MetadataException {
		return _dataSelection.getMapFolderContaining(item);
	}

	public IntelligentQueryMetadataServiceInterface getMetadataService() {
		return _dataSelection.getMetadataService();
	}

	public <T> List<T> getObjects(boolean recursive, Class<T> clazz) {
		// The recursive flag and class go through unchanged, so which objects are found is decided
		// by the wrapped selection.
		return _dataSelection.getObjects(recursive, clazz);
	}

	public <T> List<T> getObjects(int flags, Class<T> type) {
		return _dataSelection.getObjects(flags, type);
	}

	public <T extends BusinessModelObject> List<T> getObjectsBasedOn(BusinessModelObject baseObject, Class<T> type) throws MetadataException {
		return _dataSelection.getObjectsBasedOn(baseObject, type);
	}

	public <T extends BusinessModelObject> List<T> getObjectsBasedOn(BusinessQuery query, Class<T> type) throws MetadataException {
		return _dataSelection.getObjectsBasedOn(query, type);
	}

	public <T extends BusinessModelObject> List<T> getObjectsBasedOn(PhysicalResource baseResource, Class<T> type) throws MetadataException {
		return _dataSelection.getObjectsBasedOn(baseResource, type);
	}

	public <T extends BusinessModelObject> List<T> getObjectsWithInvalidIDs(Class<T> type) {
		return _dataSelection.getObjectsWithInvalidIDs(type);
	}

	public BusinessModel getParentBusinessModel() {
		return _dataSelection.getParentBusinessModel();
	}

	public DataSelection getParentDataSelection() {
		// The parent is the wrapped selection's parent, returned as is, not wrapped in a
		// decorator.
		return _dataSelection.getParentDataSelection();
	}

	public BusinessQuery getParentQuery() {
		return _dataSelection.getParentQuery();
	}

	public PromptValuesInterface getPromptValues() {
		return _dataSelection.getPromptValues();
	}

	public List<BusinessQuery> getQueries() throws MetadataException {
		return _dataSelection.getQueries();
	}

	public boolean getQueryProperty(BusinessQueryProperty property) {
		// Query properties such as RETURN_DISTINCT_VALUES are read from the wrapped selection, so
		// a step that checks them gets the same answer through the decorator.
		return _dataSelection.getQueryProperty(property);
	}

	public List getQueryResources(Class clazz, int value) {
		return _dataSelection.getQueryResources(clazz, value);
	}

	public List getReasonsNotPersistable() {
		return _dataSelection.getReasonsNotPersistable();
	}

	public List<Reason> getReasonsNotValid() {
		// Validity reasons are the wrapped selection's; wrapping adds no reason and removes none.
		return _dataSelection.getReasonsNotValid();
	}

	public List<Reason> getReasonsUnusable() {
		return _dataSelection.getReasonsUnusable();
	}

	public BusinessModelReferenceInfo getReferenceInfo() {
		return _dataSelection.getReferenceInfo();
	}

	public <T extends BusinessRule> List<T> getRelevantRules(Class<T> type) {
		return _dataSelection.getRelevantRules(type);
	}

	public <T> List<T> getResources(Class<T> type) {
		return _dataSelection.getResources(type);
	}

	public <T> List<T> getResources(Class<T> type, int flags) {
		return _dataSelection.getResources(type, flags);
	}

	public Role getResultItemRole(DataItem dataItem) throws MetadataException {
		// Throws MetadataException as the wrapped selection does, for example when it rejects the
		// item.
		return _dataSelection.getResultItemRole(dataItem);
	}

	public List<DataItem> getResultItems() {
		return _dataSelection.getResultItems();
	}

	public List<DataItem> getResultItems(Role role) throws MetadataException {
		return _dataSelection.getResultItems(role);
	}

	public int getResultSetIndex(String resourceID) {
		return _dataSelection.getResultSetIndex(resourceID);
	}

	public MapFolder getRootMapFolder() throws MetadataException {
		return _dataSelection.getRootMapFolder();
	}

	public List<SelectedItem> getSelectedItems() {
		// Callers that loop over selected items, reading roles and result set IDs, see exactly the
		// wrapped selection's items in its order.
		return _dataSelection.getSelectedItems();
	}

	public List getSelectedItems(Role role) throws MetadataException {
		// Raw List returned for a role; the element type is not declared, so callers cast.
		return _dataSelection.getSelectedItems(role);
	}

	public ServerProperties getServerProperties() throws MetadataException {
		// Server properties are looked up by the wrapped selection and may throw MetadataException
		// through this call.
		return _dataSelection.getServerProperties();
	}

	public SessionContextInterface getSession() {
		return _dataSelection.getSession();
	}

	public List<DataItem> getSolveOrderPrecedence() {
		return _dataSelection.getSolveOrderPrecedence();
	}

	public List getSortCriteria(Role role) {
		// Raw List of sort criteria for the role, as the wrapped selection holds them.
		return _dataSelection.getSortCriteria(role);
	}

	public BusinessQueryActionType getSortDirection(Role role) {
		return _dataSelection.getSortDirection(role);
	}

	public List getSortItems() {
		return _dataSelection.getSortItems();
	}

	public List getSortOrderPrecedence() {
		return _dataSelection.getSortOrderPrecedence();
	}

	public StepInterface getStep(int index, Role role) {
		return _dataSelection.getStep(index, role);
	}

	public List<StepInterface> getSteps(Role role) {
		return _dataSelection.getSteps(role);
	}

	public StructureOfData getStructure() {
		return _dataSelection.getStructure();
	}

	public String getTotalLabel(Role businessTotalRole, String typeOfTotal) {
		return _dataSelection.getTotalLabel(businessTotalRole, typeOfTotal);
	}

	public BusinessQueryTotalLocationType getTotalLocation() {
		// Total location and mode are read from the wrapped selection, so totals are placed as it
		// says.
		return _dataSelection.getTotalLocation();
	}

	public BusinessQueryTotalModeType getTotalMode() {
		return _dataSelection.getTotalMode();
	}

	public String getTotalType(Role businessTotalRole) {
		return _dataSelection.getTotalType(businessTotalRole);
	}

	public TotalingType getTotalingType(Role businessTotalRole) {
		// The totaling type for the role comes from the wrapped selection.
		return _dataSelection.getTotalingType(businessTotalRole);
	}

	public List getUnresolvedResources() {
		return _dataSelection.getUnresolvedResources();
	}

	public List getValidActions() {
		return _dataSelection.getValidActions();
	}

	public void initialize(BusinessModel parent) {
		// The parent model is handed to the wrapped selection; the decorator keeps no reference to
		// it.
		_dataSelection.initialize(parent);
	}

	public LookThroughDataSelection insertNewChild(List validActionsForUnsatisfiedSteps) throws MetadataException {
		// The new child is created under the wrapped selection and returned as it is; the
		// decorator is not made its parent.
		return _dataSelection.insertNewChild(validActionsForUnsatisfiedSteps);
	}

	public void insertResultItemsAt(DataItem resultItem, Role role, int index) throws MetadataException {
		// Index and role are passed unchanged; insert position rules belong to the wrapped
		// selection.
		_dataSelection.insertResultItemsAt(resultItem, role, index);
	}

	public void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException {
		_dataSelection.insertSelectedItemAt(item, index);
	}

	public boolean isActionSupported(BusinessQueryActionType value) {
		// Action support is the wrapped selection's; the decorator neither grants nor removes any
		// action.
		return _dataSelection.isActionSupported(value);
	}

	public boolean isAxisValuesCoalesced() {
		return _dataSelection.isAxisValuesCoalesced();
	}

	public boolean isDataSourceCompatible(DataSource source) {
		return _dataSelection.isDataSourceCompatible(source);
	}

	public boolean isIntraModelIDInUse(String id) {
		return _dataSelection.isIntraModelIDInUse(id);
	}

	public boolean isLegalID(String s) {
		return _dataSelection.isLegalID(s);
	}

	public boolean isPersistable() {
		return _dataSelection.isPersistable();
	}

	public boolean isReadOnly() {
		// After setReadOnly through the decorator, this reports the same flag, since both act on
		// the wrapped selection.
		return _dataSelection.isReadOnly();
	}

	public boolean isUnresolved() {
		return _dataSelection.isUnresolved();
	}

	public boolean isUsableInQuery() {
		return _dataSelection.isUsableInQuery();
	}

	public boolean isValid() {
		// Validity is judged entirely by the wrapped selection.
		return _dataSelection.isValid();
	}

	public boolean isValidLabel(String label) {
		return _dataSelection.isValidLabel(label);
	}

	public AssociationMatrix newAssociationMatrix() throws MetadataException {
		// Each factory method here returns the object made by the wrapped selection's factory,
		// unchanged by the decorator.
		return _dataSelection.newAssociationMatrix();
	}

	public AssociationRule newAssociationRule() throws MetadataException {
		return _dataSelection.newAssociationRule();
	}

	public BusinessGroup newBusinessGroup(BusinessGroup.Type type) throws MetadataException {
		return _dataSelection.newBusinessGroup(type);
	}

	public CompoundFilter newCompoundFilter() throws MetadataException {
		return _dataSelection.newCompoundFilter();
	}

	public RootDataItem newDataItem() throws MetadataException {
		return _dataSelection.newDataItem();
	}

	public DataItem newDataItem(PhysicalResource physicalObject) throws MetadataException {
		// The physical object is handed through; building the data item is the wrapped selection's
		// work.
		return _dataSelection.newDataItem(physicalObject);
	}

	public RootDataItem newDataItem(PhysicalResource physicalResource, Properties options) throws MetadataException {
		// Options go through as the same Properties object; the decorator reads none of them.
		return _dataSelection.newDataItem(physicalResource, options);
	}

	public DataItemReference newDataItemReference(DataItem dataItem) throws MetadataException {
		return _dataSelection.newDataItemReference(dataItem);
	}

	public List<DataItem> newDataItems(DataSource dataSource) throws MetadataException {
		return _dataSelection.newDataItems(dataSource);
	}

	public List<DataItem> newDataItems(DataSource dataSource, Properties options) throws MetadataException {
		return _dataSelection.newDataItems(dataSource, options);
	}

	public DataSourceCube newDataSourceCube() {
		return _dataSelection.newDataSourceCube();
	}

	public DataSourceCube newDataSourceCube(AccessPathToOlapData implied, Cube impliedOwner) throws MetadataException {
		return _dataSelection.newDataSourceCube(implied, impliedOwner);
	}

	public DataSourceCube newDataSourceCube(OlapServer server, OlapSchema schema, Cube cube) throws MetadataException {
		return _dataSelection.newDataSourceCube(server, schema, cube);
	}

	public DataSourceCube newDataSourceCube(String serverName, String schemaName, String cubeName) throws MetadataException {
		// Names are passed as strings without checks; resolving them, and failing if they do not
		// resolve, is done by the wrapped selection.
		return _dataSelection.newDataSourceCube(serverName, schemaName, cubeName);
	}

	public DataSourceCube newDataSourceCube(String reposName, String serverName, String schemaName, String cubeName) throws MetadataException {
		// The repository name is forwarded along with the others, in the same order.
		return _dataSelection.newDataSourceCube(reposName, serverName, schemaName, cubeName);
	}

	public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery query) throws MetadataException {
		return _dataSelection.newDataSourceRelationalQuery(query);
	}

	public DataSourceTable newDataSourceTable(AccessPath implied, Table impliedOwner) throws MetadataException {
		return _dataSelection.newDataSourceTable(implied, impliedOwner);
	}

	public DataSourceTable newDataSourceTable(RelationalServer server, RelationalSchema schema, Table table) throws MetadataException {
		return _dataSelection.newDataSourceTable(server, schema, table);
	}

	public DataSourceTable newDataSourceTable(String serverName, String accessingSchemaName, String tableName) throws MetadataException {
		return _dataSelection.newDataSourceTable(serverName, accessingSchemaName, tableName);
	}

	public DataSourceTable newDataSourceTable(String reposName, String serverName, String accessingSchemaName, String tableName) throws MetadataException {
		return _dataSelection.newDataSourceTable(reposName, serverName, accessingSchemaName, tableName);
	}

	public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException {
		return _dataSelection.newDrillThroughToDetail();
	}

	public ExportRule newExportRule(ExportType usage, ExportProperties[] properties) throws MetadataException {
		// The properties array is handed over as the same array reference.
		return _dataSelection.newExportRule(usage, properties);
	}

	public FilterCascadeRule newFilterCascadeRule() throws MetadataException {
		return _dataSelection.newFilterCascadeRule();
	}

	public FilterItem newFilterItem() throws MetadataException {
		return _dataSelection.newFilterItem();
	}

	public Governing newGoverning() throws MetadataException {
		return _dataSelection.newGoverning();
	}

	public Join newJoin() throws MetadataException {
		return _dataSelection.newJoin();
	}

	public LasrRule newLasrRule() throws MetadataException {
		return _dataSelection.newLasrRule();
	}

	public LasrRule newLasrRule(LasrType usage) throws MetadataException {
		return _dataSelection.newLasrRule(usage);
	}

	public Prompt newPrompt() throws MetadataException {
		return _dataSelection.newPrompt();
	}

	public RequiredDataSources newRequiredDataSources() throws MetadataException {
		return _dataSelection.newRequiredDataSources();
	}

	public RunStoredProcess newRunStoredProcess() throws MetadataException {
		return _dataSelection.newRunStoredProcess();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Events delivered to the decorator as a listener are handled by the wrapped selection's
		// propertyChange.
		_dataSelection.propertyChange(evt);
	}

	public void removeBusinessGroup(BusinessGroup businessGroup) throws MetadataException {
		_dataSelection.removeBusinessGroup(businessGroup);
	}

	public List removeBusinessItem(BusinessItem item) throws MetadataException {
		// Returns the raw List the wrapped selection returns from the removal.
		return _dataSelection.removeBusinessItem(item);
	}

	public List<BusinessRule> removeBusinessRule(BusinessRule businessRule) throws MetadataException {
		return _dataSelection.removeBusinessRule(businessRule);
	}

	public void removeChild(BusinessModel childModel) {
		// The child is removed from the wrapped selection's model.
		_dataSelection.removeChild(childModel);
	}

	public void removeChildAndCollapse(LookThroughDataSelection child) throws MetadataException {
		// Removing and collapsing happen in the wrapped selection; the decorator holds no child of
		// its own to update.
		_dataSelection.removeChildAndCollapse(child);
	}

	public List removeDataSource(DataSource source) throws MetadataException {
		return _dataSelection.removeDataSource(source);
	}

	public void removeListener(PropertyChangeListener listener) {
		_dataSelection.removeListener(listener);
	}

	public void removeResultItem(DataItem dataItem) throws MetadataException {
		// The item leaves the wrapped selection's result items, so every holder of that selection
		// sees the change.
		_dataSelection.removeResultItem(dataItem);
	}

	public void removeResultItems(List<? extends DataItem> dataItems) throws MetadataException {
		_dataSelection.removeResultItems(dataItems);
	}

	public void removeSelectedItem(SelectedItem item) throws MetadataException {
		_dataSelection.removeSelectedItem(item);
	}

	public void removeStep(int index, Role role) throws MetadataException {
		_dataSelection.removeStep(index, role);
	}

	public void replaceResource(BusinessModelResource oldVal, BusinessModelResource newVal) throws MetadataException {
		// The four replaceResource overloads each pass their arguments straight on, so the default
		// scope and notification of the shorter forms are chosen by the wrapped selection.
		_dataSelection.replaceResource(oldVal, newVal);
	}

	public void replaceResource(BusinessModelResource oldVal, BusinessModelResource newVal, boolean shouldNotifyListeners) throws MetadataException {
		_dataSelection.replaceResource(oldVal, newVal, shouldNotifyListeners);
	}

	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel scope) throws MetadataException {
		_dataSelection.replaceResource(oldResource, newResource, scope);
	}

	public void replaceResource(BusinessModelResource oldVal, BusinessModelResource newVal, BusinessModel scope, boolean shouldNotifyListeners) throws MetadataException {
		_dataSelection.replaceResource(oldVal, newVal, scope, shouldNotifyListeners);
	}

	public String retrieveStrategyClassName() {
		// The strategy class name is the wrapped selection's; the decorator type does not change
		// which name is reported.
		return _dataSelection.retrieveStrategyClassName();
	}

	public void setActionSupported(BusinessQueryActionType value, boolean canSupport) throws MetadataException {
		// The flag is stored in the wrapped selection, so isActionSupported through either object
		// reads it back.
		_dataSelection.setActionSupported(value, canSupport);
	}

	public void setAxisValuesCoalesced(boolean coalescedIndicator) {
		_dataSelection.setAxisValuesCoalesced(coalescedIndicator);
	}

	public void setBusinessItems(List<BusinessItem> items) throws MetadataException {
		_dataSelection.setBusinessItems(items);
	}

	public void setComputationalLocale(Locale newLocale) {
		_dataSelection.setComputationalLocale(newLocale);
	}

	public void setDescription(String description) {
		_dataSelection.setDescription(description);
	}

	public void setEmptyDataFormat(String format) throws MetadataException {
		_dataSelection.setEmptyDataFormat(format);
	}

	public void setFilters(List<? extends FilterItem> filters) throws MetadataException {
		_dataSelection.setFilters(filters);
	}

	public void setGroups(List<BusinessGroup> groupsList) throws MetadataException {
		_dataSelection.setGroups(groupsList);
	}

	public void setID(String id) throws MetadataException {
		// Changing the ID here changes the wrapped selection's ID, and getID on either object then
		// returns the new value.
		_dataSelection.setID(id);
	}

	public void setLabel(String label) throws MetadataException {
		_dataSelection.setLabel(label);
	}

	public void setQueries(List<? extends BusinessQuery> queries) throws MetadataException {
		_dataSelection.setQueries(queries);
	}

	public void setQueryProperty(BusinessQueryProperty key, boolean value) throws MetadataException {
		// Writes the property into the wrapped selection, where later getQueryProperty calls read
		// it.
		_dataSelection.setQueryProperty(key, value);
	}

	public void setReadOnly() {
		// Makes the wrapped selection read-only, which also covers every later call made through
		// the decorator.
		_dataSelection.setReadOnly();
	}

	public void setResultItemRole(DataItem dataItem, Role role) throws MetadataException {
		_dataSelection.setResultItemRole(dataItem, role);
	}

	public void setResultItems(List<? extends DataItem> dataItems) throws MetadataException {
		_dataSelection.setResultItems(dataItems);
	}

	public void setSelectedItems(List<? extends SelectedItem> newSelectedItems) throws MetadataException {
		// The list replaces the wrapped selection's selected items; no copy is taken here.
		_dataSelection.setSelectedItems(newSelectedItems);
	}

	public void setSolveOrderPrecedence(List<? extends DataItem> solveOrderPrecedence) throws MetadataException {
		_dataSelection.setSolveOrderPrecedence(solveOrderPrecedence);
	}

	public void setSortCriteria(List<? extends Object> criteria, Role businessSortRole) throws MetadataException {
		// Criteria are a list of Object, passed on untouched with the role.
		_dataSelection.setSortCriteria(criteria, businessSortRole);
	}

	public void setSortDirection(BusinessQueryActionType direction, Role role) throws MetadataException {
		_dataSelection.setSortDirection(direction, role);
	}

	public void setSortOrderPrecedence(List sortOrderPrecedence) throws MetadataException {
		// Raw List parameter, passed through without element checks.
		_dataSelection.setSortOrderPrecedence(sortOrderPrecedence);
	}

	public void setSteps(List<StepInterface> steps, Role stepRole) throws MetadataException {
		_dataSelection.setSteps(steps, stepRole);
	}

	public void setTotalLabel(String value, Role role, String label) throws IllegalArgumentException, MetadataException {
		// IllegalArgumentException is unchecked and is declared here as the wrapped method
		// declares it; it passes through like the checked exception.
		_dataSelection.setTotalLabel(value, role, label);
	}

	public void setTotalLocation(BusinessQueryTotalLocationType totalLocation) throws IllegalArgumentException {
		// Invalid locations are rejected, if at all, by the wrapped selection with
		// IllegalArgumentException.
		_dataSelection.setTotalLocation(totalLocation);
	}

	public void setTotalMode(BusinessQueryTotalModeType totalMode) throws IllegalArgumentException {
		_dataSelection.setTotalMode(totalMode);
	}

	public void setTotalType(String value, Role role) throws MetadataException {
		_dataSelection.setTotalType(value, role);
	}

	public void setTotalingType(TotalingType totalingType, Role businessTotalRole) throws MetadataException {
		_dataSelection.setTotalingType(totalingType, businessTotalRole);
	}

	public String toXML(int spacesPerIndentation) throws MetadataException {
		// The XML is produced by the wrapped selection, so the output carries no sign of the
		// decorator.
		return _dataSelection.toXML(spacesPerIndentation);
	}

	public Element write(Element e) throws MetadataException {
		// Returns the element that the wrapped selection's write returns.
		return _dataSelection.write(e);
	}

	public Map write(Element element, Map<QueryWriteOption,Object> writeOptions) throws MetadataException {
		// The options map is handed over as the same object, and the raw Map result is returned as
		// given.
		return _dataSelection.write(element, writeOptions);
	}
}
