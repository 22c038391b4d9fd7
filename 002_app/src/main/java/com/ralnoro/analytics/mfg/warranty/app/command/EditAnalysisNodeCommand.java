package com.ralnoro.analytics.mfg.warranty.app.command;

import com.ralnoro.analytics.mfg.warranty.app.ApplicationCacheFactory;
import com.ralnoro.analytics.mfg.warranty.app.Const;
import com.ralnoro.analytics.mfg.warranty.app.analysis.EditAnalysisDialog;
import com.ralnoro.analytics.mfg.warranty.app.commons.ICache;
import com.ralnoro.analytics.mfg.warranty.app.commons.Message;
import com.ralnoro.analytics.mfg.warranty.app.project.ProjectView;
import com.ralnoro.analytics.mfg.warranty.app.util.AppUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisManagerProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs off the UI thread. Widget access and the dialog go through runSyncSWT.
 */
public class EditAnalysisNodeCommand extends ThreadedCommand
{
	private ProjectNodeDescriptor _selNode;
	private EditAnalysisDialog _dialog;

	@Override
	protected void execute() throws Exception
	{
		final ProjectView view = (ProjectView)AppUtil.findView("WrtyAnl.ProjectView"); //$NON-NLS-1$
		if (view == null)
		{
			throw new IllegalStateException("Project view not found."); //$NON-NLS-1$
		}

		// The selection is read on the UI thread and passed out through a field, because the
		// Runnable cannot assign a local.
		AppUtil.runSyncSWT(new Runnable()
		{
			public void run()
			{
				_selNode = view.getSelectedNode();	
			}
		});

		if (_selNode == null)
		{
			throw new IllegalStateException("No node selected.");			 //$NON-NLS-1$
		}

		ProjectProxy project = view.getProject();

		// check whether the selected node has child analyses
		Tree tree = project.getProjectTree();
		Tree subTree = tree.subTree(_selNode);
		boolean rc = true;
		boolean hasChildAnalyses = false;
		// The subtree listing includes the selected node itself, so it is excluded by node id.
		List nodes = subTree.breadthFirstListing();
		Iterator i = nodes.iterator();
		while (i.hasNext())
		{
			ProjectNodeDescriptor node = (ProjectNodeDescriptor)i.next();
			if (node.getNodeType().equals(ProjectNodeType.ANALYSIS_NODE) && !node.getNodeId().equals(_selNode.getNodeId()))
			{
				hasChildAnalyses = true;
				break;
			}
		}

		// if editing of this analysis node will modify other analysis nodes,
		// then ask the user if he wants to go ahead.
		if (hasChildAnalyses)
		{
			String[] buttonLabels =  new String[] {com.ralnoro.analytics.mfg.warranty.app.project.RB.getStringResource("ProjectView.confirmMessage.edit.txt"), //$NON-NLS-1$
											Const.CANCEL_LABEL};
			// rc stays true without a prompt when no child analysis is affected. A false answer
			// skips the edit entirely.
			rc = Message.showConfirmMessage(
							com.ralnoro.analytics.mfg.warranty.app.project.RB.getStringResource("ProjectView.confirmMessage.prompt.txt"),  //$NON-NLS-1$
							buttonLabels,
							"editAnalyisNodeShowOnce");									 //$NON-NLS-1$
		}

		if (rc)
		{
			AnalysisNode node =	(AnalysisNode)view.getProject().getNode(_selNode.getNodeId());

			ICache cache = ApplicationCacheFactory.getInstance().getCache();

			Analysis analysis = node.getAnalysis();
			final List origInputFields;
			if (analysis != null)
			{
				// Save off a deep copy of the input field list for later restoration if needed
				origInputFields = InputField.deepCopy(analysis.getInputFields());
				AnalysisManagerProxy proxy = WarrantyAnalysisApplication.getInstance().getAnalysisManager();

				// Options holders are cached by analysis id and fetched from the manager only on a
				// cache miss.
				InputFieldHolder holder = (InputFieldHolder)cache.get(analysis.getAnalysisId());
				if (holder == null)
				{
					holder = proxy.getAnalysisOptions(analysis);
					cache.put(analysis.getAnalysisId(), holder);
				}

				// Update the holder with the current settings on this analysis.
				holder.setMembers(analysis.getInputFields());

				// Initialize the holder if it has not been initialized yet.
				if (!holder.isInitialized())
				{
					proxy.initializeInputFieldHolder(holder, analysis);
				}
			}
			else
			{
				origInputFields = null;
			}

			// Wrap the dialog creation in a UI thread.
			AppUtil.runSyncSWT(new Runnable()
			{
				public void run()
				{
					_dialog = new EditAnalysisDialog(AppUtil.getActiveShell(), node);
					_dialog.open();
				}
			});

			if (_dialog.returnIsOK())
			{
				// Update the analysis node in the project then
				// run the analysis if requested.
				project.updateAnalysisNodeDefinition(_dialog.getAnalysisNode());

				// Without submit now or submit later, only the node definition is updated.
				if (_dialog.isSubmitNow())
				{
					ArrayList analNodeIds = new ArrayList(1);
					analNodeIds.add(node.getNodeId());
					project.runAnalyses(analNodeIds, null);
				}
				else if (_dialog.isSubmitLater())
				{
					ArrayList analNodeIds = new ArrayList(1);
					analNodeIds.add(node.getNodeId());
					project.runAnalysesLater(analNodeIds);
				}
			}

			// If the dialog is not OK/submit then restore the analysis/exec options to their initial state.
			// This way the exec options won't reflect any changes made in the dialog.
			else if (analysis != null)
			{
				// Restore to pre-dialog settings
				analysis.setInputFields(origInputFields);

				// Get any cached options and fix up their settings
				InputFieldHolder holder = (InputFieldHolder)cache.get(analysis.getAnalysisId());
				if (holder != null)
				{
					holder.setMembers(origInputFields);
				}
			}
		}
	}
}
