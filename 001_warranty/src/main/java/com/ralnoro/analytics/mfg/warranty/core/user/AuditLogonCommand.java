/*
 * Records a logon or a log-off of the session user. The constructor builds one AuditLogonTask from
 * the session and the flag. preprocess hands that task to the base command to run. When it runs,
 * the task calls AuditLogonWriter on the job's connection. postprocess returns null, so the
 * command produces no result.
 */
package com.ralnoro.analytics.mfg.warranty.core.user;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.user.AuditLogonWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Command that runs one SQL task recording a logon or a log-off of the session user in the user
 * logon history.
 */
public class AuditLogonCommand
    extends BaseCommand
{
    /**
     * Built once in the constructor and returned by every call to preprocess.
     */
    private AuditLogonTask _task;



    /**
     * @param logOn true records a logon, false a log-off
     */
    public AuditLogonCommand(SessionInfo si, boolean logOn)
    {
        super(si);
        _task = new AuditLogonTask(si, logOn);
    }



    protected List preprocess()
        throws WarrantyException
    {
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        return tasks;
    }



    /**
     * Nothing to return.
     */
    protected Object postprocess(JobInterface job)
        throws WarrantyException
    {
        // The task returns null as well, so there is no result to pass on.
        return null;
    }

    static class AuditLogonTask
        extends BaseSqlTask
    {
        private boolean _logOn;

        protected AuditLogonTask(SessionInfo si, boolean logOn)
        {
            super(si);
            _logOn = logOn;
        }

        protected Object doExecute(Connection dbx)
        throws WarrantyException
        {
            AuditLogonWriter writer = new AuditLogonWriter(getSQLUtil(), dbx);
            // The flag given to the command's constructor decides which audit entry is written.
            // Both branches use the session info held by the base task.
            if (_logOn)
            {
                writer.auditLogOn(getSessionInfo());
            }
            else
            {
                writer.auditLogOff(getSessionInfo());
            }
            return null;
        }
    }
}
