package com.ralnoro.analytics.mfg.warranty.webapp.lpage;

import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Page;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.ColumnMappings;

import java.util.Hashtable;
import java.util.Locale;

import javax.swing.table.DefaultTableModel;

/**
 * Table model that fetches rows a page at a time through the TableProxy and caches each fetched
 * page by its page number.
 */
public class PagedTableModel  extends DefaultTableModel{
	private static final long serialVersionUID = 1L;
	protected TableProxy tableProxy;
	protected Hashtable pageList = new Hashtable();
	protected ColumnMappings columnDescription;
	protected TableMetadata tableMetadata;

	public PagedTableModel(TableProxy proxy, ColumnMappings columnDescription, Locale locale, int rowCount)
			throws WarrantyException {

		// The column count comes from the mapping's column names, and the caller supplies the row
		// count.
		super(rowCount, columnDescription.getColumnNames().length);
		this.tableProxy = proxy;
		tableMetadata = tableProxy.getTableMetadata();
		setColumnNames(columnDescription, locale);
	}

	public PagedTableModel(Object optionalColIdentifier, TableProxy proxy, ColumnMappings columnDescription, Locale locale, int rowCount)
	throws WarrantyException {

		super(rowCount, columnDescription.getColumnNames().length);
		this.tableProxy = proxy;
		tableMetadata = tableProxy.getTableMetadata();
		setColumnNames(optionalColIdentifier, columnDescription, locale);
	}

	/**
	 * The optional identifier is ignored here; it is passed through so subclasses can override
	 * this and use it.
	 */
	protected void setColumnNames(Object optionalColIdentifier, ColumnMappings columnDescription, Locale locale) throws WarrantyException {
		setColumnNames(columnDescription, locale);
	}

    protected void setColumnNames(ColumnMappings columnDescription, Locale locale) throws WarrantyException {
		setColumnIdentifiers(columnDescription.getColumnNames());
		this.columnDescription = columnDescription;
	}

	/**
	 * Returns the 1 based page number holding the given row.
	 * @param rowNumber 0 based row number
	 * @param pageSize number of rows per page
	 * @return page number, or -1 if it cannot be determined
	 */
	protected static int getPageNumber(int rowNumber, int pageSize){
		// rowNumber is 0 based, so we increment to ensure the modulus works correctly at page boundaries.
		rowNumber ++;
		// Example with pageSize 10: row 9 becomes 10, remainder 0, page 1; row 10 becomes 11,
		// remainder 1, page 2. A pageSize of zero throws ArithmeticException.
		int remainder = rowNumber % pageSize;
		int pageNumber = 0;

		if (remainder == 0){
			pageNumber = (rowNumber /pageSize);
		}
		else if(remainder > 0){
			pageNumber = (rowNumber /pageSize) + 1;
		}
		else{
			// The remainder is negative only when the incremented row is negative.
			pageNumber = -1;
		}
		return pageNumber;
	}

    @Override
    public Object getValueAt(int rowNumber, int columnIdx) {
    	try{

    		// gets the number on rows on page as it is currently set.
    		int pageSize = tableMetadata.getPagination().getRowsPerPage();
    		int pageNumber = getPageNumber(rowNumber, pageSize);
    		Page page = getPage(pageNumber);
    		// Example: row 10 with pageSize 10 is row 1 of page 2, because rows within a page
    		// count from 1.
    		int relativeRowIndex = getRelativeRowIndex(rowNumber, pageSize);
    		
    		// mapping between data columns and display columns in the ui
    		int dataColumnIndex = columnDescription.getDataColumnIndex(columnIdx);
    		return page.getValueAt(relativeRowIndex, dataColumnIndex);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		throw new RuntimeException(e);
    	}
    }

    /**
     * Retrieves the page specified by pageNumber, fetching it from the server
     * when it has not been previously retrieved.
     * @param pageNumber
     * @throws WarrantyException
     */
	protected Page getPage(int pageNumber) throws WarrantyException {
		Page page = null;
		// Only a page that is not yet cached goes to the server; later requests for the same page
		// number reuse it. Hashtable rejects null values, so a null page cannot be cached.
		if (isPageAvailable(pageNumber) == false){
			// Retrieves the page from the server
			page = tableProxy.getPage(pageNumber);
			addNewPage(pageNumber, page);
		}
		else {
			// Retrieves the page from the internally cached hashtable
			String key = String.valueOf(pageNumber);
			page = (Page)pageList.get(key);
		}
		return page;
	}

	protected boolean isPageAvailable(int pageNumber) {
		// Cache keys are the page number as a String, matching addNewPage; an Integer key would
		// never match.
		String key = String.valueOf(pageNumber);
		if (pageList.containsKey(key)){
			return true;
		}
		return false;
	}


	/**
	 * Add new page to hash table.
	 *
	 * @param pageNumber
	 *            Page number used as a key for the hash table.
	 * @param page
	 *            Page to cache.
	 */
	private void addNewPage(int pageNumber, Page page) {
		String pageNo = String.valueOf(pageNumber);
		pageList.put(pageNo, page);
	}

	/**
	 * Returns the 1 based row index within its page.
	 * @param rowNumber 0 based row number
	 * @param pageSize number of rows per page
	 * @return relative row index
	 */
	protected static int getRelativeRowIndex(int rowNumber, int pageSize) {
		int relativeRowIndex = rowNumber % pageSize;
		return relativeRowIndex + 1;
	}
}
