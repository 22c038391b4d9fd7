/* Stand-in for the workspace framework's WsMetadataUtil: metadata helpers: the default folder, a folder chooser, the "modified by" stamp (see README, "Stand-ins"). */
package com.ralnoro.workspace.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.ServiceException;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Metadata helpers of the workspace.
 */
public class WsMetadataUtil
{
	private static final WAdminResource s_bundle = new WAdminResource(WsMetadataUtil.class);

	private WsMetadataUtil()
	{
	}

	/** @return the top-level folders (Trees without a parent) of every repository. */
	private static List<Tree> getRootFolders(MdObjectStore store) throws MdException, RemoteException
	{
		List<Tree> roots = new ArrayList<Tree>();
		MdOMIUtil omi = Workspace.getMdFactory().getOMIUtil();
		for (CMetadata repos : omi.getRepositories())
		{
			for (CMetadata o : omi.getMetadataObjectsSubset(store, repos.getFQID(), "Tree", 0, null))
			{
				if (((Tree)o).getParentTree() == null)
					roots.add((Tree)o);
			}
		}
		return roots;
	}

	/**
	 * @return the folder new objects go in by default: the top-level folder "Shared Data", else the
	 * first top-level folder, or null when there is none.
	 */
	public static Tree getDefaultFolder(MdObjectStore store) throws MdException, ServiceException, RemoteException
	{
		List<Tree> roots = getRootFolders(store);
		for (Tree t : roots)
			if ("Shared Data".equals(t.getName()))
				return t;
		return roots.isEmpty() ? null : roots.get(0);
	}

	/**
	 * Shows the folders in a tree and lets the user pick one.
	 * @param initialLocation the path URL of the folder to start on (its folder is selected if shown), or null
	 * @param bAllowNew kept for the caller; folders are not made here
	 * @return the chosen folder, or null when cancelled.
	 */
	public static Root promptForFolder(String initialLocation, boolean bAllowNew)
	{
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(s_bundle.getString("WsMetadataUtil.Folders.txt"));
		TreePath initial = null;
		try
		{
			for (Tree t : getRootFolders(null))
			{
				TreePath p = addFolder(top, t, initialLocation, new TreePath(top));
				initial = initial == null ? p : initial;
			}
		}
		catch (MdException e)
		{
			MessageUtil.displayMetadataExceptionMessage(e, "Reading");
			return null;
		}
		catch (RemoteException e)
		{
			Workspace.handleRemoteException(e);
			return null;
		}
		JTree tree = new JTree(top);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		if (initial != null)
		{
			tree.setSelectionPath(initial);
			tree.scrollPathToVisible(initial);
		}
		JScrollPane pane = new JScrollPane(tree);
		pane.setPreferredSize(new java.awt.Dimension(320, 360));
		while (JOptionPane.showConfirmDialog(Workspace.getWorkspace(), pane, s_bundle.getString("WsMetadataUtil.SelectFolder.title.txt"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			TreePath sel = tree.getSelectionPath();
			Object o = sel == null ? null : ((DefaultMutableTreeNode)sel.getLastPathComponent()).getUserObject();
			if (o instanceof FolderNode)
				return ((FolderNode)o).m_tree;
		}
		return null;
	}

	/** Adds the folder and its subfolders; returns the path of the node whose path URL ends in the location, if any. */
	private static TreePath addFolder(DefaultMutableTreeNode parent, Tree t, String location, TreePath parentPath) throws MdException, RemoteException
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FolderNode(t));
		parent.add(node);
		TreePath path = parentPath.pathByAddingChild(node);
		TreePath found = null;
		if (location != null)
		{
			String p = Workspace.getMdFactory().getOMIUtil().getObjectPath(null, t, true);
			if (p != null && location.endsWith(p))
				found = path;
		}
		for (Object sub : t.getSubTrees())
		{
			TreePath f = addFolder(node, (Tree)sub, location, path);
			found = found == null ? f : found;
		}
		return found;
	}

	/** Stamps the object with the name of the user who changed it (attribute ModifiedBy). */
	public static void updateModifiedByFor(CMetadata object) throws RemoteException
	{
		object.attribute("ModifiedBy", System.getProperty("workspace.user", System.getProperty("user.name")));
	}

	private static class FolderNode
	{
		final Tree m_tree;
		private final String m_name;

		FolderNode(Tree tree) throws MdException, RemoteException
		{
			m_tree = tree;
			m_name = tree.getName();
		}

		public String toString()
		{
			return m_name;
		}
	}
}
