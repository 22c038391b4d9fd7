package com.ralnoro.analytics.mfg.warranty.app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Helpers of the client's window: its views by id, its UI thread, its active shell and page.
 */
public final class AppUtil
{
	private static final Map _views = new HashMap();
	private static Page _activePage;

	private AppUtil()
	{
	}

	/**
	 * Makes a view findable by its id (the view's own constructor calls this).
	 */
	public static synchronized void registerView(String id, Object view)
	{
		_views.put(id, view);
	}

	/**
	 * @return the open view with the id, or null
	 */
	public static synchronized Object findView(String id)
	{
		return _views.get(id);
	}

	/**
	 * Runs the runnable on the UI thread and waits for it; on the UI thread it just runs.
	 */
	public static void runSyncSWT(Runnable runnable)
	{
		Display display = Display.getDefault();
		if (display.getThread() == Thread.currentThread())
			runnable.run();
		else
			display.syncExec(runnable);
	}

	/**
	 * The active shell; without a window manager no shell may count as active, so then the
	 * active page's shell, else the first open shell. UI thread only.
	 */
	public static Shell getActiveShell()
	{
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		if (shell == null && _activePage != null && !_activePage._sash.isDisposed())
			shell = _activePage._sash.getShell();
		if (shell == null && display.getShells().length > 0)
			shell = display.getShells()[0];
		return shell;
	}

	public static synchronized void setActivePage(Page page)
	{
		_activePage = page;
	}

	public static synchronized Page getActivePage()
	{
		return _activePage;
	}

	/**
	 * The client window's page: its parts side by side in a sash form. The active part is the
	 * one last clicked or focused; zooming a part lets it fill the window.
	 */
	public static class Page
	{
		private final SashForm _sash;
		private final List _parts = new ArrayList();
		private PartReference _activePart;

		public Page(SashForm sash)
		{
			_sash = sash;
			Listener activator = new Listener()
			{
				public void handleEvent(Event event)
				{
					PartReference part = findPart(event.widget);
					if (part != null)
						_activePart = part;
				}
			};
			final Display display = sash.getDisplay();
			display.addFilter(SWT.MouseDown, activator);
			display.addFilter(SWT.FocusIn, activator);
			sash.addListener(SWT.Dispose, new Listener()
			{
				public void handleEvent(Event event)
				{
					display.removeFilter(SWT.MouseDown, activator);
					display.removeFilter(SWT.FocusIn, activator);
				}
			});
		}

		/**
		 * Adds a part whose control is a child of the page's sash form.
		 */
		public IWorkbenchPartReference addPart(String id, String name, Control control)
		{
			PartReference ref = new PartReference(id, name, control);
			_parts.add(ref);
			return ref;
		}

		public IWorkbenchPartReference getActivePartReference()
		{
			return _activePart;
		}

		/**
		 * Zooms the part to fill the page, or restores the page if the part is zoomed.
		 */
		public void toggleZoom(IWorkbenchPartReference ref)
		{
			Control control = ((PartReference)ref)._control;
			_sash.setMaximizedControl(_sash.getMaximizedControl() == control ? null : control);
		}

		private PartReference findPart(Widget widget)
		{
			if (!(widget instanceof Control))
				return null;
			for (Control c = (Control)widget; c != null; c = c.getParent())
			{
				for (int i = 0; i < _parts.size(); i++)
				{
					PartReference part = (PartReference)_parts.get(i);
					if (part._control == c)
						return part;
				}
			}
			return null;
		}
	}

	/**
	 * Reference to a part of the page: its id, name and control. There is no workbench part
	 * object behind it.
	 */
	private static class PartReference implements IWorkbenchPartReference
	{
		private final String _id;
		private final String _name;
		private final Control _control;

		PartReference(String id, String name, Control control)
		{
			_id = id;
			_name = name;
			_control = control;
		}

		public IWorkbenchPart getPart(boolean restore)
		{
			return null;
		}

		public String getTitle()
		{
			return _name;
		}

		public Image getTitleImage()
		{
			return null;
		}

		public String getTitleToolTip()
		{
			return _name;
		}

		public String getId()
		{
			return _id;
		}

		public void addPropertyListener(IPropertyListener listener)
		{
		}

		public void removePropertyListener(IPropertyListener listener)
		{
		}

		public IWorkbenchPage getPage()
		{
			return null;
		}

		public String getPartName()
		{
			return _name;
		}

		public String getContentDescription()
		{
			return ""; //$NON-NLS-1$
		}

		public boolean isDirty()
		{
			return false;
		}

		public String getPartProperty(String key)
		{
			return null;
		}

		public void addPartPropertyListener(IPropertyChangeListener listener)
		{
		}

		public void removePartPropertyListener(IPropertyChangeListener listener)
		{
		}
	}
}
