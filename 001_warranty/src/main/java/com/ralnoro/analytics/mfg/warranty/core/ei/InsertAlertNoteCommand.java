/*
 * Adds one note, written by the session user, to an alert in an EI run group through a single SQL
 * task built at construction. preprocess hands that task to the job once, and postprocess returns
 * null because the command produces no value. A failed write surfaces as the task's execution
 * error, not as a thrown exception.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIWorkspaceWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * InsertAlertNoteCommand. uses insertability function
 * defined in BaseSqlTask.
 *
 */
public class InsertAlertNoteCommand extends BaseCommand {
    
    private InsertAlertNoteTask _insertAlertNoteTask = null;
    
    /**
     * constructor.
     * @param si session info 
     * @param eiType EI type
     * @param runGroupId   run group id
     * @param alertId alert id
     * @param noteText typed in text
     */
    public InsertAlertNoteCommand(SessionInfo si, EIType eiType, ID runGroupId, ID alertId, String noteText) {
        super(si);
        _insertAlertNoteTask = new InsertAlertNoteTask(si, eiType, runGroupId, alertId, noteText);
    }
    
	@Override
	protected List<TaskInterface> preprocess() throws WarrantyException {
        ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>(1);
        tasks.add(_insertAlertNoteTask);
        // Clearing the field means only the first call returns the task; a later call would put
        // null in the list.
        _insertAlertNoteTask = null;
        return tasks;
    }

    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        return null;
    }

    
    
    private class InsertAlertNoteTask extends BaseSqlTask {
    	
    	private EIType _eiType = null;
    	private ID _runGroupId = null;
    	private ID _alertId = null;
    	private String _userUniqueName = null;
    	private String _noteText = null;
        
    	public InsertAlertNoteTask(SessionInfo sessionIfc, EIType eiType, ID runGroupId, ID alertId, String noteText){
    		super(sessionIfc);
            _eiType = eiType;
    		_runGroupId = runGroupId;
    		_alertId = alertId;
    		// The author's internal name is taken from the session when the command is built, not
    		// when the note is written.
    		UserIdentity ui= sessionIfc.getUserIdentity();
    		_userUniqueName = ui.getInternalRep();
    		_noteText = noteText;
    	}

		@Override
		public Object doExecute(Connection connIfc) {
			Object value = null; 

			try{
				EIWorkspaceWriter writer = new EIWorkspaceWriter(this.getSQLUtil(), this.getJdbcConnection());
				writer.persistNoteInsert(_eiType, _runGroupId, _alertId, _userUniqueName, _noteText);
				
			}catch(Exception e){
				// Any failure, including one from building the writer, is recorded with SQL_ERROR
				// and the alert's internal ID instead of being thrown, and doExecute still returns
				// null.
				Throwable t = new WarrantyException(ErrorCode.SQL_ERROR, "Problem inserting alert note: "+_alertId.getInternalRep(), e);
				this.setExecutionError(t);
			}
			return value;
		}    	
    }
}
