package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table.TableReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Command class that wraps task for fetching the row count of a warranty table.
 */
public class FetchTableRowCountCommand
	extends BaseCommand
{
	/**
	 * List containing the single task.
	 */
	private ArrayList _tasks;
	
	/**
	 * Constructs a new instance of FetchTableRowCountCommand. 
	 * 
	 * @param si session information bean
	 * @param tableMeta table metadata 
	 * @param tableFilter table filter 
	 * @param serverType server id to which this command must be applied
	 * 
	 * @throws IllegalArgumentException if tableMeta is null
	 */
	public FetchTableRowCountCommand(SessionInfo si, TableMetadata tableMeta, 
			TableFilter tableFilter, int serverType)
	{
		super(si);
		_tasks = new ArrayList(1);
		// The task is built here rather than at execution, so a null tableMeta fails in this
		// constructor. Keeping the task in the list lets postprocess read the count from the same
		// instance that ran.
		_tasks.add(new FetchTableRowCountTask(si, tableMeta, tableFilter, serverType));
	}

	/**
	 * {@inheritDoc}
	 */
	protected List preprocess()
		throws WarrantyException
	{
		// Returns the same list on every call. postprocess reads index 0, so this list must hold
		// exactly this task in that position.
		return _tasks;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object postprocess(JobInterface job) 
		throws WarrantyException
	{
		// The cast relies on the single-element list built in the constructor. The result is null
		// if doExecute never ran, because the count is only set there.
		FetchTableRowCountTask countTask = (FetchTableRowCountTask)_tasks.get(0);
		return countTask.getRowCount();
	}
	
	/**
	 * Task class used to fetch the row count of a warranty table.
	 */
	class FetchTableRowCountTask
		extends BaseSqlTask
	{
		/** The metadata for the table of interest. */
		private TableMetadata _tableMeta;
		/** Holds the table filter or null if no filter was selected. */
		private TableFilter _tableFilter;
		/** Holds count of rows in the table. */
		private Integer _rowCount;
		
		/**
		 * Constructs a new instance of FetchTableRowCountTask.
		 *  
		 * @param si session information bean
		 * @param tableMeta metadata for the table of interest, cannot be null
		 * @param tableFilter holds table filter or null if no filter is required
		 * @param serverType server id
		 * 
		 * @throws IllegalArgumentException if tableMeta is null
		 */
	    public FetchTableRowCountTask(SessionInfo si, TableMetadata tableMeta, 
	    		TableFilter tableFilter, int serverType)
	    {
	    	super(si, serverType);
	        if (tableMeta == null) throw new IllegalArgumentException("null table metadata");	        
    		_tableMeta = tableMeta;
    		_tableFilter = tableFilter;
	    }
		
	    /**
		 * {@inheritDoc}
	     */
		protected Object doExecute(Connection dbx) 
			throws WarrantyException
		{
			TableReader reader = new TableReader(getSQLUtil(), dbx, _tableMeta, _tableFilter, null);
			// The count is stored so postprocess can return it after the job finishes. It is boxed
			// so that null can mean the task has not run.
			_rowCount = new Integer(reader.getCount(_tableMeta, _tableFilter));
			return _rowCount;
		}

		/**
		 * Returns number of rows in the table.
		 * 
		 * @return number of rows or null if task has not completed
		 */
		protected Integer getRowCount()
		{
			return _rowCount;
		}
	}

}
