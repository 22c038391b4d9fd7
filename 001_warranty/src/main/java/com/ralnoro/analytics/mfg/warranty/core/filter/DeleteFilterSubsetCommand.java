package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.FilterSubsetHandler;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes filter subsets (the stored data sets of data selections) by flagging them as pending
 * deletion; the filter subset management housekeeping job then removes the flagged data sets.
 */
public class DeleteFilterSubsetCommand extends BaseCommand {

  private DeleteFilterSubsetTask _task;

  /**
   * @param si the session
   * @param filterSubsets the FilterSubset objects to delete; non-persisted ones are skipped
   */
  public DeleteFilterSubsetCommand(SessionInfo si, List filterSubsets) {
    super(si);
    if (filterSubsets == null) {
      throw new IllegalArgumentException("null filter subset list");
    }
    _task = new DeleteFilterSubsetTask(si, filterSubsets);
  }

  protected List preprocess() throws WarrantyException {
    ArrayList tasks = new ArrayList(1);
    tasks.add(_task);
    _task = null;
    return tasks;
  }

  static class DeleteFilterSubsetTask extends BaseSqlTask {
    private List _filterSubsets;

    DeleteFilterSubsetTask(SessionInfo si, List filterSubsets) {
      super(si);
      _filterSubsets = filterSubsets;
    }

    protected Object doExecute(Connection dbx) throws WarrantyException {
      FilterSubsetHandler handler = new FilterSubsetHandler(getSQLUtil(), dbx);
      handler.setFilterSubsetPendingDeleteFlag(_filterSubsets, true);
      return null;
    }
  }
}
