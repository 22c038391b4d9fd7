/*
 * Builds a queued job that swaps the data filter behind a project data node and then cleans up
 * afterwards. preprocess returns three tasks in list order: a SQL task that rewrites the node's
 * filter and gathers a set of filter smart-object info, a stored-process task that runs one module
 * of the driver program for the project and node, and a metadata-delete task. The SQL task stores
 * its gathered set as an inter-task result keyed by the delete task's class name. postprocess
 * reads the itcSqlResult inter-task result and then clears the cached analysis options. Both inner
 * tasks read the command's three ids directly, so the constructor must set them before preprocess
 * runs.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.storedproc.TaskStoredProcess;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaDeleteContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Provides logic to update a data filter used as the basis for a data node with a specified one.
 * 
 * 
 */
public class
ReplaceDataFilterCommand
	extends BaseCommand
	{
	//===========================================================================

	//	Storage for stored process parameters and tasks
	private static final String		MODULE_PARAM_NAME	=	"s_module";
	/**
	 * These names are also the inter-task result keys that defineJustInTimeInterTaskResults fills,
	 * so each one listed in STP_PARAM_NAMES must match a key inserted there.
	 */
	private static final String		MODULE_PROJECT_ID	=	"s_projectid";
	private static final String		MODULE_NODE_ID		=	"s_nodeid";
	/**
	 * Sent under s_module to choose which module of the stored process driver program runs.
	 */
	public static final String		MODULE_PARAM_VALUE	=	"UTIL_COPYEIAUTOSFOPTIONS";
	private static final String[]   STP_PARAM_NAMES		=	 {
		                                                     MODULE_PARAM_NAME,
		                                                     MODULE_PROJECT_ID,
		                                                     MODULE_NODE_ID
	                                                         };

	// Member data
	private ID							projectId;
	/**
	 * These ids are assigned only in the constructor and are read by both inner task classes, at
	 * construction and at execution.
	 */
	private ID							dataNodeId;
	private ID							fwsDataFilterId;
	//===========================================================================
	
	
	public ReplaceDataFilterCommand(
		SessionInfo sessionInfo, 
		ID			projectId,
		ID			dataNodeId,
		ID			fwsDataFilterId
		)
		{
		super( sessionInfo );
	
		this.projectId	=	projectId;
		this.dataNodeId	=	dataNodeId;
		this.fwsDataFilterId	=	fwsDataFilterId;
		} // constructor
	//--------------------------------------------------------------------------------------------------------------------------------

	
	protected List<TaskInterface>
	preprocess()
		throws WarrantyException
		{
		List<TaskInterface> result	=	new ArrayList<TaskInterface>();
		
		try
			{
			// This task's constructor validates all three ids, so a bad id throws
			// IllegalArgumentException here, which the catch below turns into a WarrantyException
			// before any job is built.
			result.add( new ReplaceDataFilterTask(this.getSessionInfo()) );

			result.add( new FinishTweakingEIAutoSubsetDataSelectionWithOptionsTableTask() );
			// Only the object type is named; the SQL task's set is stored under this class's name
			// as the inter-task result key.
			result.add( new TaskMetaDeleteContentSmartObject( null, "WarrantyDataSelectionDefinition", null, null, null ) );
			} // try
		
		catch
			(Exception e) 
			{
			throw new WarrantyException("Failed to preprocess " + this.getClass().getName(), e);
			} // catch

		return result;
		} // preprocess
	//--------------------------------------------------------------------------------------------------------------------------------


	protected Object 
	postprocess(
		JobInterface job
		) 
		throws WarrantyException
		{
 		Object													result	=	null;

		try
            {
			// The result is read before the caches are cleared, so a QueuingException here leaves
			// the cache untouched.
			result	=	job.getInterTaskResult("itcSqlResult");
			// Both the in-memory analysis options and their XML form are discarded once the filter
			// has changed.
			MetadataCache.instance().clearAnalysisOptions();
			MetadataCache.instance().deleteAnalysisOptionsXML();
	        return result;				
            } // try
		
		catch 
			(QueuingException qe) 
	        {
	        throw new WarrantyException("Failed to retrieve results in postprocess", qe);
			} // catch
		} // postprocess
	//--------------------------------------------------------------------------------------------------------------------------------


	/**
	 * Task used to replace the data node's data filter in the database.
	 * 
	 */
	private class
	ReplaceDataFilterTask 
		extends BaseSqlTask
		{
		//-------------------------------------------------------------------------------------------------------------------
		public 
		ReplaceDataFilterTask(
			SessionInfo sessionInfo
			)
			{
			super( sessionInfo );
			
			// The project id must be non-null and must pass IDHelper.isProjectId.
			if	(
				(projectId == null) ||
				!(IDHelper.isProjectId( projectId ))
				)
				{
				throw new IllegalArgumentException("invalid projectId: " + projectId);
				} // if
			
			// The node id must resolve to the DATA_NODE type; any other node kind is rejected.
			if	(
				(dataNodeId == null) ||
				!(ProjectNodeType.DATA_NODE.equals( IDHelper.getProjectNodeTypeFromProjectNodeId( dataNodeId ) ))
				)
				{
				throw new IllegalArgumentException("invalid dataNodeId: " + dataNodeId);
				} // if
			
			// A null type from IDHelper means the id is not recognised as any data filter.
			if	(
				(fwsDataFilterId == null) ||
				(IDHelper.getDataFilterTypeFromFilterId( fwsDataFilterId ) == null)
				)
				{
				throw new IllegalArgumentException("invalid fwsDataFilterId: " + fwsDataFilterId);
				}
			} // constructor
		//-------------------------------------------------------------------------------------------------------------------
  
       
        public boolean
        assignInfoMapForSecurity()
            {
            return true;
            } // assignInfoMapForSecurity
        //-------------------------------------------------------------------------------------------------------------------


		protected Object
		doExecute(
			Connection dbx
			)
			throws WarrantyException, QueuingException
            {
			// Works on the connection the task is given, and the writer carries out the
			// replacement within it.
			ProjectNodeWriter		writer	=	new ProjectNodeWriter( this.getSQLUtil(), dbx );
			// Starts empty, and the writer fills it; the set is stored as-is even if it stays
			// empty.
			HashSet					deletedFilterSmartObjectInfo	=	new HashSet();
			writer.replaceDataFilter( projectId, dataNodeId, fwsDataFilterId, deletedFilterSmartObjectInfo );
			// Keyed by TaskMetaDeleteContentSmartObject's class name, which links this set to the
			// delete task queued third.
			this.insertInterTaskResult( TaskMetaDeleteContentSmartObject.class.getName(), deletedFilterSmartObjectInfo );

			// The task itself yields nothing; its output travels only through the inter-task
			// result above.
			return null;
            } // doExecute
 		//-------------------------------------------------------------------------------------------------------------------
		} // ReplaceDataFilterTask
	//==================================================================================================================


	/**
	 * 
	 * Runs the UTIL_COPYEIAUTOSFOPTIONS module of the stored process driver program for the project's data node.
	 *
	 */
	private class
	FinishTweakingEIAutoSubsetDataSelectionWithOptionsTableTask
		extends TaskStoredProcess
		{
    	//-------------------------------------------------------------------------------------------------------------------
		FinishTweakingEIAutoSubsetDataSelectionWithOptionsTableTask()
    		throws QueuingException
    		{
    		// The program path comes from configuration, and STP_PARAM_NAMES lists which
    		// inter-task results are sent as stored process parameters.
    		super
    			(
    			null,
    			Configuration.SAS_STP_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(),
    			STP_PARAM_NAMES,
    			true,
    			false
    			);

    		} // constructor
    	//-------------------------------------------------------------------------------------------------------------------
		
    	
        /**
         * Provide values for arguments to STP.
         */
		public void
		defineJustInTimeInterTaskResults()
			throws QueuingException
        	{
        	// Filled from the outer fields; a null projectId or dataNodeId cannot reach these
        	// lines, because ReplaceDataFilterTask is constructed first in preprocess and would
        	// already have thrown.
        	this.insertInterTaskResult( MODULE_PARAM_NAME,		MODULE_PARAM_VALUE );
        	this.insertInterTaskResult( MODULE_PROJECT_ID,		projectId.getInternalRep() );
        	this.insertInterTaskResult( MODULE_NODE_ID,			dataNodeId.getInternalRep() );
        	} // defineJustInTimeInterTaskResults
    	//-------------------------------------------------------------------------------------------------------------------
		} // FinishTweakingEIAutoSubsetDataSelectionWithOptionsTableTask   
	//==================================================================================================================

	} // ReplaceDataFilterCommand
