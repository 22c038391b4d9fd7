package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queue.storedproc.TaskStoredProcess;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.MigratedAnalysisInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Creates and submits a batch job that runs the driver stored process
 * for a migrated analysis and updates its status.
 * 
 */
public class MigrateAnalysisResultsCommand 
{
	/**
	 * The same job name is used for every job this command submits.
	 */
	public static final String JOBNAME_MIGRATE_ANALSYS_RESULTS = "MigrateAnalysisResults";


	private SessionInfo _si;
	
	private MigratedAnalysisInfo _ai;
	
	/**
	 * Filled in execute() before the tasks are created. RunDriverProgramTask reads it in its
	 * constructor and again when it runs.
	 */
	private String _paramNames[] = null;
	
	/**
	 * Constructor with required args.
	 * 
	 * @param si
	 * @param ai
	 */
	public MigrateAnalysisResultsCommand(SessionInfo si, MigratedAnalysisInfo ai)
	{
		_si = si;
		_ai = ai;
	}
	
	/**
	 * Execute the command and create/submit the job.
	 *  
	 * @return undefined
	 */
	public final Object execute() throws WarrantyException
	{
		try
		{
			String jobName = JOBNAME_MIGRATE_ANALSYS_RESULTS;
			
			String reportId = _ai.getColumnValue("s_reportid");
			String analysisLocale = _ai.getLocale();
			String analysisOwnerUniqueName = _ai.getOwningUserUniqueName();
			
			String analysisType = _ai.getAnalysisType();
			
			int paramIdx = 0;
			Properties storedProcParameters = _ai.getColumnProperties();
			// One slot per property, so the names follow the Properties iteration order.
			_paramNames = new String[storedProcParameters.size()];
			
			Iterator entries = storedProcParameters.entrySet().iterator();
			Map jobAttrs = new HashMap();
			while (entries.hasNext()) 
			{
				Map.Entry entry = (Map.Entry) entries.next();
				
				String key = (String)entry.getKey();
				String value = storedProcParameters.getProperty(key);

				_paramNames[paramIdx++] = key;
				
				jobAttrs.put(key, value);
			}
		
			
			// The job runs as the analysis owner in the analysis locale.
			ExecContext execContext =
				AppCon.getOneTimeUserExecContext(analysisOwnerUniqueName, 
						new Locale(analysisLocale), null /* sessionParms */, "warrantyAnalysis"/*appId*/);
			
			// Setup the attributes set above to be passed along to the job
			JobInterface job = AppCon.getQueueManager().createBatchJob(
					null /* jobName */,
					"warrantyAnalysis",
					jobName,
					"IMMEDIATE",
					analysisLocale, // reporting locale for job, if needed
					reportId,
					analysisType,
					jobAttrs,
					execContext,
					null /*jobAttrsFolderPath*/);	
			// The job id is stored before submission, so a later analysis that names this one as
			// its locomotive can wait on it.
			_ai.setJobId(job.getJobId());
			
			/*
			 * See if this analysis is associated with a locomotive, and if so,
			 * set it up with task dependency job so it runs AFTER the locomotive
			 * analysis is done.
			 */
			MigratedAnalysisInfo locomotiveAnalysis = _ai.getLocomotiveAnalysisSpec();
			if (locomotiveAnalysis != null)
			{
				// The locomotive's job id comes from its info object, so the locomotive's command
				// must have executed first for the wait to target its job.
				String locomotiveJobId = locomotiveAnalysis.getJobId();
				job.setWaitOnJobId(locomotiveJobId);
				job.setWaitOnJobType("WAITSPECIFIC");
			}
			
			// Order: status U, run the driver, then status R and the migration flags. The last two
			// are cleanup tasks that check the job's first termination error and write E or
			// error_flag 1 instead.
			List tasks = new ArrayList();
			tasks.add(new UpdateAnalysisStatusTask(reportId, "U" /*update*/));
			tasks.add(new RunDriverProgramTask());

			tasks.add(new UpdateAnalysisStatusTask(reportId, "R" /*ready*/));
			tasks.add(new UpdateMigrationAnalysisStateTask(reportId));
			
			job.addTasks(tasks);
			
			AppCon.getQueueManager().submitJob(job);
		}
		catch (QueuingException e)
		{
			throw new WarrantyException(e);
		}
		
		return null;
	}
	
	/**
	 * Escapes single quotes so the value can be placed inside an SQL string literal.
	 */
	private static String quoteLiteral(String value)
	{
		// Example: O'Brien becomes O''Brien. A null stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Task for updating the analysis status.
	 */
	private class UpdateAnalysisStatusTask extends TaskJdbcSql
	{
		private String reportId;
		private String statusCode;
		
		public UpdateAnalysisStatusTask(String reportId, String statusCode)
		{
			super(null, 3);
			
			this.reportId = reportId;
			this.statusCode = statusCode;
		}
		
		public boolean getIsCleanupTask()
		{
			return true;
		}
		
		public String getSql()
		{
			String sql = null;
			try
			{
				boolean analysisFailed = false;
				
				// Determine if we failed in the main program.  If so change the status.
				if (getOwningJob().getFirstJobTerminationError() != null)
				{
					analysisFailed = true;
				}
				
				// Example: reportId r1 with status R gives update userdl.analysis set status = 'R'
				// where id = 'r1'.
				sql = "update userdl.analysis set status = '"
					+ quoteLiteral(analysisFailed ? "E" : statusCode) 
					+ "' where id = '"
					+ quoteLiteral(reportId) + "'";
			}
			catch (Exception e)
			{
				// On failure the error is recorded and null is returned as the SQL.
				setExecutionError(e);	
			}
			return sql;
		}
	}
	
	/**
	 * Task for updating the migration_objects table.
	 */
	private class UpdateMigrationAnalysisStateTask extends TaskJdbcSql
	{
		private String reportId;
		
		public UpdateMigrationAnalysisStateTask(String reportId)
		{
			super(null, 3);
			
			this.reportId = reportId;
		}
		
		public boolean getIsCleanupTask()
		{
			return true;
		}
		
		public String getSql()
		{
			String sql = null;
			try
			{
				boolean analysisFailed = false;
				
				// Determine if we failed in the main program.  If so change the status.
				if (getOwningJob().getFirstJobTerminationError() != null)
				{
					analysisFailed = true;
				}
				
				sql = "update userdl.migration_objects set processed_flag = 1, error_flag = "
					+ (analysisFailed ? "1" : "0") 
					+ " where s_reportid = '"
					+ quoteLiteral(reportId) + "'";
			}
			catch (Exception e)
			{
				setExecutionError(e);	
			}
			return sql;
		}
	}
	

	
	/**
	 * Task for executing the stored process program.
	 */
	private class RunDriverProgramTask extends TaskStoredProcess
	{
		/**
		 * Constructor.
		 */
		public RunDriverProgramTask() 
		{
			// Parameter names are taken from _paramNames at construction, so execute() must fill
			// it before this task is created.
			super(null, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(),
					_paramNames, true, true);
		}
		
		public boolean getCreatesTemporaryWorkArtifactsForDownstreamUseTask()
		{
			// The stored process leaves no temporary work artifacts for downstream tasks.
			return false;
		}
		
		public void defineJustInTimeInterTaskResults()
			throws QueuingException
		{
			for (int i = 0; i < _paramNames.length; i++)
			{
				String paramName = _paramNames[i];
				// Values are re-read from the column properties when the task runs, not captured
				// at submission.
				String paramValue = (String)_ai.getColumnProperties().get(_paramNames[i]);
				
				insertInterTaskResult(paramName, paramValue);
			}
		}
	}
}
