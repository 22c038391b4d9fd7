package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.queue.ConfigProviderInterface;
import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.LogCaptureUtil;
import com.ralnoro.analytics.mfg.queue.itr.NamedTaskResultList;
import com.ralnoro.analytics.mfg.queue.jct.HousekeepingWorkUnitInterface;
import com.ralnoro.analytics.mfg.queue.jct.QueueGeneralHousekeepingManager;
import com.ralnoro.analytics.mfg.queue.jct.QueueJobControlTableSynchManager;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queue.wsps.TaskWspsSas;
import com.ralnoro.analytics.mfg.queueapi.client.IdentityInfo;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.TestResultInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SystemValueInMemoryCache;
import com.ralnoro.analytics.mfg.warranty.core.security.CacheAccessibleVariableIdsCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.FetchAllWarrantyUsersCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.FetchAndHandleGlobalConditionsCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.PopulateMetadataMirrorWithWithAllMetadataObjectsCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.SetSecurityOptionsCommand;
import com.ralnoro.analytics.mfg.warranty.core.user.FetchLocalesCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;
import com.ralnoro.analytics.mfg.warranty.metadata.SmartObjectTypeTreeAssoc;
import com.ralnoro.analytics.mfg.warranty.metadata.WarrantyPublicTypeConst;
import com.ralnoro.svcs.authentication.client.AuthenticationServiceInterface;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.authentication.client.SecurityContextHolder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Wrapper class to initialize the warranty analysis application
 */

public class WarrantyApplicationInitializer implements ApplicationContextAware {

	/**
	 * The tag passed to deleteOldTempDAVFiles when removing temporary export files.
	 */
	public static final String TEMP_EXPORT_FILE_TAG = "_TempExport";

	protected Logger logger = Logger.getLogger(WarrantyApplicationInitializer.class.getName());
	
	/**
	 * Static so the static authenticateUser can reach it. It is set only when the container calls
	 * setApplicationContext.
	 */
	private static ApplicationContext applicationContext;
	private QueueManager queueManager;
	private ConfigProviderInterface configProvider;
	
	private static boolean isMirrorInitialized = false;
	
	public void setApplicationContext(ApplicationContext appContext) throws BeansException {
		applicationContext = appContext;
	}

	public void setQueueManager(QueueManager queueManager) {
		this.queueManager = queueManager;
	}

	public void setConfigProvider(ConfigProviderInterface provider) {
		configProvider = provider;
	}

	private static LocaleList _sasApprovedLocales = null;
	
	private static final long MILLIS_IN_A_MINUTE = 60000L;

	/**
	 * Retrieve the list of SAS Approved Locales
	 * 
	 * @return LocaleList 	list of SAS Approved Locales
	 */
	public static LocaleList getSASApprovedLocales() {
		// Null until initializeInfrastructure reaches the locale fetch, and it stays null if an
		// earlier step fails.
		return _sasApprovedLocales;
	}

	/**
	 * utility method to authenticate the user
	 * @param userId	login id of the user
	 * @param password	password of the user
	 * @return the security context of the authenticated user
     * @throws WarrantyException if the logon fails
     */
	public static SecurityContext authenticateUser(String userId, String password) throws WarrantyException {
		SecurityContext securityContext = null;
		try {
			// authenticate the current user
			AuthenticationServiceInterface authService = (AuthenticationServiceInterface)applicationContext.getBean("authenticationService");
			securityContext = authService.logon(userId, password);
			// The context is made current before it is returned, so later calls run as this user.
			SecurityContextHolder.setSecurityContext(securityContext);
		}
		catch (Exception e) {
			// Every failure is wrapped here, including a missing bean or an unset context. The
			// message carries the user id only.
			throw new WarrantyException("Failed to authenticate user [" + userId + "]", e);
		}
		return securityContext;
	}
	
	/**
	 * Constructor
     */
	public WarrantyApplicationInitializer() {
	   	// Forces this logger to log every level regardless of the logging configuration.
	   	logger.setLevel(Level.ALL);
	}
	
