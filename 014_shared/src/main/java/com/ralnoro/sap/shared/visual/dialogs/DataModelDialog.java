/*
 * Shows the data model of one InfoCube or ODS as a read-only tree inside a modal detail dialog.
 * The inherited show() first runs initializeContent, which fetches the model through the data
 * access layer and builds the JTree, and only then displays the dialog. layoutWidgets wraps that
 * tree in a scroll pane, so it depends on initializeContent having run first. If the fetch fails,
 * show() reports the error and the dialog is not displayed.
 */
package com.ralnoro.sap.shared.visual.dialogs;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.sap.shared.dal.IBWDetailDataAccessLayer;
import com.ralnoro.sap.shared.visual.datamodel.DataModelItemRenderer;
import com.ralnoro.sap.shared.visual.datamodel.ModelTreeBuilder;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The DataModelDialog displays the data model of an InfoCube or ODS. 
 */
public class DataModelDialog extends AbstractDetailDialog {
	private String	m_objName;
	private String	m_objDesc;
	private boolean	m_isInfoCube;
	private JTree	m_tree;
	private IBWDetailDataAccessLayer m_dal;

	/**
	 * The base constructor gets a null title, which is replaced here. When isInfoCube is true, the
	 * title comes from DataModelDialog.infocube.title.fmt.txt formatted with the object name; when
	 * it is false, the ods key is used instead.
	 */
	public DataModelDialog(String infoCubeOrODS, String desc, boolean isInfoCube, WAWizardDialog parent, IBWDetailDataAccessLayer dal) {
		super(parent, null, true);
		if (isInfoCube)
			setTitle(bundle.formatString("DataModelDialog.infocube.title.fmt.txt", infoCubeOrODS));
		else
			setTitle(bundle.formatString("DataModelDialog.ods.title.fmt.txt", infoCubeOrODS));
		setHelpTopic("bw_dia_displaydatamodel");

		m_objName	 = infoCubeOrODS;
		m_objDesc	 = desc;
		m_isInfoCube = isInfoCube;
		m_dal 		 = dal;
	}

	protected void layoutWidgets() {
		super.layoutWidgets();

		JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(m_tree);

        // A fresh panel replaces the one the base constructor installed, after
        // super.layoutWidgets() has run. The scroll pane, added without a constraint, fills the
        // BorderLayout centre at a preferred size of 600 by 400.
        WAPanel mainPanel = new WAPanel();
        setMainPanel(mainPanel);
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(scrollPane);
		mainPanel.setPreferredSize(new Dimension(600,400));
	}

	protected void initializeContent() throws WsAppServerFailException, WsAppServerCodeException, SQLException, MdException, RemoteException {
		ModelTreeBuilder builder = new ModelTreeBuilder();
        // The fetched model, the name and the description go to ModelTreeBuilder, which returns
        // the root node for the tree model.
        TreeNode root = builder.buildTree(m_dal.getDataModel(m_objName, m_isInfoCube, false),
        												m_objName,
        												m_objDesc);
        DefaultTreeModel model = new DefaultTreeModel(root);
        m_tree = new JTree(model);
        m_tree.setShowsRootHandles(false);
        m_tree.setCellRenderer(new DataModelItemRenderer());
        m_tree.setEditable(false);
        // The tree opens with the root selected.
        m_tree.setSelectionPath(new TreePath(root));
	}

}
