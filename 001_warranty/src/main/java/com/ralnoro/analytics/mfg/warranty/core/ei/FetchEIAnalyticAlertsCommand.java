/*
 * Builds the task list for fetching analytical Emerging Issues alerts, and passes the tag
 * "EIANALYTIC" to the base command. Unlike the automated variant, the runtime column metadata is
 * not read from a table. An inner task builds a single column from the report variable name and
 * kind given to the constructor. That task is queued first, then the inherited alert-status and
 * table-metadata tasks, and last the bars-in-cells task.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.table.AddBarsInCellsToTableMetadataForAutomatedAndAnalytical;
import com.ralnoro.analytics.mfg.warranty.core.table.EmbeddedColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.core.table.EmbeddedTableMetadataFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EITableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

public class FetchEIAnalyticAlertsCommand extends BaseFetchEIAlertsCommand {

  /**
   * Column name of the report variable; together with _reportVarIsString it picks both the column
   * role and the input field type of the one synthesized column.
   */
  private String _reportVarName;
  private boolean _reportVarIsString;
  private AddBarsInCellsToTableMetadataForAutomatedAndAnalytical _taskAddBarsInCellsToTableMetadataForAutomated;

  public FetchEIAnalyticAlertsCommand(SessionInfo si, EITableDescriptor tableDefnAlerts, String reportVarName, boolean reportVarIsString) {
    super(si, tableDefnAlerts, "EIANALYTIC");

    _reportVarName = reportVarName;
    _reportVarIsString = reportVarIsString;
    // Built eagerly from the descriptor's category type and alert organizer id, then handed over
    // to the task list in preprocess.
    _taskAddBarsInCellsToTableMetadataForAutomated =  new AddBarsInCellsToTableMetadataForAutomatedAndAnalytical(si, tableDefnAlerts.getEICategoryType(), tableDefnAlerts.getAlertOrganizerId());
  }

  protected List<TaskInterface> preprocess() throws WarrantyException {
    ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>(1);

    tasks.add(new DeriveReportVariableColumnMetadata());
    // Each task field is cleared once it is queued, so preprocess must run only once per command;
    // a repeat call would queue null entries.
    tasks.add(_taskFetchEIAlertStati); _taskFetchEIAlertStati = null;
    tasks.add(_taskFetchTableMetadata); _taskFetchTableMetadata = null;
    tasks.add(_taskAddBarsInCellsToTableMetadataForAutomated); _taskAddBarsInCellsToTableMetadataForAutomated = null;

    return (tasks);
  }

  @Override
  protected String getResultName() {
    // Same result name as FetchEIAutomatedAlertsCommand uses; in both commands the bars-in-cells
    // task is queued last.
    return "itcParamTableMetadataWithBarsInCells";
  }

  /**
   * Publishes its list under itcRuntimeColumnMetadata, the name the automated command's hierarchy
   * task also uses, so the analytical runtime columns are just the report variable.
   */
  class DeriveReportVariableColumnMetadata extends TaskJava {

    public DeriveReportVariableColumnMetadata() {
      super(null);
    }
    public String getResultName() {
      return "itcRuntimeColumnMetadata";
    }

    public void execute() throws QueuingException {

      // The list gets exactly one entry with display order 1; for example, a numeric variable
      // yields a COLROLE_NUMBER column with DECIMAL input.
      List selectedRows = new ArrayList();

      // role 3 for a character report variable, 4 for a numeric one
      EmbeddedColumnMetadata addedColumnMeta = new EmbeddedColumnMetadata(1,
          _reportVarIsString ? EmbeddedTableMetadataFactory.COLROLE_LABEL : EmbeddedTableMetadataFactory.COLROLE_NUMBER,
          true, _reportVarName, _reportVarIsString ? InputFieldType.FREE_TEXT : InputFieldType.DECIMAL, true);


      selectedRows.add(addedColumnMeta);

      // Stored as this task's inter-task result for the tasks queued after it.
      insertInterTaskResult(selectedRows);

    }
  }
}
