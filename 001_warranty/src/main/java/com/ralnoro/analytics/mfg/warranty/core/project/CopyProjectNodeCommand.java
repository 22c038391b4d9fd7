package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.RB;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisDefinitionTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetch the information of the project node; copy the node information. 
 * This command only copies the information of the node itself.
 * Child nodes of the node are not copied.
 */
public class CopyProjectNodeCommand extends BaseCommand
{
	private ID _projectId;
	private ID _nodeId;
	private ID _newParentId;
	private ID _newNodeId;
	private boolean _isPartOfDeepCopy;
	
	private boolean _isFirstAnalysisUnderRootNode;
	/**
	 * @param si Session info
	 * @param projectId Project id
	 * @param nodeId The id of the node to copy.
	 * @param newParentId Parent id of the new node. If null the original parent id is used
	 * @param projectIsBeingCopied Is this node copy part of a deep copy or the 
	 * CopyProjectNode is issued directly on this node. 
	 * @param isFirstAnalysisNode Are we copying first analysis node under the root node.
	 * If so, the analysis results are copied as well; they are also copied when this is
	 * part of a deep copy.
	 */
	public CopyProjectNodeCommand(
			SessionInfo si, 
			ID projectId, 
			ID nodeId, 
			ID newParentId,
			boolean projectIsBeingCopied,
			boolean isFirstAnalysisNode)
	{
		super(si);
		_projectId = projectId;
		_nodeId = nodeId;
		_newParentId = newParentId;
		_isPartOfDeepCopy = projectIsBeingCopied;
		_isFirstAnalysisUnderRootNode = isFirstAnalysisNode;
	}


	/**
	 * Fetch the project node and copy it.
	 */
    @SuppressWarnings ("unchecked")
	@Override
    protected List preprocess() throws WarrantyException
	{
		ArrayList tasks;
		
		// The node type comes from the id itself. Any id that is not a data node id is copied as
		// an analysis node.
		if (ProjectNodeType.DATA_NODE.equals(IDHelper.getProjectNodeTypeFromProjectNodeId(_nodeId)))
		{	// data node
			tasks = new ArrayList(2);
			tasks.add(new FetchDataNodeTask(getSessionInfo(), _projectId, _nodeId, true));
			tasks.add(new CopyDataNodeTask(getSessionInfo()));
		}
		else
		{	// analysis node
			tasks = new ArrayList(4);
			tasks.add(new FetchAnalysisNodeTask(getSessionInfo(), _projectId, _nodeId, true));
			// Order matters: CopyAnalysisNodeTask reads this task's result, and
			// CopyAnalysisResultTask comes after the node copy.
			tasks.add(new CopyAnalysisDefinitionTask(getSessionInfo(), null, WorkspaceFlag.PROJECT_WORKSPACE_DN, false));
			tasks.add(new CopyAnalysisNodeTask(getSessionInfo()));        
			
            // Copy the analysis result if this node is part of a deep copy
			// (outside stub-out mode) or is the first analysis node under the root node.
			if ((_isPartOfDeepCopy && !Configuration.isStubOutModeEnabled())
			    || _isFirstAnalysisUnderRootNode) {
                tasks.add(new CopyAnalysisResultTask(getSessionInfo()));
            }
		}
		
		return tasks;
	}

    @Override
    protected final boolean useSystemExecContext() 
    {
        // A deep copy runs in the system execution context. A copy of a single node runs in the
        // session's own context.
        boolean useSysExecContext = false;
        if (_isPartOfDeepCopy) {
            useSysExecContext = true;
        }
        return useSysExecContext;
    }
    
	/**
	 * The node id is the result of this command.
	 */
	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException
	{
		// Stays null until CopyDataNodeTask or CopyAnalysisNodeTask has run.
		return _newNodeId;
	}

	
	class CopyDataNodeTask extends BaseSqlTask
	{
		public CopyDataNodeTask(SessionInfo si)
		{
			super(si);
		}
	
		public boolean assignInfoMapForSecurity()
		{
			return true;
		}

		@Override
		protected Object doExecute(Connection dbx) 
			throws WarrantyException, QueuingException
		{
			// get source data node
			DataNode sourceDataNode =
				(DataNode)getInterTaskResult(ProjectNode.class.getName(), true);
			
			// determine parent id
			if (_newParentId == null)
			{
				_newParentId = sourceDataNode.getParentId();
			}
			
			ProjectNodeReader nodeReader = new ProjectNodeReader(getSQLUtil(), dbx);
			DataFilterReader filterReader = new DataFilterReader(getSQLUtil(), dbx);
			DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);

