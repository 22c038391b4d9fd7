/*
 * Wraps a Swing TableModel and adds sorting that is carried out by the TableProxy rather than in
 * memory. A sort call maps the first requested column label to a column name with a locale
 * comparator, records that column in an accumulating ColumnSortOrder, and applies the order to the
 * proxy. It then swaps in a fresh PagedTableModel and notifies listeners. All TableModel calls go
 * to whichever model is currently wrapped, and listeners are also tracked here so they can be
 * moved onto each replacement model.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model;

import com.ralnoro.analytics.mfg.queueapi.client.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ColumnSortOrder;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.SortDirection;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.PagedTableModel;
import com.ralnoro.table.SortException;
import com.ralnoro.table.SortableInterface;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class DefaultSortableTabelModel implements SortableInterface, TableModel {

    /**
     * Locale-based comparator from MiscUtil, used to match column labels in getColumnName.
     */
    private      Comparator             collator                = null;

    /**
     * Holds the exact arrays given to the last sort call, stored even when they were null or
     * empty.
     */
    private      String[]               sortedColumns; 

    private int[]                       sortedDirections;      
      
    private boolean isSortAllowed = true;    
    
    /**
     * Position counter for newly sorted columns; -1 means nothing is sorted yet, so the first
     * column sorted gets 0.
     */
    private int     sortOrder     = -1;
    
    /**
     * Sort order built up across sort calls and reset only by clearSort; getColumnSortOrder
     * changes this instance and hands it to the proxy.
     */
    private ColumnSortOrder colSortOrder     = new ColumnSortOrder();
    
    protected    ColumnMappings         columnMappings;    
    
    protected               TableModel             model;

    /**
     * Mirrors the listeners registered through this wrapper so setModel can move them to a new
     * model.
     */
    private final List listeners = new ArrayList();

    protected               TableProxy  tableProxy;
    
    protected               TableMetadata          tableMetadata;
    
    protected               Locale                 locale;
    
    

    /**
     * The metadata is fetched once here, so label and column lookups use this snapshot; tableProxy
     * must not be null.
     */
    public DefaultSortableTabelModel( TableProxy tableProxy, TableModel model, ColumnMappings columnMappings, Locale locale) throws WarrantyException {

        super();
        this.tableProxy = tableProxy;
        this.model    = model;
        this.tableMetadata  = this.tableProxy.getTableMetadata();
        this.columnMappings = columnMappings;           
        this.locale         = locale;
        
        this.collator = MiscUtil.getComparator(locale, false);
        
    }

    protected Comparator getComparator(){
        
        return this.collator;
        
    }    
    /**
     * Returns the stored array itself, or an empty one when no sort has run.
     */
    public String[] getSortedColumns() {

        if ( sortedColumns != null ) {
            return sortedColumns;
        }
        return new String[0];

    }

    public int[] getSortedDirections() {

        if ( sortedDirections != null ) {
            return sortedDirections;
        }
        return new int[0];

    }    
    
    public boolean isSortAllowed() {
        return isSortAllowed;
    }

    public void setSortAllowed(boolean allowed) {
        isSortAllowed = allowed;
    }

    
    /**
     * Only element 0 of each array is applied. Null or empty arrays clear the sort instead, and
     * the lengths need not match. The arrays are recorded only if the sort or clear does not
     * throw.
     */
    public void sort(String[] columnNames, int[] direction) throws SortException {

        if ( areArgsValid( columnNames, direction ) ) {

            sort( columnNames[0], direction[0]);

        }
        else {

            clearSort();

        }
        this.sortedColumns    = columnNames;
        this.sortedDirections = direction;

    }

    private void resetSortOrder(){
        
        this.colSortOrder = new ColumnSortOrder();
        sortOrder    = -1;
        
    }

    /**
     * Advances the counter only for a column not yet in colSortOrder. For example, sorting A, then
     * B, then A again gives A 0 and B 1. On the third call the counter stays at 1, and
     * getColumnSortOrder reuses A's existing position.
     */
    private void incrementSortOrder(String sortColumnName){
        
        boolean isColumnAlreadySorted = isColumnAlreadySorted(sortColumnName);
        
        if (!isColumnAlreadySorted){
        
            sortOrder++;
            
        }
        
    }

    /**
     * Linear scan of the columns already in colSortOrder, with a case-sensitive name comparison.
     */
    private boolean isColumnAlreadySorted(String sortColumnName){
        
        boolean isColumnAlreadySorted = false;
        
        TableColumnMetadata metaData = null;
        
        List columnMetaData = colSortOrder.getColumns();
        
        for (int index = 0; index < columnMetaData.size(); index++){
            
            metaData = (TableColumnMetadata)columnMetaData.get(index);
            
            String colName = metaData.getName();
            
            if (colName != null && colName.equals(sortColumnName)){
                
                isColumnAlreadySorted = true;
                break;
            }
            
        }
        
        return isColumnAlreadySorted;
        
    }
    /**
     * Clears the order on the proxy, resets the local counter and order, and reloads the model.
     * Any failure is printed and rethrown as SortException.
     */
    private void clearSort() throws SortException {

        try {

            tableProxy.clearColumnSortOrder();
            resetSortOrder();
            setModel();

        }
        catch ( Exception e ) {

            e.printStackTrace();
            throw new SortException( e );

        }

    }

    private boolean areArgsValid(String[] columnNames, int[] direction)
    {

        boolean isValid = false;

        if ( columnNames != null && columnNames.length > 0  &&
                direction   != null && direction.length > 0    )  {

            isValid = true;

        }

        return isValid;

    }

    /**
     * A label that matches no column is silently ignored: no sort is applied and the model is not
     * reloaded. incrementSortOrder must run before getColumnSortOrder, because the latter reads
     * the updated counter.
     */
    private void sort(String columnLabel, int direction) throws SortException
    {

        try {

            String columnName = getColumnName( columnLabel );
            if ( columnName != null )
            {
                SortDirection sortDirection = getSortDirection( direction );
                incrementSortOrder(columnName);
                ColumnSortOrder sortOrder = getColumnSortOrder(columnName,sortDirection,getSortOrder());
                tableProxy.applyColumnSortOrder(sortOrder);
                setModel();

            }

        }
        catch ( Exception e ) {

            e.printStackTrace();
            
            throw new SortException( e );

        }

    }

    protected int getSortOrder() {
        return sortOrder;
    }

    
    /**
     * A null model is ignored. Each tracked listener is detached from the old model and attached
     * to the new one, and only then does each receive a TableModelEvent whose source is this
     * wrapper.
     */
    protected void setModel(TableModel newOne) {

        if ( newOne != null ) {

            TableModel oldOne = this.model;
            this.model = null;
            this.model = newOne;

            Object[] current = listeners.toArray();
            for ( int index = 0; index < current.length; index++ ) {
                oldOne.removeTableModelListener( (TableModelListener) current[index] );
                newOne.addTableModelListener( (TableModelListener) current[index] );
            }
            for ( int index = 0; index < current.length; index++ ) {
                ((TableModelListener) current[index]).tableChanged( new TableModelEvent( this ) );
            }

        }

    }

    /**
     * Columns are scanned from index 1 to the column count. The first column whose label compares
     * equal under the locale comparator gives its name; null means no label matched.
     */
    private String getColumnName( String columnLabel ) {

        String columnName = null;
        int colCount = tableMetadata.getColumnCount();
        TableColumnMetadata metadata = null;
        String label = null;

        for ( int index = 1; index <= colCount; index++ ) {

            metadata = tableMetadata.getColumnMetadata( index );

            if ( metadata != null) {

                label = metadata.getLabel();

                if ( label != null && collator.compare( label, columnLabel ) == 0) {

                    columnName = metadata.getName();
                    break;

                }

            }

        }

        return columnName;

    }

    /**
     * Only 1 means descending; any other value, such as 0 or -1, sorts ascending.
     */
    private SortDirection getSortDirection( int direction )
    {

        SortDirection sortDirection = SortDirection.ASCENDING;

        if ( direction  == 1 ){
            
            sortDirection = SortDirection.DESCENDING;
            
        }

        return sortDirection;

    }

    /**
     * A column that is already sorted keeps its earlier position and only its direction changes; a
     * new column takes the position passed in.
     */
    protected ColumnSortOrder getColumnSortOrder( String column, SortDirection direction, int order ) throws WarrantyException{

        TableColumnMetadata tableColumnMetaData = tableMetadata.getColumnMetadata( column );
        int sortOrder = order;                                   

        boolean isSortedOnSameOrder = isColumnAlreadySorted(column);
        
        if (isSortedOnSameOrder){
            
            sortOrder = colSortOrder.getSortOrder(tableColumnMetaData);
            
        }
        
        colSortOrder.sortOnColumn( tableColumnMetaData, direction, sortOrder );

        return colSortOrder;

    }

    //TableModel methods delegate to the wrapped model.
    
    public void addTableModelListener(TableModelListener l) {
        // Registers with the current model and also tracks the listener, so it follows the model
        // when setModel replaces it.
        model.addTableModelListener(l);
        listeners.add(l);
    }

    public Class getColumnClass(int columnIndex) {

        return  model.getColumnClass(columnIndex);

    }

    public int getColumnCount() {

        return model.getColumnCount();
    }

    public String getColumnName(int columnIndex) {

        return model.getColumnName(columnIndex);

    }

    public int getRowCount() {

        return model.getRowCount();

    }

    public Object getValueAt(int rowIndex, int columnIndex) {

        return model.getValueAt(rowIndex,columnIndex);

    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {

        return model.isCellEditable(rowIndex,columnIndex);

    }

    public void removeTableModelListener(TableModelListener l) {

        // Removes the listener from both the tracking list and the current model.
        listeners.remove(l);
        model.removeTableModelListener(l);
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        model.setValueAt(value,rowIndex,columnIndex);
    }

    public boolean isColumnSortable(String columnName)
    {
        //All columns are sortable
        boolean isSortable = true;

        return isSortable;

    }
    protected void setModel() throws WarrantyException {

        // The row count is read from the current model before the swap and passed to the new
        // PagedTableModel built from the proxy.
        PagedTableModel newOne = new PagedTableModel( this.tableProxy, columnMappings, locale, getRowCount() );
        this.setModel(newOne);
    }
    
}
