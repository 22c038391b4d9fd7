/*
 * Records a batch of alert status changes for one EI type, together with the notes those changes
 * carry, through one SQL task. preprocess creates a fresh task on each call. That task reads the
 * command's EI type and change list when it runs, not when it is created.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIWorkspaceWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertStatusChange;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * InsertAlertStatusCommand. 
 *
 */
public class InsertAlertStatusCommand  extends BaseCommand {

    private EIType eiType = null;
    private List<EIAlertStatusChange> changes = null;
    
	public InsertAlertStatusCommand(SessionInfo si, EIType eiType, List<EIAlertStatusChange> changes) {
		super(si);
		this.eiType = eiType;
		this.changes = changes;
	}

	@Override
	protected List<TaskInterface> preprocess() throws WarrantyException {
		List<TaskInterface> tasks = new ArrayList<TaskInterface>();
		// The task is an inner class holding no values of its own, so the command's fields must
		// stay set until the job has run.
		tasks.add(new InsertMultipleAlertStatiAndUpdateNotesTask(this.getSessionInfo()));
		return tasks;
	}

	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		return null;
	}
	
	private class InsertMultipleAlertStatiAndUpdateNotesTask extends BaseSqlTask{
    	
    	public InsertMultipleAlertStatiAndUpdateNotesTask(SessionInfo sessionIfc){
    		super(sessionIfc);
    	}

		@Override
		public Object doExecute(Connection connIfc) {
			Object value = null; 

			try{
				EIWorkspaceWriter writer = new EIWorkspaceWriter(this.getSQLUtil(), this.getJdbcConnection());
				
				// Statuses are written before notes with the same writer; if the status write
				// throws, the note write is skipped and the error is recorded below instead of
				// thrown.
				writer.persistStatusInserts(eiType, changes);
				writer.persistNoteInserts(eiType, changes);
				
			}catch(Exception e){
				Throwable t = new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating alert status for one or more alerts", e);
				this.setExecutionError(t);
			}
			return value;
		}
		
	}
}
