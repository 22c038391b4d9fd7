package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaDeleteContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaRenameContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.core.security.CheckAuthorizationTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeStatus;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Updates either a data filter's user-visible description or its definition content. If the definition of a data
 * filter in the filter workspace is updated, then the definitions of referencing project data nodes that are composite,
 * outdated and not subsetted are refreshed. Cache information related to the data filter is deleted.
 */
public class UpdateDataFilterCommand extends BaseCommand {
  public static Detail DESCRIPTION = new Detail(0, "Description");
  public static Detail DEFINITION = new Detail(1, "Definition");
  private List _tasks;

  /**
   * Creates an <code>UpdateDataFilterCommand</code> to update a given data filter.
   *
   * @param si the sessiion info of the current user
   * @param f the data filter that is updated
   * @param detail discriminator between updating attribute content versus description
   */
  public UpdateDataFilterCommand(SessionInfo si, DataFilter f, Detail detail) {
    // A null dataSelectionID is passed on unchanged to the cache cleanup task.
    this(si, f, detail, null);

  }

  /**
   * Task order matters: authorization runs before anything is written, and the smart-object delete
   * comes last because it uses the set that the definition task stores under its class name.
   */
  public UpdateDataFilterCommand(SessionInfo si, DataFilter f, Detail detail, ID dataSelectionID) {
    super(si);

    // The ID is needed for the authorization check, the cache cleanup and the smart-object rename.
    if ((f == null) || (f.getId() == null)) {
      throw new IllegalArgumentException("null data filter or ID");
    }

    if (detail == null) {
      throw new IllegalArgumentException("detail is null");
    }

    // A subsetting filter's definition is read-only, but its description may still be updated.
    if (detail.equals(DEFINITION) && DataFilterType.SUBSETTING.equals(f.getType())) {
      throw new IllegalArgumentException("read-only definition: " + f);
    }

    _tasks = new ArrayList();

    // Only filters in the filter workspace get a write check; filters owned by project nodes skip
    // it.
    if (f.isInFilterWorkspace()) {
      _tasks.add(new CheckAuthorizationTask("WarrantyDataSelectionDefinition", "Write", f.getId()));
    }

    if (detail.equals(DESCRIPTION)) {
      _tasks.add(new UpdateDataFilterDescriptionTask(getSessionInfo(), f));
    }
    else {
      _tasks.add(new UpdateDataFilterDefinitionTask(getSessionInfo(), f));
    }

    _tasks.add(new DeleteFilterRelatedCacheInformationTask(f, dataSelectionID));

    if (f.isInFilterWorkspace()) {
      // rename the smart object to the new name of the data filter:
      _tasks.add(new TaskMetaRenameContentSmartObject(null, "WarrantyDataSelectionDefinition", null, f.getId()
        .getInternalRep(), f.getName()));
    }

    // delete all the smart object that should be deleted, because due to change in the definition
    // or change in the name, we could not define them before.
    _tasks.add(new TaskMetaDeleteContentSmartObject(null, "WarrantyDataSelectionDefinition", null, null, null));
  }

  @Override
  protected List preprocess() throws WarrantyException {
    return _tasks;
  }

  static class UpdateDataFilterDescriptionTask extends BaseSqlTask {
    private DataFilter _dataFilter;

    public UpdateDataFilterDescriptionTask(SessionInfo si, DataFilter f) {
      super(si);
      _dataFilter = f;
    }

    @Override
    protected Object doExecute(Connection dbx) throws WarrantyException {
      DataFilterWriter writer = new DataFilterWriter(getSQLUtil(), dbx);
      writer.updateDataFilterDescription(_dataFilter);

      return null;
    }
  }

  static class UpdateDataFilterDefinitionTask extends BaseSqlTask {
    private DataFilter _dataFilter;

    public UpdateDataFilterDefinitionTask(SessionInfo si, DataFilter f) {
      super(si);
      _dataFilter = f;
    }

    public boolean assignInfoMapForSecurity() {
      return true;
    }

    @Override
    protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
      DataFilterWriter writer = new DataFilterWriter(getSQLUtil(), dbx);
      HashSet deletedFilterSmartObjectInfo = new HashSet();

      // The writer fills this set with smart-object info to delete; the node refreshes below add
      // to the same set.
      writer.updateDataFilterDefinition(_dataFilter, deletedFilterSmartObjectInfo);

      if (WorkspaceFlag.FILTER_WORKSPACE.equals(_dataFilter.getWorkspaceFlag())) {
        ProjectNodeDescriptorReader pndr = new ProjectNodeDescriptorReader(getSQLUtil(), dbx);
        ArrayList dataNodes = new ArrayList();

        // fetch all project data nodes referencing the given data filter.
        pndr.readAllReferencingDataNodes(_dataFilter, dataNodes);

        // refresh only composite data nodes which are outdated and not subsetted.
        if (!dataNodes.isEmpty()) {
          ProjectNodeWriter pnw = new ProjectNodeWriter(getSQLUtil(), dbx);
          Iterator itr = dataNodes.iterator();

          while (itr.hasNext()) {
            ProjectNodeDescriptor node = (ProjectNodeDescriptor) itr.next();

            // Only nodes meeting all three conditions are refreshed; subsetted or up-to-date nodes
            // keep their current definition.
            if (DataFilterType.isCompositeDataSelectionType((DataFilterType) node.getDefinitionType()) &&
                ProjectNodeStatus.OUTDATED_DEF.equals(node.getStatus()) && !node.isSubsetted()) {
              pnw.refreshDataNodeDefinition(node.getProjectId(), node.getNodeId(), deletedFilterSmartObjectInfo);
            }
          }
        }
      }

      // The set is published even when empty or when the filter is outside the filter workspace,
      // so the delete task always receives a result from a definition update.
      insertInterTaskResult(TaskMetaDeleteContentSmartObject.class.getName(), deletedFilterSmartObjectInfo);

      return null;

    }
  }

  /**
   * The private constructor means DESCRIPTION and DEFINITION are the only instances, so equals
   * comparisons against them are exhaustive.
   */
  public static class Detail extends EnumeratedType {
    private static final long serialVersionUID = 0x4040L;

    private Detail(int ord, String strRep) {
      super(ord, strRep);
    }

    /**
     * No localized text exists for these values.
     */
    protected String getStringResource(String rbKey, Locale locale) {
      return null;
    }
  }
}
