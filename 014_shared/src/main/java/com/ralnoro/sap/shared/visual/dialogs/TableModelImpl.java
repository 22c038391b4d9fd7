/*
 * A read-only table model over a list of rows fetched in advance, with one string column per given
 * name. The store methods are empty because the data arrives through the constructor.
 */
package com.ralnoro.sap.shared.visual.dialogs;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.WsAbstractTableColumn;
import com.ralnoro.workspace.WsAbstractTableModel;
import com.ralnoro.workspace.WsStringTableColumn;

import java.rmi.RemoteException;
import java.util.List;

class TableModelImpl extends WsAbstractTableModel 
{
		public TableModelImpl(List data, String colNames[])
		{
			m_lData = data;
			m_aColumns = new WsAbstractTableColumn[colNames.length];
			// Column i is built from colNames[i], so colNames.length fixes the column count. Each
			// column is also marked non-editable.
			for (int i = colNames.length - 1; i >= 0; i--)
			{
				m_aColumns[i] = new WsStringTableColumn(i, colNames[i], 100);
				m_aColumns[i].setEditable(false);
			}
			
		}
		
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
		
		public void populateStore() throws MdException, RemoteException
		{
		}
	
		public void moveDataToModel() throws MdException, RemoteException
		{
		}
	
		public void moveDataToStore() throws MdException, RemoteException
		{
		}
		
	}
