package com.ralnoro.analytics.mfg.warranty.app.analysis;

import com.ralnoro.analytics.mfg.warranty.app.commons.MenuButton;
import com.ralnoro.analytics.mfg.warranty.app.util.AppUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisView;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Tab folder with one tab per analysis view. Each tab's control is a FillLayout wrapper Composite
 * whose first child is the results panel, and getResultsPanel relies on that.
 */
public class AnalysisPanel extends Composite
{
	private CTabFolder _tabFolder;
	private Composite _topRightPanel;
	private int _panelStyle;
	private boolean _analysisAccessible = true;
	private boolean _dataFilterAccessible = true;

	/**
	 * Constructor.
	 */
	public AnalysisPanel(Composite parent, int style)
	{
		// A panel style of 2 has bit 0 clear (2 & 1 = 0), so this panel counts as docked and gets
		// the maximize button.
		this(parent, style, 2);
	}

	/**
	 * Constructor.
	 */
	public AnalysisPanel(Composite parent, int style, int panelStyle)
	{
		super(parent, style);
		_panelStyle = panelStyle;
		init();
	}

	/**
	 * setAnalysis
	 * 
	 * @param analysis Analysis
	 */
	public void setAnalysis(Analysis analysis)
	{
		// Replaces every existing tab. With a null analysis the folder is left empty and no
		// toolbar is rebuilt.
		removeAllTabs();
		_analysisAccessible = true;
		_dataFilterAccessible = true;
		ArrayList resultPanels = new ArrayList();

		if (analysis != null)
		{
			AnalysisResult result = analysis.getResult();

			if (result != null && !result.getViews().isEmpty())
			{
				Iterator iter = result.getViews().iterator();

				while (iter.hasNext())
				{
					AnalysisView view = (AnalysisView)iter.next();
					Composite panel = new Composite(_tabFolder, SWT.NONE);

					FillLayout layout = new FillLayout();
					layout.marginHeight = 2;
					layout.marginWidth = 2;
					panel.setLayout(layout);

					AnalysisResultsPanelFactory.createPanel(panel, analysis, view, _panelStyle);
					// The factory is expected to add the results panel as the wrapper's first
					// child.
					AnalysisResultsPanel resultPanel = (AnalysisResultsPanel)panel.getChildren()[0];

					// Access flags are combined across all views: once any view denies access, the
					// flag stays false. A restricted panel always clears analysis access.
					if (resultPanel instanceof AnalysisDetailResultsPanel)
					{
						if (_analysisAccessible)
							_analysisAccessible = ((AnalysisDetailResultsPanel)resultPanel).isAnalysisAccessible();

						if (_dataFilterAccessible)
							_dataFilterAccessible = ((AnalysisDetailResultsPanel)resultPanel).isDataFilterAccessible();
					}
					else if (resultPanel instanceof AccessRestrictedResultsPanel)
						_analysisAccessible = false;

					resultPanels.add(resultPanel);
					CTabItem tabItem = new CTabItem(_tabFolder, SWT.NONE);
					tabItem.setText(view.getName());
					tabItem.setControl(panel);
				}
			}
			// If the result object is null or there are no views then just show the details panel.
			else
			{
				Composite panel = new Composite(_tabFolder, SWT.NONE);

				FillLayout layout = new FillLayout();
				layout.marginHeight = 2;
				layout.marginWidth = 2;
				panel.setLayout(layout);

				AnalysisResultsPanel resultsPanel = new AnalysisDetailResultsPanel(panel, SWT.NONE, _panelStyle, analysis);
				resultsPanel.setViewData(null);

				CTabItem tabItem = new CTabItem(_tabFolder, SWT.NONE);
				tabItem.setText(RB.getStringResource("AnalysisPanel.detailsTab.txt")); //$NON-NLS-1$
				tabItem.setControl(panel);
			}
		}

		// The restriction is pushed only after all views are scanned, because
		// _dataFilterAccessible is final only then. The details-only tab is not in resultPanels.
		_tabFolder.layout(true, true);

		Iterator itr = resultPanels.iterator();
		while (itr.hasNext())
		{
			AnalysisResultsPanel resultPanel = (AnalysisResultsPanel)itr.next();
			// Tell panel whether the data filter can be accessed.
			resultPanel.setHasDataAccessRestrictions(!_dataFilterAccessible);
		}

		resultPanels.clear();

		if (_tabFolder.getItemCount() > 0)
		{
			_tabFolder.setSelection(0);
			updateToolBar();
		}
	}

	/**
	 * setView
	 * 
	 * @param view AnalysisView
	 */
	public void setView(AnalysisView view)
	{
		Composite panel = new Composite(_tabFolder, SWT.NONE);
		FillLayout layout = new FillLayout();
		layout.marginHeight = 2;
		layout.marginWidth = 2;
		panel.setLayout(layout);

		AnalysisResultsPanelFactory.createPanel(panel, null, view, _panelStyle);

		CTabItem tabItem = new CTabItem(_tabFolder, SWT.NONE);
		tabItem.setText(view.getName());
		tabItem.setControl(panel);

		_tabFolder.layout(true, true);

		if (_tabFolder.getItemCount() > 0)
		{
			_tabFolder.setSelection(0);
			updateToolBar();
		}
	}

	/**
	 * Is analysis accessible boolean.
	 * 
	 * @return the boolean
	 */
	public boolean isAnalysisAccessible()
	{
		return _analysisAccessible;
	}

