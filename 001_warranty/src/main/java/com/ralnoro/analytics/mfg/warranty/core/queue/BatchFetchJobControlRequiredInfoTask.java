/*
 * Runs the job control stored process, then checks the SAS log it returns for server-tier recovery
 * messages and copies them into the owning job's log. defineJustInTimeInterTaskResults stores the
 * module name and a wait in seconds as inter-task results, under the same two names passed to the
 * superclass. removeJustAfterTimeInterTaskResults deletes both. setSASLog parses each
 * warrantyAnalysis message and passes ErrorRecovery and SASFinishedRecovery entries to
 * handleJobRecovery. That method records failures in _errors instead of throwing, so later
 * messages still get logged.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.storedproc.TaskStoredProcess;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogLineItem;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogSummary;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Runs the stored process module "QUEUE_GETJOBCONTROLTABLEINFO".
 * <p>
 * Server tier job recovery messages written by the stored process to the SAS log
 * are examined and logged in the Application log via the overridden {@link #setSASLog(SASLogSummary)}
 * method.
 */
public class BatchFetchJobControlRequiredInfoTask extends TaskStoredProcess
{
	private static final String RECOVERYTYPE_ERROR="ErrorRecovery";
	private static final String RECOVERYTYPE_SASFINISHED="SASFinishedRecovery";
	
	//resources
	private static final String STP_PARAM_NAME_MODULE="s_module";
	private static final String STP_PARAM_VALUE_MODULE="QUEUE_GETJOBCONTROLTABLEINFO";
	private static final String STP_PARAM_NAME_FIXORPHANEDANALYSISWAITSECONDS="s_fixOrphanedAnalysisWaitSeconds";
	
	private static final String[] STP_PARAM_NAMES={STP_PARAM_NAME_MODULE, STP_PARAM_NAME_FIXORPHANEDANALYSISWAITSECONDS};
	
	//data
	private List<Throwable> _errors=new ArrayList<Throwable>();
	
	public BatchFetchJobControlRequiredInfoTask(JobInterface owningJob)
	{
		super(owningJob, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES, true, false);
	}
	
	public boolean getIsCleanupTask()
	{
		return true;
	}
	
	@Override
	public void setSASLog(SASLogSummary logSummary) throws QueuingException
	{
		super.setSASLog(logSummary);
		
		List<SASLogLineItem> appMessages=logSummary.getApplicationUserMessages();
		// Passed into and returned from each handleJobRecovery call, so the recovery heading is
		// written at most once per log.
		boolean wroteHeader=false;
		
		for (int i=0; i<appMessages.size(); i++)
		{
			SASLogLineItem item = appMessages.get(i);
			String appName=item.getAppName();
			if (appName.equalsIgnoreCase("warrantyAnalysis"))
			{
				String message=item.getMessage();
				
				// Messages look like type=id, so 'ErrorRecovery = 42' gives type 'ErrorRecovery'
				// and id '42' after trimming. Runs of '=' count as one delimiter, and any tokens
				// after the id are ignored.
				StringTokenizer tokens=new StringTokenizer(message, "=");
				String recoveryType=tokens.nextToken();
				
				String recoveryId=null;
				if (recoveryType==null || (recoveryType.trim().length()==0))
				{
					throw new IllegalArgumentException("Failed to find server error recovery type");
				}
				recoveryType=recoveryType.trim();
				
				// Types are compared ignoring case, and any other type is skipped silently. A
				// known type with a missing or blank id throws at once and ends the loop.
				if (recoveryType.equalsIgnoreCase(RECOVERYTYPE_ERROR) || recoveryType.equalsIgnoreCase(RECOVERYTYPE_SASFINISHED))
				{
					if (!tokens.hasMoreTokens())
					{
						throw new IllegalArgumentException("Failed to find server error recovery type value for type ["+recoveryType+"]");
					}
					
					recoveryId=tokens.nextToken().trim();
					if (recoveryId.length()==0)
					{
						throw new IllegalArgumentException("Failed to find server error recovery type value for type ["+recoveryType+"]");
					}
					
					wroteHeader=handleJobRecovery(wroteHeader, appName, recoveryType, recoveryId);
				}
			}
		}
		
		// Only the first recorded failure becomes the cause; every failure was already written to
		// the logger.
		if (_errors.size()>0)
		{
			throw new QueuingException("Failed to handle SAS log for JCT synchronization", (Exception)_errors.get(0));
		}
	}
	
	private boolean handleJobRecovery(boolean wroteHeader, String appName, String recoveryType, String jobId)
	{
		try
		{
			String metaMessage=null;
			if (recoveryType.equalsIgnoreCase(RECOVERYTYPE_ERROR))
			{
				metaMessage=MessageFormat.format(RB.getStringResource("queue.serverTierJobRecovery.error.fmt.txt"), jobId, appName);
			}
			else if (recoveryType.equalsIgnoreCase(RECOVERYTYPE_SASFINISHED))
			{
				metaMessage=MessageFormat.format(RB.getStringResource("queue.serverTierJobRecovery.sasFinished.fmt.txt"), jobId, appName);
			}
			else
			{
				throw new IllegalArgumentException("Found invalid job recovery type: ["+recoveryType+"]");
			}
					
			// The heading is written just before the first message, so a log without recovery
			// entries gets no heading.
			if (!wroteHeader)
			{
				wroteHeader=true;
				getOwningJob().logMetaHeading(RB.getStringResource("queue.serverTierJobRecovery.txt"));
			}
					
			getOwningJob().logMetaMessage(metaMessage);
		}
		catch (Exception e)
		{
			// The failure is recorded instead of thrown so the remaining messages are still
			// handled; setSASLog throws after its loop.
			String message=MiscUtil.getRootFailureReason(e);
			_logger.error("Failed during job recovery logging: "+message);
			_errors.add(e);
		}
		return wroteHeader;
	}
	
	public void defineJustInTimeInterTaskResults() throws QueuingException
	{
		// The setting is in minutes, so 30 becomes 1800 and is passed on as the string "1800".
		int waitSeconds=Configuration.JOB_CONTROL_SYNCH_ANALYSIS_RESCUE_AFTER_MINUTES.getNumericValue()*60;
		insertInterTaskResult(STP_PARAM_NAME_MODULE, STP_PARAM_VALUE_MODULE);
		insertInterTaskResult(STP_PARAM_NAME_FIXORPHANEDANALYSISWAITSECONDS, ""+waitSeconds);
	}
	
	public void removeJustAfterTimeInterTaskResults()
	{
		// Both removals share one try, so a failure on the first skips the second; the failure is
		// logged, not thrown.
		try
		{
			removeInterTaskResult(STP_PARAM_NAME_MODULE);
			removeInterTaskResult(STP_PARAM_NAME_FIXORPHANEDANALYSISWAITSECONDS);
		}
		catch (Exception e)
		{
			_logger.error("Failed to remove after-execution inter-task results: "+e.getLocalizedMessage());
		}
	}
}
