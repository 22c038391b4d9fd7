/*
 * Queries every row of work.allJobsToRunInfo, turns each row into a JobSpec and stores the whole
 * list as an inter-task result of the owning job. handleResultSet walks the result set and skips
 * rows whose analysis type matches the NEWMODEL metadata name. For each remaining row,
 * createBatchJobSpec maps the job type to a job name and execution type, maps the status letter to
 * a run code and copies the other columns into job attributes. Every spec gets a fresh id from
 * BatchJobIdGeneratorBridge. A failure on any row discards the partial list and is reported
 * through setExecutionError.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jct.TaskWspsJdbcSqlJctBase;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.JobSpec;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of the table work.allJobsToRunInfo and converts them into a list of job specs,
 * which is stored as an inter-task result of the owning job.
 */
public class BatchJobControlTableLoaderTask extends TaskWspsJdbcSqlJctBase
{
	//dataset column names - work.alljobstoruninfo
	private static final String COL_WARRANTY_JOB_TYPE="jobtype";
	private static final String COL_ANALYSIS_TYPE="atype";
	private static final String COL_ANALYSIS_EXE_TYPE="exectype";
	private static final String COL_ANALYSIS_NAME="name";
	private static final String COL_ANALYSIS_ID="analid";
	private static final String COL_ANALYSIS_LOCALE="locale";
	private static final String COL_ANALYSIS_COUNTER="counter";
	private static final String COL_ANALYSIS_STATUS="status";
	private static final String COL_AUTO_UPDATE_TYPE="auto_update";
	private static final String COL_DATA_SELECTION_ID="dataselectionid";
	private static final String COL_DATA_SOURCE_ID="datasourceid";
	private static final String COL_DATA_SOURCE_GROUP="datasourcegroup";
	private static final String COL_FILTER_SUBSET_ID="fsid";
	private static final String COL_ON_BEHALF_OF_USER_ID="authorloginid";
	private static final String COL_WORKSPACE_FLAG="wsflag";
	private static final String COL_WORKSPACE_LINK="wslink";
	private static final String COL_TOP_DS_ID="top";
	private static final String COL_TOP_PROJECT_ID="project";
	
	//dataset column values - work.alljobstoruninfo.jobtype
	private static final String COLVALUE_JOB_TYPE_ANALYSIS="Analysis";
	private static final String COLVALUE_JOB_TYPE_EIANALYSIS="EIAnalysis";
	private static final String COLVALUE_JOB_TYPE_REPORT="Report";
	public static final String COLVALUE_JOB_TYPE_EI_AUTOMATED="EIAuto";
	public static final String COLVALUE_JOB_TYPE_NODEREFRESH="NodeRefresh";
	
	public BatchJobControlTableLoaderTask(JobInterface owningJob)
	{
		super(owningJob);
	}
	
	/**
	 * Columns are read back by name, not by position, so the select order here can change as long
	 * as every name stays listed.
	 */
	public String getSql()
	{
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT ");
		sb.append(COL_WARRANTY_JOB_TYPE).append(", ");
		sb.append(COL_ANALYSIS_TYPE).append(", ");
		sb.append(COL_ANALYSIS_EXE_TYPE).append(", ");
		sb.append(COL_ANALYSIS_NAME).append(", ");
		sb.append(COL_ANALYSIS_ID).append(", ");
		sb.append(COL_ANALYSIS_LOCALE).append(", ");
		sb.append(COL_ANALYSIS_COUNTER).append(", ");
		sb.append(COL_ANALYSIS_STATUS).append(", ");
		sb.append(COL_AUTO_UPDATE_TYPE).append(", ");
		sb.append(COL_DATA_SELECTION_ID).append(", ");
		sb.append(COL_DATA_SOURCE_ID).append(", ");
		sb.append(COL_DATA_SOURCE_GROUP).append(", ");
		sb.append(COL_FILTER_SUBSET_ID).append(", ");
		sb.append(COL_WORKSPACE_FLAG).append(", ");
		sb.append(COL_WORKSPACE_LINK).append(", ");
		sb.append(COL_TOP_DS_ID).append(", ");
		sb.append(COL_TOP_PROJECT_ID).append(", ");
		sb.append(COL_ON_BEHALF_OF_USER_ID);
		sb.append(" FROM work.allJobsToRunInfo");
		
		String sql=sb.toString();
		return sql;
	}
	
