/*
 * Lists the InfoObjects of one InfoCube or ODS in a read-only table inside a modal detail dialog.
 * The inherited show() calls initializeContent to fetch the rows and build the WsTable before the
 * dialog is displayed. layoutWidgets then places that table in a scroll pane, so the table must
 * exist before layout runs. Fetch errors are reported by show() instead of opening the dialog.
 */
package com.ralnoro.sap.shared.visual.dialogs;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.sap.shared.dal.IBWDetailDataAccessLayer;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;
import com.ralnoro.workspace.WsTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class InfoObjectsDialog extends AbstractDetailDialog {
	private String	m_objName;
	private boolean	m_isInfoCube;
	private WsTable	m_table;
	private IBWDetailDataAccessLayer m_dal;

	/**
	 * isInfoCube chooses between the infocube and the ods title key, and either one is formatted
	 * with the object name.
	 */
	public InfoObjectsDialog(String infoCubeOrODS, boolean isInfoCube, WAWizardDialog parent, IBWDetailDataAccessLayer dal) {
		super(parent, null, true);
		if (isInfoCube)
			setTitle(bundle.formatString("InfoObjectsDialog.infocube.title.fmt.txt", infoCubeOrODS));
		else
			setTitle(bundle.formatString("InfoObjectsDialog.ods.title.fmt.txt", infoCubeOrODS));
		m_objName	 = infoCubeOrODS;
		m_isInfoCube = isInfoCube;
		m_dal        = dal;
        setHelpTopic("bw_dia_displayinfoobjects");    
	}

	protected void layoutWidgets() {
		super.layoutWidgets();

		JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(m_table);
        // The new panel replaces the main panel after the base layout has run. The scroll pane
        // fills its BorderLayout centre at a preferred size of 600 by 400.
        WAPanel mainPanel = new WAPanel();
        setMainPanel(mainPanel);
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(scrollPane);
		mainPanel.setPreferredSize(new Dimension(600,400));
	}

	/**
	 * Initialize content of dialog. Builds a table from fetched data.
	 */		
	protected void initializeContent() throws WsAppServerFailException, WsAppServerCodeException, SQLException, MdException, RemoteException {
		// fill the table model with data
		Object content[] = m_dal.getListOfInfoObjects(m_objName, m_isInfoCube);
		// The data access layer returns a two-element array: index 0 holds the column names and
		// index 1 holds the row list, matching the argument order of TableModelImpl's constructor.
		TableModelImpl model =  new TableModelImpl((List)content[1],
												   (String[]     )content[0]);
		m_table = new WsTable(model);
		// Columns keep their widths and can exceed the viewport.
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		m_table.setRowAutoResizeMode(6);
		m_table.setColumnAutoResizeMode(4);
	}
	

}
