/*
 * Puts failed analysis migrations back into the pending state. preprocess supplies a single JDBC
 * task whose SQL clears both flags on rows whose error flag is 1, and postprocess returns null.
 * invokeMigratedAnalysisExecution migrates only unprocessed items, so a later call to it retries
 * exactly these rows.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

public class ResetFailedAnalysisMigrationsCommand extends BaseCommand
{
    public ResetFailedAnalysisMigrationsCommand(SessionInfo si)
    {
        super(si);
    } //-- CONSTRUCTOR --//

    protected List preprocess() throws WarrantyException
    {
        List tasks = new ArrayList();
        tasks.add(new UpdateMigrationAnalysisStateTask());
        return tasks;
    } //-- PROTECTED LIST PREPROCESS --//

    protected Object postprocess(JobInterface job) throws WarrantyException
    {
        return null;
    } //-- PROTECTED OBJECT POSTPROCESS --//

    private class UpdateMigrationAnalysisStateTask extends TaskJdbcSql
    {
        public UpdateMigrationAnalysisStateTask()
        {
            super(null, 3);
        }

        public String getSql()
        {
            String sql = null;
            try
            {
                // Only rows with error_flag = 1 are changed. Rows that succeeded or have not run
                // yet keep their flags.
                sql = "update userdl.migration_objects set processed_flag = 0, error_flag = 0 where error_flag = 1";
            }
            catch(Exception e)
            {
                setExecutionError(e);
            }
            return sql;
        }
    }


} //-- PUBLIC CLASS RESETFAILEDANALYSISMIGRATIONSCOMMAND EXTENDS BASECOMMAND --//
