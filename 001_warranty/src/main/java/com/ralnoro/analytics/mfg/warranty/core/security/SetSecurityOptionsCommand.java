package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.task.Task;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SecurityOptionsWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/** Provides functionality to store application-level security options.
 */
public class SetSecurityOptionsCommand extends BaseCommand
{
	
	public SetSecurityOptionsCommand(SessionInfo si)
	{
		super(si);
	}

	/**
	 * Always exactly one task, carrying this command's session.
	 */
	@Override
	protected List preprocess() throws WarrantyException
	{
		List<Task>		tasks	= new ArrayList<>(1);
		
		((List) tasks).add(new SetSecurityOptionsTask(getSessionInfo()));
		
		return	tasks;
	
	}
	
	
	class SetSecurityOptionsTask extends BaseSqlTask
	{
		protected SetSecurityOptionsTask(SessionInfo si)
		{
			super(si);
		}
		
		/**
		 * The writer uses the connection given to this task. Returning null means the task yields
		 * no result.
		 */
		@Override
		protected Object doExecute(Connection dbx)	throws WarrantyException, QueuingException
		{
			SecurityOptionsWriter	writer	= new SecurityOptionsWriter(getSQLUtil(), dbx);
			
				
			//Now write out all records related to the security settings
			writer.setSecurityOptions();
			
			return null;
		}
	}}
