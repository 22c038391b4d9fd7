/*
 * Reads the data selection details of one automated run group through a single SQL task.
 * preprocess hands that task to the job and drops the command's own reference. postprocess takes
 * the EIAutomatedDataSelectionDetails from the job's itcSqlResult result.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAutomatedDataSelectionReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAutomatedDataSelectionDetails;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class FetchEIAutomatedDataSelectionDetailsCommand extends BaseCommand {

  private FetchEIAutomatedDataSelectionDetailsTask _task;

  /**
   * Protected, so only this package or subclasses can create the command; the task is built here
   * with the same session.
   */
  protected FetchEIAutomatedDataSelectionDetailsCommand(SessionInfo si, ID runGroupId) {
    super(si);

    this._task = new FetchEIAutomatedDataSelectionDetailsTask(si, runGroupId);

  }

  @Override
  protected List preprocess() throws WarrantyException {

    ArrayList tasks = new ArrayList(1);

    // Cleared once queued, so preprocess must run only once; a second call would queue null.
    tasks.add(_task); _task = null;

    return (tasks);
  }

  @Override
  protected Object postprocess(JobInterface job) throws WarrantyException {

    EIAutomatedDataSelectionDetails result = null;

    try {
     // Only QueuingException is translated; a result of another type would fail the cast with
     // ClassCastException instead.
     result = (EIAutomatedDataSelectionDetails)job.getInterTaskResult("itcSqlResult");
     return (result);
    } catch (QueuingException e) {
      throw new WarrantyException("Failed to retrieve automated dataselection details in postprocess", e);
    }
  }

  // On completion, the itcSqlResult is created into which it places a new
  // EIAutomatedDataSelectionDetails instance.
  static class FetchEIAutomatedDataSelectionDetailsTask extends BaseSqlTask {

    /**
     * Run group whose details are read; passed unchanged to the reader.
     */
    private ID runGroupId;

    protected FetchEIAutomatedDataSelectionDetailsTask(SessionInfo si, ID runGroupId) {
      super(si);

      this.runGroupId = runGroupId;
    }

    protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {

      // The reader is bound to the connection given by the base task, and its details object
      // becomes the task result.
      EIAutomatedDataSelectionReader reader = new EIAutomatedDataSelectionReader(getSQLUtil(), dbx);
      EIAutomatedDataSelectionDetails dsDetails = reader.getEIAutomatedDataSelectionDetails(runGroupId);

      return (dsDetails);
    }
  }

}