	/**
	 * Is data filter accessible boolean.
	 * 
	 * @return the boolean
	 */
	public boolean isDataFilterAccessible()
	{
		return _dataFilterAccessible;
	}

	/**
	 * init
	 */
	private void init()
	{
		setLayout(new FillLayout());
		_tabFolder = new CTabFolder(this, SWT.TOP | SWT.FLAT);

		// Can only maximize if the analysis panel is docked inside
		// the application window, not when it is detached into its own window.
		_tabFolder.setMaximizeVisible(!isInDetachedWindow());
		// The tab height is sized to fit the toolbar that updateToolBar places in the top-right
		// slot.
		_tabFolder.setTabHeight(computeTabHeight());

		_tabFolder.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				updateToolBar();
				// Rebuilds the toolbar for the newly selected tab, then passes focus into that
				// tab's panel.
				setFocus();
			}
		});

		// Maximize and restore zoom the active workbench part. They are wired only when docked,
		// matching setMaximizeVisible above.
		if (!isInDetachedWindow())
		{
			// Allow the tab folder to take up the entire workbench window.
			_tabFolder.addCTabFolder2Listener(new CTabFolder2Adapter()
			{
				public void maximize(CTabFolderEvent event)
				{
					IWorkbenchPartReference ref = AppUtil.getActivePage().getActivePartReference();
					// The folder's maximized state changes only if a part was actually zoomed, so
					// the two stay in step.
					if (ref != null)
					{
						AppUtil.getActivePage().toggleZoom(ref);
						_tabFolder.setMaximized(true);
					}
				}

				public void restore(CTabFolderEvent event)
				{
					IWorkbenchPartReference ref = AppUtil.getActivePage().getActivePartReference();
					if (ref != null)
					{
						AppUtil.getActivePage().toggleZoom(ref);
						_tabFolder.setMaximized(false);
					}
				}
			});
		}
	}

	/**
	 * computeTabHeight
	 * 
	 */
	protected int computeTabHeight()
	{
		// The GC and ToolBar are temporary measuring objects and are disposed before returning,
		// since GC holds a native resource.
		GC gc = new GC(_tabFolder);
		ToolBar tb = new ToolBar(_tabFolder, SWT.FLAT);

		// Provide a "cushion" so the hor. scroll bar is not drawn too far up in the tab folder
		int tabHeight = Math.max(tb.computeSize(-1, -1).y + 1, gc.getFontMetrics().getHeight());

		gc.dispose();
		tb.dispose();

		return (tabHeight);
	}

	/**
	 * removeAllTabs
	 */
	private void removeAllTabs()
	{
		CTabItem[] tabs = _tabFolder.getItems();

		for (int i = 0; i < tabs.length; i++)
		{
			// The item's control is disposed separately, before its item.
			tabs[i].getControl().dispose();
			tabs[i].dispose();
		}
	}

	/**
	 * updateToolBar
	 */
	private void updateToolBar()
	{
		// The previous top-right composite is disposed so rebuilt toolbars don't pile up. If
		// nothing is selected, an empty composite still replaces it.
		if (_topRightPanel != null)
			_topRightPanel.dispose();
		
		_topRightPanel = new Composite(_tabFolder, SWT.NONE);

		// Layout because both a tool bar and a menu button may go on it.
		RowLayout layout = new RowLayout();
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.spacing = 6;

		_topRightPanel.setLayout(layout);

		int selTab = _tabFolder.getSelectionIndex();

		if (selTab >= 0)
		{
			AnalysisResultsPanel panel = getResultsPanel(selTab);

			ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
			panel.fillToolBar(toolBar);

			// A toolbar or menu button is created only when the selected panel contributed items.
			if (!toolBar.isEmpty())
				toolBar.createControl(_topRightPanel);

			MenuManager menuMgr = new MenuManager();
			panel.fillMenu(menuMgr);

			if (!menuMgr.isEmpty())
			{
				MenuButton menuBtn = new MenuButton(_topRightPanel, SWT.NONE);
				menuBtn.setMenuManager(menuMgr);
			}
		}

		_tabFolder.setTopRight(_topRightPanel);
	}

	/**
	 * getResultsPanel
	 * 
	 * @param index int
	 * @return AnalysisResultsPanel
	 */ 
	private AnalysisResultsPanel getResultsPanel(int index)
	{
		CTabItem tab = _tabFolder.getItem(index);
		Composite panel = (Composite)tab.getControl();

		// First element of composite is the results panel.
		return (AnalysisResultsPanel)panel.getChildren()[0];
	}

	/** 
	 * Is this Analysis panel hosted within a detached window?
	 * 
	 * @return true if it is. Otherwise, false.
	 */
	private boolean isInDetachedWindow()
	{
		// Lowest bit represents whether or not we are in detached window
		return ((1 & _panelStyle) == 1);
	}

	/**
	 * _tabFolder is null until init() runs. Returns false if there is no folder or no selected
	 * tab.
	 */
	@Override
	public boolean setFocus()
	{
		// Pass focus to the selected tab's panel.
		boolean result = false;
		if (_tabFolder != null)
		{
			int selTabIndex = _tabFolder.getSelectionIndex();
			if (selTabIndex >= 0)
			{
				AnalysisResultsPanel panel = getResultsPanel(selTabIndex);
				result = panel.setFocus();
			}
		}

		return result;
	}
}
