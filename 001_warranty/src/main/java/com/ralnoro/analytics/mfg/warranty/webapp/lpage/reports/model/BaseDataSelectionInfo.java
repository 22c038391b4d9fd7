/*
 * Turns a DataSelection into a two-column localized TableModel of attribute and selection, plus a
 * header string. Both are built once in the constructor and then only read through getters. The
 * constructor records accessibility, gathers the input fields, builds the header and then builds
 * the table. Subclasses supply the resource texts through four abstract hooks that run during this
 * super constructor, so an override must not rely on fields of its own subclass. An inaccessible
 * selection gets one access-denied row instead of its real fields.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.AppUtilShared;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelection;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public abstract class BaseDataSelectionInfo  {
	private TableModel selectionTable;
	private String selectionTableHeader;
	/**
	 * Defaults to true, so a null selection counts as accessible.
	 */
	private boolean isAccessible=true;
	
	
	public BaseDataSelectionInfo(DataSelection dataSelection,Locale locale) {
		super();
		setSelectionTable(dataSelection, locale);
	}
	
	public boolean isAccessible()
	{
		return isAccessible;
	}
	
	private void setSelectionTable(DataSelection selection,Locale locale)
	{
		List inputFields = new ArrayList();
		if (selection != null)
		{
			// Must be set before createTableModel runs, because that method picks the real or the
			// dummy table from this flag.
			isAccessible = selection.isAccessible();
			inputFields.addAll(selection.getInputFields());
			// The placeholder String's text is never shown: createTableModel renders any
			// non-InputField entry through getNameForAllSelections and getValueForAllSelections,
			// which gives one "all selections" row. A null selection skips this and yields a table
			// with zero rows.
			if (inputFields.isEmpty())
				inputFields.add(WebUtil.getStringResource("PublicReports.DataselectionInfo.AllValue.txt",locale));	
		}		
		setSelectionTableHeader(selection,locale);
		createTableModel(inputFields, locale);
	}
	
	private void createTableModel(List inputFields,Locale locale) {
		String[] columnNames ={ WebUtil.getStringResource("AnalysisDetailResultsPanel.attribute.txt", locale), WebUtil.getStringResource("AnalysisDetailResultsPanel.selections.txt", locale)};
		
	if (isAccessible())
			selectionTable = createTableModel(columnNames,inputFields,locale);
    else
    		selectionTable = createDummyTableModel(columnNames,locale);
	}
	
	/**
	 * One row that hides every real field of an inaccessible selection.
	 */
	private TableModel createDummyTableModel(String [] columnNames,Locale locale) {
		Object[][] tableData = new Object[1][2];
		tableData[0][0] = getAttributeName(locale);
		tableData[0][1] = getMessage(locale);  
		TableModel table = new DefaultTableModel(tableData,columnNames);
		return table;
	}
	
	private String getMessage(Locale locale) {
		return WebUtil.getStringResource("AnalysisDetailResultsPanel.attribute.access.denied.txt", locale);
	}

	protected abstract String getAttributeName(Locale locale);
	
	/**
	 * Builds one row per entry in list order. An InputField gives its label and current value, and
	 * an empty value is shown as the localized "all" text. For example, fields Model="X1" and
	 * Region="" give rows (Model, X1) and (Region, all-text).
	 */
	private TableModel createTableModel(String [] columnNames,List inputFields,Locale locale) {
		int rowSize = inputFields.size();
		
		Iterator iter = inputFields.iterator();
		Object[][] tableData = new Object[rowSize][2];
     
		int inputFieldIndex = 0;
		while (iter.hasNext())
		{
			Object obj = iter.next();
			String attrValue,selValue;
			if (obj instanceof InputField) {
				attrValue = ((InputField)obj).getLabel(); 
				selValue = ((InputField)obj).getCurrentValueString();	
				if (AppUtilShared.isEmpty(selValue))
					selValue = WebUtil.getStringResource("PublicReports.DataselectionInfo.AllValue.txt",locale);
				
			} else {
				attrValue = getNameForAllSelections(locale);
				selValue = getValueForAllSelections(locale);	
			}        
			
			
			tableData[inputFieldIndex][0] = attrValue;
			tableData[inputFieldIndex][1] = selValue;        
			inputFieldIndex++;
		}        
		TableModel table = new DefaultTableModel(tableData, columnNames);
		return table;
	}

	/**
	 * The only format argument is the selection name, or the localized no-name text when the
	 * selection or its name is null.
	 */
	private void setSelectionTableHeader(DataSelection selection, Locale locale) {
		String name = "";
		String value="";
		if (selection != null && selection.getName() != null)
			name = selection.getName();
		else
			
			name = WebUtil.getStringResource("DataSelectionDetailsPanel.noNameValue.txt", locale);
		  
		Object[] args = {
				name};
		value = getSelectionHeader(locale,args);
		selectionTableHeader = value;
	}
	
	public TableModel getSelectionTable()
	{
		return selectionTable;
	}
	
	public String getSelectionHeader()
	{
		return selectionTableHeader;
	}
	
	/**
	 * Builds the selection table header for this DataSelection type.
	 * @param locale
	 * @param args format arguments, the data selection name first
	 * @return the header text
	 */
	protected abstract String getSelectionHeader(Locale locale,Object[] args);
	
	protected abstract String getValueForAllSelections(Locale locale);
	
	protected abstract String getNameForAllSelections(Locale locale);

}
