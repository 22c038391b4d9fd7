package com.ralnoro.sap.shared.visual.dialogs;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.sap.shared.R3SDUtil;
import com.ralnoro.sap.shared.dal.IBWDetailDataAccessLayer;
import com.ralnoro.sap.shared.visual.swing.GenericMenuItem;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;
import com.ralnoro.workspace.WsTable;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/** 
 * This InfoCubeTablesDialog class is a dialog showing the tables in an InfoCube.
 */
public class InfoCubeTablesDialog extends AbstractDetailDialog {
	protected String 	m_infoCube;
	protected WsTable	m_table;
	private IBWDetailDataAccessLayer m_dal;
	
	public InfoCubeTablesDialog(String infoCube, WAWizardDialog parent, IBWDetailDataAccessLayer dal) {
		super(parent, null, true);
		setTitle(bundle.formatString("InfoCubeTablesDialog.title.fmt.txt", infoCube));
		m_infoCube = infoCube;
		m_dal = dal;
        setHelpTopic("bw_dia_displaytables");    
	}	
	
	
	/**
	 * Layout the widgets of the dialog.
	 */
	protected void layoutWidgets() {
		WAPanel panel = getMainPanel();
		// Unlike DataModelDialog, this fills the panel created in the base constructor and calls
		// the base layout afterwards.
		panel.setPreferredSize(R3SDUtil.getRequestedSize(0.5, 0.33));
		panel.setLayout(new BorderLayout());
		// Columns do not auto-resize (see initializeContent), so they can be wider than the
		// viewport. That is why the horizontal scrollbar is always shown.
		JScrollPane scrollPane = new JScrollPane(m_table,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		panel.add(scrollPane,BorderLayout.CENTER);
		super.layoutWidgets();
	}

	/**
	 * Initialize content of dialog. Builds a table from fetched data and add a
	 * popup menu.
	 */		
	protected void initializeContent() throws WsAppServerFailException, WsAppServerCodeException, SQLException, MdException, RemoteException {
		// fill the table model with data
		Object[] content = m_dal.getListOfTables(m_infoCube,true);
		// content[0] holds the column names and content[1] the row list. Swapping them fails the
		// casts.
		TableModelImpl model = new TableModelImpl((List)content[1],
												  (String[]     )content[0]);
		// prepare WsTable
		m_table = new WsTable(model);
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		m_table.setRowAutoResizeMode(6);
		m_table.setColumnAutoResizeMode(4);
		m_table.setRowSelectionAllowed(true);

		// table has a popup with options as MetadataProperties or DisplayData
		m_table.setTablePopupMenuEnabled(false);
		m_table.addMouseListener(new PopupHandler(createPopupMenu()));
	}
	
	/*
	 * Create the WsTable's popup menu.
	 */
	private JPopupMenu createPopupMenu() {
		JPopupMenu rc = new JPopupMenu();
		// The action string names the public method displayProperty() below. Keep the two in step.
		GenericMenuItem displayProperty = 
		  new GenericMenuItem(bundle.getString("InfoCubeTablesDialog.DisplayProperty.txt"),"displayProperty",this); 
		displayProperty.setToolTipText(bundle.getString("InfoCubeTablesDialog.DisplayProperty.Tooltip.txt"));
		rc.add(displayProperty);
		GenericMenuItem displayData = 
		  new GenericMenuItem(bundle.getString("InfoCubeTablesDialog.DisplayData.txt"),"displayData",this); 
		displayData.setToolTipText(bundle.getString("InfoCubeTablesDialog.DisplayData.Tooltip.txt"));
		rc.add(displayData);
		return rc;	
	}

	/*
	 * Shows the metadata of the table in the selected row.
	 */
	public void displayProperty() {
		int row = m_table.getSelectedRow();
		// Without a selected row there is no table name to open, so nothing happens.
		if (row < 0)
			return;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Column 0 of the row holds the table name. This dialog's parent is cast to WAWizardDialog
		// to own the child dialog.
		TableMetadataDialog pdlg = new TableMetadataDialog((String)m_table.getValueAt(row,0), (WAWizardDialog)getParent(),m_dal);
		// The child is modal, so show() returns only after it closes. It is disposed right away.
		pdlg.show();
		pdlg.dispose();
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}	

	/*
	 * Shows the data contents of the table in the selected row.
	 */
	public void displayData() {
		int row = m_table.getSelectedRow();
		if (row < 0)
			return;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// At most 100 rows are requested for the content view.
		TabledataDialog pdlg = new TabledataDialog((String)m_table.getValueAt(row,0), (WAWizardDialog)getParent(), 100,m_dal);
		pdlg.show();
		pdlg.dispose();
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}	

	
    /*
     * The PopupHandler is responsible to display a JTable's Popup menu.
     */
    protected static class PopupHandler extends MouseAdapter {
    	JPopupMenu m_popup;
    	public PopupHandler(JPopupMenu popup) {
    		m_popup = popup;
    	}
    	
        /**
         * Depending on the platform, the popup trigger comes on either press or release, so both
         * are handled.
         */
        public void mousePressed(MouseEvent e) {
            showPopupMenu(e);
        }

        public void mouseReleased(MouseEvent e) {
            showPopupMenu(e);
        }

        /*
         * This method will display the JPopupMenu on a popup trigger.
         * The current implementation can change the current selection by
         * right-clicking outside the current selection.
		 */
        public void showPopupMenu(MouseEvent e) {
            if (e.isPopupTrigger() && e.getSource() instanceof JTable) {
                JTable tab = (JTable)e.getSource();
                int row = tab.rowAtPoint(e.getPoint());
                // rowAtPoint gives -1 for a click below the last row. No menu is shown then.
                if (row >= 0)
                {
                	/* 
                	 * The MouseEvent occurred on a row.
                	 * Make sure the row is selected
                	 */
                    tab.setRowSelectionInterval(row, row); 
                    m_popup.show(e.getComponent(),e.getX(),e.getY());
                }                
            }
        }
    }
}
