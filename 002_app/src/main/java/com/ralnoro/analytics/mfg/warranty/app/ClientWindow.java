package com.ralnoro.analytics.mfg.warranty.app;

import com.ralnoro.analytics.mfg.warranty.app.analysis.AnalysisPanel;
import com.ralnoro.analytics.mfg.warranty.app.command.EditAnalysisNodeCommand;
import com.ralnoro.analytics.mfg.warranty.app.project.ProjectView;
import com.ralnoro.analytics.mfg.warranty.app.project.RB;
import com.ralnoro.analytics.mfg.warranty.app.util.AppUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RemoteCallBackInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ProjectNodeEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectProxy;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The client's window on one open project: a tool bar with the edit command, the project view
 * and the analysis panel of the selected analysis node. The tree is read again after an edit and
 * whenever the session's call-back queue tells of a change of a node of the project (a run's
 * status).
 */
public class ClientWindow
{
	private static Logger _logger = Logger.getLogger(ClientWindow.class.getName());

	private final Shell _shell;
	private final ProjectView _projectView;
	private final AnalysisPanel _analysisPanel;

	public ClientWindow(Display display, ProjectProxy project) throws WarrantyException
	{
		_shell = new Shell(display);
		_shell.setText(MessageFormat.format(RB.getStringResource("ProjectView.window.title.txt"), new Object[] {Version.getVersion()})); //$NON-NLS-1$
		_shell.setLayout(new GridLayout(1, false));

		EditAnalysisNodeCommand edit = new EditAnalysisNodeCommand()
		{
			@Override
			protected void execute() throws Exception
			{
				super.execute();
				AppUtil.runSyncSWT(new Runnable()
				{
					public void run()
					{
						if (!_shell.isDisposed())
							refresh();
					}
				});
			}
		};
		edit.setText(RB.getStringResource("ProjectView.editAnalysis.txt")); //$NON-NLS-1$
		ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
		toolBar.add(edit);
		toolBar.createControl(_shell);

		SashForm sash = new SashForm(_shell, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		AppUtil.Page page = new AppUtil.Page(sash);
		AppUtil.setActivePage(page);

		_projectView = new ProjectView(sash, SWT.NONE, project);
		_analysisPanel = new AnalysisPanel(sash, SWT.NONE);
		sash.setWeights(new int[] {1, 3});
		page.addPart(ProjectView.ID, RB.getStringResource("ProjectView.title.txt"), _projectView); //$NON-NLS-1$
		page.addPart("WrtyAnl.AnalysisView", RB.getStringResource("ProjectView.analysis.txt"), _analysisPanel); //$NON-NLS-1$ //$NON-NLS-2$

		_projectView.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				showNode(_projectView.getSelectedNode());
			}
		});
		_shell.setSize(900, 600);
	}

	public Shell getShell()
	{
		return _shell;
	}

	/**
	 * Reads the project's tree again and shows the selected node again. UI thread only.
	 */
	public void refresh()
	{
		ProjectNodeDescriptor selected = _projectView.getSelectedNode();
		try
		{
			_projectView.refresh();
		}
		catch (WarrantyException e)
		{
			_logger.error("Failed to read the project tree", e); //$NON-NLS-1$
		}
		if (selected != null)
			select(selected);
	}

	/**
	 * Drains the session's call-back queue on a thread of its own while the window is open: a
	 * message about a node of the window's project makes the window read the tree again.
	 */
	public void listen(final RemoteCallBackInterface callBack, final String sessionId)
	{
		Thread poller = new Thread("Call-back queue " + sessionId) //$NON-NLS-1$
		{
			public void run()
			{
				try
				{
					while (!_shell.isDisposed())
					{
						List messages = callBack.getMessages(sessionId);
						boolean changed = false;
						for (Iterator itr = messages == null ? null : messages.iterator(); itr != null && itr.hasNext();)
						{
							Object message = itr.next();
							changed |= message instanceof ProjectNodeEvent
									&& _projectView.getProject().getProjectId().equals(((ProjectNodeEvent)message).getProjectId());
						}
						if (changed)
						{
							_shell.getDisplay().asyncExec(new Runnable()
							{
								public void run()
								{
									if (!_shell.isDisposed())
										refresh();
								}
							});
						}
					}
				}
				catch (Exception e)
				{
					if (!_shell.isDisposed())
						_logger.error("Call-back queue of session " + sessionId + " no longer read", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	/**
	 * Selects the node in the project view and shows its analysis.
	 */
	public void select(ProjectNodeDescriptor node)
	{
		_projectView.setSelectedNode(node);
		showNode(node);
	}

	/**
	 * Shows the analysis of an analysis node, read from the mid-tier; other nodes show none.
	 */
	private void showNode(ProjectNodeDescriptor node)
	{
		try
		{
			if (node != null && ProjectNodeType.ANALYSIS_NODE.equals(node.getNodeType()))
			{
				ProjectNode pn = _projectView.getProject().getNode(node.getNodeId());
				Analysis analysis = ((AnalysisNode)pn).getAnalysis();
				// the analysis is shown under its node's name
				analysis.setName(pn.getName());
				_analysisPanel.setAnalysis(analysis);
				_logger.info("Analysis panel shows " + pn.getName() + ": " + analysis //$NON-NLS-1$ //$NON-NLS-2$
						+ ", tabs: " + ((CTabFolder)_analysisPanel.getChildren()[0]).getItemCount()); //$NON-NLS-1$
			}
			else
			{
				_analysisPanel.setAnalysis(null);
			}
		}
		catch (WarrantyException e)
		{
			_logger.error("Failed to read node " + node, e); //$NON-NLS-1$
		}
	}

	/**
	 * Opens the window and runs the event loop until it is closed.
	 */
	public void run()
	{
		_shell.open();
		Display display = _shell.getDisplay();
		while (!_shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
