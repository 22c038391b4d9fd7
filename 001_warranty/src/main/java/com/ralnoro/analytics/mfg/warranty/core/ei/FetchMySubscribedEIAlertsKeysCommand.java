/*
 * Builds the queue tasks that yield the alert keys the session user is subscribed to for one EI
 * type and alert organizer, then turns the comma-separated key string they leave into a list of
 * Integers. The constructor picks the task set once. With stub-out mode on, it is a single stub
 * task backed by sample IDs loaded by reflection. Otherwise it is a stored process task whose
 * result name, itcFetchMySubscribedEIAlertKeysTask, is also passed to a SAS catalog reader that
 * follows it. preprocess hands that list to the job, and postprocess reads the key string either
 * from the stub task or from the job's inter-task results.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.SimpleSASCatalogReaderTask;
import com.ralnoro.analytics.mfg.warranty.core.stub.ISampleMyEIAlertIDs;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 
 * This class is used to fetch the alert keys that someone has subscribed to.
 *
 **/
public class FetchMySubscribedEIAlertsKeysCommand extends BaseCommand {

	/**
	 * Filled only in the constructor and returned as is by preprocess: one stub task in stub mode,
	 * otherwise the stored process task followed by the catalog reader. postprocess looks at index
	 * 0 to tell the two modes apart.
	 */
	private ArrayList _tasks = new ArrayList();

	protected FetchMySubscribedEIAlertsKeysCommand(SessionInfo si,
			EIType eiType, EIAlertOrganizer alertOrganizer)

	throws WarrantyException {
		super(si);


		boolean stubOutModeEnabled = Configuration.isStubOutModeEnabled();
		if(stubOutModeEnabled){
			this.createTasksForStubMode(eiType, alertOrganizer, si);
		}else{
			_tasks.add(new FetchMySubscribedEIAlertKeysTask(si, eiType, alertOrganizer));
			// The last argument is the same key postprocess reads from the job, so the two must
			// change together.
			_tasks.add(new SimpleSASCatalogReaderTask(si, "work",
					"Myemergingissuealerts", "Myemergingissuealerts.html",
					"itcFetchMySubscribedEIAlertKeysTask"));
		}

	}

	private void createTasksForStubMode(EIType eiType,
			EIAlertOrganizer alertOrganizer, SessionInfo si) throws WarrantyException{
		/**
		 * For stub mode the following classes are used
		 * 1. FetchMySubscribedEIAlertKeysStubOutTask
		 * 2. SampleMyEIAlertIDs implements ISampleMyEIAlertIDs
		 */

		try{
			// Check if the sample alert ids have been configured for the given EI Type;
			// if not, throw so that the command is cancelled.

			Class theClass = Class.forName("com.ralnoro.analytics.mfg.warranty.core.ei.SampleMyEIAlertIDs");

			// The sample class is loaded by name at runtime; if it is absent, cannot be
			// instantiated or does not implement ISampleMyEIAlertIDs, the catch below turns the
			// failure into a WarrantyException.
			ISampleMyEIAlertIDs stub = (ISampleMyEIAlertIDs)theClass.newInstance();

			if(stub.isSampleMyAlertIDsAvailable(eiType, si.getLocale())){
				FetchMySubscribedEIAlertKeysTaskIfc alertKeysTaskIfc = new FetchMySubscribedEIAlertKeysStubOutTask(si, eiType);
				_tasks.add(alertKeysTaskIfc);
			}else{
				throw new QueuingException("Sample Alert IDS are not available to run in stub mode for EI Type"+eiType);
			}

		}catch(Exception exp){
			// Every failure in this method ends here, including the QueuingException thrown just
			// above when no samples exist for the EI type and locale, so the constructor fails and
			// no command is created.
			throw new WarrantyException("Error while creating tasks to run in stub mode", exp);
		}

	}

	@Override
	protected List preprocess() throws WarrantyException {
		return _tasks;
	}

	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		List<Integer> subscribedAlertsKeys = null;
		try {
			// The value may be null, in which case convertStringToIntegerList gives an empty list.
			// The stub task stores descriptors under the result name, so its key string is read
			// from the task itself.
			String alertKeysStr = _tasks.get(0) instanceof FetchMySubscribedEIAlertKeysStubOutTask
			? ((FetchMySubscribedEIAlertKeysStubOutTask) _tasks.get(0)).getMyAlertIDs()
			: (String) job.getInterTaskResult("itcFetchMySubscribedEIAlertKeysTask");
			subscribedAlertsKeys = this.convertStringToIntegerList(alertKeysStr);
		} catch (QueuingException e) {
			throw new WarrantyException(e);
		}
		return subscribedAlertsKeys;
	}

	/**
	 * Splits on commas and trims each token, so "12, 7,3" gives [12, 7, 3]. StringTokenizer skips
	 * empty tokens, so "12,,7" gives [12, 7] and an empty string gives an empty list. A token that
	 * is not a decimal integer after trimming, such as the blank one in "12, ,7", makes new
	 * Integer throw NumberFormatException, which postprocess does not catch.
	 */
	private List convertStringToIntegerList(String alertKeysStr) {
		ArrayList myAlertKeys = new ArrayList();
		if (alertKeysStr != null) {
			StringTokenizer stringTokenizer = new StringTokenizer(alertKeysStr,
					",");
			while (stringTokenizer.hasMoreElements()){
				String alertKey = ((String) stringTokenizer.nextElement()).trim();
				myAlertKeys.add(new Integer(alertKey));
			}
		}
		return myAlertKeys;
	}

	/**
	 * FetchMySubscribedEIAlertKeysTask.
	 * 
	 */

	static class FetchMySubscribedEIAlertKeysTask extends
	BaseSynchronousStoredProcessTask implements
	FetchMySubscribedEIAlertKeysTaskIfc {

		private final static String MODULE_PARAM_NAME = "s_module";

		private final static String MODULE_PARAM_VALUE = "MYEMERGINGISSUEALERTS";

		private final static String EI_TYPE = "s_eiType";

		private final static String ALERT_ORGANIZER = "s_alertOrganizer";

		private EIType _eiType = null;

		private EIAlertOrganizer _alertOrganizer = null;

		private String alertIdsStr;

		final private static String[] STP_PARAM_NAMES = {MODULE_PARAM_NAME, EI_TYPE,
			ALERT_ORGANIZER};


		public FetchMySubscribedEIAlertKeysTask(SessionInfo si,
				EIType eiType, EIAlertOrganizer alertOrganizer) {

			// Null checks on the EI type and organizer are not made here but in
			// defineJustInTimeInterTaskResults, so a task with nulls still constructs.
			super(si,
					Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(),
					STP_PARAM_NAMES);

			_eiType = eiType;
			_alertOrganizer = alertOrganizer;			

		}


		public void defineJustInTimeInterTaskResults()
		throws QueuingException {
			if (_eiType == null)
				throw new QueuingException("null EI Type");
			if (_alertOrganizer == null)
				throw new QueuingException("null alert organizer");

			// Values go out as strings: the fixed module name, the EI type's metadata name and the
			// organizer's ID in string form.
			insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
			insertInterTaskResult(EI_TYPE, _eiType.getMetadataName());
			insertInterTaskResult(ALERT_ORGANIZER, _alertOrganizer.getId()
					.toString());

		}

		public String getResultName() {
			return "itcFetchMySubscribedEIAlertKeysTask";
		}

		public String getMyAlertIDs(){
			return alertIdsStr;

		}
	}

}
