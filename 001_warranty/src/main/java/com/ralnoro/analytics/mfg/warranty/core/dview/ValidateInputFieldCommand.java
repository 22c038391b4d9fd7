/*
 * Validates a list of input field values with one queued SQL task and returns whatever the job
 * holds under itcSqlResult. The task is built in the constructor, so a null list fails
 * immediately, while an empty list is accepted. preprocess hands the task over and clears the
 * field, and postprocess reads the outcome after the job has run.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.InputFieldValueValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * ValidateInputFieldCommand 
 * 
 */
public class ValidateInputFieldCommand extends BaseCommand
{
    private ValidateInputFieldTask _task;

    public ValidateInputFieldCommand(SessionInfo si, List inputFields)
    {
        super(si);
        _task = new ValidateInputFieldTask(si, inputFields);
    }

    /**
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
     */
    protected List preprocess() throws WarrantyException
    {
        ArrayList tasks = new ArrayList(1);
        tasks.add(_task);
        _task = null;
        return tasks;
    }

    /**
     * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(JobInterface)
     */
    protected Object postprocess(JobInterface job) throws WarrantyException
    {
        Object result = null;
        try
        {
            result = job.getInterTaskResult("itcSqlResult"); //$NON-NLS-1$
        }
        catch (QueuingException e)
        {
            // Only QueuingException is caught; it is rethrown as a WarrantyException with the
            // original as its cause.
            throw new WarrantyException("Failed to retrieve results in postprocess", e); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Validates the values of input fields.
     */
    static class ValidateInputFieldTask extends BaseSqlTask
    {
        private List _inputFields;
        
        public ValidateInputFieldTask(SessionInfo si, List inputFields)
        {
            super(si);
            // Only null is rejected; an empty list reaches the validator unchanged.
            if (inputFields == null)
            {
                throw new IllegalArgumentException("null input field list");
            }
            _inputFields = inputFields;
        }

        protected Object doExecute(Connection dbx) throws WarrantyException
        {
            InputFieldValueValidator validator = new InputFieldValueValidator(getSQLUtil(), dbx);
            // The validator's result is returned directly as the task result rather than inserted
            // under a name of its own.
            return validator.validate(_inputFields, false);
        }
    }

}
