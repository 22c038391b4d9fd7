/*
 * Shows the contents of one named table in a read-only table inside a modal detail dialog.
 * initializeContent asks the data access layer for the content, passing m_obs through unchanged,
 * and builds a WsTable over it. The inherited show() calls it before displaying the dialog, and
 * layoutWidgets then wraps the table in a scroll pane.
 */
package com.ralnoro.sap.shared.visual.dialogs;

import com.ralnoro.sap.shared.R3SDUtil;
import com.ralnoro.sap.shared.SAPWizardContext;
import com.ralnoro.sap.shared.dal.ITableDetailDataAccessLayer;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WsAppServerFailException;
import com.ralnoro.workspace.WsTable;

import java.awt.BorderLayout;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/** 
 * This TabledataDialog class is a dialog showing the contents of a table.
 */
public class TabledataDialog extends AbstractDetailDialog {
	protected WsTable m_table;
	protected String	m_tabName;
	protected int 		m_obs;
	private ITableDetailDataAccessLayer m_dal;
	
	public TabledataDialog(String table, WAWizardDialog parent, int obs, ITableDetailDataAccessLayer dal) {
		super(parent, null, true);
		setTitle(bundle.formatString("TabledataDialog.title.fmt.txt", table));
		m_tabName   = table;
		m_obs       = obs;
		m_dal       = dal;
		// When a parent wizard exists, its SAPContext entry chooses the BW or R/3 contents help
		// topic. A null parent leaves the help topic unset.
		if (parent != null)
		{
			SAPWizardContext ctxt=(SAPWizardContext)parent.getWizardData("SAPContext");
			boolean isBW=ctxt.isBWWizard();		

			if (!isBW)
			{	
				setHelpTopic("r3_dia_displaycontents");
			} 
	    		else
			{
				setHelpTopic("bw_dia_displaycontents");
			}
	
		}
	}	
	
	
	/**
	 * Layout the widgets of the dialog.
	 */
	protected void layoutWidgets() {
		WAPanel panel = getMainPanel();
		panel.setPreferredSize(R3SDUtil.getRequestedSize(0.6, 0.5));
		panel.setLayout(new BorderLayout());
		
		// Auto-resize is off, so columns keep their widths. The horizontal scrollbar is therefore
		// always shown, while the vertical one appears only when the rows overflow.
		JScrollPane scrollPane = new JScrollPane(m_table,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		panel.add(scrollPane,BorderLayout.CENTER);
		super.layoutWidgets();
	}

	/**
	 * Initialize content of dialog. Builds a table with data from the data
	 * access layer.
	 */		
	protected void initializeContent() throws WsAppServerFailException, SQLException, RemoteException {
		// fill the table model with data
		Object[] content = m_dal.getTableContent(m_tabName,m_obs);
		// content[0] is the column-name array and content[1] is the row list, which is the order
		// TableModelImpl's constructor expects.
		TableModelImpl model = new TableModelImpl((List)content[1],
												  (String[]     )content[0]);
		// prepare WsTable
		m_table = new WsTable(model);
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		m_table.setRowAutoResizeMode(6);
		m_table.setColumnAutoResizeMode(4);
		
	}
}
