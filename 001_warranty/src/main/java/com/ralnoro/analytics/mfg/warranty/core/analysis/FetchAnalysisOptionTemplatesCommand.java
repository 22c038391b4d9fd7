/*
 * Reads every analysis option template from the database by running one SQL task in a job.
 * preprocess hands the job a one-element task list and drops the command's own reference to the
 * task. postprocess returns whatever the job holds under the inter-task name itcSqlResult, and
 * turns a queuing failure there into a WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisOptionTemplateReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and returns a List of all AnalysisOptionTemplate's.
 *
 * @see AnalysisOptionTemplate
 */
public class FetchAnalysisOptionTemplatesCommand extends BaseCommand
{
    private FetchAnalysisOptionTemplateTask _task = null;

    public FetchAnalysisOptionTemplatesCommand( SessionInfo si )
    {
      super( si );
      // Created eagerly so that preprocess can hand it over. Call preprocess once per command,
      // because it clears this field.
      _task = new FetchAnalysisOptionTemplateTask( si );
    }


    /**
     * Wrap the SQL task in a list and set it, then set the underlying task instance to null.
     */
    protected List<TaskInterface> preprocess() throws WarrantyException
    {
    	List<TaskInterface> tasks = new ArrayList<TaskInterface>(1);
    	tasks.add( _task );
      _task = null; // release

      return tasks;
    }

	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException
	{
	    Object result = null;

	    try {
	        // The value is passed on without a cast; callers cast it to the list type that the
	        // reader returns.
	        result = job.getInterTaskResult( "itcSqlResult" );
		}
		catch (QueuingException e) {
			throw new WarrantyException( "Failed to retrieve results in postprocess", e );
		}

	    return result;
	}

	class FetchAnalysisOptionTemplateTask
      extends BaseSqlTask
   {
      protected FetchAnalysisOptionTemplateTask( SessionInfo si )
      {
         super( si );
      }

      /**
       * Returns true unconditionally; what the flag controls is decided in BaseSqlTask.
       */
      public boolean assignInfoMapForSecurity()
      {
         return true;
      }

      protected Object doExecute( Connection dbx ) throws WarrantyException, QueuingException
      {
         // Uses this task's SQL utility and the connection given by the base class. The reader's
         // list becomes the task's result object.
         AnalysisOptionTemplateReader reader = new AnalysisOptionTemplateReader( getSQLUtil(), dbx );
         return reader.getAnalysisOptionTemplates();
      }
   }
}
