/*
 * Serves the filter workspace's remote operations. Most methods either delegate to the per-session
 * DynamicViewFactory, or build a command with the caller's SessionInfo, run execute once and cast
 * the result to the declared return type. The only field is the serialization constant, so calls
 * share no per-instance state. Copying and importing follow one path: fetch the filter, require
 * that it lives in the filter workspace, check access only when info-map security is enabled, then
 * run a copy command. When that security is disabled, every access check reports true.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.RemoteCallBackImpl;
import com.ralnoro.analytics.mfg.warranty.core.dview.DynamicViewFactory;
import com.ralnoro.analytics.mfg.warranty.core.lookup.FetchLookupMetaDataAttributesCommand;
import com.ralnoro.analytics.mfg.warranty.core.lookup.FetchOtherLookupMetaDataAttributesCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.CheckAccessToDataFilterCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.BaseFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.ValidatedInputFields;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.WarehouseRefreshEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ComplexDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSourceGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DiskUsageHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubset;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ImportFilterResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ProductBuildOptionVariableTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.RemoteFilterWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SimpleDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RemoteFilterWorkspaceImpl implements RemoteFilterWorkspaceInterface {
  private static final long serialVersionUID = 0x4040L;

  /**
   * Broadcasts a warehouse refresh event for the given data sources to all registered callbacks.
   */
  public static void fireWarehouseRefreshEvent(SessionInfo initiatedBy, Collection dataSources) throws WarrantyException {
    // The event carries the initiating session and that session's user identity, so the callbacks
    // can tell who triggered the refresh.
    WarehouseRefreshEvent event = new WarehouseRefreshEvent(initiatedBy, dataSources, initiatedBy.getUserIdentity());
    // The callback service is looked up by bean name in the application context on every call. The
    // cast fails with a ClassCastException if that bean is not a RemoteCallBackImpl.
    RemoteCallBackImpl cbi = (RemoteCallBackImpl) AppCon.getApplicationContext().getBean("WarrantyCallbackService");
    cbi.broadcastEvent(event);
  }

  public List getWarrantyTypes(SessionInfo sessionInfo) throws WarrantyException {
    return DynamicViewFactory.getInstance(sessionInfo).getWarrantyTypes();
  }

  public List getDataSourceGroups(SessionInfo sessionInfo) throws WarrantyException {
    return DynamicViewFactory.getInstance(sessionInfo).getDataSourceGroups();
  }

  public List getDataSources(SessionInfo sessionInfo, DataSourceGroup dataSourceGroup) throws WarrantyException {
    return DynamicViewFactory.getInstance(sessionInfo).getDataSources(dataSourceGroup);
  }

  public List getDataSources(SessionInfo sessionInfo) throws WarrantyException {
    return DynamicViewFactory.getInstance(sessionInfo).getDataSources();
  }

  public List getDataTypes(SessionInfo si, DataSource ds, DataSelectionType dsType) throws WarrantyException {
    return DynamicViewFactory.getInstance(si).getDataTypes(ds, dsType);
  }

  public InputFieldHolder getDataSelectionAttributes(SessionInfo sessionInfo, DataType dataType)
    throws WarrantyException {

    // Same factory call as getDataSelectionAttributeDefaultValues, except that the default-values
    // method passes true for the last two flags while this one passes false for all three.
    return DynamicViewFactory.getInstance(sessionInfo).getDataSelectionAttributes(dataType, false, false, false);
  }

  public BaseFieldHolder getLookupTableAttributes(SessionInfo sessionInfo, DataType dataType)
    throws WarrantyException {

    FetchLookupMetaDataAttributesCommand cmd = new FetchLookupMetaDataAttributesCommand(sessionInfo, dataType);

    return (BaseFieldHolder) cmd.execute();
  }

  public BaseFieldHolder getOtherLookupTableAttributes(SessionInfo sessionInfo) throws WarrantyException {
    FetchOtherLookupMetaDataAttributesCommand cmd = new FetchOtherLookupMetaDataAttributesCommand(sessionInfo);

    return (BaseFieldHolder) cmd.execute();
  }

  public ValidatedInputFields validateDataSelectionAttributeValues(SessionInfo sessionInfo, List attributes)
    throws WarrantyException {

    return DynamicViewFactory.getInstance(sessionInfo).validateInputFieldValues(attributes);
  }

  public InputFieldHolder getDataSelectionAttributeDefaultValues(SessionInfo sessionInfo, DataType dataType)
    throws WarrantyException {

    return DynamicViewFactory.getInstance(sessionInfo).getDataSelectionAttributes(dataType, false, true, true);
  }

  public void updateDataSelectionAttributeDefaultValues(SessionInfo sessionInfo, DataType dataType, List attributes)
    throws WarrantyException {

    DynamicViewFactory.getInstance(sessionInfo).updateDataSelectionAttributeDefaultValues(dataType, attributes);
  }

  public List getProductBuildOptions(SessionInfo si, ProductBuildOptionVariableTableMetadata pboVarTableMeta,
    List pboVarTableRows) throws WarrantyException {

    return DynamicViewFactory.getInstance(si).getProductBuildOptions(pboVarTableMeta, pboVarTableRows);
  }

  public DataSelectionHolder newDataSelection(SessionInfo sessionInfo, DataSelectionType dsType)
    throws WarrantyException {

    // Passes null in the second position and the selection type third, unlike the DataType
    // overload below, which builds the command from a data type alone.
    NewDataSelectionObjectCommand cmd = new NewDataSelectionObjectCommand(sessionInfo, null, dsType);

    return (DataSelectionHolder) cmd.execute();
  }

  public DataSelectionHolder newDataSelection(SessionInfo sessionInfo, DataType dataType) throws WarrantyException {
    NewDataSelectionObjectCommand cmd = new NewDataSelectionObjectCommand(sessionInfo, dataType);

    return (DataSelectionHolder) cmd.execute();
  }

  public SimpleDataFilter newSimpleDataFilter(SessionInfo sessionInfo) throws WarrantyException {
    // Only builds the object in memory, flagged as belonging to the filter workspace; nothing is
    // stored until it is passed to addDataFilter. The session argument is not used.
    return new SimpleDataFilter(WorkspaceFlag.FILTER_WORKSPACE);
  }

  public ComplexDataFilter newComplexDataFilter(SessionInfo sessionInfo) throws WarrantyException {
    return new ComplexDataFilter(WorkspaceFlag.FILTER_WORKSPACE);
  }

  public ID addDataFilter(SessionInfo sessionInfo, DataFilter f) throws WarrantyException {
    // The returned ID is whatever the persist command yields for the newly stored filter.
    PersistDataFilterCommand cmd = new PersistDataFilterCommand(sessionInfo, f);

    return (ID) cmd.execute();
  }

  public void updateDataFilterDefinition(SessionInfo sessionInfo, DataFilter f) throws WarrantyException {
    // The DEFINITION detail makes the command reject filters of type SUBSETTING with an
    // IllegalArgumentException, because their definition is treated as read-only.
    UpdateDataFilterCommand cmd = new UpdateDataFilterCommand(sessionInfo, f, UpdateDataFilterCommand.DEFINITION);
    cmd.execute();
  }

  public void updateDataFilterDefinition(SessionInfo sessionInfo, DataFilter f, ID dataSelectionID)
    throws WarrantyException {

    // The extra data selection ID is handed to the command, which forwards it to the task that
    // deletes cache information related to the filter.
    UpdateDataFilterCommand cmd =
      new UpdateDataFilterCommand(sessionInfo, f, UpdateDataFilterCommand.DEFINITION, dataSelectionID);

    cmd.execute();
  }

  public void updateDataFilterDescription(SessionInfo sessionInfo, DataFilter f) throws WarrantyException {
    // The DESCRIPTION detail updates only the description, but the command still runs the
    // cache-deletion and smart-object tasks.
    UpdateDataFilterCommand cmd = new UpdateDataFilterCommand(sessionInfo, f, UpdateDataFilterCommand.DESCRIPTION);
    cmd.execute();
  }

  public ImportFilterResult importFilter(SessionInfo sessionInfo, ID id) throws WarrantyException {

    // copyDataFilter returns null when the filter is not accessible, so the result can pair the
    // source ID with a null new ID instead of failing.
    ID newFilterID = copyDataFilter(sessionInfo, id);
    return new ImportFilterResult(id, newFilterID);
  }

  public List<ImportFilterResult> importFilters(SessionInfo sessionInfo, List<ID> filterIds) throws WarrantyException {
    // A null or empty ID list yields null, not an empty list. Callers must handle both cases.
    List<ImportFilterResult> results = null;
    if (filterIds != null && !filterIds.isEmpty()) {
      results = new ArrayList<ImportFilterResult>(filterIds.size());
      // import each filter
      for (int filterIdIndex = 0; filterIdIndex < filterIds.size(); filterIdIndex++) {
        // Filters are imported one at a time in list order. The first exception propagates, so the
        // filters still to come are not imported and the partial result list is discarded.
        ImportFilterResult result = importFilter(sessionInfo, filterIds.get(filterIdIndex));
        results.add(result);
      }
    }

    return results;
  }

  public ID copyDataFilter(SessionInfo sessionInfo, ID id) throws WarrantyException {
    BaseCommand cmd;
    DataFilter f;

    cmd = new FetchDataFilterCommand(sessionInfo, id);
    f = (DataFilter) cmd.execute();

    // A missing filter becomes a WarrantyException with NO_SUCH_OBJECT_ERROR instead of a null
    // return.
    if (f == null) {
      throw new WarrantyException(ErrorCode.NO_SUCH_OBJECT_ERROR);
    }

    // Only filters already in the filter workspace may be copied. Any other filter is rejected
    // with an unchecked IllegalArgumentException, not a WarrantyException.
    if (!f.isInFilterWorkspace()) {
      throw new IllegalArgumentException("This method is to be used only for copying data filters in the data filter "
        + "workspace, received: " + f);
    }

    // Starts as accessible, so with info-map security disabled the copy always runs.
    boolean isFilterAccessible = true;

    if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {

      // A data selection answers for itself. Any other filter type is composite, so its components
      // are fetched and each one is checked.
      if (DataFilterType.isDataSelectionType(f.getType())) {
        isFilterAccessible = ((DataSelection) f).isAccessible();
      }
      else {
        List filterComponents = getDataFilterComponents(sessionInfo, f);

        isFilterAccessible = areFilterComponentsAccessible(filterComponents);
      }

    }

    ID newFilterID = null;

    if (isFilterAccessible) {
      // The copy is placed in the filter workspace. The last argument is passed as null.
      cmd = new CopyDataFilterCommand(sessionInfo, f, WorkspaceFlag.FILTER_WORKSPACE, null);

      newFilterID = (ID) cmd.execute();
    }

    // An inaccessible filter yields null here without throwing, so callers have to test the
    // returned ID.
    return newFilterID;
  }

  /**
   * Starts true, so an empty component list counts as accessible. Components that are neither
   * product, claim nor subsetting selections leave the flag unchanged. The loop stops at the first
   * inaccessible component. For example, with PRODUCT accessible, SIMPLE, then SUBSETTING
   * inaccessible, the flag goes true, stays true, becomes false, and the loop breaks returning
   * false.
   */
  private boolean areFilterComponentsAccessible(List filterComponents) {
    boolean areComponentsAccessible = true;

    for (Iterator iterator = filterComponents.iterator(); iterator.hasNext();) {
      DataFilter filter = (DataFilter) iterator.next();

      if (isProductOrEventSelection(filter)) {
        areComponentsAccessible = ((DataSelection) filter).isAccessible();
      }
      else if (isSubsetDataSelection(filter)) {
        areComponentsAccessible = ((SubsettingDataFilter) filter).isAccessible();
      }

      if (!areComponentsAccessible) {
        break;
      }
    }

    return areComponentsAccessible;
  }

  private boolean isSubsetDataSelection(DataFilter filter) {
    boolean isSubsetDataSelection = false;

    DataFilterType fType = filter.getType();

    if (DataFilterType.SUBSETTING.equals(fType)) {
      isSubsetDataSelection = true;
    }

    return isSubsetDataSelection;
  }

  private boolean isProductOrEventSelection(DataFilter filter) {
    boolean isProductOrEventSelection = false;
    DataFilterType fType = filter.getType();

    // Product and claim selections are the two types that are cast to DataSelection for the access
    // check.
    if ((DataFilterType.PRODUCT.equals(fType)) || (DataFilterType.CLAIM.equals(fType))) {
      isProductOrEventSelection = true;
    }

    return isProductOrEventSelection;
  }

  public DataFilter getDataFilter(SessionInfo sessionInfo, ID id) throws WarrantyException {
    // Unlike copyDataFilter and deleteDataFilter, this returns whatever the fetch command yields,
    // with no check for a missing filter.
    BaseCommand cmd = new FetchDataFilterCommand(sessionInfo, id);
    return (DataFilter) cmd.execute();
  }

  public List getDataFilters(SessionInfo sessionInfo, RetrievalFilter rf) throws WarrantyException {

    FetchDataFilterDescriptorCommand cmd = new FetchDataFilterDescriptorCommand(sessionInfo, rf);

    return (List) cmd.execute();
  }

  public List getAllDataFilters(SessionInfo sessionInfo) throws WarrantyException {
    // Lists the four filter types that count as all filters here: product, claim, simple and
    // complex. Subsetting filters are left out.
    List ftypes = new ArrayList(4);
    ftypes.add(DataFilterType.PRODUCT);
    ftypes.add(DataFilterType.CLAIM);
    ftypes.add(DataFilterType.SIMPLE);
    ftypes.add(DataFilterType.COMPLEX);

    // Searches across namespaces for the listed types, with the third argument passed as null.
    DataFilterAttributeFilter af =
      new DataFilterAttributeFilter(DataFilterAttributeFilter.SEARCH_ACROSS_NAMESPACES, ftypes, null);
    FetchDataFilterDescriptorCommand cmd = new FetchDataFilterDescriptorCommand(sessionInfo, af);
    List dataFilters = (List) cmd.execute();

    return dataFilters;
  }

  public List getDataFilterComponents(SessionInfo sessionInfo, ID id) throws WarrantyException {
    // Three overloads of this method build the same command, from a single filter ID, a list of
    // IDs or a filter object. The DataFilter overload is the one copyDataFilter uses for composite
    // filters.
    FetchDataFilterComponentsCommand cmd = new FetchDataFilterComponentsCommand(sessionInfo, id);
    return (List) cmd.execute();
  }

  public List getDataFilterComponents(SessionInfo sessionInfo, List filterIds) throws WarrantyException {
    FetchDataFilterComponentsCommand cmd = new FetchDataFilterComponentsCommand(sessionInfo, filterIds);
    return (List) cmd.execute();
  }

  public List getDataFilterComponents(SessionInfo sessionInfo, DataFilter f) throws WarrantyException {
    FetchDataFilterComponentsCommand cmd = new FetchDataFilterComponentsCommand(sessionInfo, f);
    return (List) cmd.execute();
  }

  public void deleteDataFilter(SessionInfo sessionInfo, ID id) throws WarrantyException {
    BaseCommand cmd;
    DataFilter f;

    cmd = new FetchDataFilterCommand(sessionInfo, id);
    f = (DataFilter) cmd.execute();

    // Deleting an ID that no longer resolves to a filter is silently ignored. An existing filter
    // is deleted with the flag passed as false.
    if (f != null) {
      cmd = new DeleteDataFilterCommand(sessionInfo, f, false);
      cmd.execute();
    }
  }

  public String getAttributeValueString(SessionInfo si, ID dataFilterId, ID attributeId, boolean isMergedAttribute,
    List copiedDrillIndices) throws WarrantyException {

    // Looks up the display string of one attribute within one filter. The merged-attribute flag
    // and the copied drill indices are forwarded to the command unchanged.
    FetchDataFilterAttributeStringCommand cmd =
      new FetchDataFilterAttributeStringCommand(si, dataFilterId, attributeId, isMergedAttribute, copiedDrillIndices);

    return (String) cmd.execute();
  }

  public DiskUsageHolder getUsersDiskUsage(SessionInfo sessionInfo, UserIdentity user) throws WarrantyException {
    FetchUserDiskUsageCommand command = new FetchUserDiskUsageCommand(sessionInfo, user);
    return (DiskUsageHolder) command.execute();
  }

  public List getDataSetInfo(SessionInfo sessionInfo, UserIdentity user) throws WarrantyException {
    FetchDataSetInfoCommand command = new FetchDataSetInfoCommand(sessionInfo, user);
    List datasets = (List) command.execute();
    return datasets;
  }

  public List getDataSetUsage(SessionInfo sessionInfo, UserIdentity user, FilterSubset fs) throws WarrantyException {
    FetchDataSetUsageCommand command = new FetchDataSetUsageCommand(sessionInfo, user, fs);
    List dataSetUsage = (List) command.execute();
    return dataSetUsage;
  }

  public void deleteFilterSubsets(SessionInfo sessionInfo, List filterSubsets) throws WarrantyException {

    // The whole list of subsets is handed to one command, not deleted one subset at a time.
    DeleteFilterSubsetCommand cmd = new DeleteFilterSubsetCommand(sessionInfo, filterSubsets);
    cmd.execute();
  }

  public boolean isDataFilterAccessible(SessionInfo si, ID dataFilterId) throws WarrantyException {
    boolean isAccessible = true;

    // The access command runs only when info-map security is enabled. Otherwise the filter is
    // reported accessible without touching storage.
    if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
      BaseCommand cmd = new CheckAccessToDataFilterCommand(si, dataFilterId);
      Boolean result = (Boolean) cmd.execute();
      isAccessible = result.booleanValue();
    }

    return isAccessible;
  }

  public Map<ID, Boolean> hasDataFilterAccess(SessionInfo si, List<ID> filterIds) throws WarrantyException {
    Map<ID, Boolean> result = new HashMap<ID, Boolean>();
    ID dataFilterId;
    // Each ID gets its own check, and so its own command when security is on. Duplicate IDs
    // collapse into one map entry, and the later check overwrites the earlier one.
    for (int index = 0; index < filterIds.size(); index++) {
      dataFilterId = filterIds.get(index);
      boolean isDataFilterAccessible = isDataFilterAccessible(si, dataFilterId);

      result.put(dataFilterId, new Boolean(isDataFilterAccessible));

    }

    return result;
  }

  /**
   * Holds no resources of its own, so there is nothing to release.
   */
  public void close(SessionInfo sessionInfo) {
    // nothing to be closed here
  }
}
