package com.ralnoro.analytics.mfg.warranty.app;

import com.ralnoro.analytics.mfg.warranty.app.analysis.AnalysisPanel;
import com.ralnoro.analytics.mfg.warranty.app.command.EditAnalysisNodeCommand;
import com.ralnoro.analytics.mfg.warranty.app.project.ProjectView;
import com.ralnoro.analytics.mfg.warranty.app.project.RB;
import com.ralnoro.analytics.mfg.warranty.app.util.AppUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectProxy;

import java.text.MessageFormat;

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
 * and the analysis panel of the selected analysis node.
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

		EditAnalysisNodeCommand edit = new EditAnalysisNodeCommand();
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

	public ProjectView getProjectView()
	{
		return _projectView;
	}

	public AnalysisPanel getAnalysisPanel()
	{
		return _analysisPanel;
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
				_analysisPanel.setAnalysis(((AnalysisNode)pn).getAnalysis());
				_logger.info("Analysis panel shows " + node.getName() + ": " + ((AnalysisNode)pn).getAnalysis() //$NON-NLS-1$ //$NON-NLS-2$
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
