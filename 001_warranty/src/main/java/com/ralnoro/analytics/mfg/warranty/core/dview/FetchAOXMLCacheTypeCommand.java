package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogLineItem;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This command determines the correct AOXML type that needs to be retrieved for a data selection.
 * The AOXML is the underlying xml defining the available analysis options for a given Warranty Type,
 * Data Source, and Analysis Type.
 * <p>
 * The SAS driver stored process is run and its user messages are read for:
 * <UL>
 * <LI> 'optionsCase', naming the retrieval mode ('standard' or 'dsspecific').
 * <LI> 'dataSourceId', the ID of the data source to use.
 * </UL>
 * The command returns an array holding the retrieval mode and the data source ID.
 */
public class FetchAOXMLCacheTypeCommand extends BaseCommand {

	/**
	 * Request parameters for the SAS driver stored process. The module value selects what the
	 * driver runs.
	 */
	private static final String MODULE_PARAM_NAME = "s_module";
	private static final String MODULE_PARAM_VALUE = "UTIL_STANDARDDS";
	private static final String DATA_SELECTION_ID_PARAM_NAME = "s_dataselectionid";
	private static final String KEYWORD_OPTIONS = "optionsCase"; // one of two possible values
	private static final String KEYWORD_DATASOURCEID = "dataSourceId"; // a data source ID value
	/**
	 * Candidate modes are matched case-insensitively against getModeName. The first match in this
	 * order is used.
	 */
	private static final AnalysisOptionsRetrievalMode[] AOXML_RETRIEVAL_TYPES = { AnalysisOptionsRetrievalMode.STANDARD,
			AnalysisOptionsRetrievalMode.DSSPECIFIC, };

	private ID dataSelectionId;
	private AnalysisOptionsRetrievalMode cacheType;
	private ID dataSourceId;

	/**
	 * Creates a new command for retrieving the Analysis Options retrieval mode that should be used with a queued task.
	 * 
	 * @param si
	 *            session information including sign on ID
	 * @param dataSelectionId
	 *            ID of the data selection for which analysis options
	 *            are to be retrieved
	 * 
	 * @throws IllegalArgumentException
	 *             if the required data selection ID is <code>null</code>.
	 */
	public FetchAOXMLCacheTypeCommand(SessionInfo si, ID dataSelectionId) {
		// The data selection ID is required, because its internal representation is sent to the
		// stored process.
		super(si);
		if (dataSelectionId == null) {
			throw new IllegalArgumentException("Null data selection ID");
		}

		this.dataSelectionId = dataSelectionId;
	}

	/*
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
	 */
	@Override
	protected List<TaskInterface> preprocess() throws WarrantyException {
		List<TaskInterface> tasks = new ArrayList<TaskInterface>();
		tasks.add(new TestCacheTypeTask(getSessionInfo()));
		return tasks;
	}

	/**
	 * Returns the results read from the stored process log.
	 * 
	 * @return an array holding the analysis options retrieval mode and the data source ID
	 * 
	 * @throws WarrantyException
	 *             if a problem occurred in processing the results
	 */
	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		// The array order is read by DynamicView by index: [0] is the retrieval mode and [1] is
		// the data source ID. Both are set by handleLog while the job runs.
		return new Object[] { cacheType, dataSourceId };
	}

	/**
	 * Only the parameter names are declared here. Their values are supplied just in time in
	 * defineJustInTimeInterTaskResults.
	 */
	private static final String[] STP_PARAM_NAMES = { MODULE_PARAM_NAME, DATA_SELECTION_ID_PARAM_NAME, };

	private class TestCacheTypeTask extends BaseSynchronousStoredProcessTask {
		public TestCacheTypeTask(SessionInfo si) {
			super(si, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES);
		}

		/*
		 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask#defineJustInTimeInterTaskResults()
		 */
		public void defineJustInTimeInterTaskResults() throws QueuingException {
			insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
			insertInterTaskResult(DATA_SELECTION_ID_PARAM_NAME, dataSelectionId.getInternalRep());
		}

		/**
		 * Handles any messages in the log file.
		 * 
		 * @throws IllegalArgumentException
		 *             if any expected information cannot be found
		 */
		@Override
		public void handleLog() {
			boolean foundOptionsKeyword = false;
			boolean foundDataSourceIdKeyword = false;
			String cacheTypeCode = null;
			String dataSourceIdStr = null;

			super.handleLog();

			List<SASLogLineItem> items = getStoredProcUserMessages();
			for (int logItemIdx = 0; logItemIdx < items.size(); logItemIdx++) {
				SASLogLineItem item = items.get(logItemIdx);
				String message = item.getMessage();
				if (!QueueClientUtil.isEmpty(message)) {
					// Each user message is split at '=', e.g. "optionsCase=standard" gives keyword
					// "optionsCase" and value "standard". Only the text up to a second '=' is kept
					// as the value. Keywords are compared case-insensitively but not trimmed.
					StringTokenizer tokens = new StringTokenizer(message, "=");
					String keyword = tokens.nextToken();

					if (keyword.equalsIgnoreCase(KEYWORD_OPTIONS)) {
						foundOptionsKeyword = true;
						if (tokens.hasMoreTokens()) {
							cacheTypeCode = tokens.nextToken().trim();
							// The cacheType == null guard makes the first recognised optionsCase
							// value win. Later messages cannot change the mode.
							for (int aoxmlTypeIdx = 0; cacheType == null
									&& aoxmlTypeIdx < AOXML_RETRIEVAL_TYPES.length; aoxmlTypeIdx++) {
								if (cacheTypeCode.equalsIgnoreCase(AOXML_RETRIEVAL_TYPES[aoxmlTypeIdx].getModeName())) {
									cacheType = AOXML_RETRIEVAL_TYPES[aoxmlTypeIdx];
								}
							}
						}
					} else if (keyword.equalsIgnoreCase(KEYWORD_DATASOURCEID)) {
						foundDataSourceIdKeyword = true;
						if (tokens.hasMoreTokens()) {
							dataSourceIdStr = tokens.nextToken().trim();
							// Each dataSourceId message replaces the previous ID, so the last one
							// wins.
							dataSourceId = new ID(dataSourceIdStr);
						}
					}
				}
			}

			// optionsCase is checked before dataSourceId, so only the first problem is reported. A
			// message "optionsCase=" has no value token, so it is reported as an invalid value
			// [null]. An absent keyword gives the "no key/value pair" message.
			if (cacheType == null) {
				if (!foundOptionsKeyword) {
					throw new IllegalArgumentException("No valid key/value pair found for keyword [" + KEYWORD_OPTIONS
							+ "]");
				} else {
					throw new IllegalArgumentException("Invalid value found for keyword [" + KEYWORD_OPTIONS + "] = ["
							+ cacheTypeCode + "]");
				}
			} else if (QueueClientUtil.isEmpty(dataSourceIdStr)) {
				if (!foundDataSourceIdKeyword) {
					throw new IllegalArgumentException("No valid key/value pair found for keyword ["
							+ KEYWORD_DATASOURCEID + "]");
				} else {
					throw new IllegalArgumentException("Invalid value found for keyword [" + KEYWORD_DATASOURCEID
							+ "] = [" + dataSourceIdStr + "]");
				}
			}
		}
	}
}