	/**
	 * Method to perform setup required to initialize the warranty analysis application.
	 * This method should be called immediately after construction by container
	 * 
	 * @throws RuntimeException if the server fails to initialize properly
       */
	public void initializeInfrastructure() {
		
		SessionInfo si = null;
		try {
			// 
			// initialize configuration properties 
			//
			initializeConfigurationProperties();
			
			// 
			// initialize the meta data cache for warranty use
			//
			MetadataCache.setSuppressAOXMLDueToIncompleteSecurityImplementation(configProvider.isInfoMapSecurityEnabled());
			
			//
			// setup any housekeeping tasks
			//
			
			// delete old metadata cache items
			HousekeepingMetadataCacheManager cacheMgr = new HousekeepingMetadataCacheManager();
			// Housekeeping units and DAV locations are registered before initializeQueuing starts
			// the queue subsystem.
			queueManager.registerHousekeepingWorkUnit(cacheMgr);
			
			// delete stale filter subset data
			HousekeepingFilterSubsetDeletionManager filterSubsetMgr = new HousekeepingFilterSubsetDeletionManager();
			queueManager.registerHousekeepingWorkUnit(filterSubsetMgr);
			
			// delete stale temporary webDAV export files from the repository
			HousekeepingTemporaryDAVExportFileDeletionManager tempDAVExportFilterMgr = new HousekeepingTemporaryDAVExportFileDeletionManager();
			queueManager.registerHousekeepingWorkUnit(tempDAVExportFilterMgr);
			
			//
			// register special locations with QueueManager
			//
			queueManager.registerContentServerDAVLocation(Configuration.WARRANTY_DAV_LOCATION.getValue(), Configuration.VIEW_USERS_GROUP_NAME.getValue());
			// The same DAV location is registered once for each of the five groups.
			queueManager.registerContentServerDAVLocation(Configuration.WARRANTY_DAV_LOCATION.getValue(), Configuration.RESTRICTED_USERS_GROUP_NAME.getValue());
			queueManager.registerContentServerDAVLocation(Configuration.WARRANTY_DAV_LOCATION.getValue(), Configuration.NORMAL_USERS_GROUP_NAME.getValue());
			queueManager.registerContentServerDAVLocation(Configuration.WARRANTY_DAV_LOCATION.getValue(), Configuration.EI_ADMIN_GROUP_NAME.getValue());
			queueManager.registerContentServerDAVLocation(Configuration.WARRANTY_DAV_LOCATION.getValue(), Configuration.SYSTEM_ADMIN_GROUP_NAME.getValue());
			//
			// kick off the queue subsystem
			//
			queueManager.initializeQueuing();
			
			// 
			// retrieve and hold onto application level information
			//
			initializeAppLevelDataAndStartSystemInstance();

			// Environmental checks run as a queue job, so they need queuing started and the system
			// instance created first.
			runEnvironmentalChecks();
			// get the system session
			WarrantyAnalysisApplication staticApp 	= WarrantyAnalysisApplication.getInstance();
			// The system session exists only after initializeAppLevelDataAndStartSystemInstance
			// has called WarrantyAnalysisApplication.initialize.
			si 										= staticApp.getSessionInfo();
			
			// validate table structures are correct
			ValidateTableStructuresCommand validateTablesCmd = new ValidateTableStructuresCommand(si);
			validateTablesCmd.execute();

			// retrieve list of locales supported by SAS
			FetchLocalesCommand fetchLocalesCmd = new FetchLocalesCommand(si);
			_sasApprovedLocales = (LocaleList)fetchLocalesCmd.execute();
			
			// retrieve and handle the global security conditions
			FetchAndHandleGlobalConditionsCommand uaFetchOtherSASSettingsCmd = new FetchAndHandleGlobalConditionsCommand(si);
			uaFetchOtherSASSettingsCmd.execute();
			
			// populate the metadata mirror
			PopulateMetadataMirrorWithWithAllMetadataObjectsCommand mirrorCmd = new PopulateMetadataMirrorWithWithAllMetadataObjectsCommand(si);
			mirrorCmd.execute();
			// The flag is set only after the mirror command succeeds. It stays false if any
			// earlier step throws.
			isMirrorInitialized = true;
			
			// load the accessible variable Id cache
            loadAccessibleVariableIdsCache(si);
            
			// load the map of usernames/display names
            loadUserNameDisplayNamePairs(si);
            
            // handle security conditions
    		SetSecurityOptionsCommand soCmd = new SetSecurityOptionsCommand(si);
    		soCmd.execute();

    		// handle background processing
    		boolean allowBackgroundProcessing = true;
    		String suppressBackgroundProcessingStr = System.getProperty("warranty.system.suppressBackgroundProcessing");
    		if (suppressBackgroundProcessingStr != null) {
    			// Only a case-insensitive "true" suppresses background processing. An absent or
    			// any other value leaves it allowed.
    			if (suppressBackgroundProcessingStr.equalsIgnoreCase("true")) {
    				allowBackgroundProcessing = false;
    			}
    		}
    		QueueGeneralHousekeepingManager.setAllowSystemBackgroundProcessing(allowBackgroundProcessing);
    		QueueJobControlTableSynchManager.setAllowSystemBackgroundProcessing(allowBackgroundProcessing);
    				
		}
		catch (Exception e) {
			try { // register a fatal server error
				// If the fatal-error registration itself fails, that failure is only printed, so
				// the original exception is still the one rethrown.
				queueManager.getFatalServerErrorRegistration().registerServerFatalError(e, true);
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
			
			// throw an error that will be recognized as a problem for Spring
			logger.error("******  SAS Warranty Analysis server failed to initialize *******", e);
			// Throwing here makes the container's initialization of this bean fail.
			throw new RuntimeException("Failed to initialize the Warranty Analysis mid tier application", e);
		}
		
		// Have to initialize the cache after everything else has been initialized..., however we do not 
		//   allow this when security is set to InfoMap security
		if (!configProvider.isInfoMapSecurityEnabled()) {
			WarrantyApplicationCacheInitializer cacheInit = new WarrantyApplicationCacheInitializer(si);
			cacheInit.run();
		}
		
		logger.info("SAS Warranty Analysis server is ready to accept requests !!!");
	}

	public static boolean isMirrorInitialized() {
		return isMirrorInitialized;
	}
	
	/**
	 * Private utility method to initialize the accessible variable Ids cache
	 * @param si	system session
     * @throws WarrantyException
     */
	private void loadAccessibleVariableIdsCache(SessionInfo si) throws WarrantyException {
		CacheAccessibleVariableIdsCommand cmd = new CacheAccessibleVariableIdsCommand(si);
		cmd.execute();
	}

	/**
	 * Private utility method to load usernames and display names
	 * @param si	system session
     * @throws WarrantyException
     */
	private void loadUserNameDisplayNamePairs(SessionInfo si) throws WarrantyException {
    	try {
	    	// get all available users
	    	List<IdentityInfo> users = null;
	    	
	    	FetchAllWarrantyUsersCommand cmd = new FetchAllWarrantyUsersCommand(si);
	    	users = (List<IdentityInfo>)cmd.execute();
	    	
	    	// pass the available users to the in memory cache
	    	int cnt = users.size();
	    	for (int i=0; i<cnt; i++) {
	    		IdentityInfo ui = users.get(i);
	    		// A null result from the command fails at size() and is reported as a
	    		// WarrantyException.
	    		SystemValueInMemoryCache.instance().insertUserNameDisplayNamePair(ui.getName(), ui.getDisplayName());
	    	}	    	
    	} catch (Exception e) {
    		throw new WarrantyException("Failed to get the list of available users", e);
    	}
	}

	/**
    * initialize all configuration properties used by the mid-tier
    */
	private void initializeConfigurationProperties() {
		try {
			Properties props = configProvider.getRawProperties();
			// A missing property set is reported as an IllegalStateException and then wrapped
			// again by the catch below.
			if (props == null) {
				throw new IllegalStateException("Failed to retrieve properties from Configuration Service");
			}
			
			Configuration.initializeConfigProperties(props);
			RemoteConfigurationImpl.initializeConfigProperties();
			// Must follow Configuration.initializeConfigProperties because it reads LOG_XML and
			// LOG_SQL from it.
			LogCaptureUtil.initializeConfigProperties(Configuration.LOG_XML.getBooleanValue(), Configuration.LOG_SQL.getBooleanValue());
			RemoteCallBackImpl.initializeConfigProperties();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to load Warranty Analysis configuration properties", e);
		}
	}
	
	/**
    * Private utility method to retrieve and hold onto application level information and
 	*  to start the system instance of the application
    * @throws WarrantyException
    */
	private void initializeAppLevelDataAndStartSystemInstance() throws WarrantyException {
		try {
			// clean up orphaned metadata cache objects
			MetadataCache.instance().deleteAnalysisOptionsXML();
			MetadataCache.instance().deleteOldCacheObjects();
			
			// map object (warranty type) to directory
			SmartObjectTypeTreeAssoc[] typeToTreeMappings = {
				new SmartObjectTypeTreeAssoc("WarrantyProject", 
						Configuration.SYSTEM_PROJECT_TREE_NAME.getValue()),
				new SmartObjectTypeTreeAssoc("WarrantyDataSelectionDefinition", 
						Configuration.SYSTEM_DATA_SELECTION_TREE_NAME.getValue()),
				new SmartObjectTypeTreeAssoc("WarrantyAnalyticReportDefinition", 
						Configuration.SYSTEM_ANALYTIC_REPORT_TREE_NAME.getValue())
				};
			WarrantyPublicTypeConst.setObjectTypeToDirectoryMappings(typeToTreeMappings);
			
			// set the number of attempts to retry on a SQLException 
			SQLUtil.setJDBCSpinLockMaxTries(configProvider.getJDBCSpinlockMaxTries());
			SQLUtil.setJDBCSpinLockSleepMilliseconds(configProvider.getJDBCSpinlockSleepMilliseconds());
			
			// retrieve the default queuing locale (if one is configured)
			String defaultQueuingLocale = configProvider.getQueueDefaultLocale();
			Locale queuingLocale = QueueClientUtil.getLocaleFromLocaleStr(defaultQueuingLocale);
			
			// register the warranty mid tier application as a job handler with Queuing
			WarrantyJobHandler jobHandler = new WarrantyJobHandler();
			// The job handler is registered before the system instance is started.
			queueManager.registerJobHandler(jobHandler);
			
			// start the system instance
			String userId 					= configProvider.getSystemUserLoginId();
			String password 				= configProvider.getSystemUserLoginPassword();
			// The system user logs on through the same path as other users, which also makes its
			// context current.
			SecurityContext securityContext = authenticateUser(userId, password);
			WarrantyAnalysisApplication.initialize(applicationContext, securityContext, queuingLocale, 5);
		}
		catch (Exception e) {
			throw new WarrantyException("Failed to initialize the Warranty application", e);
		}
	}
	
	/**
    * Private utility method to run any environmental checks on the application
 	**/
	private void runEnvironmentalChecks() throws WarrantyException {
		try {
			NamedTaskResultList jobResults = null;
			Object rawJobResults = queueManager.createAndRunPrivilegedJob("EnvironmentalCheckJob", "warrantyAnalysis",
				null, null, "DiagnosticTestResult");
			
			// The job result comes back in one of three forms: a List of Throwables when the job
			// failed, a single TestResultInfo, or a NamedTaskResultList of them.
			if (rawJobResults instanceof List<?>) {  // An exception occurred
				List<Throwable> jobErrors = (List<Throwable>)rawJobResults;
				StringBuffer sb = new StringBuffer();
				for (int errorIdx = 0; errorIdx < jobErrors.size(); errorIdx++) {
					Throwable t = jobErrors.get(errorIdx);
					Throwable root = QueueClientUtil.getRootCause(t);
					String message = root.getLocalizedMessage();
					sb.append("Error: ");
					// A root cause with no message is reported by its class name, so every error
					// still adds a line.
					sb.append(message == null ? root.getClass().getName() : message);
					sb.append(QueueClientUtil.EL);
				}
				throw new WarrantyException("Failed during application initialization: " 
					+ sb.toString());
			} else {
				// Either we got a test result instance or a queue results instance
				StringBuffer sb = new StringBuffer();
				List<TestResultInfo> results = new ArrayList<TestResultInfo>();
				
				if (rawJobResults instanceof TestResultInfo) {
					results.add((TestResultInfo)rawJobResults);		
				} else {
					jobResults = (NamedTaskResultList)rawJobResults;
					for (int i=0; i<jobResults.getValues().size(); i++) {
						Object jobResult = jobResults.getValues().get(i);
						if(jobResult instanceof TestResultInfo) {
							results.add((TestResultInfo) jobResult); 
						} else {
							// Any entry that is not a TestResultInfo aborts the whole check rather
							// than being skipped.
							throw new IllegalArgumentException("Failed to find test result of class " + TestResultInfo.class.getName());
						}
					}
				}
				// Only failing tests add text. All failures are gathered so the single exception
				// lists every one of them.
				int cnt = results.size();
				for (int i=0; i<cnt; i++) {
					TestResultInfo result = results.get(i);
					if (!result.getTestStatus()) {
						String failureMessage = result.getTestResult();
						sb.append("Error: ");
						sb.append(failureMessage);
						sb.append(QueueClientUtil.EL);
					}
				}
				if (sb.length() > 0) {
					throw new WarrantyException("Failed during application initialization: " 
							+ sb.toString());
				}
			}
		}
		catch (WarrantyException we) {
			// Rethrown unchanged so the messages built above are not wrapped in the generic one
			// below.
			throw we;
		}
		catch (Exception e) {
			throw new WarrantyException("Failed to run environment checks", e);
		}
	}
	
	/**
	* Method to perform cleanup when the container is shutting down
	*/
	public void destroy() {
		try {
			WarrantyAnalysisApplication systemInstance 	= WarrantyAnalysisApplication.getInstance();
			// The application is closed before queuing is terminated. Each step has its own try,
			// so a failure in the first does not skip the second.
			if (systemInstance != null) {
				systemInstance.close();
			}
		}
		catch (Exception e) {
			System.out.println("Failed to destroy system application session");
			e.printStackTrace();
		}

		try {
			queueManager.terminateQueuing();	
		}
		catch (Exception e) {
			System.out.println("Failed to terminate Queuing subsystem");
			e.printStackTrace();
		}
	}
	
	/**
	 * Work unit to handle removal of old metadata cache items
	 * 
        */
	private class HousekeepingMetadataCacheManager implements HousekeepingWorkUnitInterface {

		/**
		 * lastRun stays 0 until the first successful doWork.
		 */
		private long lastRun;
		
		public HousekeepingMetadataCacheManager() {
			super();
		}
		
		public long getRunInterval() {
			// The interval is configured in minutes and returned in milliseconds. For example, 30
			// gives 30 × 60000 = 1,800,000 ms.
			return Configuration.QUEUING_SERVICE_DELETE_OLD_CACHE_ITEMS_RUN_INTERVAL_MINUTES.getNumericValue() * MILLIS_IN_A_MINUTE;
		}

		public long getLastRun() {
			return lastRun;
		}

		public void doWork() throws QueuingException {
			try {
				// do the work
				MetadataCache.instance().deleteOldCacheObjects();
			}
			catch (Exception e) {
				throw new QueuingException("Failed to delete old metadata cache objects", e);
			}
			// Updated only after the work succeeds. A failed run leaves the previous time in
			// place.
			lastRun = System.currentTimeMillis();
		}
	}
	
	/**
	 * Work unit to handle removal of old filter subset data
	 * 
        */
	private class HousekeepingFilterSubsetDeletionManager implements HousekeepingWorkUnitInterface {

		private long lastRun;

		public long getRunInterval() {
			return Configuration.QUEUING_SERVICE_DELETE_OLD_FILTER_SUBSETS_RUN_INTERVAL_MINUTES.getNumericValue() * MILLIS_IN_A_MINUTE;
		}

		public long getLastRun() {
			return lastRun;
		}

		public void doWork() throws QueuingException {
			try {
				// do the work via SAS execution
				queueManager.createAndRunPrivilegedJob("InvokeFilterSubsetManagement", "warrantyAnalysis",
																					null, null, null);
			}
			catch (Exception e) {
				throw new QueuingException("Failed to delete old metadata cache objects", e);
			}
			lastRun = System.currentTimeMillis();
		}
	}
	
	/**
	 * Work unit to handle removal of temporary webDAV export files
	 * 
        */
	private class HousekeepingTemporaryDAVExportFileDeletionManager implements HousekeepingWorkUnitInterface {

		private long lastRun;

		public long getRunInterval() {
			return Configuration.QUEUING_SERVICE_DELETE_OLD_TEMPORARY_DAV_EXPORT_FILES_RUN_INTERVAL_MINUTES.getNumericValue() * MILLIS_IN_A_MINUTE;
		}

		public long getLastRun() {
			return lastRun;
		}

		public void doWork() throws QueuingException {
			try {
				// do the work via queuing utility method
				queueManager.deleteOldTempDAVFiles("/Products/Warranty", Configuration.QUEUING_SERVICE_DELETE_OLD_TEMPORARY_DAV_EXPORT_FILES_AGE_OUT_MINUTES.getNumericValue(),
																					TEMP_EXPORT_FILE_TAG);
			}
			catch (Exception e) {
				throw new QueuingException("Failed to delete old metadata cache objects", e);
			}
			lastRun = System.currentTimeMillis();
		}
	}
	
	/**
	 * Command to make sure the AUTO_UPDATE column exists in the PROJECT_NODE table
	 * of the user library, and that the Util_CopyEIAutoSFOptions module has been properly
	 * registered into the system.
        */
	private class ValidateTableStructuresCommand extends BaseCommand {
        
		protected ValidateTableStructuresCommand(SessionInfo si) {
	        super(si);
        }
	
	protected java.util.List<TaskInterface> preprocess() throws WarrantyException {	
		List<TaskInterface> tasks = new ArrayList<TaskInterface>();
		tasks.add(new ValidateAutoUpdateTableChangeExistsTask(getSessionInfo()));
		tasks.add(new ValidateEIAutoDataSelectionModuleExistsTask(getSessionInfo()));
		return tasks;
	}
}
					
	private class ValidateAutoUpdateTableChangeExistsTask extends TaskWspsSas {

		private SessionInfo si;
		
		public ValidateAutoUpdateTableChangeExistsTask(SessionInfo si) {
			super("ValidateAutoUpdateColumn", null);
			this.si = si;
		}

		public String[] getSasCode() {
			// The column is added only when varnum reports it missing. Existing rows with ntype
			// "D" get "0" and the others stay blank. The handle is closed before ALTER TABLE so
			// the open dataset does not hold the table. If the table cannot be opened, only a
			// warning is written and the task does not fail.
			String code[] = {
				"%macro checkStructure;",
				"   %local _varnum _dsid;",
				"   %let _dsid = %sysfunc(open({0}.project_node,i));",
				"   %if &_dsid GT 0 %then %do;",	 
				"      %let _varnum =  %sysfunc(varnum(&_dsid,auto_update));",
				"      %if &_varnum EQ 0 %then %do;  /* column does not exist */",
				"          %let rc = %sysfunc(close(&_dsid));",
				"          proc sql noprint;",
				"             alter table {0}.project_node",
				"               add auto_update char(1);",
				"             update {0}.project_node",
				"                set auto_update = \"0\" where ntype = \"D\";",
				"          quit;",
				"      %end;",
				"      %else",
				"      %let rc = %sysfunc(close(&_dsid));",
				"   %end;",
				"   %else",
				"      %put WARNING: {0}.PROJECT_NODE table cannot be opened for READ.;",
				"%mend;",
				"",
				"%checkStructure;",
			};
			for (int i=0; i<code.length; i++) {
				// MessageFormat replaces every {0} with the user library schema name. A single
				// quote in any of these lines would be taken as an escape and a stray brace as a
				// format element, so both must be doubled if the SAS code ever needs them.
				code[i] = MessageFormat.format(code[i], Schema.USERDL.getName(si));
			}
			return code;
		}
	}
	

	private class ValidateEIAutoDataSelectionModuleExistsTask extends TaskWspsSas {

		private SessionInfo si;
		
		public ValidateEIAutoDataSelectionModuleExistsTask(SessionInfo si) {
			super("ValidateEIAutoDataSelectionModule", null);
			this.si = si;
		}

		public String[] getSasCode() {
			// The module row is inserted only when the case-insensitive name lookup finds no rows
			// (&sqlobs=0), so running this on every start adds no duplicates. %str(;) ends the
			// INSERT inside the %if.
			String code[] = {
				"%macro moddef;",
				"proc sql noprint;",
				"   select *",
				"   from {0}.Modulesdefinition",
				"   where upcase(modulename)=\"UTIL_COPYEIAUTOSFOPTIONS\"",
				"   ;",
				"   %if &sqlobs=0 %then",
				"      insert into {0}.modulesdefinition",
				"      set modulename=\"UTIL_COPYEIAUTOSFOPTIONS\",",
                "          modulecontroller=\"%util_copyeiautosfoptions\"",
				"      %str(;);",
				"quit;",
				"%mend;",
				"",
				"%moddef;"
			};
			for (int i=0; i<code.length; i++) {
				// Each {0} becomes the PARMSL schema name. Quotes and braces follow MessageFormat
				// rules, as in the other task.
				code[i] = MessageFormat.format(code[i], Schema.PARMSL.getName(si));
			}
			return code;
		}
	}
}
