/*
 * Read-only table model that shows column descriptors, one row per descriptor in twelve fixed
 * columns. Each constructor first builds the column definitions and an empty row list. It then
 * turns each descriptor into a row list whose cell order matches the column order built in
 * initTableColumns, and the column index getters rely on that same order. The store methods are
 * empty because nothing is written back.
 */
package com.ralnoro.sap.shared.descriptor;

import com.ralnoro.sap.shared.util.resource.IPropertyBundle;
import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;
import com.ralnoro.sap.shared.visual.swing.BooleanRenderer;
import com.ralnoro.workspace.WsAbstractTableColumn;
import com.ralnoro.workspace.WsAbstractTableModel;
import com.ralnoro.workspace.WsBooleanTableColumn;
import com.ralnoro.workspace.WsStringTableColumn;

import java.util.ArrayList;
import java.util.List;

public class SAPColumnDescTableModel extends WsAbstractTableModel {

	/**
	 * This field initializer runs after super() and before the constructor body, so the bundle
	 * exists when initTableColumns looks up the header titles.
	 */
	IPropertyBundle bundle = 
		PropertyBundleFactory.getPropertyBundle(SAPColumnDescTableModel.class);
	
	public SAPColumnDescTableModel() {
		super();
		initTableColumns();
		// Created after the columns and before any rows; the other constructors depend on this
		// through their this() call.
		m_lData = new ArrayList();
	}
	
	public SAPColumnDescTableModel(SAPColumnDescriptor[] content) {
		this();
		for (int i = 0; i < content.length; i++) {
			addRowData(content[i]);
		}
	}
	
	/**
	 * Every element must be a SAPColumnDescriptor; any other type throws ClassCastException at the
	 * cast.
	 */
	public SAPColumnDescTableModel(List content) {
		this();
		int cnt = content.size();
		for (int i = 0; i < cnt; i++) {
			addRowData((SAPColumnDescriptor)content.get(i));
		}
	}

	/**
	 * Returns the column number which contains table name
	 */
	public int getTableNameColumn(){
		return 0;
	}

	/**
	 * Returns the column number which contains field names
	 */
	public int getFieldNameColumn(){
		return 1;
	}
	
	/**
	 * Returns the column number which contains the primary key flag
	 */
	public int getPkFlagColumn(){
		return 2;
	}

	/**
	 * The cell order here must match initTableColumns: table name, field name, key flag, then
	 * description through roll name. The flag is boxed as a Boolean for the boolean column.
	 */
	private void addRowData(SAPColumnDescriptor desc){
		List row = new ArrayList();
		row.add(desc.getTableName());
		row.add(desc.getFieldName());
		row.add(Boolean.valueOf(desc.isPKField()));
		row.add(desc.getDescription());
		row.add(desc.getDataType());
		row.add(desc.getInternalType());
		row.add(desc.getDecimals());
		row.add(desc.getDBLength());
		row.add(desc.getLength());
		row.add(desc.getPosition());
		row.add(desc.getAdminFlag());
		row.add(desc.getRollName());
		m_lData.add(row);
	}
	
	private void initTableColumns() {
		m_aColumns = new WsAbstractTableColumn[12];
		// Starting at -1 lets each ++i yield the next slot. The array index is evaluated before
		// the constructor call, so the column in slot 0 also receives 0 as its index, and so on up
		// to 11.
		int i=-1;
		m_aColumns[++i] = new WsStringTableColumn(i,
				bundle.getString("SAPColumnDescriptor.tablename.header.title"),
				100);
		m_aColumns[++i] = new WsStringTableColumn(i,
				bundle.getString("SAPColumnDescriptor.fieldname.header.title"),
				100);
		m_aColumns[++i] = new WsBooleanTableColumn(i,
				bundle.getString("SAPColumnDescriptor.pkflag.header.title"),
				100, false, true);
		// i is still 2 here, so the renderer goes on the primary key column.
		m_aColumns[i].setCellRenderer(new BooleanRenderer());
		m_aColumns[++i] = new WsStringTableColumn(i,
				bundle.getString("SAPColumnDescriptor.desc.header.title"),
				100);
		m_aColumns[++i] = new WsStringTableColumn(i,
				bundle.getString("SAPColumnDescriptor.datatype.header.title"),
				100);
		m_aColumns[++i] = new WsStringTableColumn(i,
				bundle.getString("SAPColumnDescriptor.internaltype.header.title"),
				100);
		m_aColumns[++i] = new WsStringTableColumn(i,
				bundle.getString("SAPColumnDescriptor.decimals.header.title"),
				100);
		m_aColumns[++i] = new WsStringTableColumn(i,
				bundle.getString("SAPColumnDescriptor.dblength.header.title"),
				100);
		m_aColumns[++i] = new WsStringTableColumn(i,
				bundle.getString("SAPColumnDescriptor.length.header.title"),
				100);
		m_aColumns[++i] = new WsStringTableColumn(i,
				bundle.getString("SAPColumnDescriptor.offset.header.title"),
				100);
		m_aColumns[++i] = new WsStringTableColumn(i,
				bundle.getString("SAPColumnDescriptor.adminflag.header.title"),
				100);
		m_aColumns[++i] = new WsStringTableColumn(i,
				bundle.getString("SAPColumnDescriptor.rollname.header.title"),
				100);

		// set all columns as non-editable 
		for (i=m_aColumns.length-1; i>=0; --i) {
			m_aColumns[i].setEditable(false);
		}
		
	}
	
	/**
	 * Empty: this model is read-only
	 */
	public void populateStore() {
	}

	/**
	 * Empty: this model is read-only
	 */
	public void moveDataToStore() {
	}
	/**
	 * Empty: this model is read-only
	 */
	public void moveDataToModel() {
	}

}
