package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.MultiCurrencyReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Get the list of all currencies that are accessible for this warranty instance.
 * 
 * 
 */
public class FetchAllAvailableCurrenciesCommand extends BaseCommand {

	/**
	 * Constructor
	 * 
	 * @param si
	 */
	public FetchAllAvailableCurrenciesCommand(SessionInfo si) {
		super(si);
	}

	/**
	 * Preprocess
	 * 
	 * @return
	 * @see BaseCommand#preprocess()
	 */
	protected List preprocess() throws WarrantyException {
		// A raw list is used; it holds exactly one task.
		ArrayList tasks = new ArrayList();
		tasks.add(new FetchAllCurrenciesTask(getSessionInfo()));
		return tasks;
	}

	/**
	 * Returns the list of all available currencies.
	 * 
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface)
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		List allCurrencies = null;
		try {
			// This key must match FetchAllCurrenciesTask.RESULT_NAME, which the task reports
			// through getResultName. Both point at the same constant.
			allCurrencies = (List) job.getInterTaskResult(FetchAllCurrenciesTask.RESULT_NAME);
		} catch (Exception e) {
			// Any failure, including a result that is not a List, is rethrown as
			// WarrantyException.
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}
		return allCurrencies;

	}

	class FetchAllCurrenciesTask extends BaseSqlTask {
		/**
		 * Both getResultName and the command's postprocess read this constant, so renaming it
		 * keeps them in step.
		 */
		private static final String RESULT_NAME = "itcAllCurrenciesRetrieval";



		/**
		 * Constructor
		 * 
		 * @param si
		 */
		public FetchAllCurrenciesTask(SessionInfo si) {
			super(si);
		}


		/**
		 * Name under which the currencies are stored as the task result.
		 * 
		 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask.getResultName()
		 */
		public String getResultName() {
			return RESULT_NAME;
		}

		/**
		 * Read all currencies and return them
		 */
		protected Object doExecute(Connection dbx) throws WarrantyException {
			try {
				MultiCurrencyReader currencyReader = new MultiCurrencyReader(getSQLUtil(), dbx);
				List allCurrencyItems = currencyReader.readAllCurrencies();
				return allCurrencyItems;
			} catch (Exception e) {
				// All reader failures, checked or runtime, leave as WarrantyException.
				throw new WarrantyException("Failed to refresh user attributes", e);
			}
		}

	}
}