			// get source data filter and find out about its status (linked/composite/subset)
			DataFilter sourceDataFilter = filterReader.readDataFilter(
					sourceDataNode.getDataFilterId()
			);
			// Composite selections are the ones treated as parent data nodes. A selection that has
			// a based-on selection id counts as linked.
			boolean isParentDataNode = DataFilterType.isCompositeDataSelectionType(sourceDataFilter.getType());
			boolean isLinked = sourceDataFilter.getBasedOnDataSelectionId() != null;
			
		    // Give the copy a new name if it is an unlinked composite selection
		    // or a child data node copied on its own.
		    String newName;
		    // Linked composite selections, and subset nodes copied as part of a deep copy, keep
		    // the source name.
		    if ((isParentDataNode && !isLinked) || (!isParentDataNode && !_isPartOfDeepCopy)) {
                newName = nodeReader.createProjectNodeCopyName(sourceDataNode);
                sourceDataFilter.setName(newName);
		    } else {
                if (!isParentDataNode && !_isPartOfDeepCopy) {
                    // Replace the name with the default subsetting selection name.
                    if (!isLinked) {
                        newName = RB.getStringResource("default.subsettingDataSelection.name.txt", getSessionInfo().getLocale());
                        sourceDataFilter.setName(newName);
                    }
                }
		    }
			
			// Create the copy (new data selection)
			ID newDataFilterId = 
				filterWriter.copyDataFilter(sourceDataFilter, 
						sourceDataFilter.getWorkspaceFlag(), false, new ArrayList(0), false);

			// and finally the (virtual) data node
			DataNode copy = new DataNode(
				null,		// node id
				_projectId,		// project id
				sourceDataFilter.getName(),	// name
				_newParentId		// new parent id
			);
			copy.setDataFilterId(newDataFilterId);
			
			ProjectNodeWriter nodeWriter = new ProjectNodeWriter(getSQLUtil(), dbx);			
			// This id is the command's result.
			_newNodeId = nodeWriter.persistProjectNode(copy);

			// nothing needs to go into the output context
			return null;			
		}
	}


	class CopyAnalysisNodeTask extends BaseSqlTask
	{
		public CopyAnalysisNodeTask(SessionInfo si)
		{
			super(si);
		}
		
		public boolean assignInfoMapForSecurity()
		{
			return true;
		}

		@Override
		protected Object doExecute(Connection dbx) 
			throws WarrantyException, QueuingException
		{
			// get source analysis node
			AnalysisNode sourceAnalysisNode =
				(AnalysisNode)getInterTaskResult(ProjectNode.class.getName(), true);

			// determine parent id
			if (_newParentId == null)
			{
				_newParentId = sourceAnalysisNode.getParentId();
			}
			
			ProjectNodeReader nodeReader = new ProjectNodeReader(getSQLUtil(), dbx);

			// In order to create a new Analysis Node under the parent data node, we need to 
			// set the the analysis data filter id to the data filter id of the parent node.
			DataNode parentNode = nodeReader.readDataNode(_newParentId);
			
			// get analysis copy stored by the previous
			// CopyAnalysisDefinitionTask
			Object[] interTaskResult = (Object[])getInterTaskResult(CopyAnalysisDefinitionTask.class.getName());
			if (interTaskResult == null || interTaskResult.length < 2)
			{
				throw new IllegalArgumentException("invalid interTaskResult array: " + interTaskResult);
			}
			
			// Element 1 is the analysis copy. Element 0 is not used here.
			Analysis analysisCopy = (Analysis) interTaskResult[1];
			// Make sure that the analysis copy refers to the data selection of the parent node
			analysisCopy.setDataFilterId(parentNode.getDataFilterId());
			
			if (analysisCopy == null || analysisCopy.getAnalysisId() == null || analysisCopy.getDataFilterId() == null)
			{
				throw new IllegalArgumentException("invalid analysisCopy inter-task result: " + analysisCopy);
			}
			
			// reset the auto-update counter of the copy
			analysisCopy.setAutoUpdateCounter(0);
			
			// a single analysis node copied on its own is marked as Not-Ready
			// unless it is the first analysis node under the root node
			if (!_isPartOfDeepCopy) {
			    if (!_isFirstAnalysisUnderRootNode) {
                    analysisCopy.setStatus(AnalysisStatus.NOT_READY);
                }
                // give the copy a new name
                String newName = nodeReader.createProjectNodeCopyName(sourceAnalysisNode);
                // Only the in-memory source node is renamed. Its name is then taken for the copy
                // below.
                sourceAnalysisNode.setName(newName);
            }
			
			AnalysisNode copy = new AnalysisNode(
					null, // node id
					_projectId, // project id
					_newParentId,
					sourceAnalysisNode.getName()
			);
			copy.setAnalysis(analysisCopy);
			
			// persist new Analysis Node record
			ProjectNodeWriter nodeWriter = new ProjectNodeWriter(getSQLUtil(), dbx);
			_newNodeId = nodeWriter.persistProjectNode(copy);

			return null;
			
		}
	}

}
