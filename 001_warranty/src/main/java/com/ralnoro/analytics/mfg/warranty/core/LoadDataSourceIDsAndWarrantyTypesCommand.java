/*
 * Reads pairs of data source ID and warranty type code from the database into two lists that the
 * caller supplies, optionally restricted to one warranty type. preprocess returns a single task.
 * That task appends one entry to each list per row, so the two lists stay aligned by index.
 * Results reach the caller only through those lists, since the task itself returns null.
 */
package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class LoadDataSourceIDsAndWarrantyTypesCommand extends BaseCommand {

	/**
	 * Owned by the caller and only appended to, never replaced. It must be non-null and mutable,
	 * or the first add throws and that is recorded as an execution error.
	 */
	private List<ID> dataSourceIds = null;
	private List<WarrantyType> warrantyTypes = null;
	/**
	 * When null, all pairs are read; otherwise it is passed as the single parameter of the
	 * specific query.
	 */
	private WarrantyType warrantyTypeFilter = null;
	
	public LoadDataSourceIDsAndWarrantyTypesCommand(SessionInfo si, List<ID> dataSourceIds, List<WarrantyType> warrantyTypes) {
		super(si);
		this.dataSourceIds = dataSourceIds;
		this.warrantyTypes = warrantyTypes;
	}
	
	public LoadDataSourceIDsAndWarrantyTypesCommand(SessionInfo si, List<ID> dataSourceIds, List<WarrantyType> warrantyTypes, WarrantyType warrantyTypeFilter) {
		this(si, dataSourceIds, warrantyTypes);
		this.warrantyTypeFilter = warrantyTypeFilter;
	}

  @Override
  protected List<TaskInterface> preprocess() throws WarrantyException {
    List<TaskInterface> tasks = new ArrayList<> ();
    tasks.add (new RunDataSourceIDsAndWarrantyTypesTask (getSessionInfo ()));
    return tasks;
  }

  /**
   * An inner class so it can append directly to the outer command's lists.
   */
  private class RunDataSourceIDsAndWarrantyTypesTask extends BaseSqlTask {
		protected RunDataSourceIDsAndWarrantyTypesTask (SessionInfo si) {
			super(si);
		}

		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
			Statement stmt = null;
	    try {
	    	if(warrantyTypeFilter == null) {
	    		stmt = getSQLUtil().executeStatement(dbx, "parmsl.select.datasourceids_and_warrantytypes", null, null, null);
	    	} else {
	      	stmt = getSQLUtil().executeStatement(dbx, "parmsl.select.specific.datasourceids_and_warrantytypes", new Object[] { warrantyTypeFilter }, null, null);
	    	}
	      ResultSet rs = stmt.getResultSet ();
	      while (rs.next ()) {
	      	ID dataSourceId = getSQLUtil().getIdColumnValue(rs, 1);  
	      	String warrantyTypeCode = getSQLUtil().getStringColumnValue(rs, 2);
	      	// The same code is passed as both constructor arguments.
	      	WarrantyType wType = new WarrantyType(warrantyTypeCode, warrantyTypeCode);
	      	
					LoadDataSourceIDsAndWarrantyTypesCommand.this.dataSourceIds.add(dataSourceId);
					LoadDataSourceIDsAndWarrantyTypesCommand.this.warrantyTypes.add(wType);
	      } // while
	 		} // try
			catch(Exception e) {
	      // Errors are recorded on the task rather than thrown, so rows added before the failure
	      // stay in the lists.
	      setExecutionError (e);
	    } finally {
	    	if(stmt != null) {
	    		try {
	    			// Closing the statement also closes its result set. A failure here is ignored
	    			// and does not replace any recorded error.
	    			stmt.close();
	    		} catch(Exception e) {
	    		}
	    	}
	    }

			return null;
		}

	}

}
