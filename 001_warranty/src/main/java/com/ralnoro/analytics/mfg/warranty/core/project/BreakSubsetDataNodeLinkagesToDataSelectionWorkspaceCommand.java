/*
 * Breaks the link between each given subset data node's data filter and its data selection in the
 * workspace. The command queues a single SQL task, which walks the node list on one connection and
 * calls breakSubsettingDataFilterLinkage with each node's definition id. An empty list queues a
 * task that changes nothing.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Break the existing links between a set of Subset Data Selection type data nodes and
 * a data selection in the Data Selection Workspace 
 */
public class BreakSubsetDataNodeLinkagesToDataSelectionWorkspaceCommand extends BaseCommand
{
    /**
     * The list is kept by reference and read only when the task runs, so its elements must be
     * ProjectNodeDescriptor instances at that time.
     */
    private List dataNodes;

	@SuppressWarnings ("unchecked")
	public BreakSubsetDataNodeLinkagesToDataSelectionWorkspaceCommand (SessionInfo si, List dataNodes)
	{
		super(si);
		this.dataNodes = dataNodes;
    }
	
	@Override
    @SuppressWarnings ("unchecked")
	public List preprocess()
	{
    	List tasks = new ArrayList();
        tasks.add(new BreakSubsetDataNodeLinkagesToDataSelectionWorkspaceTask(getSessionInfo()));
        return tasks;
	}

    /**
     * The class is inner rather than static so that it can read the enclosing command's dataNodes.
     */
    private class BreakSubsetDataNodeLinkagesToDataSelectionWorkspaceTask extends BaseSqlTask
	{
		BreakSubsetDataNodeLinkagesToDataSelectionWorkspaceTask(SessionInfo si)
		{
			super(si);
		}
	
        @Override
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
		{
			DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);
			for (Iterator itr = BreakSubsetDataNodeLinkagesToDataSelectionWorkspaceCommand.this.dataNodes.iterator(); itr.hasNext(); ) {
			    ProjectNodeDescriptor pnd = (ProjectNodeDescriptor)itr.next();
			    // The node's definition id is passed as the data filter id whose subsetting
			    // linkage is broken.
			    filterWriter.breakSubsettingDataFilterLinkage(pnd.getDefinitionId());
            }
			return null;
		}
		
	}


}
