/*
 * Runs the configured SAS driver stored process for Emerging Issues and feeds it its parameters as
 * intertask results that exist only around the run. defineJustInTimeInterTaskResults fills them
 * from the owning job, and removeJustAfterTimeInterTaskResults takes them out again.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.WarrantyStoredProcessTask;

/**
 * Runs the SAS driver stored process for Emerging Issues with the parameters:
 * <blockquote>
 * <p/>
 * S_MODULE: "ANLDRIVER_EI"
 * <p/>
 * S_DATASOURCEID: The job attribute "DataSourceId"
 * <p/>
 * S_DATASOURCEGROUPID: The job attribute "DataSourceGroupId"
 * <p/>
 * S_EITYPE: The subject type of the owning job
 * <p/>
 * s_restrictedvars
 * <p/>
 * </blockquote>
 *
 */
public class EmergingIssuesStoredProcessTask extends WarrantyStoredProcessTask {

    private final static String PARAM_MODULE = "S_MODULE";
    private final static String PARAM_DATASOURCEID = "S_DATASOURCEID";
    private final static String PARAM_DATASOURCEGROUPID = "S_DATASOURCEGROUPID";
    private final static String PARAM_EITYPE = "S_EITYPE";

    private static final String PARAMVALUE_ANALYSIS_DRIVER_PARENT_MODULE = "ANLDRIVER_EI";

    /**
     * Each name must match a key inserted in defineJustInTimeInterTaskResults; the last has no
     * constant here and is paired with insertRestrictedVariableIdsParam and
     * removeRestrictedVariableIdsParam.
     */
    private final static String[] STP_PARAM_NAMES = {
        PARAM_MODULE,
        PARAM_DATASOURCEID,
        PARAM_DATASOURCEGROUPID,
        PARAM_EITYPE,
        "s_restrictedvars",
    };




    public EmergingIssuesStoredProcessTask(JobInterface owningJob) throws QueuingException {

        super(owningJob,
              Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(),
              STP_PARAM_NAMES,
              true,
              true);
    }


    public boolean treatSASLogErrorsAsFatalToJob() {
        return false;
    }


    public void defineJustInTimeInterTaskResults() throws QueuingException {

        insertInterTaskResult(PARAM_MODULE,PARAMVALUE_ANALYSIS_DRIVER_PARENT_MODULE);
        // Data source ids and the EI type are read from the owning job when the task runs, not
        // when it is constructed.
        insertInterTaskResult(PARAM_DATASOURCEID, this.getOwningJob().getJobAttribute("DataSourceId") );
        insertInterTaskResult(PARAM_DATASOURCEGROUPID, this.getOwningJob().getJobAttribute("DataSourceGroupId") );
        insertInterTaskResult(PARAM_EITYPE, this.getOwningJob().getSubjectType() );
        insertRestrictedVariableIdsParam();
    }

    public void removeJustAfterTimeInterTaskResults() {

        // One try block covers all removals, so a failure stops the remaining ones. The exception
        // is then logged with the class name only and not rethrown.
        try {
            removeInterTaskResult(PARAM_MODULE);
            removeInterTaskResult(PARAM_DATASOURCEID);
            removeInterTaskResult(PARAM_DATASOURCEGROUPID);
            removeInterTaskResult(PARAM_EITYPE);
            removeRestrictedVariableIdsParam();
            
        } catch (Exception e) {
            _logger.error("Failed to remove intertask results in " + this.getClass().getName());
        }
    }
}
