package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.storedproc.Result;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningException;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogLineItem;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogSummary;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 
 * Invokes the EI run group update program in SAS.
 * 
 * There are no real results from this task.
 * 
 */
public class InvokeUpdateRunGroupStoredProcTask extends
BaseSynchronousStoredProcessTask {

	/**
	 * Message name that carries the universal warranty over code exit status
	 * code.
	 */
	public static final String MESSAGENAME_STATUS_CODE = "StatusCode";

	private final static String MODULE_PARAM_NAME = "s_module";

	private final static String MODULE_PARAM_VALUE = "EI_ADDRUNGROUP";

	private final static String ANALYSIS_ID_PARAM_NAME = "s_analId";

	final private static String[] STP_PARAM_NAMES = { MODULE_PARAM_NAME,
		ANALYSIS_ID_PARAM_NAME, "s_restrictedvars"};

	// input
	private String _analysisId;

	public InvokeUpdateRunGroupStoredProcTask(SessionInfo si, String analysisId) {

		super(
				si,
				Configuration.SAS_STP_DRIVER_PROGRAM_STORED_PROCESS_PATH
				.getValue(), STP_PARAM_NAMES);

		// The base constructor has already run when this check throws.
		if ((analysisId == null) || (analysisId.length() == 0)) {
			throw new IllegalArgumentException("null or empty analysisId");
		}

		_analysisId = analysisId;
	}

	/**
	 * @returns false.
	 */
	public boolean treatSASLogErrorsAsFatalToJob() {
		// SAS log errors do not fail the job. Warranty errors are instead gathered as messages
		// under itcWarrantyLogErrors by harvestApplicationMessages.
		return false;
	}

	public void defineJustInTimeInterTaskResults() throws QueuingException {

		insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
		insertInterTaskResult(ANALYSIS_ID_PARAM_NAME, _analysisId);
		insertRestrictedVariableIdsParam();
	}

	/**
	 * Failures here are only logged, never thrown.
	 */
	public void removeJustAfterTimeInterTaskResults() {
		try {
			removeInterTaskResult(MODULE_PARAM_NAME);
			removeInterTaskResult(ANALYSIS_ID_PARAM_NAME);
			removeRestrictedVariableIdsParam();
		} catch (Exception e) {
			_logger.error("Failed to remove after-execution inter-task results: "
					+ e.getLocalizedMessage());
		}
	}

	@Override
	protected void doHandleResults(Result[] results) throws RunningException {
		// do nothing with results
	}

	@Override
	public void handleLog() {
		SASLogSummary logList = getSASLog();
		// Harvest failures are caught inside, so the base log handling always runs afterwards.
		this.harvestApplicationMessages(logList);
		super.handleLog();
	}

	private void harvestApplicationMessages(SASLogSummary logSummary) {
		try {

			// get a list of any messages sent to logger on the sas side from
			// macro code
			List userMessages = logSummary.getApplicationUserMessages();

			// loop through these messages, trapping those sent by universal
			// warranty macros
			for (int msgIdx = 0; msgIdx < userMessages.size(); msgIdx++) {
				SASLogLineItem runMessage = (SASLogLineItem) userMessages
				.get(msgIdx);
				// Only messages whose application name is warrantyAnalysis, in any letter case,
				// are used.
				if (runMessage.getAppName().equalsIgnoreCase("warrantyAnalysis")) {

					String warrantyMessage = runMessage.getMessage();

					// see if message contains a status code
					StringTokenizer tokens = new StringTokenizer(
							warrantyMessage, "=");
					// A message such as "StatusCode=4" gives name "StatusCode" and value "4",
					// stored as itcMacroCallStatusCode. A message without both a name and a
					// value is passed over.
					if (tokens.countTokens() < 2) {
						continue;
					}
					String name = tokens.nextToken();
					String value = tokens.nextToken();

					if (name.equalsIgnoreCase(MESSAGENAME_STATUS_CODE)) {

						insertInterTaskResult("itcMacroCallStatusCode", value);
					}
				}
			}

			List errorMessages = logSummary.getApplicationErrorMessages();

			List errorMessageList = new ArrayList();

			try {
				// Registered before it is filled, so the result exists even when no warranty
				// errors are found. If this insert fails, the loop below still runs.
				insertInterTaskResult("itcWarrantyLogErrors", errorMessageList);
			} catch (Exception e) {
				_logger
				.error("Failed to insert SAS code error list into inter-task results: "
						+ e.getLocalizedMessage());
			}

			for (int msgIdx = 0; msgIdx < errorMessages.size(); msgIdx++) {
				SASLogLineItem errorMessage = (SASLogLineItem) errorMessages
				.get(msgIdx);
				if (errorMessage.getAppName().equalsIgnoreCase("warrantyAnalysis")) {

					String messageCode = errorMessage.getMessage();

					// A code of 42 looks up "validateEIAuto.42.txt". If that lookup throws, the
					// unknown-code format is used with the code as its argument.
					String messageKey = "validateEIAuto." + messageCode
					+ ".txt";
					String warrantyError = null;

					try {
						warrantyError = RB.getStringResource(messageKey);
					} catch (Exception e) {
						warrantyError = MessageFormat
						.format(RB
								.getStringResource("validateEIAuto.unknownErrorCode.fmt.txt"),
								messageCode);
					}

					errorMessageList.add(warrantyError);
				}
			}
		} catch (Exception e) {
			_logger.error("Failed to handle results of calling macro code: "
					+ e.getLocalizedMessage());
		}
	}
}
