package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ColumnSortOrder;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPage;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.MacroTableAction;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Page;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.RemoteTableInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.RowKey;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableAction;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation for RemoteTableInterface.
 */
public class RemoteTableImpl
	implements RemoteTableInterface
{
	/**
	 * Serial ID for serialization compatibility.
	 */
	private static final long serialVersionUID = 16448L;

	/** Format message displayed when running a macro table action. */
	private static final String RUNNING_MACRO_TABLE_ACTION_FORMAT = "Running {0} table action on {1}";
	
	/**
	 * The logger is static and shared by all instances.
	 */
	private static Logger _logger = Logger.getLogger(RemoteTableImpl.class.getName());
	
	/**
	 * Construct a new instance of RemoteTableImpl.
	 */
	public RemoteTableImpl()
	{
	}

    /**
     * {@inheritDoc}
     */
    public TableMetadata applyFilter(SessionInfo sessionInfo, TableMetadata tableMeta,
			TableFilter tableFilter, int serverType)
        throws WarrantyException
    {
        FetchTableMetadataCommand cmd = new FetchTableMetadataCommand(sessionInfo, 
                tableMeta, tableFilter, serverType);        
        return (TableMetadata) cmd.execute();
    }

    /**
     * {@inheritDoc}
     */
    public void applyTableAction(SessionInfo sessionInfo, TableAction tableAction,
    	TableMetadata tableMeta)
        throws WarrantyException
    {
        // Only MacroTableAction is handled, and any other type throws IllegalArgumentException.
        // tableMeta is used only in the log message.
        if (tableAction instanceof MacroTableAction)
        {
	        // The guard skips formatting when info logging is off. The message uses the toString
	        // of the action and of the metadata.
	        if (_logger.isInfoEnabled())
	        {
	    		String message = MessageFormat.format(
	            	RUNNING_MACRO_TABLE_ACTION_FORMAT, tableAction, tableMeta);
	        	_logger.info(message);
	        }

	    	MacroTableActionCommand cmd = 
	            new MacroTableActionCommand(sessionInfo, (MacroTableAction)tableAction);
	        // Any value returned by execute is discarded.
	        cmd.execute();
        }
        else
        {
        	throw new IllegalArgumentException("Unknown table action: " + tableAction);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public TableMetadata clearFilter(SessionInfo sessionInfo, TableMetadata tableMeta, 
        int serverType)
            throws WarrantyException
    {
        // Clearing the filter is the same metadata fetch as applyFilter, but with a null filter.
        FetchTableMetadataCommand cmd = new FetchTableMetadataCommand(sessionInfo, 
                tableMeta, null, serverType);        
        return (TableMetadata) cmd.execute();
    }

    /**
     * {@inheritDoc}
     */
    public Page getPage(SessionInfo sessionInfo, TableMetadata tableMeta, 
            TableFilter tableFilter, ColumnSortOrder columnSortOrder,
            int serverType, int pageNumber)
    	throws WarrantyException 
    { 
		// When page 1 is requested and the metadata reports zero pages, an empty page 1 is
		// returned. That path skips both the fetch and doPostPageProcessing. tableMeta and its
		// pagination must be non-null. Any other page number still goes to the fetch command, even
		// with zero pages.
		Page page = null;
		// if somehow a table gets created with no page, just skip the processing
		if (pageNumber == 1 && tableMeta.getPagination().getPageCount() == 0)
			page = new DefaultPage(1, new ArrayList(0));
		else
		{
	        FetchTableCommand cmd = new FetchTableCommand(
	                sessionInfo, tableMeta, tableFilter, columnSortOrder, pageNumber, serverType);        
	        page = (Page) cmd.execute();
	        // Post-processing applies only to pages that were actually fetched.
	        page = doPostPageProcessing(sessionInfo, page, tableMeta);
		}
        return page;
    }

    /**
     * {@inheritDoc}
     */
    public Page getPage(SessionInfo sessionInfo, TableMetadata tableMeta, 
        TableFilter tableFilter, ColumnSortOrder columnSortOrder,
		int serverType, RowKey rowKey)
        	throws WarrantyException 
    { 
        // This overload has no zero-page shortcut and always runs the fetch.
        FetchTableCommand cmd = new FetchTableCommand(
                sessionInfo, tableMeta, tableFilter, columnSortOrder, rowKey, serverType);
        Page page = (Page) cmd.execute();
        page = doPostPageProcessing(sessionInfo, page, tableMeta);
        return page;
    }

    /**
     * {@inheritDoc}
     */
    public List getRows(SessionInfo sessionInfo, TableMetadata tableMeta, 
			TableFilter tableFilter, ColumnSortOrder columnSortOrder, int serverType)
		throws WarrantyException
	{
	    // This constructor form produces a List of rows rather than a Page, and the rows get no
	    // post-processing.
	    FetchTableCommand cmd = new FetchTableCommand(
	            sessionInfo, tableMeta, tableFilter, columnSortOrder, serverType);
	    List rows = (List) cmd.execute();
	    return rows;
	}

	/**
     * Method invoked to do any final processing on the page created in 
     * {@link #getPage(SessionInfo, TableMetadata, TableFilter, ColumnSortOrder, int, RowKey)}
     * or {@link #getPage(SessionInfo, TableMetadata, TableFilter, ColumnSortOrder, int, int)}.
     * This default implementation does nothing.
     * 
     * @param sessionInfo session information bean
     * @param page fully populated page returned from the fetch command
     * @param tableMeta metadata for the table
     * @return Either the page passed in, a copy of the page passed in, or an enhanced page, 
     * 	cannot be null
     * 
     * @throws WarrantyException on error
	 */
    protected Page doPostPageProcessing(SessionInfo sessionInfo, Page page, TableMetadata tableMeta)
    	throws WarrantyException
    {
    	// This is a subclass hook. Overrides must not return null, because the result is returned
    	// straight to callers.
    	return page;
    }
 
    /**
     * {@inheritDoc}.
     */
    public int getRowCount(SessionInfo sessionInfo, TableMetadata tableMeta, 
    		TableFilter tableFilter, int serverType)
        throws WarrantyException
    {
        FetchTableRowCountCommand command = new FetchTableRowCountCommand(sessionInfo, 
        		tableMeta, tableFilter, serverType);
        // Unboxing a null result would throw NullPointerException. The count is null only if the
        // task never executed.
        int rowCount = ((Integer)command.execute()).intValue();
        return rowCount;
    }
    
    /**
     * {@inheritDoc}
     */
    public void close()
		throws WarrantyException
    {
        // nothing for now
    }
}
