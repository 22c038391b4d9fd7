package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.queue.storedproc.Result;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.MacroTableAction;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.RowKey;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableActionParameter;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableActionScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Command class that wraps a task to trigger a macro-based table action.
 */
public class MacroTableActionCommand
    extends BaseCommand
{
	/** Name of the macro variable corresponding to STP parameter for the module id */
	private static final String MODULE_PARAM_NAME = "s_module";
	/** Name of the macro variable corresponding to STP parameter for the row-level record id */
	public static final String RECORD_ID_MACRO_PARAM_NAME = "recordID";
	/** Task that this command wraps. */
	private MacroTableActionTask _task;

	/**
	 * Constructs a new instance of MacroTableActionCommand for the specified table action.
	 * 
	 * @param si session information bean
	 * @param tableAction table action to execute, cannot be null
	 * 
	 * @throws IllegalArgumentException if tableAction is null
     */
    public MacroTableActionCommand(SessionInfo si, MacroTableAction tableAction)
    {
    	super(si);
        if (tableAction == null) throw new IllegalArgumentException("null tableAction");
        List params = tableAction.getParameters();
        // Capacity covers the parameters plus the two fixed entries, module and record id.
        Map paramMap = new HashMap(params.size() + 2);

        if (TableActionScope.ROW.equals(tableAction.getScope()))
		{
			// Row scope needs exactly one row key. For example, an action with two selected rows
			// is rejected here.
			if (tableAction.rowsInScope() != 1)
				throw new IllegalArgumentException(
					"A row-scope table action should contain a single row key.  This action contains "
					+ tableAction.rowsInScope());
			RowKey rowKey = (RowKey)tableAction.getRowKeys().get(0);
			// Only column 0 is passed as the record id, so a key with several columns is rejected
			// rather than partly sent.
			if (rowKey == null || rowKey.size() != 1)
				throw new IllegalArgumentException("rowKey is null or contains more than one column: " + rowKey);
			paramMap.put(MODULE_PARAM_NAME, tableAction.getModule());
			paramMap.put(RECORD_ID_MACRO_PARAM_NAME, rowKey.getColumnValue(0));
		}
		else if (TableActionScope.TABLE.equals(tableAction.getScope()))
		{
			paramMap.put(MODULE_PARAM_NAME, tableAction.getModule());
		}
		else throw new UnsupportedOperationException("Only single row or table scope is currently supported: "
			+ tableAction.getScope());
		
		// Parameters go in after the fixed entries, so a parameter named s_module or recordID
		// replaces them. Each value is its actual value, formatted by the parameter's validator.
		// A null current value throws NullPointerException.
		int nParams = params.size();
		for (int i = 0; i < nParams; i++)
		{
			TableActionParameter p = (TableActionParameter)params.get(i);
			String pValue = p.getValidator().formatValue(p.getCurrentValue().getActualValue());
			paramMap.put(p.getName(), pValue);
		}

		// Hidden parameters are added last, so they replace a visible parameter with the same
		// name.
		params = tableAction.getHiddenParameters();
		int nParams1 = params.size();
		for (int i = 0; i < nParams1; i++)
		{
			TableActionParameter p = (TableActionParameter)params.get(i);
			String pValue = p.getValidator().formatValue(p.getCurrentValue().getActualValue());
			paramMap.put(p.getName(), pValue);
		}
		
		// The task takes its parameter names from the map keys when it is constructed. The map
		// must therefore be complete at this point.
		_task = new MacroTableActionTask(si, paramMap);
    }
    
	/**
	 * {@inheritDoc}
	 */
    protected List preprocess()
    	throws WarrantyException
    {
		// A new list is built on each call, but it always holds the same task instance.
		ArrayList tasks = new ArrayList(1);
    	tasks.add(_task);
    	return tasks;
    }

    /**
     * Stored process task implementation for running macro table actions.
     */
    static class MacroTableActionTask
	    extends BaseSynchronousStoredProcessTask
    {
		/** Cached array value used to convert the parameter names to an array. */
		private static String[] PARAM_TYPE_ARRAY = new String[0];
		/** Parameters passed to the stored process as inter-task results */
		private Map _paramMap;
		
		/**
		 * Constructs a new instance of MacroTableActionTask for the specified parameters.
		 * 
		 * @param si session information bean
		 * @param paramMap parameter map
		 */
		MacroTableActionTask(SessionInfo si, Map paramMap)
    	{
    		// The shared zero-length array only supplies the element type. For a non-empty map,
    		// toArray allocates a new String[] each time. s_module is always present, so the map
    		// is never empty here.
    		super(si, 
				Configuration.SAS_STP_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), 
				(String[])paramMap.keySet().toArray(PARAM_TYPE_ARRAY));
    		_paramMap = paramMap;
    	}
    	
    	public String getResultName() 
		{
	    	// This is a fixed result name. doHandleResults reads nothing from the results.
	    	return "itcParamIgnore";
		}

		public void defineJustInTimeInterTaskResults()
	    	throws QueuingException
	    {
	    	// Each map entry is published as an inter-task result under its parameter name. These
	    	// are the same names given to the stored process in the constructor.
	    	Iterator paramEntries = _paramMap.entrySet().iterator();
	    	while (paramEntries.hasNext())
	    	{
	    		Map.Entry pEntry = (Map.Entry)paramEntries.next();
				insertInterTaskResult((String)pEntry.getKey(), pEntry.getValue());			
	    	}
	    }
	 	
	    public void removeJustAfterTimeInterTaskResults()
	    {
			// Cleanup failures are logged, not thrown, so they do not fail the action. Because the
			// loop sits inside the try, the first failure skips the remaining names.
			try
			{
		    	Iterator paramNames = _paramMap.keySet().iterator();
		    	while (paramNames.hasNext())
		    		removeInterTaskResult((String)paramNames.next());
			}
			catch (Exception e)
			{
				_logger.error("Failed to remove after-execution inter-task results: " + e.getLocalizedMessage());
			}
	    }

	    /**
	     * The action produces no value for the command, so the results are ignored.
	     */
	    protected void doHandleResults(Result[] results)
		    throws RunningException
	    {
	    }

    }
}
