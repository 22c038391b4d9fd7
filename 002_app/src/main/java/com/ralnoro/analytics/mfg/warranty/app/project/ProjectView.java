package com.ralnoro.analytics.mfg.warranty.app.project;

import com.ralnoro.analytics.mfg.warranty.app.util.AppUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The project view: the open project's tree of data and analysis nodes. It registers itself
 * with AppUtil under its id, where the commands find it.
 */
public class ProjectView extends Composite
{
	public static final String ID = "WrtyAnl.ProjectView"; //$NON-NLS-1$

	private final ProjectProxy _project;
	private final org.eclipse.swt.widgets.Tree _tree;

	public ProjectView(Composite parent, int style, ProjectProxy project) throws WarrantyException
	{
		super(parent, style);
		_project = project;
		setLayout(new FillLayout());
		_tree = new org.eclipse.swt.widgets.Tree(this, SWT.SINGLE | SWT.BORDER);
		refresh();
		AppUtil.registerView(ID, this);
	}

	/**
	 * Reads the project's tree again from the mid-tier.
	 */
	public void refresh() throws WarrantyException
	{
		_tree.removeAll();
		Tree tree = _project.getProjectTree();
		Object root = tree.getRoot();
		if (root != null)
		{
			TreeItem item = new TreeItem(_tree, SWT.NONE);
			fill(item, tree, root);
		}
	}

	private void fill(TreeItem item, Tree tree, Object node)
	{
		ProjectNodeDescriptor pnd = (ProjectNodeDescriptor)node;
		item.setData(pnd);
		item.setText(pnd.getStatus() == null ? pnd.getName() : pnd.getName() + " [" + pnd.getStatus() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0, n = tree.getChildCount(node); i < n; i++)
		{
			fill(new TreeItem(item, SWT.NONE), tree, tree.getChild(node, i));
		}
		item.setExpanded(true);
	}

	/**
	 * @return the open project
	 */
	public ProjectProxy getProject()
	{
		return _project;
	}

	/**
	 * @return the selected node, or null. UI thread only.
	 */
	public ProjectNodeDescriptor getSelectedNode()
	{
		TreeItem[] sel = _tree.getSelection();
		return sel.length == 0 ? null : (ProjectNodeDescriptor)sel[0].getData();
	}

	/**
	 * Selects the node with the same id as the given one, if the tree shows it.
	 */
	public void setSelectedNode(ProjectNodeDescriptor node)
	{
		TreeItem item = find(_tree.getItems(), node);
		if (item != null)
			_tree.setSelection(item);
	}

	private static TreeItem find(TreeItem[] items, ProjectNodeDescriptor node)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (node.getNodeId().equals(((ProjectNodeDescriptor)items[i].getData()).getNodeId()))
				return items[i];
			TreeItem item = find(items[i].getItems(), node);
			if (item != null)
				return item;
		}
		return null;
	}

	/**
	 * Listens to the tree's selection.
	 */
	public void addSelectionListener(SelectionListener listener)
	{
		_tree.addSelectionListener(listener);
	}
}
