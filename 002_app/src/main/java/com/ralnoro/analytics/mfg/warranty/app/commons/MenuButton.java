package com.ralnoro.analytics.mfg.warranty.app.commons;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A flat drop-down button that pops up the menu of a MenuManager below itself.
 */
public class MenuButton extends Composite
{
	private final ToolItem _item;
	private MenuManager _menuMgr;

	public MenuButton(Composite parent, int style)
	{
		super(parent, style);
		setLayout(new FillLayout());
		final ToolBar toolBar = new ToolBar(this, SWT.FLAT);
		_item = new ToolItem(toolBar, SWT.DROP_DOWN);
		_item.setText("\u25BE"); //$NON-NLS-1$
		_item.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (_menuMgr == null)
					return;
				// The menu is built from the manager each time, so it shows the manager's current items.
				Menu menu = _menuMgr.createContextMenu(toolBar);
				Rectangle bounds = _item.getBounds();
				Point pt = toolBar.toDisplay(bounds.x, bounds.y + bounds.height);
				menu.setLocation(pt);
				menu.setVisible(true);
			}
		});
	}

	/**
	 * Sets the manager whose items the button's menu shows.
	 */
	public void setMenuManager(MenuManager menuMgr)
	{
		_menuMgr = menuMgr;
	}
}
