/*
 * Shows the column metadata of one named table in a read-only table inside a modal detail dialog.
 * initializeContent fetches the metadata list, wraps it in SAPColumnDescTableModel and builds the
 * WsTable. The inherited show() runs it before the dialog appears, and layoutWidgets then puts
 * that table into the base class's main panel.
 */
package com.ralnoro.sap.shared.visual.dialogs;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.sap.shared.R3SDUtil;
import com.ralnoro.sap.shared.SAPWizardContext;
import com.ralnoro.sap.shared.dal.ITableDetailDataAccessLayer;
import com.ralnoro.sap.shared.descriptor.SAPColumnDescTableModel;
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
 * This TableMetadataDialog class is a dialog showing the metadata of a given
 * table.
 */
public class TableMetadataDialog extends AbstractDetailDialog {
	private ITableDetailDataAccessLayer m_dal;
	private WsTable m_table;
   	protected String m_tabName;

	public TableMetadataDialog(String table, WAWizardDialog parent, ITableDetailDataAccessLayer dal) {
		super(parent, "", true);

		setTitle(bundle.formatString("TableMetadataDialog.Title.fmt.txt", table));

		m_tabName     = table;
		m_dal	  = dal;

		// The help topic is set only when a parent wizard exists, and its SAPContext entry decides
		// between the R/3 and BW metadata topics. With a null parent, no help topic is set here.
		if (parent != null)
		{
			SAPWizardContext ctxt=(SAPWizardContext)parent.getWizardData("SAPContext");
			boolean isBW=ctxt.isBWWizard();
			if (!isBW)
			{	
            		setHelpTopic("r3_dia_displaymetadata");
			} 
	    		else
			{
        		    	setHelpTopic("bw_dia_displaymetadata");
	    		}
		}
	}
	
	protected void layoutWidgets() {
		// The main panel installed by the base constructor is configured before
		// super.layoutWidgets() runs.
		WAPanel panel = getMainPanel();
		panel.setPreferredSize(R3SDUtil.getRequestedSize(0.6, 0.5));
		panel.setLayout(new BorderLayout());
        panel.add(new JScrollPane(m_table),BorderLayout.CENTER);
		super.layoutWidgets();
	}

	protected void initializeContent() throws WsAppServerFailException, SQLException, MdException, RemoteException {
		List content = m_dal.getColumnMetadata(m_tabName);
		SAPColumnDescTableModel model = new SAPColumnDescTableModel(content);

		// The table-name column is hidden below because every row describes the single table
		// m_tabName.
		m_table = new WsTable(model);
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		m_table.setRowAutoResizeMode(6);
		m_table.setColumnAutoResizeMode(4);
		// hide the tabname column as we only have 1 table :-)
		m_table.hideColumn(model.getTableNameColumn());
	}
}
