/*
 * Builds the task list for fetching automated Emerging Issues alerts, and passes the tag
 * "EIAUTOMATED" to the base command. The runtime column metadata comes from the Eidhde table in
 * the EIOUT schema. An inner task reads all its rows and keeps those whose EIPG_ID equals the run
 * group id. It turns them into code and label columns under itcRuntimeColumnMetadata. After that
 * come the inherited table-metadata task and the bars-in-cells task.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.table.AddBarsInCellsToTableMetadataForAutomatedAndAnalytical;
import com.ralnoro.analytics.mfg.warranty.core.table.EmbeddedColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.core.table.EmbeddedTableMetadataFactory;
import com.ralnoro.analytics.mfg.warranty.core.table.FetchEmbeddedTableMetadataAndAllRowsTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EITableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultLibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultRow;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.LibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class FetchEIAutomatedAlertsCommand extends BaseFetchEIAlertsCommand {

  /**
   * Created in the constructor and cleared when queued, like the other task fields, so preprocess
   * must run only once.
   */
  private FetchDefinedHierarchyDefinedEntityColumnMetadata _taskFetchDefinedHierarchyDefinedEntityColumnMetadata;
  private AddBarsInCellsToTableMetadataForAutomatedAndAnalytical _taskAddBarsInCellsToTableMetadataForAutomated;

  private LibraryDescriptor _libDefn;
  private TableDescriptor _tableDefnDefinedHierarchyDefinedEntity;

  public FetchEIAutomatedAlertsCommand(SessionInfo si, EITableDescriptor tableDefnAlerts ) {
    super(si, tableDefnAlerts, "EIAUTOMATED");

    // Both library descriptor arguments are the session's EIOUT schema name; the Eidhde table
    // descriptor below is built on this library.
    _libDefn = new DefaultLibraryDescriptor(Schema.EIOUT.getName(si), Schema.EIOUT.getName(si));
    _tableDefnDefinedHierarchyDefinedEntity = new DefaultTableDescriptor(_libDefn, "Eidhde", "Eidhde");

    // The run group id comes from the alert table descriptor; the inner task parses it as an int,
    // so it must be numeric.
    _taskFetchDefinedHierarchyDefinedEntityColumnMetadata = new
        FetchDefinedHierarchyDefinedEntityColumnMetadata(si,
                                     _tableDefnDefinedHierarchyDefinedEntity,
                                     "EIDefHierDefEnt",
                                     _tableDefnAlerts.getAlertOrganizerId());

    _taskAddBarsInCellsToTableMetadataForAutomated =  new AddBarsInCellsToTableMetadataForAutomatedAndAnalytical(si, tableDefnAlerts.getEICategoryType(), tableDefnAlerts.getAlertOrganizerId());

  }

  protected List<TaskInterface> preprocess() throws WarrantyException {

    ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>(1);

    // Alert statuses come first; the hierarchy column task then publishes itcRuntimeColumnMetadata
    // before the table metadata and bars-in-cells tasks run.
    tasks.add(_taskFetchEIAlertStati); _taskFetchEIAlertStati = null;

    // Order matters: each task consumes inter-task results produced by the ones before it.
    tasks.add(_taskFetchDefinedHierarchyDefinedEntityColumnMetadata); _taskFetchDefinedHierarchyDefinedEntityColumnMetadata=null;
    tasks.add(_taskFetchTableMetadata);
    _taskFetchTableMetadata = null;
    tasks.add(_taskAddBarsInCellsToTableMetadataForAutomated); _taskAddBarsInCellsToTableMetadataForAutomated = null;
    return (tasks);
  }
  @Override
  protected String getResultName() {
    return "itcParamTableMetadataWithBarsInCells";
  }

  /**
   * Reads every row of Eidhde and turns the rows of this command's run group into runtime column
   * metadata. Each row with a Column value adds a code column. A label column follows it when the
   * description rules allow.
   */
  class FetchDefinedHierarchyDefinedEntityColumnMetadata extends FetchEmbeddedTableMetadataAndAllRowsTask {

    private static final String COLNAME_KEY = "EIPG_ID";
    private static final String COLNAME_CODE_COLUMN = "Column";
    private static final String COLNAME_DESCRIPTION_COLUMN = "Lookup";
    private static final String COLNAME_LULOOKUP_COLUMN = "lulookup";

    /**
     * -1 is only the initializer; the constructor always replaces it with the parsed run group id.
     */
    private int _runGroupId = -1;


    public FetchDefinedHierarchyDefinedEntityColumnMetadata(SessionInfo si,
        TableDescriptor td, String tableMetadataName, ID runGroupId) {

      // The sort by eipg_id, then type descending, then order fixes the sequence in which
      // displayOrder is handed out below.
      super(si, td, tableMetadataName, "ORDER BY eipg_id,type desc,order");

      // Throws NumberFormatException when the internal representation is not an integer string.
      _runGroupId = Integer.parseInt(runGroupId.getInternalRep());

    }

    public String getResultName() {
      return "itcRuntimeColumnMetadata";
    }

    protected Object doExecute(Connection dbx) throws WarrantyException {

      List<EmbeddedColumnMetadata> selectedRows = new ArrayList<EmbeddedColumnMetadata>();

      try {

        // The superclass returns all table rows, not just this run group's; filtering happens in
        // the loop.
        List<DefaultRow> allRows = (List)super.doExecute(dbx);

        TableMetadata tableMeta = (TableMetadata)getInterTaskResult("itcParamTableMetadata");
        // Read, then removed at once, so that name is empty again for the tasks queued later.
        removeInterTaskResult("itcParamTableMetadata");

        // Retrieve the column index of each column that is important to us.
        int keyIdx = tableMeta.getColumnMetadata(COLNAME_KEY).getColumnIndex();
        int codeIdx = tableMeta.getColumnMetadata(COLNAME_CODE_COLUMN).getColumnIndex();
        int descIdx = tableMeta.getColumnMetadata(COLNAME_DESCRIPTION_COLUMN).getColumnIndex();
        int luLookupIdx = tableMeta.getColumnMetadata(COLNAME_LULOOKUP_COLUMN).getColumnIndex();

        // Shared counter across code and label columns. Example for run group 7: row 1 has Column
        // PRODUCT, Lookup PRODUCT_DESC and lulookup X, giving PRODUCT at 1 and PRODUCT_DESC at 2.
        // Row 2 has Column REGION, Lookup REGION_TXT and lulookup region, giving REGION at 3 and
        // no label.
        int displayOrder = 1;

        for (int i = 0; i < allRows.size(); i++) {

          DefaultRow row = allRows.get(i);

          // The ID comes out as a double.
          int testId = ((Double)row.getColumnValue(keyIdx)).intValue();
          // intValue truncates, so a stored 7.0 matches run group 7; rows of other groups are
          // skipped.
          if (testId == _runGroupId) {

            String codeColumnName = (String)row.getColumnValue(codeIdx);

            // A row without a Column value adds no code column, and through
            // isValidDescriptionColumn no label either.
            if (codeColumnName != null) {
              int role = EmbeddedTableMetadataFactory.COLROLE_CODE;
              EmbeddedColumnMetadata addedColumnMeta =
                new EmbeddedColumnMetadata(displayOrder++,
                                           role,
                                           true,
                                           codeColumnName,
                                           InputFieldType.FREE_TEXT);


              selectedRows.add(addedColumnMeta);
            }

            // The description column is only added when it is set and the code column is set and differs from the lookup column.
            String descriptionColumnName = (String)row.getColumnValue(descIdx);
            String luLookupColumnName = (String)row.getColumnValue(luLookupIdx);
            
            // The comparison is against the lulookup value, not the Lookup value;
            // QueueClientUtil.isEmpty filters out a missing description.
            if (!QueueClientUtil.isEmpty(descriptionColumnName) && isValidDescriptionColumn(codeColumnName, luLookupColumnName)) {

              int role = EmbeddedTableMetadataFactory.COLROLE_LABEL;

              EmbeddedColumnMetadata addedColumnMeta =
                new EmbeddedColumnMetadata(displayOrder++,
                                           role,
                                           true,
                                           descriptionColumnName,
                                           InputFieldType.FREE_TEXT);

              selectedRows.add(addedColumnMeta);
            }

          }

        }

        return (selectedRows);
      }
      catch (Exception e) {
        // Any exception in the block, such as a key value that is not a Double, is rethrown as
        // WarrantyException naming this inner class.
        throw new WarrantyException("Failed to retrieve all rows in "+getClass().getName(), e);
      }
    }

    // True if the code column is set and is not the same (ignoring case) as the lookup column.
    private boolean isValidDescriptionColumn(String codeColumnName, String luLookupColumnName) {
      
      // Null code gives false; a null lookup counts as different, so a non-null code then gives
      // true.
      if (codeColumnName!=null) {
        if (luLookupColumnName != null) {
          if (codeColumnName.equalsIgnoreCase(luLookupColumnName)) {
            return (false);
          }        
        }
      } else {
        return (false);
      }
      
      return (true);
    }
  }
}