	public void handleResultSet(ResultSet resultSet)
	{
		try
		{
			List<JobSpec> jobSpecs=new ArrayList<JobSpec>();
			while (resultSet.next())
			{
				String analysisTypeCode=QueueUtil.getStringColumnValue(resultSet, COL_ANALYSIS_TYPE);
				// The comparison ignores case; a row of that type produces no spec and no log
				// entry.
				if (!analysisTypeCode.equalsIgnoreCase(EIType.NEWMODEL.getMetadataName())) //Ignore new models
				{
					createBatchJobSpec(resultSet, jobSpecs, analysisTypeCode);
				}
			}
			
			// The list is inserted only after the loop finishes, so either the complete list is
			// stored or nothing is; an empty table stores an empty list.
			getOwningJob().insertInterTaskResult("InterTaskResultName_JCTRowGeneratorLists", jobSpecs);
		}
		catch (Exception e)
		{
			// Any exception lands here, including the IllegalArgumentException for an unknown job
			// type. One bad row therefore stops all rows, and no list is stored.
			setExecutionError(e);
		}
	}
	
	private void createBatchJobSpec(ResultSet resultSet, List<JobSpec> jobSpecs, String analysisTypeCode) 
		throws SQLException, QueuingException
	{
		String jobName=null;
		String executionJobType=null;
		// Mapping, ignoring case: Analysis gives AnalyticRunJob with OFFPEAK, EIAnalysis gives
		// AnalyticRunJob with MARTREFRESH, Report gives BatchReportRefreshJob with MARTREFRESH,
		// EIAuto gives EmergingIssuesJob with MARTREFRESH, and NodeRefresh gives AnalyticRunJob
		// with NODEREFRESH.
		String warrantyJobType=QueueUtil.getStringColumnValue(resultSet, COL_WARRANTY_JOB_TYPE);
		if (warrantyJobType.equalsIgnoreCase(COLVALUE_JOB_TYPE_ANALYSIS))
		{
			jobName="AnalyticRunJob";
			executionJobType="OFFPEAK";
		}
		else if (warrantyJobType.equalsIgnoreCase(COLVALUE_JOB_TYPE_EIANALYSIS))
		{
			jobName="AnalyticRunJob";
			executionJobType="MARTREFRESH";
		}
		else if (warrantyJobType.equalsIgnoreCase(COLVALUE_JOB_TYPE_REPORT))
		{
			jobName="BatchReportRefreshJob";
			executionJobType="MARTREFRESH";
		}
		else if (warrantyJobType.equalsIgnoreCase(COLVALUE_JOB_TYPE_EI_AUTOMATED))
		{
			jobName="EmergingIssuesJob";
			executionJobType="MARTREFRESH";
		}
		else if (warrantyJobType.equalsIgnoreCase(COLVALUE_JOB_TYPE_NODEREFRESH))
		{
			jobName="AnalyticRunJob";
			executionJobType="NODEREFRESH";
		}
		else
		{
			throw new IllegalArgumentException("Invalid warranty job type from table allJobsToRunInfo ["+warrantyJobType+"]");
		}
		
		String onBehalfOfUserId=QueueUtil.getStringColumnValue(resultSet, COL_ON_BEHALF_OF_USER_ID);
		// An empty author login falls back to the owning job's system user name.
		if (onBehalfOfUserId.length()==0)
		{
			onBehalfOfUserId=getOwningJob().getSystemUserUniqueName();
		}
		
		String analysisId=QueueUtil.getStringColumnValue(resultSet, COL_ANALYSIS_ID);
		// Under JDBC a SQL NULL counter reads as 0, which is stored below as the attribute "0".
		int analysisCounter=resultSet.getInt(COL_ANALYSIS_COUNTER);
		String analysisResultsStatus=QueueUtil.getStringColumnValue(resultSet, COL_ANALYSIS_STATUS);
		String analysisLocale=QueueUtil.getStringColumnValue(resultSet, COL_ANALYSIS_LOCALE);
		String autoUpdateType=QueueUtil.getStringColumnValue(resultSet, COL_AUTO_UPDATE_TYPE);
		String analysisExeType=QueueUtil.getStringColumnValue(resultSet, COL_ANALYSIS_EXE_TYPE);
		String analysisName=QueueUtil.getStringColumnValue(resultSet, COL_ANALYSIS_NAME);
		String dataSelectionId=QueueUtil.getStringColumnValue(resultSet, COL_DATA_SELECTION_ID);
		String dataSourceId=QueueUtil.getStringColumnValue(resultSet, COL_DATA_SOURCE_ID);
		String dataSourceGroup=QueueUtil.getStringColumnValue(resultSet, COL_DATA_SOURCE_GROUP);
		String filterSubsetId=QueueUtil.getStringColumnValue(resultSet, COL_FILTER_SUBSET_ID);
		String wsFlag=QueueUtil.getStringColumnValue(resultSet, COL_WORKSPACE_FLAG);
		String wsLink=QueueUtil.getStringColumnValue(resultSet, COL_WORKSPACE_LINK);
		String topDSID=QueueUtil.getStringColumnValue(resultSet, COL_TOP_DS_ID);
		String projectID=QueueUtil.getStringColumnValue(resultSet, COL_TOP_PROJECT_ID);
			
		// Status mapping, ignoring case: NR or E gives LATER, S gives SUBMITTED and U gives
		// RUNNING. Any other value, including empty, keeps FINISHED; for example, status 's'
		// yields SUBMITTED.
		String jobRunCode="FINISHED"; //default
		
		if (analysisResultsStatus.equalsIgnoreCase("NR") || analysisResultsStatus.equalsIgnoreCase("E"))
		{
			jobRunCode="LATER";
		}
		else if (analysisResultsStatus.equalsIgnoreCase("S"))
		{
			jobRunCode="SUBMITTED";
		}
		else if (analysisResultsStatus.equalsIgnoreCase("U"))
		{
			jobRunCode="RUNNING";
		}
		
		// The job name gets the warrantyAnalysis. prefix, so a Report row becomes
		// warrantyAnalysis.BatchReportRefreshJob. The analysis type code is the one already read
		// in handleResultSet.
		JobSpec jobSpec=new JobSpec(BatchJobIdGeneratorBridge.instance().nextUniqueBatchJobId(), 
			null, 
			"NOWAIT", 
			"warrantyAnalysis."+jobName,
			executionJobType,
			analysisLocale,
			onBehalfOfUserId,
			analysisId,
			analysisTypeCode,
			"warrantyAnalysis",
			jobRunCode);
		// The remaining columns are copied unchanged as string attributes, empty values included;
		// only the counter is converted from int.
		jobSpec.insertJobAttribute("DataSelectionId", dataSelectionId);
		jobSpec.insertJobAttribute("DataSourceId", dataSourceId);
		jobSpec.insertJobAttribute("DataSourceGroupId", dataSourceGroup);
		jobSpec.insertJobAttribute("AnalysisName", analysisName);
		jobSpec.insertJobAttribute("AnalysisExeType", analysisExeType);
		jobSpec.insertJobAttribute("AnalysisCounter", ""+analysisCounter);
		jobSpec.insertJobAttribute("AnalysisResultsStatus", analysisResultsStatus);
		jobSpec.insertJobAttribute("AutoUpdateType", autoUpdateType);
		jobSpec.insertJobAttribute("FilterSubsetId", filterSubsetId);
		jobSpec.insertJobAttribute("WorkspaceFlag", wsFlag);
		jobSpec.insertJobAttribute("WorkspaceLink", wsLink);
		jobSpec.insertJobAttribute("TopDSID", topDSID);
		jobSpec.insertJobAttribute("ProjectId", projectID);
		// Specs are appended in result-set order, so the list follows the query's row order.
		jobSpecs.add(jobSpec);
	}
}
