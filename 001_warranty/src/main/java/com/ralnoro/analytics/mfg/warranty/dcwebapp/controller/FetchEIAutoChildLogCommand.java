/*
 * Copies the EIAuto child log of one report from the server's work catalog to a file on the
 * mid-tier. preprocess queues two tasks in order: a stored-process call that takes the module
 * value and report id and writes the log into a work catalog entry, then a catalog reader that
 * copies that entry into midTierLogFile. Both tasks are inner classes that read the command's
 * fields, so the constructor arguments decide what is fetched and where it lands. postprocess
 * returns null, so the written file is the only result.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.storedproc.TaskStoredProcess;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.SimpleSASCatalogReaderTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.text.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FetchEIAutoChildLogCommand extends BaseCommand {

	  private static final String MODULE_PARAM_NAME = "s_module";

	  private static final String MODULE_PARAM_VALUE = "UTIL_GETEIAUTOCHILDLOG";

	  private static final String STPPARAM_REPORT_ID = "s_reportId";
	  
	  /**
	   * Each name here gets its value in defineJustInTimeInterTaskResults: the fixed module value
	   * and the report id.
	   */
	  private static final String[] storedProcParamNames = {
	    MODULE_PARAM_NAME,
	    STPPARAM_REPORT_ID };
	  
	  private String reportId = null;
	  private String logFileNameInCatalog = null;
	  private File midTierLogFile = null;
	  
	  /**
	   * Ctor
	   * 
	   * @param si
	   *          SessionInfo instance to be used for the execution of this command
	   */
	public FetchEIAutoChildLogCommand(SessionInfo si, String reportId, String logFileNameInCatalog, File midTierLogFile) {
		super(si);
		this.reportId = reportId;
		this.logFileNameInCatalog = logFileNameInCatalog;
		this.midTierLogFile = midTierLogFile;
	}

	@Override
	protected List<TaskInterface> preprocess() throws WarrantyException {
		List<TaskInterface> tasks = new ArrayList<TaskInterface>();

		// Step 1:  Invoke stored process utility to write child log to work catalog
		TaskInterface tsp = new InvokeChildLogRetrieveToWorkCatalogTask();
		// The reader added next copies the entry that this task writes, so the two tasks must stay
		// in this order.
		tasks.add(tsp);
		
		// Step 2:  Connect to SAS and read the catalog entry from the work catalog, write to log file on the mid-tier
		TaskInterface catalogReader = new ReadLogFromCatalogToFileTask(getSessionInfo());
		tasks.add(catalogReader);
		
		return tasks;
	}

	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		return null;
	}

	
	/**
	 * Non-static, so it reads the command's reportId at the moment its values are defined rather
	 * than when it is built.
	 */
	private class InvokeChildLogRetrieveToWorkCatalogTask extends TaskStoredProcess {

	    public InvokeChildLogRetrieveToWorkCatalogTask() {
	      // Calls the stored process at the configured driver program path with the two parameter
	      // names declared above.
	      super(null, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), storedProcParamNames, false);
	    }

	    public void defineJustInTimeInterTaskResults() throws QueuingException {
	      // the InterTaskResult values will get inserted into the associated stored process parameter values when this task is executed
	      insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
	      insertInterTaskResult(STPPARAM_REPORT_ID, reportId);
	    }

	  }

	
	public class ReadLogFromCatalogToFileTask extends SimpleSASCatalogReaderTask {

		public static final String CATALOG_LIB_NAME = "WORK";
		
		public static final String CATALOG_NAME = "EIAutoChildLog";
		
		public ReadLogFromCatalogToFileTask(SessionInfo si) {
			// Reads the entry named logFileNameInCatalog from catalog WORK.EIAutoChildLog; the
			// entry name is taken from the outer command when the task is built.
			super(si, CATALOG_LIB_NAME, CATALOG_NAME, logFileNameInCatalog, "SomeITRName");
		}

		@Override
		protected Object doExecute() throws WarrantyException, QueuingException {
			try {
				// Uses the library, catalog and entry fields that the constructor set. A failure
				// is rethrown with all three in the message, for example "Failed to read
				// WORK.EIAutoChildLog.child.log" for an entry named child.log.
				readCatalogEntry(_catalogLibName, _catalogName, _catalogFileName, midTierLogFile);
			} catch (Exception e) {
				throw new WarrantyException(Message.format("Failed to read {0}.{1}.{2}", new Object[] {_catalogLibName,_catalogName,_catalogFileName}), e);
			}
			return null;
		}

		
	}
}
