/*
 * Looks up the directory name stored for a person in the Userattributes table of the configured
 * PARMSL schema, keyed by personOmrName. The job is created on the application queue manager under
 * the name warrantyAnalysis. A single JDBC task builds the query and writes the first row's first
 * column into the outer directoryName field. postProcess then returns that field once the job has
 * run.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.JobCommand;
import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbcSql;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Command returning the directory name for a given SAS metadata OMR name.
 */
public class
	FetchDirectoryNameForUserCommand
	extends JobCommand 
{
	private String userUniqueName = null;
	/**
	 * Written only by the inner task's handleResultSet, and stays null if no value was read.
	 */
	private String directoryName = null;
	
	public FetchDirectoryNameForUserCommand(String userUniqueName)
	{
		super(AppCon.getQueueManager(), null, "warrantyAnalysis");
		this.userUniqueName = userUniqueName;
	}
	
	protected List<TaskInterface> preProcess() throws QueuingException 
	{
		List<TaskInterface> tasks = new ArrayList<TaskInterface>();
		
		// The name captured at construction is copied into the task, which keeps its own
		// reference.
		tasks.add(new FetchDirectoryNameForUserTask(userUniqueName));

		return tasks;
	}
	
    protected Object postProcess(JobInterface job) throws QueuingException 
    {
    	return directoryName;
    }
	    
	private class FetchDirectoryNameForUserTask 
		extends TaskJdbcSql
	{
		private String	_userUniqueName;
		
		public FetchDirectoryNameForUserTask(String userId)
		{
			super(null, 3);
			_userUniqueName = userId;
		}

		/**
		 * For example, a name a'b becomes the literal 'a''b' in the WHERE clause.
		 */
		public String getSql() 
		{ 
			// single quotes are doubled so the name stays inside the SQL literal
			String sql = "select directoryName from " + 
				Configuration.PARMSL_SCHEMA.getValue() + ".Userattributes " +
				"where personOmrName='" + (_userUniqueName == null ? null : _userUniqueName.replace("'", "''")) + "'";
			return sql; 
		}

		/**
		 * Only the first row is read, and any further rows are ignored. No row, or a NULL column,
		 * raises IllegalStateException. That exception, like any SQL error, is recorded through
		 * setExecutionError rather than thrown.
		 */
		public void handleResultSet(ResultSet resultSet) 
		{
			try 
			{
				if (resultSet.next()) 
				{
					directoryName = QueueUtil.getStringColumnValue(resultSet, 1);
				}
				if (directoryName == null)
				{
					throw new IllegalStateException("Expected to find user attribute directory name for user " + _userUniqueName);
				}			
			} 
			catch (Exception e) 
			{			
				setExecutionError(e);
			}			
		}
	}

}
